package com.adventnet.ds.query;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: an ORDER BY column, ascending or descending.
 */
public class SortColumn
{
	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending)
	{
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending)
	{
		this(Column.getColumn(tableAlias, columnName), ascending);
	}

	public String getTableAlias()
	{
		return column.getTableAlias();
	}

	public Column getColumn()
	{
		return column;
	}

	public boolean isAscending()
	{
		return ascending;
	}

	@Override
	public String toString()
	{
		return column + (ascending ? " ASC" : " DESC");
	}
}
