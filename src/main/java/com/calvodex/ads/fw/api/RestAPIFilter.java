/*
 * Gates a REST API request on the credential already set for the current thread, and clears the
 * request attribute it adds once the request is done.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RestAPIFilter
{
	/**
	 * Refuses a REST API request without a valid credential with 401 and the product's JSON status;
	 * for one with a credential it sets the user's LOGIN_ID as a request attribute.
	 */
	public static boolean doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject filterParams, FilterConfig filterConfig) throws IOException
	{
		// Here the credential is the one setUserCredentialsForRestAPI set when it found the token;
		// without it the request is refused.
		Credential credential = AuthUtil.getUserCredential();
		if (credential == null) {
			HttpServletResponse response = (HttpServletResponse) servletResponse;
			ResponseBuilder responseBuilder = new ResponseBuilder();
			// The JSON body carries the product's own 401 status, with its message resolved for
			// the request's locale. The HTTP status is set on the next line as well.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(401));
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType(ResponseType.APPLICATIONJSON.getContentType());
			response.getWriter().write(responseBuilder.resolveStatusMsg(servletRequest.getLocale()).getResponse().toString());
			// False tells the caller the response is already written and the request must stop.
			return false;
		}
		// Later handlers read the user's login id from this attribute.
		servletRequest.setAttribute("LOGIN_ID", credential.getLoginId());
		return true;
	}

	public static void doCleanUpTask(HttpServletRequest request, HttpServletResponse response)
	{
		// Removes the attribute doAction set.
		request.removeAttribute("LOGIN_ID");
	}
}
