/*
 * Turns the acts of a loaded compliance policy into a JSON array for the client. The entry method
 * walks the policy's act rows and resolves each act's verification mode through two linked tables.
 * It then fills the act's ACT_DATA with one of three builders: automated acts run their rule
 * analyzer, document acts report a manual-verification status and any linked file, and report acts
 * list their report groups. All lookups read from the DataObject already held by the
 * ComplianceData, so it must contain every table referenced here.
 */
package com.calvodex.ads.fw.common.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceAnalyzerHandler
{
    /**
    * Method to get compliance act result
    *
    * @param complianceData compliance whose acts are evaluated
    * @return JSONArray of act details
    */
    public static JSONArray getComplianceAnalyzerActResults(ComplianceData complianceData, ADSResourceBundle resourceBundle, boolean isSummary, boolean isConsolidated) throws DataAccessException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        DataObject dataObject               =  complianceData.getDataObject();
        Iterator act                        =  dataObject.getRows("CompliancePolicyAct");
        JSONArray actList                   =  new JSONArray();
        JSONObject actDetails;
        while(act.hasNext())
        {
            actDetails  =   new JSONObject();
            // The JSON object is added to the list before it is filled. Later puts still show up
            // in the result because the array holds the same object.
            actList.put(actDetails);
            Row actRow =  (Row) act.next();
            actDetails.put("ACT_ID", actRow.get("ACT_ID"));
            actDetails.put("ACT_NAME", actRow.get("ACT_NAME"));
            actDetails.put("DESCRIPTION",actRow.get("DESCRIPTION"));
            // Mode is resolved act to FwComplianceActVsMode to FwComplianceActVerificationModes.
            // When no mode row is found, the act is treated as "REPORT".
            Row actVsModeRow = dataObject.getRow("FwComplianceActVsMode",actRow);
            Row actModeRow =  dataObject.getRow("FwComplianceActVerificationModes",actVsModeRow);
            String mode = actModeRow == null ? "REPORT" : (String) actModeRow.get("NAME");
            actDetails.put("ACT_TYPE", mode);
            // A mode name other than the three cases leaves the act with only its id, name,
            // description and ACT_TYPE.
            switch (mode)
            {
                case "AUTOMATIC" :
                	
                    setAutomatedActResultData(actDetails, resourceBundle, complianceData, dataObject, actRow, isSummary, isConsolidated);
                    break;
                case "DOCUMENT" :
                    setDocumentActData(actDetails, dataObject, actRow);
                    break;
                case "REPORT" :
                    setReportActData(actDetails, resourceBundle, dataObject, actRow);
                    break;
            }
        }
        return actList;
    }
    
    /**
     * Method to set act data for automated act
     *
     * @param actDetails act JSON to fill
     * @param actRow act row
     */
	public static void setAutomatedActResultData(JSONObject actDetails, ADSResourceBundle resourceBundle, ComplianceData complianceData, DataObject dataObject, Row actRow, boolean isSummary, boolean isConsolidated) throws DataAccessException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// An act with no rule mapping gets no ACT_DATA and keeps its untranslated DESCRIPTION.
		Row actVsRuleRow    =   dataObject.getRow("FwComplianceActVsRules",actRow);
        if(actVsRuleRow     !=  null)
        {
            Row ruleRow     =   dataObject.getRow("FwComplianceRules",actVsRuleRow);
			Long ruleId     =   (Long) ruleRow.get("RULE_ID");
			// Only parameters of this rule flagged IS_VIEW = "true" are collected. Their
			// PARAM_VALUEs fill the description placeholders in row order.
			Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "IS_VIEW"), "true", QueryConstants.EQUAL));
			Iterator iterator = dataObject.getRows("FwComplianceRuleParamMapping",criteria);
			ArrayList<String> ruleParamValueList = new ArrayList<String>();
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				ruleParamValueList.add((String) row.get("PARAM_VALUE"));
			}
			String[] ruleParamValueArray = new String[ruleParamValueList.size()];
			ruleParamValueArray = ruleParamValueList.toArray(ruleParamValueArray);
			// Replaces the raw DESCRIPTION set by the caller with the resource text formatted with
			// the view parameters. For example, two view rows "30" and "5" supply the first and
			// second arguments.
			actDetails.put("DESCRIPTION", resourceBundle.handleGetObject(actDetails.getString("DESCRIPTION"), ruleParamValueArray));
            ComplianceRuleData complianceRuleData = new ComplianceRuleData(ruleRow);
            complianceRuleData.setRuleParams(dataObject);
            complianceRuleData.setSelectedSourceData(complianceData);
            ComplianceRuleAnalyzerInterface ruleAnalyzerInterface = complianceRuleData.getAnalyzer();
            // ComplianceRuleData must have its parameters and selected sources set before
            // getAnalyzer and getResults, which work from that state.
            JSONObject results = ruleAnalyzerInterface.getResults(complianceRuleData, isSummary, isConsolidated);
    		if (!isSummary)
    		{
    			results.put("RESULT_TYPE", ruleAnalyzerInterface.getResultTypeDetails());
    		}
    		actDetails.put("ACT_DATA",results);
        }
	}

    /**
     * Method to set act data for document act
     *
     * @param actDetails act JSON to fill
     * @param actRow act row
     */
	public static void setDocumentActData(JSONObject actDetails, DataObject dataObject, Row actRow) throws DataAccessException 
	{
		Row documentRow = dataObject.getRow("FwComplianceDocuments",actRow);
		JSONObject actData = new JSONObject();
		// Document acts are never analyzed automatically, so they always carry the fixed status
		// text and STATUS_ID 2.
		actData.put("ANALYSIS_STATUS","Manual Verification");
		actData.put("STATUS_ID", 2);
		// When a document row is linked, its FILE_LOCATION is sent as both FILE_ID and FILE_NAME.
		// Otherwise neither key is present.
		if(documentRow != null)
		{
			String fileName = (String) documentRow.get("FILE_LOCATION");
			String fileID = (String) documentRow.get("FILE_LOCATION");
			actData.put("FILE_ID",fileID);
			actData.put("FILE_NAME",fileName);
		}
		actDetails.put("ACT_DATA",actData);
	}

    /**
     * Method to set act data for report act
     *
     * @param actDetails act JSON to fill
     * @param actRow act row
     */
	public static void setReportActData(JSONObject actDetails, ADSResourceBundle resourceBundle, DataObject dataObject, Row actRow) throws DataAccessException, ClassNotFoundException, InstantiationException, IllegalAccessException 
	{
		// Report acts always carry status "Success" with STATUS_ID 1.
		JSONObject actData = new JSONObject();
		actData.put("ANALYSIS_STATUS","Success");
		actData.put("STATUS_ID", 1);
		JSONArray reportdata  = new JSONArray();
		// Narrows the policy data to the rows tied to this act, so only this act's report groups
		// are iterated. Component names and report lists are then looked up in the full data
		// object by COMPONENT_ID.
		DataObject actDataObject = dataObject.getDataObject(dataObject.getTableNames(), actRow);
		Iterator reportGroupIterator = actDataObject.getRows("ComplianceReportGroup");
		while(reportGroupIterator.hasNext())
		{
			JSONObject reportGroupObject = new JSONObject();
			Row reportGroupRow = (Row) reportGroupIterator.next();
			Long groupID = (Long) reportGroupRow.get("COMPONENT_ID");
			// Each group's COMPONENT_ID both names the group, through ADSModuleVsComponent, and
			// selects its reports from ComplianceReportDetails.
			Row componentRow = dataObject.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), groupID, QueryConstants.EQUAL));
			reportGroupObject.put("GROUP_NAME", resourceBundle.getString(((String) componentRow.get("COMPONENT_NAME"))));
			JSONArray reportListJSONArray = new JSONArray();
			Iterator reportListIterator = dataObject.getRows("ComplianceReportDetails",new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), groupID, QueryConstants.EQUAL));
			while(reportListIterator.hasNext())
			{
				Row reportRow = (Row) reportListIterator.next();
				JSONObject reportJSON = new JSONObject();
				Long reportId = (Long) reportRow.get("REPORT_ID");
				reportJSON.put("REPORT_ID",reportId);
				String reportName = (String) reportRow.get("REPORT_NAME");
				// Report names are translated only when a bundle is supplied. The group name above
				// is translated unconditionally.
				if(resourceBundle != null)
				{
					reportName = resourceBundle.getString(reportName);
				}
				reportJSON.put("REPORT_NAME",reportName);
				reportListJSONArray.put(reportJSON);
			}
			reportGroupObject.put("REPORT_LIST",reportListJSONArray);
			reportdata.put(reportGroupObject);
		}
		actData.put(ComplianceAnalyzerConstants.RequestConstants.REPORT_DATA, reportdata);
		actDetails.put("ACT_DATA",actData);
	}
}
