package com.calvodex.ads.fw.common.table.adapter;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * The data adapter of a table read from the store with a select query.
 */
public class ClientTableDBDataAdapter extends ClientTableDataAdapter
{
	private final SelectQuery selectQuery;

	public ClientTableDBDataAdapter(SelectQuery selectQuery)
	{
		this.selectQuery = selectQuery;
	}

	@Override
	public long getTotalCount() throws DataAccessException
	{
		String tableName = selectQuery.getTable().getTableName();
		return CommonUtil.getPersistence().get(tableName, criteria).size(tableName);
	}
}
