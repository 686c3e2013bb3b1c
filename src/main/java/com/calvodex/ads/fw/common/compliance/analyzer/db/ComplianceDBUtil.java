/*
 * Builds DataObjects for compliance policies by chaining lookups, each keyed by ids collected from
 * rows merged before it. getPolicyDataObject assembles a whole policy: the policy row, its layout,
 * its acts, the act-level tables through addActs, schedules with their history, and the configured
 * sources. getComplianceAnalyzerRuleDataObject does the same for a single act. The remaining
 * methods read schedules, schedule history, source names and the predefined flag on their own.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Reads the compliance policies: a policy (CompliancePolicy, IS_PREDEFINED telling predefined from
 * custom), its layout, acts with their modes, rules, rule parameters, documents and report groups,
 * its schedules with their history, and its configured sources (CompliancePolicySources).
 */
public class ComplianceDBUtil
{
	/**
	 * Tables that addActs reads by ACT_ID; each must carry an ACT_ID column.
	 */
	private static final String[] ACT_TABLES = {"FwComplianceActVsMode", "FwComplianceActVsRules", "FwComplianceDocuments", "ComplianceReportGroup"};

	static DataObject get(String tableName, String columnName, Object value) throws DataAccessException
	{
		// A List value, such as the ids gathered by values, uses a different comparator from a
		// single value, so one call serves both a single id and a set of ids.
		return CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, value instanceof List ? 8 : 0));
	}

	private static List<Object> values(DataObject dataObject, String tableName, String columnName)
	{
		// Collects the column from every row of the table already in the DataObject, in row order
		// and including duplicates. A table with no rows gives an empty list.
		List<Object> values = new ArrayList<>();
		Iterator rows = dataObject.getRows(tableName);
		while (rows.hasNext()) {
			values.add(((Row) rows.next()).get(columnName));
		}
		return values;
	}

	public static DataObject getPolicyDataObject(Long policyId, boolean isCustomCompliance) throws DataAccessException
	{
		DataObject dataObject = CommonUtil.getPersistence().get("CompliancePolicy", new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), !isCustomCompliance, QueryConstants.EQUAL)));
		// The lookups below depend on this order: layouts and acts are keyed by the policy rows
		// just read, and addActs needs the act ids. Moving a merge ahead of the one that supplies
		// its ids would query with an empty list.
		dataObject.merge(get("ADSLayout", "LAYOUT_ID", values(dataObject, "CompliancePolicy", "LAYOUT_ID")));
		DataObject acts = get("CompliancePolicyAct", "POLICY_ID", values(dataObject, "CompliancePolicy", "POLICY_ID"));
		dataObject.merge(acts);
		addActs(dataObject, values(acts, "CompliancePolicyAct", "ACT_ID"));
		dataObject.merge(getComplianceAnalyzerScheduleDataObject(policyId, isCustomCompliance));
		dataObject.merge(get("CompliancePolicySources", "POLICY_ID", values(dataObject, "CompliancePolicy", "POLICY_ID")));
		return dataObject;
	}

	private static void addActs(DataObject dataObject, List<Object> actIds) throws DataAccessException
	{
		for (String table : ACT_TABLES) {
			dataObject.merge(get(table, "ACT_ID", actIds));
		}
		// Verification modes are read without a criterion, so every row of that table is merged.
		dataObject.merge(CommonUtil.getPersistence().get("FwComplianceActVerificationModes", null));
		// Rules and their parameter mappings are keyed by FwComplianceActVsRules rows, so they
		// must follow the loop that merged those rows.
		dataObject.merge(get("FwComplianceRules", "RULE_ID", values(dataObject, "FwComplianceActVsRules", "RULE_ID")));
		dataObject.merge(get("FwComplianceRuleParamMapping", "ACT_VS_RULE_ID", values(dataObject, "FwComplianceActVsRules", "ACT_VS_RULE_ID")));
		dataObject.merge(CommonUtil.getPersistence().get("ADSModuleVsComponent", null));
		// Report details come last because they are keyed by the COMPONENT_ID of the report groups
		// merged in the loop.
		dataObject.merge(get("ComplianceReportDetails", "COMPONENT_ID", values(dataObject, "ComplianceReportGroup", "COMPONENT_ID")));
	}

	/** One act of the policy with its rule and the rule's parameters. */
	public static DataObject getComplianceAnalyzerRuleDataObject(Long policyId, boolean isCustomCompliance, Long actId) throws DataAccessException
	{
		DataObject dataObject = CommonUtil.getPersistence().get("CompliancePolicy", new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), !isCustomCompliance, QueryConstants.EQUAL)));
		// Returns null, not an empty DataObject, when the policy is not found with this flag.
		if (dataObject.isEmpty()) {
			return null;
		}
		// The act must belong to this policy as well as match actId. Otherwise no act rows are
		// merged and addActs gets no ids.
		dataObject.merge(CommonUtil.getPersistence().get("CompliancePolicyAct", new Criteria(Column.getColumn("CompliancePolicyAct", "ACT_ID"), actId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("CompliancePolicyAct", "POLICY_ID"), policyId, QueryConstants.EQUAL))));
		addActs(dataObject, values(dataObject, "CompliancePolicyAct", "ACT_ID"));
		return dataObject;
	}

	public static DataObject getComplianceAnalyzerScheduleDataObject(Long policyId, boolean isCustomCompliance) throws DataAccessException
	{
		DataObject dataObject = get("FwComplianceRuleSchedules", "POLICY_ID", policyId);
		dataObject.merge(get("FwComplianceRuleScheduleHistory", "SCHEDULE_ID", values(dataObject, "FwComplianceRuleSchedules", "SCHEDULE_ID")));
		return dataObject;
	}

	public static DataObject getComplianceAnalyzerScheduleHistoryDataObject(Long scheduleId) throws DataAccessException
	{
		return get("FwComplianceRuleScheduleHistory", "SCHEDULE_ID", scheduleId);
	}

	/** The names of the domains the policy is configured for. */
	public static JSONArray getConfiguredSourceList(Long policyId) throws DataAccessException
	{
		return new JSONArray(values(get("CompliancePolicySources", "POLICY_ID", policyId), "CompliancePolicySources", "SOURCE_NAME"));
	}

	public static boolean isPredefinedCompliance(Long policyId) throws DataAccessException
	{
		Row policy = get("CompliancePolicy", "POLICY_ID", policyId).getFirstRow("CompliancePolicy");
		// False both when no policy row exists and when IS_PREDEFINED is anything other than
		// Boolean TRUE, such as null.
		return policy != null && Boolean.TRUE.equals(policy.get("IS_PREDEFINED"));
	}
}
