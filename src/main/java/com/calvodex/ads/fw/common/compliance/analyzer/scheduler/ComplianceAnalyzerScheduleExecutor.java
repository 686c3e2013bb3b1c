package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import org.json.JSONArray;

/**
 * The schedules of one analysis run that have completed, failed, or are the parent of another.
 */
public class ComplianceAnalyzerScheduleExecutor
{
	final JSONArray completedScheduleIds = new JSONArray();
	final JSONArray failedScheduleIds = new JSONArray();
	final JSONArray parentIds = new JSONArray();

	public synchronized void updateParentId(Long parentId)
	{
		if (parentId != null) {
			parentIds.put(parentId);
		}
	}

	public synchronized void updateScheduleId(Long scheduleId, boolean isCompleted)
	{
		(isCompleted ? completedScheduleIds : failedScheduleIds).put(scheduleId);
	}
}
