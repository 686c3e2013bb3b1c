package com.calvodex.ads.fw.common.table;

import org.json.JSONObject;

/**
 * One table of the client (a TABLE_NAME of ADSClientTables) and the parameters it was asked with.
 */
public class TableUniqueIdentifier
{
	private final String tableName;
	private final JSONObject request;

	public TableUniqueIdentifier(String tableName, JSONObject request)
	{
		this.tableName = tableName;
		this.request = request;
	}

	public String getTableName()
	{
		return tableName;
	}

	public JSONObject getRequest()
	{
		return request;
	}
}
