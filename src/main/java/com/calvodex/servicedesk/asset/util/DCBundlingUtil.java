package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The endpoint-management integration's parameters: global settings of category DCParams (a
 * parameter that is not set reads "false", as all of them are flags).
 */
public final class DCBundlingUtil
{
	private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

	private DCBundlingUtil()
	{
	}

	public static DCBundlingUtil getInstance()
	{
		return INSTANCE;
	}

	public String getDCParameter(String parameter) throws Exception
	{
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "DCParams");
		return value == null ? "false" : value;
	}
}
