package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DeleteQuery;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it: runs
 * a DeleteQuery (in the thread's transaction when one is active). Rows that refer to the deleted
 * ones go as far as the database's own ON DELETE CASCADE takes them.
 */
public final class DeleteUtil
{
	private DeleteUtil()
	{
	}

	/** Deletes the matching rows; returns how many. */
	public static int executeDelete(DeleteQuery query) throws DataAccessException
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			return RelationalAPI.getInstance().executeUpdate(query, connection);
		} catch (SQLException e) {
			throw new DataAccessException("Delete from " + query.getTableName() + " failed: " + e.getMessage(), e, query.getTableName(), null);
		}
	}
}
