/*
 * Builds a run-time table one DDL call at a time through MetaDataUtil. createDynamicTable makes
 * the table with only its key column, and the other methods then add each further column, foreign
 * key and index separately. The table must exist before any of them runs, and a column must exist
 * before a key or index names it.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.Arrays;
import java.util.List;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/**
 * Tables made at run time (the monthly user-audit tables): the table with its generated key, its
 * columns, foreign keys and indexes, through the persistence layer's DDL.
 */
public final class DynamicMetaDataUtil
{
	private DynamicMetaDataUtil()
	{
	}

	/**
	 * Creates the table with only its primary key column, a generated BIGINT. The description, the
	 * flag and the module are not kept: the database holds no more than the table.
	 */
	public static void createDynamicTable(String tableName, String description, String pkColumnName, Boolean flag, String moduleName) throws Exception
	{
		ColumnDefinition key = new ColumnDefinition(pkColumnName, "BIGINT", 0, false, true);
		MetaDataUtil.createTable(new TableDefinition(tableName, Arrays.asList(key), new PrimaryKeyDefinition(Arrays.asList(pkColumnName)), List.of()));
	}

	/** Adds the column: a data type such as BIGINT, CHAR (size -1: unbounded) or BOOLEAN. A default value is not supported. */
	public static void addDynamicColumn(String tableName, String columnName, String dataType, int size, Object defaultValue, boolean nullable) throws Exception
	{
		// The check comes before any DDL, so a rejected call leaves the table unchanged.
		if (defaultValue != null) {
			throw new IllegalArgumentException("Default values are not supported: " + tableName + "." + columnName);
		}
		// Only CHAR keeps the given size and every other type gets 0. For example, ("BIGINT", 10)
		// passes 0 while ("CHAR", 250) passes 250.
		MetaDataUtil.addColumn(tableName, new ColumnDefinition(columnName, dataType, "CHAR".equalsIgnoreCase(dataType) ? size : 0, nullable, false));
	}

	/** Adds a foreign key from the column to the referenced table's column; constraint 1 deletes the row with the row it refers to. */
	public static void addForeignKey(String tableName, String referencedTableName, String columnName, String referencedColumnName, int constraint) throws Exception
	{
		// The constraint's name is built from table and column, so table T and column C give
		// T_C_FK, and a second key on the same column would reuse that name. Any constraint value
		// other than 1 passes false.
		MetaDataUtil.addForeignKey(new ForeignKeyDefinition(tableName + "_" + columnName + "_FK", tableName, Arrays.asList(columnName), referencedTableName,
				Arrays.asList(referencedColumnName), constraint == 1));
	}

	/** Indexes the column (index name: table_column_IDX). */
	public static void addIndexColumn(String tableName, String columnName) throws Exception
	{
		// For table T and column C the index is named T_C_IDX, so indexing one column twice
		// repeats the name.
		MetaDataUtil.createIndex(tableName, tableName + "_" + columnName + "_IDX", Arrays.asList(columnName));
	}

	/** Indexes the columns together, under the given name. */
	public static void addCompositeIndex(String tableName, List<String> columnNames, String indexName) throws Exception
	{
		// The columns are indexed in the order the list gives them.
		MetaDataUtil.createIndex(tableName, indexName, columnNames);
	}
}
