/*
 * Reads single values out of the persistence store: product details from the first ADSProduct row,
 * and named values from ADSProductParams and ADSCentralizedSettings through one shared lookup by
 * name column, plus a date formatter. The getters catch DataAccessException, log it and return
 * null or the caller's default, so their callers never have to handle it.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Access to the store and to the product's settings: its details (ADSProduct), its parameters
 * (ADSProductParams) and the centralized settings (ADSCentralizedSettings).
 */
public class CommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

	public static Persistence getPersistence()
	{
		return Persistence.getInstance();
	}

	/**
	 * Returns the same instance getPersistence does.
	 */
	public static Persistence getCachedPersistence()
	{
		return Persistence.getInstance();
	}

	public static String millisecondsToDate(long milliseconds, String pattern, TimeZone timeZone)
	{
		// A new SimpleDateFormat per call keeps it unshared between threads, since that class is
		// not thread-safe; e.g. 0 ms with yyyy-MM-dd in UTC gives 1970-01-01.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(timeZone);
		return format.format(new Date(milliseconds));
	}

	public static Long getProductId()
	{
		return (Long) getProductDetail("PRODUCT_ID");
	}

	public static String getProductTagName()
	{
		return (String) getProductDetail("PRODUCT_TAG_NAME");
	}

	private static Object getProductDetail(String columnName)
	{
		try {
			// Only the first ADSProduct row is used; an empty table gives null, which getProductId
			// and getProductTagName pass on unchanged.
			Row row = getPersistence().get("ADSProduct", null).getFirstRow("ADSProduct");
			return row == null ? null : row.get(columnName);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while reading the product details", e);
			return null;
		}
	}

	public static String getProductParamValue(String paramName, String defaultValue)
	{
		return getValue("ADSProductParams", "PARAM_NAME", paramName, "PARAM_VALUE", defaultValue);
	}

	public static String getCentralizedSettings(String settingName)
	{
		return getValue("ADSCentralizedSettings", "SETTING_NAME", settingName, "SETTING_VALUE", null);
	}

	public static boolean isProductIntegrated()
	{
		// Anything other than a case-insensitive "true", including a missing parameter, gives
		// false.
		return Boolean.parseBoolean(getProductParamValue("IS_PRODUCT_INTEGRATED", "false"));
	}

	private static String getValue(String tableName, String nameColumn, String name, String valueColumn, String defaultValue)
	{
		try {
			Row row = getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, nameColumn), name, QueryConstants.EQUAL)).getFirstRow(tableName);
			// A row whose value column is null counts as missing; any other value becomes text
			// through String.valueOf, e.g. a Long 5 becomes "5".
			return row == null || row.get(valueColumn) == null ? defaultValue : String.valueOf(row.get(valueColumn));
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while reading " + name + " of " + tableName, e);
			return defaultValue;
		}
	}
}
