/*
 * Keeps the sync handler under this package for older callers. synchronizeData builds a handler,
 * replaces its login id when one is given and runs it, returning the run's registration id.
 */
package com.calvodex.ads.fw.adsync;

import java.util.HashMap;
import java.util.Properties;

/**
 * The sync handler under the name older callers import, with their static entry point.
 */
public class ADSyncHandler extends com.calvodex.ads.fw.common.adsync.ADSyncHandler
{
	public ADSyncHandler(Properties domainProps, String[] objectTypes, boolean isScheduledSync, boolean isViewSync, boolean isForcedSync, int dataSyncId, HashMap otherProperties)
	{
		super(domainProps, objectTypes, isScheduledSync, isViewSync, isForcedSync, dataSyncId, otherProperties);
	}

	public static Long synchronizeData(Properties domainProps, String[] objectTypes, boolean isScheduledSync, boolean isViewSync, boolean isForcedSync, Long loginId, int dataSyncId, HashMap otherProperties) throws Exception
	{
		ADSyncHandler handler = new ADSyncHandler(domainProps, objectTypes, isScheduledSync, isViewSync, isForcedSync, dataSyncId, otherProperties);
		if (loginId != null) {
			// A null loginId leaves the base class default of 1L in place.
			handler.loginId = loginId;
		}
		return handler.synchronizeData();
	}
}
