/*
 * Finds the named field in a module's entity and hands back that field's configurations object,
 * giving null when the module is null, the field is unknown or the field has no configurations.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The settings of a module's sub-entity (such as its "approval_levels"): the "configurations"
 * object of that field in the entity metadata, or null when it gives none.
 */
public final class SDConfigurationUtil
{
	private SDConfigurationUtil()
	{
	}

	public static JSONObject getSubEntityConfigurations(Entity module, String subEntity)
	{
		Field field = module == null ? null : module.getFieldByName(subEntity);
		return field == null ? null : field.getConfigurations();
	}

	public static JSONObject getSubEntityConfigurations(String module, String subEntity)
	{
		// Resolves the module by name first; when Entity.getByName gives null, the other overload
		// answers null.
		return getSubEntityConfigurations(Entity.getByName(module), subEntity);
	}
}
