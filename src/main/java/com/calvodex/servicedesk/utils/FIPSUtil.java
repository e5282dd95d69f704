/*
 * Reads the FIPSMode setting of category Security on every call. Only "true", in any case, turns
 * the mode on, and a missing value means off.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * FIPS mode: the setting Security / FIPSMode.
 */
public final class FIPSUtil
{
	private FIPSUtil()
	{
	}

	public static boolean isFIPSModeEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("FIPSMode", "Security"));
	}
}
