/*
 * Reads a configured domain by name from ADSDomainDetails and, through its DOMAIN_ID, its
 * ADSDomainCredentials row. The public methods share getDomainRow and getDCList and differ only in
 * shape: an ID, a JSON object with credentials, Properties holding only credentials, or Properties
 * without them. An unknown domain gives null or an empty result rather than an error.
 */
package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The configured domains (ADSDomainDetails; DC_LIST is comma-separated host:port) and their
 * credentials (ADSDomainCredentials).
 */
public class ADSDomainHandler
{
	private static Row getDomainRow(String domainName) throws DataAccessException
	{
		return CommonUtil.getPersistence().get("ADSDomainDetails", new Criteria(Column.getColumn("ADSDomainDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)).getFirstRow("ADSDomainDetails");
	}

	private static Row getCredentialRow(Long domainId) throws DataAccessException
	{
		return CommonUtil.getPersistence().get("ADSDomainCredentials", new Criteria(Column.getColumn("ADSDomainCredentials", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)).getFirstRow("ADSDomainCredentials");
	}

	public static Long getDomainId(String domainName)
	{
		try {
			Row row = getDomainRow(domainName);
			return row == null ? null : (Long) row.get("DOMAIN_ID");
		} catch (DataAccessException e) {
			// A store failure is reported as null, the same as an unknown domain.
			return null;
		}
	}

	public static JSONObject getDomainDetails(String domainName) throws DataAccessException
	{
		JSONObject details = new JSONObject();
		Row row = getDomainRow(domainName);
		if (row == null) {
			return details;
		}
		for (String column : new String[]{"DOMAIN_ID", "DOMAIN_NAME", "DOMAIN_DNS_NAME", "DEFAULT_NAMING_CONTEXT"}) {
			details.put(column, row.get(column));
		}
		// The cast picks the put(String, Object) overload instead of the Collection one.
		details.put("DC_LIST", (Object) getDCList(row));
		Row credential = getCredentialRow((Long) row.get("DOMAIN_ID"));
		if (credential != null) {
			details.put("USER_NAME", credential.get("USER_NAME"));
			details.put("PASSWORD", credential.get("PASSWORD"));
		}
		return details;
	}

	private static ArrayList<String> getDCList(Row row)
	{
		String dcList = (String) row.get("DC_LIST");
		// Example: " dc1:389 , dc2:389 " is trimmed, then split on commas with any surrounding
		// spaces, giving [dc1:389, dc2:389]; an empty string gives one empty entry, and null gives
		// an empty list.
		return dcList == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(dcList.trim().split("\\s*,\\s*")));
	}

	public static Properties getDomainCredentialValues(String domainName) throws DataAccessException
	{
		Properties properties = new Properties();
		Row row = getDomainRow(domainName);
		// Without a domain row the credential lookup is skipped, so the result is empty
		// Properties.
		Row credential = row == null ? null : getCredentialRow((Long) row.get("DOMAIN_ID"));
		if (credential != null) {
			properties.put("USER_NAME", credential.get("USER_NAME"));
			properties.put("PASSWORD", credential.get("PASSWORD"));
		}
		return properties;
	}

	/**
	 * Gives the same fields as getDomainDetails without the credentials, with DC_LIST stored as
	 * the list object itself.
	 */
	public Properties getDetails(String domainName) throws DataAccessException
	{
		Properties properties = new Properties();
		Row row = getDomainRow(domainName);
		if (row != null) {
			for (String column : new String[]{"DOMAIN_ID", "DOMAIN_NAME", "DOMAIN_DNS_NAME", "DEFAULT_NAMING_CONTEXT"}) {
				properties.put(column, row.get(column));
			}
			properties.put("DC_LIST", getDCList(row));
		}
		return properties;
	}
}
