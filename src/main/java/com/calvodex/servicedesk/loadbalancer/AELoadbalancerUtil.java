/*
 * Reads two switches fresh from the global settings on every call, with nothing cached. Any case
 * of "true" turns a switch on, a missing value leaves it off, and a read failure is thrown to the
 * caller.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The switches of a load-balanced set-up, from the global settings of category "LoadBalancer"
 * (parameters IsEnabled and IsLuceneSearchDisabled); each is off unless set to true.
 */
public final class AELoadbalancerUtil
{
	private static final AELoadbalancerUtil INSTANCE = new AELoadbalancerUtil();

	private AELoadbalancerUtil()
	{
	}

	public static AELoadbalancerUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "LoadBalancer"));
	}

	public boolean isLuceneSearchDisabled() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsLuceneSearchDisabled", "LoadBalancer"));
	}
}
