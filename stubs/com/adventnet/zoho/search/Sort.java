package com.adventnet.zoho.search;

/**
 * Stand-in for the search agent's sort: its fields, in order.
 */
public class Sort
{
	private final ZSSortField[] sortFields;

	public Sort(ZSSortField[] sortFields)
	{
		this.sortFields = sortFields;
	}

	public ZSSortField[] getSortFields()
	{
		return sortFields;
	}
}
