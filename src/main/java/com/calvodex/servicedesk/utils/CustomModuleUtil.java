package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Custom modules (modules an administrator defines).
 */
public class CustomModuleUtil
{
	/** The module switch CustomModule. */
	public static boolean isCustomModuleEnabled() throws Exception
	{
		return ServiceDeskUtil.getInstance().isModuleEnabled("CustomModule");
	}

	/** The id of the module category of that name (EntityCategory), or null. */
	public static Long getCategoryId(String category) throws Exception
	{
		return (Long) com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("EntityCategory", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("EntityCategory", "NAME"), category, 0))
			.getFirstValue("EntityCategory", "CATEGORY_ID");
	}
}
