/*
 * Builds a table's column definitions as JSON. getColumns reads the ADSTableColumns rows whose
 * TABLE_NAME equals the identifier's table name and hands them to getColumnDefinition, which turns
 * each row into one JSON object keyed by column name; a subclass can override that method to build
 * the definitions its own way.
 */
package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The columns of a table: by default its rows of ADSTableColumns; a table with its own structure
 * class overrides getColumnDefinition.
 */
public class ClientTableStructureProviderImpl
{
	public JSONArray getColumns(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode, DataAccessException
	{
		DataObject columns = CommonUtil.getPersistence().get("ADSTableColumns", new Criteria(Column.getColumn("ADSTableColumns", "TABLE_NAME"), tableIdentifier.getTableName(), QueryConstants.EQUAL));
		return getColumnDefinition(tableIdentifier, columns);
	}

	protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode
	{
		JSONArray columns = new JSONArray();
		// No matching rows give an empty array.
		Iterator rows = dataObject.getRows("ADSTableColumns");
		while (rows.hasNext()) {
			JSONObject column = new JSONObject();
			for (Map.Entry<String, Object> value : ((Row) rows.next()).getValues().entrySet()) {
				// JSONObject.put with a null value would drop the key, so NULL keeps every column
				// present; e.g. a row with WIDTH null gives {"WIDTH":null} rather than no WIDTH
				// key.
				column.put(value.getKey(), value.getValue() == null ? JSONObject.NULL : value.getValue());
			}
			columns.put(column);
		}
		return columns;
	}
}
