package com.calvodex.jobscheduler;

import org.json.JSONObject;

/**
 * Stand-in for the maker's job scheduler: the input of a queued job.
 */
public class JobInput
{
	private final JSONObject inputJSON;

	public JobInput(JSONObject inputJSON)
	{
		this.inputJSON = inputJSON;
	}

	public JSONObject getInputJSON()
	{
		return inputJSON;
	}
}
