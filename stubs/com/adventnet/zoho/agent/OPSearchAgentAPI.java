package com.adventnet.zoho.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;

import com.adventnet.zoho.search.Sort;
import com.adventnet.zoho.search.ZSSortField;
import com.adventnet.zoho.search.results.ResultObject;

/**
 * Stand-in for the search agent's search side: parses the query with Lucene's classic query parser
 * (leading wildcards allowed) and answers the requested page of the index of OPAgentUtil, sorted
 * as asked (the sortable field is "id") or by relevance.
 */
public final class OPSearchAgentAPI
{
	private OPSearchAgentAPI()
	{
	}

	public static OPSearchResults search(String zsoid, OPSearchInputQueryObject input) throws Exception
	{
		QueryParser parser = new QueryParser(OPIndexAgentAPI.ALL_FIELDS, OPAgentUtil.ANALYZER);
		parser.setAllowLeadingWildcard(true);
		List<SortField> sortFields = new ArrayList<>();
		for (Sort sort : input.sort == null ? new Sort[0] : input.sort) {
			for (ZSSortField field : sort.getSortFields()) {
				sortFields.add(new SortField(field.getField(), SortField.Type.LONG, field.isReverse()));
			}
		}
		SearcherManager searchers = OPAgentUtil.searchers();
		IndexSearcher searcher = searchers.acquire();
		try {
			int count = Math.max(1, input.start + input.noOfResults);
			TopDocs top = sortFields.isEmpty() ? searcher.search(parser.parse(input.query), count)
				: searcher.search(parser.parse(input.query), count, new org.apache.lucene.search.Sort(sortFields.toArray(new SortField[0])));
			List<ResultObject> results = new ArrayList<>();
			ScoreDoc[] hits = top.scoreDocs;
			for (int i = input.start; i < hits.length && results.size() < input.noOfResults; i++) {
				Document document = searcher.storedFields().document(hits[i].doc);
				Map<String, String> values = new HashMap<>();
				for (IndexableField field : document.getFields()) {
					if (input.fetchAllFields || input.fieldsToFetch.contains(field.name())) {
						values.put(field.name(), field.stringValue());
					}
				}
				results.add(new ResultObject(values));
			}
			return new OPSearchResults(results);
		} finally {
			searchers.release(searcher);
		}
	}
}
