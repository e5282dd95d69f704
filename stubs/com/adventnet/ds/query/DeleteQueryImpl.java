package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: the DeleteQuery implementation.
 */
public class DeleteQueryImpl implements DeleteQuery
{
	private final String tableName;
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public DeleteQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public DeleteQueryImpl(Table table)
	{
		this(table.getTableName());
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
		return "DELETE FROM " + tableName + " " + joins + " WHERE " + criteria;
	}
}
