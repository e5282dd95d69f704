/*
 * Lists the software whose type is Managed. It joins SoftwareList to SoftwareType on
 * SOFTWARETYPEID, filters on the type's name and collects id-to-name pairs from the SoftwareList
 * rows.
 */
package com.adventnet.servicedesk.software.util;

import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The software the assets run.
 */
public class SoftwareUtil
{
	/** The managed software (of type Managed): id to name. */
	public HashMap<Long, String> getAllManagedSoftwares() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
		// This is an inner join, so software rows with no matching type are left out.
		query.addJoin(new Join("SoftwareList", "SoftwareType", new String[] {"SOFTWARETYPEID"}, new String[] {"SOFTWARETYPEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		// Comparison 0 is equality with the literal type name Managed.
		query.setCriteria(new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", 0));
		HashMap<Long, String> software = new HashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SoftwareList");
		while (rows.hasNext()) {
			Row row = rows.next();
			// Keyed by id, so a repeated id keeps its last name. The HashMap does not keep the
			// query's row order.
			software.put((Long) row.get("SOFTWAREID"), (String) row.get("SOFTWARENAME"));
		}
		return software;
	}
}
