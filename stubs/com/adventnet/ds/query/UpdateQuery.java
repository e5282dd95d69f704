package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: an UPDATE of one table's rows matching a criteria, which may name columns of joined
 * tables.
 */
public interface UpdateQuery extends Query
{
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);

	void addJoin(Join join);

	String getTableName();

	/** Column name to new value, in the order set. */
	Map<String, Object> getUpdateColumns();

	Criteria getCriteria();

	List<Join> getJoins();
}
