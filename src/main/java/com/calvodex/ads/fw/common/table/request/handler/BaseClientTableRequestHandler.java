/*
 * Wraps a table request's JSON parameters: getString throws when the key is missing, while the
 * optional getters fall back to false or the caller's default.
 */
package com.calvodex.ads.fw.common.table.request.handler;

import org.json.JSONObject;

/**
 * The parameters of a table request.
 */
public class BaseClientTableRequestHandler
{
	protected final JSONObject request;

	public BaseClientTableRequestHandler(JSONObject request)
	{
		this.request = request;
	}

	public String getString(String key)
	{
		return request.getString(key);
	}

	public boolean getOptBoolean(String key)
	{
		return request.optBoolean(key, false);
	}

	public int getOptInt(String key, int defaultValue)
	{
		return request.optInt(key, defaultValue);
	}
}
