package com.adventnet.zoho.agent;

import java.util.ArrayList;

import com.adventnet.zoho.search.Sort;

/**
 * Stand-in for the search agent's query input: a query in Lucene's classic syntax (a bare word
 * searches "all_fields"), the page (start, number of results, 10 unless set), the stored fields to
 * return and the sort. The user (zuid) and the validation switch are taken and not used: the
 * caller's query carries the user's scope.
 */
public class OPSearchInputQueryObject
{
	final String query;
	int start;
	int noOfResults = 10;
	ArrayList<String> fieldsToFetch = new ArrayList<>();
	boolean fetchAllFields;
	Sort[] sort;

	public OPSearchInputQueryObject(String query)
	{
		this.query = query;
	}

	public void setStart(int start)
	{
		this.start = start;
	}

	public void setNoOfResults(int noOfResults)
	{
		this.noOfResults = noOfResults;
	}

	public void setZuid(String zuid)
	{
	}

	public void setFieldToFetch(ArrayList<String> fieldsToFetch)
	{
		this.fieldsToFetch = fieldsToFetch;
	}

	public void setFetchAllFields(boolean fetchAllFields)
	{
		this.fetchAllFields = fetchAllFields;
	}

	public void setValidationDisabled(boolean validationDisabled)
	{
	}

	public void setSort(Sort[] sort)
	{
		this.sort = sort;
	}
}
