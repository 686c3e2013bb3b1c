/*
 * Runs an Active Directory sync for each domain in the request as one compliance schedule step. It
 * reads the enabled rows of ADSADSyncObjects and splits object types into single syncs and
 * multi-DC syncs keyed to their object class. Then, for every domain, it merges the domain's
 * details with its credentials and runs each kind of sync. The sync handler constructor and the
 * multi-DC handler are resolved once, in the static block, through ObjectFactory. Any failure
 * caught in execute sets ERROR to true in the returned JSON, and init turns that flag into an
 * exception.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adsync.ADSyncHandler;
import com.calvodex.ads.fw.common.adsync.dbhandler.MultiDCSyncInterface;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSyncScheduler extends ComplianceScheduleExecutor {

    /**
     * Reflective constructor of the configured sync handler class, shared by every instance and
     * left null if the static block fails.
     */
    private static Constructor constructor=null;
    private static MultiDCSyncInterface multiDCHandler = null;


    static {
        try {
            Class adSyncAdapter = Class.forName(ObjectFactory.getADSyncHandler());
            // Seven-argument signature that synchronizeData must match: Properties, String array,
            // three booleans, an int and a HashMap.
            constructor = adSyncAdapter.getConstructor(Properties.class, String[].class, boolean.class, boolean.class, boolean.class,int.class,HashMap.class);
            Class multiDC = ObjectFactory.getClassImpl("MULTIDC_HANDLER");
            // One multi-DC handler is created here and reused for every domain and object type.
            multiDCHandler = (MultiDCSyncInterface) multiDC.newInstance();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while initializing ADSyncHandler| Trace : {0}",new Object[]{e});
        }
    }


    public ADSyncScheduler(Long scheduleId) {
        super(scheduleId);
    }

    /**
     * Expects DOMAIN_LIST as a JSON array of strings; if the key is missing the outer catch skips
     * every domain and ERROR is true. setComplete runs on every path, so the schedule is recorded
     * as COMPLETED even when ERROR is true.
     */
    public JSONObject execute(JSONObject data) {
        boolean throwException=false;
        try {
            throwException=false;
            List<String> objectList = new ArrayList<>();
            Map<String, String> multiDCList = new HashMap<>();
            JSONArray domainList = data.getJSONArray("DOMAIN_LIST");
            LOGGER.log(Level.INFO, "ADSync Started .....");
            SelectQuery syncObjectsQuery = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            syncObjectsQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Only rows whose IS_ENABLED equals 1 are read, so disabled object types are never
            // synced.
            syncObjectsQuery.setCriteria(new Criteria(Column.getColumn("ADSADSyncObjects", "IS_ENABLED"), 1, QueryConstants.EQUAL));
            DataObject syncDataObject = CommonUtil.getPersistence().get(syncObjectsQuery);
            Iterator syncObjects = syncDataObject.getRows("ADSADSyncObjects");
            while (syncObjects.hasNext()) {
                Row syncObjectRow = (Row) syncObjects.next();
                String objectType = (String) syncObjectRow.get("OBJECT_TYPE");
                // A null IS_MULTI_DC_SYNC fails on unboxing. The outer catch then skips every
                // domain and sets ERROR.
                if ((Boolean) syncObjectRow.get("IS_MULTI_DC_SYNC")) {
                    // A repeated OBJECT_TYPE keeps the OBJECT_CLASS of the last row read.
                    multiDCList.put(objectType, (String) syncObjectRow.get("OBJECT_CLASS"));
                } else {
                    // Single-sync types go into a list, so a repeated type is synced once per row.
                    objectList.add(objectType);
                }
            }

            // Each domain has its own try, so one domain's failure sets the flag while the
            // remaining domains are still synced.
            for (int i = 0; i < domainList.length(); i++) {
                try {
                    Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainList.getString(i));
                    Properties domainDetails = new ADSDomainHandler().getDetails(domainList.getString(i));
                    // Credential values overwrite any detail with the same key.
                    domainDetails.putAll(domainProperties);
                    // Stores DOMAIN_ID as a String. If it is missing, toString throws
                    // NullPointerException, which is caught below for this domain only.
                    domainDetails.put("DOMAIN_ID", domainDetails.get("DOMAIN_ID").toString());
                    for (String object : objectList) {
                        // Single syncs run first, one handler per object type, then the multi-DC
                        // syncs. Failures inside either helper are logged there and do not set the
                        // error flag.
                        synchronizeData(domainDetails, object);
                    }
                    for (String objectType : multiDCList.keySet()) {
                        // The multi-DC sync receives only the DOMAIN_NAME property, not the merged
                        // details.
                        synchronizeMultiDCData(domainDetails.getProperty("DOMAIN_NAME"), multiDCList.get(objectType), objectType);
                    }
                }
                catch (NullPointerException e) {
                    LOGGER.log(Level.SEVERE, "Exception in Credential Sync in AD Sync| {0}", e);
                    throwException=true;
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in initializing AD Sync | {0}", e);
                    throwException=true;
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in initializing AD Sync | {0}", e);
            throwException=true;
        }
        setComplete();
        LOGGER.log(Level.INFO, "ADSync Completed");
        JSONObject responseErrorCode =new JSONObject();
        responseErrorCode.put("ERROR",throwException);
        return responseErrorCode;
    }

    /**
     * Builds a handler for just this one object type, with flags false, true and false, the int 0
     * and no map, then runs it. Any exception is logged and not rethrown.
     */
    public static void synchronizeData(Properties domainDetails, String object) {
        try {
            ADSyncHandler adSyncHandler = (ADSyncHandler) constructor.newInstance(domainDetails, new String[]{object}, false, true, false,0,null);
            adSyncHandler.synchronizeData();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in sync initialization for objectClass: {0} | {1}", new Object[]{object, e});
        }
    }

    /**
     * Passes null, 1L and 1 as given to the shared handler; exceptions are logged and not
     * rethrown.
     */
    public static void synchronizeMultiDCData(String domainName, String objectClass, String objectType) {
        try {
            multiDCHandler.runMultiDCSync(domainName, objectClass, null, 1L, 1, objectType);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in multi DC sync initialization for objectClass: {0} | {1}", new Object[]{objectType, e});
        }
    }

    @Override
    public boolean setResults(JSONObject results) {
        return true;
    }


}
