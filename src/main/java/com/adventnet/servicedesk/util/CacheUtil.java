/*
 * Keeps three kinds of cache in static concurrent maps: plain values by key, per-key
 * least-recently-used maps of records by id, and named common caches of values by text key. Every
 * add records, under the same key in TABLES, the upper-cased names of the tables the entry depends
 * on. removeEntriesOfTables scans TABLES to evict what depends on a written table. Plain keys, LRU
 * keys and common-cache names share that one TABLES map, so one name used in two kinds is
 * registered and evicted together.
 */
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
 * owner replaces or removes the entry when it changes them, and the entries (a plain entry, or a
 * whole least-recently-used cache) are dropped when the persistence writes one of their tables
 * (removeEntriesOfTables).
 */
public final class CacheUtil
{
	/**
	 * Caps each LRU and common cache; adding the 501st entry drops the least recently accessed
	 * one.
	 */
	private static final int LRU_SIZE = 500;
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
	private static final Map<String, Map<Long, Object>> LRU_CACHES = new ConcurrentHashMap<>();
	/**
	 * Holds one dependency list per key. Each add overwrites it, so the tables given by the last
	 * call win.
	 */
	private static final Map<String, List<String>> TABLES = new ConcurrentHashMap<>();
	/** The common caches: per name, values by a text key (least recently used dropped past the size). */
	private static final Map<String, Map<String, Object>> COMMON_CACHES = new ConcurrentHashMap<>();

	private CacheUtil()
	{
	}

	public static void addToCache(String key, Object value, List tables)
	{
		CACHE.put(key, value);
		// Replaces the key's whole table list rather than merging it with the earlier one.
		TABLES.put(key, tableNames(tables));
	}

	private static List<String> tableNames(List<?> tables)
	{
		List<String> tableNames = new ArrayList<>();
		// A null list counts as no tables, so a table write never evicts that entry.
		for (Object table : tables == null ? List.of() : tables) {
			// Names are upper-cased with Locale.ROOT, so workorder and WorkOrder match the same
			// name at eviction.
			tableNames.add(table.toString().toUpperCase(Locale.ROOT));
		}
		return tableNames;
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

	/** Drops the entries (plain, least-recently-used and common caches) built from any of the tables (names in any case). */
	public static void removeEntriesOfTables(Collection<String> tables)
	{
		for (String table : tables) {
			String name = table.toUpperCase(Locale.ROOT);
			// Each table name scans every key. Removing from the concurrent maps inside forEach is
			// allowed and does not break the iteration over TABLES.
			TABLES.forEach((key, tableNames) -> {
				if (tableNames.contains(name)) {
					CACHE.remove(key);
					// A matching key drops its whole LRU map, not single ids.
					LRU_CACHES.remove(key);
					COMMON_CACHES.remove(key);
				}
			});
		}
	}

	private static Map<Long, Object> lru(String key)
	{
		// The third constructor argument true makes the LinkedHashMap access-ordered: each get
		// moves the id to the end, so removeEldestEntry drops the least recently used one. Because
		// a get therefore changes the map's structure, the synchronized wrapper is needed.
		// computeIfAbsent creates the map for a key only once.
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
		// Even a lookup creates an empty map for the key if none exists yet.
		return lru(key).get(id);
	}

	public static void addToLRUCache(String key, Long id, Object value, List<String> tables) throws com.adventnet.persistence.DataAccessException
	{
		lru(key).put(id, value);
		// These tables replace those of earlier adds for the key. The declared DataAccessException
		// is never thrown here.
		TABLES.put(key, tableNames(tables));
	}

	public static void removeFromLRUCache(String key, Long id)
	{
		lru(key).remove(id);
	}

	private static Map<String, Object> common(String name)
	{
		return COMMON_CACHES.computeIfAbsent(name, k -> Collections.synchronizedMap(new LinkedHashMap<String, Object>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object> eldest)
			{
				return size() > LRU_SIZE;
			}
		}));
	}

	public static Object getFromLRUCommonCache(String name, String key)
	{
		return common(name).get(key);
	}

	public static void addToLRUCommonCache(String name, String key, Object value, List tables)
	{
		common(name).put(key, value);
		// Registered under the cache name, so a write to one of the tables drops the whole named
		// cache.
		TABLES.put(name, tableNames(tables));
	}

	public static void updateToLRUCommonCache(String name, String key, Object value, List tables)
	{
		// Behaves exactly like an add, because put overwrites an existing value.
		addToLRUCommonCache(name, key, value, tables);
	}

	public static void removeFromLRUCommonCache(String name, String key)
	{
		common(name).remove(key);
	}

	/** Empties the common cache of that name (the callers give no value: null). */
	public static void addToCommonCache(String name, Object value, List tables)
	{
		// The value is ignored. The named cache is removed and comes back empty on its next use,
		// and its tables are registered again.
		COMMON_CACHES.remove(name);
		TABLES.put(name, tableNames(tables));
	}
}
