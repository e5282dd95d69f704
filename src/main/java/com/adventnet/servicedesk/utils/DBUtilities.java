/*
 * Fetches names by id, single values and row sets from a table, and deletes rows, all through
 * DataAccessUtil from one shared instance that holds no state. getResultVector builds an id
 * condition, fetches the matching rows in one read and then lists their names in the order of the
 * given ids.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Lookups over a table's id and name columns.
 */
public final class DBUtilities
{
	private static final DBUtilities INSTANCE = new DBUtilities();

	private DBUtilities()
	{
	}

	public static DBUtilities getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The names (nameColumn) of the rows of the table whose idColumn is one of the ids, in the
	 * order of the ids, narrowed by the criteria when one is given. Ids without a row are left out.
	 */
	public Vector getResultVector(String table, Criteria criteria, String idColumn, String nameColumn, Vector ids) throws Exception
	{
		// Ids that look numeric become Long so they compare with numeric id columns. For example
		// "42" and 42 both become 42L, while "A7" stays as it is. Null ids are dropped.
		List<Object> keys = new ArrayList<>();
		for (Object id : ids) {
			if (id != null) {
				keys.add(String.valueOf(id).matches("-?\\d+") ? (Object) Long.valueOf(String.valueOf(id)) : id);
			}
		}
		Vector names = new Vector();
		// With no usable ids the method returns an empty Vector before any query runs.
		if (keys.isEmpty()) {
			return names;
		}
		Criteria idCriteria = new Criteria(Column.getColumn(table, idColumn), keys.toArray(), 8);
		// The caller's criteria is kept and narrowed by the id condition; with no criteria, the id
		// condition alone picks the rows.
		DataObject dataObject = DataAccessUtil.getInstance().get(table, criteria == null ? idCriteria : criteria.and(idCriteria));
		// The outer loop over the keys keeps the order of the ids. Rows match by string form, so
		// key 42L matches a row id of 42. A key listed twice adds its name twice. Every key scans
		// all fetched rows.
		for (Object key : keys) {
			for (Iterator<?> rows = dataObject.getRows(table); rows.hasNext();) {
				Row row = (Row) rows.next();
				if (String.valueOf(key).equals(String.valueOf(row.get(idColumn)))) {
					names.add(row.get(nameColumn));
				}
			}
		}
		return names;
	}

	/** The column's value in the first row of the table matching the criteria (any row when null), or null. */
	public Object getResultObject(String table, Criteria criteria, String column) throws Exception
	{
		return DataAccessUtil.getInstance().get(table, criteria).getFirstValue(table, column);
	}

	/** Deletes the rows matching the criteria (of the table its columns name). */
	public int deleteRecord(Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().delete(criteria);
	}

	/** The table's rows matching the criteria (all rows when null). */
	public DataObject getRows(String table, Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get(table, criteria);
	}
}
