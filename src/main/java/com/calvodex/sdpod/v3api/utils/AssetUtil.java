package com.calvodex.sdpod.v3api.utils;

import java.util.Objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset rules of the API: which assets a technician of restricted access may see.
 */
public final class AssetUtil
{
	private static final AssetUtil INSTANCE = new AssetUtil();

	private AssetUtil()
	{
	}

	public static AssetUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether the asset is in the user's site (SDUser.SITEID against Resources.SITEID). */
	public boolean isUserAllowed(Long userId, Long assetId) throws Exception
	{
		Object userSite = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).getFirstValue("SDUser", "SITEID");
		Object assetSite = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, 0)).getFirstValue("Resources", "SITEID");
		return assetSite != null && Objects.equals(userSite, assetSite);
	}
}
