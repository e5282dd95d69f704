package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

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

	/** Whether the user exists and is active (SDUser.STATUS ACTIVE). */
	public boolean isActiveUser(Long userId) throws Exception
	{
		return "ACTIVE".equalsIgnoreCase((String) DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).getFirstValue("SDUser", "STATUS"));
	}
}
