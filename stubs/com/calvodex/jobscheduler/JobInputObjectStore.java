package com.calvodex.jobscheduler;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stand-in for the maker's job scheduler: objects handed to a queued job beside its JSON input,
 * by key (null values are not kept).
 */
public class JobInputObjectStore
{
	private final Hashtable<String, Object> objects = new Hashtable<>();

	public void addObject(String key, Object value)
	{
		if (value != null) {
			objects.put(key, value);
		}
	}

	public Object getObject(String key)
	{
		return objects.get(key);
	}

	public Enumeration<String> getKeys()
	{
		return objects.keys();
	}
}
