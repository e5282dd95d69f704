package com.calvodex.framework.sqlbuilder;

/**
 * Stand-in for the vendor's query builder, written from how this code base calls it: an aggregate
 * of a logical field. The code asks only for "SUMMATION", and DOManager sums every aggregate, so
 * the function's name is not kept.
 */
public class AggregateColumn
{
	private final String field;

	public AggregateColumn(String field, String function)
	{
		this.field = field;
	}

	public String getField()
	{
		return field;
	}
}
