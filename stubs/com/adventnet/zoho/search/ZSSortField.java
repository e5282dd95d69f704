package com.adventnet.zoho.search;

/**
 * Stand-in for the search agent's sort field: a field name, and reverse for descending order.
 */
public class ZSSortField
{
	private final String field;
	private final boolean reverse;

	public ZSSortField(String field, boolean reverse)
	{
		this.field = field;
		this.reverse = reverse;
	}

	public String getField()
	{
		return field;
	}

	public boolean isReverse()
	{
		return reverse;
	}
}
