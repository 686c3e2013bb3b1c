package com.calvodex.ads.fw.common.table.constants;

/**
 * How a table request searches: the search text is contained in the searched columns.
 */
public enum SearchType
{
	CONTAINS
}
