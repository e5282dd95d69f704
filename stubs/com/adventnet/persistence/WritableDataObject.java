package com.adventnet.persistence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it: the
 * DataObject implementation. Rows are kept per table in the order added; the rows with a pending
 * write are kept in the order first changed. Iterators run over a copy, so rows may be deleted
 * while iterating.
 */
public class WritableDataObject implements DataObject, Cloneable
{
	private static final Logger LOGGER = Logger.getLogger(WritableDataObject.class.getName());

	private LinkedHashMap<String, String> tableNames = new LinkedHashMap<>();
	private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
	private List<Row> operations = new ArrayList<>();
	private List<String[][]> relations = new ArrayList<>();

	public WritableDataObject()
	{
	}

	@Override
	public boolean containsTable(String tableName)
	{
		return size(tableName) > 0;
	}

	@Override
	public boolean isEmpty()
	{
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<String> getTableNames()
	{
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
			if (!entry.getValue().isEmpty()) {
				names.add(tableNames.get(entry.getKey()));
			}
		}
		return names;
	}

	@Override
	public int size(String tableName)
	{
		return rows(tableName).size();
	}

	@Override
	public Iterator<Row> getRows(String tableName)
	{
		return new ArrayList<>(rows(tableName)).iterator();
	}

	@Override
	public Iterator<Row> getRows(String tableName, Criteria criteria)
	{
		return matching(tableName, criteria).iterator();
	}

	@Override
	public Iterator<Row> getRows(String tableName, Row relatedRow)
	{
		return related(tableName, relatedRow).iterator();
	}

	@Override
	public Row getRow(String tableName)
	{
		return getFirstRow(tableName);
	}

	@Override
	public Row getRow(String tableName, Criteria criteria)
	{
		for (Row row : rows(tableName)) {
			if (matches(row, criteria)) {
				return row;
			}
		}
		return null;
	}

