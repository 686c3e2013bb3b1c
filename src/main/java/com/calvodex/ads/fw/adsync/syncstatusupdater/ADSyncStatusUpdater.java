package com.calvodex.ads.fw.adsync.syncstatusupdater;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The status objects of the sync runs of this node, by run (registration) id.
 */
public class ADSyncStatusUpdater
{
	private static final ADSyncStatusUpdater INSTANCE = new ADSyncStatusUpdater();
	private final AtomicLong lastRegId = new AtomicLong(System.currentTimeMillis());
	private final Map<Long, ADSyncStatusObject> statusObjects = new ConcurrentHashMap<>();

	public static ADSyncStatusUpdater getInstance()
	{
		return INSTANCE;
	}

	public Long registerSyncStatusObject(ADSyncStatusObject statusObject)
	{
		Long regId = lastRegId.incrementAndGet();
		statusObjects.put(regId, statusObject);
		return regId;
	}

	/** Registers a run that another node started, under that node's id. */
	public void registerSyncStatusObject(Long regId, ADSyncStatusObject statusObject)
	{
		statusObjects.put(regId, statusObject);
	}

	public ADSyncStatusObject getSyncStatusObject(Long regId)
	{
		return regId == null ? null : statusObjects.get(regId);
	}

	public boolean isSyncStatusObjectExists(Long regId)
	{
		return getSyncStatusObject(regId) != null;
	}
}
