package com.calvodex.ads.fw.common.table.request.handler;

import org.json.JSONObject;

/**
 * The parameters of a request on a table read from the store, with its search text (search).
 */
public class ClientTableDBRequestHandler extends BaseClientTableRequestHandler
{
	public ClientTableDBRequestHandler(JSONObject request)
	{
		super(request);
	}

	public String getSQLSearchActionValue()
	{
		return request.optString("search", "");
	}
}
