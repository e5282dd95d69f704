package com.adventnet.servicedesk.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's in-memory caches: plain entries by key, and per key a least-recently-used cache
 * of records by id (at most 500 each). The tables an entry is built from are given with it; its
 * owner replaces or removes the entry when it changes them, and a plain entry is dropped when the
 * persistence writes one of its tables (removeEntriesOfTables).
 */
public final class CacheUtil
{
	private static final int LRU_SIZE = 500;
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
	private static final Map<String, Map<Long, Object>> LRU_CACHES = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> TABLES = new ConcurrentHashMap<>();

	private CacheUtil()
	{
	}

	public static void addToCache(String key, Object value, List tables)
	{
		CACHE.put(key, value);
		List<String> tableNames = new ArrayList<>();
		for (Object table : tables == null ? List.of() : tables) {
			tableNames.add(table.toString().toUpperCase(Locale.ROOT));
		}
		TABLES.put(key, tableNames);
	}

	public static Object getFromCache(String key)
	{
		return CACHE.get(key);
	}

	/** The entry of the key; the tables and the flag are those it is cached against and do not change the lookup. */
	public static Object getFromCache(String key, List tables, boolean flag)
	{
		return CACHE.get(key);
	}

	/** Drops the plain entries built from any of the tables (names in any case). */
	public static void removeEntriesOfTables(Collection<String> tables)
	{
		for (String table : tables) {
			String name = table.toUpperCase(Locale.ROOT);
			TABLES.forEach((key, tableNames) -> {
				if (tableNames.contains(name)) {
					CACHE.remove(key);
				}
			});
		}
	}

	private static Map<Long, Object> lru(String key)
	{
		return LRU_CACHES.computeIfAbsent(key, k -> Collections.synchronizedMap(new LinkedHashMap<Long, Object>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest)
			{
				return size() > LRU_SIZE;
			}
		}));
	}

	public static Object getFromLRUCache(String key, Long id)
	{
		return lru(key).get(id);
	}

	public static void addToLRUCache(String key, Long id, Object value, List<String> tables) throws com.adventnet.persistence.DataAccessException
	{
		lru(key).put(id, value);
	}

	public static void removeFromLRUCache(String key, Long id)
	{
		lru(key).remove(id);
	}
}
