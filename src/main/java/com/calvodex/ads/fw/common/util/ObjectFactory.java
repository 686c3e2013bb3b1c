/*
 * Keeps one shared instance holding a single Scheduler and FileAdapter, and resolves
 * implementation classes by key: the ADSImplClasses row whose IMPL_KEY matches gives CLASS_NAME,
 * which getClassImpl loads and getImpl instantiates. Service properties are read from
 * ADSServiceProperties by PROPERTY_NAME, falling back to the caller's default for a missing row, a
 * null value or a failed read.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

/**
 * Hands out the implementations the data names (ADSImplClasses) and the service properties
 * (ADSServiceProperties).
 */
public class ObjectFactory
{
	private static final ObjectFactory INSTANCE = new ObjectFactory();
	private final Scheduler scheduler = new Scheduler();
	private final FileAdapter fileAdapter = new FileAdapter();

	public static ObjectFactory getInstance()
	{
		return INSTANCE;
	}

	public FileAdapter getFileAdapter()
	{
		return fileAdapter;
	}

	public Scheduler getScheduler()
	{
		return scheduler;
	}

	/**
	 * A key with no row throws ClassNotFoundException, so callers of getClassImpl and getImpl see
	 * the same exception for a missing mapping as for a class name that does not load.
	 */
	private static String getImplClassName(String key) throws ClassNotFoundException, DataAccessException
	{
		Row row = CommonUtil.getPersistence().get("ADSImplClasses", new Criteria(Column.getColumn("ADSImplClasses", "IMPL_KEY"), key, QueryConstants.EQUAL)).getFirstRow("ADSImplClasses");
		if (row == null) {
			throw new ClassNotFoundException("No implementation is configured for " + key);
		}
		return (String) row.get("CLASS_NAME");
	}

	public static Class getClassImpl(String key) throws ClassNotFoundException, DataAccessException
	{
		return Class.forName(getImplClassName(key));
	}

	/** The name of the AD sync handler class to construct. */
	public static String getADSyncHandler() throws ClassNotFoundException, DataAccessException
	{
		return getImplClassName("ADSYNC_HANDLER");
	}

	public Object getImpl(String key) throws Exception
	{
		// Each call builds a new object through the no-argument constructor; a class without one
		// fails here.
		return getClassImpl(key).getDeclaredConstructor().newInstance();
	}

	public static String getServiceProperty(String name, String defaultValue)
	{
		try {
			Row row = CommonUtil.getPersistence().get("ADSServiceProperties", new Criteria(Column.getColumn("ADSServiceProperties", "PROPERTY_NAME"), name, QueryConstants.EQUAL)).getFirstRow("ADSServiceProperties");
			return row == null || row.get("PROPERTY_VALUE") == null ? defaultValue : String.valueOf(row.get("PROPERTY_VALUE"));
		} catch (DataAccessException e) {
			return defaultValue;
		}
	}
}
