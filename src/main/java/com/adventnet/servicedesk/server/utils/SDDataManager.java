/*
 * Reads installation facts from the running server. getRootDir and getConfDir depend on
 * ServiceDeskServer.start having set the data directory and throw NullPointerException before
 * that. The product name and build number are fixed strings. isDemoBuild reads the database on
 * every call.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

import com.adventnet.servicedesk.server.ServiceDeskServer;

/**
 * The installation's facts: its root folder (the data directory, ending with a separator), the
 * product name shown in titles, and the build number that distributed servers compare.
 */
public final class SDDataManager
{
	private static final SDDataManager INSTANCE = new SDDataManager();
	private static final String BUILD_NUMBER = "1000";

	private SDDataManager()
	{
	}

	public static SDDataManager getInstance()
	{
		return INSTANCE;
	}

	public String getRootDir()
	{
		// Ends with the separator so callers can append a name directly, e.g. /srv/data plus conf
		// gives /srv/data/conf.
		return ServiceDeskServer.getDataDir().getAbsolutePath() + File.separator;
	}

	/** The settings folder: conf in the root folder. */
	public String getConfDir()
	{
		return getRootDir() + "conf";
	}

	public String getProductName()
	{
		return "Service Desk";
	}

	public String getBuildNumber()
	{
		return BUILD_NUMBER;
	}

	/** Whether this is the online demo: GlobalConfig (Setup, DemoBuild) set to true. */
	public boolean isDemoBuild() throws Exception
	{
		// A missing value counts as false, because equalsIgnoreCase returns false for null.
		return "true".equalsIgnoreCase(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("DemoBuild", "Setup"));
	}
}
