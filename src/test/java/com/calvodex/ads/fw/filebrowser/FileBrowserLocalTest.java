/*
 * Lists temporary folders through getLocalFolders and reduces each reply to a sorted set of names,
 * so order is ignored. A trailing "/" marks folders in that set. needFile false returns folders
 * only, while true adds files with their full paths. A folder holding only a file is reported as
 * no success without access denied, and a missing path as access denied.
 */
package com.calvodex.ads.fw.filebrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.server.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FileBrowserLocalTest
{
	private static JSONObject list(String url, boolean needFile) throws Exception
	{
		// needFile is sent as the text "true" or "false".
		return TestServer.get("/api/filebrowser/getLocalFolders", Map.of("url", url, "needFile", String.valueOf(needFile))).json();
	}

	private static TreeSet<String> names(JSONObject listing)
	{
		TreeSet<String> names = new TreeSet<>();
		JSONArray files = listing.getJSONArray("filesInFolder");
		for (int i = 0; i < files.length(); i++) {
			// The "/" suffix tells a folder such as reports apart from a file of the same name.
			names.add(files.getJSONObject(i).getString("folderName") + (files.getJSONObject(i).getBoolean("folderDir") ? "/" : ""));
		}
		return names;
	}

	@Test
	void listsFoldersAndWithNeedFileAlsoFiles() throws Exception
	{
		// A fresh temporary folder, so the listing holds only the entries created here.
		Path folder = Files.createTempDirectory("browse");
		Files.createDirectory(folder.resolve("reports"));
		Files.writeString(folder.resolve("notes.txt"), "x");

		JSONObject folders = list(folder.toString(), false);
		assertTrue(folders.getBoolean("isSuccess"));
		assertEquals(new TreeSet<>(java.util.List.of("reports/")), names(folders));

		JSONObject all = list(folder.toString(), true);
		assertEquals(new TreeSet<>(java.util.List.of("notes.txt", "reports/")), names(all));
		// A file's folderPath is the folder's path joined with the file name.
		assertEquals(folder.resolve("notes.txt").toString(), all.getJSONArray("filesInFolder").toList().stream()
				.map(o -> (java.util.Map<?, ?>) o).filter(m -> m.get("folderName").equals("notes.txt")).findFirst().get().get("folderPath"));
	}

	@Test
	void folderWithoutSubfoldersIsNoSuccessAndMissingPathIsAccessDenied() throws Exception
	{
		Path empty = Files.createTempDirectory("empty");
		Files.writeString(empty.resolve("only-a-file.txt"), "x");
		JSONObject listing = list(empty.toString(), false);
		// The folder exists but has no subfolder, so with needFile false the reply has isSuccess
		// false while accessDenied stays false.
		assertFalse(listing.getBoolean("isSuccess"));
		assertFalse(listing.getBoolean("accessDenied"));

		JSONObject missing = list(empty.resolve("missing").toString(), true);
		// A path that does not exist is reported as access denied, not as an empty listing.
		assertTrue(missing.getBoolean("accessDenied"));
		assertEquals("ads.filebrowser.text.access_denied", missing.getString("errorMessage"));
	}
}
