/*
 * Drives the compliance API of the running TestServer over HTTP against compliance.local. The
 * tests check analysis results, schedule saving and request validation. domain() ties predefined
 * policy 1 to this domain, and only its first call does the setup, so other test classes can share
 * it. analyse starts the policy's analysis and polls getScheduleStatus until it leaves RUNNING.
 * Tests that change the directory or the policy sources undo it in finally blocks.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.adsync.StandInDomain;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.server.TestServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The predefined policy analysed on the running server against the stand-in directory and GPO helper. */
public class ComplianceAnalysisTest
{
	public static final String DOMAIN = "compliance.local";
	static StandInDomain domain;

	/** Makes the stand-in domain the predefined policy's only source, once. */
	public static synchronized StandInDomain domain() throws Exception
	{
		// The null check runs under the class lock, so concurrent first calls still create one
		// domain.
		if (domain == null) {
			domain = new StandInDomain(31, DOMAIN);
			// Source row 1 links policy 1 to DOMAIN.
			TestServer.setData("{\"CompliancePolicySources\": {\"COLUMNS\": [\"SOURCE_ID\", \"POLICY_ID\", \"SOURCE_NAME\"], \"ROWS\": [[1, 1, \"" + DOMAIN + "\"]]}}");
		}
		return domain;
	}

	@BeforeAll
	static void setUp() throws Exception
	{
		domain();
	}

	static JSONObject call(String name, Map<String, String> params) throws Exception
	{
		// Sends a GET to /api/compliance/<name> with the params and parses the response body as
		// JSON.
		return TestServer.get("/api/compliance/" + name, params).json();
	}

	/** Runs the analysis of the predefined policy and waits until its status is COMPLETED. */
	public static void analyse() throws Exception
	{
		Map<String, String> policy = Map.of("POLICY_ID", "1", "IS_PREDEFINED", "true");
		// STATUS_CODE 0 means the analysis was started, and the status reads RUNNING right after.
		assertEquals(0, call("initiateAnalysisSchedules", policy).getJSONObject("STATUS").getInt("STATUS_CODE"));
		assertEquals("RUNNING", call("getScheduleStatus", policy).getString("SCHEDULE_STATUS"));
		// Polls up to 300 times every 200 ms, about 60 s, then requires COMPLETED.
		for (int i = 0; i < 300 && call("getScheduleStatus", policy).getString("SCHEDULE_STATUS").equals("RUNNING"); i++) {
			Thread.sleep(200);
		}
		assertEquals("COMPLETED", call("getScheduleStatus", policy).getString("SCHEDULE_STATUS"));
	}

	static JSONObject act(JSONObject results, int actId)
	{
		JSONArray acts = results.getJSONArray("ACT_LIST");
		for (int i = 0; i < acts.length(); i++) {
			// ACT_ID is read as a long and compared with the int id; AssertionError is thrown when
			// no act matches.
			if (acts.getJSONObject(i).getLong("ACT_ID") == actId) {
				return acts.getJSONObject(i);
			}
		}
		throw new AssertionError("no act " + actId);
	}

	@Test
	void analysisResultsFollowTheDirectory() throws Exception
	{
		analyse();
		JSONObject history = JSONUtil.getTableFirstRowASJSON("FwComplianceRuleScheduleHistory", new Criteria(Column.getColumn("FwComplianceRuleScheduleHistory", "SCHEDULE_ID"), 1, 0));
		JSONObject gpoHistory = JSONUtil.getTableFirstRowASJSON("FwComplianceRuleScheduleHistory", new Criteria(Column.getColumn("FwComplianceRuleScheduleHistory", "SCHEDULE_ID"), 2, 0));
		// The run of schedule 1 must end no later than the GPO run of schedule 2.
		assertTrue(history.getLong("END_TIME") <= gpoHistory.getLong("END_TIME"));

		JSONObject results = call("getRuleAnalysisResults", Map.of("POLICY_ID", "1", "IS_PREDEFINED", "true"));
		assertEquals("Active Directory Security", results.getString("NAME"));
		assertEquals(false, results.getBoolean("IS_ANALYSIS_RUNNING"));
		assertEquals(DOMAIN, results.getJSONArray("SOURCE").getJSONObject(0).getString("SOURCE_NAME"));
		assertEquals(2, results.getJSONObject("EXPORT").getJSONArray("EXPORT_MODES").length());
		assertEquals(1, act(results, 1).getJSONObject("ACT_DATA").getJSONObject(DOMAIN).getInt("STATUS_ID"), "Guest is disabled");
		assertEquals("The Guest account must be disabled.", act(results, 1).getString("DESCRIPTION"));
		JSONObject neverExpires = act(results, 2).getJSONObject("ACT_DATA");
		// Act 2 counts 3 failing and 2 passing objects in the domain, and its overall STATUS_ID is
		// 3.
		assertEquals(3, neverExpires.getInt("STATUS_ID"));
		assertEquals(3, neverExpires.getJSONObject(DOMAIN).getJSONObject("STATUS_RESULT_TABLE_LIST").getInt("FAILED"));
		assertEquals(2, neverExpires.getJSONObject(DOMAIN).getJSONObject("STATUS_RESULT_TABLE_LIST").getInt("SUCCESS"));
		assertEquals(1, act(results, 3).getJSONObject("ACT_DATA").getJSONObject(DOMAIN).getInt("STATUS_ID"), "two Domain Admins");
		// Act 4 counts GPOs: one passing and one failing.
		JSONObject audit = act(results, 4).getJSONObject("ACT_DATA").getJSONObject(DOMAIN).getJSONObject("STATUS_RESULT_TABLE_LIST");
		assertEquals(1, audit.getInt("SUCCESS"), "the domain root's policy audits both");
		assertEquals(1, audit.getInt("FAILED"), "Sales audits failure only");
		assertEquals("DOCUMENT", act(results, 5).getString("ACT_TYPE"));
		assertEquals(2, act(results, 5).getJSONObject("ACT_DATA").getInt("STATUS_ID"));
		assertEquals("User Reports", act(results, 6).getJSONObject("ACT_DATA").getJSONArray("REPORT_DATA").getJSONObject(0).getString("GROUP_NAME"));

		// Adding Bob to Domain Admins in the directory must change act 3 on the next analysis, so
		// each analysis reads the directory anew.
		domain.directory.modify("CN=Domain Admins,CN=Users,DC=corp,DC=local", new Modification(ModificationType.ADD, "member", "CN=Bob Disabled,CN=Users,DC=corp,DC=local"));
		try {
			analyse();
			results = call("getRuleAnalysisResults", Map.of("POLICY_ID", "1", "IS_PREDEFINED", "true"));
			assertEquals(3, act(results, 3).getJSONObject("ACT_DATA").getJSONObject(DOMAIN).getInt("STATUS_ID"), "three Domain Admins");
		} finally {
			// Removes Bob again even when an assertion failed.
			domain.directory.modify("CN=Domain Admins,CN=Users,DC=corp,DC=local", new Modification(ModificationType.DELETE, "member", "CN=Bob Disabled,CN=Users,DC=corp,DC=local"));
		}
	}

