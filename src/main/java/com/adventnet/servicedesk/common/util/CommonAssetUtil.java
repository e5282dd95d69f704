/*
 * Looks up and changes the site allocation of software licences, finds asset states by name, and
 * reports whether the installation is a remote server, all through DataAccessUtil or
 * ServiceDeskUtil. The licence methods work on lists of licence ids: getSiteLicenses produces
 * them, and the others take them to fetch downgrade rows or to rewrite SoftwareLicense.SITEID in
 * one update query.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset helpers shared by the asset pages.
 */
public final class CommonAssetUtil
{
	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	private CommonAssetUtil()
	{
	}

	public static CommonAssetUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether this installation is a remote server of a distributed setup. */
	public boolean isRemoteServer() throws Exception
	{
		// Delegates to ServiceDeskUtil's singleton; nothing is cached here.
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isRemoteServer();
	}

	/** The software licences allocated to the site (SoftwareLicense.SITEID), or null when it has none. */
	public java.util.List<Long> getSiteLicenses(Long siteId) throws Exception
	{
		java.util.List<Long> licenses = new java.util.ArrayList<>();
		DataAccessUtil.getInstance().get("SoftwareLicense", new Criteria(Column.getColumn("SoftwareLicense", "SITEID"), siteId, 0))
			.getRows("SoftwareLicense").forEachRemaining(row -> licenses.add(row.getLong("LICENSEID")));
		// Callers must check for null, because a site with no licences does not give an empty
		// list.
		return licenses.isEmpty() ? null : licenses;
	}

	/** The licences' downgrade rows (DowngradeLicenses by BASELICENSEID). */
	public DataObject getDowngradeLicenses(java.util.List<Long> licenseIds) throws Exception
	{
		// The ids are passed as one array, so every licence is matched in a single query.
		return DataAccessUtil.getInstance().get("DowngradeLicenses", new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseIds.toArray(), 8));
	}

	/** Takes the licences off their site. */
	public void deAllocateLicenses(java.util.List<Long> licenseIds) throws Exception
	{
		allocateLicenseToSite(licenseIds, null, true);
	}

	/** Allocates the licences to the site (-2: to none); the flag, a site change, changes nothing more here. */
	public void allocateLicenseToSite(java.util.List<Long> licenseIds, Long siteId, boolean siteChange) throws Exception
	{
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("SoftwareLicense");
		query.setUpdateColumn("SITEID", siteId);
		query.setCriteria(new Criteria(Column.getColumn("SoftwareLicense", "LICENSEID"), licenseIds.toArray(), 8));
		// One bulk update sets SITEID on all the listed licences at once rather than row by row.
		DataAccessUtil.getInstance().update(query);
	}

	/** The id of the asset state shown under that name ("In Use"), or null when there is none. */
	public Long getAssetStateId(String stateName) throws Exception
	{
		DataObject stateDO = DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), stateName, 0));
		// When several states share the name, the id of the first row is returned.
		return stateDO.isEmpty() ? null : (Long) stateDO.getFirstValue("ResourceState", "RESOURCESTATEID");
	}
}
