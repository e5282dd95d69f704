/*
 * Saves a SelectQuery as JSON text in a new SavedQuery row and rebuilds it on read. toJSON writes
 * the joins, columns, grouping, sort, criteria and range under fixed keys, and toQuery reads the
 * same keys back, so the two must change together.
 */
package com.adventnet.ds.query.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: saves a SelectQuery as a row and reads it back. The query is kept as JSON text in
 * SavedQuery.QUERYDEFINITION; SavedQuery.QUERYID is its generated key. Values keep their Java
 * type (Long, Integer, Double, BigDecimal, Boolean, String, arrays and lists of them, columns and
 * sub-queries).
 */
public final class QueryUtil
{
	private static final String TABLE = "SavedQuery";
	private static final String ID = "QUERYID";
	private static final String DEFINITION = "QUERYDEFINITION";

	private QueryUtil()
	{
	}

	/** Adds to the DataObject a SavedQuery row holding the query; its QUERYID is known once the DataObject is added. */
	public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject)
	{
		Row row = new Row(TABLE);
		row.set(DEFINITION, toJSON(query).toString());
		dataObject.addRow(row);
		return row;
	}

	/** The query saved under the id. */
	public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException
	{
		DataObject dataObject = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, ID), queryId, 0));
		Row row = dataObject.getFirstRow(TABLE);
		if (row == null) {
			// A missing row raises DataAccessException rather than giving null.
			throw new DataAccessException("No saved query " + queryId, null, TABLE, new String[] {ID});
		}
		return toQuery(new JSONObject(row.getString(DEFINITION)));
	}

	private static JSONObject toJSON(SelectQuery query)
	{
		JSONObject json = new JSONObject();
		json.put("table", query.getTableList().get(0).getTableName());
		JSONArray joins = new JSONArray();
		for (Join join : query.getJoins()) {
			JSONObject item = new JSONObject();
			item.put("baseTable", join.getBaseTableName()).put("baseAlias", join.getBaseTableAlias());
			item.put("referencedTable", join.getReferencedTableName()).put("referencedAlias", join.getReferencedTableAlias());
			item.put("type", join.getJoinType());
			if (join.getCriteria() != null) {
				item.put("criteria", toJSON(join.getCriteria()));
			} else {
				item.put("baseColumns", new JSONArray(join.getBaseTableColumns())).put("referencedColumns", new JSONArray(join.getReferencedTableColumns()));
			}
			joins.put(item);
		}
		json.put("joins", joins);
		json.put("columns", toJSON(query.getSelectColumns()));
		json.put("groupBy", toJSON(query.getGroupByColumns()));
		JSONArray sortColumns = new JSONArray();
		for (SortColumn sortColumn : query.getSortColumns()) {
			sortColumns.put(new JSONObject().put("column", toJSON(sortColumn.getColumn())).put("ascending", sortColumn.isAscending()));
		}
		json.put("sort", sortColumns);
		if (query.getCriteria() != null) {
			json.put("criteria", toJSON(query.getCriteria()));
		}
		if (query.getRange() != null) {
			json.put("range", new JSONArray().put(query.getRange().getStartIndex()).put(query.getRange().getNumOfObjects()));
		}
		return json;
	}

	private static SelectQuery toQuery(JSONObject json)
	{
		SelectQuery query = new SelectQueryImpl(new Table(json.getString("table")));
		JSONArray joins = json.getJSONArray("joins");
		for (int i = 0; i < joins.length(); i++) {
			JSONObject item = joins.getJSONObject(i);
			if (item.has("criteria")) {
				query.addJoin(new Join(item.getString("baseTable"), item.getString("baseAlias"), item.getString("referencedTable"),
						item.getString("referencedAlias"), toCriteria(item.getJSONObject("criteria")), item.getInt("type")));
			} else {
				query.addJoin(new Join(item.getString("baseTable"), item.getString("referencedTable"), strings(item.getJSONArray("baseColumns")),
						strings(item.getJSONArray("referencedColumns")), item.getString("baseAlias"), item.getString("referencedAlias"), item.getInt("type")));
			}
		}
		query.addSelectColumns(toColumns(json.getJSONArray("columns")));
		query.addGroupByColumns(toColumns(json.getJSONArray("groupBy")));
		JSONArray sortColumns = json.getJSONArray("sort");
		for (int i = 0; i < sortColumns.length(); i++) {
			JSONObject item = sortColumns.getJSONObject(i);
			query.addSortColumn(new SortColumn(toColumn(item.getJSONObject("column")), item.getBoolean("ascending")));
		}
		if (json.has("criteria")) {
			query.setCriteria(toCriteria(json.getJSONObject("criteria")));
		}
		if (json.has("range")) {
			query.setRange(new Range(json.getJSONArray("range").getInt(0), json.getJSONArray("range").getInt(1)));
		}
		return query;
	}

	private static JSONArray toJSON(List<Column> columns)
	{
		JSONArray array = new JSONArray();
		for (Column column : columns) {
			array.put(toJSON(column));
		}
		return array;
	}

	private static JSONObject toJSON(Column column)
	{
		JSONObject json = new JSONObject();
		json.put("column", column.getColumnName());
		json.putOpt("table", column.getTableAlias());
		json.putOpt("alias", column.getColumnAlias());
		json.putOpt("function", column.getFunction());
		json.put("distinct", column.isDistinct());
		if (column instanceof DerivedColumn) {
			json.put("subQuery", toJSON(((DerivedColumn) column).getSubQuery()));
		}
		return json;
	}

	private static List<Column> toColumns(JSONArray array)
	{
		List<Column> columns = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			columns.add(toColumn(array.getJSONObject(i)));
		}
		return columns;
	}

	private static Column toColumn(JSONObject json)
	{
		if (json.has("subQuery")) {
			return new DerivedColumn(json.getString("column"), toQuery(json.getJSONObject("subQuery")));
		}
		Column column = new Column(json.optString("table", null), json.getString("column"), json.optString("alias", null));
		if ("COUNT".equals(json.optString("function"))) {
			column = column.count();
		} else if ("MAX".equals(json.optString("function"))) {
			column = column.maximum();
		}
		return json.getBoolean("distinct") ? column.distinct() : column;
	}

	private static JSONObject toJSON(Criteria criteria)
	{
		JSONObject json = new JSONObject();
		if (criteria.getLeftCriteria() != null) {
			json.put("left", toJSON(criteria.getLeftCriteria()));
			json.put("operator", criteria.getOperator().trim());
			json.put("right", toJSON(criteria.getRightCriteria()));
			return json;
		}
		json.put("column", toJSON(criteria.getColumn()));
		json.put("value", toJSONValue(criteria.getValue()));
		json.put("comparator", criteria.getComparator());
		json.put("caseSensitive", criteria.isCaseSensitive());
		return json;
	}

	private static Criteria toCriteria(JSONObject json)
	{
		if (json.has("left")) {
			Criteria left = toCriteria(json.getJSONObject("left"));
			Criteria right = toCriteria(json.getJSONObject("right"));
			return "AND".equals(json.getString("operator")) ? left.and(right) : left.or(right);
		}
		return new Criteria(toColumn(json.getJSONObject("column")), fromJSONValue(json.getJSONObject("value")), json.getInt("comparator"),
				json.getBoolean("caseSensitive"));
	}

	/** {"type": ..., "value": ...}, the value as text for numbers so that no precision is lost. */
	private static JSONObject toJSONValue(Object value)
	{
		JSONObject json = new JSONObject();
		if (value == null) {
			return json.put("type", "null");
		}
		if (value instanceof Column) {
			return json.put("type", "Column").put("value", toJSON((Column) value));
		}
		if (Criteria.isList(value)) {
			JSONArray array = new JSONArray();
			for (Object element : Criteria.toList(value)) {
				array.put(toJSONValue(element));
			}
			// The type tag tells a list from an array. For example, a Long[] is saved as
			// Array:Long and read back as a Long[] through componentType, while an element type
			// that componentType does not list gives an Object[].
			String type = value instanceof Collection ? "List" : "Array:" + value.getClass().getComponentType().getSimpleName();
			return json.put("type", type).put("value", array);
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Double || value instanceof BigDecimal
				|| value instanceof Boolean || value instanceof String) {
			// Numbers are saved as their toString text, so a BigDecimal such as 1.10 keeps its
			// scale when read back.
			return json.put("type", value.getClass().getSimpleName()).put("value", value.toString());
		}
		throw new IllegalArgumentException("Cannot save a criteria value of type " + value.getClass().getName());
	}

	private static Object fromJSONValue(JSONObject json)
	{
		String type = json.getString("type");
		if ("null".equals(type)) {
			return null;
		}
		if ("Column".equals(type)) {
			return toColumn(json.getJSONObject("value"));
		}
		if ("List".equals(type) || type.startsWith("Array:")) {
			JSONArray array = json.getJSONArray("value");
			List<Object> elements = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				elements.add(fromJSONValue(array.getJSONObject(i)));
			}
			if ("List".equals(type)) {
				return elements;
			}
			Class<?> componentType = componentType(type.substring("Array:".length()));
			Object values = Array.newInstance(componentType, elements.size());
			for (int i = 0; i < elements.size(); i++) {
				Array.set(values, i, elements.get(i));
			}
			return values;
		}
		String text = json.getString("value");
		switch (type) {
		case "Long":
			return Long.valueOf(text);
		case "Integer":
			return Integer.valueOf(text);
		case "Double":
			return Double.valueOf(text);
		case "BigDecimal":
			return new BigDecimal(text);
		case "Boolean":
			return Boolean.valueOf(text);
		default:
			return text;
		}
	}

	private static Class<?> componentType(String simpleName)
	{
		switch (simpleName) {
		case "Long":
			return Long.class;
		case "Integer":
			return Integer.class;
		case "Double":
			return Double.class;
		case "BigDecimal":
			return BigDecimal.class;
		case "Boolean":
			return Boolean.class;
		case "String":
			return String.class;
		default:
			return Object.class;
		}
	}

	private static String[] strings(JSONArray array)
	{
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}
}
