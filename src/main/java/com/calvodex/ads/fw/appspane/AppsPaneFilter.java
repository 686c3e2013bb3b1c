/*
 * Sends a session to the apps pane once before anything else, and lets URIs matching a configured
 * pattern skip that check.
 */
package com.calvodex.ads.fw.appspane;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AppsPaneFilter
{
	public static boolean isAppsPaneExcludedUrl(JSONObject filterParams, String reqURI)
	{
		// With no pattern configured, no URI is excluded; a configured pattern must match the
		// whole URI.
		String pattern = filterParams.optString("APPSPANE_EXCLUDED_URL_PATTERN", null);
		return pattern != null && Pattern.matches(pattern, reqURI);
	}

	/**
	 * A session passes through the apps pane (AppsHome.do) first: until then a request is
	 * redirected to the request's redirect_url.
	 */
	public static boolean doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject filterParams) throws IOException
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		// "AppsHome.do" anywhere in the URI counts as a visit. The visit is marked before the
		// request passes.
		if (request.getRequestURI().contains("AppsHome.do")) {
			// getSession creates a session when none exists, so the mark always has a session to
			// go in.
			request.getSession().setAttribute("APPS_PANE_VISITED", true);
			return true;
		}
		// Only the attribute's presence matters, not its value.
		if (request.getSession().getAttribute("APPS_PANE_VISITED") != null) {
			return true;
		}
		((HttpServletResponse) servletResponse).sendRedirect((String) request.getAttribute("redirect_url"));
		// False stops the request once the redirect has been sent.
		return false;
	}
}
