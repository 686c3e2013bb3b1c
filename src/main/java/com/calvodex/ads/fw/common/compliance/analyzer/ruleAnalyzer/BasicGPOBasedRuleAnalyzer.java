/*
 * Reports a GPO-based rule's results as a two-column OU_PATH and STATUS table, handing the lookup
 * to ComplianceRuleADGPOUtil without any criteria.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasicGPOBasedRuleAnalyzer implements ComplianceRuleAnalyzerInterface {

    public DataObject getRuleDataObject(ComplianceRuleData complianceRuleData) {
       return null;
    }

    public JSONObject getResults(ComplianceRuleData complianceRuleData,boolean isSummary,boolean isConsolidated) {
        // The summary and consolidated flags pass through unchanged, along with the OU_PATH key,
        // null criteria and the integer 2.
        return ComplianceRuleADGPOUtil.getResultList(complianceRuleData, "OU_PATH", isSummary,isConsolidated,null,2);
    }

    /**
     * Describes the result shape for callers: TYPE TABLE with columns OU_PATH then STATUS, the
     * same key string passed to getResultList.
     */
    public JSONObject getResultTypeDetails(){
        JSONObject details=new JSONObject();
        details.put("TYPE","TABLE");
        details.put("COLUMNS",new JSONArray().put("OU_PATH").put("STATUS"));
        return details;
    }

}
