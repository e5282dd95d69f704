/*
 * Reaches the additional fields of a holder field through its entity's handler, and adds the
 * holder's table to queries that read them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The values of additional (user-defined) fields, held in their UDF holder's table.
 */
public final class UDFValueHandler
{
	private UDFValueHandler()
	{
	}

	/** The additional field of that name in the holder, or null. */
	public static Field getDynamicField(Field udfHolder, String name) throws Exception
	{
		return getDynamicFields(udfHolder).get(name);
	}

	public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
		// The holder entity's handler must be a DefaultEntityHandler, or the cast fails.
		return ((DefaultEntityHandler) udfHolder.getEntity().getHandlerInstance()).getDynamicFields(udfHolder);
	}

	/** Joins the holder's table to the query (on the record's id) when it is not the entity's own table. */
	public static void appendTableToQuery(SelectQuery query, Field udfHolder, boolean leftJoin)
	{
		String table = udfHolder.getTableName();
		String base = udfHolder.getEntity().getTableName();
		// Nothing is joined when the holder is in the entity's own table or the query already
		// lists that table.
		if (!table.equals(base) && !query.getTableList().contains(new Table(table))) {
			String idColumn = udfHolder.getEntity().getIdentifierField().getColumnName();
			// Both sides join on the identifier column's name. A left join keeps records that have
			// no holder row.
			query.addJoin(new Join(base, table, new String[] {idColumn}, new String[] {idColumn}, leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
	}
}
