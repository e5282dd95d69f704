/*
 * One shared instance that reads approval settings straight from global config, passing parameter
 * and category through with no caching or defaults.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The approval settings (such as the clarification limits), kept as global settings by category
 * and parameter.
 */
public final class ApprovalConfigUtil
{
	private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

	private ApprovalConfigUtil()
	{
	}

	public static ApprovalConfigUtil getInstance()
	{
		return INSTANCE;
	}

	/** The setting's value, or null when it is not set. */
	public String getApprovalConfigValue(String parameter, String category) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}
}
