/*
 * Holds one part of an export as plain mutable state: the title and type strings, a JSON parameter
 * object, the DataSource whose init and getData supply the entries, and the indexNeeded flag.
 */
package com.calvodex.ads.fw.common.export.itext;

import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;

import org.json.JSONObject;

/**
 * One part of an export: its title, type (COMPLIANCE_RULES is drawn by the design), parameters
 * and entries.
 */
public class ExportItem
{
	private String title;
	private String type;
	/**
	 * Starts as an empty object, so parameters can be read or added without setting them first.
	 */
	private JSONObject params = new JSONObject();
	private DataSource dataSource;
	/**
	 * True unless setIndexNeeded(false) is called.
	 */
	private boolean indexNeeded = true;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public JSONObject getParams()
	{
		return params;
	}

	public void setParams(JSONObject params)
	{
		this.params = params;
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	public boolean isIndexNeeded()
	{
		return indexNeeded;
	}

	public void setIndexNeeded(boolean indexNeeded)
	{
		this.indexNeeded = indexNeeded;
	}
}
