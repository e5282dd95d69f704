package com.calvodex.sdpod.v3api;

import java.util.Arrays;
import java.util.List;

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

	/** The tables left-joined on their foreign keys (the first is the base), with no column selected. */
	public static SelectQuery getSelectQueryWithoutSelectColumns(List tables) throws Exception
	{
		boolean[] leftJoins = new boolean[tables.size()];
		Arrays.fill(leftJoins, true);
		SelectQuery query = QueryConstructor.get(tables, leftJoins, null);
		query.getSelectColumns().clear();
		return query;
	}
}
