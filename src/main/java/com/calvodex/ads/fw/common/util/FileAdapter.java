/*
 * Maps a user id and file name to server.home/exports/<userId>/<fileName>; writeFile creates any
 * missing folders before opening the file, replacing its existing content.
 */
package com.calvodex.ads.fw.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The files a user's work writes, under server.home/exports/&lt;user id&gt;.
 */
public class FileAdapter
{
	public File getFile(Long userId, String fileName)
	{
		return new File(System.getProperty("server.home"), "exports" + File.separator + userId + File.separator + fileName);
	}

	public OutputStream writeFile(Long userId, String fileName) throws IOException
	{
		File file = getFile(userId, fileName);
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}
}
