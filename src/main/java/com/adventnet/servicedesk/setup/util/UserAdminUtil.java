/*
 * Answers two questions about users through one shared instance: the user id for a mail address,
 * which is passed on to ServiceDeskUtil, and whether a user's SDUser STATUS reads ACTIVE.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The users' administration.
 */
public final class UserAdminUtil
{
	private static final UserAdminUtil INSTANCE = new UserAdminUtil();

	private UserAdminUtil()
	{
	}

	public static UserAdminUtil getInstance()
	{
		return INSTANCE;
	}

	/** The user whose mail address this is (ServiceDeskUtil.getUserIdForMail), or null. */
	public Long findUserByEmailId(String emailId) throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserIdForMail(emailId);
	}

	/** Whether the user exists and is active (SDUser.STATUS ACTIVE). */
	public boolean isActiveUser(Long userId) throws Exception
	{
		// The constant comes first, so a null STATUS gives false rather than an exception. Case is
		// ignored, so "active" counts as well.
		return "ACTIVE".equalsIgnoreCase((String) DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).getFirstValue("SDUser", "STATUS"));
	}
}
