// Stand-in for the maker's persistence framework (not served): one row of a table, its values by column name.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public boolean hasColumn(String columnName) {
        return values.containsKey(columnName);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** The value of the table's key column, the first column of its schema. */
    public Object getKey() {
        String keyColumn = Persistence.getKeyColumn(tableName);
        return keyColumn == null ? null : values.get(keyColumn);
    }

    Row copy() {
        Row row = new Row(tableName);
        row.values.putAll(values);
        return row;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
