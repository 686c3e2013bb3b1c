package com.calvodex.ads.fw.common.export.compliance;

import org.json.JSONArray;

/**
 * The entries of one export item: the acts of a policy, or CSV lines as {data}.
 */
public class ComplianceExportDataList
{
	private final JSONArray list;

	public ComplianceExportDataList(JSONArray list)
	{
		this.list = list;
	}

	public JSONArray getList()
	{
		return list;
	}
}
