// Stand-in for the maker's persistence framework (not served): a select on one table of the in-memory store.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    Table getTable();

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    /** Pages the result: startIndex counts from 1, as the table requests do; a count below 1 takes all. */
    void setRange(int startIndex, int count);

    int getStartIndex();

    int getCount();
}
