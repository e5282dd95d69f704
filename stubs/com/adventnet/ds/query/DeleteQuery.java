package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: a DELETE of one table's rows matching a criteria (all rows when there is none), which
 * may name columns of joined tables.
 */
public interface DeleteQuery extends Query
{
	void setCriteria(Criteria criteria);

	void addJoin(Join join);

	String getTableName();

	Criteria getCriteria();

	List<Join> getJoins();
}
