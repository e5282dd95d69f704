/*
 * Checks whether a user may see an asset by comparing the asset's site, read through AssetDOUtil,
 * with the user's site from ServiceDeskUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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
		Long assetSite = AssetDOUtil.getInstance().getSiteId(assetId);
		// An asset that is not found or has no site is never allowed, even for a user with no
		// site.
		return assetSite != null && assetSite.equals(ServiceDeskUtil.getInstance().getUserSite(userId));
	}
}
