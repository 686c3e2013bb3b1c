/*
 * Holds one analysis run's data object and its schedule entries, in the order they were added.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The schedules of one analysis run, with the run's data.
 */
public class ComplianceSchedulerData
{
	private final JSONObject data;
	private final List<ComplianceAnalysisScheduleData> schedulerList = new ArrayList<>();

	public ComplianceSchedulerData(JSONObject data)
	{
		this.data = data;
	}

	public JSONObject getData()
	{
		return data;
	}

	public void addSchedulerData(ComplianceAnalysisScheduleData scheduleData)
	{
		schedulerList.add(scheduleData);
	}

	public List<ComplianceAnalysisScheduleData> getSchedulerList()
	{
		// The live list is returned, so callers that add to it change this run's schedules.
		return schedulerList;
	}
}
