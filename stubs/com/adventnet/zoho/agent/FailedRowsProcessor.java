package com.adventnet.zoho.agent;

import org.json.JSONArray;

/**
 * Stand-in for the search agent's call-back for index changes that failed: the class given to
 * OPAgentUtil.initSearchServiceAPI implements it and receives the changes (the entries given to
 * OPIndexAgentAPI) that the index could not take.
 */
public interface FailedRowsProcessor
{
	void processFailedRows(JSONArray changes);
}
