/*
 * Wraps DataAccess as the Persistence the other helpers share, adding a notification step after
 * every write. Each write method first captures what it will change, then writes, then calls
 * notify. It captures either a clone of the DataObject or the rows a delete will remove. notify
 * drops the cache entries of the written tables and passes changed and deleted rows to
 * LuceneIndexUtil. Reads pass straight through without notifying. The single instance keeps no
 * state besides its logger.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

/**
 * The product's way to the database: reads queries into DataObjects and writes them back. Each
 * write is one transaction, or part of the thread's transaction when one is active. Writes notify:
 * the cache entries built from the written tables are dropped, and the records of the search
 * modules among the written rows are queued for indexing (LuceneIndexUtil).
 */
public final class DataAccessUtil implements Persistence
{
	private static final Logger LOGGER = Logger.getLogger(DataAccessUtil.class.getName());
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	private DataAccessUtil()
	{
	}

	public static DataAccessUtil getInstance()
	{
		return INSTANCE;
	}

	/** An empty DataObject to add rows to. */
	public DataObject constructDataObject()
	{
		return new WritableDataObject();
	}

	/**
	 * Query reads pass through and notify nothing.
	 */
	@Override
	public DataObject get(SelectQuery query) throws DataAccessException
	{
		return DataAccess.get(query);
	}

	/** Every column of the table's rows matching the criteria (every row when it is null). */
	@Override
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccess.get(tableName, criteria);
	}

	/** Writes all pending changes of the DataObject and returns it, generated keys filled in. */
	@Override
	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		// The clone is taken before the write so that notifyWrite sees the pending operations as
		// they stood before DataAccess.add ran.
		DataObject changes = (DataObject) dataObject.clone();
		DataObject written = DataAccess.add(dataObject);
		// Notification follows only a write that returned; if DataAccess.add throws, caches and
		// index are left untouched.
		notifyWrite(changes);
		return written;
	}

	/** Writes all pending changes of the DataObject and returns it. */
	@Override
	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		DataObject changes = (DataObject) dataObject.clone();
		DataObject written = DataAccess.update(dataObject);
		notifyWrite(changes);
		return written;
	}

	/** Runs the update; returns the number of rows changed. */
	public int update(UpdateQuery query) throws DataAccessException
	{
		int count = DataAccess.update(query);
		// An update query gives no rows, so only the table's cache entries are dropped. Changes
		// are null and the deleted list is empty, so notify returns before indexing.
		notify(List.of(query.getTableName()), null, List.of());
		return count;
	}

	/** Deletes the rows matching the criteria; returns how many. */
	@Override
	public int delete(Criteria criteria) throws DataAccessException
	{
		// The table is taken from the leftmost leaf of the criteria tree. For A.and(B) the left
		// side is followed down to A, and A's column table alias names the table. Criteria that
		// mix tables are read as the table of their first condition.
		Criteria leaf = criteria;
		while (leaf.getLeftCriteria() != null) {
			leaf = leaf.getLeftCriteria();
		}
		String tableName = leaf.getColumn().getTableAlias();
		// The rows are read before the delete because afterwards they can no longer be fetched to
		// remove them from the index.
		List<Row> deleted = rows(DataAccess.get(tableName, criteria), tableName);
		int count = DataAccess.delete(criteria);
		notify(List.of(tableName), null, deleted);
		return count;
	}

	/** Deletes the row; returns how many rows were deleted. */
	public int delete(Row row) throws DataAccessException
	{
		int count = DataAccess.delete(row);
		// The original table name of the row, not an alias, selects the cache entries to drop.
		notify(List.of(row.getOriginalTableName()), null, List.of(row));
		return count;
	}

	/** Runs the delete; returns how many rows were deleted. */
	public int delete(DeleteQuery query) throws DataAccessException
	{
		// A select built from the delete's table, joins and criteria finds the same rows the
		// delete will remove, so they can be handed to the index afterwards.
		SelectQuery select = new SelectQueryImpl(Table.getTable(query.getTableName()));
		select.addSelectColumn(Column.getColumn(query.getTableName(), "*"));
		query.getJoins().forEach(select::addJoin);
		select.setCriteria(query.getCriteria());
		List<Row> deleted = rows(DataAccess.get(select), query.getTableName());
		int count = DeleteUtil.executeDelete(query);
		notify(List.of(query.getTableName()), null, deleted);
		return count;
	}

	/**
	 * Copies the DataObject's rows of one table into a list, in iteration order; rows of joined
	 * tables are left out.
	 */
	private static List<Row> rows(DataObject dataObject, String tableName)
	{
		List<Row> rows = new ArrayList<>();
		dataObject.getRows(tableName).forEachRemaining(rows::add);
		return rows;
	}

	/** Notifies the write of a DataObject's pending changes (a copy taken before the write). */
	private static void notifyWrite(DataObject changes)
	{
		Set<String> tables = new LinkedHashSet<>();
		List<Row> deleted = new ArrayList<>();
		// Every changed row marks its table for cache removal. Rows with operation index 3 are the
		// ones this code collects as deletions and passes on separately from the changes.
		for (Row row : changes.getOperations()) {
			tables.add(row.getOriginalTableName());
			if (row.getOperationIndex() == 3) {
				deleted.add(row);
			}
		}
		notify(tables, changes, deleted);
	}

	/** Tells the caches and the search index of a write; a failure to queue is logged and the write stays. */
	private static void notify(Collection<String> tables, DataObject changes, List<Row> deleted)
	{
		// Cache removal runs first and outside the try, so a failure there reaches the caller
		// after the database write has already happened.
		CacheUtil.removeEntriesOfTables(tables);
		try {
			// Nothing to index, as after an UpdateQuery or a delete that matched no rows.
			if ((changes == null || changes.isEmpty()) && deleted.isEmpty()) {
				return;
			}
			LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
			if (changes != null && !changes.isEmpty()) {
				luceneIndexUtil.addToIndexRecord(changes);
			}
			for (Row row : deleted) {
				luceneIndexUtil.deleteFromIndexRecord(row);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The written records were not queued for indexing", e);
		}
	}

	/** Sets the rows to return, keeping the query's sort columns. */
	public static void setRangeWithSort(SelectQuery query, Range range)
	{
		query.setRange(range);
	}

	/** Sets the rows to return and replaces the query's sort columns by the given ones. */
	public static void setRangeWithSort(SelectQuery query, Range range, SortColumn[] sortColumns)
	{
		query.setRange(range);
		List<SortColumn> querySortColumns = query.getSortColumns();
		// The list from getSortColumns is cleared and refilled; an empty array leaves it with no
		// sort columns.
		querySortColumns.clear();
		querySortColumns.addAll(Arrays.asList(sortColumns));
	}
}
