package com.calvodex.ads.fw.onpremise.util;

import java.io.File;
import java.util.List;

public class FileUtil
{
	/** Deletes each file of the list, given as a File or a path. */
	public static void deleteTempFiles(List tempFiles)
	{
		for (Object file : tempFiles) {
			new File(String.valueOf(file)).delete();
		}
	}
}
