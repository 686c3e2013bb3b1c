/*
 * Registers one domain with the running TestServer, backed by a StandInDirectory server of its
 * own, and syncs it for tests. The constructor starts the TestServer and the directory, then
 * writes the domain's ADSDomainDetails and ADSDomainCredentials rows with that directory as the
 * only controller. sync rebuilds the domain properties from those rows, starts a run and blocks
 * until it completes.
 */
package com.calvodex.ads.fw.adsync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.server.TestServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Properties;

import standin.StandInDirectory;

/** A domain of the running server served by a stand-in directory of its own, and its sync. */
public class StandInDomain
{
	public final String name;
	public final InMemoryDirectoryServer directory;

	public StandInDomain(long domainId, String name) throws Exception
	{
		TestServer.start();
		this.name = name;
		this.directory = StandInDirectory.start(0);
		// domainId fills both DOMAIN_ID and CREDENTIAL_ID. The bind DN and password are the ones
		// the directory accepts.
		TestServer.setData("{\"ADSDomainDetails\": {\"COLUMNS\": [\"DOMAIN_ID\", \"DOMAIN_NAME\", \"DOMAIN_DNS_NAME\", \"DEFAULT_NAMING_CONTEXT\", \"DC_LIST\"], \"ROWS\": [["
				+ domainId + ", \"" + name + "\", \"" + name + "\", \"DC=corp,DC=local\", \"127.0.0.1:" + directory.getListenPort() + "\"]]},"
				+ "\"ADSDomainCredentials\": {\"COLUMNS\": [\"CREDENTIAL_ID\", \"DOMAIN_ID\", \"USER_NAME\", \"PASSWORD\"], \"ROWS\": [["
				+ domainId + ", " + domainId + ", \"" + StandInDirectory.BIND_DN + "\", \"" + StandInDirectory.BIND_PASSWORD + "\"]]}}");
	}

	/** Syncs the object types and waits for every phase of the run to end. */
	public void sync(String... objectTypes) throws Exception
	{
		Properties properties = new ADSDomainHandler().getDetails(name);
		properties.putAll(ADSDomainHandler.getDomainCredentialValues(name));
		// DOMAIN_ID is stored back as a String, the same way ADSyncTest prepares these properties.
		properties.put("DOMAIN_ID", properties.get("DOMAIN_ID").toString());
		ADSyncStatusObject status = ADSyncStatusUpdater.getInstance().getSyncStatusObject(
				ADSyncHandler.synchronizeData(properties, objectTypes, false, true, false, null, 0, null));
		// Polls up to 200 times every 100 ms, about 20 s, then fails if the run is still open.
		for (int i = 0; i < 200 && !status.isCompleted(); i++) {
			Thread.sleep(100);
		}
		assertTrue(status.isCompleted());
	}
}