	@Override
	public Row getRow(String tableName, Row relatedRow)
	{
		List<Row> rows = related(tableName, relatedRow);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public Row getFirstRow(String tableName)
	{
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public Row getLastRow(String tableName)
	{
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	@Override
	public Row findRow(Row row)
	{
		for (Row candidate : rows(row.getTableName())) {
			boolean same = true;
			for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
				Object value = row.get(entry.getKey());
				if (!(value instanceof UniqueValueHolder) && !Row.valuesEqual(value, candidate.get(entry.getKey()))) {
					same = false;
					break;
				}
			}
			if (same) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public Object getFirstValue(String tableName, String columnName)
	{
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	@Override
	public Object getValue(String tableName, String columnName, Criteria criteria)
	{
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	@Override
	public DataObject getDataObject(String tableName, Criteria criteria)
	{
		WritableDataObject subset = new WritableDataObject();
		for (Row row : matching(tableName, criteria)) {
			subset.append(row);
		}
		subset.relations.addAll(relations);
		return subset;
	}

	@Override
	public void addRow(Row row)
	{
		List<Row> rows = table(row.getTableName());
		if (indexOf(rows, row) >= 0) {
			return;
		}
		rows.add(row);
		row.setOperation(Row.ADD);
		if (indexOf(operations, row) < 0) {
			operations.add(row);
		}
	}

	@Override
	public void updateRow(Row row)
	{
		List<Row> rows = table(row.getTableName());
		if (indexOf(rows, row) < 0) {
			rows.add(row);
		}
		if (row.getOperation() != Row.ADD) {
			row.setOperation(Row.UPDATE);
		}
		if (indexOf(operations, row) < 0) {
			operations.add(row);
		}
	}

	@Override
	public void deleteRow(Row row)
	{
		List<Row> rows = table(row.getTableName());
		int index = indexOf(rows, row);
		if (index >= 0) {
			rows.remove(index);
		}
		if (row.getOperation() == Row.ADD) {
			row.setOperation(Row.NONE);
			if (indexOf(operations, row) >= 0) {
				operations.remove(indexOf(operations, row));
			}
			return;
		}
		row.setOperation(Row.DELETE);
		if (indexOf(operations, row) < 0) {
			operations.add(row);
		}
	}

	@Override
	public void deleteRows(String tableName, Criteria criteria)
	{
		for (Row row : matching(tableName, criteria)) {
			deleteRow(row);
		}
	}

	@Override
	public void set(String tableName, String columnName, Object value)
	{
		set(tableName, columnName, value, null);
	}

	@Override
	public void set(String tableName, String columnName, Object value, Criteria criteria)
	{
		for (Row row : matching(tableName, criteria)) {
			row.set(columnName, value);
			updateRow(row);
		}
	}

	@Override
	public List<Row> getOperations()
	{
		return new ArrayList<>(operations);
	}

	@Override
	public Object clone()
	{
		try {
			WritableDataObject copy = (WritableDataObject) super.clone();
			Map<Row, Row> copies = new IdentityHashMap<>();
			copy.tableNames = new LinkedHashMap<>(tableNames);
			copy.tables = new LinkedHashMap<>();
			for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
				List<Row> rows = new ArrayList<>();
				for (Row row : entry.getValue()) {
					rows.add(copies.computeIfAbsent(row, r -> (Row) r.clone()));
				}
				copy.tables.put(entry.getKey(), rows);
			}
			copy.operations = new ArrayList<>();
			for (Row row : operations) {
				copy.operations.add(copies.computeIfAbsent(row, r -> (Row) r.clone()));
			}
			copy.relations = new ArrayList<>(relations);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder("DataObject{");
		for (String tableName : getTableNames()) {
			text.append(tableName).append('=').append(rows(tableName)).append(' ');
		}
		return text.append("operations=").append(operations.size()).append('}').toString();
	}

	/** Adds a row read from the database, with no pending write. */
	void append(Row row)
	{
		table(row.getTableName()).add(row);
	}

	/** Records that rows of the two tables (or aliases) are related through these columns. */
	void addRelation(String tableName, String[] columns, String otherTableName, String[] otherColumns)
	{
		relations.add(new String[][] {{tableName}, columns, {otherTableName}, otherColumns});
	}

	/** The rows with a pending write (the live list). */
	List<Row> pendingRows()
	{
		return operations;
	}

	/** After the pending writes are stored: no write is pending, and generated values replace placeholders. */
	void written()
	{
		for (Row row : operations) {
			row.setOperation(Row.NONE);
		}
		operations.clear();
		for (List<Row> rows : tables.values()) {
			for (Row row : rows) {
				row.resolvePlaceholders();
			}
		}
	}

	private List<Row> rows(String tableName)
	{
		List<Row> rows = tables.get(tableName.toUpperCase(Locale.ROOT));
		return rows != null ? rows : new ArrayList<>();
	}

	private List<Row> table(String tableName)
	{
		String key = tableName.toUpperCase(Locale.ROOT);
		tableNames.putIfAbsent(key, tableName);
		return tables.computeIfAbsent(key, k -> new ArrayList<>());
	}

	/** The position of that very Row object in the list (rows equal by value are not it), or -1. */
	static int indexOf(List<Row> rows, Row row)
	{
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) == row) {
				return i;
			}
		}
		return -1;
	}

	private List<Row> matching(String tableName, Criteria criteria)
	{
		List<Row> result = new ArrayList<>();
		for (Row row : rows(tableName)) {
			if (matches(row, criteria)) {
				result.add(row);
			}
		}
		return result;
	}

	/** Rows of the table whose link columns hold the related row's values. */
	private List<Row> related(String tableName, Row relatedRow)
	{
		List<Row> result = new ArrayList<>();
		String[][] link = link(relatedRow, tableName);
		if (link == null) {
			return result;
		}
		for (Row candidate : rows(tableName)) {
			boolean same = true;
			for (int i = 0; i < link[0].length && same; i++) {
				Object value = relatedRow.get(link[0][i]);
				same = value != null && Row.valuesEqual(value, candidate.get(link[1][i]));
			}
			if (same) {
				result.add(candidate);
			}
		}
		return result;
	}

	/** {the related row's columns, the table's columns}: from the query's joins, else the foreign keys. */
	private String[][] link(Row relatedRow, String tableName)
	{
		for (String[][] relation : relations) {
			if (relation[0][0].equalsIgnoreCase(relatedRow.getTableName()) && relation[2][0].equalsIgnoreCase(tableName)) {
				return new String[][] {relation[1], relation[3]};
			}
			if (relation[2][0].equalsIgnoreCase(relatedRow.getTableName()) && relation[0][0].equalsIgnoreCase(tableName)) {
				return new String[][] {relation[3], relation[1]};
			}
		}
		List<Row> rows = rows(tableName);
		String originalTableName = rows.isEmpty() ? tableName : rows.get(0).getOriginalTableName();
		try {
			return QueryConstructor.foreignKeyColumns(relatedRow.getOriginalTableName(), originalTableName);
		} catch (MetaDataException e) {
			LOGGER.log(Level.FINE, "No foreign keys between " + relatedRow.getOriginalTableName() + " and " + originalTableName, e);
		}
		return null;
	}

	/** Evaluates the criteria on the row (comparators as in Criteria); a null criteria matches every row. */
	static boolean matches(Row row, Criteria criteria)
	{
		if (criteria == null) {
			return true;
		}
		if (criteria.getLeftCriteria() != null) {
			boolean left = matches(row, criteria.getLeftCriteria());
			if ("AND".equals(criteria.getOperator().trim())) {
				return left && matches(row, criteria.getRightCriteria());
			}
			return left || matches(row, criteria.getRightCriteria());
		}
		Object value = criteria.getValue();
		if (value instanceof DerivedColumn) {
			throw new IllegalArgumentException("A sub-query criteria cannot be evaluated on rows in memory: " + criteria);
		}
		if (value instanceof Column) {
			value = row.get(((Column) value).getColumnName());
		}
		Object rowValue = row.get(criteria.getColumn().getColumnName());
		boolean ignoreCase = !criteria.isCaseSensitive();
		switch (criteria.getComparator()) {
		case 0:
			return value == null ? rowValue == null : Criteria.isList(value) ? in(rowValue, value, ignoreCase) : equal(rowValue, value, ignoreCase);
		case 1:
			if (value == null) {
				return rowValue != null;
			}
			return rowValue != null && (Criteria.isList(value) ? !in(rowValue, value, ignoreCase) : !equal(rowValue, value, ignoreCase));
		case 2:
			return rowValue != null && like(rowValue, value, ignoreCase);
		case 3:
			return rowValue != null && !like(rowValue, value, ignoreCase);
		case 4:
			return rowValue != null && value != null && compare(rowValue, value, ignoreCase) >= 0;
		case 5:
			return rowValue != null && value != null && compare(rowValue, value, ignoreCase) > 0;
		case 6:
			return rowValue != null && value != null && compare(rowValue, value, ignoreCase) <= 0;
		case 7:
			return rowValue != null && value != null && compare(rowValue, value, ignoreCase) < 0;
		case 8:
			return rowValue != null && in(rowValue, value, ignoreCase);
		case 9:
			return rowValue != null && !in(rowValue, value, ignoreCase);
		case 10:
			return rowValue != null && text(rowValue, ignoreCase).startsWith(text(value, ignoreCase));
		case 12:
		case 22:
			return rowValue != null && text(rowValue, ignoreCase).contains(text(value, ignoreCase));
		case 14:
			List<Object> bounds = Criteria.toList(value);
			return rowValue != null && compare(rowValue, bounds.get(0), ignoreCase) >= 0 && compare(rowValue, bounds.get(1), ignoreCase) <= 0;
		default:
			throw new IllegalArgumentException("Unknown comparator " + criteria.getComparator());
		}
	}

	private static boolean equal(Object rowValue, Object value, boolean ignoreCase)
	{
		if (ignoreCase && rowValue instanceof String && value instanceof String) {
			return ((String) rowValue).equalsIgnoreCase((String) value);
		}
		return Row.valuesEqual(rowValue, value);
	}

	private static boolean in(Object rowValue, Object values, boolean ignoreCase)
	{
		for (Object value : Criteria.toList(values)) {
			if (equal(rowValue, value, ignoreCase)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object rowValue, Object value, boolean ignoreCase)
	{
		if (rowValue instanceof Number || value instanceof Number) {
			try {
				return new BigDecimal(rowValue.toString()).compareTo(new BigDecimal(value.toString()));
			} catch (NumberFormatException e) {
				return rowValue.toString().compareTo(value.toString());
			}
		}
		if (rowValue instanceof String || value instanceof String) {
			return ignoreCase ? rowValue.toString().compareToIgnoreCase(value.toString()) : rowValue.toString().compareTo(value.toString());
		}
		return ((Comparable) rowValue).compareTo(value);
	}

	/** SQL-like match of the value's text against a pattern with '*' for any characters. */
	private static boolean like(Object rowValue, Object pattern, boolean ignoreCase)
	{
		StringBuilder regex = new StringBuilder();
		for (String part : String.valueOf(pattern).split("\\*", -1)) {
			regex.append(Pattern.quote(part)).append(".*");
		}
		regex.setLength(regex.length() - 2);
		int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(rowValue.toString()).matches();
	}

	private static String text(Object value, boolean ignoreCase)
	{
		String text = String.valueOf(value);
		return ignoreCase ? text.toLowerCase(Locale.ROOT) : text;
	}
}
