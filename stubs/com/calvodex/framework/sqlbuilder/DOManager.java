package com.calvodex.framework.sqlbuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the vendor's query builder, written from how this code base calls it: runs a
 * QueryGenerator. The entity's definition (sqlbuilder-entities.json on the class path) gives its
 * base table, its joined tables by alias (each joined, left, to an earlier alias on column pairs)
 * and each field as "alias.COLUMN". The query reads the fields' columns under their aliases, so
 * the DataObject holds a table per alias. With group fields, the rows are grouped by every field
 * read that is not aggregated (the group fields first); an aggregate is a SUM.
 */
public class DOManager
{
	private static JSONObject definitions;

	public DataObject getDataObject(QueryGenerator generator) throws Exception
	{
		JSONObject entity = definitions().getJSONObject(generator.getEntity());
		JSONObject fieldMap = entity.getJSONObject("fields");
		JSONObject joins = entity.getJSONObject("joins");
		String base = entity.getString("table");
		Set<String> aliases = new LinkedHashSet<>();
		List<String> aggregated = new ArrayList<>();
		for (AggregateColumn aggregate : generator.aggregateFields) {
			aggregated.add(aggregate.getField());
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(base));
		List<Column> grouped = new ArrayList<>();
		List<String> fields = new ArrayList<>(generator.groupFields);
		fields.addAll(generator.fields);
		for (String field : new LinkedHashSet<>(fields)) {
			Column column = column(fieldMap, field, aliases);
			if (aggregated.contains(field)) {
				query.addSelectColumn(column.summation());
			} else {
				query.addSelectColumn(column);
				grouped.add(column);
			}
		}
		Criteria criteria = null;
		for (Compare compare : generator.criteria) {
			Criteria condition = new Criteria(column(fieldMap, compare.getField(), aliases), compare.getValue(), compare.getComparator());
			criteria = criteria == null ? condition : criteria.and(condition);
		}
		query.setCriteria(criteria);
		for (String alias : joins.keySet()) {
			if (aliases.contains(alias)) {
				addJoin(query, joins, alias, base, new LinkedHashSet<>());
			}
		}
		if (!generator.groupFields.isEmpty()) {
			query.addGroupByColumns(grouped);
		}
		return DataAccess.get(query);
	}

	private static Column column(JSONObject fieldMap, String field, Set<String> aliases)
	{
		String[] parts = fieldMap.getString(field).split("\\.");
		aliases.add(parts[0]);
		return Column.getColumn(parts[0], parts[1]);
	}

	/** Joins the alias after the aliases it is joined to. */
	private static void addJoin(SelectQuery query, JSONObject joins, String alias, String base, Set<String> added)
	{
		for (Join join : query.getJoins()) {
			added.add(join.getReferencedTableAlias());
		}
		if (alias.equals(base) || added.contains(alias)) {
			return;
		}
		JSONObject join = joins.getJSONObject(alias);
		addJoin(query, joins, join.getString("from"), base, added);
		JSONArray pairs = join.getJSONArray("columns");
		Criteria on = null;
		for (int i = 0; i < pairs.length(); i++) {
			JSONArray pair = pairs.getJSONArray(i);
			Criteria condition = new Criteria(Column.getColumn(join.getString("from"), pair.getString(0)), Column.getColumn(alias, pair.getString(1)), 0);
			on = on == null ? condition : on.and(condition);
		}
		String from = join.getString("from");
		String fromTable = from.equals(base) ? base : joins.getJSONObject(from).getString("table");
		query.addJoin(new Join(fromTable, from, join.getString("table"), alias, on, Join.LEFT_JOIN));
	}

	private static synchronized JSONObject definitions() throws Exception
	{
		if (definitions == null) {
			try (InputStream in = DOManager.class.getResourceAsStream("/sqlbuilder-entities.json")) {
				definitions = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return definitions;
	}
}