	@Test
	void failingAdSyncStillReleasesTheGpoSync() throws Exception
	{
		// Source 2 links policy 1 to unknown.local, which has no domain rows. Schedule 2 must
		// still complete, and act 1 reports STATUS_ID 7 for that source.
		TestServer.setData("{\"CompliancePolicySources\": {\"COLUMNS\": [\"SOURCE_ID\", \"POLICY_ID\", \"SOURCE_NAME\"], \"ROWS\": [[2, 1, \"unknown.local\"]]}}");
		try {
			analyse();
			assertEquals("COMPLETED", JSONUtil.getTableFirstRowASJSON("FwComplianceRuleScheduleHistory", new Criteria(Column.getColumn("FwComplianceRuleScheduleHistory", "SCHEDULE_ID"), 2, 0)).getString("STATUS"));
			JSONObject results = call("getRuleAnalysisResults", Map.of("POLICY_ID", "1", "IS_PREDEFINED", "true"));
			assertEquals(7, act(results, 1).getJSONObject("ACT_DATA").getJSONObject("unknown.local").getInt("STATUS_ID"));
		} finally {
			// Rewrites source 2 with POLICY_ID 0, which detaches it from policy 1.
			TestServer.setData("{\"CompliancePolicySources\": {\"COLUMNS\": [\"SOURCE_ID\", \"POLICY_ID\", \"SOURCE_NAME\"], \"ROWS\": [[2, 0, \"unknown.local\"]]}}");
		}
	}

	@Test
	void savedScheduleAnswersItsNextTimeAndAWrongOneFailsLeavingItAsItWas() throws Exception
	{
		// The request's DAY_OF_WEEK 6 must come back as Calendar.SATURDAY (7 in Calendar) at hour
		// 3.
		JSONObject saved = call("saveAnalysisSchedule", Map.of("params", "{\"SCHEDULE_REQUEST_PARAMS\": {\"SCHEDULE_TYPE\": \"weekly\", \"HOUR\": 3, \"MINUTE\": 30, \"DAY_OF_WEEK\": 6}}"));
		assertEquals(0, saved.getJSONObject("STATUS").getInt("STATUS_CODE"));
		Date next = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(saved.getString("NEXT_SCHEDULE_TIME"));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(next);
		assertEquals(Calendar.SATURDAY, calendar.get(Calendar.DAY_OF_WEEK));
		assertEquals(3, calendar.get(Calendar.HOUR_OF_DAY));
		// The next time lies within the coming seven days, since a weekly schedule fires at least
		// once a week.
		assertTrue(next.getTime() > System.currentTimeMillis() && next.getTime() <= System.currentTimeMillis() + 7 * 86400000L);

		// An hourly schedule with HOUR and a daily one with HOUR 25 are both refused with 9002.
		JSONObject wrong = call("saveAnalysisSchedule", Map.of("params", "{\"SCHEDULE_REQUEST_PARAMS\": {\"SCHEDULE_TYPE\": \"hourly\", \"HOUR\": 3, \"MINUTE\": 30}}"));
		assertEquals(9002, wrong.getJSONObject("STATUS").getInt("STATUS_CODE"));
		JSONObject outOfRange = call("saveAnalysisSchedule", Map.of("params", "{\"SCHEDULE_REQUEST_PARAMS\": {\"SCHEDULE_TYPE\": \"daily\", \"HOUR\": 25, \"MINUTE\": 30}}"));
		assertEquals(9002, outOfRange.getJSONObject("STATUS").getInt("STATUS_CODE"));
		// The refused saves leave the stored next time equal to the weekly one saved above.
		assertEquals(next.getTime(), ComplianceHandler.getAnalyzerScheduleDetails().getLong("NEXT_SCHEDULE_TIME"));
		assertEquals("Active Directory Security", call("getRuleAnalysisResults", Map.of("POLICY_ID", "1", "IS_PREDEFINED", "true")).getString("NAME"));
	}

	@Test
	void requestWithoutPolicyIdGetsTheFailureStatus() throws Exception
	{
		// Each of the three endpoints answers 9002 when POLICY_ID is missing.
		for (String name : new String[]{"getRuleAnalysisResults", "getScheduleStatus", "initiateAnalysisSchedules"}) {
			assertEquals(9002, call(name, Map.of()).getJSONObject("STATUS").getInt("STATUS_CODE"), name);
		}
	}
}
