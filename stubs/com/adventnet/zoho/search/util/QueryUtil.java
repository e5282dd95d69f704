package com.adventnet.zoho.search.util;

import java.util.List;
import java.util.StringJoiner;

import org.apache.lucene.queryparser.classic.QueryParser;

import com.adventnet.zoho.search.querybuilder.GetCharTermAttribs;

/**
 * Stand-in for the search agent's query rewriting, in Lucene's classic query syntax. A term in
 * double quotes stays one phrase; another is split into its words, which keep their wildcards
 * and escapes. A word that the index's analyzer makes several words of is matched as those words,
 * the outer wildcards kept: "*web\-01*" as "(*web AND 01*)", since a wildcard matches one
 * indexed word. The words must all match ("AND"), or any of them when the first option is true;
 * the agent's further options are taken and not used. The term may match in any of the fields,
 * and a non-empty base query must match too.
 */
public final class QueryUtil
{
	private QueryUtil()
	{
	}

	public static String processQuery(String term, String baseQuery, String[] fields, boolean... options)
	{
		term = term.trim();
		if (term.isEmpty()) {
			return "";
		}
		boolean phrase = term.length() > 1 && term.startsWith("\"") && term.endsWith("\"");
		String[] split = term.split("\\s+");
		for (int i = 0; i < split.length; i++) {
			List<String> parts = GetCharTermAttribs.getAttribs(split[i].replaceAll("\\\\(.)", "$1"));
			if (parts.size() > 1) {
				parts.replaceAll(QueryParser::escape);
				split[i] = "(" + (split[i].startsWith("*") ? "*" : "") + String.join(" AND ", parts) + (split[i].endsWith("*") ? "*" : "") + ")";
			}
		}
		String words = phrase ? term : "(" + String.join(options.length > 0 && options[0] ? " OR " : " AND ", split) + ")";
		StringJoiner query = new StringJoiner(" OR ");
		for (String field : fields) {
			query.add(field + ":" + words);
		}
		return baseQuery.isEmpty() ? "(" + query + ")" : "(" + baseQuery + ") AND (" + query + ")";
	}
}
