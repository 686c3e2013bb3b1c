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
	private static Path serverHome;
	private static int port;

	public static synchronized Path start() throws Exception
	{
		if (serverHome == null) {
			serverHome = Files.createTempDirectory("server-home");
			Files.createDirectories(serverHome.resolve("conf"));
			port = freePort();
			JSONObject local = new JSONObject().put("ADSServiceProperties", new JSONObject()
					.put("COLUMNS", new org.json.JSONArray().put("PROPERTY_ID").put("PROPERTY_NAME").put("PROPERTY_VALUE"))
					.put("ROWS", new org.json.JSONArray().put(new org.json.JSONArray().put(1).put("server.port").put(String.valueOf(port)))));
			Files.writeString(serverHome.resolve("conf/local-data.json"), local.toString());
			System.setProperty("server.home", serverHome.toString());
			ADSServer.start();
		}
		return serverHome;
	}

	public static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static Response get(String path, Map<String, String> params) throws Exception
	{
		start();
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(param.getKey()).append('=')
					.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path + query).openConnection();
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new Response(status, body);
	}

	public static class Response
	{
		public final int status;
		public final String body;

		Response(int status, String body)
		{
			this.status = status;
			this.body = body;
		}

		public JSONObject json()
		{
			return new JSONObject(body);
		}
	}
}
