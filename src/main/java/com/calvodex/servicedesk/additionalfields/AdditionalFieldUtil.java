/*
 * Static helpers for additional fields. Settings are read per category from global config. A
 * field's category is found by scanning every entity's UDF holder fields, and those holders also
 * supply table pairs and the selectable fields used to reshape input. Nothing is cached.
 */
package com.calvodex.servicedesk.additionalfields;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Additional (user-defined) fields by category: a category's settings are the settings rows of
 * category "udf_<category>"; a field's category is named in its additional info.
 */
public final class AdditionalFieldUtil
{
	private AdditionalFieldUtil()
	{
	}

	/** The category's setting; "true" and "false" as Booleans, null when not set. */
	public static Object getConfig(String category, String key)
	{
		try {
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "udf_" + category);
			// Only the exact lower-case strings become Booleans; "TRUE" stays a String, so callers
			// may get either type.
			return "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value;
		} catch (Exception e) {
			// Lookup failures leave as an unchecked IllegalStateException, so the method declares
			// no checked exception.
			throw new IllegalStateException(e);
		}
	}

	public static AdditionalFieldAgent getCategoryInstance(String category)
	{
		return new AdditionalFieldAgent(category);
	}

	/** The category of the additional field of that id, or null. */
	public static String getCategoryName(Long fieldId)
	{
		// A linear scan over all entities and holders. The first field with the id and a category
		// entry wins; a matching id without category info keeps the search going.
		for (Entity entity : Entity.getAllEntities()) {
			for (Field holder : EntityFields.getUDFHolderFields(entity)) {
				for (Field field : holder.getDynamicFields().values()) {
					JSONObject info = ((DynamicField) field).getAdditionalInfo();
					if (fieldId.equals(((DynamicField) field).getId()) && info != null && info.has("category")) {
						return info.getJSONObject("category").getString("name");
					}
				}
			}
		}
		return null;
	}

	/** The entity's UDF tables and the template tables that hold the same fields for its templates. */
	public static Map<String, String> getUDFTableVsTemplateTableMap(String category, String entityName)
	{
		Map<String, String> tables = new HashMap<>();
		for (Field holder : EntityFields.getUDFHolderFields(Entity.getByName(entityName))) {
			// Only holders with a template table contribute, keyed by their own UDF table name.
			if (holder.getUdfTemplateTableName() != null) {
				tables.put(holder.getTableName(), holder.getUdfTemplateTableName());
			}
		}
		return tables;
	}

	/** Turns option values given as text into {"name": text}. */
	public static void convertUdfOptionInputToIdNameJSON(Field udfHolder, JSONObject input)
	{
		for (String key : input.keySet()) {
			Field field = udfHolder.getDynamicFields().get(key);
			// Only selectable fields given a bare string are wrapped: {"priority":"High"} becomes
			// {"priority":{"name":"High"}}. Object values and unknown keys stay as they are.
			if (field != null && ((DynamicField) field).isSelectable() && input.get(key) instanceof String) {
				input.put(key, new JSONObject().put("name", input.get(key)));
			}
		}
	}

	/** Whether the field's additional info allows inline images. */
	public static boolean isInlineImageSupportForField(DynamicField field)
	{
		JSONObject info = field.getAdditionalInfo();
		return info != null && info.optBoolean("inline_image");
	}

	/** The part of a field group's value shown: its id and name. */
	public static Object getPartialDataForFieldGroup(String category, Object value)
	{
		if (!(value instanceof JSONObject)) {
			return value;
		}
		JSONObject full = (JSONObject) value;
		// putOpt leaves out a missing id or name instead of storing null; values that are not
		// objects pass through unchanged.
		return new JSONObject().putOpt("id", full.opt("id")).putOpt("name", full.opt("name"));
	}
}
