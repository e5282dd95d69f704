package com.adventnet.zoho.search.querybuilder;

import java.util.List;
import java.util.StringJoiner;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Stand-in for the search agent's query building, in Lucene's classic query syntax.
 */
public final class QueryHelper
{
	private QueryHelper()
	{
	}

	/** Matches a document whose field holds any of the values. */
	public static Query formORCriteriaQuery(String field, List<String> values)
	{
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		for (String value : values) {
			query.add(new TermQuery(new Term(field, value)), Occur.SHOULD);
		}
		return query.build();
	}

	/** Joins the non-empty queries, each in brackets, with the operator: "(a) AND (b)". */
	public static String combineQueries(QueryParser.Operator operator, String[] queries)
	{
		StringJoiner joined = new StringJoiner(" " + operator + " ");
		for (String query : queries) {
			if (!query.isEmpty()) {
				joined.add("(" + query + ")");
			}
		}
		return joined.toString();
	}
}
