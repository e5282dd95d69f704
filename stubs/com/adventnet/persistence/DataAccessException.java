package com.adventnet.persistence;

import java.sql.SQLException;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it: a
 * database read or write failed. getErrorCode() is the database's own error code (from the
 * SQLException behind it), or -1 when there is none; getTableName() and getColumnNames() name
 * what was being written, when known.
 */
public class DataAccessException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final String[] columnNames;

	public DataAccessException(String message)
	{
		this(message, null, null, null);
	}

	public DataAccessException(Throwable cause)
	{
		this(cause == null ? null : cause.getMessage(), cause, null, null);
	}

	public DataAccessException(String message, Throwable cause)
	{
		this(message, cause, null, null);
	}

	public DataAccessException(String message, Throwable cause, String tableName, String[] columnNames)
	{
		super(message, cause);
		this.tableName = tableName;
		this.columnNames = columnNames;
	}

	public int getErrorCode()
	{
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof SQLException) {
				return ((SQLException) cause).getErrorCode();
			}
			if (cause instanceof DataAccessException) {
				return ((DataAccessException) cause).getErrorCode();
			}
		}
		return -1;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String[] getColumnNames()
	{
		return columnNames == null ? null : columnNames.clone();
	}
}
