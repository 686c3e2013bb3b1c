/*
 * Runs ADSyncHandler syncs of two registered domains against two in-memory LDAP servers. The tests
 * check what lands in the tables and in which order the directory is read. startDirectory starts
 * the TestServer and both servers. It then registers domains 7 (synctest.local) and 8
 * (multidc.local), both listing the two servers as controllers and binding with the credentials of
 * StandInDirectory. The first server records each search in SEARCHES, tagged by phase, so tests
 * can check phase order and that overlapping runs do not interleave. Tests that change entries
 * reload the LDIF in finally blocks so later tests see the original data.
 */
package com.calvodex.ads.fw.adsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ADSyncScheduler;
import com.calvodex.ads.fw.server.TestServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldif.LDIFReader;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInDirectory;

/** Syncs the stand-in domain from its two controllers into the tables. */
class ADSyncTest
{
	/**
	 * The recording server built by recordingController; second is a plain StandInDirectory
	 * server.
	 */
	static InMemoryDirectoryServer first;
	static InMemoryDirectoryServer second;
	/** The searches of the first controller in order: "start" or "end" and the sync phase they read. */
	static final List<String> SEARCHES = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startDirectory() throws Exception
	{
		// The TestServer must be running before setData can write the domain rows.
		TestServer.start();
		first = recordingController();
		second = StandInDirectory.start(0);
		String controllers = "127.0.0.1:" + first.getListenPort() + ",127.0.0.1:" + second.getListenPort();
		TestServer.setData("{\"ADSDomainDetails\": {\"COLUMNS\": [\"DOMAIN_ID\", \"DOMAIN_NAME\", \"DOMAIN_DNS_NAME\", \"DEFAULT_NAMING_CONTEXT\", \"DC_LIST\"], \"ROWS\": [[7, \"synctest.local\", \"synctest.local\", \"DC=corp,DC=local\", \""
				+ controllers + "\"], [8, \"multidc.local\", \"multidc.local\", \"DC=corp,DC=local\", \"" + controllers + "\"]]},"
				+ "\"ADSDomainCredentials\": {\"COLUMNS\": [\"CREDENTIAL_ID\", \"DOMAIN_ID\", \"USER_NAME\", \"PASSWORD\"], \"ROWS\": [[7, 7, \"" + StandInDirectory.BIND_DN + "\", \"" + StandInDirectory.BIND_PASSWORD + "\"], [8, 8, \""
				+ StandInDirectory.BIND_DN + "\", \"" + StandInDirectory.BIND_PASSWORD + "\"]]}}");
	}

