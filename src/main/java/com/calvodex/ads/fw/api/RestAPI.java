/*
 * Turns a REST API auth token into the current thread's user credential, by way of the token table
 * and the login table.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RestAPI
{
	private static final Logger LOGGER = Logger.getLogger(RestAPI.class.getName());

	/**
	 * For a REST API request whose AUTHTOKEN (header or parameter) is in ADSRestAPIAuthTokens, sets
	 * the token's user (AaaLogin) as the thread's credential and returns true.
	 */
	public static boolean setUserCredentialsForRestAPI(HttpServletRequest request, JSONObject filterParams)
	{
		// The header wins when both the header and the parameter are sent.
		String token = request.getHeader("AUTHTOKEN") != null ? request.getHeader("AUTHTOKEN") : request.getParameter("AUTHTOKEN");
		// With no token, or a URI outside the REST pattern, it returns false without reading the
		// database.
		if (token == null || !RestAPIUtil.isRestAPIRequest(request, filterParams)) {
			return false;
		}
		try {
			DataObject tokens = CommonUtil.getPersistence().get("ADSRestAPIAuthTokens", new Criteria(Column.getColumn("ADSRestAPIAuthTokens", "AUTH_TOKEN"), token, QueryConstants.EQUAL));
			Row tokenRow = tokens.getFirstRow("ADSRestAPIAuthTokens");
			// An unknown token returns false and sets no credential.
			if (tokenRow == null) {
				return false;
			}
			// Follows the token's LOGIN_ID to the login row; a token whose login is gone is
			// refused.
			Row login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), tokenRow.get("LOGIN_ID"), QueryConstants.EQUAL)).getFirstRow("AaaLogin");
			if (login == null) {
				return false;
			}
			// The credential carries the login's id and name and lasts for the current thread.
			AuthUtil.setUserCredential(new Credential((Long) login.get("LOGIN_ID"), (String) login.get("NAME")));
			return true;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while reading the auth token", e);
			return false;
		}
	}
}
