/*
 * Holds the three fixed thread pools by name; they are created when the class loads and shared by
 * every caller in the JVM.
 */
package com.calvodex.ads.fw.adsync.syncthreadpool;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The three pools a sync thread runs in: view attributes, ranged attributes and total sync.
 */
public class ADSyncThreadPoolExecutor
{
	public static final String VIEW_ATTR_THREAD_POOL_EXECUTOR = "VIEW_ATTR_THREAD_POOL_EXECUTOR";
	public static final String RANGED_ATTR_THREAD_POOL_EXECUTOR = "RANGED_ATTR_THREAD_POOL_EXECUTOR";
	public static final String TOTAL_ATTR_THREAD_POOL_EXECUTOR = "TOTAL_ATTR_THREAD_POOL_EXECUTOR";

	/**
	 * View: 4 threads. Ranged: 2. Total: 4. Extra tasks queue until a thread is free.
	 */
	private static final Map<String, ExecutorService> POOLS = Map.of(
			VIEW_ATTR_THREAD_POOL_EXECUTOR, Executors.newFixedThreadPool(4),
			RANGED_ATTR_THREAD_POOL_EXECUTOR, Executors.newFixedThreadPool(2),
			TOTAL_ATTR_THREAD_POOL_EXECUTOR, Executors.newFixedThreadPool(4));

	public static ExecutorService getPool(String poolName)
	{
		// A name not among the three returns null.
		return POOLS.get(poolName);
	}
}
