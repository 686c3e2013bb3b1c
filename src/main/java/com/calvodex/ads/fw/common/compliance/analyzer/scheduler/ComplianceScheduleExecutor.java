/*
 * Base for one compliance schedule step. init resolves the domain list, runs the subclass's
 * execute and turns a true ERROR flag into an exception. setComplete records COMPLETED through
 * ComplianceSchedulerUtil and sets isComplete, which getCurrentStatus reports.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ComplianceScheduleExecutor {

    boolean isComplete=false;
    Long scheduleId;
    /**
     * Static, so all executors share it, and each constructor call reassigns it to a logger named
     * after that instance's class.
     */
    protected static Logger LOGGER;
    /**
     * Domain list passed to execute as DOMAIN_LIST; when null, init loads it from the policy's
     * configured sources.
     */
    protected JSONArray criteria;


    public ComplianceScheduleExecutor(Long scheduleId) {
        this.scheduleId = scheduleId;
        LOGGER = Logger.getLogger(getClass().getName());
    }

    public abstract JSONObject execute(JSONObject data) throws Exception;

    abstract boolean setResults(JSONObject results);
    public boolean isComplete(){
        return isComplete;
    }

    public void setCriteria(JSONArray criteria){
        this.criteria=criteria;
    }

    /**
     * A list set beforehand through setCriteria is used as it is; otherwise the loaded list is
     * kept in the field for later calls.
     */
    public void init(Long compliancePolicyId) throws Exception{
        if(criteria==null) {
            criteria=ComplianceDBUtil.getConfiguredSourceList(compliancePolicyId);
        }
        // The result of execute must hold a boolean ERROR key, or getBoolean throws, and init
        // fails either way.
        if(execute(new JSONObject().put("DOMAIN_LIST",criteria)).getBoolean("ERROR")){
            throw new Exception("Exception in "+this.getClass().getSimpleName());
        }
    }

    /**
     * isComplete becomes true even when the status update fails, since that failure is only
     * logged.
     */
    void setComplete(){
        try {
            ComplianceSchedulerUtil.updateScheduleStatus(scheduleId,"COMPLETED");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,"Exception occured while updating schedule status | {0}", e);
        }
        isComplete=true;
    }

    public String getCurrentStatus(){
        return isComplete?"COMPLETED":"RUNNING";
    }
    
    

}
