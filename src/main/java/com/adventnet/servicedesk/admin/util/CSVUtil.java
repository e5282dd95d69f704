/*
 * Finds a department row by name within a named site, or creates one, and returns its id as text.
 * The short overload forwards to the long one with nulls for the unused values. The singleton
 * keeps no state, so either overload can be called at any time.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Helpers of the imports of users (from a file or a directory).
 */
public final class CSVUtil
{
	private static final CSVUtil INSTANCE = new CSVUtil();

	private CSVUtil()
	{
	}

	public static CSVUtil getInstance()
	{
		return INSTANCE;
	}

	/** The department's id in the site of the account (managed-service-provider edition); see below. */
	public String getDepartmentID(String deptName, String siteName, String accountId) throws Exception
	{
		return getDepartmentID(deptName, siteName, accountId, null, null, null);
	}

	/**
	 * The id of the department of that name in the site of that name (SDOrganization.NAME), added
	 * to the site when it has none: "None" when no department is named or no such site exists. The
	 * account (sites here are their own accounts), the fourth and fifth values and the import's
	 * source do not change the outcome.
	 */
	public String getDepartmentID(String deptName, String siteName, String accountId, Object unused1, Object unused2, String source) throws Exception
	{
		// Names are trimmed before use, so " Sales " and "Sales" are the same department; a blank
		// name returns "None" without looking up the site.
		if (deptName == null || deptName.trim().isEmpty() || siteName == null) {
			return "None";
		}
		Long siteId = ServiceDeskUtil.getInstance().getSiteId(siteName.trim());
		// An unknown site stops here, so no department is ever added without a site.
		if (siteId == null) {
			return "None";
		}
		Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName.trim(), 0, false)
			.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
		DataObject departments = DataAccessUtil.getInstance().get("DepartmentDefinition", criteria);
		// When nothing matches, a new row is added and the same object is read below, so the id
		// returned is the one on the row just added.
		if (departments.isEmpty()) {
			departments = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("DepartmentDefinition");
			row.set("DEPTNAME", deptName.trim());
			row.set("SITEID", siteId);
			departments.addRow(row);
			DataAccessUtil.getInstance().add(departments);
		}
		// When several rows share the name in one site, only the first one's id is returned.
		return String.valueOf(departments.getFirstValue("DepartmentDefinition", "DEPTID"));
	}
}
