package com.adventnet.zoho.agent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the search agent's index side, writing the Lucene index of OPAgentUtil. A change is
 * {ZSOID, ENTITY_ID, MODULE_ID, CHANGE_TYPE, CHANGE_DATA}: ENTITY_ID keys the document, CHANGE_TYPE
 * "3" deletes it and any other type adds or replaces it. The document holds MODULE_ID as
 * "module_id" and each CHANGE_DATA value under its key, plus "all_fields" with every value but the
 * record keys; "id" is also kept for sorting. A module reindex marks the documents it sends, and
 * its end drops the module's documents it did not send.
 */
public final class OPIndexAgentAPI
{
	private static final Logger LOGGER = Logger.getLogger(OPIndexAgentAPI.class.getName());
	static final String KEY = "_entity_id";
	private static final String REINDEX = "_reindex";
	static final String ALL_FIELDS = "all_fields";
	private static final Set<String> RECORD_KEYS = Set.of("id", "module_id", "search_module_id", "helpdeskid");
	private static final Map<String, String> REINDEX_RUNS = new HashMap<>();

	private OPIndexAgentAPI()
	{
	}

	public static void notifyBulkChange(JSONArray changes) throws IOException
	{
		apply(changes, null);
	}

	public static void notifyModuleReindexChange(String zsoid, String zsModule, JSONArray changes) throws IOException
	{
		apply(changes, REINDEX_RUNS.get(zsModule));
	}

	public static synchronized void notifyModuleReindexStartChange(String zsoid, String zsModule)
	{
		REINDEX_RUNS.put(zsModule, UUID.randomUUID().toString());
	}

	public static synchronized void notifyModuleReindexEndChange(String zsoid, String zsModule, Long count) throws IOException
	{
		String run = REINDEX_RUNS.remove(zsModule);
		if (run == null) {
			return;
		}
		BooleanQuery.Builder stale = new BooleanQuery.Builder();
		stale.add(new TermQuery(new Term("module_id", zsModule)), Occur.MUST);
		stale.add(new TermQuery(new Term(REINDEX, run)), Occur.MUST_NOT);
		OPAgentUtil.writer().deleteDocuments(stale.build());
		OPAgentUtil.commit();
		LOGGER.log(Level.INFO, "Reindex of module {0} ended with {1} documents", new Object[]{zsModule, count});
	}

	/** Deletes the module's documents whose fields hold the criteria's values. */
	public static void indexForDeleteByCriteriaChange(String zsoid, String zsModule, JSONObject criteria) throws Exception
	{
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		query.add(new TermQuery(new Term("module_id", zsModule)), Occur.MUST);
		for (String field : criteria.keySet()) {
			query.add(new QueryParser(field, OPAgentUtil.ANALYZER).parse('"' + QueryParser.escape(String.valueOf(criteria.get(field))) + '"'), Occur.MUST);
		}
		OPAgentUtil.writer().deleteDocuments(query.build());
		OPAgentUtil.commit();
	}

	private static void apply(JSONArray changes, String reindexRun) throws IOException
	{
		JSONArray failed = new JSONArray();
		for (int i = 0; i < changes.length(); i++) {
			JSONObject change = changes.getJSONObject(i);
			try {
				Term key = new Term(KEY, change.getString("ENTITY_ID"));
				if ("3".equals(String.valueOf(change.get("CHANGE_TYPE")))) {
					OPAgentUtil.writer().deleteDocuments(key);
				} else {
					OPAgentUtil.writer().updateDocument(key, document(change, reindexRun));
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Index change failed: " + change, e);
				failed.put(change);
			}
		}
		OPAgentUtil.commit();
		OPAgentUtil.failed(failed);
	}

	private static Document document(JSONObject change, String reindexRun)
	{
		Document document = new Document();
		document.add(new StringField(KEY, change.getString("ENTITY_ID"), Store.YES));
		document.add(new TextField("module_id", String.valueOf(change.get("MODULE_ID")), Store.YES));
		JSONObject data = change.getJSONObject("CHANGE_DATA");
		StringBuilder allFields = new StringBuilder();
		for (String field : data.keySet()) {
			String value = String.valueOf(data.get(field));
			document.add(new TextField(field, value, Store.YES));
			if (!RECORD_KEYS.contains(field)) {
				allFields.append(value).append(' ');
			}
		}
		document.add(new TextField(ALL_FIELDS, allFields.toString(), Store.NO));
		document.add(new NumericDocValuesField("id", data.getLong("id")));
		if (reindexRun != null) {
			document.add(new StringField(REINDEX, reindexRun, Store.NO));
		}
		return document;
	}
}
