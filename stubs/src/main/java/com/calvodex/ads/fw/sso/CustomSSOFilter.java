// Stand-in for the sign-in services (custom SSO of an integrated product, NTLM): not rebuilt, see README.
package com.calvodex.ads.fw.sso;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Plain stand-in for the custom sign-in service: a session whose request carries the integrated
 * product's SSO cookie (filter parameter CUSTOM_SSO_COOKIE_NAME) is marked cookie-authenticated.
 * Nothing checks the cookie against the other product.
 */
public class CustomSSOFilter
{
	public static boolean doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject filterParams)
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		String cookieName = filterParams.optString("CUSTOM_SSO_COOKIE_NAME", "ADS_SSO");
		for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
			if (cookie.getName().equals(cookieName)) {
				request.getSession().setAttribute("IS_COOKIE_SSO_AUTHENTICATED", true);
				request.getSession().setAttribute("sso_type", "cookie");
				return true;
			}
		}
		return false;
	}
}
