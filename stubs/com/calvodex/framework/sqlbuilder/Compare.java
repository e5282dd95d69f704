package com.calvodex.framework.sqlbuilder;

/**
 * Stand-in for the vendor's query builder, written from how this code base calls it: a condition
 * on a logical field of the entity, with the comparator codes of the query framework (0 =, 1 !=,
 * 8 IN, 9 NOT IN, ...).
 */
public class Compare
{
	private final String field;
	private final Object value;
	private final int comparator;

	public Compare(String field, Object value, int comparator)
	{
		this.field = field;
		this.value = value;
		this.comparator = comparator;
	}

	public String getField()
	{
		return field;
	}

	public Object getValue()
	{
		return value;
	}

	public int getComparator()
	{
		return comparator;
	}
}
