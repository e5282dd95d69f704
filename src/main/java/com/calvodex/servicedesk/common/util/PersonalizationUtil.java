/*
 * Reads one personal setting of the signed-in user, whose id comes from MDHThreadLocal, by
 * matching user, group and key together.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The signed-in user's personal settings (UserPersonalization rows by group and key).
 */
public final class PersonalizationUtil
{
	private static final PersonalizationUtil INSTANCE = new PersonalizationUtil();

	private PersonalizationUtil()
	{
	}

	public static PersonalizationUtil getInstance()
	{
		return INSTANCE;
	}

	/** The setting's value (true or false as a Boolean), or null when the user has not set it. */
	public Object getPersonalizedValue(String group, String key) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalization", "USERID"), MDHThreadLocal.getUserId(), 0)
			.and(new Criteria(Column.getColumn("UserPersonalization", "GROUPNAME"), group, 0))
			.and(new Criteria(Column.getColumn("UserPersonalization", "KEYNAME"), key, 0));
		// The first matching row's PARAMVALUE is used.
		String value = (String) DataAccessUtil.getInstance().get("UserPersonalization", criteria).getFirstValue("UserPersonalization", "PARAMVALUE");
		// Only true or false, in any letter case, becomes a Boolean; e.g. "False" gives
		// Boolean.FALSE, while other text such as "25" comes back as a String.
		return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? (Object) Boolean.valueOf(value) : value;
	}
}
