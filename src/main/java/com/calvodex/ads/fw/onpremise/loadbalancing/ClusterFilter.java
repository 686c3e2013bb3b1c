/*
 * Lets a request through only when this node, named by ClusterUtil.getCurrNodeName, has an
 * ADSClusterNodes row whose IS_ACTIVE is Boolean true; otherwise it sends 503 and returns false.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClusterFilter
{
	/** A node that is not an active member of the cluster (ADSClusterNodes) answers 503. */
	public static boolean doAction(HttpServletRequest request, HttpServletResponse response, JSONObject filterParams) throws IOException, DataAccessException
	{
		Row node = CommonUtil.getPersistence().get("ADSClusterNodes", new Criteria(Column.getColumn("ADSClusterNodes", "NODE_NAME"), ClusterUtil.getCurrNodeName(), QueryConstants.EQUAL)).getFirstRow("ADSClusterNodes");
		// A missing row, a null IS_ACTIVE or a value that is not a Boolean all count as inactive;
		// a failed read throws DataAccessException instead of answering 503.
		if (node != null && Boolean.TRUE.equals(node.get("IS_ACTIVE"))) {
			return true;
		}
		response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		return false;
	}
}
