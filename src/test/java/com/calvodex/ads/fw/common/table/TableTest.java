/*
 * Calls the table API of the running server through one helper. The helper adds TABLE_NAME and an
 * AUTHTOKEN header, and picks getTableStructure when a COLUMNS key is present, getTableData
 * otherwise. The rule-result test checks the columns for each ACT_ID and the error without one,
 * then runs an analysis and pages through failed rows. The user-selection test seeds a domain plus
 * login, role and token rows, then checks order, search, flags and refusals.
 */
package com.calvodex.ads.fw.common.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.adsync.StandInDomain;
import com.calvodex.ads.fw.common.compliance.analyzer.api.ComplianceAnalysisTest;
import com.calvodex.ads.fw.server.TestServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The rule result table and the AD user selection table through the running server. */
class TableTest
{
	private static JSONObject table(String name, Map<String, String> params, String token) throws Exception
	{
		// Copied because the callers pass immutable Map.of maps.
		Map<String, String> all = new HashMap<>(params);
		all.put("TABLE_NAME", name);
		// Only the presence of COLUMNS matters, so an empty value still selects the structure
		// endpoint.
		return TestServer.request("GET", "/api/table/" + (params.containsKey("COLUMNS") ? "getTableStructure" : "getTableData"), all, Map.of("AUTHTOKEN", token)).json();
	}

