/*
 * Runs as a scheduled task that starts an analysis for each predefined policy in turn, passing the
 * policy's full configured source list. An exception from one policy stops the loop, so later
 * policies are not started in that run.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The recurring analyzer schedule: analyses every predefined policy on its configured sources.
 */
public class ComplianceAnalyzerTask implements Task
{
	@Override
	public void executeTask(Long scheduleId, JSONObject taskParams) throws Exception
	{
		Iterator policies = CommonUtil.getPersistence().get("CompliancePolicy", new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, QueryConstants.EQUAL)).getRows("CompliancePolicy");
		while (policies.hasNext()) {
			Long policyId = (Long) ((Row) policies.next()).get("POLICY_ID");
			// The source list is read fresh for each policy, so sources configured since the last
			// run are included.
			ComplianceSchedulerUtil.initiateAnalysisInSequence(policyId, false, ComplianceDBUtil.getConfiguredSourceList(policyId));
		}
	}
}
