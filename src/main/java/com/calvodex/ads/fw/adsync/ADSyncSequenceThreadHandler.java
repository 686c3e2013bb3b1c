/*
 * Runs a directory sync for one registration ID, either on this node or by handing it to the
 * domain's report sync node. initiateSyncThreads checks the load-balancing feature and may forward
 * every argument as a keyed map over the cluster. If it does not forward, it starts an Action
 * thread. Action wraps each object ID in an AsynchronousADSyncThreadHandler, queues it on a
 * per-key ADSyncPoolObject for a chosen executor, and registers it with the registration's
 * ADSyncStatusObject. In single-DC mode the phases run in order, polling status flags between
 * them. The pool-object map is the shared state, guarded by syncObj.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.adsync.syncthreadpool.ADSyncThreadPoolExecutor;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncSequenceThreadHandler {
	private static Logger logger=Logger.getLogger(ADSyncSequenceThreadHandler.class.getName());
	protected static Logger debugLogger=Logger.getLogger("DebugLogger");
	/**
	 * Lock for the get-or-create step in getSyncPoolObject; the constructor assigns it, so each
	 * handler instance has its own lock.
	 */
	private Object syncObj=null;
	/**
	 * Keys are "<name>_<objectId>", where name is the domain name in single-DC runs and the DC
	 * name in multi-DC runs. No method here removes entries, so the map keeps one pool object per
	 * distinct key.
	 */
	private Hashtable<String, ADSyncPoolObject> domainObjIdVsObject=new Hashtable<String, ADSyncPoolObject>();
	/**
	 * volatile makes the double-checked read in getInstance see a fully constructed handler.
	 */
	private static volatile ADSyncSequenceThreadHandler instance=null;

	/**
	 * Double-checked lazy singleton. The public constructor also lets callers create separate
	 * handlers, each with its own map and lock.
	 */
	public static ADSyncSequenceThreadHandler getInstance() {
		if(instance==null) {
			synchronized(ADSyncSequenceThreadHandler.class) {
				if(instance==null) {
					instance=new ADSyncSequenceThreadHandler();
				}
			}
		}
		return instance;
	}

	public ADSyncSequenceThreadHandler() {
		domainObjIdVsObject=new Hashtable<String, ADSyncPoolObject>();
		syncObj=new Object();
	}

	/**
	 * Looks up the pool object stored under "<domainName>_<objectId>", e.g. "corp.local_5". When
	 * the key is missing, a new object is made and stored. objectId must not be null.
	 */
	public ADSyncPoolObject getSyncPoolObject(String domainName, Long objectId) {
		ADSyncPoolObject syncPoolObject=null;
		// The lookup and put must be one atomic step, or two threads could both miss and store
		// different pool objects for the same key.
		synchronized(syncObj) {
			syncPoolObject=domainObjIdVsObject.get(domainName+"_"+objectId.toString());
			if(syncPoolObject==null) {
				syncPoolObject = new ADSyncPoolObject();
				domainObjIdVsObject.put(domainName+"_"+objectId.toString(), syncPoolObject);
			}
		}
		return syncPoolObject;
	}

	/**
	 * invokes the ADSynSequence Thread Handler. Returns true when the run is queued on this node,
	 * false when the sync node took it.
	 */
	public boolean initiateSyncThreads(Properties domainProp, HashMap<Long, Long> nonRangedViewSyncIDList, HashMap<Long, Long> aSyncIDList, HashMap<Long, Long> rangedAttrSyncIDList, HashMap<Long, Long> totalSyncIDList, ArrayList<Long> rangedAttrList, ArrayList<String> objectTypes, Long loginId, Long regID, ArrayList<String> dcList, Hashtable otherPropertiesHash, Integer dataSyncId){
	
		// Without the LOAD_BALANCING feature, the run always happens locally.
		if(FeatureUtil.isFeatureConfigured("LOAD_BALANCING"))
		{
			String baseDN = (String) domainProp.get("DEFAULT_NAMING_CONTEXT");
	
			// The domain's base DN picks which node is the report sync node for it.
			if(!ADSyncUtil.isReportSyncNode(baseDN))
			{
				String syncNode = ADSyncUtil.getReportSyncNodeName(baseDN);
	
				Boolean status = initiateSyncThreadsInSyncNode(syncNode, domainProp, nonRangedViewSyncIDList, aSyncIDList, rangedAttrSyncIDList, totalSyncIDList, rangedAttrList, objectTypes, loginId, regID, dcList, otherPropertiesHash, dataSyncId);

				// A failed or refused forward falls through, so the sync then runs on this node
				// instead.
				if(status)
				{
					return false;
				}
			}
		}

		debugLogger.info("Starting ADSynSequence Thread Handler for reg Id : "+regID);
		// Action keeps references to these collections, not copies, and fetches the status object
		// on this calling thread before start.
		Action action = new Action(domainProp, nonRangedViewSyncIDList, aSyncIDList, rangedAttrSyncIDList, totalSyncIDList, rangedAttrList, objectTypes, loginId, regID, dcList, otherPropertiesHash, dataSyncId);
		action.start();
		return true;
		}

	private Boolean initiateSyncThreadsInSyncNode(String syncNode, Properties domainProp, HashMap<Long, Long> nonRangedViewSyncIDList, HashMap<Long, Long> aSyncIDList, HashMap<Long, Long> rangedAttrSyncIDList, HashMap<Long, Long> totalSyncIDList, ArrayList<Long> rangedAttrList, ArrayList<String> objectTypes, Long loginId, Long regID, ArrayList<String> dcList, Hashtable otherPropertiesHash, Integer dataSyncId)
	{
		// Starts as FALSE so that a thrown exception reports failure and the caller runs the sync
		// locally.
		Boolean status = Boolean.FALSE;
		try
		{
			debugLogger.info("Initaitng sync : "+regID+ " for domain "+domainProp.get("DOMAIN_NAME")+" in node : "+syncNode);

			HashMap params = new HashMap();
			params.put("REG_ID", regID);
			params.put("DOMAIN_PROPS", domainProp);
			params.put("VIEW_SYNC_NON_RANGED", nonRangedViewSyncIDList);
			params.put("VIEW_SYNC_ASYNC", aSyncIDList);
			params.put("VIEW_SYNC_RANGED", rangedAttrSyncIDList);
			params.put("TOTAL_SYNC", totalSyncIDList);
			params.put("RANGED_ATTRS", rangedAttrList);
			params.put("OBJECT_TYPES", objectTypes);
			params.put("LOGIN_ID", loginId);
			params.put("DC_LIST", dcList);
			params.put("OTHER_PROPERTIES_HASH", otherPropertiesHash);
			params.put("DATA_SYNC_ID", dataSyncId);
			params.put("OWNER_NODE", ClusterUtil.getCurrNodeName());
			// The key names must match those read back by initiateSyncThreadsFromNode.
			status = (Boolean)ClusterManager.getInstance().sendMessage(syncNode, "REPORT_SYNC_INITIATE", params);

			debugLogger.info("Initaited sync in node : "+syncNode);
		}
		catch(Exception exp)
		{
			// The exception is swallowed here; status stays FALSE.
			exp.printStackTrace();
		}		
		if(status == false)
		{
			logger.log(Level.SEVERE, "Failed to initate syncin node"+syncNode);
		}
		return status;
	}

	/**
	 * One thread per local run. It queues the sync tasks phase by phase and returns once the last
	 * phase is queued, without waiting for that phase.
	 */
	class Action extends Thread {
		Properties domainProp = null;
		HashMap<Long, Long> nonRangedViewSyncIDList = null;
		HashMap<Long, Long> aSyncIDList = null;
		HashMap<Long, Long> rangedAttrSyncIDList = null;
		HashMap<Long, Long> totalSyncIDList = null;
		ArrayList<Long> rangedAttrList = null;
		ArrayList<String> objectTypes = null;
		Long loginId = 0L;
		Long regID = 0L;
		ArrayList<String> dcList = null;
		Hashtable otherPropertiesHash = null;
		Integer dataSyncId = 0;
		ADSyncStatusObject statusObj = null;

		public Action(Properties domainProp, HashMap<Long, Long> nonRangedViewSyncIDList, HashMap<Long, Long> aSyncIDList, HashMap<Long, Long> rangedAttrSyncIDList, HashMap<Long, Long> totalSyncIDList, ArrayList<Long> rangedAttrList, ArrayList<String> objectTypes, Long loginId, Long regID, ArrayList<String> dcList, Hashtable otherPropertiesHash, Integer dataSyncId) {
			this.domainProp = domainProp;
			this.nonRangedViewSyncIDList = nonRangedViewSyncIDList;
			this.aSyncIDList = aSyncIDList;
			this.rangedAttrSyncIDList = rangedAttrSyncIDList;
			this.dataSyncId = dataSyncId;
			this.objectTypes = objectTypes;
			this.loginId = loginId;
			this.totalSyncIDList = totalSyncIDList;
			this.rangedAttrList = rangedAttrList;
			this.regID = regID;
			this.otherPropertiesHash = otherPropertiesHash;
			statusObj = ADSyncStatusUpdater.getInstance().getSyncStatusObject(regID);
			this.dcList = dcList;
		}

		public void run() {
			debugLogger.info("Running ADSynSequence Thread Handler for reg Id : "+regID);
			// Multi-DC mode depends only on dcList being non-null. An empty list still takes this
			// branch and queues nothing.
			boolean isMultiDCSync = Boolean.FALSE;
			if(dcList!=null) {
				isMultiDCSync = Boolean.TRUE;
			} 
			String domainName=(String) domainProp.get("DOMAIN_NAME");
			try {
				if (isMultiDCSync) { //Do Multiple DC Sync
					// Queues one task per (object, DC) pair, for example 2 object IDs and 3 DCs
					// give 6 tasks. Only nonRangedViewSyncIDList is used here; the async, ranged
					// and total lists are ignored, and nothing waits for completion.
					for (Long objectID : nonRangedViewSyncIDList.keySet()) { 
						for (String dcName : dcList) { 
							ArrayList list = new ArrayList();
							list.add(dcName);
							// Each task gets its own clone so that setting a one-DC
							// DOMAIN_CONTROLLER_LIST does not overwrite the list seen by other
							// tasks.
							Properties prop = (Properties) domainProp.clone();
							prop.put("DOMAIN_CONTROLLER_LIST", list);
							AsynchronousADSyncThreadHandler aSyncThread = new AsynchronousADSyncThreadHandler(prop, objectID, dataSyncId, regID, dcName, otherPropertiesHash, Boolean.TRUE, nonRangedViewSyncIDList.get(objectID).intValue());
							debugLogger.info("regId: "+regID+" - initiateSyncThreads in viewThreadPool for objectId " + objectID+" of dcName "+dcName);
							// Keyed by DC name, so the same object ID on different DCs gets
							// separate pool objects.
							getSyncPoolObject(dcName, objectID).addToPool(regID, dcName, objectID, aSyncThread, ADSyncThreadPoolExecutor.VIEW_ATTR_THREAD_POOL_EXECUTOR);
							statusObj.addTotalSyncThread(objectID, aSyncThread);
						} //End of DCList Sync
					} //End of NonRangedSyncID
				} //End of Multiple DC Sync 
				else { //Do Single DC Sync
					//Non Ranged View Sync
					Iterator iterator = nonRangedViewSyncIDList.entrySet().iterator();	
					// Phase 1: non-ranged view sync. This list must be non-null here, and each
					// value is narrowed to int for the task.
					while (iterator.hasNext()) {
						Map.Entry eachEntry = (Map.Entry) iterator.next();
						Long objectID = (Long)eachEntry.getKey();
						Long value = (Long)eachEntry.getValue();
						logger.info("printing sync list:"+objectID);
						AsynchronousADSyncThreadHandler aSyncThread = new AsynchronousADSyncThreadHandler(domainProp, objectID, dataSyncId, regID, null, otherPropertiesHash, Boolean.FALSE, value.intValue());
						debugLogger.info("regId: "+regID+" - initiateSyncThreads in viewThreadPool for objectId " + objectID+" of domainName "+domainName);
						getSyncPoolObject(domainName, objectID).addToPool(regID, domainName, objectID, aSyncThread, ADSyncThreadPoolExecutor.VIEW_ATTR_THREAD_POOL_EXECUTOR);
						statusObj.addTotalSyncThread(objectID, aSyncThread);
					} //End NonRangedSyncID

					debugLogger.info("Waiting for Non Ranged Sync to Complete for reg ID : " + regID);
					// Polls every 100 ms until the status object sets isNonRangedSyncCompleted. An
					// empty list skips the wait, since no task would ever set the flag. The wait
					// has no timeout.
					while(statusObj!=null && !statusObj.isNonRangedSyncCompleted && !nonRangedViewSyncIDList.isEmpty()) {
						Thread.sleep(100);
					}
					debugLogger.info("Non Ranged Sync Completed for reg ID : " + regID);			
					//Async View Sync
					if(aSyncIDList!=null) {
						debugLogger.info("Starting ASync Thread for regID : " + regID);			
						iterator = aSyncIDList.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry eachEntry = (Map.Entry) iterator.next();
							Long objectID = (Long)eachEntry.getKey();
							Long value = (Long)eachEntry.getValue();
							logger.info("printing async obj list:"+objectID);
							AsynchronousADSyncThreadHandler aSyncThread = new AsynchronousADSyncThreadHandler(domainProp, objectID, dataSyncId, regID, null, otherPropertiesHash, Boolean.FALSE, value.intValue());
							debugLogger.info("regId: "+regID+" - initiateSyncThreads in viewThreadPool for objectId " + objectID+" of domainName "+domainName);
							getSyncPoolObject(domainName, objectID).addToPool(regID, domainName, objectID, aSyncThread, ADSyncThreadPoolExecutor.VIEW_ATTR_THREAD_POOL_EXECUTOR);
							statusObj.addTotalSyncThread(objectID, aSyncThread);
						} //End of ASync Sync
						debugLogger.info("Waiting for ASync to Complete for reg ID : " + regID);
						// Waits for isASyncCompleted under the same rules as the phase 1 wait.
						while(statusObj!=null && !statusObj.isASyncCompleted && !aSyncIDList.isEmpty()) {
							Thread.sleep(100);
						}	
						debugLogger.info("ASync Completed for reg ID : " + regID);
					}
					//Ranged Attribute Sync
					if(rangedAttrSyncIDList!=null) {
						debugLogger.info("Starting Ranged Attr Sync Thread for regID : " + regID);			
						for (Long objectID : rangedAttrSyncIDList.keySet()) {
							logger.info("printing ranged object list:"+objectID);
							AsynchronousADSyncThreadHandler aSyncThread = new AsynchronousADSyncThreadHandler(domainProp, objectID, dataSyncId, regID, null, otherPropertiesHash, Boolean.FALSE, rangedAttrSyncIDList.get(objectID).intValue());
							debugLogger.info("regId: "+regID+" - initiateSyncThreads in rangedAttrSyncThreadPool for objectId " + objectID+" of domainName "+domainName);
							getSyncPoolObject(domainName, objectID).addToPool(regID, domainName, objectID, aSyncThread,ADSyncThreadPoolExecutor.RANGED_ATTR_THREAD_POOL_EXECUTOR,rangedAttrList);
							statusObj.addTotalSyncThread(objectID, aSyncThread);			
						}
					}

					debugLogger.info("Waiting for Ranged Attr Sync to Complete for reg ID : " + regID);
					// This loop checks for null itself because the ranged list is optional, unlike
					// the non-ranged one.
					while(statusObj!=null && !statusObj.isRangedSyncCompleted && rangedAttrSyncIDList!=null && !rangedAttrSyncIDList.isEmpty()) {
						Thread.sleep(100);
					}
					debugLogger.info("Ranged Attr Sync Completed for reg ID : " + regID);

					//Total Attribute Sync
					debugLogger.info("Starting Total Sync Thread for regID : " + regID);
					// Phase 4 needs both totalSyncIDList and rangedAttrList to be non-null.
					for (Long objectID : totalSyncIDList.keySet()) {
						logger.info("printing total object list:"+objectID);
						AsynchronousADSyncThreadHandler aSyncThread = new AsynchronousADSyncThreadHandler(domainProp, objectID, dataSyncId, regID,null, otherPropertiesHash, Boolean.FALSE, totalSyncIDList.get(objectID).intValue());
						// Object IDs in rangedAttrList use the ranged executor. For example, with
						// rangedAttrList [7] and total keys {5, 7}, object 5 goes to the total
						// pool and 7 to the ranged pool.
						if(rangedAttrList.contains(objectID)) {
							debugLogger.info("regId: "+regID+" - initiateSyncThreads in rangedAttrSyncThreadPool for objectId " + objectID+" of domainName "+domainName);
							getSyncPoolObject(domainName, objectID).addToPool(regID, domainName, objectID, aSyncThread, ADSyncThreadPoolExecutor.RANGED_ATTR_THREAD_POOL_EXECUTOR,rangedAttrList);
						} else {
							debugLogger.info("regId: "+regID+" - initiateSyncThreads in totalThreadPool for objectId " + objectID+" of domainName "+domainName);
							getSyncPoolObject(domainName, objectID).addToPool(regID, domainName, objectID, aSyncThread,ADSyncThreadPoolExecutor.TOTAL_ATTR_THREAD_POOL_EXECUTOR);
						}
						statusObj.addTotalSyncThread(objectID, aSyncThread);			
					} //End of TotalSyncID
					debugLogger.info("Initaialized Total Sync Thread for regID : " + regID);
				} //End of Single DC Sync
			} catch (Exception e) {
				// Any exception, including an interrupt during a sleep, skips the remaining
				// phases. Tasks already queued stay queued.
				e.printStackTrace();
			}
			debugLogger.info("Finished ADSynSequence Thread Handler for reg Id : "+regID);
		}
	}

	public Boolean IsFirstTimeSync(String domainName, Long objectId,Integer dataSyncId) throws DataAccessException
	{
		// Matches on domain name, object ID and data sync ID together.
		Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
		c = c.and(new Criteria( Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
		c =c.and(new Criteria( Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));
		// Loads the whole table, since the criteria is null, and applies c in memory through
		// getRow.
		DataObject dataObj=CommonUtil.getCachedPersistence().get("ADSADSynchronization", (Criteria)null);
		Row row=dataObj.getRow("ADSADSynchronization",c);
		// TRUE when no row matches all three values, for example when no row exists yet for that
		// domain, object and data sync ID.
		if(row==null)
		{
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public void initiateSyncThreadsFromNode(HashMap<?, ?> params) throws Exception
	{
		Long regId = (Long)params.get("REG_ID");

		// The status object for regId must already exist, because Action reads it and calls it for
		// every queued task.
		if(ADSyncStatusUpdater.getInstance().isSyncStatusObjectExists(regId) == false)
		{
			throw new Exception("ADSyncStatusObject not initialized!!");
		}

		Properties domainProp = (Properties)params.get("DOMAIN_PROPS");
		// Unchecked casts; a value of another type fails with ClassCastException before any sync
		// starts.
		HashMap<Long, Long> nonRangedViewSyncIDList = (HashMap)params.get("VIEW_SYNC_NON_RANGED");
		HashMap<Long, Long> asyncIDList = (HashMap)params.get("VIEW_SYNC_ASYNC");
		HashMap<Long, Long> rangedAttrSyncIDList = (HashMap)params.get("VIEW_SYNC_RANGED");
		HashMap<Long, Long> totalSyncIDList = (HashMap)params.get("TOTAL_SYNC");
		ArrayList<Long> rangedAttrList = (ArrayList)params.get("RANGED_ATTRS");
		ArrayList<String> reportTypes = (ArrayList)params.get("OBJECT_TYPES");
		Long loginId = (Long)params.get("LOGIN_ID");
		ArrayList<String> dcList = (ArrayList)params.get("DC_LIST");		
		Hashtable<?, ?> otherPropertiesHash = (Hashtable)params.get("OTHER_PROPERTIES_HASH");
		Integer dataSyncId = (Integer)params.get("DATA_SYNC_ID");

		// This repeats the load-balancing check, so if this node is not the domain's report sync
		// node the request may be forwarded again. The boolean result is discarded.
		initiateSyncThreads(domainProp, nonRangedViewSyncIDList, asyncIDList, rangedAttrSyncIDList, totalSyncIDList, rangedAttrList, reportTypes, loginId, regId, dcList, otherPropertiesHash, dataSyncId);
	}
}
