/*
 * Collects Group Policy settings per domain and stores them for compliance rules. Non-deleted GPO
 * rows of a domain are read as parallel column arrays, with the GUID taken from each GPO's DN.
 * Domain connection details and per-GPO request entries are bundled into one request with
 * operation id 30 and handed to the adapter loaded at class initialisation. updateGPOSettings
 * writes the returned settings into ADSGPOSettingDetails, replacing each GPO's old rows.
 * gpoRuleAnalyzer then reads them back, mapping each GPO GUID to the value of a named rule.
 */
package com.calvodex.ads.fw.common.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceGPOAdapter;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.CredentialException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceGpoHandler {

    public static final int GET_ALL_LEGACY_AUDIT = 5;
    public static final int GET_ALL_ADVANCED_AUDIT = 6;
    private static final Logger LOGGER = Logger.getLogger(ComplianceGpoHandler.class.getName());

    private final static ComplianceGPOAdapter COMPLIANCE_GPO_ADAPTER;

    static {
        // The adapter implementation is looked up by key once. If that fails, the error is logged
        // and the final field is still assigned, left null, in the finally block.
        ComplianceGPOAdapter complianceGPOAdapter = null;
        try {
            complianceGPOAdapter = ( ComplianceGPOAdapter ) ObjectFactory.getInstance().getImpl("COMPLIANCE_GPO_IMPL_CLASS");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting compliance Adapter | {0}", e); //No I18N
        } finally {
            COMPLIANCE_GPO_ADAPTER = complianceGPOAdapter;
        }
    }

    /**
     * Method to get the Analysis Results
     *
     * @param ruleName
     * @param domain
     * @return JSONOBject
     */
    public static JSONObject gpoRuleAnalyzer(String ruleName, String domain){

        JSONObject rule;
        JSONObject ruleAnalyzer = new JSONObject();

        // The three arrays are parallel: index i in each refers to the same GPO row, because
        // getGPOColumns fills them together.
        JSONObject gpoColumns = getGPOColumns(ADSDomainHandler.getDomainId(domain), new String[]{"GUID", "UNIQUE_ID", "GPO_FLAGS"});
        JSONArray guidArray = gpoColumns.getJSONArray("GUID");
        JSONArray uniqueID = gpoColumns.getJSONArray("UNIQUE_ID");
        JSONArray gpoFlags = gpoColumns.getJSONArray("GPO_FLAGS");

        // CONTAINS matches any RULE_NAME that includes ruleName as a substring, not only exact
        // names.
        Criteria ruleNameCriteria = new Criteria(Column.getColumn("ADSGPOSettingDetails", "RULE_NAME"), ruleName, QueryConstants.CONTAINS);

        for (int i = 0; i < uniqueID.length(); i++) {

            Criteria gpoCriteria = new Criteria(Column.getColumn("ADSGPOSettingDetails", "UNIQUE_ID"), uniqueID.getLong(i), QueryConstants.EQUAL).and(ruleNameCriteria);

            rule = JSONUtil.getTableFirstRowASJSON("ADSGPOSettingDetails", gpoCriteria);

            // GPOs whose flags string is "2" or "3" are left out. With org.json, a null from
            // optString with no RULE_VALUE means no key is stored for that GUID.
            if(!(gpoFlags.get(i).equals("2")) && !(gpoFlags.get(i).equals("3")))
                ruleAnalyzer.put(guidArray.getString(i), rule.optString("RULE_VALUE",null));
        }
        return ruleAnalyzer;
    }

    /**
     * Method to get the GPO Settings from Child Processes
     *
     * @param domain & type(Legacy/Advanced)
     * @return JSONOBject
     */
    public static JSONObject getGPOSettings(JSONArray domain, int type) {

        JSONArray connectionInfo = new JSONArray();
        JSONObject domainData = new JSONObject();
        JSONObject gpoInfo = new JSONObject();
        JSONObject reqJSON = new JSONObject();

        // A domain that fails for a reason other than CredentialException is removed from the
        // caller's array. Decrementing i makes the element shifted into slot i get processed next.
        // On a CredentialException the domain is only logged and stays in the array.
        for (int i = 0; i < domain.length(); i++) {
            try {
                String domainName = domain.getString(i);

                connectionInfo.put(getDomainInfo(domain.getString(i)));
                domainData.put(domainName, getDataInfo(domain.getString(i), type));

            } catch (CredentialException e) {
                LOGGER.log(Level.SEVERE, "Exception in Credentials Sync in GPO Sync: {0}|Trace : {1}", new Object[]{domain.getString(i), e}); //No I18N
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while forming the requestJSON for GPOSettings for domain: {0}|Trace : {1}", new Object[]{domain.getString(i), e}); //No I18N
                domain.remove(i--);
            }
        }
        gpoInfo.put("CONTEXT", new JSONObject().put("CONNECTION_INFO", connectionInfo));
        gpoInfo.put("DATA", domainData);

        reqJSON.put("GPO_INFO", gpoInfo);
        // The request is passed to the adapter as is, and its result is returned unchanged.
        reqJSON.put("OPERATION_ID", 30);
        return COMPLIANCE_GPO_ADAPTER.execute(reqJSON);
    }

    /**
     * Method to get GPO Details for the given Domain ID
     *
     * @param domainId
     * @return JSONArray
     */
    public static JSONArray getGPODetails(Long domainId) {
        // Only GPO rows of the domain with IS_DELETED = 0 are returned.
        return JSONUtil.getTableDataAsJSON("ADSADGPODetails", new Criteria(Column.getColumn("ADSADGPODetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSADGPODetails", "IS_DELETED"), 0, QueryConstants.EQUAL)));
    }

    /**
     * Method to get GPO Columns for the given Domain ID
     *
     * @param domainID
     * @param columnNames
     * @return JSONOBject
     */
    public static JSONObject getGPOColumns(Long domainID, String[] columnNames) {

        // Returns an object mapping each requested column name to an array with one entry per GPO
        // row, in row order. For example, {"GUID","UNIQUE_ID"} over two rows gives
        // {"GUID":[g1,g2],"UNIQUE_ID":["11","12"]}. GUID is derived from GPO_DN. Other columns are
        // read with optString, so missing values become "" and numbers are stored as strings that
        // getLong later parses back.
        JSONArray gpContainers = getGPODetails(domainID);
        JSONArray[] columnValues = new JSONArray[columnNames.length];
        JSONObject column = new JSONObject();

        for (int i = 0; i < columnNames.length; i++) {
            columnValues[i] = new JSONArray();
            column.put(columnNames[i], columnValues[i]);
        }

        for (int i = 0; i < gpContainers.length(); i++) {
            JSONObject gpContainer = gpContainers.getJSONObject(i);

            for (int j = 0; j < columnNames.length; j++) {
                if(columnNames[j].equals("GUID"))
                    columnValues[j].put(gpoDNToGUID((String) gpContainer.get("GPO_DN")));
                else
                    columnValues[j].put(gpContainer.optString(columnNames[j], ""));
            }
        }

        return column;
    }

    /**
     * Method to get GPO GUID from GPO DN
     *
     * @param GPO_DN
     * @return String
     */
    public static String gpoDNToGUID(String gpoDn)
    {
        // Takes the value of the DN's first component. For example, "CN={X},CN=Policies,DC=d"
        // gives "{X}". A DN without a comma or an '=' in its first part throws an index exception.
        String[] cn = gpoDn.substring(0, gpoDn.indexOf(",")).split("=");
        return cn[1];
    }

    /**
     * Method to get Domain Info from DB
     *
     * @param DomainName
     * @return JSONOBject
     */
    public static JSONObject getDomainInfo(String domainName) throws Exception{

        JSONObject domainInfo = new JSONObject();

        JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
        Long domainID = (Long) domainDetails.get("DOMAIN_ID");
        JSONArray gpoGuids = getGPOColumns(domainID, new String[]{"GUID"}).getJSONArray("GUID");

        // These checks run after the domain id and GUIDs are fetched. An empty result from either
        // throws, and getGPOSettings then drops the domain.
        if(domainDetails.isEmpty())
            throw new Exception("Empty Credentials");

        if(gpoGuids.isEmpty())
            throw new Exception("Empty Data for the given domain");

        domainInfo.put("DOMAIN_DNS_NAME", domainDetails.get("DOMAIN_DNS_NAME"));
        domainInfo.put("DOMAIN_ID" , domainID);
        domainInfo.put("DEFAULT_NAMING_CONTEXT", domainDetails.get("DEFAULT_NAMING_CONTEXT"));
        domainInfo.put("DOMAIN_NAME", domainName);
        // The first entry of DC_LIST is used as the primary domain controller.
        domainInfo.put("PRIMARY_DC", ((ArrayList<String>)domainDetails.get("DC_LIST")).get(0));
        domainInfo.put("USERNAME", domainDetails.get("USER_NAME"));
        domainInfo.put("PASSWORD", domainDetails.get("PASSWORD"));
        domainInfo.put("GPO_GUIDS", getGPOColumns(domainID, new String[]{"GUID"}).getJSONArray("GUID"));

        return domainInfo;
    }

    /**
     * Method to add a GPO setting row to the given data object
     *
     * @param setting & uniqueID & dataObject
     * @return void
     */
    public static void setRow(JSONObject setting, Long uniqueID, DataObject dataObject)
    {
    	try
    	{
			Row gpoRow = new Row("ADSGPOSettingDetails");
			gpoRow.set("UNIQUE_ID", uniqueID);
			gpoRow.set("RULE_NAME",setting.getString("CATEGORY"));
			// Stores only the text after the first comma of SETTING_VALUE. For example, "4,1"
			// becomes "1". A value with no comma is kept whole, since indexOf gives -1 and the
			// substring starts at 0. Any failure is logged and that setting is skipped.
			gpoRow.set("RULE_VALUE",setting.getString("SETTING_VALUE").substring(setting.getString("SETTING_VALUE").indexOf(",")+1));
			dataObject.addRow(gpoRow);
    	}
    	catch (Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception in updating a row | {0}",e); //No I18N
    	}
    }

    public static void updateGPOSettings(String domainName, JSONObject status)
    {

    	try
    	{
	        JSONObject gpOutput = status.getJSONObject(domainName);
	        JSONObject gpoDetails = getGPOColumns(ADSDomainHandler.getDomainId(domainName), new String[]{"GUID", "UNIQUE_ID"});
	
	        JSONArray guidArray = gpoDetails.getJSONArray("GUID");
	        JSONArray uniqueID = gpoDetails.getJSONArray("UNIQUE_ID");
	        // Loads every ADSGPOSettingDetails row so deletes and inserts for all GPOs can be
	        // applied in one update.
	        DataObject dataObject = CommonUtil.getPersistence().get("ADSGPOSettingDetails", (Criteria) null);
	        for (int j = 0; j < guidArray.length(); j++) {
	            JSONObject gpo = gpOutput.getJSONObject((String) guidArray.get(j));
	            // A GPO's existing rows are removed before its ERROR_CODE is checked. A GPO whose
	            // fetch failed therefore ends with no stored settings rather than stale ones.
	            dataObject.deleteRows("ADSGPOSettingDetails", new Criteria(new Column("ADSGPOSettingDetails", "UNIQUE_ID"), uniqueID.getLong(j), QueryConstants.EQUAL));      // To remove the existing records             
	            String errorCode = gpo.getString("ERROR_CODE");
	            // New rows are added only when ERROR_CODE is "0".
	            if(errorCode.equals("0") )
	            {
	                JSONArray dataGPO = gpo.getJSONArray("DATA");
	                for (int k = 0; k < dataGPO.length(); k++) {
	                	setRow(dataGPO.getJSONObject(k),uniqueID.getLong(j), dataObject);
	                }
	            }
	        }
	        // A single update commits all deletions and additions. Only DataAccessException is
	        // caught here, so JSON errors reach the caller.
	        CommonUtil.getPersistence().update(dataObject);
    	}
    	catch (DataAccessException e) {
    		LOGGER.log(Level.SEVERE,"Exception in inserting gpo settings into Database | {0}",e); //No I18N 
		}
    }

    /**
     * Method to get Data Info for GPO Settings
     *
     * @param DomainName & type (Legacy/Advanced)
     * @return JSONObject
     */
    public static JSONObject getDataInfo(String domainName, int type) {
        JSONObject domain = new JSONObject();
        JSONObject gpo;
        JSONArray gpoGuids = getGPOColumns(ADSDomainHandler.getDomainId(domainName), new String[]{"GUID"}).getJSONArray("GUID");

        for (int i = 0; i < gpoGuids.length(); i++) {
            gpo = new JSONObject();
            gpo.put("TYPE", type);
            // Each GPO GUID maps to an object carrying only the requested TYPE.
            domain.put(gpoGuids.getString(i), gpo);
        }
        return domain;
    }
}
