// Stand-in for the maker's persistence framework (not served): an in-memory store of tables, loaded from JSON data
// files of the form {"Table": {"COLUMNS": ["KEY_COL", ...], "ROWS": [[...], ...]}}; the first column is the key.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every static method shares one map and locks on that map, apart from the private store helper.
 * Both loadData and update write through store, which fills in null for each column the row lacks
 * and raises lastKey to any numeric key. It then replaces the row whose key is equal, or adds the
 * row if none matches. The get methods return copies of the stored rows. The SelectQuery form
 * filters, then sorts numbers as doubles and text case-insensitively, with nulls first. It then
 * keeps the rows from a 1-based start index, and a count below 1 keeps all the rest.
 */
public class Persistence {
    private static final Persistence INSTANCE = new Persistence();
    private static final Map<String, TableData> STORE = new HashMap<>();

    private static class TableData {
        final List<String> columns = new ArrayList<>();
        final List<Row> rows = new ArrayList<>();
        long lastKey;
    }

    public static Persistence getInstance() {
        return INSTANCE;
    }

    /** Adds the tables and rows of a data file; a row whose key is already stored replaces that row. */
    public static void loadData(InputStream in) throws IOException {
        JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        synchronized (STORE) {
            for (String tableName : data.keySet()) {
                JSONObject table = data.getJSONObject(tableName);
                TableData tableData = STORE.computeIfAbsent(tableName, k -> new TableData());
                JSONArray columns = table.getJSONArray("COLUMNS");
                for (int i = 0; i < columns.length(); i++) {
                    if (!tableData.columns.contains(columns.getString(i))) {
                        tableData.columns.add(columns.getString(i));
                    }
                }
                JSONArray rows = table.optJSONArray("ROWS", new JSONArray());
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray values = rows.getJSONArray(i);
                    Row row = new Row(tableName);
                    for (int j = 0; j < columns.length(); j++) {
                        row.set(columns.getString(j), toValue(values.opt(j)));
                    }
                    store(tableName, row);
                }
            }
        }
    }

    private static Object toValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof java.math.BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof java.math.BigDecimal) {
            return ((Number) value).doubleValue();
        }
        return value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value;
    }

    public static String getKeyColumn(String tableName) {
        synchronized (STORE) {
            TableData tableData = STORE.get(tableName);
            return tableData == null || tableData.columns.isEmpty() ? null : tableData.columns.get(0);
        }
    }

    public static List<String> getColumns(String tableName) {
        synchronized (STORE) {
            TableData tableData = STORE.get(tableName);
            return tableData == null ? new ArrayList<>() : new ArrayList<>(tableData.columns);
        }
    }

    static Long nextKey(String tableName) {
        synchronized (STORE) {
            TableData tableData = STORE.get(tableName);
            return ++tableData.lastKey;
        }
    }

    private static void store(String tableName, Row row) {
        TableData tableData = STORE.get(tableName);
        Row stored = new Row(tableName);
        for (String column : tableData.columns) {
            stored.set(column, null);
        }
        stored.getValues().putAll(row.getValues());
        Object key = stored.getKey();
        if (key instanceof Number) {
            tableData.lastKey = Math.max(tableData.lastKey, ((Number) key).longValue());
        }
        for (int i = 0; i < tableData.rows.size(); i++) {
            if (Criteria.isEqual(tableData.rows.get(i).getKey(), key, true)) {
                tableData.rows.set(i, stored);
                return;
            }
        }
        tableData.rows.add(stored);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        DataObject dataObject = new DataObject();
        synchronized (STORE) {
            TableData tableData = STORE.get(tableName);
            dataObject.getRows(tableName);
            if (tableData != null) {
                for (Row row : tableData.rows) {
                    if (criteria == null || criteria.matches(row)) {
                        dataObject.addLoadedRow(row.copy());
                    }
                }
            }
        }
        return dataObject;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        String tableName = query.getTable().getTableName();
        DataObject all = get(tableName, query.getCriteria());
        List<Row> rows = new ArrayList<>();
        all.getRows(tableName).forEachRemaining(row -> rows.add((Row) row));
        Comparator<Row> order = null;
        for (SortColumn sortColumn : query.getSortColumns()) {
            Comparator<Row> next = Comparator.comparing(row -> sortKey(row.get(sortColumn.getColumn().getColumnName())),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            next = sortColumn.isAscending() ? next : next.reversed();
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            rows.sort(order);
        }
        int from = Math.min(Math.max(query.getStartIndex() - 1, 0), rows.size());
        int to = query.getCount() < 1 ? rows.size() : Math.min(from + query.getCount(), rows.size());
        DataObject dataObject = new DataObject();
        dataObject.getRows(tableName);
        for (Row row : rows.subList(from, to)) {
            dataObject.addLoadedRow(row);
        }
        return dataObject;
    }

    private static Comparable sortKey(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? (Comparable) ((Number) value).doubleValue() : value.toString().toLowerCase();
    }

    /** Writes the added, changed and deleted rows of the data object to the store. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        synchronized (STORE) {
            for (Row row : dataObject.deletedRows) {
                TableData tableData = STORE.get(row.getTableName());
                if (tableData != null) {
                    tableData.rows.removeIf(stored -> Criteria.isEqual(stored.getKey(), row.getKey(), true));
                }
            }
            List<Row> written = new ArrayList<>(dataObject.addedRows);
            written.addAll(dataObject.updatedRows);
            for (Row row : written) {
                if (!STORE.containsKey(row.getTableName())) {
                    throw new DataAccessException("Unknown table " + row.getTableName());
                }
                store(row.getTableName(), row);
            }
        }
        dataObject.clearChanges();
        return dataObject;
    }
}
