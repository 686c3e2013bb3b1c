/*
 * Collects what one rule's analyzer needs: the rule row, its parameters read from a loaded
 * DataObject, the sources to check, and the paging and filter settings for results. Callers fill
 * it through the setters before handing it to the analyzer that getAnalyzer creates from the row's
 * class name.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One rule to analyse: its row, its parameters (NAME to PARAM_VALUE), the selected sources and
 * the result parameters (TYPE, LIMIT, STARTFROM, FILTER_CRITERIA).
 */
public class ComplianceRuleData
{
	private final Row ruleRow;
	private final JSONObject ruleParams = new JSONObject();
	private JSONArray selectedSources = new JSONArray();
	private JSONObject resultParams = new JSONObject();

	public ComplianceRuleData(Row ruleRow)
	{
		this.ruleRow = ruleRow;
	}

	public Row getRuleRow()
	{
		return ruleRow;
	}

	public String getRuleName()
	{
		return (String) ruleRow.get("RULE_NAME");
	}

	public void setRuleParams(DataObject dataObject)
	{
		// Only mapping rows whose RULE_ID equals this rule's are read. A later row with the same
		// NAME overwrites an earlier one, and org.json drops a key whose value is null.
		Iterator params = dataObject.getRows("FwComplianceRuleParamMapping", new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "RULE_ID"), ruleRow.get("RULE_ID"), QueryConstants.EQUAL));
		while (params.hasNext()) {
			Row param = (Row) params.next();
			ruleParams.put((String) param.get("NAME"), param.get("PARAM_VALUE"));
		}
	}

	public JSONObject getRuleParams()
	{
		return ruleParams;
	}

	public void setSelectedSourceData(ComplianceData complianceData) throws DataAccessException
	{
		// Takes the selection as it stands now, so a later change to the policy's filter is not
		// reflected here.
		this.selectedSources = complianceData.getSelectedSources();
	}

	public void setSelectedSourceData(JSONArray selectedSources)
	{
		this.selectedSources = selectedSources;
	}

	public JSONArray getSelectedSources()
	{
		return selectedSources;
	}

	public void setResultParams(JSONObject resultParams)
	{
		this.resultParams = resultParams;
	}

	public JSONObject getResultParams()
	{
		return resultParams;
	}

	public ComplianceRuleAnalyzerInterface getAnalyzer() throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// A new analyzer instance is made through its no-argument constructor on each call. A
		// class that does not implement the interface fails with ClassCastException.
		return (ComplianceRuleAnalyzerInterface) Class.forName((String) ruleRow.get("RULE_ANALYZER_CLASS")).newInstance();
	}
}
