/*
 * Two static helpers over the data dictionary: one finds the column that links two tables, the
 * other builds a join over a list of tables so the caller can add its own columns.
 */
package com.calvodex.sdpod.v3api;

import java.util.Arrays;
import java.util.List;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;

/**
 * Queries built from the data dictionary.
 */
public final class SDPMetaDataUtil
{
	private SDPMetaDataUtil()
	{
	}

	/** The column of the referring table that refers to the table (its first foreign key to it), or null. */
	public static String getReferringColumnName(String table, String referringTable) throws Exception
	{
		for (ForeignKeyDefinition foreignKey : MetaDataUtil.getForeignKeys(referringTable, table)) {
			// Only a key whose own table is the referring table counts, compared without case. For
			// a key of several columns, only its first column is returned.
			if (foreignKey.getTableName().equalsIgnoreCase(referringTable)) {
				return foreignKey.getFkColumns().get(0);
			}
		}
		return null;
	}

	/** The tables left-joined on their foreign keys (the first is the base), with no column selected. */
	public static SelectQuery getSelectQueryWithoutSelectColumns(List tables) throws Exception
	{
		boolean[] leftJoins = new boolean[tables.size()];
		Arrays.fill(leftJoins, true);
		SelectQuery query = QueryConstructor.get(tables, leftJoins, null);
		// QueryConstructor's default selection is dropped, so the caller chooses every column.
		query.getSelectColumns().clear();
		return query;
	}
}
