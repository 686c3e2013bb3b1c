/*
 * Syncs the GPOs of gpo.local from its directory, then checks ComplianceGpoHandler. The tests
 * cover fetching GPO settings by request type, storing them per GPO, replacing them on each fetch,
 * and reading one rule's value across GPOs. They also check that a domain without GPO rows is
 * dropped. nogpo.local is registered but never synced, so it has no GPO rows.
 */
package com.calvodex.ads.fw.common.compliance.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.adsync.StandInDomain;
import com.calvodex.ads.fw.common.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The GPO settings of a domain synced from the stand-in directory, read through the stand-in GPO helper. */
class ComplianceGpoHandlerTest
{
	/**
	 * The GPO GUIDs the tests name; guidIndex maps each of them to the OBJECT_GUID of its synced
	 * row.
	 */
	static final String DEFAULT_POLICY = "{31B2F340-016D-11D2-945F-00C04FB984F9}";
	static final String SALES_POLICY = "{6AC1786C-016F-11D2-945F-00C04FB984F9}";
	static final String DISABLED_POLICY = "{9A2B3C4D-1111-2222-3333-444455556666}";
	static StandInDomain domain;

	@BeforeAll
	static void syncDomain() throws Exception
	{
		domain = new StandInDomain(21, "gpo.local");
		domain.sync("gpo_report");
		new StandInDomain(22, "nogpo.local");
	}

	private static JSONArray settingsOf(String guid)
	{
		// Finds the domain's GPO row whose OBJECT_GUID ends in 40 plus guidIndex, for example 401
		// for DEFAULT_POLICY. The setting rows sharing that row's UNIQUE_ID are returned.
		// getJSONObject(0) throws if no GPO row matched.
		JSONArray gpos = JSONUtil.getTableDataAsJSON("ADSADGPODetails", new Criteria(Column.getColumn("ADSADGPODetails", "DOMAIN_NAME"), domain.name, 0)
				.and(new Criteria(Column.getColumn("ADSADGPODetails", "OBJECT_GUID"), "0f1e2d3c-0000-4000-8000-00000000040" + guidIndex(guid), 0)));
		return JSONUtil.getTableDataAsJSON("ADSGPOSettingDetails", new Criteria(Column.getColumn("ADSGPOSettingDetails", "UNIQUE_ID"), gpos.getJSONObject(0).getLong("UNIQUE_ID"), 0));
	}

	private static int guidIndex(String guid)
	{
		// Any GUID other than the two named ones maps to 3.
		return guid.equals(DEFAULT_POLICY) ? 1 : guid.equals(SALES_POLICY) ? 2 : 3;
	}

	private static void run(int type)
	{
		JSONArray domains = new JSONArray().put(domain.name);
		// Only the STATUS part of the fetch result is passed on to updateGPOSettings, which stores
		// it for the domain.
		JSONObject status = ComplianceGpoHandler.getGPOSettings(domains, type).getJSONObject("STATUS");
		ComplianceGpoHandler.updateGPOSettings(domain.name, status);
	}

	@Test
	void settingsOfEachLiveGpoAreStoredAndReplaced() throws Exception
	{
		run(ComplianceGpoHandler.GET_ALL_LEGACY_AUDIT);
		// Two identical runs still leave 3 and 2 rows, so a run replaces a GPO's settings instead
		// of appending to them.
		run(ComplianceGpoHandler.GET_ALL_LEGACY_AUDIT);
		assertEquals(3, settingsOf(DEFAULT_POLICY).length());
		assertEquals(2, settingsOf(SALES_POLICY).length());
		// RULE_VALUE is stored as the string "3", read from the Sales GPO's "Audit logon events"
		// row.
		assertEquals("3", JSONUtil.getTableFirstRowASJSON("ADSGPOSettingDetails", new Criteria(Column.getColumn("ADSGPOSettingDetails", "UNIQUE_ID"),
				settingsOf(SALES_POLICY).getJSONObject(0).getLong("UNIQUE_ID"), 0).and(new Criteria(Column.getColumn("ADSGPOSettingDetails", "RULE_NAME"), "Audit logon events", 0))).getString("RULE_VALUE"));

		JSONObject values = ComplianceGpoHandler.gpoRuleAnalyzer("Audit account logon", domain.name);
		assertEquals("3", values.getString(DEFAULT_POLICY));
		assertEquals("2", values.getString(SALES_POLICY));
		assertFalse(values.has(DISABLED_POLICY), "computer settings disabled");

		// An advanced-audit fetch replaces the legacy rows, which leaves 1 for the default GPO and
		// none for Sales.
		run(ComplianceGpoHandler.GET_ALL_ADVANCED_AUDIT);
		assertEquals(1, settingsOf(DEFAULT_POLICY).length());
		assertEquals(0, settingsOf(SALES_POLICY).length(), "a GPO the helper cannot read keeps no rows");
	}

	@Test
	void domainWithoutLiveGposIsDroppedFromTheRequest()
	{
		JSONArray domains = new JSONArray().put("nogpo.local").put(domain.name);
		// getGPOSettings edits the passed array itself and removes nogpo.local from it, as the
		// next lines check.
		JSONObject status = ComplianceGpoHandler.getGPOSettings(domains, ComplianceGpoHandler.GET_ALL_LEGACY_AUDIT).getJSONObject("STATUS");
		assertEquals(1, domains.length());
		assertEquals(domain.name, domains.getString(0));
		assertTrue(status.has(domain.name));
		assertFalse(status.has("nogpo.local"));
	}
}
