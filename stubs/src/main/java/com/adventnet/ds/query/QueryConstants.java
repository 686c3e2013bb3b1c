// Stand-in for the maker's persistence framework (not served): the comparators Criteria knows.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int IN = 8;
    int CONTAINS = 12;
}
