/*
 * Starts the server once per JVM in a temporary server home and sends authenticated HTTP requests
 * to it. start writes conf/local-data.json with the port, an admin token and two URI routes, sets
 * the server.home property and launches the server. Every request calls start first, so whichever
 * test runs first triggers the launch and the rest reuse that server.
 */
package com.calvodex.ads.fw.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;

/** Starts the server once per test run, in a temporary server.home, and sends requests to it. */
public class TestServer
{
	/**
	 * Seeded as the AUTH_TOKEN of login 1 and sent by get as the AUTHTOKEN header.
	 */
	public static final String ADMIN_TOKEN = "test-admin-token";
	private static Path serverHome;
	private static int port;
	public static org.apache.catalina.startup.Tomcat tomcat;

	public static synchronized Path start() throws Exception
	{
		// serverHome doubles as the started flag; synchronized keeps two first requests from
		// starting the server twice.
		if (serverHome == null) {
			serverHome = Files.createTempDirectory("server-home");
			Files.createDirectories(serverHome.resolve("conf"));
			// The picked port goes into the server.port property row.
			port = freePort();
			String local = "{\"ADSServiceProperties\": {\"COLUMNS\": [\"PROPERTY_ID\", \"PROPERTY_NAME\", \"PROPERTY_VALUE\"], \"ROWS\": [[1, \"server.port\", \"" + port + "\"]]},"
					+ "\"ADSRestAPIAuthTokens\": {\"COLUMNS\": [\"TOKEN_ID\", \"LOGIN_ID\", \"AUTH_TOKEN\"], \"ROWS\": [[1, 1, \"" + ADMIN_TOKEN + "\"]]},"
					+ "\"ADSURIRoutes\": {\"COLUMNS\": [\"ROUTE_ID\", \"OLD_URI\", \"NEW_URI\"], \"ROWS\": [[1, \"/old/browse\", \"/api/filebrowser/getLocalFolders\"], [2, \"/old/page\", \"/page.html\"]]}}";
			Files.writeString(serverHome.resolve("conf/local-data.json"), local);
			System.setProperty("server.home", serverHome.toString());
			tomcat = ADSServer.start();
		}
		return serverHome;
	}

	/**
	 * Binds port 0 and closes at once, returning a port that was free at that moment.
	 */
	public static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Replaces stored rows, as a data file with rows of the same keys would. */
	public static void setData(String json) throws Exception
	{
		com.adventnet.persistence.Persistence.loadData(new java.io.ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
	}

	/** A GET as the admin of the test data. */
	public static Response get(String path, Map<String, String> params) throws Exception
	{
		return request("GET", path, params, Map.of("AUTHTOKEN", ADMIN_TOKEN));
	}

	public static Response request(String method, String path, Map<String, String> params, Map<String, String> headers) throws Exception
	{
		start();
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Keys go unencoded and values URL-encoded, e.g. url "/" becomes "?url=%2F"; Map.of
			// gives no fixed parameter order.
			query.append(query.length() == 0 ? "?" : "&").append(param.getKey()).append('=')
					.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path + query).openConnection();
		connection.setRequestMethod(method);
		// Redirects are returned as they are, so a route's 3xx status stays visible.
		connection.setInstanceFollowRedirects(false);
		connection.setReadTimeout(60000);
		headers.forEach(connection::setRequestProperty);
		int status = connection.getResponseCode();
		// Error replies are read from the error stream, which may be null and then gives an empty
		// body.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new Response(status, body, connection.getHeaderField("WWW-Authenticate"));
	}

	public static class Response
	{
		public final int status;
		public final String body;
		public final String authenticate;

		Response(int status, String body, String authenticate)
		{
			this.status = status;
			this.body = body;
			this.authenticate = authenticate;
		}

		public JSONObject json()
		{
			return new JSONObject(body);
		}
	}
}
