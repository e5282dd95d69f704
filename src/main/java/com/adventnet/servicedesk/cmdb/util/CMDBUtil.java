/*
 * Helpers for building history records: one reads the id of the first user history row in a
 * DataObject, and the other fills a detail row for whichever history table the caller names.
 * Neither one saves anything; they only read or build Row objects.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * History rows of the users and the configuration items.
 */
public final class CMDBUtil
{
	private static final CMDBUtil INSTANCE = new CMDBUtil();

	private CMDBUtil()
	{
	}

	public static CMDBUtil getInstance()
	{
		return INSTANCE;
	}

	/** The id of the user history entry in the DataObject (its generated id once added). */
	public Object getUserDeptHistoryId(DataObject historyDO) throws Exception
	{
		// Only the first UserDeptHistory row is read, so when the DataObject holds several, the
		// ids of the others are ignored.
		return historyDO.getFirstRow("UserDeptHistory").get("HISTORYID");
	}

	/**
	 * A detail row of a history entry in the history table: the table and column changed, the
	 * previous and current values with their display values, the operation (1 added, 2 updated,
	 * 3 deleted) and the value concerned.
	 */
	public Row constructRowForCIHistory(Object historyId, String tableName, String columnName, String prevValue, String currentValue, String prevDisplayValue,
		String currentDisplayValue, int operation, String value, String historyTable)
	{
		// The table name comes from the caller, so the same builder serves any history table that
		// has these columns; the row is returned unsaved.
		Row row = new Row(historyTable);
		row.set("HISTORYID", historyId);
		row.set("TABLENAME", tableName);
		row.set("COLUMNNAME", columnName);
		row.set("PREVVALUE", prevValue);
		row.set("CURRENTVALUE", currentValue);
		row.set("PREVDISPLAYVALUE", prevDisplayValue);
		row.set("CURRENTDISPLAYVALUE", currentDisplayValue);
		row.set("OPERATION", operation);
		row.set("VALUE", value);
		return row;
	}
}
