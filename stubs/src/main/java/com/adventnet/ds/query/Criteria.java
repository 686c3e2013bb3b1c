// Stand-in for the maker's persistence framework (not served): a condition on rows, with the comparators the code uses.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final boolean isAnd;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.isAnd = false;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, false);
    }

    public Column getColumn() {
        return column;
    }

    public boolean matches(Row row) {
        if (left != null) {
            return isAnd ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        return matchesSelf(row);
    }

    private boolean matchesSelf(Row row) {
        if (column.getTableAlias() != null && !column.getTableAlias().equals(row.getTableName())) {
            return false;
        }
        Object actual = row.get(column.getColumnName());
        switch (comparator) {
            case QueryConstants.EQUAL:
                return value == null ? actual == null : isEqual(actual, value, caseSensitive);
            case QueryConstants.IN:
                for (Object each : toList(value)) {
                    if (isEqual(actual, each, caseSensitive)) {
                        return true;
                    }
                }
                return false;
            case QueryConstants.CONTAINS:
                if (actual == null || value == null) {
                    return false;
                }
                String text = String.valueOf(actual);
                String part = String.valueOf(value);
                return caseSensitive ? text.contains(part) : text.toLowerCase().contains(part.toLowerCase());
            default:
                throw new IllegalArgumentException("Comparator not supported: " + comparator);
        }
    }

    public static boolean isEqual(Object actual, Object expected, boolean caseSensitive) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Boolean && expected instanceof Number) {
            actual = (Boolean) actual ? 1 : 0;
        } else if (expected instanceof Boolean && actual instanceof Number) {
            expected = (Boolean) expected ? 1 : 0;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return ((Number) actual).doubleValue() == ((Number) expected).doubleValue();
        }
        String a = String.valueOf(actual);
        String b = String.valueOf(expected);
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof JSONArray) {
            list.addAll(((JSONArray) value).toList());
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
