package com.adventnet.db.persistence.metadata;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the framework's persistence layer (table metadata), written from how this code
 * base calls it: the primary key of a table, its column names in key order.
 */
public class PrimaryKeyDefinition
{
	private final List<String> columnList;

	public PrimaryKeyDefinition(List<String> columnList)
	{
		this.columnList = Collections.unmodifiableList(columnList);
	}

	public List<String> getColumnList()
	{
		return columnList;
	}

	@Override
	public String toString()
	{
		return "PRIMARY KEY " + columnList;
	}
}
