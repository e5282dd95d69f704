package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Reads of the purchase tables.
 */
public class PurchaseRepository
{
	public boolean hasPurchaseRequestCount() throws Exception
	{
		return hasRows("PurchaseRequest");
	}

	public boolean hasPurchaseOrderCount() throws Exception
	{
		return hasRows("PurchaseOrder");
	}

	private boolean hasRows(String tableName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setRange(new Range(0, 1));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}
}
