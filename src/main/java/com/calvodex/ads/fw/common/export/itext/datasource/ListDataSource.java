package com.calvodex.ads.fw.common.export.itext.datasource;

import com.calvodex.ads.fw.common.export.compliance.ComplianceExportDataList;

import org.json.JSONArray;

/**
 * The entries of a list held in memory, from the start index on.
 */
public class ListDataSource implements DataSource
{
	private JSONArray data = new JSONArray();

	@Override
	public void init(int startIndex, Long exportId, ComplianceExportDataList dataList)
	{
		data = new JSONArray();
		for (int i = startIndex; i < dataList.getList().length(); i++) {
			data.put(dataList.getList().get(i));
		}
	}

	@Override
	public JSONArray getData()
	{
		return data;
	}
}
