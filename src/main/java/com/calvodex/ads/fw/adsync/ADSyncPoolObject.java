package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.adsync.syncthreadpool.ADSyncThreadPoolExecutor;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One object type of one domain (or controller): hands its sync threads to a pool, and runs them
 * one at a time, so two syncs of the same object never write its table together.
 */
public class ADSyncPoolObject
{
	private static final Logger LOGGER = Logger.getLogger(ADSyncPoolObject.class.getName());

	public void addToPool(Long regId, String domainName, Long objectId, AsynchronousADSyncThreadHandler syncThread, String poolName)
	{
		ADSyncThreadPoolExecutor.getPool(poolName).execute(() -> {
			synchronized (this) {
				LOGGER.log(Level.FINE, "Running sync {0} of object {1} for {2}", new Object[]{regId, objectId, domainName});
				syncThread.run();
			}
		});
	}

	/** The ranged objects go with the thread, which syncs their ranged attributes with the rest. */
	public void addToPool(Long regId, String domainName, Long objectId, AsynchronousADSyncThreadHandler syncThread, String poolName, ArrayList<Long> rangedAttrList)
	{
		syncThread.setRangedAttrList(rangedAttrList);
		addToPool(regId, domainName, objectId, syncThread, poolName);
	}
}
