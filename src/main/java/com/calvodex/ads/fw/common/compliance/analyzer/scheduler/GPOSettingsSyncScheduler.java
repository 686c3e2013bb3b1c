/*
 * Syncs each domain's legacy audit GPO settings in a compliance schedule run. It reads the
 * domains, fetches their settings from ComplianceGpoHandler, and writes the status back one domain
 * at a time. It then marks the schedule complete and reports through an ERROR flag whether any
 * domain failed.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceGpoHandler;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPOSettingsSyncScheduler extends ComplianceScheduleExecutor{

    public GPOSettingsSyncScheduler(Long scheduleID) {
        super(scheduleID);
    }

    @Override
    public JSONObject execute(JSONObject domain) {
        LOGGER.log(Level.INFO, "GPO Settings Sync Started .....");
        JSONArray         unalteredDomainList = domain.getJSONArray("DOMAIN_LIST");
        // Rebuilding the array from its text gives a separate instance. The list attached to the
        // result is therefore not the caller's own object.
        JSONArray         domainList          = new JSONArray(unalteredDomainList.toString());
        JSONObject        result              = ComplianceGpoHandler.getGPOSettings(domainList, ComplianceGpoHandler.GET_ALL_LEGACY_AUDIT);
        boolean           throwException      = false;
        result.put("DOMAIN_LIST", domainList);
        JSONObject           returns = new JSONObject();
        throwException = setResults(result);
        returns.put("ERROR", throwException);
        // Called whether or not a domain failed, so the schedule is marked complete even when
        // ERROR is true.
        setComplete();
        LOGGER.log(Level.INFO, "GPO Settings Sync Finished");
        return returns;
    }

    @Override
    public boolean setResults(JSONObject result) {
        boolean           throwException      = false;
        JSONObject        status              = result.getJSONObject("STATUS");
        JSONArray         domainList          = result.getJSONArray("DOMAIN_LIST");
        // The same STATUS object is passed for every domain. A failure on one domain is logged and
        // the loop goes on, so a single bad domain does not stop the rest, and the method returns
        // true if at least one failed.
        for (int i = 0; i < domainList.length(); i++) {
            try {
                ComplianceGpoHandler.updateGPOSettings(domainList.getString(i), status);
            } catch (Exception e) {
                throwException = true;
                LOGGER.log(Level.SEVERE, "Exception while updating the GPO settings for domain: {0}", domainList.getString(i));
                LOGGER.log(Level.SEVERE, "Exception ", e);                
            }
        }
        return throwException; 
    }
    
}
