package com.adventnet.persistence;

import java.util.List;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it:
 * builds a query over several tables. The first table is the base; each further table is joined
 * to the nearest earlier one it shares a foreign key with (a left join where isLeftJoins says so
 * for its position, else an inner join). Every column of every table is selected.
 */
public final class QueryConstructor
{
	private QueryConstructor()
	{
	}

	public static SelectQuery get(List<String> tableNames, boolean[] isLeftJoins, Criteria criteria) throws DataAccessException
	{
		String baseTable = tableNames.get(0);
		SelectQuery query = new SelectQueryImpl(new Table(baseTable));
		query.addSelectColumn(Column.getColumn(baseTable, "*"));
		for (int i = 1; i < tableNames.size(); i++) {
			String tableName = tableNames.get(i);
			int joinType = isLeftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN;
			query.addJoin(join(tableNames, i, joinType));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
		}
		query.setCriteria(criteria);
		return query;
	}

	private static Join join(List<String> tableNames, int index, int joinType) throws DataAccessException
	{
		String tableName = tableNames.get(index);
		try {
			for (int j = index - 1; j >= 0; j--) {
				String[][] columns = foreignKeyColumns(tableNames.get(j), tableName);
				if (columns != null) {
					return new Join(tableNames.get(j), tableName, columns[0], columns[1], joinType);
				}
			}
		} catch (MetaDataException e) {
			throw new DataAccessException("Cannot read the foreign keys of " + tableName, e);
		}
		throw new DataAccessException("No foreign key joins " + tableName + " to the tables before it in " + tableNames);
	}

	/** The columns of a foreign key between the two tables, {the first table's, the other's}; null when there is none. */
	static String[][] foreignKeyColumns(String tableName, String otherTableName) throws MetaDataException
	{
		List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(tableName, otherTableName);
		if (foreignKeys.isEmpty()) {
			return null;
		}
		String[] fkColumns = foreignKeys.get(0).getFkColumns().toArray(new String[0]);
		String[] refColumns = foreignKeys.get(0).getFkRefColumns().toArray(new String[0]);
		return foreignKeys.get(0).getTableName().equalsIgnoreCase(tableName) ? new String[][] {fkColumns, refColumns} : new String[][] {refColumns, fkColumns};
	}
}
