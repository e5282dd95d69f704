/*
 * Reads the VendorDefinition table in two ways. One gives the names for a list of ids through a
 * result-vector helper. The other gives either one vendor's non-null fields or an id-to-name map
 * of all vendors.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The asset vendors (VendorDefinition).
 */
public final class VendorUtil
{
	private static final VendorUtil INSTANCE = new VendorUtil();

	private VendorUtil()
	{
	}

	public static VendorUtil getInstance()
	{
		return INSTANCE;
	}

	/** The names of the vendors with those ids, in the order of the ids. */
	public Collection getVendorNames(ArrayList vendorIds) throws Exception
	{
		// getResultVector takes a Vector, so the list of ids is copied into one.
		return DBUtilities.getInstance().getResultVector("VendorDefinition", null, "VENDORID", "NAME", new Vector(vendorIds));
	}

	/**
	 * The vendors: with an id, that vendor's fields (NAME, address parts, PHONE, FAX,
	 * CONTACT_PERSON, EMAIL_ID; empty ones left out); with null, every vendor's id to name.
	 */
	public HashMap getActiveVendors(Long vendorId) throws Exception
	{
		// The LinkedHashMap keeps insertion order: rows in the order the query returns them, or
		// the column order of the list below.
		HashMap vendors = new LinkedHashMap();
		Criteria criteria = vendorId == null ? null : new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorId, 0);
		Iterator<?> rows = DataAccessUtil.getInstance().get("VendorDefinition", criteria).getRows("VendorDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (vendorId == null) {
				// Without an id, each row adds one VENDORID-to-NAME entry and skips the field
				// copy.
				vendors.put(row.get("VENDORID"), row.get("NAME"));
				continue;
			}
			// With an id, the map is keyed by column name, so a second matching row would
			// overwrite the first one's values. Null columns are left out rather than stored as
			// null.
			for (String column : new String[] {"NAME", "DOORNO", "STREET", "CITY", "STATE", "POSTALCODE", "COUNTRY", "PHONE", "FAX", "CONTACT_PERSON", "EMAIL_ID"}) {
				if (row.get(column) != null) {
					vendors.put(column, row.get(column));
				}
			}
		}
		return vendors;
	}
}
