package com.adventnet.persistence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it: one
 * row of a table, its values by column name (any case). A new Row of a table whose primary key
 * the database generates holds a placeholder in that column until the row is added; afterwards
 * get() returns the generated value. A row read from a query under a table alias is named by the
 * alias; getOriginalTableName() gives the table. Two rows are equal when they are of the same
 * table and hold equal values.
 */
public class Row implements Cloneable
{
	static final int NONE = 0;
	static final int ADD = 1;
	static final int UPDATE = 2;
	static final int DELETE = 3;

	private static final Logger LOGGER = Logger.getLogger(Row.class.getName());

	private final String tableName;
	private final String originalTableName;
	private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	/** The values as stored in the database; null for a row not stored yet. */
	private Map<String, Object> originalValues;
	private int operation = NONE;

	public Row(String tableName)
	{
		this.tableName = tableName;
		this.originalTableName = tableName;
		TableDefinition definition = definition(tableName);
		if (definition != null) {
			for (String keyColumn : definition.getPrimaryKey().getColumnList()) {
				ColumnDefinition column = definition.getColumnDefinitionByName(keyColumn);
				if (column != null && column.isIdentity()) {
					values.put(key(keyColumn), new UniqueValueHolder(this, keyColumn));
				}
			}
		}
	}

	/** A row as read from the database. */
	Row(String tableName, String originalTableName, Map<String, Object> storedValues)
	{
		this.tableName = tableName;
		this.originalTableName = originalTableName;
		for (Map.Entry<String, Object> entry : storedValues.entrySet()) {
			values.put(key(entry.getKey()), entry.getValue());
		}
		originalValues = new HashMap<>(values);
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getOriginalTableName()
	{
		return originalTableName;
	}

	public Object get(String columnName)
	{
		Object value = values.get(key(columnName));
		if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null) {
			return ((UniqueValueHolder) value).getValue();
		}
		return value;
	}

	public void set(String columnName, Object value)
	{
		values.put(key(columnName), value);
	}

	public Long getLong(String columnName)
	{
		Object value = get(columnName);
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
	}

	public String getString(String columnName)
	{
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public Boolean getBoolean(String columnName)
	{
		Object value = get(columnName);
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		return value instanceof Number ? Boolean.valueOf(((Number) value).intValue() != 0) : Boolean.valueOf(value.toString().trim());
	}

	/** The value the database holds for the column (before changes made since); null for a row not stored yet. */
	public Object getOriginalValue(String columnName)
	{
		return originalValues == null ? null : originalValues.get(key(columnName));
	}

	/** The table's primary key columns (empty when unknown). */
	public List<String> getPKColumns()
	{
		TableDefinition definition = definition(originalTableName);
		return definition == null ? new ArrayList<>() : new ArrayList<>(definition.getPrimaryKey().getColumnList());
	}

	/** The columns set on this row (upper-cased). */
	public List<String> getColumns()
	{
		return new ArrayList<>(values.keySet());
	}

	/** The pending write: 1 add, 2 update, 3 delete; 0 when there is none. */
	public int getOperationIndex()
	{
		return operation;
	}

	@Override
	public Object clone()
	{
		try {
			Row copy = (Row) super.clone();
			copy.values = new LinkedHashMap<>(values);
			copy.originalValues = originalValues == null ? null : new HashMap<>(originalValues);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Row)) {
			return false;
		}
		Row other = (Row) obj;
		if (!originalTableName.equalsIgnoreCase(other.originalTableName) || !values.keySet().equals(other.values.keySet())) {
			return false;
		}
		for (String column : values.keySet()) {
			if (!valuesEqual(get(column), other.get(column))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		return originalTableName.toUpperCase(Locale.ROOT).hashCode() * 31 + values.keySet().hashCode();
	}

	@Override
	public String toString()
	{
		return tableName + values;
	}

	int getOperation()
	{
		return operation;
	}

	void setOperation(int operation)
	{
		this.operation = operation;
	}

	boolean isStored()
	{
		return originalValues != null;
	}

	/** The columns set on this row, upper-cased, with their values as set (placeholders included). */
	Map<String, Object> getValues()
	{
		return values;
	}

	/** Columns whose value differs from the stored one (all columns for a row not stored yet). */
	List<String> getChangedColumns()
	{
		List<String> changed = new ArrayList<>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (originalValues == null || !originalValues.containsKey(entry.getKey())
					|| originalValues.get(entry.getKey()) != entry.getValue() && !valuesEqual(originalValues.get(entry.getKey()), entry.getValue())) {
				changed.add(entry.getKey());
			}
		}
		return changed;
	}

	/** Records that the database now holds these values (merged over the row's own). */
	void stored(Map<String, Object> storedValues)
	{
		for (Map.Entry<String, Object> entry : storedValues.entrySet()) {
			values.put(key(entry.getKey()), entry.getValue());
		}
		originalValues = new HashMap<>(values);
	}

	/** Replaces placeholders whose value is now generated by that value. */
	void resolvePlaceholders()
	{
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (entry.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) entry.getValue()).getValue() != null) {
				entry.setValue(((UniqueValueHolder) entry.getValue()).getValue());
			}
		}
		if (originalValues != null) {
			for (Map.Entry<String, Object> entry : originalValues.entrySet()) {
				if (entry.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) entry.getValue()).getValue() != null) {
					entry.setValue(((UniqueValueHolder) entry.getValue()).getValue());
				}
			}
		}
	}

	static String key(String columnName)
	{
		return columnName.toUpperCase(Locale.ROOT);
	}

	/** Equality as the database compares: numbers by value, other values by equals(). */
	static boolean valuesEqual(Object a, Object b)
	{
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
			} catch (NumberFormatException e) {
				return a.equals(b);
			}
		}
		if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
			return a.toString().equals(b.toString());
		}
		return a.equals(b);
	}

	static TableDefinition definition(String tableName)
	{
		try {
			return MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (MetaDataException e) {
			LOGGER.log(Level.FINE, "No definition for " + tableName, e);
			return null;
		}
	}
}
