package com.calvodex.framework.sqlbuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the vendor's query builder, written from how this code base calls it: a query on a
 * logical entity (sqlbuilder-entities.json names its tables and fields), given as the fields to
 * read, the conditions, the fields to group by and the aggregates. DOManager runs it.
 */
public class QueryGenerator
{
	private final String entity;
	final List<String> fields = new ArrayList<>();
	final List<Compare> criteria = new ArrayList<>();
	final List<String> groupFields = new ArrayList<>();
	final List<AggregateColumn> aggregateFields = new ArrayList<>();

	public QueryGenerator(String entity)
	{
		this.entity = entity;
	}

	public String getEntity()
	{
		return entity;
	}

	public void addFields(String[] names)
	{
		fields.addAll(Arrays.asList(names));
	}

	public void addCriteria(Compare compare)
	{
		criteria.add(compare);
	}

	public void addGroupFields(String[] names)
	{
		groupFields.addAll(Arrays.asList(names));
	}

	public void addAggregateFields(List<AggregateColumn> columns)
	{
		aggregateFields.addAll(columns);
	}
}
