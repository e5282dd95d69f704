package com.adventnet.db.persistence.metadata.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

/**
 * Stand-in for the framework's persistence layer (table metadata), written from how this code
 * base calls it. Table definitions are read from the database's own JDBC metadata and cached by
 * upper-cased name; a table that does not exist gives null and is not cached, so a table created
 * later is found. The DDL members create tables, columns, foreign keys and indexes at run time
 * (for the monthly audit tables) and drop the cached definitions they change.
 */
public final class MetaDataUtil
{
	private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());
	private static final Pattern TYPE_NAME = Pattern.compile("[A-Za-z ]+");
	private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

	private MetaDataUtil()
	{
	}

	/** The table's definition, or null when the database has no such table. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
	{
		if (tableName == null) {
			return null;
		}
		String key = tableName.toUpperCase(Locale.ROOT);
		TableDefinition definition = CACHE.get(key);
		if (definition == null) {
			definition = readTableDefinition(tableName);
			if (definition != null) {
				CACHE.put(key, definition);
			}
		}
		return definition;
	}

	/** The foreign keys between the two tables, declared by either of them (an empty list when none). */
	public static List<ForeignKeyDefinition> getForeignKeys(String tableName, String otherTableName) throws MetaDataException
	{
		List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
		TableDefinition table = getTableDefinitionByName(tableName);
		TableDefinition other = getTableDefinitionByName(otherTableName);
		if (table == null || other == null) {
			return foreignKeys;
		}
		for (ForeignKeyDefinition foreignKey : table.getForeignKeyList()) {
			if (foreignKey.getReferencedTableName().equalsIgnoreCase(other.getTableName())) {
				foreignKeys.add(foreignKey);
			}
		}
		if (!table.getTableName().equalsIgnoreCase(other.getTableName())) {
			for (ForeignKeyDefinition foreignKey : other.getForeignKeyList()) {
				if (foreignKey.getReferencedTableName().equalsIgnoreCase(table.getTableName())) {
					foreignKeys.add(foreignKey);
				}
			}
		}
		return foreignKeys;
	}

	/** The column's name as the table defines it, or null when the table has no such column. */
	public static String getDefinedColumnName(String tableName, String columnName) throws MetaDataException
	{
		TableDefinition table = getTableDefinitionByName(tableName);
		if (table == null) {
			throw new MetaDataException("No table " + tableName);
		}
		ColumnDefinition column = table.getColumnDefinitionByName(columnName);
		return column == null ? null : column.getColumnName();
	}

	/** Forgets every cached definition; called when the database changes. */
	public static void clearCache()
	{
		CACHE.clear();
	}

	/** CREATE TABLE from the definition: its columns (identity ones generated), primary key and foreign keys. */
	public static void createTable(TableDefinition definition) throws MetaDataException
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(RelationalAPI.quote(definition.getTableName())).append(" (");
		String separator = "";
		for (ColumnDefinition column : definition.getColumnList()) {
			sql.append(separator).append(columnDDL(column));
			separator = ", ";
		}
		List<String> keyColumns = definition.getPrimaryKey().getColumnList();
		if (!keyColumns.isEmpty()) {
			sql.append(", PRIMARY KEY ").append(columnList(keyColumns));
		}
		for (ForeignKeyDefinition foreignKey : definition.getForeignKeyList()) {
			sql.append(", ").append(foreignKeyDDL(foreignKey));
		}
		executeDDL(sql.append(")").toString(), definition.getTableName());
	}

	/** ALTER TABLE ... ADD COLUMN. */
	public static void addColumn(String tableName, ColumnDefinition column) throws MetaDataException
	{
		executeDDL("ALTER TABLE " + RelationalAPI.quote(tableName) + " ADD COLUMN " + columnDDL(column), tableName);
	}

	/** ALTER TABLE ... ADD of the foreign key, on the table that declares it. */
	public static void addForeignKey(ForeignKeyDefinition foreignKey) throws MetaDataException
	{
		executeDDL("ALTER TABLE " + RelationalAPI.quote(foreignKey.getTableName()) + " ADD " + foreignKeyDDL(foreignKey), foreignKey.getTableName());
		CACHE.remove(foreignKey.getReferencedTableName().toUpperCase(Locale.ROOT));
	}

	/** CREATE INDEX on the columns, in order. */
	public static void createIndex(String tableName, String indexName, List<String> columnNames) throws MetaDataException
	{
		executeDDL("CREATE INDEX " + RelationalAPI.quote(indexName) + " ON " + RelationalAPI.quote(tableName) + " " + columnList(columnNames), tableName);
	}

	private static TableDefinition readTableDefinition(String tableName) throws MetaDataException
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData metaData = connection.getMetaData();
			String schema = connection.getSchema();
			String name = findTableName(metaData, schema, tableName);
			if (name == null) {
				return null;
			}
			List<ColumnDefinition> columns = new ArrayList<>();
			try (ResultSet rs = metaData.getColumns(null, schema, pattern(metaData, name), null)) {
				while (rs.next()) {
					if (!name.equals(rs.getString("TABLE_NAME"))) {
						continue;
					}
					int sqlType = rs.getInt("DATA_TYPE");
					String dataType = dataType(sqlType, rs.getString("TYPE_NAME"));
					int size = rs.getInt("COLUMN_SIZE");
					int maxLength = sqlType == Types.CLOB || sqlType == Types.NCLOB || size == Integer.MAX_VALUE ? -1 : size;
					columns.add(new ColumnDefinition(rs.getString("COLUMN_NAME"), dataType, maxLength,
							rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, "YES".equals(rs.getString("IS_AUTOINCREMENT"))));
				}
			}
			TreeMap<Short, String> keyColumns = new TreeMap<>();
			try (ResultSet rs = metaData.getPrimaryKeys(null, schema, name)) {
				while (rs.next()) {
					keyColumns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			Map<String, List<String[]>> keys = new LinkedHashMap<>();
			Map<String, String> referencedTables = new LinkedHashMap<>();
			Map<String, Boolean> cascades = new LinkedHashMap<>();
			try (ResultSet rs = metaData.getImportedKeys(null, schema, name)) {
				while (rs.next()) {
					String keyName = rs.getString("FK_NAME");
					keys.computeIfAbsent(keyName, k -> new ArrayList<>()).add(new String[] {rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")});
					referencedTables.put(keyName, rs.getString("PKTABLE_NAME"));
					cascades.put(keyName, rs.getShort("DELETE_RULE") == DatabaseMetaData.importedKeyCascade);
				}
			}
			List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
			for (Map.Entry<String, List<String[]>> entry : keys.entrySet()) {
				List<String> fkColumns = new ArrayList<>();
				List<String> refColumns = new ArrayList<>();
				for (String[] pair : entry.getValue()) {
					fkColumns.add(pair[0]);
					refColumns.add(pair[1]);
				}
				foreignKeys.add(new ForeignKeyDefinition(entry.getKey(), name, fkColumns, referencedTables.get(entry.getKey()), refColumns,
						cascades.get(entry.getKey())));
			}
			return new TableDefinition(name, columns, new PrimaryKeyDefinition(new ArrayList<>(keyColumns.values())), foreignKeys);
		} catch (SQLException e) {
			throw new MetaDataException("Cannot read the definition of " + tableName, e);
		}
	}

	/** The table's name as the database stores it: upper-cased as unquoted names are, else as given. */
	private static String findTableName(DatabaseMetaData metaData, String schema, String tableName) throws SQLException
	{
		for (String candidate : new String[] {tableName.toUpperCase(Locale.ROOT), tableName}) {
			try (ResultSet rs = metaData.getTables(null, schema, pattern(metaData, candidate), null)) {
				while (rs.next()) {
					if (rs.getString("TABLE_NAME").equals(candidate)) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/** The name as a metadata search pattern, its wildcard characters escaped. */
	private static String pattern(DatabaseMetaData metaData, String name) throws SQLException
	{
		String escape = metaData.getSearchStringEscape();
		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	private static String dataType(int sqlType, String typeName)
	{
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return "CHAR";
		case Types.BIGINT:
			return "BIGINT";
		case Types.INTEGER:
			return "INTEGER";
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.TINYINT:
			return "TINYINT";
		case Types.BOOLEAN:
		case Types.BIT:
			return "BOOLEAN";
		case Types.DOUBLE:
		case Types.FLOAT:
			return "DOUBLE";
		case Types.REAL:
			return "REAL";
		case Types.DECIMAL:
		case Types.NUMERIC:
			return "DECIMAL";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "TIMESTAMP";
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "BLOB";
		default:
			return typeName;
		}
	}

	private static String columnDDL(ColumnDefinition column) throws MetaDataException
	{
		String dataType = column.getDataType() == null ? "" : column.getDataType().trim().toUpperCase(Locale.ROOT);
		if (!TYPE_NAME.matcher(dataType).matches()) {
			throw new MetaDataException("Bad data type '" + column.getDataType() + "' for column " + column.getColumnName());
		}
		String type;
		if (column.isIdentity()) {
			type = "BIGINT GENERATED BY DEFAULT AS IDENTITY";
		} else if ("CHAR".equals(dataType)) {
			type = column.getMaxLength() > 0 ? "VARCHAR(" + column.getMaxLength() + ")" : "VARCHAR";
		} else {
			type = dataType;
		}
		return RelationalAPI.quote(column.getColumnName()) + " " + type + (column.isNullable() || column.isIdentity() ? "" : " NOT NULL");
	}

	private static String foreignKeyDDL(ForeignKeyDefinition foreignKey)
	{
		return (foreignKey.getName() != null ? "CONSTRAINT " + RelationalAPI.quote(foreignKey.getName()) + " " : "") + "FOREIGN KEY "
				+ columnList(foreignKey.getFkColumns()) + " REFERENCES " + RelationalAPI.quote(foreignKey.getReferencedTableName()) + " "
				+ columnList(foreignKey.getFkRefColumns()) + (foreignKey.isDeleteCascade() ? " ON DELETE CASCADE" : "");
	}

	private static String columnList(List<String> columnNames)
	{
		StringBuilder list = new StringBuilder("(");
		for (int i = 0; i < columnNames.size(); i++) {
			list.append(i > 0 ? ", " : "").append(RelationalAPI.quote(columnNames.get(i)));
		}
		return list.append(")").toString();
	}

	private static void executeDDL(String sql, String tableName) throws MetaDataException
	{
		LOGGER.log(Level.FINE, "DDL: {0}", sql);
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new MetaDataException("DDL failed: " + sql, e);
		} finally {
			CACHE.remove(tableName.toUpperCase(Locale.ROOT));
		}
	}
}