	/** A stand-in controller that records its searches; the users' view phase search takes 300 ms more. */
	static InMemoryDirectoryServer recordingController() throws Exception
	{
		InMemoryDirectoryServer standIn = StandInDirectory.start(0);
		// The started server is used only for its configuration and is shut down at once. A copy
		// of that configuration gets the interceptor, and a new server is built from it, loaded
		// from standin-directory.ldif and started.
		standIn.shutDown(true);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(standIn.getConfig());
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest request)
			{
				// Recorded before the delay, so "start 1" appears as soon as the search arrives.
				// The 300 ms wait then widens the gap to its "end 1", and a later phase that did
				// not wait would land inside that gap.
				SEARCHES.add("start " + phase(request.getRequest().getAttributeList()));
				if (request.getRequest().getAttributeList().contains("displayName")) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException ignored) {
					}
				}
			}

			@Override
			public void processSearchResult(InMemoryInterceptedSearchResult result)
			{
				SEARCHES.add("end " + phase(result.getRequest().getAttributeList()));
			}
		});
		InMemoryDirectoryServer controller = new InMemoryDirectoryServer(config);
		controller.importFromLDIF(true, new LDIFReader(StandInDirectory.class.getClassLoader().getResourceAsStream("standin-directory.ldif")));
		controller.startListening();
		return controller;
	}

	/** The phase of a user or group search by the attributes it reads: 4 total, 3 ranged, 1 view. */
	static int phase(List<String> attributes)
	{
		// userAccountControl or groupType wins over the rest: [memberOf, userAccountControl] gives
		// 4, [memberOf, displayName] gives 3, [displayName] gives 1, and an empty list gives 1.
		return attributes.contains("userAccountControl") || attributes.contains("groupType") ? 4 : attributes.contains("memberOf") || attributes.contains("member") ? 3 : 1;
	}

	@AfterAll
	static void stopDirectory()
	{
		// shutDown(true) also closes the connections still open to each server.
		first.shutDown(true);
		second.shutDown(true);
	}

	static Properties domainProperties() throws Exception
	{
		// Builds the Properties synchronizeData takes from the domain's details and credentials,
		// with DOMAIN_ID replaced by its String form.
		Properties properties = new ADSDomainHandler().getDetails("synctest.local");
		properties.putAll(ADSDomainHandler.getDomainCredentialValues("synctest.local"));
		properties.put("DOMAIN_ID", properties.get("DOMAIN_ID").toString());
		return properties;
	}

	static ADSyncStatusObject awaitRun(Long regId) throws Exception
	{
		ADSyncStatusObject status = ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId);
		// Polls up to 200 times every 100 ms, about 20 s, then fails through assertTrue if the run
		// is still open.
		for (int i = 0; i < 200 && !status.isCompleted(); i++) {
			Thread.sleep(100);
		}
		assertTrue(status.isCompleted());
		return status;
	}

	static Row row(String table, String column, Object value) throws Exception
	{
		return row("synctest.local", table, column, value);
	}

	static Row row(String domain, String table, String column, Object value) throws Exception
	{
		// Matches the column value within the given domain only; getFirstRow gives null when
		// nothing matches.
		return CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, column), value, 0)
				.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domain, 0))).getFirstRow(table);
	}

	@Test
	void syncFillsTheTablesInPhaseOrderAndMarksRemovedObjectsDeleted() throws Exception
	{
		// Cleared so only this run's searches are counted.
		SEARCHES.clear();
		Long regId = ADSyncHandler.synchronizeData(domainProperties(), new String[]{"user_report", "group_report"}, false, true, false, null, 0, null);
		// Checked right after synchronizeData returns, without polling, so this call must not
		// return before the run completes.
		assertTrue(ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId).isCompleted());
		// Twelve entries are six searches, each logged once at start and once at end.
		assertEquals(12, SEARCHES.size(), SEARCHES.toString());
		// The last view-phase end comes before the first ranged-phase start, so no ranged search
		// began while a view search was still running.
		assertTrue(SEARCHES.lastIndexOf("end 1") < SEARCHES.indexOf("start 3"), "the ranged phase starts after the view phase ended: " + SEARCHES);
		assertTrue(SEARCHES.lastIndexOf("end 3") < SEARCHES.indexOf("start 4"), "the total phase starts after the ranged phase ended: " + SEARCHES);
		assertEquals(5, CommonUtil.getPersistence().get("ADSADUserGeneralDetails", new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DOMAIN_NAME"), "synctest.local", 0)).size("ADSADUserGeneralDetails"));
		Row alice = row("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME", "alice");
		assertEquals("Alice Admin", alice.get("DISPLAY_NAME"));
		assertEquals("512", alice.get("USER_ACCOUNT_CONTROL"));
		assertEquals("CN=Domain Admins,CN=Users,DC=corp,DC=local", new JSONArray((String) alice.get("MEMBER_OF")).getString(0));
		assertEquals(7L, alice.get("DOMAIN_ID"));
		assertEquals(2, new JSONArray((String) row("ADSADGroupGeneralDetails", "SAM_ACCOUNT_NAME", "Domain Admins").get("MEMBER")).length());
		// After the completed run, IsFirstTimeSync reports false for this domain and these
		// arguments.
		assertTrue(!new ADSyncSequenceThreadHandler().IsFirstTimeSync("synctest.local", 1L, 0));

		// Bob is removed from the first server only. The next user sync must mark him IS_DELETED
		// while alice stays live.
		first.delete("CN=Bob Disabled,CN=Users,DC=corp,DC=local");
		try {
			awaitRun(ADSyncHandler.synchronizeData(domainProperties(), new String[]{"user_report"}, false, true, false, null, 0, null));
			assertEquals(true, row("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME", "bob").get("IS_DELETED"));
			assertEquals(false, row("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME", "alice").get("IS_DELETED"));
		} finally {
			// Reloading with clear set to true restores Bob even when an assertion above failed.
			first.importFromLDIF(true, new LDIFReader(StandInDirectory.class.getClassLoader().getResourceAsStream("standin-directory.ldif")));
		}

		SEARCHES.clear();
		// A second run of the same domain and object type is started on another thread, to overlap
		// the run below.
		java.util.concurrent.CompletableFuture<Long> other = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
			try {
				return ADSyncHandler.synchronizeData(domainProperties(), new String[]{"user_report"}, false, true, false, null, 0, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		awaitRun(ADSyncHandler.synchronizeData(domainProperties(), new String[]{"user_report"}, false, true, false, null, 0, null));
		awaitRun(other.get());
		// Strict start/end alternation over the whole list means no search of one run overlapped a
		// search of the other.
		for (int i = 0; i < SEARCHES.size(); i++) {
			assertTrue(SEARCHES.get(i).startsWith(i % 2 == 0 ? "start" : "end"), "two runs of the same object sync it one at a time: " + SEARCHES);
		}
	}

	@Test
	void theAdSyncScheduleEndsAfterItsMultiDCPassWhichKeepsTheNewestLastLogonOfTheSyncedUsers() throws Exception
	{
		// A RUNNING history row with no END_TIME for schedule 97, the id ADSyncScheduler is built
		// with below.
		TestServer.setData("{\"FwComplianceRuleScheduleHistory\": {\"COLUMNS\": [\"HISTORY_ID\", \"SCHEDULE_ID\", \"START_TIME\", \"END_TIME\", \"STATUS\"], \"ROWS\": [[97, 97, 0, null, \"RUNNING\"]]}}");
		// Each server gets a different lastLogon for a different user, Bob is deleted on the first
		// server only, and a user is added only on the second.
		first.modify("CN=Administrator,CN=Users,DC=corp,DC=local", new Modification(ModificationType.REPLACE, "lastLogon", "133600000000000000"));
		second.modify("CN=Alice Admin,CN=Users,DC=corp,DC=local", new Modification(ModificationType.REPLACE, "lastLogon", "133700000000000000"));
		first.delete("CN=Bob Disabled,CN=Users,DC=corp,DC=local");
		second.add("dn: CN=Only Second,CN=Users,DC=corp,DC=local", "objectClass: user", "objectGUID: 0f1e2d3c-0000-4000-8000-000000000999", "lastLogon: 1");
		// Makes the second server answer 100 ms slower, so the scheduler must wait for its pass
		// before ending.
		second.setProcessingDelayMillis(100);
		try {
			assertEquals(false, new ADSyncScheduler(97L).execute(new JSONObject().put("DOMAIN_LIST", new JSONArray().put("multidc.local"))).getBoolean("ERROR"));
			// Each user keeps the value written above on whichever server got it, rather than the
			// other server's value from the LDIF.
			assertEquals("133600000000000000", row("multidc.local", "ADSADUserGeneralDetails", "OBJECT_GUID", "0f1e2d3c-0000-4000-8000-000000000101").get("LAST_LOGON"));
			assertEquals("133700000000000000", row("multidc.local", "ADSADUserGeneralDetails", "OBJECT_GUID", "0f1e2d3c-0000-4000-8000-000000000103").get("LAST_LOGON"));
			Row bob = row("multidc.local", "ADSADUserGeneralDetails", "OBJECT_GUID", "0f1e2d3c-0000-4000-8000-000000000104");
			assertTrue(bob == null || Boolean.TRUE.equals(bob.get("IS_DELETED")), "a user deleted in the directory stays deleted");
			// The user that exists only on the second server is not added; the pass updates only
			// users that are already synced.
			assertNull(row("multidc.local", "ADSADUserGeneralDetails", "OBJECT_GUID", "0f1e2d3c-0000-4000-8000-000000000999"));
			// Without DOMAIN_LIST the scheduler reports ERROR true.
			assertEquals(true, new ADSyncScheduler(97L).execute(new JSONObject()).getBoolean("ERROR"), "no domain list is a failure");
		} finally {
			// Undoes the delay and reloads both servers, whatever the assertions did.
			second.setProcessingDelayMillis(0);
			for (InMemoryDirectoryServer controller : List.of(first, second)) {
				controller.importFromLDIF(true, new LDIFReader(StandInDirectory.class.getClassLoader().getResourceAsStream("standin-directory.ldif")));
			}
		}
	}

	@Test
	void underLoadBalancingTheRunIsForwardedToTheSyncNodeAndRunsThereOrFallsBackHere() throws Exception
	{
		// node2 is a separate JVM on the same classpath with its own server.home. Its
		// conf/local-data.json gives it a free port, the node name node2 and the auth token that
		// this node's cluster.auth_token below also uses.
		java.nio.file.Path home = java.nio.file.Files.createTempDirectory("node2");
		java.nio.file.Files.createDirectories(home.resolve("conf"));
		int port = TestServer.freePort();
		java.nio.file.Files.writeString(home.resolve("conf/local-data.json"), "{\"ADSServiceProperties\": {\"COLUMNS\": [\"PROPERTY_ID\", \"PROPERTY_NAME\", \"PROPERTY_VALUE\"], \"ROWS\": [[1, \"server.port\", \"" + port + "\"], [2, \"cluster.node_name\", \"node2\"]]},"
				+ "\"ADSRestAPIAuthTokens\": {\"COLUMNS\": [\"TOKEN_ID\", \"LOGIN_ID\", \"AUTH_TOKEN\"], \"ROWS\": [[1, 1, \"cluster-token\"]]}}");
		java.io.File log = home.resolve("node2.log").toFile();
		Process node2 = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dserver.home=" + home, "com.calvodex.ads.fw.server.ADSServer").redirectErrorStream(true).redirectOutput(log).start();
		// A template with two %s slots: the node that syncs DC=corp,DC=local, and whether
		// LOAD_BALANCING is enabled. node1 is listed with an empty address.
		String clusterData = "{\"ADSClusterNodes\": {\"COLUMNS\": [\"NODE_ID\", \"NODE_NAME\", \"NODE_ADDRESS\", \"IS_ACTIVE\"], \"ROWS\": [[1, \"node1\", \"\", true], [2, \"node2\", \"http://127.0.0.1:" + port + "\", true]]},"
				+ "\"ADSServiceProperties\": {\"COLUMNS\": [\"PROPERTY_ID\", \"PROPERTY_NAME\", \"PROPERTY_VALUE\"], \"ROWS\": [[3, \"cluster.auth_token\", \"cluster-token\"]]},"
				+ "\"ADSReportSyncNodes\": {\"COLUMNS\": [\"SYNC_NODE_ID\", \"BASE_DN\", \"NODE_NAME\"], \"ROWS\": [[1, \"DC=corp,DC=local\", \"%s\"]]},"
				+ "\"ADSFeatures\": {\"COLUMNS\": [\"FEATURE_ID\", \"FEATURE_NAME\", \"IS_ENABLED\", \"FEATURE_PARAMS\"], \"ROWS\": [[1, \"LOAD_BALANCING\", %s, null]]}}";
		try {
			// Waits up to 100 × 200 ms, about 20 s, for node2's log to show "Server started".
			for (int i = 0; i < 100 && !java.nio.file.Files.readString(log.toPath()).contains("Server started"); i++) {
				Thread.sleep(200);
			}
			// With node2 as sync node and load balancing on, the run must finish in node2's log.
			// This node starts no sync threads for it and its OU table gains no Sales row.
			TestServer.setData(String.format(clusterData, "node2", "true"));
			Long regId = ADSyncHandler.synchronizeData(domainProperties(), new String[]{"ou_report"}, false, true, false, null, 0, null);
			String ran = "Finished ADSynSequence Thread Handler for reg Id : " + regId;
			for (int i = 0; i < 100 && !java.nio.file.Files.readString(log.toPath()).contains(ran); i++) {
				Thread.sleep(200);
			}
			assertTrue(java.nio.file.Files.readString(log.toPath()).contains(ran));
			assertTrue(ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId).getSyncThreads().isEmpty(), "not run on this node");
			assertEquals(null, row("ADSADOUGeneralDetails", "NAME", "Sales"));

			// node3 is not among the cluster nodes, so the run falls back to this node, and
			// synchronizeData returns only after it has completed.
			TestServer.setData(String.format(clusterData, "node3", "true"));
			regId = ADSyncHandler.synchronizeData(domainProperties(), new String[]{"ou_report"}, false, true, false, null, 0, null);
			assertTrue(ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId).isCompleted(), "a run that falls back to this node is waited for");
			assertEquals("Sales", row("ADSADOUGeneralDetails", "NAME", "Sales").get("NAME"));
		} finally {
			// Restores node1 with load balancing off and stops node2 even if an assertion failed.
			TestServer.setData(String.format(clusterData, "node1", "false"));
			node2.destroy();
		}
	}

	@Test
	void nodeRefusesAnUnknownRun()
	{
		HashMap<String, Object> params = new HashMap<>();
		// REG_ID -1 belongs to no registered run, so the node call must throw.
		params.put("REG_ID", -1L);
		assertThrows(Exception.class, () -> ADSyncSequenceThreadHandler.getInstance().initiateSyncThreadsFromNode(params));
	}
}
