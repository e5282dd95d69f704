/*
 * A singleton that runs a select query and reads one number from its first row. The constructor is
 * protected so that subclasses can be made.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

/**
 * Database helpers of the API framework; the program may give its own (DBUtilitiesOP).
 */
public class DButilities
{
	private static final DButilities INSTANCE = new DButilities();

	protected DButilities()
	{
	}

	public static DButilities getInstance()
	{
		return INSTANCE;
	}

	/** The number in the given column (from 1) of the query's first row, such as a COUNT; 0 when no row. */
	public long executeAndGetCountFromDB(SelectQuery query, int column) throws Exception
	{
		// Only the first row is read and any others are ignored. The value must be a Number: a
		// COUNT of 7, for example, gives 7L.
		return SDQueryExecutor.execQuery(query, dataSet -> dataSet.next() ? ((Number) dataSet.getValue(column)).longValue() : 0L);
	}
}
