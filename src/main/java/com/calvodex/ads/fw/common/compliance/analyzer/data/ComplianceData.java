/*
 * Loads one policy's DataObject on construction and keeps a source filter that narrows the
 * policy's configured sources. getSelectedSources reads the configured list from the database on
 * every call and intersects it with the filter. getSelectedSourceDataForClient marks each
 * configured source as selected or not, for display.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One compliance policy: its DataObject and the sources (domains) selected for its analysis; an
 * empty selection stands for all configured sources.
 */
public class ComplianceData
{
	private final Long policyId;
	private final DataObject dataObject;
	private JSONArray selectedSourceFilter = new JSONArray();

	public ComplianceData(Long policyId, boolean isCustomCompliance) throws DataAccessException
	{
		this.policyId = policyId;
		this.dataObject = ComplianceDBUtil.getPolicyDataObject(policyId, isCustomCompliance);
		// A policy missing under the requested predefined or custom flag fails here, so every
		// instance holds an existing policy.
		if (dataObject.getFirstRow("CompliancePolicy") == null) {
			throw new DataAccessException("No " + (isCustomCompliance ? "custom" : "predefined") + " policy " + policyId);
		}
	}

	public DataObject getDataObject()
	{
		return dataObject;
	}

	public void setSelectedSourceFilter(JSONArray selectedSourceFilter)
	{
		// Null is turned into an empty filter, which selects all configured sources.
		this.selectedSourceFilter = selectedSourceFilter == null ? new JSONArray() : selectedSourceFilter;
	}

	/** The configured sources that the filter selects. */
	public JSONArray getSelectedSources() throws DataAccessException
	{
		JSONArray configured = ComplianceDBUtil.getConfiguredSourceList(policyId);
		// Example: configured [a, b, c] with filter [b, x] gives [b]. The result keeps the
		// configured order and drops filter entries that are not configured.
		if (selectedSourceFilter.isEmpty()) {
			return configured;
		}
		JSONArray selected = new JSONArray();
		for (int i = 0; i < configured.length(); i++) {
			if (JSONUtil.hasObject(selectedSourceFilter, configured.get(i))) {
				selected.put(configured.get(i));
			}
		}
		return selected;
	}

	/** Every configured source with SOURCE_NAME and whether it is selected. */
	public JSONArray getSelectedSourceDataForClient() throws DataAccessException
	{
		JSONArray configured = ComplianceDBUtil.getConfiguredSourceList(policyId);
		// This reads the configured list a second time, through getSelectedSources.
		JSONArray selected = getSelectedSources();
		JSONArray sources = new JSONArray();
		for (int i = 0; i < configured.length(); i++) {
			sources.put(new JSONObject().put("SOURCE_NAME", configured.get(i)).put("IS_SELECTED", JSONUtil.hasObject(selected, configured.get(i))));
		}
		return sources;
	}
}
