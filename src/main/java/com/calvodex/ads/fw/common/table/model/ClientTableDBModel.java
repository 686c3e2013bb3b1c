/*
 * Runs a table request against the store in a fixed order. The subclass's select query and default
 * criteria seed a data adapter, search criteria are added only for search requests, and
 * finalizeSelectQuery may still adjust things. Only then are the adapter's criteria, the sort and
 * the page range put on the query. The page's rows are flattened into JSON, passed through
 * customizeSearchResults and set as ROWS, with TOTAL_COUNT taken from the adapter.
 */
package com.calvodex.ads.fw.common.table.model;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A table read from the store: its select query, default criteria, search (when the request is a
 * search), sort and page (STARTFROM from 1, LIMIT); the rows are keyed Table_COLUMN.
 */
public abstract class ClientTableDBModel extends ClientTableModel
{
	public abstract SelectQuery getDefaultSelectQuery();

	protected abstract Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode;

	protected abstract SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode;

	protected abstract void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, SearchType searchType);

	/** Called once the rows are counted, before the page is read. */
	public abstract void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder);

	/** The page's rows as the response gives them. */
	public abstract JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode;

	@Override
	public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode
	{
		ClientTableDBRequestHandler tableRequestHandler = new ClientTableDBRequestHandler(requestJSON);
		SelectQuery query = getDefaultSelectQuery();
		ClientTableDBDataAdapter dataAdapter = new ClientTableDBDataAdapter(query);
		dataAdapter.addCriteria(getDefaultCriteria(requestHandler, tableRequestHandler));
		// IS_SEARCH_REQUEST comes from TableAPI and is true whenever a search parameter was sent;
		// CONTAINS is the only search type.
		if (tableRequestHandler.getOptBoolean("IS_SEARCH_REQUEST")) {
			addSearchCriteria(requestHandler, tableRequestHandler, dataAdapter, SearchType.CONTAINS);
		}
		try {
			dataAdapter.getTotalCount();
			finalizeSelectQuery(requestHandler, tableRequestHandler, dataAdapter, responseBuilder);
			// The criteria reach the query only here, after finalizeSelectQuery, so any criteria
			// it adds through the adapter also apply to the page.
			query.setCriteria(dataAdapter.getCriteria());
			query.addSortColumn(getDefaultSortColumn(requestHandler, tableRequestHandler));
			// The defaults give the first 25 rows; STARTFROM=26 with LIMIT=25 asks for rows 26 to
			// 50.
			query.setRange(tableRequestHandler.getOptInt("STARTFROM", 1), tableRequestHandler.getOptInt("LIMIT", 25));
			String tableName = query.getTable().getTableName();
			JSONArray rows = new JSONArray();
			// Only rows of the query's base table are read from the result.
			Iterator iterator = CommonUtil.getPersistence().get(query).getRows(tableName);
			while (iterator.hasNext()) {
				JSONObject row = new JSONObject();
				for (Map.Entry<String, Object> value : ((Row) iterator.next()).getValues().entrySet()) {
					// Null values are left out, so such a column is absent from the row JSON
					// rather than null; a STATUS column of ADSExportDetails becomes the key
					// ADSExportDetails_STATUS.
					if (value.getValue() != null) {
						row.put(tableName + "_" + value.getKey(), value.getValue());
					}
				}
				rows.put(row);
			}
			responseBuilder.setResponse(customizeSearchResults(requestHandler, tableRequestHandler, rows));
			// The count uses the same criteria as the page but covers every matching row, not just
			// this page.
			responseBuilder.setTotalCount(dataAdapter.getTotalCount());
		} catch (DataAccessException e) {
			// Wrapped as an IOException, which TableAPI.getTableData treats as a general failure
			// and answers with 7429.
			throw new IOException("The rows of the table can not be read", e);
		}
	}
}
