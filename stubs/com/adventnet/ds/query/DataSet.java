package com.adventnet.ds.query;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: a forward-only cursor over the result of a select (see RelationalAPI.executeQuery).
 * Column indexes count from 1; a column's name is its alias when it has one. close() releases the
 * statement and result, not the connection.
 */
public class DataSet implements AutoCloseable
{
	private final Statement statement;
	private final ResultSet resultSet;
	private final ResultSetMetaData metaData;

	public DataSet(Statement statement, ResultSet resultSet) throws SQLException
	{
		this.statement = statement;
		this.resultSet = resultSet;
		this.metaData = resultSet.getMetaData();
	}

	public boolean next() throws SQLException
	{
		return resultSet.next();
	}

	public int getColumnCount() throws SQLException
	{
		return metaData.getColumnCount();
	}

	public String getColumnName(int index) throws SQLException
	{
		return metaData.getColumnLabel(index);
	}

	public Object getValue(int index) throws SQLException
	{
		Object value = resultSet.getObject(index);
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			value = clob.getSubString(1, (int) clob.length());
		}
		return value;
	}

	public Object getValue(String columnName) throws SQLException
	{
		return getValue(resultSet.findColumn(columnName));
	}

	public Long getAsLong(String columnName) throws SQLException
	{
		Object value = getValue(columnName);
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
	}

	public String getAsString(int index) throws SQLException
	{
		Object value = getValue(index);
		return value == null ? null : value.toString();
	}

	@Override
	public void close() throws SQLException
	{
		try {
			resultSet.close();
		} finally {
			statement.close();
		}
	}
}
