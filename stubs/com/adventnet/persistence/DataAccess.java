package com.adventnet.persistence;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it:
 * reads queries into DataObjects and writes DataObjects back.
 * <p>
 * get(): each result row is split per table (per table alias when a join gives one) into Rows
 * named as the query names the table; "*" selects every column of its table. When the query has
 * joins, a table's rows are kept once each (by primary key when it is selected, else by the
 * selected values), and a table with only nulls in a result row (an outer join without a match)
 * gets no row from it. Rows keep the result's order. A COUNT column's value is an Integer.
 * <p>
 * add() and update() both write every pending change of the DataObject in one transaction, or
 * within the thread's transaction when one is active: the new rows first (a row after the rows
 * whose generated key or key values it refers to), then the changed rows (only their changed
 * columns), then the deleted rows (children first). A new row of a table with a HELPDESKID column
 * that does not set it gets the thread's helpdesk (MDHThreadLocal). Values are converted to their
 * column's type; a new row's generated key replaces its placeholder in every row holding it. On
 * failure nothing of the DataObject is written and its rows are left as they were.
 */
public final class DataAccess
{
	private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

	private DataAccess()
	{
	}

	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		Map<String, String> tableNames = new HashMap<>();
		Map<String, String> aliasNames = new LinkedHashMap<>();
		String baseTable = query.getTableList().get(0).getTableName();
		declare(tableNames, aliasNames, baseTable, baseTable);
		WritableDataObject result = new WritableDataObject();
		for (Join join : query.getJoins()) {
			declare(tableNames, aliasNames, join.getBaseTableAlias(), join.getBaseTableName());
			declare(tableNames, aliasNames, join.getReferencedTableAlias(), join.getReferencedTableName());
			if (join.getBaseTableColumns() != null) {
				result.addRelation(join.getBaseTableAlias(), join.getBaseTableColumns(), join.getReferencedTableAlias(), join.getReferencedTableColumns());
			}
		}
		List<Column> columns = expand(query, tableNames, aliasNames);
		SelectQuery sql = new SelectQueryImpl(new Table(baseTable));
		for (Join join : query.getJoins()) {
			sql.addJoin(join);
		}
		sql.addSelectColumns(columns);
		sql.setCriteria(query.getCriteria());
		sql.addGroupByColumns(query.getGroupByColumns());
		sql.addSortColumns(query.getSortColumns());
		sql.setRange(query.getRange());

