/*
 * Reads a sync rule's module ids and its JSON-array settings, each of which may be stored either
 * as an array or as the array's text. The private array helper parses the text form on every read.
 * getFieldMapping also puts the parsed array back under its key, so later reads skip the parsing,
 * and getFieldMappingList wraps each element as an integration_field_mapping bean.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A sync rule (entity integration_sync_rule): devices of its source module (a device type) are
 * synced into records of its destination module. Its field mapping, identifier rule (the criteria
 * finding the existing record of a device) and condition (the filter a device must pass) are
 * JSON arrays, stored as their text.
 */
public class IntegrationSyncRule extends EntityBeanObject
{
	public Long getSourceModuleID()
	{
		// getJSONObject throws when source_module is absent, unlike getDestinationModule, which
		// then gives null.
		return getJSONObject("source_module").getLong("id");
	}

	public Long getDestinationModuleID()
	{
		return getJSONObject("destination_module").getLong("id");
	}

	public JSONObject getDestinationModule()
	{
		return optJSONObject("destination_module");
	}

	public Boolean canAddReferEntity()
	{
		// optBoolean gives false for an absent key, so this never returns null.
		return optBoolean("can_add_refer_entity");
	}

	public JSONArray getFieldMapping()
	{
		JSONArray mapping = array("field_mapping");
		if (mapping != null) {
			// The stored text is replaced by the parsed array, so the record now holds an array
			// under field_mapping.
			put("field_mapping", mapping);
		}
		return mapping;
	}

	public void setFieldMapping(JSONArray fieldMapping)
	{
		put("field_mapping", fieldMapping);
	}

	public List<IntegrationFieldMapping> getFieldMappingList() throws Exception
	{
		JSONArray mapping = getFieldMapping();
		if (mapping == null) {
			return null;
		}
		List<IntegrationFieldMapping> list = new ArrayList<>();
		for (Object one : mapping) {
			// Each element must be a JSON object; any other element fails the cast.
			list.add((IntegrationFieldMapping) EntityBeanObject.getNewBeanObject(Entity.getByName("integration_field_mapping"), (JSONObject) one));
		}
		return list;
	}

	public Object getCondition()
	{
		return array("condition");
	}

	public Object getIdentifierRule()
	{
		return array("identifier_rule");
	}

	/** The JSON array of the key, whether held as an array or as its text; null when absent. */
	private JSONArray array(String key)
	{
		Object value = opt(key);
		// Null, JSON null and blank text all count as absent, so a stored blank string gives null
		// rather than a parse error.
		if (value == null || value == JSONObject.NULL || value.toString().isBlank()) {
			return null;
		}
		// Text that is not a JSON array throws here.
		return value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
	}
}
