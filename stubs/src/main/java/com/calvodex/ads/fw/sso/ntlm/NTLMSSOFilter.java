// Stand-in for the sign-in services (custom SSO of an integrated product, NTLM): not rebuilt, see README.
package com.calvodex.ads.fw.sso.ntlm;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Plain stand-in for NTLM sign-in: answers 401 with WWW-Authenticate: NTLM until the request
 * carries an NTLM Authorization header, then marks the session IS_NTLM_SSO_AUTHENTICATED. Nothing
 * checks the NTLM message against a domain controller.
 */
public class NTLMSSOFilter
{
	public static boolean doAction(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain, JSONObject filterParams) throws IOException
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		String authorization = request.getHeader("Authorization");
		if (authorization != null && authorization.startsWith("NTLM ")) {
			request.getSession().setAttribute("IS_NTLM_SSO_AUTHENTICATED", true);
			return true;
		}
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		response.setHeader("WWW-Authenticate", "NTLM");
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}
}
