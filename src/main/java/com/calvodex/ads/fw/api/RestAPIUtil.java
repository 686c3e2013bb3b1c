/*
 * Classifies requests by URI pattern and limits demo mode to reading requests.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RestAPIUtil
{
	/** A request whose URI matches the filter parameter REST_API_URL_PATTERN. */
	public static boolean isRestAPIRequest(HttpServletRequest request, JSONObject filterParams)
	{
		// With no pattern configured, no request counts as a REST API request.
		String pattern = filterParams.optString("REST_API_URL_PATTERN", null);
		// The URI is taken relative to the context path. For example, "/app/api/v1/users" under
		// context "/app" becomes "/api/v1/users", and the pattern must match all of it.
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		return pattern != null && Pattern.matches(pattern, uri);
	}

	/** In demo mode (product parameter IS_DEMO_MODE) only reading requests (GET, HEAD) are served. */
	public static boolean isProductAPIAllowedOnDemo(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// A missing product parameter counts as "false", so demo limits are off.
		boolean isDemo = Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_DEMO_MODE", "false"));
		if (isDemo && !request.getMethod().equalsIgnoreCase("GET") && !request.getMethod().equalsIgnoreCase("HEAD")) {
			// The 403 is sent here; false tells the caller the response is already committed.
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}
		return true;
	}
}
