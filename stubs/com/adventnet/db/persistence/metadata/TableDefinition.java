package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the framework's persistence layer (table metadata), written from how this code
 * base calls it: a table's columns, primary key and foreign keys. Column names are looked up
 * ignoring case.
 */
public class TableDefinition
{
	private final String tableName;
	private final List<ColumnDefinition> columnList;
	private final PrimaryKeyDefinition primaryKey;
	private final List<ForeignKeyDefinition> foreignKeyList;

	public TableDefinition(String tableName, List<ColumnDefinition> columnList, PrimaryKeyDefinition primaryKey,
			List<ForeignKeyDefinition> foreignKeyList)
	{
		this.tableName = tableName;
		this.columnList = Collections.unmodifiableList(new ArrayList<>(columnList));
		this.primaryKey = primaryKey != null ? primaryKey : new PrimaryKeyDefinition(new ArrayList<>());
		this.foreignKeyList = Collections.unmodifiableList(new ArrayList<>(foreignKeyList));
	}

	public String getTableName()
	{
		return tableName;
	}

	public List<ColumnDefinition> getColumnList()
	{
		return columnList;
	}

	public List<String> getColumnNames()
	{
		List<String> names = new ArrayList<>();
		for (ColumnDefinition column : columnList) {
			names.add(column.getColumnName());
		}
		return names;
	}

	/** The column of that name (any case), or null. */
	public ColumnDefinition getColumnDefinitionByName(String columnName)
	{
		for (ColumnDefinition column : columnList) {
			if (column.getColumnName().equalsIgnoreCase(columnName)) {
				return column;
			}
		}
		return null;
	}

	public PrimaryKeyDefinition getPrimaryKey()
	{
		return primaryKey;
	}

	/** The foreign keys this table declares. */
	public List<ForeignKeyDefinition> getForeignKeyList()
	{
		return foreignKeyList;
	}

	@Override
	public String toString()
	{
		return tableName + columnList + " " + primaryKey + " " + foreignKeyList;
	}
}
