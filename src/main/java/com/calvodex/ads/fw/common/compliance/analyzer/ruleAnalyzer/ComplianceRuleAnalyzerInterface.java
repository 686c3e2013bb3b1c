/*
 * Contract for a compliance rule analyzer: a rule's data object, its results as JSON shaped by
 * summary and consolidated flags, and a description of that result shape.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;

import org.json.JSONObject;

public interface ComplianceRuleAnalyzerInterface {

    DataObject getRuleDataObject(ComplianceRuleData complianceRuleData);
    JSONObject getResults(ComplianceRuleData complianceRuleData,boolean isSummary,boolean isConsolidated);
    JSONObject getResultTypeDetails();
}
