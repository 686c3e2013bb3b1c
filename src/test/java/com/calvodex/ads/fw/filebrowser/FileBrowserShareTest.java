/*
 * Writes a browse folder with two subfolders and a file into the share root before the tests. The
 * tests then list it through getFolders on two addresses, using the same domain account. Each
 * listing is reduced to sorted names, and its paths are checked against the form expected for each
 * address, plus UNC paths. A third test checks that a wrong password, an unresolvable name and a
 * loopback address with no server give three different message keys.
 */
package com.calvodex.ads.fw.filebrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.server.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Lists a share of the Samba servers that .ci/samba starts: 127.0.0.1 allows SMB1 and is listed
 * through jcifs, 127.0.0.2 allows SMB2 and later only and is listed through the SMBJ fallback.
 */
class FileBrowserShareTest
{
	/**
	 * SAMBA_ROOT overrides the default root; the listings request /files/browse, so this folder
	 * must be what the share named files serves.
	 */
	private static final Path SHARE = Path.of(System.getenv().getOrDefault("SAMBA_ROOT", "/tmp/ads-samba"), "share");

	@BeforeAll
	static void fillShare() throws Exception
	{
		// createDirectories accepts folders that already exist and writeString overwrites
		// notes.txt, so repeated runs start from the same content.
		Path folder = Files.createDirectories(SHARE.resolve("browse"));
		Files.createDirectories(folder.resolve("reports"));
		Files.createDirectories(folder.resolve("archive"));
		Files.writeString(folder.resolve("notes.txt"), "x");
	}

	private static JSONObject list(String device, boolean needFile, String password) throws Exception
	{
		return TestServer.get("/api/filebrowser/getFolders", Map.of("deviceName", device, "url", "/files/browse",
				"needFile", String.valueOf(needFile), "userName", "WORKGROUP\\adsuser", "password", password)).json();
	}

	private static TreeSet<String> names(JSONObject listing)
	{
		TreeSet<String> names = new TreeSet<>();
		JSONArray files = listing.getJSONArray("filesInFolder");
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			// Any "/" is stripped so names from both listing paths compare the same before the
			// folder suffix is added.
			names.add(file.getString("folderName").replace("/", "") + (file.getBoolean("folderDir") ? "/" : ""));
		}
		return names;
	}

	/** pathStart: how the listing's paths begin, smb:// URLs through jcifs, paths in the share through SMBJ. */
	private static void assertListing(String device, String pathStart) throws Exception
	{
		JSONObject folders = list(device, false, "Secret123");
		// The whole reply is given as the message so that a failure shows what the server
		// answered.
		assertEquals(false, folders.getBoolean("accessDenied"), folders.toString());
		assertEquals(new TreeSet<>(List.of("archive/", "reports/")), names(folders));
		JSONObject all = list(device, true, "Secret123");
		assertEquals(new TreeSet<>(List.of("archive/", "notes.txt", "reports/")), names(all));
		for (Object file : all.getJSONArray("filesInFolder")) {
			assertTrue(((JSONObject) file).getString("folderPath").startsWith(pathStart), all.toString());
			// UNC paths use backslashes and start with the device and share, whichever listing
			// path produced them.
			assertTrue(((JSONObject) file).getString("folderUncPath").startsWith("\\\\" + device + "\\files\\browse\\"), all.toString());
		}
	}

	@Test
	void listsShareFolderThroughJcifs() throws Exception
	{
		assertListing("127.0.0.1", "smb://127.0.0.1/files/browse/");
	}

	@Test
	void listsShareFolderThroughSmbjFallback() throws Exception
	{
		assertListing("127.0.0.2", "browse\\");
		// No connection to 127.0.0.2:445 (0200007F:01BD) stays established (01) after the listings.
		for (String table : List.of("/proc/self/net/tcp", "/proc/self/net/tcp6")) {
			// Both the IPv4 and IPv6 tables are read, since the connection could appear in either.
			assertTrue(Files.readAllLines(Path.of(table)).stream().noneMatch(line -> line.matches(".*: \\S+ \\S*0200007F:01BD 01 .*")), table);
		}
	}

	@Test
	void wrongPasswordUnknownHostAndSilentHostAreToldApart() throws Exception
	{
		JSONObject listing = list("127.0.0.1", true, "wrong");
		assertTrue(listing.getBoolean("accessDenied"));
		assertEquals("ads.filebrowser.text.access_denied", listing.getString("errorMessage"));
		// A refused login still returns an empty filesInFolder array.
		assertEquals(0, listing.getJSONArray("filesInFolder").length());
		assertEquals("ads.filebrowser.text.no_host_found", list("no-such-host.invalid", true, "Secret123").getString("errorMessage"));
		assertEquals("ads.filebrowser.text.host_unreachable", list("127.0.0.9", true, "Secret123").getString("errorMessage"));
	}
}
