/*
 * Base for AD-sync rule analyzers; its setCriteria resets the shared criteria field to null.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Criteria;

public abstract class BasicADSyncRuleAnalyzer implements ComplianceRuleAnalyzerInterface {

    Criteria criteria;

    public void setCriteria(){
        criteria = null;
    }

}
