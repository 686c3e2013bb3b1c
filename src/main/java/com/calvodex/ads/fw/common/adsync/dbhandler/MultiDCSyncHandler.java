/*
 * Loads the domain's details together with its credentials, and finds the one object of the given
 * type and class. It then hands a single phase-1 object to the sequencer along with the domain's
 * controller list, and registers a status object that expects one phase-1 thread per controller.
 */
package com.calvodex.ads.fw.common.adsync.dbhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncSequenceThreadHandler;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The multi-DC sync: the object type is read from each controller of the domain through the
 * sequencer's multi-DC path, which keeps the newest value of a per-controller attribute. A run
 * queued on this node is waited for, at most ten minutes, as ADSyncHandler waits for its own.
 */
public class MultiDCSyncHandler implements MultiDCSyncInterface
{
	private static final Logger LOGGER = Logger.getLogger(MultiDCSyncHandler.class.getName());

	@Override
	public Long runMultiDCSync(String domainName, String objectClass, Properties otherProperties, Long loginId, int dataSyncId, String objectType) throws Exception
	{
		Properties domainProps = new ADSDomainHandler().getDetails(domainName);
		// The credentials are merged into the details, so the properties handed on carry both.
		domainProps.putAll(ADSDomainHandler.getDomainCredentialValues(domainName));
		// The object is selected by type and class together, and only the first matching row is
		// used.
		Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectType, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_CLASS"), objectClass, QueryConstants.EQUAL));
		Row objectRow = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria).getFirstRow("ADSADSyncObjects");
		// Copied, so the list handed on is separate from the domain properties.
		ArrayList<String> dcList = new ArrayList<>((List<String>) domainProps.get("DC_LIST"));
		HashMap<Long, Long> objects = new HashMap<>();
		// The phase map holds object id to phase, the same shape ADSyncHandler builds; here there
		// is one object, in phase 1.
		objects.put((Long) objectRow.get("OBJECT_ID"), 1L);
		// Expects one phase-1 ending per controller and none in the other phases. With three
		// controllers, the run is complete once three phase-1 threads have ended.
		Long regId = ADSyncStatusUpdater.getInstance().registerSyncStatusObject(new ADSyncStatusObject(dcList.size(), 0, 0, 0));
		ArrayList<String> objectTypes = new ArrayList<>();
		objectTypes.add(objectType);
		// Only the phase-1 map has content: the async and ranged maps are null, and the total map
		// and the ranged list are empty. Passing dcList selects the multi-DC path.
		if (ADSyncSequenceThreadHandler.getInstance().initiateSyncThreads(domainProps, objects, null, null, new HashMap<>(), new ArrayList<>(),
				objectTypes, loginId, regId, dcList, new Hashtable(), dataSyncId)) {
			ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId).awaitCompletion(600000);
			LOGGER.info("Multi DC Sync Completed for reg ID : " + regId);
		}
		// The registration id is returned whether or not this node waited.
		return regId;
	}
}
