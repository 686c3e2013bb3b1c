/*
 * Servlet entry points that read the file browser's request parameters, pass them to
 * FileBrowserHandler and write its result as JSON. getFolders forwards the parameters as they
 * arrive, so a missing one reaches the handler as null, while getLocalFolders fills in defaults
 * first.
 */
package com.calvodex.ads.fw.filebrowser;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Requests of the file browser: url (the folder), needFile, and for a local folder drivesList (a
 * JSON array of {value, displayName}), for a share of another machine deviceName, userName
 * (DOMAIN\\user) and password.
 */
public class FileBrowserAPI
{
	public static void getFolders(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		// needFile goes through Boolean.parseBoolean, so an absent value or anything but a
		// case-insensitive "true" means false.
		requestHandler.writeResponse(FileBrowserHandler.getFolders(requestHandler.getRequestParameter("deviceName"),
				requestHandler.getRequestParameter("url"), Boolean.parseBoolean(requestHandler.getRequestParameter("needFile")),
				requestHandler.getRequestParameter("userName"), requestHandler.getRequestParameter("password")));
	}

	public static void getLocalFolders(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		String drives = requestHandler.getRequestParameter("drivesList");
		// A missing drivesList becomes an empty array; text that is not a JSON array throws
		// JSONException before any response is written.
		JSONArray drivesList = drives == null ? new JSONArray() : new JSONArray(drives);
		String url = requestHandler.getRequestParameter("url");
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		// A missing url is passed as an empty string.
		requestHandler.writeResponse(FileBrowserHandler.getLocalFolders(url == null ? "" : url,
				Boolean.parseBoolean(requestHandler.getRequestParameter("needFile")), drivesList));
	}
}
