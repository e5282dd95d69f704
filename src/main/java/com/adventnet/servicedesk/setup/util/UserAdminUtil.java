package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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

	/** The user whose mail address (AaaContactInfo through AaaUserContactInfo) is that one, ignoring case, or null. */
	public Long findUserByEmailId(String emailId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaUserContactInfo", "USER_ID");
	}

	/** Whether the user exists and is active (SDUser.STATUS ACTIVE). */
	public boolean isActiveUser(Long userId) throws Exception
	{
		return "ACTIVE".equalsIgnoreCase((String) DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).getFirstValue("SDUser", "STATUS"));
	}
}
