package com.adventnet.ds.query;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: a table named in a query. Names are case-insensitive.
 */
public class Table
{
	private final String tableName;

	public Table(String tableName)
	{
		this.tableName = tableName;
	}

	public static Table getTable(String tableName)
	{
		return new Table(tableName);
	}

	public String getTableName()
	{
		return tableName;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Table && tableName != null && tableName.equalsIgnoreCase(((Table) obj).tableName);
	}

	@Override
	public int hashCode()
	{
		return tableName == null ? 0 : tableName.toUpperCase().hashCode();
	}

	@Override
	public String toString()
	{
		return tableName;
	}
}
