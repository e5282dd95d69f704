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

	/** Whether the user is a technician of the portal: holds one of its roles. */
	public boolean isPortalTechnician(Long userId) throws Exception
	{
		return ServiceDeskUtil.getInstance().isTechnicianUser(userId);
	}
}
