package com.calvodex.sdpod.v3api.utils;

import java.sql.Connection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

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
		try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {
			return dataSet.next() ? ((Number) dataSet.getValue(column)).longValue() : 0;
		}
	}
}
