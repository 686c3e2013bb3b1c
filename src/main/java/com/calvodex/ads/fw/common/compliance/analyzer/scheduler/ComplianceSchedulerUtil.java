/*
 * Manages runs of a compliance policy's analysis schedules and reads their state back from the
 * schedule history table. Starting a run marks each schedule's history row STARTED, saves them all
 * in one update, then hands one ComplianceAnalyzerThread per schedule to a shared pool of ten
 * threads. The run is seen as active for as long as any history row reads RUNNING or STARTED. The
 * sequenced entry point waits on that state before it starts a new run, so that runs of one policy
 * do not overlap.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceSchedulerUtil {

    /**
     * Shared by every run of every policy. At most ten analyzer threads run at once, and any
     * further submitted threads wait in the pool's queue.
     */
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(10);

    private static Logger logger = Logger.getLogger(ComplianceSchedulerUtil.class.getName());

    public static void updateScheduleStatus(Long scheduleID, String status) throws DataAccessException {
        DataObject historyDO = ComplianceDBUtil.getComplianceAnalyzerScheduleHistoryDataObject(scheduleID);
        // With null criteria this takes the first history row the DataObject holds for the
        // schedule. It sets the end time and status on that row and writes it back.
        Row       row        = historyDO.getRow("FwComplianceRuleScheduleHistory", (Criteria) null);
        row.set("END_TIME", System.currentTimeMillis());
        row.set("STATUS", status);
        row.set("SCHEDULE_ID", scheduleID);
        historyDO.updateRow(row);
        CommonUtil.getPersistence().update(historyDO);
    }

    public static HashMap getScheduleDetails(long compliancePolicyId, boolean isCustomCompliance) throws DataAccessException {
        DataObject scheduleDO = ComplianceDBUtil.getComplianceAnalyzerScheduleDataObject(compliancePolicyId, isCustomCompliance);
        return getScheduleDetails(scheduleDO);
    }

    /**
     * Reports SCHEDULE_STATUS as COMPLETED unless some history row is RUNNING or STARTED.
     * LAST_EXECUTED_TIME is the smallest END_TIME seen, and it stays Long.MAX_VALUE when no row
     * supplies one, including when there are no rows at all.
     */
    public static HashMap getScheduleDetails(DataObject scheduleDO) throws DataAccessException {
        HashMap scheduleDetails = new HashMap();
        Iterator itr            = scheduleDO.getRows("FwComplianceRuleScheduleHistory");
        String   status         = "COMPLETED";
        long     lastExecTime   = Long.MAX_VALUE;
        while(itr.hasNext()) {
            Row historyRow = (Row) itr.next();
            String historyStatus = (String) historyRow.get("STATUS");
            // The first active row ends the scan, so rows after it add no time. For example, with
            // rows ended at 100, then STARTED with no end time, then ended at 50, the result is
            // RUNNING with time 100.
            if(historyStatus.equals("RUNNING") || historyStatus.equals("STARTED")) {
                status       = "RUNNING";
                // A schedule's first run has no END_TIME yet, so it adds no time.
                if(historyRow.get("END_TIME") != null) {
                    lastExecTime = Math.min(lastExecTime, (long)historyRow.get("END_TIME"));
                }
                break;
            }
            // For a finished row, its end time can only lower the minimum. End times 100 then 50
            // give 50.
            lastExecTime = Math.min(lastExecTime, (long)historyRow.get("END_TIME"));
        }
        scheduleDetails.put("SCHEDULE_STATUS", status);
        scheduleDetails.put(ComplianceAnalyzerConstants.RequestConstants.LAST_EXECUTED_TIME, lastExecTime);
        return scheduleDetails;
    }

    /**
     * Every schedule row of the policy gets a history row, which is created if none matches its
     * SCHEDULE_ID and otherwise reused. The row's executor is built by reflection from
     * SCHEDULE_CLASS, which needs a public constructor taking one Long.
     */
    public static void initiateAnalysisSchedules(Long compliancePolicyId, boolean isCustomCompliance, JSONArray analysisCriteria) throws Exception {
        DataObject                                 scheduleDO                      = ComplianceDBUtil.getComplianceAnalyzerScheduleDataObject(compliancePolicyId, isCustomCompliance);
        ComplianceScheduleExecutor                 schedulerExecutor               = null;
        Iterator                                   itr                             = scheduleDO.getRows("FwComplianceRuleSchedules");
        JSONObject                                 data                            = new JSONObject();
        ComplianceSchedulerData                    schedulerData                   = new ComplianceSchedulerData(data);
        while(itr.hasNext()) {
            Row scheduleRow = (Row)itr.next();
            Long scheduleID = (Long) scheduleRow.get("SCHEDULE_ID");
            Long      parentScheduleID = (Long) scheduleRow.get("PARENT_SCHEDULE_ID");
            Criteria criteria          = new Criteria(Column.getColumn("FwComplianceRuleScheduleHistory", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            Row hisRow = scheduleDO.getRow("FwComplianceRuleScheduleHistory", criteria);
            boolean isNew =false;
            if(hisRow == null) {
                hisRow = new Row("FwComplianceRuleScheduleHistory");
                isNew  = true;
            }
            hisRow.set("START_TIME", System.currentTimeMillis());
            hisRow.set("STATUS", "STARTED");
            hisRow.set("SCHEDULE_ID", scheduleID);
            String classType = (String) scheduleRow.get("SCHEDULE_CLASS");
            // A bad class name or a missing Long constructor throws out of this method before
            // anything is saved or submitted.
            Constructor schedulerExecutorConstructor = Class.forName(classType).getConstructor(Long.class);
            schedulerExecutor = (ComplianceScheduleExecutor) schedulerExecutorConstructor.newInstance(scheduleID);
            
            if(analysisCriteria != null) {
                 schedulerExecutor.setCriteria(analysisCriteria);
            }
            ComplianceAnalysisScheduleData scheduleData = new ComplianceAnalysisScheduleData(scheduleID, schedulerExecutor, parentScheduleID);
            schedulerData.addSchedulerData(scheduleData);
            if(isNew) {
                scheduleDO.addRow(hisRow);
            } else {
                scheduleDO.updateRow(hisRow);
            }
        }
        // Saving every STARTED row before any thread is submitted means isAnalysisRunning already
        // reports RUNNING once this returns.
        CommonUtil.getPersistence().update(scheduleDO);
        ComplianceAnalyzerScheduleExecutor scheduleExecutor  = new ComplianceAnalyzerScheduleExecutor();
        DependentSyncProcessor             syncProcessor     = new DependentSyncProcessor();
        // All threads share one ComplianceAnalyzerScheduleExecutor and one DependentSyncProcessor,
        // and the parent schedule IDs in the schedule data go with each thread.
        for(int i=0;i<schedulerData.getSchedulerList().size();i++) {
            ComplianceAnalyzerThread analyzerThread = new ComplianceAnalyzerThread(schedulerData.getSchedulerList().get(i), compliancePolicyId, scheduleExecutor, syncProcessor);
            EXECUTOR_SERVICE.submit(analyzerThread);
        }
    }

    /**
     * Both this and waitTillAnalysisCompletes are static synchronized and so share the class lock.
     * A second caller blocks for the whole time the first one spends waiting, and that time can
     * exceed a minute. It returns false only when the earlier run is still active after the wait.
     */
    public synchronized static boolean initiateAnalysisInSequence(Long compliancePolicyId, boolean isCustomCompliance, JSONArray analysisCriteria) throws Exception{
        logger.log(Level.INFO, "Checking running Schedule Status for PolicyID {0}", new Object[]{compliancePolicyId});
        if(isAnalysisRunning(compliancePolicyId, isCustomCompliance)) {
            logger.log(Level.INFO, "Already an Analysis is Running for PolicyID {0}, Waiting for it to Complete", new Object[]{compliancePolicyId});
            if(waitTillAnalysisCompletes(compliancePolicyId, isCustomCompliance)) {
                logger.log(Level.INFO, "Existing running analysis was completed , Initiating new analysis for {0} with criteria {1}", new Object[]{compliancePolicyId, String.valueOf(analysisCriteria)});
                initiateAnalysisSchedules(compliancePolicyId, isCustomCompliance, analysisCriteria);
                return true;
            }
            return false;
        }
        logger.log(Level.INFO, "Initiating new analysis for {0} with criteria {1}", new Object[]{compliancePolicyId, String.valueOf(analysisCriteria)});
        initiateAnalysisSchedules(compliancePolicyId, isCustomCompliance, analysisCriteria);
        return true;

    }

    /**
     * The check comes before each 5 second sleep. After 12 sleeps the wait time is 60000, which is
     * not above the threshold, so a 13th sleep follows. The next check sees 65000 and returns
     * false if the run is still active.
     */
    public synchronized static boolean waitTillAnalysisCompletes(Long compliancePolicyId, boolean isCustomCompliance) throws DataAccessException, InterruptedException {
        long maxWaitThreshold = 60000, currentWaitTime =0;
        while(isAnalysisRunning(compliancePolicyId, isCustomCompliance)) {
            if(maxWaitThreshold < currentWaitTime) {
                logger.log(Level.INFO, "Analysis Running for policyID {0}, exceeded max threshold marking as failed", new Object[] {compliancePolicyId});
                return false;
            }
            logger.log(Level.INFO, "Analysis Running for policyID {0}, so going to wait for 5 seconds", new Object[]{compliancePolicyId});
            Thread.sleep(5 * 1000);
            currentWaitTime += 5 * 1000;
        }
        logger.log(Level.INFO, "Analysis Wait for policyID {0} Completed", new Object[]{compliancePolicyId});
        return true;
    }

    public static boolean isAnalysisRunning(Long compliancePolicyId,  boolean isCustomCompliance) throws DataAccessException {
        // Each call reloads the schedule DataObject, so every poll sees the current history rows.
        return getScheduleDetails(compliancePolicyId.longValue(), isCustomCompliance).get("SCHEDULE_STATUS").equals("RUNNING");
    }
}
