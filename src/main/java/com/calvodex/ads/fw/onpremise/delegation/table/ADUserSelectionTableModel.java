/*
 * Serves an admin-only table of non-deleted Active Directory user rows from
 * ADSADUserGeneralDetails for one domain, sorted by account name. execute turns away non-admins
 * before the base table flow runs. getDefaultCriteria reads DOMAIN_NAME from the request and keeps
 * it in the domainName field, which customizeSearchResults later reuses, so the criteria must be
 * built first on the same instance. finalizeSelectQuery starts an AD user sync when a refresh is
 * asked for or a non-search request finds no rows, and customizeSearchResults fills blank display
 * names and marks users who already have a login in that domain.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADUserSelectionTableModel extends ClientTableDBModel
{
    private static Logger logger = Logger.getLogger(ADUserSelectionTableModel.class.getName());
    /**
     * Domain of the current request, set by getDefaultCriteria and read by customizeSearchResults
     * for the login lookup; it is per-instance state, so it holds whatever the last criteria build
     * stored.
     */
    private String domainName;

    @Override
    public void execute(ClientRequestHandler requestHandler,JSONObject requestJSON,ResponseBuilder responseBuilder)throws IOException, BaseStatusCode
    {
        // A failed admin check is treated like a non-admin: the response is cleared and given the
        // same status, so the base table query never runs.
        try
        {
            if(!UserHandler.isAdmin(requestHandler.getUserID()))
            {
                responseBuilder.reset();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                return;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occured in ADSUserSelectionTableModel table request",e);
            responseBuilder.reset();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            return;
        }
        super.execute(requestHandler,requestJSON,responseBuilder);
    }

    @Override
    public SelectQuery getDefaultSelectQuery()
    {
        return new SelectQueryImpl(Table.getTable("ADSADUserGeneralDetails"));
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        domainName = tableRequestHandler.getString("DOMAIN_NAME");
        // Built as (domain id match or domain name match) and not deleted, so a row is found
        // whether it stores the id or only the name, but rows flagged deleted are always dropped.
        Criteria criteria = new Criteria(Column.getColumn("ADSADUserGeneralDetails","DOMAIN_ID"),ADSDomainHandler.getDomainId(domainName),QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("ADSADUserGeneralDetails","DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSADUserGeneralDetails","IS_DELETED"),0,QueryConstants.EQUAL));
        return criteria;
    }


    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return new SortColumn(Column.getColumn("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME"), true);
    }

    @Override
    protected void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException{
        String searchValue=tableRequestHandler.getSQLSearchActionValue();
        // A row matches if its display name contains the search text, or if it has no display name
        // and its account name contains it; for example, searching "jo" finds account "jdoe" only
        // when its display name is null.
        Criteria criteria=DBUtil.orCriteria(new Criteria(Column.getColumn("ADSADUserGeneralDetails","DISPLAY_NAME"),searchValue,QueryConstants.CONTAINS,false),DBUtil.andCriteria(new Criteria(Column.getColumn("ADSADUserGeneralDetails","SAM_ACCOUNT_NAME"),searchValue,QueryConstants.CONTAINS,false),new Criteria(Column.getColumn("ADSADUserGeneralDetails","DISPLAY_NAME"),null,QueryConstants.EQUAL,false)));
        tableDataAdapter.addCriteria(criteria);
    }

    @Override
    public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
        try
        {
            // Sync runs when IS_REFRESH is true, or when this is not a search and the table came
            // back empty; an empty search result alone never triggers it.
            if(tableRequestHandler.getOptBoolean("IS_REFRESH") || (!tableRequestHandler.getOptBoolean("IS_SEARCH_REQUEST") && tableDataAdapter.getTotalCount()==0))
            {
                String domainName = tableRequestHandler.getString("DOMAIN_NAME");
                Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
                Properties domainDetails = new ADSDomainHandler().getDetails(domainName);
                // Credential values are merged over the domain details, so a key present in both
                // takes the credential value.
                domainDetails.putAll(domainProperties);
                domainDetails.put("DOMAIN_ID",domainDetails.get("DOMAIN_ID").toString());
                // Any failure in the lookup or sync is only logged, and the table response still
                // goes out with the rows already read.
                ADSyncHandler.synchronizeData(domainDetails,new String[]{"user_report"},false,true,false,null,0,null);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception occured while fetching users from AD",e);
        }

    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try
        {
            HashMap<String,Integer> userMap=new HashMap<String,Integer>();
            int position=0;
            // position always equals i here, so userNames lines up index for index with the result
            // array.
            String[] userNames=new String[resultJsonArray.length()];
            for(int i=0;i<resultJsonArray.length();i++)
            {
                JSONObject jsonObject = resultJsonArray.getJSONObject(i);
                String userName = (String)jsonObject.get("ADSADUserGeneralDetails_SAM_ACCOUNT_NAME");
                // A missing or empty display name is replaced by the account name, so every
                // returned row shows some name.
                if(!jsonObject.has("ADSADUserGeneralDetails_DISPLAY_NAME") || jsonObject.getString("ADSADUserGeneralDetails_DISPLAY_NAME").equals(""))
                {
                    jsonObject.put("ADSADUserGeneralDetails_DISPLAY_NAME", userName);
                }
                userNames[position++] = userName;
                // Keys are lower-cased so the login names matched below find their row regardless
                // of case; with duplicate account names the later index wins.
                userMap.put(userName.toLowerCase(), i);
            }
            // Looks up login records whose name is one of the listed users in the stored domain;
            // each match gets isCheckedDisabled set on its result row.
            Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin","NAME"),userNames,QueryConstants.IN);
            userCriteria = DBUtil.andCriteria(userCriteria,new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domainName,QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin",userCriteria);
            Iterator iterator = dataObject.getRows("AaaLogin");
            while(iterator.hasNext())
            {
                String userName = (String)((Row)iterator.next()).get("NAME");
                resultJsonArray.getJSONObject(userMap.get(userName.toLowerCase())).put("isCheckedDisabled",true);
            }
        }
        catch(Exception e)
        {
            // Errors are only logged and the array is returned as far as it was changed, so the
            // display-name fills made before the failure remain.
            logger.log(Level.INFO,"Execption occured in processing ad user table respone",e);
        }
        return resultJsonArray;
    }
}
