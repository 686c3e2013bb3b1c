package com.calvodex.ads.fw.common.table.adapter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

/**
 * The criteria a table's rows are read with, and how many rows they give.
 */
public abstract class ClientTableDataAdapter
{
	protected Criteria criteria;

	public void addCriteria(Criteria criteria)
	{
		this.criteria = this.criteria == null ? criteria : this.criteria.and(criteria);
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public abstract long getTotalCount() throws DataAccessException;
}
