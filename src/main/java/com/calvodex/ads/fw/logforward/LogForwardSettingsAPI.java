/*
 * Servlet entry points that list, create, update, enable or disable, and remove log forwarders
 * through SyslogForwardFileConfigHandler. Each one ends in respond, which writes a JSON response
 * with status code 0 and at most one extra key. getForwarders and createForwarder call
 * loadSettingsFromFile before reading logForwarderConfigMap, so the listing and the next CONFIG_ID
 * are computed after that load.
 */
package com.calvodex.ads.fw.logforward;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests on the log forwarders: data (a forwarder's settings as JSON), profiles (a JSON array of
 * forwarder names) with enable, CONFIG_ID.
 */
public class LogForwardSettingsAPI
{
	public static void getForwarders(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		SyslogForwardFileConfigHandler handler = SyslogForwardFileConfigHandler.getInstance();
		handler.loadSettingsFromFile();
		JSONObject forwarders = new JSONObject();
		for (String name : handler.logForwarderConfigMap.keySet()) {
			forwarders.put(name, handler.getLogForwarderConfig(name));
		}
		respond(request, response, "FORWARDERS", forwarders);
	}

	/** A new forwarder without CONFIG_ID gets the next one. */
	public static void createForwarder(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		JSONObject data = new JSONObject(request.getParameter("data"));
		SyslogForwardFileConfigHandler handler = SyslogForwardFileConfigHandler.getInstance();
		handler.loadSettingsFromFile();
		if (!data.has("CONFIG_ID")) {
			// The next id is one above the largest existing CONFIG_ID, with a forwarder lacking
			// one counting as 0; e.g. ids 3 and 7 give 8, and no forwarders give 1.
			long configId = 0;
			for (String name : handler.logForwarderConfigMap.keySet()) {
				configId = Math.max(configId, handler.getLogForwarderConfig(name).optLong("CONFIG_ID"));
			}
			data.put("CONFIG_ID", configId + 1);
		}
		// The flag is true here and false in updateForwarder, which otherwise passes its data
		// through unchanged.
		handler.setLogForwarderConfig(data, true);
		// The response carries the CONFIG_ID used, whether the caller sent it or it was assigned
		// above.
		respond(request, response, "CONFIG_ID", data.get("CONFIG_ID"));
	}

	public static void updateForwarder(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		SyslogForwardFileConfigHandler.getInstance().setLogForwarderConfig(new JSONObject(request.getParameter("data")), false);
		respond(request, response, null, null);
	}

	public static void enableDisableForwarders(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		JSONArray profiles = new JSONArray(request.getParameter("profiles"));
		String[] names = new String[profiles.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = profiles.getString(i);
		}
		// Any enable value other than a case-insensitive "true", including a missing one, passes
		// false.
		SyslogForwardFileConfigHandler.getInstance().enableDisableProfiles(names, Boolean.parseBoolean(request.getParameter("enable")));
		respond(request, response, null, null);
	}

	public static void removeForwarder(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// A missing or non-numeric CONFIG_ID throws NumberFormatException before the handler is
		// called.
		SyslogForwardFileConfigHandler.getInstance().removeSyslogConfig(Long.parseLong(request.getParameter("CONFIG_ID")));
		respond(request, response, null, null);
	}

	private static void respond(HttpServletRequest request, HttpServletResponse response, String key, Object value) throws IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Every response here carries status 0, so a failure shows only as an exception thrown
		// before respond is reached.
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		if (key != null) {
			responseBuilder.addKeyPair(key, value);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
}
