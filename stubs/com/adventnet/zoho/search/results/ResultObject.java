package com.adventnet.zoho.search.results;

import java.util.Map;

/**
 * Stand-in for one search hit: the stored values of the fields fetched, null for another field.
 */
public class ResultObject
{
	private final Map<String, String> values;

	public ResultObject(Map<String, String> values)
	{
		this.values = values;
	}

	public String getValue(String field)
	{
		return values.get(field);
	}
}
