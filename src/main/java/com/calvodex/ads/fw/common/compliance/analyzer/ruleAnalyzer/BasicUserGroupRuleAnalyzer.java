/*
 * Reports a user-group rule's results as a DOMAIN and STATUS table, resetting the inherited
 * criteria before handing the lookup to ComplianceRuleADGPOUtil.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasicUserGroupRuleAnalyzer extends BasicADSyncRuleAnalyzer {

    public DataObject getRuleDataObject(ComplianceRuleData complianceRuleData) {
        return null;
    }

    public JSONObject getResults(ComplianceRuleData complianceRuleData,boolean isSummary,boolean isConsolidated) {
        // Runs first so the criteria passed below is whatever setCriteria leaves, which is null in
        // the base class.
        setCriteria();
        // Passes the DOMAIN key and the integer 3 with the caller's summary and consolidated
        // flags.
        return ComplianceRuleADGPOUtil.getResultList(complianceRuleData, "DOMAIN", isSummary,isConsolidated,criteria,3);
    }

    /**
     * The column list starts with the same DOMAIN key given to getResultList.
     */
    public JSONObject getResultTypeDetails(){
        JSONObject details=new JSONObject();
        details.put("TYPE","TABLE");
        details.put("COLUMNS",new JSONArray().put("DOMAIN").put("STATUS"));
        return details;
    }

}