		boolean joined = !query.getJoins().isEmpty();
		Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				DataSet dataSet = RelationalAPI.getInstance().executeQuery(sql, connection)) {
			while (dataSet.next()) {
				Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
				for (int i = 0; i < columns.size(); i++) {
					Column column = columns.get(i);
					if (column instanceof DerivedColumn || column.getTableAlias() == null) {
						continue;
					}
					Object value = dataSet.getValue(i + 1);
					if ("COUNT".equals(column.getFunction()) && value instanceof Number) {
						value = Integer.valueOf(((Number) value).intValue());
					}
					Map<String, Object> values = byTable.computeIfAbsent(upper(column.getTableAlias()), k -> new LinkedHashMap<>());
					if (values.get(upper(column.getColumnName())) == null) {
						values.put(upper(column.getColumnName()), value);
					}
				}
				for (Map.Entry<String, Map<String, Object>> entry : byTable.entrySet()) {
					Map<String, Object> values = entry.getValue();
					String tableName = tableNames.getOrDefault(entry.getKey(), entry.getKey());
					if (joined) {
						if (allNull(values)) {
							continue;
						}
						List<Object> key = rowKey(tableName, values);
						Map<List<Object>, Row> rows = seen.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
						if (rows.containsKey(key)) {
							continue;
						}
						Row row = new Row(aliasNames.getOrDefault(entry.getKey(), entry.getKey()), tableName, values);
						rows.put(key, row);
						result.append(row);
					} else {
						result.append(new Row(aliasNames.getOrDefault(entry.getKey(), entry.getKey()), tableName, values));
					}
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException("Query failed: " + e.getMessage(), e, baseTable, null);
		}
		return result;
	}

	/** Every column of the table's rows matching the criteria (all rows when it is null). */
	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	/** Writes every pending change of the DataObject (see the class comment) and returns it. */
	public static DataObject add(DataObject dataObject) throws DataAccessException
	{
		return write(dataObject);
	}

	/** Writes every pending change of the DataObject (see the class comment) and returns it. */
	public static DataObject update(DataObject dataObject) throws DataAccessException
	{
		return write(dataObject);
	}

	/** Runs the update, returning the number of rows changed. */
	public static int update(UpdateQuery query) throws DataAccessException
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			return RelationalAPI.getInstance().executeUpdate(query, connection);
		} catch (SQLException e) {
			throw new DataAccessException("Update failed: " + e.getMessage(), e, query.getTableName(),
					query.getUpdateColumns().keySet().toArray(new String[0]));
		}
	}

	/** Deletes the rows matching the criteria from the table its (first) column names; returns how many. */
	public static int delete(Criteria criteria) throws DataAccessException
	{
		Criteria leaf = criteria;
		while (leaf.getLeftCriteria() != null) {
			leaf = leaf.getLeftCriteria();
		}
		DeleteQueryImpl query = new DeleteQueryImpl(leaf.getColumn().getTableAlias());
		query.setCriteria(criteria);
		return DeleteUtil.executeDelete(query);
	}

	/** Deletes the row (by its primary key); returns how many rows were deleted. */
	public static int delete(Row row) throws DataAccessException
	{
		int[] count = new int[1];
		inTransaction(connection -> count[0] = deleteRow(connection, row));
		return count[0];
	}

	private static void declare(Map<String, String> tableNames, Map<String, String> aliasNames, String alias, String tableName)
	{
		tableNames.putIfAbsent(upper(alias), tableName);
		aliasNames.putIfAbsent(upper(alias), alias);
	}

	/** The select columns with "*" replaced by the table's columns (all tables' columns when none is selected). */
	private static List<Column> expand(SelectQuery query, Map<String, String> tableNames, Map<String, String> aliasNames) throws DataAccessException
	{
		List<Column> selected = new ArrayList<>(query.getSelectColumns());
		if (selected.isEmpty()) {
			for (String alias : aliasNames.values()) {
				selected.add(Column.getColumn(alias, "*"));
			}
		}
		List<Column> columns = new ArrayList<>();
		for (Column column : selected) {
			if (!"*".equals(column.getColumnName()) || column.getFunction() != null || column instanceof DerivedColumn) {
				columns.add(column);
				continue;
			}
			String tableName = tableNames.getOrDefault(upper(column.getTableAlias()), column.getTableAlias());
			TableDefinition definition = Row.definition(tableName);
			if (definition == null) {
				throw new DataAccessException("No table " + tableName, null, tableName, null);
			}
			for (ColumnDefinition columnDefinition : definition.getColumnList()) {
				columns.add(Column.getColumn(column.getTableAlias(), columnDefinition.getColumnName()));
			}
		}
		return columns;
	}

	private static boolean allNull(Map<String, Object> values)
	{
		for (Object value : values.values()) {
			if (value != null) {
				return false;
			}
		}
		return true;
	}

	/** The primary key values when all are selected, else all the selected values. */
	private static List<Object> rowKey(String tableName, Map<String, Object> values)
	{
		TableDefinition definition = Row.definition(tableName);
		List<Object> key = new ArrayList<>();
		if (definition != null && !definition.getPrimaryKey().getColumnList().isEmpty()) {
			for (String keyColumn : definition.getPrimaryKey().getColumnList()) {
				Object value = values.get(upper(keyColumn));
				if (value == null) {
					key.clear();
					break;
				}
				key.add(value);
			}
		}
		if (key.isEmpty()) {
			key.add(new ArrayList<>(values.values()));
		}
		return key;
	}

	private static DataObject write(DataObject dataObject) throws DataAccessException
	{
		if (!(dataObject instanceof WritableDataObject)) {
			throw new IllegalArgumentException("Not a WritableDataObject: " + dataObject);
		}
		WritableDataObject writable = (WritableDataObject) dataObject;
		List<Row> inserts = new ArrayList<>();
		List<Row> updates = new ArrayList<>();
		List<Row> deletes = new ArrayList<>();
		for (Row row : writable.pendingRows()) {
			(row.getOperation() == Row.ADD ? inserts : row.getOperation() == Row.UPDATE ? updates : deletes).add(row);
		}
		if (inserts.isEmpty() && updates.isEmpty() && deletes.isEmpty()) {
			return dataObject;
		}
		Map<Row, Map<String, Object>> stored = new IdentityHashMap<>();
		List<UniqueValueHolder> generated = new ArrayList<>();
		try {
			inTransaction(connection -> {
				for (Row row : order(inserts, false)) {
					stored.put(row, insertRow(connection, row, generated));
				}
				for (Row row : updates) {
					stored.put(row, updateRow(connection, row));
				}
				for (Row row : order(deletes, true)) {
					deleteRow(connection, row);
				}
			});
		} catch (DataAccessException e) {
			for (UniqueValueHolder holder : generated) {
				holder.setValue(null);
			}
			throw e;
		}
		for (Map.Entry<Row, Map<String, Object>> entry : stored.entrySet()) {
			entry.getKey().stored(entry.getValue());
		}
		writable.written();
		return dataObject;
	}

	private interface Work
	{
		void run(Connection connection) throws SQLException, DataAccessException;
	}

	/** Runs the work atomically: in the thread's transaction (undone to a savepoint on failure), else in a transaction of its own. */
	private static void inTransaction(Work work) throws DataAccessException
	{
		Connection bound = ThreadUserTransaction.getConnection();
		try {
			if (bound != null) {
				Savepoint savepoint = bound.setSavepoint();
				try {
					work.run(bound);
					bound.releaseSavepoint(savepoint);
				} catch (SQLException | DataAccessException | RuntimeException e) {
					bound.rollback(savepoint);
					throw e;
				}
				return;
			}
			try (Connection connection = RelationalAPI.getInstance().getConnection()) {
				connection.setAutoCommit(false);
				try {
					work.run(connection);
					connection.commit();
				} catch (SQLException | DataAccessException | RuntimeException e) {
					connection.rollback();
					throw e;
				} finally {
					connection.setAutoCommit(true);
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException("Write failed: " + e.getMessage(), e);
		}
	}

	/** Inserts the row; returns every column's stored value (generated key and defaults included). */
	private static Map<String, Object> insertRow(Connection connection, Row row, List<UniqueValueHolder> generated) throws DataAccessException
	{
		String tableName = row.getOriginalTableName();
		TableDefinition definition = definition(tableName);
		List<String> columnNames = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		UniqueValueHolder ownKey = null;
		Map<String, Object> rowValues = new LinkedHashMap<>(row.getValues());
		// A new row of a portal's table that does not set its portal belongs to the thread's portal.
		if (definition.getColumnDefinitionByName("HELPDESKID") != null && !row.getColumns().contains("HELPDESKID") && MDHThreadLocal.getHelpdesk() != null) {
			rowValues.put("HELPDESKID", MDHThreadLocal.getHelpdesk());
		}
		for (Map.Entry<String, Object> entry : rowValues.entrySet()) {
			ColumnDefinition column = column(definition, entry.getKey());
			Object value = entry.getValue();
			if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getOwner() == row && ((UniqueValueHolder) value).getValue() == null) {
				ownKey = (UniqueValueHolder) value;
				continue;
			}
			columnNames.add(column.getColumnName());
			values.add(column.convert(resolve(value, tableName, column)));
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(RelationalAPI.quote(definition.getTableName()));
		if (columnNames.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			sql.append(" (");
			for (int i = 0; i < columnNames.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(RelationalAPI.quote(columnNames.get(i)));
			}
			sql.append(") VALUES (").append("?, ".repeat(columnNames.size() - 1)).append("?)");
		}
		Map<String, Object> stored = new LinkedHashMap<>();
		try (PreparedStatement statement = connection.prepareStatement(sql.toString(), definition.getColumnNames().toArray(new String[0]))) {
			bind(statement, values);
			LOGGER.log(Level.FINE, "SQL: {0} {1}", new Object[] {sql, values});
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				if (keys.next()) {
					ResultSetMetaData metaData = keys.getMetaData();
					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						stored.put(metaData.getColumnLabel(i), read(keys.getObject(i)));
					}
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException("Insert into " + tableName + " failed: " + e.getMessage(), e, tableName, columnNames.toArray(new String[0]));
		}
		for (int i = 0; i < columnNames.size(); i++) {
			stored.putIfAbsent(columnNames.get(i), values.get(i));
		}
		if (ownKey != null) {
			Object key = null;
			for (Map.Entry<String, Object> entry : stored.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(keyColumnOf(row, ownKey))) {
					key = entry.getValue();
				}
			}
			ownKey.setValue(key);
			generated.add(ownKey);
		}
		return stored;
	}

	/** Updates the row's changed columns (every set column of a row not read from the database); returns them as stored. */
	private static Map<String, Object> updateRow(Connection connection, Row row) throws DataAccessException
	{
		String tableName = row.getOriginalTableName();
		TableDefinition definition = definition(tableName);
		List<String> keyColumns = keyColumns(definition);
		List<String> columnNames = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (String changed : row.getChangedColumns()) {
			if (!row.isStored() && containsIgnoreCase(keyColumns, changed)) {
				continue;
			}
			ColumnDefinition column = column(definition, changed);
			columnNames.add(column.getColumnName());
			values.add(column.convert(resolve(row.getValues().get(changed), tableName, column)));
		}
		Map<String, Object> stored = new LinkedHashMap<>();
		if (columnNames.isEmpty()) {
			return stored;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(RelationalAPI.quote(definition.getTableName())).append(" SET ");
		for (int i = 0; i < columnNames.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(RelationalAPI.quote(columnNames.get(i))).append(" = ?");
		}
		List<Object> parameters = new ArrayList<>(values);
		sql.append(keyCondition(definition, keyColumns, row, parameters));
		try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			bind(statement, parameters);
			LOGGER.log(Level.FINE, "SQL: {0} {1}", new Object[] {sql, parameters});
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException("Update of " + tableName + " failed: " + e.getMessage(), e, tableName, columnNames.toArray(new String[0]));
		}
		for (int i = 0; i < columnNames.size(); i++) {
			stored.put(columnNames.get(i), values.get(i));
		}
		return stored;
	}

	private static int deleteRow(Connection connection, Row row) throws DataAccessException
	{
		String tableName = row.getOriginalTableName();
		TableDefinition definition = definition(tableName);
		List<Object> parameters = new ArrayList<>();
		String sql = "DELETE FROM " + RelationalAPI.quote(definition.getTableName()) + keyCondition(definition, keyColumns(definition), row, parameters);
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, parameters);
			LOGGER.log(Level.FINE, "SQL: {0} {1}", new Object[] {sql, parameters});
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException("Delete from " + tableName + " failed: " + e.getMessage(), e, tableName, null);
		}
	}

	/** " WHERE" on the row's primary key as stored (as set, for a row not read from the database). */
	private static String keyCondition(TableDefinition definition, List<String> keyColumns, Row row, List<Object> parameters) throws DataAccessException
	{
		StringBuilder condition = new StringBuilder(" WHERE ");
		for (int i = 0; i < keyColumns.size(); i++) {
			ColumnDefinition column = column(definition, keyColumns.get(i));
			Object value = row.isStored() ? row.getOriginalValue(column.getColumnName()) : row.get(column.getColumnName());
			value = resolve(value, definition.getTableName(), column);
			if (value == null) {
				throw new DataAccessException("The row has no value for the key column " + definition.getTableName() + "." + column.getColumnName(),
						null, definition.getTableName(), new String[] {column.getColumnName()});
			}
			condition.append(i > 0 ? " AND " : "").append(RelationalAPI.quote(column.getColumnName())).append(" = ?");
			parameters.add(column.convert(value));
		}
		return condition.toString();
	}

	/**
	 * The rows in an order the database accepts: a row after the rows it refers to (by a generated
	 * key placeholder or by foreign key values), or, for deletes, before them. Otherwise the
	 * given order is kept.
	 */
	private static List<Row> order(List<Row> rows, boolean childrenFirst)
	{
		Map<Row, List<Row>> before = new IdentityHashMap<>();
		for (Row row : rows) {
			before.put(row, new ArrayList<>());
		}
		for (Row row : rows) {
			for (Row parent : parents(row, rows)) {
				if (childrenFirst) {
					before.get(parent).add(row);
				} else {
					before.get(row).add(parent);
				}
			}
		}
		List<Row> ordered = new ArrayList<>();
		List<Row> remaining = new ArrayList<>(rows);
		while (!remaining.isEmpty()) {
			Row next = remaining.get(0);
			for (Row candidate : remaining) {
				boolean ready = true;
				for (Row required : before.get(candidate)) {
					ready &= !containsRow(remaining, required);
				}
				if (ready) {
					next = candidate;
					break;
				}
			}
			ordered.add(next);
			remaining.remove(WritableDataObject.indexOf(remaining, next));
		}
		return ordered;
	}

	/** The rows among the given ones that this row refers to. */
	private static List<Row> parents(Row row, List<Row> rows)
	{
		List<Row> parents = new ArrayList<>();
		for (Object value : row.getValues().values()) {
			if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getOwner() != row
					&& containsRow(rows, ((UniqueValueHolder) value).getOwner())) {
				parents.add(((UniqueValueHolder) value).getOwner());
			}
		}
		TableDefinition definition = Row.definition(row.getOriginalTableName());
		if (definition == null) {
			return parents;
		}
		for (ForeignKeyDefinition foreignKey : definition.getForeignKeyList()) {
			for (Row other : rows) {
				if (other == row || !other.getOriginalTableName().equalsIgnoreCase(foreignKey.getReferencedTableName())) {
					continue;
				}
				boolean refers = true;
				for (int i = 0; i < foreignKey.getFkColumns().size() && refers; i++) {
					Object value = row.get(foreignKey.getFkColumns().get(i));
					refers = value != null && !(value instanceof UniqueValueHolder)
							&& Row.valuesEqual(value, other.get(foreignKey.getFkRefColumns().get(i)));
				}
				if (refers) {
					parents.add(other);
				}
			}
		}
		return parents;
	}

	private static boolean containsRow(List<Row> rows, Row row)
	{
		return WritableDataObject.indexOf(rows, row) >= 0;
	}

	private static String keyColumnOf(Row row, UniqueValueHolder holder)
	{
		for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
			if (entry.getValue() == holder) {
				return entry.getKey();
			}
		}
		return null;
	}

	private static Object resolve(Object value, String tableName, ColumnDefinition column) throws DataAccessException
	{
		if (!(value instanceof UniqueValueHolder)) {
			return value;
		}
		Object generated = ((UniqueValueHolder) value).getValue();
		if (generated == null) {
			throw new DataAccessException(tableName + "." + column.getColumnName() + " refers to " + value + ", whose row is not added", null,
					tableName, new String[] {column.getColumnName()});
		}
		return generated;
	}

	private static TableDefinition definition(String tableName) throws DataAccessException
	{
		TableDefinition definition = Row.definition(tableName);
		if (definition == null) {
			throw new DataAccessException("No table " + tableName, null, tableName, null);
		}
		return definition;
	}

	private static ColumnDefinition column(TableDefinition definition, String columnName) throws DataAccessException
	{
		ColumnDefinition column = definition.getColumnDefinitionByName(columnName);
		if (column == null) {
			throw new DataAccessException("No column " + definition.getTableName() + "." + columnName, null, definition.getTableName(),
					new String[] {columnName});
		}
		return column;
	}

	private static List<String> keyColumns(TableDefinition definition) throws DataAccessException
	{
		List<String> keyColumns = definition.getPrimaryKey().getColumnList();
		if (keyColumns.isEmpty()) {
			throw new DataAccessException("The table " + definition.getTableName() + " has no primary key", null, definition.getTableName(), null);
		}
		return keyColumns;
	}

	private static boolean containsIgnoreCase(List<String> names, String name)
	{
		for (String candidate : names) {
			if (candidate.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static void bind(PreparedStatement statement, List<Object> values) throws SQLException
	{
		for (int i = 0; i < values.size(); i++) {
			statement.setObject(i + 1, values.get(i));
		}
	}

	private static Object read(Object value) throws SQLException
	{
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		return value;
	}

	private static String upper(String name)
	{
		return name == null ? null : name.toUpperCase(Locale.ROOT);
	}
}
