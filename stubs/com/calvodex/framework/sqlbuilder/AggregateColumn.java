package com.calvodex.framework.sqlbuilder;

/**
 * Stand-in for the vendor's query builder, written from how this code base calls it: an aggregate
 * ("SUMMATION") of a logical field.
 */
public class AggregateColumn
{
	private final String field;
	private final String function;

	public AggregateColumn(String field, String function)
	{
		this.field = field;
		this.function = function;
	}

	public String getField()
	{
		return field;
	}

	public String getFunction()
	{
		return function;
	}
}
