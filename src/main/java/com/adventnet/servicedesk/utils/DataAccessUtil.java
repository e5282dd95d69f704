package com.adventnet.servicedesk.utils;

import java.util.Arrays;
import java.util.List;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * The product's way to the database: reads queries into DataObjects and writes them back. Each
 * write is one transaction, or part of the thread's transaction when one is active.
 */
public final class DataAccessUtil implements Persistence
{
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
		return DataAccess.add(dataObject);
	}

	/** Writes all pending changes of the DataObject and returns it. */
	@Override
	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.update(dataObject);
	}

	/** Runs the update; returns the number of rows changed. */
	public int update(UpdateQuery query) throws DataAccessException
	{
		return DataAccess.update(query);
	}

	/** Deletes the rows matching the criteria; returns how many. */
	@Override
	public int delete(Criteria criteria) throws DataAccessException
	{
		return DataAccess.delete(criteria);
	}

	/** Deletes the row; returns how many rows were deleted. */
	public int delete(Row row) throws DataAccessException
	{
		return DataAccess.delete(row);
	}

	/** Runs the delete; returns how many rows were deleted. */
	public int delete(DeleteQuery query) throws DataAccessException
	{
		return DeleteUtil.executeDelete(query);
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
		querySortColumns.clear();
		querySortColumns.addAll(Arrays.asList(sortColumns));
	}
}
