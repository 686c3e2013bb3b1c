package com.calvodex.ads.fw.common.compliance.reporter.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The compliance reporter's settings: the export modes (ComplianceExportModes) and the recurring
 * analyzer schedule (the TaskSchedules row named COMPLIANCE_ANALYZER).
 */
public class ComplianceHandler
{
	/** The export modes, {MODE_ID, MODE_NAME}; with analyzerOnly those offered for an analysis. */
	public static JSONArray getExportModes(boolean analyzerOnly)
	{
		Criteria criteria = analyzerOnly ? new Criteria(Column.getColumn("ComplianceExportModes", "IS_ANALYZER_MODE"), true, 0) : null;
		return JSONUtil.getTableDataAsJSON("ComplianceExportModes", criteria);
	}

	/** SCHEDULE_ID, NEXT_SCHEDULE_TIME (milliseconds) and the schedule's parameters. */
	public static JSONObject getAnalyzerScheduleDetails() throws DataAccessException
	{
		JSONObject schedule = JSONUtil.getTableFirstRowASJSON("TaskSchedules", new Criteria(Column.getColumn("TaskSchedules", "SCHEDULE_NAME"), "COMPLIANCE_ANALYZER", 0));
		Long scheduleId = schedule.getLong("SCHEDULE_ID");
		schedule.put("SCHEDULE_ID", scheduleId);
		schedule.put("NEXT_SCHEDULE_TIME", ObjectFactory.getInstance().getScheduler().getNextScheduleTime(scheduleId));
		return schedule;
	}
}
