/*
 * Keeps an entity's whole tables as one DataObject under a key built from the entity's name.
 * getFromCache returns the cached object; on a miss, refill queries every table and stores the
 * result, registered with the entity name and its table list.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of a small entity whose whole tables are kept in the cache as one DataObject,
 * filled on first use; a write to the tables drops it.
 */
public class CachedEntityHandler extends DefaultEntityHandler
{
	public CachedEntityHandler(Entity entity)
	{
		super(entity);
	}

	private String cacheKey()
	{
		return "entity_do_" + entity.getName();
	}

	/** The entity's tables, from the cache. */
	public DataObject getFromCache() throws Exception
	{
		DataObject dobj = (DataObject) impl().getFromDOCache(cacheKey(), entity.getName());
		// A miss, on first use or after the entry is dropped, refills from the database.
		return dobj != null ? dobj : refill();
	}

	private DataObject refill() throws Exception
	{
		// All of the entity's tables are joined by the metadata's query, and each is selected with
		// every column.
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTables());
		for (String table : entity.getAllTables()) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		impl().addToCache(cacheKey(), dobj, entity.getName(), entity.getAllTables());
		return dobj;
	}
}
