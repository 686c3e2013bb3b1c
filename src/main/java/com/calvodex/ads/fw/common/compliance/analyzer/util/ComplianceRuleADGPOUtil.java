/*
 * Evaluates one compliance rule against synced directory data for each selected source and shapes
 * the outcome for the client. getResultList resolves each source to its configured domain name and
 * builds one row per user, per OU, or one for the domain, according to type. It grades each row
 * with check, counts the grades, filters and pages the listed rows, and derives a status per
 * source and, optionally, across sources. STATUS_RULES is process-wide state: addStatus fills it,
 * and getResultList reads it to decide whether rows carry the checked value.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceGpoHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants.ResultCountConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants.ResultSettingConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rule analysis over the synced AD and GPO data, per selected source (domain). The rule's
 * parameters name what is checked: COLUMN, CONDITION (EQUALS, NOT_EQUALS, BIT_SET, BIT_NOT_SET,
 * LESS_OR_EQUAL, GREATER_OR_EQUAL) and VALUE; a user rule may narrow the users by FILTER_COLUMN and
 * FILTER_VALUE, a domain rule names its GROUP_NAME, a GPO rule its SETTING_NAME. Type 1 checks each
 * user, type 2 each OU (and the domain root) by the GPOs linked to it, type 3 the domain as a
 * whole (the member count of the group). The results are keyed by each source as it was selected,
 * in whatever case.
 */
public class ComplianceRuleADGPOUtil
{
	/**
	 * Shared by all threads and never cleared, so a rule registered once keeps showing its checked
	 * values.
	 */
	private static final Set<String> STATUS_RULES = ConcurrentHashMap.newKeySet();
	private static final Pattern GPO_LINK = Pattern.compile("CN=(\\{[^}]+\\})", Pattern.CASE_INSENSITIVE);
	/**
	 * Marks a rule whose rows are shown one by one in a table: its rows' STATUS also carries, as
	 * INFO, the value that was checked.
	 */
	public static void addStatus(String ruleName)
	{
		STATUS_RULES.add(ruleName);
	}

	/** The domain name a source names, in the case the domain was configured with. */
	public static String getDomainName(String source)
	{
		String name = JSONUtil.getTableFirstRowASJSON("ADSDomainDetails", new Criteria(Column.getColumn("ADSDomainDetails", "DOMAIN_NAME"), source, QueryConstants.EQUAL, false)).optString("DOMAIN_NAME", null);
		// The lookup ignores case, and a source with no domain row is passed through unchanged.
		return name == null ? source : name;
	}

