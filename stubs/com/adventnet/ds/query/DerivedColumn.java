package com.adventnet.ds.query;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: a sub-query used as a column, for example as the value of an IN criteria.
 */
public class DerivedColumn extends Column
{
	private final SelectQuery subQuery;

	public DerivedColumn(String columnName, SelectQuery subQuery)
	{
		super(null, columnName);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery()
	{
		return subQuery;
	}

	@Override
	public String toString()
	{
		return getColumnName() + "(" + subQuery + ")";
	}
}
