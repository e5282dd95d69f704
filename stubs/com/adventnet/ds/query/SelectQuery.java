package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: a SELECT over a base table and its joins. The list getters but getTableList return
 * the query's own lists, so changing such a list changes the query.
 */
public interface SelectQuery extends Query
{
	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	List<Join> getJoins();

	/** The base table followed by each joined table, in join order. */
	List<Table> getTableList();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void addSortColumns(List<SortColumn> sortColumns);

	List<SortColumn> getSortColumns();

	void addGroupByColumn(Column column);

	void addGroupByColumns(List<Column> columns);

	List<Column> getGroupByColumns();

	void setRange(Range range);

	Range getRange();
}
