/*
 * Holds a select query's parts as given and returns the live lists, so a caller's changes to a
 * returned list show up in the query.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: the SelectQuery implementation.
 */
public class SelectQueryImpl implements SelectQuery
{
	private final Table baseTable;
	private final ArrayList<Column> selectColumns = new ArrayList<>();
	private final ArrayList<Join> joins = new ArrayList<>();
	private final ArrayList<SortColumn> sortColumns = new ArrayList<>();
	private final ArrayList<Column> groupByColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table baseTable)
	{
		this.baseTable = baseTable;
	}

	@Override
	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	@Override
	public void addSelectColumns(List<Column> columns)
	{
		selectColumns.addAll(columns);
	}

	@Override
	public List<Column> getSelectColumns()
	{
		return selectColumns;
	}

	@Override
	public void addJoin(Join join)
	{
		joins.add(join);
	}

	@Override
	public List<Join> getJoins()
	{
		return joins;
	}

	@Override
	public List<Table> getTableList()
	{
		List<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		for (Join join : joins) {
			// Each join adds a new Table of its referenced name, so aliases are dropped and a
			// table joined twice is listed twice.
			tables.add(new Table(join.getReferencedTableName()));
		}
		return tables;
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria()
	{
		return criteria;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	@Override
	public void addSortColumns(List<SortColumn> sortColumns)
	{
		this.sortColumns.addAll(sortColumns);
	}

	@Override
	public List<SortColumn> getSortColumns()
	{
		return sortColumns;
	}

	@Override
	public void addGroupByColumn(Column column)
	{
		groupByColumns.add(column);
	}

	@Override
	public void addGroupByColumns(List<Column> columns)
	{
		groupByColumns.addAll(columns);
	}

	@Override
	public List<Column> getGroupByColumns()
	{
		return groupByColumns;
	}

	@Override
	public void setRange(Range range)
	{
		this.range = range;
	}

	@Override
	public Range getRange()
	{
		return range;
	}

	@Override
	public String toString()
	{
		return "SELECT " + selectColumns + " FROM " + baseTable + " " + joins + " WHERE " + criteria + " GROUP BY " + groupByColumns
				+ " ORDER BY " + sortColumns + " " + range;
	}
}
