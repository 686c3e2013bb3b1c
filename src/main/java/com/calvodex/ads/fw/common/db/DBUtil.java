/*
 * Joins optional criteria: a null first criteria yields the second as it is; otherwise both are
 * joined with or, or with and.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.ds.query.Criteria;

public class DBUtil
{
	public static Criteria orCriteria(Criteria first, Criteria second)
	{
		return first == null ? second : first.or(second);
	}

	public static Criteria andCriteria(Criteria first, Criteria second)
	{
		return first == null ? second : first.and(second);
	}
}
