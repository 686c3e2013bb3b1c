/*
 * Wraps one servlet request and response pair so callers can read parameters, locale, time zone
 * and the signed-in user's id, then set the content type and write a body. It keeps no state
 * beyond the two objects it was given.
 */
package com.calvodex.ads.fw.common.client.request.handler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One client request and its response: parameters, locale, time zone, the signed-in user.
 */
public class ClientRequestHandler
{
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public String getRequestParameter(String name)
	{
		return request.getParameter(name);
	}

	public Locale getLocale()
	{
		return request.getLocale();
	}

	/** The time zone the client names in its timeZone parameter, else the server's. */
	public TimeZone getTimeZone()
	{
		String timeZone = request.getParameter("timeZone");
		// An unknown zone ID is not rejected here, because TimeZone.getTimeZone falls back to GMT
		// for it.
		return timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
	}

	public Long getUserID()
	{
		Credential credential = AuthUtil.getUserCredential();
		// Null when AuthUtil returns no credential, so callers must handle a missing user.
		return credential == null ? null : credential.getLoginId();
	}

	public void setContentType(ResponseType type)
	{
		response.setContentType(type.getContentType());
	}

	public void writeResponse(Object body) throws IOException
	{
		// String.valueOf writes a null body as the text null, and the writer is not flushed or
		// closed here.
		response.getWriter().write(String.valueOf(body));
	}
}
