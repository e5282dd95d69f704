/*
 * Builds a list view's select query from its JSON definition in three steps: the base table, then
 * left joins resolved through a map from alias to real table name, then the select columns.
 * getTitle supplies the heading that the servlet returns beside the rows.
 */
package com.calvodex.servicedesk.common.listview;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * The data controller of a list view. The list-view servlet asks it for the view's query and its
 * title. This base builds the query from the view's definition (listviews.json: "table", "joins"
 * as [from table or alias, to table, from column, to column, optional alias] left joins, "select"
 * as [table or alias, column, column alias]); a view's own controller overrides the hooks.
 */
public class SDTableRetrieverAction
{
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		JSONObject definition = viewCtx.getDefinition();
		String baseTable = definition.getString("table");
		SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
		// Maps each usable name to its real table, so a join may start from the base table or from
		// the alias of an earlier join, never a later one.
		Map<String, String> tables = new HashMap<>(Map.of(baseTable, baseTable));
		JSONArray joins = definition.optJSONArray("joins", new JSONArray());
		for (int i = 0; i < joins.length(); i++) {
			JSONArray join = joins.getJSONArray(i);
			String from = join.getString(0);
			// Without a fifth entry, the joined table's own name is the alias; e.g.
			// ["Ci","Resources","CIID","RESOURCEID"] registers Resources under Resources.
			String alias = join.optString(4, join.getString(1));
			query.addJoin(new Join(tables.get(from), join.getString(1), new String[] {join.getString(2)}, new String[] {join.getString(3)}, from, alias, Join.LEFT_JOIN));
			tables.put(alias, join.getString(1));
		}
		JSONArray select = definition.getJSONArray("select");
		for (int i = 0; i < select.length(); i++) {
			JSONArray column = select.getJSONArray(i);
			// Each select entry needs all three strings, and a missing column alias makes
			// getString throw.
			query.addSelectColumn(Column.getColumn(column.getString(0), column.getString(1), column.getString(2)));
		}
		return query;
	}

	/** The view's title: the definition's "title", else the view's name. */
	public String getTitle(ViewContext viewCtx)
	{
		return viewCtx.getDefinition().optString("title", viewCtx.getViewName());
	}
}
