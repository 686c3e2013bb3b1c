package com.calvodex.ads.fw.common.export.itext.datasource;

import com.calvodex.ads.fw.common.export.compliance.ComplianceExportDataList;

import org.json.JSONArray;

/**
 * Where an export item's entries come from.
 */
public interface DataSource
{
	void init(int startIndex, Long exportId, ComplianceExportDataList dataList);

	JSONArray getData();
}
