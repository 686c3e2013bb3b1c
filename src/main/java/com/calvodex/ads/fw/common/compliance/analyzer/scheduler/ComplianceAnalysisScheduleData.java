/*
 * Holds one schedule's id, its executor and an optional parent schedule id, all set once in the
 * constructor and read by ComplianceAnalyzerThread.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import java.util.logging.Logger;

public class ComplianceAnalysisScheduleData {

    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalysisScheduleData.class.getName());
    /**
     * Null when the schedule has no parent; ComplianceAnalyzerThread waits only when this is
     * non-null.
     */
    private Long parentId;
    private Long scheduleId;
    private ComplianceScheduleExecutor complianceScheduleExecutor;

    public ComplianceAnalysisScheduleData(Long scheduleId, ComplianceScheduleExecutor complianceScheduleExecutor, Long parentId) {
        this.parentId = parentId;
        this.scheduleId = scheduleId;
        this.complianceScheduleExecutor = complianceScheduleExecutor;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public ComplianceScheduleExecutor getComplianceScheduleExecutor() {
        return complianceScheduleExecutor;
    }

    public Long getParentId() {
        return parentId;
    }

}
