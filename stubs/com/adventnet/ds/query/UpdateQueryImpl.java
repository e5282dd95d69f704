/*
 * Stores an update's parts as given; setting a column again replaces its value but keeps its first
 * place.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: the UpdateQuery implementation.
 */
public class UpdateQueryImpl implements UpdateQuery
{
	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	@Override
	public void setUpdateColumn(String columnName, Object value)
	{
		updateColumns.put(columnName, value);
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public void addJoin(Join join)
	{
		joins.add(join);
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

	@Override
	public Map<String, Object> getUpdateColumns()
	{
		return updateColumns;
	}

	@Override
	public Criteria getCriteria()
	{
		return criteria;
	}

	@Override
	public List<Join> getJoins()
	{
		return joins;
	}

	@Override
	public String toString()
	{
		return "UPDATE " + tableName + " SET " + updateColumns + " " + joins + " WHERE " + criteria;
	}
}
