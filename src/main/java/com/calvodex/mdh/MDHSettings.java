/*
 * Answers questions about the installation's helpdesks by reading the HelpDeskDetails and
 * PortalUsers tables through DataAccessUtil. It also narrows queries to a helpdesk, or runs them
 * across all helpdesks. Several methods read the current helpdesk from MDHThreadLocal, so it
 * should be set on the request thread before isITHelpdesk, getUserCriteria or
 * updateHelpdeskCriteria run. The id-to-name maps are all built from getHelpDeskDetailsDOCache,
 * which reads the whole table on every call, and getAccessiblePortals adds a per-helpdesk status
 * check on top of them. The class keeps no state beyond its single instance.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The helpdesks (portals) of this installation, from HelpDeskDetails.
 */
public final class MDHSettings
{
	/**
	 * Created once when the class loads, and the private constructor keeps it the only instance.
	 */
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
		// Checked persistence exceptions are wrapped as IllegalStateException, so callers need no
		// throws clause. Returns null when no row is marked default, and the first row's ID when
		// several are.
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
		// Counts every row whatever its status: one helpdesk gives 1 > 1, false, while two give
		// true even if one of them is retired.
		return getHelpDeskDetailsDOCache().size("HelpDeskDetails") > 1;
	}

	/** Whether the thread's current helpdesk is an IT helpdesk (HelpDeskDetails.ISITHELPDESK). */
	public boolean isITHelpdesk() throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), 0));
		// An unknown id, or an ISITHELPDESK that is null or not Boolean TRUE, yields false.
		return !dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstValue("HelpDeskDetails", "ISITHELPDESK"));
	}

	/**
	 * Whether the helpdesk is retired (STATUS "Retired") or its licence has expired (LICENSEEXPIRY,
	 * when set, is past).
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Object helpdeskId)
	{
		DataObject dataObject;
		try {
			dataObject = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, 0));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// An unknown id counts as neither retired nor expired.
		if (dataObject.isEmpty()) {
			return false;
		}
		Object expiry = dataObject.getFirstValue("HelpDeskDetails", "LICENSEEXPIRY");
		// && binds tighter than ||, so STATUS "Retired" alone is enough. Otherwise LICENSEEXPIRY
		// is compared as epoch milliseconds with the clock: an expiry of 1000 is already past and
		// gives true, while a null expiry never expires.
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
		// LinkedHashMap keeps the order in which the rows come back. Unlike the other listers,
		// this one wraps failures as unchecked.
		java.util.Map<Long, String> statuses = new java.util.LinkedHashMap<>();
		try {
			for (java.util.Iterator<?> rows = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails"); rows.hasNext();) {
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
		java.util.Map<Long, String> names = new java.util.LinkedHashMap<>();
		for (java.util.Iterator<?> rows = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails"); rows.hasNext();) {
			com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
			names.put(row.getLong("ID"), row.getString("NAME"));
		}
		return names;
	}

	/** Every helpdesk's id with its display name (its name when it has none). */
	public java.util.Map<Long, String> getHelpdeskDetails() throws Exception
	{
		java.util.Map<Long, String> names = new java.util.LinkedHashMap<>();
		for (java.util.Iterator<?> rows = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails"); rows.hasNext();) {
			com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
			// Only a null DISPLAYNAME falls back to NAME, and an empty one is kept as it is.
			names.put(row.getLong("ID"), row.getString("DISPLAYNAME") != null ? row.getString("DISPLAYNAME") : row.getString("NAME"));
		}
		return names;
	}

	/** The helpdesks a user can work in (all but the retired or expired ones), with their names. */
	public java.util.Map<Long, String> getAccessiblePortals() throws Exception
	{
		java.util.Map<Long, String> portals = getAllHelpdeskNames();
		// Iterates a copy of the keys, because removing entries while walking the map's own key
		// set would throw ConcurrentModificationException. Each helpdesk costs one more query
		// through isRetiredOrLicenseExpiredHelpdesk.
		for (Long helpdeskId : new java.util.ArrayList<>(portals.keySet())) {
			if (isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
				portals.remove(helpdeskId);
			}
		}
		return portals;
	}

	/** The helpdesks the user is a member of (PortalUsers), with their names. */
	public java.util.Map<Long, String> getAccessiblePortals(Long userId) throws Exception
	{
		// Membership alone decides here: retired or expired helpdesks are not dropped, and a
		// HELPDESKID with no HelpDeskDetails row maps to a null name.
		java.util.Map<Long, String> names = getAllHelpdeskNames();
		java.util.Map<Long, String> portals = new java.util.LinkedHashMap<>();
		DataObject members = DataAccessUtil.getInstance().get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0));
		for (java.util.Iterator<?> rows = members.getRows("PortalUsers"); rows.hasNext();) {
			Long helpdeskId = ((com.adventnet.persistence.Row) rows.next()).getLong("HELPDESKID");
			// Duplicate memberships of one helpdesk collapse into a single key.
			portals.put(helpdeskId, names.get(helpdeskId));
		}
		return portals;
	}

	/**
	 * Criteria on the table's user column (USER_ID of AaaUser, else USERID) for the members
	 * (PortalUsers) of the thread's helpdesk, or of the default one outside a request.
	 */
	public Criteria getUserCriteria(String table) throws Exception
	{
		// Outside a request the default helpdesk is used, and if no row is marked default either,
		// helpdeskId is null.
		Long helpdeskId = MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : getDefaultHelpdeskId();
		java.util.List<Object> userIds = new java.util.ArrayList<>();
		DataObject members = DataAccessUtil.getInstance().get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0));
		for (java.util.Iterator<?> rows = members.getRows("PortalUsers"); rows.hasNext();) {
			userIds.add(((com.adventnet.persistence.Row) rows.next()).get("USERID"));
		}
		// The column name depends on the table and ignores case: "AaaUser" or "aaauser" gives
		// USER_ID, while "PortalUsers" gives USERID. All member ids go in as one array.
		return new Criteria(Column.getColumn(table, "AaaUser".equalsIgnoreCase(table) ? "USER_ID" : "USERID"), userIds.toArray(), 8);
	}

	/** The helpdesk's name. */
	public String getPortalShortNameForHelpdesk(Long helpdeskId) throws Exception
	{
		return (String) DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, 0)).getFirstValue("HelpDeskDetails", "NAME");
	}

	/** Narrows a query on a table with a HELPDESKID column to the rows of every helpdesk (null) or of the thread's. */
	public void updateHelpdeskCriteria(SelectQuery query)
	{
		// Only the query's first table is narrowed, so that table must have the HELPDESKID column
		// and the table list must not be empty.
		String table = query.getTableList().get(0).getTableName();
		// A null HELPDESKID marks rows shared by every helpdesk, so they stay visible next to the
		// thread's own rows.
		Criteria portal = new Criteria(Column.getColumn(table, "HELPDESKID"), null, 0).or(new Criteria(Column.getColumn(table, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
		// An existing criteria is ANDed with the helpdesk filter rather than replaced, so the
		// caller's conditions still hold.
		query.setCriteria(query.getCriteria() == null ? portal : query.getCriteria().and(portal));
	}

	/** The query's rows of every helpdesk (the query is not narrowed to the thread's helpdesk). */
	public DataObject getAllHelpdeskData(SelectQuery query) throws Exception
	{
		// The query runs as given, with no helpdesk filter added.
		return DataAccessUtil.getInstance().get(query);
	}

	/** Every column of the table's rows of every helpdesk matching the criteria. */
	public DataObject getAllHelpdeskData(String table, Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get(table, criteria);
	}

	/** Writes the DataObject's changes, whichever helpdesks its rows belong to. */
	public DataObject updateAllHelpdeskData(DataObject dataObject) throws Exception
	{
		return DataAccessUtil.getInstance().update(dataObject);
	}

	public DataObject addAllHelpdeskData(DataObject dataObject) throws Exception
	{
		return DataAccessUtil.getInstance().add(dataObject);
	}

	/** Deletes the rows of every helpdesk matching the criteria. */
	public void deleteAllHelpdeskData(Criteria criteria) throws Exception
	{
		DataAccessUtil.getInstance().delete(criteria);
	}

	/** Every helpdesk's row (HelpDeskDetails). */
	public DataObject getHelpDeskDetailsDOCache() throws Exception
	{
		// A null criteria fetches every row, and nothing is kept between calls, so each caller
		// reads the table afresh.
		return DataAccessUtil.getInstance().get("HelpDeskDetails", (Criteria) null);
	}

	/** Whether the signed-in user is an organization administrator (holds SDOrgAdmin). */
	public boolean isOrganizationAdmin() throws Exception
	{
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
	}
}
