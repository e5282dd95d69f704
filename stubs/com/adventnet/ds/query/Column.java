package com.adventnet.ds.query;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: a column of a table (named by the table's alias in the query, which is the table name
 * unless a join gives another alias). The column name "*" stands for every column of the table.
 * count(), maximum() and summation() give a copy wrapped in that aggregate, distinct() a copy
 * selected DISTINCT.
 */
public class Column
{
	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private String function;
	private boolean distinct;

	public Column(String tableAlias, String columnName)
	{
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias)
	{
		return new Column(tableAlias, columnName, columnAlias);
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public void setTableAlias(String tableAlias)
	{
		this.tableAlias = tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	/** COUNT of this column. */
	public Column count()
	{
		return withFunction("COUNT");
	}

	/** MAX of this column. */
	public Column maximum()
	{
		return withFunction("MAX");
	}

	/** SUM of this column. */
	public Column summation()
	{
		return withFunction("SUM");
	}

	/** This column with duplicate rows removed (SELECT DISTINCT). */
	public Column distinct()
	{
		Column copy = new Column(tableAlias, columnName, columnAlias);
		copy.function = function;
		copy.distinct = true;
		return copy;
	}

	/** The aggregate applied (COUNT, MAX or SUM), or null. */
	public String getFunction()
	{
		return function;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	private Column withFunction(String name)
	{
		Column copy = new Column(tableAlias, columnName, columnAlias);
		copy.function = name;
		copy.distinct = distinct;
		return copy;
	}

	@Override
	public String toString()
	{
		String name = tableAlias + "." + columnName;
		if (function != null) {
			name = function + "(" + name + ")";
		}
		return columnAlias != null ? name + " AS " + columnAlias : name;
	}
}
