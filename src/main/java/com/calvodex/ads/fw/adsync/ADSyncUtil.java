package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The node of the cluster that syncs a domain (ADSReportSyncNodes, by base DN); a domain without
 * one is synced where its sync starts.
 */
public class ADSyncUtil
{
	public static String getReportSyncNodeName(String baseDN)
	{
		try {
			Row row = CommonUtil.getPersistence().get("ADSReportSyncNodes", new Criteria(Column.getColumn("ADSReportSyncNodes", "BASE_DN"), baseDN, QueryConstants.EQUAL, false)).getFirstRow("ADSReportSyncNodes");
			return row == null ? ClusterUtil.getCurrNodeName() : (String) row.get("NODE_NAME");
		} catch (DataAccessException e) {
			return ClusterUtil.getCurrNodeName();
		}
	}

	public static boolean isReportSyncNode(String baseDN)
	{
		return ClusterUtil.getCurrNodeName().equals(getReportSyncNodeName(baseDN));
	}
}
