/*
 * Answers site questions for technicians from the single site ServiceDeskUtil records per user. It
 * gives the list of associated sites (zero or one entry), the sites visible in a module, and
 * Criteria that narrow queries to a site's technicians or to the user's site. getAssociatedSites
 * is the base that siteTechAccessibility and getAccessibleSites build on. The Criteria builders
 * return null when there is nothing to narrow by. One eagerly created instance is shared.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Technicians and their sites (SDUser.SITEID): whom a technician of restricted access may act for.
 */
public final class TechSiteMappingUtil
{
	private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

	private TechSiteMappingUtil()
	{
	}

	public static TechSiteMappingUtil getInstance()
	{
		return INSTANCE;
	}

	/** The technician's associated sites (its SDUser.SITEID; none when unset). */
	public ArrayList<Long> getAssociatedSites(Long techId) throws Exception
	{
		// A user has at most one site here, so the list holds zero or one element.
		ArrayList<Long> sites = new ArrayList<>();
		Long siteId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserSite(techId);
		if (siteId != null) {
			sites.add(siteId);
		}
		return sites;
	}

	/**
	 * The sites the user may see in the module: the associated ones for a user of restricted site
	 * access (role "Restrict site access"), else every site. The module does not narrow them.
	 */
	public java.util.Collection<Long> getAccessibleSites(Long userId, String module) throws Exception
	{
		// The role is checked by its name for this user; without the role, the sites are every key
		// of the map that getAllSite(false) answers.
		if (com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userId)) {
			return getAssociatedSites(userId);
		}
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getAllSite(false).keySet();
	}

	/**
	 * Criteria on table.column for the technicians of the technician's site, the technician
	 * included when includeSelf is set; null when there is no one.
	 */
	public Criteria getLogicalTechForLoggedInTech(Long techId, String table, String column, boolean includeSelf) throws Exception
	{
		Column siteColumn = Column.getColumn("SDUser", "SITEID");
		Long siteId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserSite(techId);
		List<Object> techIds = new ArrayList<>();
		// Example: technician 5 in a site whose users are 5 and 7 gives [7], or [5, 7] with
		// includeSelf; a technician with no site gives [5] with includeSelf and null without.
		if (siteId != null) {
			DataObject siteUsers = DataAccessUtil.getInstance().get("SDUser", new Criteria(siteColumn, siteId, 0));
			for (Iterator<?> rows = siteUsers.getRows("SDUser"); rows.hasNext();) {
				Object userId = ((Row) rows.next()).get("USERID");
				// A USERID is left out only when it equals techId, which drops the technician
				// itself when includeSelf is false.
				if (includeSelf || !userId.equals(techId)) {
					techIds.add(userId);
				}
			}
		} else if (includeSelf) {
			techIds.add(techId);
		}
		// An empty list yields null, not a Criteria over no values.
		return techIds.isEmpty() ? null : new Criteria(Column.getColumn(table, column), techIds.toArray(), 8);
	}

	/**
	 * Criteria on table.column for the sites the user may see: null when the access is not
	 * restricted, else the user's own site (no site when the user has none).
	 */
	public Criteria getSiteRestrictedCriteria(Long userId, String table, String column) throws Exception
	{
		// Unlike getAccessibleSites, this restriction comes from the global isRestrictedAccess
		// switch, not from the user's role.
		if (!com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			return null;
		}
		return new Criteria(Column.getColumn(table, column), com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserSite(userId), 0);
	}

	/** The technician's site mapping (UserSiteMapping) to the site, set in the given row or a new one. */
	public Row setAndReturnUserSitemappingRow(Long techId, Long siteId, Row row)
	{
		// Reuses the caller's row when one is given, so an existing mapping is changed in place;
		// otherwise a new UserSiteMapping row is made, which this method does not store.
		Row mapping = row != null ? row : new Row("UserSiteMapping");
		mapping.set("USERID", techId);
		mapping.set("SITEID", siteId);
		return mapping;
	}

	/** Whether the signed-in technician may act for the site: it is one of the technician's sites. */
	public boolean siteTechAccessibility(Long siteId) throws Exception
	{
		// Uses the user on the current thread; a null site is refused without any lookup.
		return siteId != null && getAssociatedSites(com.calvodex.mdh.MDHThreadLocal.getUserId()).contains(siteId);
	}
}
