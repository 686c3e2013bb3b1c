package com.calvodex.ads.fw.common.adsync.dbhandler;

import java.util.Properties;

/**
 * Syncs one object type of a domain on every one of its domain controllers.
 */
public interface MultiDCSyncInterface
{
	Long runMultiDCSync(String domainName, String objectClass, Properties otherProperties, Long loginId, int dataSyncId, String objectType) throws Exception;
}
