/*
 * Reports a user-based AD rule's results as a USER and STATUS table, resetting the inherited
 * criteria before handing the lookup to ComplianceRuleADGPOUtil.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasicUserBasedADRuleAnalyzer extends BasicADSyncRuleAnalyzer {

    public DataObject getRuleDataObject(ComplianceRuleData complianceRuleData) {
        return null;
    }

    public JSONObject getResults(ComplianceRuleData complianceRuleData,boolean isSummary,boolean isConsolidated) {
        // Runs first so the criteria passed below is whatever setCriteria leaves, which is null in
        // the base class.
        setCriteria();
        // Passes the USER key and the integer 1 with the caller's summary and consolidated flags.
        return ComplianceRuleADGPOUtil.getResultList(complianceRuleData, "USER", isSummary,isConsolidated,criteria,1);
    }

    /**
     * The column list starts with the same USER key given to getResultList.
     */
    public JSONObject getResultTypeDetails(){
        JSONObject details=new JSONObject();
        details.put("TYPE","TABLE");
        details.put("COLUMNS",new JSONArray().put("USER").put("STATUS"));
        return details;
    }

}
