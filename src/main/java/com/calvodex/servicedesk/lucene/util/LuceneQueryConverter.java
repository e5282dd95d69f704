/*
 * Turns a JSON criteria tree into a query string for the search index. The public convert finds
 * the module's row by ZSMODULEID and its field-name map from LuceneIndexUtil, then hands both to
 * the recursive convert, which builds one bracketed part per entry.
 */
package com.calvodex.servicedesk.lucene.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

/**
 * Turns a criteria tree into a query of the search index. The tree is {"criteria": [...],
 * "operator": "AND" or "OR"}; an entry is a tree again or {"field", "condition", "value"}, whose
 * value (one or a list, conditions EQUALS and IN alike) the field must hold. A field that is one of
 * the search fields of the module (by its ZSMODULEID) is searched under its index field name, any
 * other under its own name.
 */
public class LuceneQueryConverter
{
	private final Long zsModuleId;

	public LuceneQueryConverter(Long zsModuleId)
	{
		this.zsModuleId = zsModuleId;
	}

	public String convert(JSONObject criteria) throws Exception
	{
		LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
		// A ZSMODULEID with no SearchModule row leaves module null, and reading MODULEID from it
		// then throws.
		Row module = luceneIndexUtil.getSearchModules().getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "ZSMODULEID"), zsModuleId, 0));
		return convert(criteria, luceneIndexUtil.getZSearchFields(module.getLong("MODULEID")));
	}

	private String convert(JSONObject criteria, Map<String, String> searchFields)
	{
		List<String> parts = new ArrayList<>();
		JSONArray entries = criteria.getJSONArray("criteria");
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			String part;
			if (entry.has("criteria")) {
				part = convert(entry, searchFields);
			} else {
				// A single value is wrapped into a one-item array, so EQUALS and IN are built the
				// same way and the condition itself is never read.
				JSONArray values = entry.get("value") instanceof JSONArray ? entry.getJSONArray("value") : new JSONArray().put(entry.get("value"));
				List<String> terms = new ArrayList<>();
				for (int j = 0; j < values.length(); j++) {
					// Every value is escaped and quoted as a phrase, so its spaces and query
					// syntax are searched literally.
					terms.add('"' + QueryParser.escape(String.valueOf(values.get(j))) + '"');
				}
				// Example: {"field":"site","value":["3","5"]}, where site is not a search field,
				// gives site:("3" OR "5"). An empty value list gives no part at all.
				part = terms.isEmpty() ? "" : searchFields.getOrDefault(entry.getString("field"), entry.getString("field")) + ":(" + String.join(" OR ", terms) + ")";
			}
			// Empty parts, from empty value lists or nested trees with no parts, are dropped
			// instead of leaving a bare operator.
			if (!part.isEmpty()) {
				parts.add("(" + part + ")");
			}
		}
		// The operator defaults to AND and is copied as given, so "OR" must already be upper case
		// for the query parser.
		return String.join(" " + criteria.optString("operator", "AND") + " ", parts);
	}
}
