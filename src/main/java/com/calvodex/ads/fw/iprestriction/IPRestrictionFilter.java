/*
 * Checks the caller's address against the centralized setting ALLOWED_IP_ADDRESSES; true lets the
 * request continue, false follows a 403 already sent.
 */
package com.calvodex.ads.fw.iprestriction;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Where the centralized setting ALLOWED_IP_ADDRESSES lists addresses (comma-separated), a request
 * from another address is refused with 403.
 */
public class IPRestrictionFilter
{
	public static boolean doAction(HttpServletRequest request, HttpServletResponse response, JSONObject filterParams) throws IOException
	{
		String allowed = CommonUtil.getCentralizedSettings("ALLOWED_IP_ADDRESSES");
		// An unset or blank setting allows every address; otherwise entries are split on commas,
		// surrounding spaces dropped, and the remote address must equal one exactly.
		if (allowed == null || allowed.trim().isEmpty()
				|| Arrays.asList(allowed.trim().split("\\s*,\\s*")).contains(request.getRemoteAddr())) {
			return true;
		}
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	}
}
