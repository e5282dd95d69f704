/*
 * Single instance that hands role, technician and system-user questions straight to
 * ServiceDeskUtil's instance, with no state or logic of its own.
 */
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The users of the helpdesks (portals).
 */
public final class MDHUsers
{
	private static final MDHUsers INSTANCE = new MDHUsers();

	private MDHUsers()
	{
	}

	public static MDHUsers getInstance()
	{
		return INSTANCE;
	}

	/** The system user, on whose behalf the program acts. */
	public Long getSystemUser() throws Exception
	{
		return ServiceDeskUtil.getInstance().getSystemUser();
	}

	/** Whether the signed-in user holds the role. */
	public boolean isUserContainsRole(String roleName) throws Exception
	{
		// Always checks the signed-in user; isPortalTechnician takes a user id instead.
		return ServiceDeskUtil.getInstance().isUserContainsRole(roleName);
	}

	/** Whether the user is a technician of the portal: holds one of its roles. */
	public boolean isPortalTechnician(Long userId) throws Exception
	{
		return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
	}
}
