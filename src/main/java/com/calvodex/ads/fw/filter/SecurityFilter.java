package com.calvodex.ads.fw.filter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The last check of ADSFilter: the HTTP methods the filter parameters allow (ALLOWED_HTTP_METHODS)
 * and the URIs they block (BLOCKED_URL_PATTERN). A request that breaks them is answered 403 here.
 */
public class SecurityFilter
{
	private static List<String> allowedMethods;
	private static Pattern blockedURLPattern;

	public static void init(FilterConfig filterConfig, JSONObject filterParams)
	{
		String methods = filterParams.optString("ALLOWED_HTTP_METHODS", "GET,POST");
		allowedMethods = Arrays.asList(methods.toUpperCase().split("\\s*,\\s*"));
		String blocked = filterParams.optString("BLOCKED_URL_PATTERN", null);
		blockedURLPattern = blocked == null ? null : Pattern.compile(blocked);
	}

	/** Returns true when the request was refused and answered, false when it may go on. */
	public static boolean doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject filterParams,
			JSONObject featureDetails, String reqURI, FilterChain filterChain) throws IOException
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		boolean methodRefused = allowedMethods != null && !allowedMethods.contains(request.getMethod().toUpperCase());
		if (methodRefused || (blockedURLPattern != null && blockedURLPattern.matcher(reqURI).matches())) {
			((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
			return true;
		}
		return false;
	}
}