	public static JSONObject getResultList(ComplianceRuleData ruleData, String keyColumn, boolean isSummary, boolean isConsolidated, Criteria criteria, int type)
	{
		JSONObject results = new JSONObject();
		JSONObject params = ruleData.getRuleParams();
		JSONArray sources = ruleData.getSelectedSources();
		int consolidated = 7;
		for (int i = 0; i < sources.length(); i++) {
			String domainName = getDomainName(sources.getString(i));
			// Any type other than 1 or 2 falls through to the single domain-level row.
			JSONArray rows = type == 1 ? userRows(domainName, params, criteria) : type == 2 ? ouRows(domainName, params) : domainRows(domainName, params);
			// Every count starts at zero so increment always finds a number, and each status
			// appears even when no row has it.
			JSONObject counts = new JSONObject().put(ResultCountConstants.ALL, 0).put(ResultCountConstants.SUCCESS, 0)
					.put(ResultCountConstants.FAILED, 0).put(ResultCountConstants.UNABLE_VERIFY, 0);
			JSONArray resultList = new JSONArray();
			String filter = ruleData.getResultParams().optString("FILTER_CRITERIA", ResultCountConstants.ALL);
			for (int j = 0; j < rows.length(); j++) {
				JSONObject row = rows.getJSONObject(j);
				String status = row.getString("RESULT");
				// Counts cover all rows before the FILTER_CRITERIA filter below, so the totals are
				// the same whichever status is listed.
				counts.increment(ResultCountConstants.ALL).increment(status);
				if (filter.equals(ResultCountConstants.ALL) || filter.equals(status)) {
					JSONObject rowStatus = new JSONObject().put(ResultSettingConstants.STATUS, status).put(ResultSettingConstants.VALUE, valueKey(status));
					if (STATUS_RULES.contains(ruleData.getRuleName())) {
						rowStatus.put(ResultSettingConstants.INFO, row.optString("ACTUAL"));
					}
					resultList.put(new JSONObject().put(keyColumn, row.getString("NAME")).put(ResultSettingConstants.STATUS, rowStatus));
				}
			}
			// Any failed row makes the source 3; otherwise any success makes it 1. Rows that are
			// all unverifiable, or no rows at all, give 7.
			int statusId = counts.getInt(ResultCountConstants.FAILED) > 0 ? 3 : counts.getInt(ResultCountConstants.SUCCESS) > 0 ? 1 : 7;
			// Starting from 7, 3 outranks 1, which outranks 7. Example: one source at 1 and
			// another at 3 consolidate to 3; sources at 7 and 1 give 1; no sources leave 7.
			consolidated = statusId == 3 || consolidated == 3 ? 3 : statusId == 1 || consolidated == 1 ? 1 : 7;
			JSONObject result = new JSONObject().put("STATUS_ID", statusId).put("STATUS_RESULT_TABLE_LIST", counts);
			if (!isSummary) {
				result.put("RESULT_LIST", page(resultList, ruleData.getResultParams()));
			}
			// Keyed by the source as selected, not the resolved domain name, so the caller finds
			// results under the names it passed in.
			results.put(sources.getString(i), result);
		}
		if (isConsolidated) {
			results.put("STATUS_ID", consolidated);
		}
		return results;
	}

	private static JSONArray page(JSONArray rows, JSONObject resultParams)
	{
		// STARTFROM is 1-based, and values below 1 are treated as 1. Example: STARTFROM 3 and
		// LIMIT 2 over 10 rows return the third and fourth rows. A missing LIMIT returns every row
		// from the start.
		int start = Math.max(resultParams.optInt("STARTFROM", 1), 1) - 1;
		int limit = resultParams.optInt("LIMIT", rows.length());
		JSONArray page = new JSONArray();
		for (int i = start; i < rows.length() && page.length() < limit; i++) {
			page.put(rows.get(i));
		}
		return page;
	}

	private static String valueKey(String status)
	{
		return status.equals(ResultCountConstants.SUCCESS) ? ResultSettingConstants.SUCCESS
				: status.equals(ResultCountConstants.FAILED) ? ResultSettingConstants.FAILURE : ResultSettingConstants.UNABLE_TO_VERIFY;
	}

