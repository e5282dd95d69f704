package com.calvodex.externalcache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the external cache shared by the server's nodes: an in-memory map of this process.
 * addToCache puts the value under the key (a null value removes the key); getFromCache answers
 * null for a key that is not there.
 */
public final class ExternalCacheRepositoryImpl
{
	private static final ExternalCacheRepositoryImpl INSTANCE = new ExternalCacheRepositoryImpl();

	private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

	private ExternalCacheRepositoryImpl()
	{
	}

	public static ExternalCacheRepositoryImpl getInstance()
	{
		return INSTANCE;
	}

	public void addToCache(String key, Object value)
	{
		if (value == null) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}

	public Object getFromCache(String key)
	{
		return cache.get(key);
	}
}
