package com.adventnet.persistence;

import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Criteria;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it: rows
 * of one or more tables, as read by a query, together with the changes made to them (rows added,
 * updated, deleted) that DataAccess.add/update write back. Table and column names are
 * case-insensitive. A Criteria given here is evaluated in memory on the rows held; a related row
 * is found through the query's join columns, or else the tables' foreign keys.
 */
public interface DataObject
{
	boolean containsTable(String tableName);

	/** True when no table has a row. */
	boolean isEmpty();

	/** The tables that have rows, in the order first added. */
	List<String> getTableNames();

	int size(String tableName);

	Iterator<Row> getRows(String tableName);

	Iterator<Row> getRows(String tableName, Criteria criteria);

	/** Rows of the table related to the given row (of another table). */
	Iterator<Row> getRows(String tableName, Row relatedRow);

	/** The first row of the table, or null. */
	Row getRow(String tableName);

	/** The first row of the table matching the criteria (any row when it is null), or null. */
	Row getRow(String tableName, Criteria criteria);

	/** The first row of the table related to the given row, or null. */
	Row getRow(String tableName, Row relatedRow);

	Row getFirstRow(String tableName);

	Row getLastRow(String tableName);

	/** A row of the same table whose values equal every value set in the given row, or null. */
	Row findRow(Row row);

	/** The column's value in the table's first row, or null when there is none. */
	Object getFirstValue(String tableName, String columnName);

	/** The column's value in the first row matching the criteria, or null when there is none. */
	Object getValue(String tableName, String columnName, Criteria criteria);

	/** A DataObject of the table's rows matching the criteria (the same Row objects). */
	DataObject getDataObject(String tableName, Criteria criteria);

	/** Adds a new row, to be inserted. */
	void addRow(Row row);

	/** Marks a row as changed, to be updated. */
	void updateRow(Row row);

	/** Removes a row, to be deleted. */
	void deleteRow(Row row);

	void deleteRows(String tableName, Criteria criteria);

	/** Sets the column in every row of the table and marks the rows changed. */
	void set(String tableName, String columnName, Object value);

	/** Sets the column in the rows matching the criteria and marks them changed. */
	void set(String tableName, String columnName, Object value, Criteria criteria);

	/** The rows with a pending write, in the order first changed. */
	List<Row> getOperations();

	/** A copy with copies of the rows and their pending writes. */
	Object clone();
}
