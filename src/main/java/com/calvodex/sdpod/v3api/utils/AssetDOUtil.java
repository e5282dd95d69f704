/*
 * Reads one column of the Resources row with a given RESOURCEID; both public getters go through
 * the same private lookup, at one query per call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Assets (Resources rows): the module of their product type and their site.
 */
public final class AssetDOUtil
{
	private static final AssetDOUtil INSTANCE = new AssetDOUtil();

	private AssetDOUtil()
	{
	}

	public static AssetDOUtil getInstance()
	{
		return INSTANCE;
	}

	private static Long value(Long resourceId, String column) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0));
		// When no row matches, the result is null; otherwise the column is read from the first row
		// with getLong.
		return dobj.isEmpty() ? null : dobj.getFirstRow("Resources").getLong(column);
	}

	/** The module of the asset's product type, or null. */
	public Long getEntityID(Long resourceId) throws Exception
	{
		return value(resourceId, "ENTITY_ID");
	}

	/**
	 * The asset's SITEID, which AssetUtil compares with the user's site.
	 */
	public Long getSiteId(Long resourceId) throws Exception
	{
		return value(resourceId, "SITEID");
	}
}
