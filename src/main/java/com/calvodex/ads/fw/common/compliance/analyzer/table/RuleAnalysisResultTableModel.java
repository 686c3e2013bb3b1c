/*
 * Serves one page of a compliance rule's tabular result to the client table. It loads the rule and
 * its act, creates the rule's analyzer by reflection, and runs the analyzer with the selected
 * source, paging and filter criteria. It then flattens each result row into keys prefixed with
 * ComplianceRuleResultList_, in the analyzer's column order. Any failure is reported as status
 * 7429 with no rows set.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.table;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleAnalysisResultTableModel extends ClientTableModel {

    private static final Logger LOGGER = Logger.getLogger(RuleAnalysisResultTableModel.class.getName());

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject reqJsonObject, ResponseBuilder responseBuilder) {

        try {
            Long complianceId = Long.parseLong(reqJsonObject.get("POLICY_ID").toString());

            // The same lookup as the table structure handler, with IS_PREDEFINED negated, so both
            // see the same rule and analyzer class.
            DataObject dataObject = Objects.requireNonNull(ComplianceDBUtil.getComplianceAnalyzerRuleDataObject(complianceId, !Boolean.parseBoolean(reqJsonObject.get("IS_PREDEFINED").toString()), Long.valueOf(reqJsonObject.get("ACT_ID").toString())));

            Row ruleRow = Objects.requireNonNull(dataObject.getRow("FwComplianceRules"));
            ComplianceRuleAnalyzerInterface ruleAnalyzerClass = (ComplianceRuleAnalyzerInterface) Class.forName(ruleRow.get("RULE_ANALYZER_CLASS").toString()).newInstance();
            Row actRow = Objects.requireNonNull(dataObject.getRow("CompliancePolicyAct"));
            String selectedSource = reqJsonObject.get("SELECTED_SOURCE").toString();

            ComplianceRuleData complianceRuleData = new ComplianceRuleData(ruleRow);
            // Only the single source from the request is analyzed, and its name is then the key
            // into the results.
            complianceRuleData.setSelectedSourceData(new JSONArray().put(selectedSource));
            // The rule parameters are the part of the DataObject linked to the act row, taken
            // across all of its tables.
            complianceRuleData.setRuleParams(dataObject.getDataObject(dataObject.getTableNames(), actRow));

            // LIMIT, STARTFROM and CRITERIA from the request are passed through unchanged as
            // paging and filter settings for the analyzer.
            JSONObject resultParams = new JSONObject();
            resultParams.put("TYPE", "TABLE");
            resultParams.put("LIMIT", reqJsonObject.get("LIMIT"));
            resultParams.put("STARTFROM", reqJsonObject.get("STARTFROM"));
            resultParams.put("FILTER_CRITERIA", reqJsonObject.get("CRITERIA"));

            complianceRuleData.setResultParams(resultParams);

            String ruleName = (String) ruleRow.get("RULE_NAME");
            ComplianceRuleADGPOUtil.addStatus(ruleName);

            JSONObject results = ruleAnalyzerClass.getResults(complianceRuleData, false, false);

            JSONObject resultObj = results.getJSONObject(selectedSource);
            JSONArray tableRows = resultObj.getJSONArray("RESULT_LIST");
            JSONArray resultArray = new JSONArray();
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            String tablePrefix = "ComplianceRuleResultList_";

            for (int i = 0; i < tableRows.length(); i++) {
                JSONObject ruleObject = new JSONObject();
                JSONObject tableRowObject = (JSONObject) tableRows.get(i);
                // The column list is read from the analyzer again for each row. It matches the
                // structure handler's columns, so every key lines up with a defined column.
                JSONArray columns = ruleAnalyzerClass.getResultTypeDetails().getJSONArray("COLUMNS");

                for (int j = 0; j < columns.length(); j++) {
                    String columnName = columns.getString(j);

                    // A STATUS cell becomes an object holding the raw status and its localized
                    // text, which the VALUE key looks up in the resource bundle. This is the value
                    // the status component column renders.
                    if (columnName.equals("STATUS")) {
                        JSONObject status = new JSONObject();
                        status.put("STATUS", tableRowObject.getJSONObject("STATUS").getString("STATUS"));
                        status.put("VALUE", rb.getString(tableRowObject.getJSONObject("STATUS").getString("VALUE")));

                        ruleObject.put(tablePrefix + "STATUS", status);
                    }
                    else {
                        // Other cells are copied as strings under the prefixed name, so "NAME"
                        // becomes ComplianceRuleResultList_NAME. A missing column in a row throws,
                        // and the whole page fails.
                        ruleObject.put(tablePrefix + columnName, tableRowObject.getString(columnName));
                    }
                }
                resultArray.put(ruleObject);
            }

            responseBuilder.setResponse(resultArray);
            // The total count is looked up by the CRITERIA string in STATUS_RESULT_TABLE_LIST.
            // CRITERIA must therefore be a string naming a key there, and this gives the count for
            // that filter rather than the length of this page.
            responseBuilder.setTotalCount(resultObj.getJSONObject("STATUS_RESULT_TABLE_LIST").getLong(reqJsonObject.getString("CRITERIA")));

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while loading result table {0}", e);
            // Because the response is set only after every row is built, a failure anywhere leaves
            // just the 7429 status and no partial rows.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        }
    }
}
