/*
 * Static builders of an entity's new bean that carries only an id, for use where a record is
 * referred to but not loaded.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Beans standing for a record by its id alone.
 */
public final class EntityBeanUtil
{
	private EntityBeanUtil()
	{
	}

	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception
	{
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.put("id", id);
		return bean;
	}

	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception
	{
		// Resolves the entity by its name, then builds the same id-only bean as the overload
		// above.
		return getTempObject(Entity.getByName(entityName), id);
	}
}