	/**
	 * Returns the COLUMNNAME values in the order the server lists them.
	 */
	private static List<String> columns(String actId) throws Exception
	{
		JSONArray columns = table("ComplianceRuleResultList", Map.of("COLUMNS", "", "POLICY_ID", "1", "IS_PREDEFINED", "true", "ACT_ID", actId), TestServer.ADMIN_TOKEN).getJSONArray("COLUMNS");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < columns.length(); i++) {
			names.add(columns.getJSONObject(i).getString("COLUMNNAME"));
		}
		return names;
	}

	@Test
	void ruleResultColumnsAndFailedRowsPaged() throws Exception
	{
		// ACT_ID decides the first column: USER for 2, DOMAIN for 3.
		assertEquals(List.of("USER", "STATUS"), columns("2"));
		assertEquals(List.of("DOMAIN", "STATUS"), columns("3"));
		JSONObject noAct = table("ComplianceRuleResultList", Map.of("COLUMNS", "", "POLICY_ID", "1", "IS_PREDEFINED", "true"), TestServer.ADMIN_TOKEN);
		// Without ACT_ID the reply carries STATUS_CODE 9002 instead of columns.
		assertEquals(9002, noAct.getJSONObject("STATUS").getInt("STATUS_CODE"));

		// The analysis runs here because this class has no setup; the failed rows paged below come
		// from it.
		ComplianceAnalysisTest.domain();
		ComplianceAnalysisTest.analyse();
		// A mutable map, so STARTFROM and SELECTED_SOURCE can be changed for the later requests.
		Map<String, String> failed = new HashMap<>(Map.of("POLICY_ID", "1", "IS_PREDEFINED", "true", "ACT_ID", "2",
				"SELECTED_SOURCE", ComplianceAnalysisTest.DOMAIN, "CRITERIA", "FAILED", "LIMIT", "2", "STARTFROM", "1"));
		JSONObject page = table("ComplianceRuleResultList", failed, TestServer.ADMIN_TOKEN);
		// TOTAL_COUNT counts every matching row, while ROWS holds one page: with 3 failures, LIMIT
		// 2 from 1 gives 2 rows, and STARTFROM 3 gives the last 1.
		assertEquals(3, page.getLong("TOTAL_COUNT"));
		assertEquals(2, page.getJSONArray("ROWS").length());
		JSONObject row = page.getJSONArray("ROWS").getJSONObject(0);
		assertEquals("Failure", row.getJSONObject("ComplianceRuleResultList_STATUS").getString("VALUE"));
		failed.put("STARTFROM", "3");
		JSONArray last = table("ComplianceRuleResultList", failed, TestServer.ADMIN_TOKEN).getJSONArray("ROWS");
		assertEquals(1, last.length());
		List<String> users = new ArrayList<>();
		// Joins the rows of both pages; the names are sorted before comparing because row order is
		// not part of the check.
		for (Object each : new JSONArray().put(page.getJSONArray("ROWS").get(0)).put(page.getJSONArray("ROWS").get(1)).put(last.get(0))) {
			users.add(((JSONObject) each).getString("ComplianceRuleResultList_USER"));
		}
		// Natural String order puts the capitals first, so "Guest" sorts before "carol".
		assertEquals(List.of("Administrator", "Guest", "carol"), users.stream().sorted().toList());
		// The upper-cased domain name still finds all 3 rows.
		failed.put("SELECTED_SOURCE", ComplianceAnalysisTest.DOMAIN.toUpperCase());
		assertEquals(3, table("ComplianceRuleResultList", failed, TestServer.ADMIN_TOKEN).getLong("TOTAL_COUNT"));
	}

	@Test
	void userSelectionForAdminsSyncsSortsSearchesAndMarksLogins() throws Exception
	{
		new StandInDomain(41, "select.local");
		// Seeds alice as a login of select.local, and operator with role 2 and the token
		// "operator-token" used for the refusal below.
		TestServer.setData("{\"AaaLogin\": {\"COLUMNS\": [\"LOGIN_ID\", \"NAME\", \"DOMAINNAME\"], \"ROWS\": [[5, \"alice\", \"select.local\"], [6, \"operator\", \"-\"]]},"
				+ "\"AaaAuthorizedRole\": {\"COLUMNS\": [\"AUTHORIZED_ROLE_ID\", \"LOGIN_ID\", \"ROLE_ID\"], \"ROWS\": [[6, 6, 2]]},"
				+ "\"ADSRestAPIAuthTokens\": {\"COLUMNS\": [\"TOKEN_ID\", \"LOGIN_ID\", \"AUTH_TOKEN\"], \"ROWS\": [[6, 6, \"operator-token\"]]}}");
		JSONObject users = table("ADUserSelectionTable", Map.of("DOMAIN_NAME", "select.local"), TestServer.ADMIN_TOKEN);
		JSONArray rows = users.getJSONArray("ROWS");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			names.add(rows.getJSONObject(i).getString("ADSADUserGeneralDetails_SAM_ACCOUNT_NAME"));
		}
		// Administrator, alice, bob, carol, Guest is alphabetical regardless of case.
		assertEquals(List.of("Administrator", "alice", "bob", "carol", "Guest"), names);
		// Row 1 is alice, the user who already has a login in select.local; row 0 lacks the key
		// altogether rather than holding false.
		assertTrue(rows.getJSONObject(1).getBoolean("isCheckedDisabled"));
		assertFalse(rows.getJSONObject(0).has("isCheckedDisabled"));
		assertEquals("Guest", rows.getJSONObject(4).getString("ADSADUserGeneralDetails_DISPLAY_NAME"));

		assertEquals(2, table("ADUserSelectionTable", Map.of("DOMAIN_NAME", "select.local", "search", "admin"), TestServer.ADMIN_TOKEN).getJSONArray("ROWS").length());
		JSONArray byAccount = table("ADUserSelectionTable", Map.of("DOMAIN_NAME", "select.local", "search", "gue"), TestServer.ADMIN_TOKEN).getJSONArray("ROWS");
		assertEquals(1, byAccount.length());

		// Without DOMAIN_NAME the reply has STATUS_CODE 7429.
		assertEquals(7429, table("ADUserSelectionTable", Map.of(), TestServer.ADMIN_TOKEN).getJSONObject("STATUS").getInt("STATUS_CODE"));
		// With the operator's token the reply has STATUS_CODE 7426 and no ROWS.
		JSONObject refused = table("ADUserSelectionTable", Map.of("DOMAIN_NAME", "select.local"), "operator-token");
		assertEquals(7426, refused.getJSONObject("STATUS").getInt("STATUS_CODE"));
		assertFalse(refused.has("ROWS"));
	}
}
