package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil
{
	private static final Logger LOGGER = Logger.getLogger(JSONUtil.class.getName());

	/** The first row of the table that matches, or an empty object when none does or the read fails. */
	public static JSONObject getTableFirstRowASJSON(String tableName, Criteria criteria)
	{
		JSONArray rows = getTableDataAsJSON(tableName, criteria);
		return rows.isEmpty() ? new JSONObject() : rows.getJSONObject(0);
	}

	/** The rows of the table that match, or none when the read fails. */
	public static JSONArray getTableDataAsJSON(String tableName, Criteria criteria)
	{
		JSONArray rows = new JSONArray();
		try {
			Iterator iterator = CommonUtil.getPersistence().get(tableName, criteria).getRows(tableName);
			while (iterator.hasNext()) {
				rows.put(rowToJSON((Row) iterator.next()));
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while reading " + tableName, e);
		}
		return rows;
	}

	private static JSONObject rowToJSON(Row row)
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
			json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
		}
		return json;
	}

	public static boolean hasObject(JSONArray array, Object value)
	{
		for (int i = 0; i < array.length(); i++) {
			Object each = array.get(i);
			if (each.equals(value) || (each instanceof Number && value instanceof Number
					&& ((Number) each).longValue() == ((Number) value).longValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies every key of from into into, replacing the values there; with deepMerge a nested
	 * object is merged key by key instead of being replaced whole.
	 */
	public static JSONObject mergeJSON(JSONObject from, JSONObject into, boolean deepMerge)
	{
		for (String key : from.keySet()) {
			Object value = from.get(key);
			if (deepMerge && value instanceof JSONObject && into.optJSONObject(key) != null) {
				mergeJSON((JSONObject) value, into.getJSONObject(key), true);
			} else {
				into.put(key, value);
			}
		}
		return into;
	}
}
