package com.adventnet.zoho.agent;

import java.util.List;

import com.adventnet.zoho.search.results.ResultObject;

/**
 * Stand-in for the search agent's answer: the page of hits, in order.
 */
public class OPSearchResults
{
	private final List<ResultObject> results;

	OPSearchResults(List<ResultObject> results)
	{
		this.results = results;
	}

	public List<ResultObject> getResults()
	{
		return results;
	}
}
