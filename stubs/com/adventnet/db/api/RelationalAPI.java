package com.adventnet.db.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.ThreadUserTransaction;

/**
 * Stand-in for the framework's persistence layer (relational API), written from how this code
 * base calls it. It holds the database (a javax.sql.DataSource), hands out connections (the
 * thread's transaction connection while one is active) and turns queries into SQL.
 * <p>
 * SQL: table, alias and column names are emitted double-quoted and upper-cased, as the database
 * stores unquoted names, so mixed-case names and names that are SQL keywords work. A column alias
 * is kept exactly as given. Values are bound as JDBC parameters and converted to the compared
 * column's type when the table is known; only getSelectSQL, whose text is run later elsewhere,
 * writes them as SQL literals.
 */
public final class RelationalAPI
{
	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private final UserTransaction userTransaction = new ThreadUserTransaction();
	private volatile DataSource dataSource;

	private RelationalAPI()
	{
	}

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	/** The database every query runs against. Setting it forgets the cached table definitions. */
	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
		MetaDataUtil.clearCache();
	}

	/**
	 * A connection to close after use. While the thread has a transaction this is its connection,
	 * and close() then leaves it open for the transaction.
	 */
	public Connection getConnection() throws SQLException
	{
		Connection transactionConnection = ThreadUserTransaction.getConnection();
		if (transactionConnection != null) {
			return keepOpen(transactionConnection);
		}
		if (dataSource == null) {
			throw new SQLException("No data source set");
		}
		return dataSource.getConnection();
	}

	/** The thread-bound transaction (see ThreadUserTransaction). */
	public UserTransaction getUserTransaction()
	{
		return userTransaction;
	}

	/** The query itself: nothing is added to it. */
	public Query getModifiedQuery(Query query)
	{
		return query;
	}

	/** The SELECT statement with its values written in as literals, to be run later as it is. */
	public String getSelectSQL(Query query)
	{
		SQLBuilder builder = new SQLBuilder(true);
		builder.select((SelectQuery) query, new HashMap<>());
		return builder.sql.toString();
	}

	/** Runs the select on the connection; the caller closes the DataSet (and its connection). */
	public DataSet executeQuery(Query query, Connection connection) throws SQLException
	{
		SQLBuilder builder = new SQLBuilder(false);
		builder.select((SelectQuery) query, new HashMap<>());
		PreparedStatement statement = builder.prepare(connection);
		try {
			return new DataSet(statement, statement.executeQuery());
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
	}

	/** Runs an UpdateQuery or DeleteQuery on the connection, returning the number of rows changed. */
	public int executeUpdate(Query query, Connection connection) throws SQLException
	{
		SQLBuilder builder = new SQLBuilder(false);
		if (query instanceof UpdateQuery) {
			builder.update((UpdateQuery) query);
		} else {
			builder.delete((DeleteQuery) query);
		}
		try (PreparedStatement statement = builder.prepare(connection)) {
			return statement.executeUpdate();
		}
	}

	private static Connection keepOpen(Connection connection)
	{
		InvocationHandler handler = (proxy, method, args) -> {
			if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
				return null;
			}
			try {
				return method.invoke(connection, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, handler);
	}

	/** The name as an SQL identifier: upper-cased, as the database stores unquoted names, and double-quoted. */
	public static String quote(String identifier)
	{
		return "\"" + identifier.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
	}

	private static String upper(String name)
	{
		return name == null ? null : name.toUpperCase(Locale.ROOT);
	}

	/** One statement's text and its parameter values. */
	private static final class SQLBuilder
	{
		private static final int EQUAL = 0;
		private static final int NOT_EQUAL = 1;
		private static final int LIKE = 2;
		private static final int NOT_LIKE = 3;
		private static final int GREATER_EQUAL = 4;
		private static final int GREATER_THAN = 5;
		private static final int LESS_EQUAL = 6;
		private static final int LESS_THAN = 7;
		private static final int IN = 8;
		private static final int NOT_IN = 9;
		private static final int STARTS_WITH = 10;
		private static final int CONTAINS = 12;
		private static final int BETWEEN = 14;
		private static final int CONTAINS_FRAGMENT = 22;

		private final StringBuilder sql = new StringBuilder();
		private final List<Object> params = new ArrayList<>();
		private final boolean inline;
		/** Table alias (upper-cased) to table name, for the statement being written. */
		private Map<String, String> aliases = new HashMap<>();

		SQLBuilder(boolean inline)
		{
			this.inline = inline;
		}

		PreparedStatement prepare(Connection connection) throws SQLException
		{
			LOGGER.log(Level.FINE, "SQL: {0} {1}", new Object[] {sql, params});
			PreparedStatement statement = connection.prepareStatement(sql.toString());
			try {
				for (int i = 0; i < params.size(); i++) {
					statement.setObject(i + 1, params.get(i));
				}
			} catch (SQLException e) {
				statement.close();
				throw e;
			}
			return statement;
		}

		void select(SelectQuery query, Map<String, String> outerAliases)
		{
			Map<String, String> saved = aliases;
			aliases = new HashMap<>(outerAliases);
			List<Table> tables = query.getTableList();
			String baseTable = tables.get(0).getTableName();
			aliases.put(upper(baseTable), baseTable);
			List<String> tableAliases = new ArrayList<>();
			tableAliases.add(baseTable);
			for (Join join : query.getJoins()) {
				aliases.putIfAbsent(upper(join.getBaseTableAlias()), join.getBaseTableName());
				aliases.put(upper(join.getReferencedTableAlias()), join.getReferencedTableName());
				tableAliases.add(join.getReferencedTableAlias());
			}

			sql.append("SELECT ");
			List<Column> columns = query.getSelectColumns();
			for (Column column : columns) {
				if (column.isDistinct()) {
					sql.append("DISTINCT ");
					break;
				}
			}
			if (columns.isEmpty()) {
				for (int i = 0; i < tableAliases.size(); i++) {
					sql.append(i > 0 ? ", " : "").append(quote(tableAliases.get(i))).append(".*");
				}
			}
			for (int i = 0; i < columns.size(); i++) {
				Column column = columns.get(i);
				sql.append(i > 0 ? ", " : "");
				column(column);
				if (column.getColumnAlias() != null && !"*".equals(column.getColumnName())) {
					sql.append(" AS \"").append(column.getColumnAlias().replace("\"", "\"\"")).append('"');
				}
			}
			sql.append(" FROM ").append(quote(baseTable));
			joins(query.getJoins());
			if (query.getCriteria() != null) {
				sql.append(" WHERE ");
				criteria(query.getCriteria());
			}
			List<Column> groupBy = query.getGroupByColumns();
			for (int i = 0; i < groupBy.size(); i++) {
				sql.append(i == 0 ? " GROUP BY " : ", ");
				column(groupBy.get(i));
			}
			List<SortColumn> sortColumns = query.getSortColumns();
			for (int i = 0; i < sortColumns.size(); i++) {
				sql.append(i == 0 ? " ORDER BY " : ", ");
				column(sortColumns.get(i).getColumn());
				sql.append(sortColumns.get(i).isAscending() ? " ASC" : " DESC");
			}
			Range range = query.getRange();
			if (range != null) {
				int offset = Math.max(range.getStartIndex() - 1, 0);
				if (offset > 0) {
					sql.append(" OFFSET ");
					value(offset);
					sql.append(" ROWS");
				}
				if (range.getNumOfObjects() > 0) {
					sql.append(" FETCH FIRST ");
					value(range.getNumOfObjects());
					sql.append(" ROWS ONLY");
				}
			}
			aliases = saved;
		}

		void update(UpdateQuery query)
		{
			aliases.put(upper(query.getTableName()), query.getTableName());
			sql.append("UPDATE ").append(quote(query.getTableName())).append(" SET ");
			String separator = "";
			for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
				sql.append(separator).append(quote(entry.getKey())).append(" = ");
				value(convert(query.getTableName(), entry.getKey(), entry.getValue()));
				separator = ", ";
			}
			where(query.getTableName(), query.getJoins(), query.getCriteria());
		}

		void delete(DeleteQuery query)
		{
			aliases.put(upper(query.getTableName()), query.getTableName());
			sql.append("DELETE FROM ").append(quote(query.getTableName()));
			where(query.getTableName(), query.getJoins(), query.getCriteria());
		}

		/** The WHERE of an update or delete; with joins, the target rows are picked by key through a sub-select. */
		private void where(String tableName, List<Join> joins, Criteria criteria)
		{
			if (joins.isEmpty()) {
				if (criteria != null) {
					sql.append(" WHERE ");
					criteria(criteria);
				}
				return;
			}
			String key = rowKey(tableName);
			sql.append(" WHERE ").append(key).append(" IN (SELECT ").append(key).append(" FROM ").append(quote(tableName));
			for (Join join : joins) {
				aliases.putIfAbsent(upper(join.getBaseTableAlias()), join.getBaseTableName());
				aliases.put(upper(join.getReferencedTableAlias()), join.getReferencedTableName());
			}
			joins(joins);
			if (criteria != null) {
				sql.append(" WHERE ");
				criteria(criteria);
			}
			sql.append(")");
		}

		/** The table's primary key columns, qualified, or its row id when it has no key. */
		private String rowKey(String tableName)
		{
			List<String> keyColumns = new ArrayList<>();
			TableDefinition definition = definition(tableName);
			if (definition != null) {
				keyColumns = definition.getPrimaryKey().getColumnList();
			}
			if (keyColumns.isEmpty()) {
				return quote(tableName) + "._ROWID_";
			}
			StringBuilder key = new StringBuilder(keyColumns.size() > 1 ? "(" : "");
			for (int i = 0; i < keyColumns.size(); i++) {
				key.append(i > 0 ? ", " : "").append(quote(tableName)).append('.').append(quote(keyColumns.get(i)));
			}
			return key.append(keyColumns.size() > 1 ? ")" : "").toString();
		}

		private void joins(List<Join> joins)
		{
			for (Join join : joins) {
				if (join.getJoinType() == Join.LEFT_JOIN) {
					sql.append(" LEFT JOIN ");
				} else if (join.getJoinType() == Join.INNER_JOIN) {
					sql.append(" INNER JOIN ");
				} else {
					throw new IllegalArgumentException("Unknown join type " + join.getJoinType());
				}
				sql.append(quote(join.getReferencedTableName()));
				if (!join.getReferencedTableAlias().equalsIgnoreCase(join.getReferencedTableName())) {
					sql.append(' ').append(quote(join.getReferencedTableAlias()));
				}
				sql.append(" ON ");
				if (join.getCriteria() != null) {
					criteria(join.getCriteria());
					continue;
				}
				String[] baseColumns = join.getBaseTableColumns();
				String[] referencedColumns = join.getReferencedTableColumns();
				for (int i = 0; i < baseColumns.length; i++) {
					sql.append(i > 0 ? " AND " : "").append(quote(join.getBaseTableAlias())).append('.').append(quote(baseColumns[i]))
							.append(" = ").append(quote(join.getReferencedTableAlias())).append('.').append(quote(referencedColumns[i]));
				}
			}
		}

		private void column(Column column)
		{
			if (column instanceof DerivedColumn) {
				sql.append('(');
				select(((DerivedColumn) column).getSubQuery(), aliases);
				sql.append(')');
				return;
			}
			String name = "*".equals(column.getColumnName()) ? "*" : quote(column.getColumnName());
			String reference = quote(column.getTableAlias()) + "." + name;
			if (column.getFunction() != null) {
				sql.append(column.getFunction()).append('(').append("*".equals(name) ? "*" : reference).append(')');
			} else {
				sql.append(reference);
			}
		}

		private void criteria(Criteria criteria)
		{
			if (criteria.getLeftCriteria() != null) {
				sql.append('(');
				criteria(criteria.getLeftCriteria());
				sql.append(criteria.getOperator());
				criteria(criteria.getRightCriteria());
				sql.append(')');
				return;
			}
			Column column = criteria.getColumn();
			Object value = criteria.getValue();
			int comparator = criteria.getComparator();
			if (value instanceof DerivedColumn && (comparator == IN || comparator == NOT_IN || comparator == EQUAL || comparator == NOT_EQUAL)) {
				column(column);
				sql.append(comparator == IN || comparator == EQUAL ? " IN " : " NOT IN ");
				column((Column) value);
				return;
			}
			if (value instanceof Column) {
				column(column);
				sql.append(' ').append(operator(comparator)).append(' ');
				column((Column) value);
				return;
			}
			boolean ignoreCase = !criteria.isCaseSensitive() && isText(value);
			if ((comparator == EQUAL || comparator == NOT_EQUAL) && value == null) {
				column(column);
				sql.append(comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
				return;
			}
			if ((comparator == EQUAL || comparator == NOT_EQUAL) && Criteria.isList(value)) {
				comparator = comparator == EQUAL ? IN : NOT_IN;
			}
			switch (comparator) {
			case IN:
			case NOT_IN:
				List<Object> values = Criteria.toList(value);
				if (values.isEmpty()) {
					sql.append(comparator == IN ? "1 = 0" : "1 = 1");
					return;
				}
				left(column, ignoreCase);
				sql.append(comparator == IN ? " IN (" : " NOT IN (");
				for (int i = 0; i < values.size(); i++) {
					sql.append(i > 0 ? ", " : "");
					right(ignoreCase ? values.get(i) : convert(column, values.get(i)), ignoreCase);
				}
				sql.append(')');
				return;
			case LIKE:
			case NOT_LIKE:
			case STARTS_WITH:
			case CONTAINS:
			case CONTAINS_FRAGMENT:
				String pattern = likeEscape(String.valueOf(value));
				if (comparator == LIKE || comparator == NOT_LIKE) {
					pattern = pattern.replace('*', '%');
				} else if (comparator == STARTS_WITH) {
					pattern = pattern + "%";
				} else {
					pattern = "%" + pattern + "%";
				}
				left(column, ignoreCase);
				sql.append(comparator == NOT_LIKE ? " NOT LIKE " : " LIKE ");
				right(pattern, ignoreCase);
				sql.append(" ESCAPE '\\'");
				return;
			case BETWEEN:
				List<Object> bounds = Criteria.toList(value);
				if (bounds.size() != 2) {
					throw new IllegalArgumentException("BETWEEN needs two values: " + criteria);
				}
				left(column, ignoreCase);
				sql.append(" BETWEEN ");
				right(ignoreCase ? bounds.get(0) : convert(column, bounds.get(0)), ignoreCase);
				sql.append(" AND ");
				right(ignoreCase ? bounds.get(1) : convert(column, bounds.get(1)), ignoreCase);
				return;
			default:
				left(column, ignoreCase);
				sql.append(' ').append(operator(comparator)).append(' ');
				right(ignoreCase ? value : convert(column, value), ignoreCase);
			}
		}

		private static String operator(int comparator)
		{
			switch (comparator) {
			case EQUAL:
				return "=";
			case NOT_EQUAL:
				return "<>";
			case GREATER_EQUAL:
				return ">=";
			case GREATER_THAN:
				return ">";
			case LESS_EQUAL:
				return "<=";
			case LESS_THAN:
				return "<";
			default:
				throw new IllegalArgumentException("Unknown comparator " + comparator);
			}
		}

		private void left(Column column, boolean ignoreCase)
		{
			if (ignoreCase) {
				sql.append("LOWER(");
				column(column);
				sql.append(')');
			} else {
				column(column);
			}
		}

		private void right(Object value, boolean ignoreCase)
		{
			if (ignoreCase && value instanceof String) {
				sql.append("LOWER(");
				value(value);
				sql.append(')');
			} else {
				value(value);
			}
		}

		private void value(Object value)
		{
			if (!inline) {
				sql.append('?');
				params.add(value);
			} else if (value == null) {
				sql.append("NULL");
			} else if (value instanceof Boolean) {
				sql.append(((Boolean) value) ? "TRUE" : "FALSE");
			} else if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) {
				sql.append(new java.math.BigDecimal(value.toString()).toPlainString());
			} else {
				sql.append('\'').append(value.toString().replace("'", "''")).append('\'');
			}
		}

		/** The value converted to the type of the column it is compared with, when that column's table is known. */
		private Object convert(Column column, Object value)
		{
			if (column == null || column instanceof DerivedColumn || column.getFunction() != null || column.getTableAlias() == null) {
				return value;
			}
			String tableName = aliases.getOrDefault(upper(column.getTableAlias()), column.getTableAlias());
			return convert(tableName, column.getColumnName(), value);
		}

		private Object convert(String tableName, String columnName, Object value)
		{
			TableDefinition definition = definition(tableName);
			ColumnDefinition column = definition == null ? null : definition.getColumnDefinitionByName(columnName);
			return column == null ? value : column.convert(value);
		}

		private static TableDefinition definition(String tableName)
		{
			try {
				return MetaDataUtil.getTableDefinitionByName(tableName);
			} catch (MetaDataException e) {
				LOGGER.log(Level.FINE, "No definition for " + tableName, e);
				return null;
			}
		}

		private static String likeEscape(String text)
		{
			return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		}

		private static boolean isText(Object value)
		{
			return Criteria.toList(value).stream().anyMatch(element -> element instanceof String);
		}
	}
}
