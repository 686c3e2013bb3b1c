/*
 * Builds the column layout for a compliance rule's tabular result. It loads the rule named by the
 * request's POLICY_ID, ACT_ID and IS_PREDEFINED, and creates the rule's analyzer class by
 * reflection. The analyzer's declared COLUMNS are then turned into column definitions in the order
 * declared. Rules whose result TYPE is not TABLE are rejected with status 7427.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.table;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleAnalysisResultCustomTableStructureHandler extends ClientTableStructureProviderImpl {

    private static final Logger LOGGER            = Logger.getLogger(RuleAnalysisResultCustomTableStructureHandler.class.getName());
    /**
     * The lowercased column name is appended to this to form DISPLAY_NAME, for example "USER_NAME"
     * becomes "ads.compliance.analyzer.column.user_name".
     */
    private static final String FIELD_NAME_PREFIX = "ads.compliance.analyzer.column.";

    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        JSONArray columns = new JSONArray();
        JSONObject requestParams = tableIdentifier.getRequest();
        Long complianceId = Long.parseLong(requestParams.get("POLICY_ID").toString());
        try {
            // The flag passed is the negation of IS_PREDEFINED. A null DataObject or a missing
            // rule row throws NullPointerException, which the catch below does not map to 9002.
            DataObject complianceDataObject = Objects.requireNonNull(ComplianceDBUtil.getComplianceAnalyzerRuleDataObject(complianceId, !Boolean.parseBoolean(requestParams.get("IS_PREDEFINED").toString()), Long.valueOf(requestParams.get("ACT_ID").toString())));
            Row ruleRow = Objects.requireNonNull(complianceDataObject.getRow("FwComplianceRules"));
            // The analyzer class needs a public no-argument constructor. It also has to implement
            // ComplianceRuleAnalyzerInterface, or the cast fails.
            ComplianceRuleAnalyzerInterface ruleAnalyzerClass = (ComplianceRuleAnalyzerInterface) Class.forName(ruleRow.get("RULE_ANALYZER_CLASS").toString()).newInstance();
            JSONObject resultTypeDetails = Objects.requireNonNull(ruleAnalyzerClass.getResultTypeDetails());

            if (!resultTypeDetails.getString("TYPE").equals("TABLE")) {
                LOGGER.log(Level.SEVERE, "Type mismatch. Expected type TABLE but found {0}", resultTypeDetails.getString("TYPE"));
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            JSONArray resultTypeColumns = resultTypeDetails.getJSONArray("COLUMNS");

            for (int i = 0; i < resultTypeColumns.length(); i++) {
                JSONObject columnObj = new JSONObject();
                String columnName = resultTypeColumns.getString(i);
                String fieldName = FIELD_NAME_PREFIX + columnName.toLowerCase();
                columnObj.put("COLUMNNAME", columnName);
                columnObj.put("DISPLAY_NAME", fieldName);
                columnObj.put("FIELD_ID", columnName);
                columnObj.put("CONFIG_ID", columnName);
                columnObj.put("COLUMN_DISPLAY_TYPE", "Fixed");
                columnObj.put("COLUMN_TABLENAME", "ComplianceRuleResultList");
                // INDEX follows the position in COLUMNS, which the result table model also walks
                // in that order to fill each row.
                columnObj.put("INDEX", i);
                columnObj.put("ISSORTABLE", 0);
                // Only a column named exactly STATUS gets the status component renderer with
                // ISHTML 3. Every other column is plain text with 60% width and an empty custom
                // expression.
                if (columnName.equals("STATUS")) {
                    columnObj.put("ISHTML", 3);
                    columnObj.put("CUSTOMEXPRESSION", "{\"COMPONENT\":{\"NAME\":\"compliance/policy-detail/rule-additional-details/table-status-name\"}}");

                } else {
                    columnObj.put("WIDTH", "60%");
                    columnObj.put("ISHTML", 0);
                    columnObj.put("CUSTOMEXPRESSION", new JSONObject().toString());
                }
                columns.put(columnObj);
            }
        } catch (DataAccessException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while setting table structure for table : {0}. Trace : {1}", new Object[]{tableIdentifier.getTableName(), e});
            throw BaseStatusCode.getBaseStatusCode(9002);
        }
        return columns;

    }
}
