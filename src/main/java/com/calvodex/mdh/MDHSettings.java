package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The helpdesks (portals) of this installation, from HelpDeskDetails.
 */
public final class MDHSettings
{
	private static final MDHSettings INSTANCE = new MDHSettings();

	private MDHSettings()
	{
	}

	public static MDHSettings getInstance()
	{
		return INSTANCE;
	}

	public Long getDefaultHelpdeskId()
	{
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ISDEFAULT"), Boolean.TRUE, 0));
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("HelpDeskDetails", "ID");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether more than one helpdesk (portal) is set up. */
	public boolean isMDHSetup() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
		return DataAccessUtil.getInstance().get(query).size("HelpDeskDetails") > 1;
	}

	/** Whether the thread's current helpdesk is an IT helpdesk (HelpDeskDetails.ISITHELPDESK). */
	public boolean isITHelpdesk() throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), 0));
		return !dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstValue("HelpDeskDetails", "ISITHELPDESK"));
	}

	/**
	 * Whether the helpdesk is retired (STATUS "Retired") or its licence has expired (LICENSEEXPIRY,
	 * when set, is past).
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Object helpdeskId) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, 0));
		if (dataObject.isEmpty()) {
			return false;
		}
		Object expiry = dataObject.getFirstValue("HelpDeskDetails", "LICENSEEXPIRY");
		return "Retired".equals(dataObject.getFirstValue("HelpDeskDetails", "STATUS")) || expiry != null && ((Number) expiry).longValue() < System.currentTimeMillis();
	}

	/** Whether the signed-in user owns the portals: an administrator (SDAdmin). */
	public boolean isPortalOwner() throws Exception
	{
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/** Every helpdesk's id with its status. */
	public java.util.Map<Long, String> getHelpdeskStatusNameDetails()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
		java.util.Map<Long, String> statuses = new java.util.LinkedHashMap<>();
		try {
			for (java.util.Iterator<?> rows = DataAccessUtil.getInstance().get(query).getRows("HelpDeskDetails"); rows.hasNext();) {
				com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
				statuses.put(row.getLong("ID"), row.getString("STATUS"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return statuses;
	}

	/** Every helpdesk's id with its name, in a new map. */
	public java.util.Map<Long, String> getAllHelpdeskNames() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
		java.util.Map<Long, String> names = new java.util.LinkedHashMap<>();
		for (java.util.Iterator<?> rows = DataAccessUtil.getInstance().get(query).getRows("HelpDeskDetails"); rows.hasNext();) {
			com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
			names.put(row.getLong("ID"), row.getString("NAME"));
		}
		return names;
	}

	/** The helpdesks a user can work in (all but the retired or expired ones), with their names. */
	public java.util.Map<Long, String> getAccessiblePortals() throws Exception
	{
		java.util.Map<Long, String> portals = getAllHelpdeskNames();
		for (Long helpdeskId : new java.util.ArrayList<>(portals.keySet())) {
			if (isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
				portals.remove(helpdeskId);
			}
		}
		return portals;
	}

	/** The helpdesk's name. */
	public String getPortalShortNameForHelpdesk(Long helpdeskId) throws Exception
	{
		return (String) DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, 0)).getFirstValue("HelpDeskDetails", "NAME");
	}

	/** Narrows a query on a table with a HELPDESKID column to the rows of every helpdesk (null) or of the thread's. */
	public void updateHelpdeskCriteria(SelectQuery query)
	{
		String table = query.getTableList().get(0).getTableName();
		Criteria portal = new Criteria(Column.getColumn(table, "HELPDESKID"), null, 0).or(new Criteria(Column.getColumn(table, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
		query.setCriteria(query.getCriteria() == null ? portal : query.getCriteria().and(portal));
	}

	/** Whether the signed-in user is an organization administrator (holds SDOrgAdmin). */
	public boolean isOrganizationAdmin() throws Exception
	{
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
	}
}
