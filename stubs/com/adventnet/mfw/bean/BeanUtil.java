package com.adventnet.mfw.bean;

import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Stand-in for the maker's service registry: a service by its name. The persistence services
 * ("Persistence", "CachedPersistence") are the program's DataAccessUtil; reads are not cached.
 */
public final class BeanUtil
{
	private BeanUtil()
	{
	}

	public static Object lookup(String name) throws Exception
	{
		if ("Persistence".equals(name) || "CachedPersistence".equals(name)) {
			return DataAccessUtil.getInstance();
		}
		throw new IllegalArgumentException("No service named " + name);
	}
}
