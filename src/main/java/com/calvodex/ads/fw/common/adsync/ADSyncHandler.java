package com.calvodex.ads.fw.common.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncSequenceThreadHandler;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * One sync run of the given object types (OBJECT_TYPE of ADSADSyncObjects) of a domain: each type
 * is queued for every phase that has attributes of it (ADSADSyncAttributes.SYNC_PHASE: 1
 * non-ranged view, 2 async view, 3 ranged attributes, 4 total), and the run is handed to
 * ADSyncSequenceThreadHandler.
 */
public class ADSyncHandler
{
	protected final Properties domainProps;
	protected final String[] objectTypes;
	protected final boolean isScheduledSync;
	protected final boolean isViewSync;
	protected final boolean isForcedSync;
	protected final int dataSyncId;
	protected final HashMap otherProperties;
	protected Long loginId = 1L;

	public ADSyncHandler(Properties domainProps, String[] objectTypes, boolean isScheduledSync, boolean isViewSync, boolean isForcedSync, int dataSyncId, HashMap otherProperties)
	{
		this.domainProps = domainProps;
		this.objectTypes = objectTypes;
		this.isScheduledSync = isScheduledSync;
		this.isViewSync = isViewSync;
		this.isForcedSync = isForcedSync;
		this.dataSyncId = dataSyncId;
		this.otherProperties = otherProperties;
	}

	/**
	 * Runs the sync and returns its id, whose status object tells when its phases end. A run queued
	 * on this node is waited for, at most ten minutes; one the domain's sync node took is not.
	 */
	public Long synchronizeData() throws Exception
	{
		HashMap<Long, Long>[] phases = new HashMap[]{null, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()};
		ArrayList<Long> rangedAttrList = new ArrayList<>();
		Iterator objects = CommonUtil.getPersistence().get("ADSADSyncObjects", new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objectTypes, QueryConstants.IN)).getRows("ADSADSyncObjects");
		while (objects.hasNext()) {
			Long objectId = (Long) ((Row) objects.next()).get("OBJECT_ID");
			Iterator attributes = CommonUtil.getPersistence().get("ADSADSyncAttributes", new Criteria(Column.getColumn("ADSADSyncAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL)).getRows("ADSADSyncAttributes");
			while (attributes.hasNext()) {
				Long phase = (Long) ((Row) attributes.next()).get("SYNC_PHASE");
				phases[phase.intValue()].put(objectId, phase);
				if (phase == 3 && !rangedAttrList.contains(objectId)) {
					rangedAttrList.add(objectId);
				}
			}
		}
		Long regId = ADSyncStatusUpdater.getInstance().registerSyncStatusObject(
				new ADSyncStatusObject(phases[1].size(), phases[2].size(), phases[3].size(), phases[4].size()));
		Hashtable otherPropertiesHash = otherProperties == null ? new Hashtable() : new Hashtable(otherProperties);
		if (ADSyncSequenceThreadHandler.getInstance().initiateSyncThreads(domainProps, phases[1], phases[2], phases[3], phases[4], rangedAttrList,
				new ArrayList<>(Arrays.asList(objectTypes)), loginId, regId, null, otherPropertiesHash, dataSyncId)) {
			ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId).awaitCompletion(600000);
		}
		return regId;
	}
}
