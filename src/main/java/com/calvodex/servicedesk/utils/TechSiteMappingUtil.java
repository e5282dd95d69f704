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
	public List<Long> getAssociatedSites(Long techId) throws Exception
	{
		List<Long> sites = new ArrayList<>();
		Object siteId = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), techId, 0)).getFirstValue("SDUser", "SITEID");
		if (siteId != null) {
			sites.add((Long) siteId);
		}
		return sites;
	}

	/**
	 * Criteria on table.column for the technicians of the technician's site, the technician
	 * included when includeSelf is set; null when there is no one.
	 */
	public Criteria getLogicalTechForLoggedInTech(Long techId, String table, String column, boolean includeSelf) throws Exception
	{
		Column siteColumn = Column.getColumn("SDUser", "SITEID");
		Object siteId = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), techId, 0)).getFirstValue("SDUser", "SITEID");
		List<Object> techIds = new ArrayList<>();
		if (siteId != null) {
			DataObject siteUsers = DataAccessUtil.getInstance().get("SDUser", new Criteria(siteColumn, siteId, 0));
			for (Iterator<?> rows = siteUsers.getRows("SDUser"); rows.hasNext();) {
				Object userId = ((Row) rows.next()).get("USERID");
				if (includeSelf || !userId.equals(techId)) {
					techIds.add(userId);
				}
			}
		} else if (includeSelf) {
			techIds.add(techId);
		}
		return techIds.isEmpty() ? null : new Criteria(Column.getColumn(table, column), techIds.toArray(), 8);
	}

	/**
	 * Criteria on table.column for the sites the user may see: null when the access is not
	 * restricted, else the user's own site (no site when the user has none).
	 */
	public Criteria getSiteRestrictedCriteria(Long userId, String table, String column) throws Exception
	{
		if (!com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			return null;
		}
		Object siteId = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).getFirstValue("SDUser", "SITEID");
		return new Criteria(Column.getColumn(table, column), siteId, 0);
	}

	/** Whether the signed-in technician may act for the site: it is one of the technician's sites. */
	public boolean siteTechAccessibility(Long siteId) throws Exception
	{
		return siteId != null && getAssociatedSites(com.calvodex.mdh.MDHThreadLocal.getUserId()).contains(siteId);
	}
}
