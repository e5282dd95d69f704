/*
 * Lists every ServiceType row with all its columns, sorted by NAME in ascending order, and hands
 * the rows back as an iterator.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The vendors' services.
 */
public class VendorServicesUtil
{
	/** The service types (ServiceType rows), by name. */
	public Iterator<Row> getAllVendorServicesTypeItr() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceType"));
		query.addSelectColumn(Column.getColumn("ServiceType", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ServiceType", "NAME"), true));
		// The class keeps no state, so callers may create instances freely; the iterator walks the
		// rows of the DataObject that the query returned.
		return DataAccessUtil.getInstance().get(query).getRows("ServiceType");
	}
}
