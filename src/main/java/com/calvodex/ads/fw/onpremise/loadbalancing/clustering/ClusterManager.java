/*
 * Sends a serialized HashMap of MESSAGE_TYPE and PARAMS by POST to another node's NODE_ADDRESS
 * plus /api/cluster/receiveMessage, with the service property cluster.auth_token in the AUTHTOKEN
 * header, and reads a Boolean back from the text body. On the receiving side, receiveMessage
 * deserializes the map through MESSAGE_FILTER and acts only on REPORT_SYNC_INITIATE, first
 * registering a status object for the run and then starting its sync threads. Any failure while
 * receiving is logged and answered as false.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncSequenceThreadHandler;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Messages between the nodes of the cluster, which are instances of this server: a message goes
 * over HTTP to the node's NODE_ADDRESS (ADSClusterNodes) with the cluster's auth token (service
 * property cluster.auth_token), and the node answers its handler's Boolean.
 */
public class ClusterManager
{
	private static final Logger LOGGER = Logger.getLogger(ClusterManager.class.getName());
	private static final ClusterManager INSTANCE = new ClusterManager();
	/**
	 * The pattern accepts classes directly in java.lang and java.util and rejects classes from any
	 * other package, so the message map and its parameters must be built from those types.
	 */
	private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;!*");

	public static ClusterManager getInstance()
	{
		return INSTANCE;
	}

	public Object sendMessage(String nodeName, String messageType, HashMap params) throws Exception
	{
		// nodeName must match a NODE_NAME row; the params map is serialized as given, so its
		// contents must be Serializable and pass the receiving node's filter.
		Row node = CommonUtil.getPersistence().get("ADSClusterNodes", new Criteria(Column.getColumn("ADSClusterNodes", "NODE_NAME"), nodeName, QueryConstants.EQUAL)).getFirstRow("ADSClusterNodes");
		if (node == null) {
			throw new IllegalArgumentException("Unknown cluster node " + nodeName);
		}
		HashMap<String, Object> message = new HashMap<>();
		message.put("MESSAGE_TYPE", messageType);
		message.put("PARAMS", params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeObject(message);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(node.get("NODE_ADDRESS") + "/api/cluster/receiveMessage").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("AUTHTOKEN", ObjectFactory.getServiceProperty("cluster.auth_token", ""));
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toByteArray());
		}
		if (connection.getResponseCode() != 200) {
			throw new IOException("Node " + nodeName + " answered " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			// A body other than a case-insensitive "true", including an empty one, yields false; a
			// status other than 200 throws instead of returning.
			return Boolean.valueOf(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		}
	}

	/** The receiving end of sendMessage. */
	public static void receiveMessage(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// result stays false unless a REPORT_SYNC_INITIATE message is fully handled, so unknown
		// types and caught exceptions both answer false with the default status.
		Boolean result = Boolean.FALSE;
		try (ObjectInputStream in = new ObjectInputStream(request.getInputStream())) {
			in.setObjectInputFilter(MESSAGE_FILTER);
			Map<String, Object> message = (Map<String, Object>) in.readObject();
			if ("REPORT_SYNC_INITIATE".equals(message.get("MESSAGE_TYPE"))) {
				HashMap<String, Object> params = (HashMap<String, Object>) message.get("PARAMS");
				// Registration comes first, so a status object for REG_ID exists before
				// initiateSyncThreadsFromNode is called.
				registerForwardedRun(params);
				ADSyncSequenceThreadHandler.getInstance().initiateSyncThreadsFromNode(params);
				result = Boolean.TRUE;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while handling a cluster message", e);
		}
		response.setContentType("text/plain");
		response.getWriter().write(result.toString());
	}

	/** A run forwarded by its owner node gets its status object here, counted from its phases. */
	private static void registerForwardedRun(HashMap<String, Object> params)
	{
		Long regId = (Long) params.get("REG_ID");
		// A missing REG_ID, or one already registered, leaves the status updater untouched, so a
		// repeated message does not reset its counts.
		if (regId != null && !ADSyncStatusUpdater.getInstance().isSyncStatusObjectExists(regId)) {
			// Each count is the number of entries in that phase's map, 0 when absent, and the
			// non-ranged count is multiplied by the size of DC_LIST; e.g. 3 non-ranged entries and
			// 2 DCs give 6.
			int[] counts = new int[4];
			String[] phases = {"VIEW_SYNC_NON_RANGED", "VIEW_SYNC_ASYNC", "VIEW_SYNC_RANGED", "TOTAL_SYNC"};
			for (int i = 0; i < phases.length; i++) {
				Map<?, ?> phase = (Map<?, ?>) params.get(phases[i]);
				counts[i] = phase == null ? 0 : phase.size();
			}
			if (params.get("DC_LIST") != null) {
				counts[0] *= ((java.util.List<?>) params.get("DC_LIST")).size();
			}
			ADSyncStatusUpdater.getInstance().registerSyncStatusObject(regId, new ADSyncStatusObject(counts[0], counts[1], counts[2], counts[3]));
		}
	}
}
