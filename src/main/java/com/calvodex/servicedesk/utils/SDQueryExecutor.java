/*
 * Runs SQL on a connection from RelationalAPI. execUpdate sends a raw statement and answers its
 * update count; execQuery runs a SelectQuery and lets a caller-supplied transformer turn the open
 * DataSet into any result type. Both close what they open before returning, on success or failure.
 */
package com.calvodex.servicedesk.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

/**
 * Runs plain SQL statements and select queries on the program's database (in the thread's
 * transaction while one is active).
 */
public final class SDQueryExecutor
{
	/** Reads the rows of a select query into a result. */
	public interface SDDataSetTransformer<T>
	{
		T transform(DataSet dataSet) throws SQLException;
	}

	private SDQueryExecutor()
	{
	}

	public static int execUpdate(String sql) throws SQLException
	{
		// Zero means no time limit, because the overload below skips setQueryTimeout for it.
		return execUpdate(sql, 0);
	}

	/** Runs the statement with a time limit in seconds (none when 0 or less); answers the rows changed. */
	public static int execUpdate(String sql, int timeoutSeconds) throws SQLException
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			// Only positive limits are set; JDBC rejects a negative timeout with an SQLException,
			// and 0 would equal the default of no limit.
			if (timeoutSeconds > 0) {
				statement.setQueryTimeout(timeoutSeconds);
			}
			return statement.executeUpdate(sql);
		}
	}

	public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws SQLException
	{
		// Resources close in reverse order, the DataSet before the connection, once transform
		// returns, so the transformer must read everything it needs inside transform.
		try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {
			return transformer.transform(dataSet);
		}
	}
}
