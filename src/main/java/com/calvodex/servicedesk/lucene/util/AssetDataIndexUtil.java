/*
 * Builds the asset and CMDB data that LuceneIndexUtil sends to the search index, and the site
 * scope added to a user's asset search. getAssetCIDataToIndex runs LuceneIndexUtil's select query
 * for the given ids and merges the joined rows of each record into one JSON document.
 * getAssetScopeCriteria returns entries in the shape LuceneQueryConverter reads. The helpdesk
 * comes from MDHThreadLocal, so the caller must set it for the helpdesk being indexed.
 */
package com.calvodex.servicedesk.lucene.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/**
 * Index data and search scope of the asset and CMDB search modules (base tables Resources and CI),
 * which are indexed one helpdesk at a time.
 */
public class AssetDataIndexUtil
{
	private static final AssetDataIndexUtil INSTANCE = new AssetDataIndexUtil();

	private AssetDataIndexUtil()
	{
	}

	public static AssetDataIndexUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The scope of a user's asset search: everything for SDAdmin, otherwise the assets of the
	 * user's associated sites.
	 */
	public JSONArray getAssetScopeCriteria(Long userId) throws Exception
	{
		JSONArray criteria = new JSONArray();
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			List<String> sites = TechSiteMappingUtil.getInstance().getAssociatedSites(userId).stream().map(String::valueOf).collect(Collectors.toList());
			// A user without sites gets the single value "0" instead of an empty list.
			// LuceneQueryConverter drops an entry with no values, which would leave the search
			// unscoped.
			criteria.put(new JSONObject().put("field", "site").put("condition", "IN").put("value", sites.isEmpty() ? List.of("0") : sites));
		}
		return criteria;
	}

	/**
	 * One document for each record of the module's base table among the ids: "id", the module's
	 * index columns under their index field names (the values that joined rows give, in one text)
	 * and "helpdeskid", the helpdesk being indexed unless an index column gives it.
	 */
	public JSONArray getAssetCIDataToIndex(ArrayList pkIds, Long moduleId) throws Exception
	{
		LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
		String baseTable = luceneIndexUtil.getBaseTableName(luceneIndexUtil.getModuleName(moduleId));
		// Only the first primary-key column is used, so records are told apart by that column
		// alone.
		String pkColumn = (String) MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0);
		// The documents are keyed by the text of the record's key. The LinkedHashMap keeps them in
		// the order the query first returns each record.
		Map<String, JSONObject> documents = new LinkedHashMap<>();
		SDQueryExecutor.execQuery(luceneIndexUtil.getSelectQuery(moduleId, baseTable, pkColumn, pkIds), dataSet -> {
			while (dataSet.next()) {
				// A record joined to several rows comes back once per row, and every row after the
				// first adds to the same document.
				JSONObject document = documents.computeIfAbsent(String.valueOf(dataSet.getValue(pkColumn)), id -> new JSONObject().put("id", id));
				for (int i = 1; i <= dataSet.getColumnCount(); i++) {
					String field = dataSet.getColumnName(i).toLowerCase();
					String value = dataSet.getAsString(i);
					String known = document.optString(field, null);
					// Values are merged as space-separated words, and a value already present as a
					// whole word is skipped. With "red blue" stored, "blue" is skipped but "blu"
					// is appended, giving "red blue blu". The key column is left out because "id"
					// already holds it.
					if (value != null && !value.isEmpty() && !field.equalsIgnoreCase(pkColumn) && (known == null || !(" " + known + " ").contains(" " + value + " "))) {
						document.put(field, known == null ? value : known + " " + value);
					}
				}
				// This check runs after each row's columns, so a helpdeskid column wins. Without a
				// helpdesk in MDHThreadLocal the document gets no helpdeskid.
				if (!document.has("helpdeskid") && MDHThreadLocal.getHelpdesk() != null) {
					document.put("helpdeskid", MDHThreadLocal.getHelpdesk().toString());
				}
			}
			// The result is gathered in documents, so the callback's return value is not used.
			return null;
		});
		return new JSONArray(documents.values());
	}
}
