/*
 * Runs one compliance schedule on its own thread and honours a dependency on a parent schedule. It
 * registers the parent id with the shared schedule executor, then waits until that parent shows up
 * in either the completed or the failed set. It then calls init on the schedule's executor and
 * records the outcome with updateScheduleId. If another schedule named this one as its parent, it
 * resumes the dependent queue processor.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

class ComplianceAnalyzerThread extends Thread {

    private final ComplianceAnalysisScheduleData complianceAnalysisScheduleData;
    private final Long compliancePolicyId;
    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerThread.class.getName());
    private ComplianceAnalyzerScheduleExecutor complianceAnalyzerScheduleExecutor;
    private DependentSyncProcessor dependentSyncProcessor;


    ComplianceAnalyzerThread(ComplianceAnalysisScheduleData complianceAnalysisScheduleData, Long compliancePolicyId, ComplianceAnalyzerScheduleExecutor complianceAnalyzerScheduleExecutor, DependentSyncProcessor dependentSyncProcessor) {
        this.complianceAnalysisScheduleData = complianceAnalysisScheduleData;
        this.compliancePolicyId = compliancePolicyId;
        this.complianceAnalyzerScheduleExecutor = complianceAnalyzerScheduleExecutor;
        this.dependentSyncProcessor = dependentSyncProcessor;
    }


    @Override
    public void run() {
        boolean status = true;
        Long parentID = complianceAnalysisScheduleData.getParentId();
        Long scheduleID = complianceAnalysisScheduleData.getScheduleId();
        // Called before any waiting and also when the parent id is null.
        complianceAnalyzerScheduleExecutor.updateParentId(parentID);
        if (parentID != null) {
            // Wait until the parent schedule has either completed or failed
            while (!JSONUtil.hasObject(complianceAnalyzerScheduleExecutor.completedScheduleIds, parentID) && !JSONUtil.hasObject(complianceAnalyzerScheduleExecutor.failedScheduleIds, parentID)) {
                // Each pass calls pauseQueueProcessor and then re-checks both sets, so the loop
                // ends only once the parent id is in one of them.
                dependentSyncProcessor.pauseQueueProcessor();
            }
        }
        try {
            complianceAnalysisScheduleData.getComplianceScheduleExecutor().init(compliancePolicyId);
        } catch (Exception e) {
            // On failure the executor is still marked complete, and false is what updateScheduleId
            // records for this schedule.
            status = false;
            complianceAnalysisScheduleData.getComplianceScheduleExecutor().setComplete();
            LOGGER.log(Level.SEVERE, "Exception during the Sync in the Impl class : {0}|Trace : {1}", new Object[]{complianceAnalysisScheduleData.getComplianceScheduleExecutor().getClass().getSimpleName(), e});
        }
        complianceAnalyzerScheduleExecutor.updateScheduleId(scheduleID, status);
        // Resumes only when this schedule appears in parentIds, meaning some other schedule waits
        // on it.
        if (JSONUtil.hasObject(complianceAnalyzerScheduleExecutor.parentIds, scheduleID)) {
            dependentSyncProcessor.resumeQueueProcessor();
        }
    }
}
