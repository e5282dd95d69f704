/*
 * Singleton with one bulk update: every Resources row whose SITEID is one of the given sites gets
 * the new SITEID, all in a single update query.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset helpers of the API.
 */
public final class AssetApiUtil
{
	private static final AssetApiUtil INSTANCE = new AssetApiUtil();

	private AssetApiUtil()
	{
	}

	public static AssetApiUtil getInstance()
	{
		return INSTANCE;
	}

	/** Moves the assets (Resources) of the sites to the new site (to none when it is null). */
	public void modifySiteAssociation(String[] siteIds, Long newSiteId) throws Exception
	{
		// All ids are parsed before the update runs, so a non-numeric id throws
		// NumberFormatException and no row is changed.
		Long[] ids = new Long[siteIds.length];
		for (int i = 0; i < siteIds.length; i++) {
			ids[i] = Long.valueOf(siteIds[i]);
		}
		UpdateQuery query = new UpdateQueryImpl("Resources");
		query.setUpdateColumn("SITEID", newSiteId);
		query.setCriteria(new Criteria(Column.getColumn("Resources", "SITEID"), ids, 8));
		DataAccessUtil.getInstance().update(query);
	}
}