	private static Criteria domainCriteria(String table, String domainName)
	{
		// Domain matching ignores case, and rows marked deleted are left out.
		return new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn(table, "IS_DELETED"), false, QueryConstants.EQUAL));
	}

	private static JSONObject row(String name, String actual, JSONObject params)
	{
		// ACTUAL stores an empty string for a missing value, but check still receives the null and
		// grades the row unverifiable.
		return new JSONObject().put("NAME", name).put("ACTUAL", actual == null ? "" : actual).put("RESULT", check(actual, params.optString("CONDITION"), params.optString("VALUE")));
	}

	private static JSONArray userRows(String domainName, JSONObject params, Criteria criteria)
	{
		Criteria users = domainCriteria("ADSADUserGeneralDetails", domainName).and(criteria);
		if (params.has("FILTER_COLUMN")) {
			// When FILTER_COLUMN is given, FILTER_VALUE must be given too, or getString throws.
			// The match ignores case.
			users = users.and(new Criteria(Column.getColumn("ADSADUserGeneralDetails", params.getString("FILTER_COLUMN")), params.getString("FILTER_VALUE"), QueryConstants.EQUAL, false));
		}
		JSONArray rows = new JSONArray();
		JSONArray userList = JSONUtil.getTableDataAsJSON("ADSADUserGeneralDetails", users);
		for (int i = 0; i < userList.length(); i++) {
			JSONObject user = userList.getJSONObject(i);
			// A user lacking the COLUMN value yields null and so an unverifiable row. A missing
			// COLUMN parameter throws.
			rows.put(row(user.optString("SAM_ACCOUNT_NAME"), user.optString(params.getString("COLUMN"), null), params));
		}
		return rows;
	}

	private static JSONArray domainRows(String domainName, JSONObject params)
	{
		JSONObject group = JSONUtil.getTableFirstRowASJSON("ADSADGroupGeneralDetails", domainCriteria("ADSADGroupGeneralDetails", domainName)
				.and(new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "SAM_ACCOUNT_NAME"), params.optString("GROUP_NAME"), QueryConstants.EQUAL, false)));
		// No matching group gives null, which is graded unverifiable, and a group whose MEMBER is
		// absent or null counts 0. Example: MEMBER holding a JSON array of two entries gives 2,
		// which fails LESS_OR_EQUAL with VALUE 0.
		String memberCount = group.isEmpty() ? null : String.valueOf(group.has("MEMBER") && !group.isNull("MEMBER") ? new JSONArray(group.getString("MEMBER")).length() : 0);
		return new JSONArray().put(row(domainName, memberCount, params));
	}

	private static JSONArray ouRows(String domainName, JSONObject params)
	{
		JSONObject gpoValues = ComplianceGpoHandler.gpoRuleAnalyzer(params.optString("SETTING_NAME"), domainName);
		JSONArray rows = new JSONArray();
		JSONArray ous = JSONUtil.getTableDataAsJSON("ADSADOUGeneralDetails", domainCriteria("ADSADOUGeneralDetails", domainName));
		for (int i = 0; i < ous.length(); i++) {
			JSONObject ou = ous.getJSONObject(i);
			String value = null;
			Matcher links = GPO_LINK.matcher(ou.optString("GP_LINK"));
			// The first linked GPO, in GP_LINK order, that has a value for the setting decides the
			// OU. The GUID is upper-cased before the lookup, so gpoValues must be keyed in upper
			// case. An OU with no such link gives an unverifiable row.
			while (value == null && links.find()) {
				value = gpoValues.optString(links.group(1).toUpperCase(), null);
			}
			rows.put(row(ou.optString("DISTINGUISHED_NAME"), value, params));
		}
		return rows;
	}

	/** SUCCESS, FAILED, or UNABLE_VERIFY for a missing value. */
	static String check(String actual, String condition, String expected)
	{
		if (actual == null || actual.isEmpty()) {
			return ResultCountConstants.UNABLE_VERIFY;
		}
		boolean passed;
		// A missing CONDITION reads as an empty string. Like EQUALS or any unknown name, it lands
		// in the default case-insensitive equality.
		switch (condition) {
			case "BIT_SET":
				// Example: actual 514 and expected 2 give 514 & 2 = 2, so BIT_SET passes and
				// BIT_NOT_SET fails. A non-numeric value makes parseLong throw
				// NumberFormatException, which propagates out of getResultList.
				passed = (Long.parseLong(actual) & Long.parseLong(expected)) != 0;
				break;
			case "BIT_NOT_SET":
				passed = (Long.parseLong(actual) & Long.parseLong(expected)) == 0;
				break;
			case "LESS_OR_EQUAL":
				passed = Long.parseLong(actual) <= Long.parseLong(expected);
				break;
			case "GREATER_OR_EQUAL":
				passed = Long.parseLong(actual) >= Long.parseLong(expected);
				break;
			case "NOT_EQUALS":
				passed = !actual.equalsIgnoreCase(expected);
				break;
			default:
				passed = actual.equalsIgnoreCase(expected);
		}
		return passed ? ResultCountConstants.SUCCESS : ResultCountConstants.FAILED;
	}
}
