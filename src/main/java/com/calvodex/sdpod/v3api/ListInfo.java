/*
 * Reads a request's list_info JSON on demand, with each getter applying its own default, so later
 * changes to that JSON show up in later reads.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request: paging (start_index from 1, row_count), sorting, the named
 * filter (filter_by), search_criteria and the fields wanted.
 */
public class ListInfo
{
	private final JSONObject json;

	public ListInfo(JSONObject json)
	{
		this.json = json == null ? new JSONObject() : json;
	}

	public int getStartIndex()
	{
		// For example, a start of 0 or a negative start becomes 1.
		return Math.max(1, json.optInt("start_index", 1));
	}

	public int getRowCount()
	{
		// Defaults to 10 and is held between 1 and 100; for example, 500 gives 100 and 0 gives 1.
		return Math.min(100, Math.max(1, json.optInt("row_count", 10)));
	}

	public String getSortField()
	{
		return json.optString("sort_field", null);
	}

	public boolean isAscending()
	{
		// Only "desc", in any case, sorts descending; an absent or any other order is ascending.
		return !"desc".equalsIgnoreCase(json.optString("sort_order"));
	}

	public boolean isTotalCountNeeded()
	{
		return json.optBoolean("get_total_count");
	}

	/** The named filter: {"name": "inactive"}, or a bare name. */
	public JSONObject getFilterBy()
	{
		Object filter = json.opt("filter_by");
		// Gives null when filter_by is absent.
		return filter instanceof String ? new JSONObject().put("name", filter) : (JSONObject) filter;
	}

	/** The search criteria as an array of {field, condition, value(s), logical_operator, children}. */
	public JSONArray getSearchCriteria()
	{
		Object criteria = json.opt("search_criteria");
		// A single criterion object is wrapped in a one-element array; gives null when
		// search_criteria is absent.
		return criteria instanceof JSONObject ? new JSONArray().put(criteria) : (JSONArray) criteria;
	}

	/** The text of a full-text search of the records (search_text), or null. */
	public String getSearchText()
	{
		return json.optString("search_text", null);
	}

	public List<String> getRequiredFields()
	{
		List<String> fields = new ArrayList<>();
		JSONArray required = json.optJSONArray("fields_required");
		if (required != null) {
			// Entries that are not strings are kept as their text.
			required.forEach(f -> fields.add(f.toString()));
		}
		return fields;
	}

	public void setFieldsRequired(List<String> fields)
	{
		// Writes into the JSON this ListInfo reads, replacing any fields_required given before.
		json.put("fields_required", new JSONArray(fields));
	}
}
