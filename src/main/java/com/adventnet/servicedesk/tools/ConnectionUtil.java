/*
 * Names the active database server by opening a connection from RelationalAPI and lower-casing the
 * product name that its JDBC metadata reports.
 */
package com.adventnet.servicedesk.tools;

import java.sql.Connection;
import java.util.Locale;

import com.adventnet.db.api.RelationalAPI;

/**
 * Facts about the database connection.
 */
public final class ConnectionUtil
{
	private ConnectionUtil()
	{
	}

	/** The database server in use, by the product name its driver reports, lower-cased (such as "h2"). */
	public static String getActiveDBServer() throws Exception
	{
		// try-with-resources closes the connection even when reading the metadata throws.
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			return connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
		}
	}
}
