// Stand-in for the maker's persistence framework (not served): a copy of rows of the in-memory store; its changes
// reach the store through Persistence.update.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Row> addedRows = new ArrayList<>();
    final List<Row> updatedRows = new ArrayList<>();
    final List<Row> deletedRows = new ArrayList<>();

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public List<String> getTableNames() {
        return new ArrayList<>(tables.keySet());
    }

    public int size(String tableName) {
        return rowsOf(tableName).size();
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<>(rowsOf(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        List<Row> rows = new ArrayList<>();
        for (Row row : rowsOf(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                rows.add(row);
            }
        }
        return rows.iterator();
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = rowsOf(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator rows = getRows(tableName, criteria);
        return rows.hasNext() ? (Row) rows.next() : null;
    }

    /** The first row of the table that is a child or the parent of the given row. */
    public Row getRow(String tableName, Row row) {
        if (row == null) {
            return null;
        }
        for (Row candidate : rowsOf(tableName)) {
            if (candidate != row && (isChild(candidate, row) || isChild(row, candidate))) {
                return candidate;
            }
        }
        return null;
    }

    /** The row, its descendants in the given tables and the parents of all of them. */
    public DataObject getDataObject(List tableNames, Row row) {
        Set<Row> found = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Row> ordered = new ArrayList<>();
        found.add(row);
        ordered.add(row);
        for (int i = 0; i < ordered.size(); i++) {
            Row parent = ordered.get(i);
            for (Object tableName : tableNames) {
                for (Row candidate : rowsOf((String) tableName)) {
                    if (!found.contains(candidate) && isChild(candidate, parent)) {
                        found.add(candidate);
                        ordered.add(candidate);
                    }
                }
            }
        }
        for (Row child : new ArrayList<>(ordered)) {
            for (Object tableName : tableNames) {
                for (Row candidate : rowsOf((String) tableName)) {
                    if (!found.contains(candidate) && isChild(child, candidate)) {
                        found.add(candidate);
                        ordered.add(candidate);
                    }
                }
            }
        }
        DataObject result = new DataObject();
        for (Object tableName : tableNames) {
            result.tables.put((String) tableName, new ArrayList<>());
        }
        for (Row each : ordered) {
            result.tables.computeIfAbsent(each.getTableName(), k -> new ArrayList<>()).add(each);
        }
        return result;
    }

    public void addRow(Row row) throws DataAccessException {
        String keyColumn = Persistence.getKeyColumn(row.getTableName());
        if (keyColumn == null) {
            throw new DataAccessException("Unknown table " + row.getTableName());
        }
        if (row.get(keyColumn) == null) {
            row.set(keyColumn, Persistence.nextKey(row.getTableName()));
        }
        rowsOf(row.getTableName()).add(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) throws DataAccessException {
        List<Row> rows = rowsOf(row.getTableName());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row || Criteria.isEqual(rows.get(i).getKey(), row.getKey(), true)) {
                rows.set(i, row);
                if (!addedRows.contains(row)) {
                    updatedRows.add(row);
                }
                return;
            }
        }
        addRow(row);
    }

    public void deleteRows(String tableName, Criteria criteria) {
        Iterator<Row> rows = rowsOf(tableName).iterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            if (criteria == null || criteria.matches(row)) {
                rows.remove();
                if (!addedRows.remove(row)) {
                    deletedRows.add(row);
                }
                updatedRows.remove(row);
            }
        }
    }

    public void deleteRow(Row row) {
        deleteRows(row.getTableName(), new KeyCriteria(row));
    }

    /** Adds the rows of another data object, as read, not as changes. */
    public void merge(DataObject other) {
        for (Map.Entry<String, List<Row>> table : other.tables.entrySet()) {
            List<Row> rows = rowsOf(table.getKey());
            for (Row row : table.getValue()) {
                if (!rows.contains(row)) {
                    rows.add(row);
                }
            }
        }
    }

    void addLoadedRow(Row row) {
        rowsOf(row.getTableName()).add(row);
    }

    void clearChanges() {
        addedRows.clear();
        updatedRows.clear();
        deletedRows.clear();
    }

    private List<Row> rowsOf(String tableName) {
        return tables.computeIfAbsent(tableName, k -> new ArrayList<>());
    }

    /** A row is a child of another when it holds the other's key column with the same value. */
    static boolean isChild(Row child, Row parent) {
        String keyColumn = Persistence.getKeyColumn(parent.getTableName());
        if (keyColumn == null || child.getTableName().equals(parent.getTableName()) || !child.hasColumn(keyColumn)) {
            return false;
        }
        Object value = child.get(keyColumn);
        return value != null && Criteria.isEqual(value, parent.get(keyColumn), true);
    }

    private static class KeyCriteria extends Criteria {
        private final Row row;

        KeyCriteria(Row row) {
            super(null, null, 0);
            this.row = row;
        }

        @Override
        public boolean matches(Row other) {
            return other == row || Criteria.isEqual(other.getKey(), row.getKey(), true);
        }
    }
}
