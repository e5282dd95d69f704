/*
 * Reads a field's settings from its JSON definition, with defaults taken from the entity or fixed
 * values. Flags are read with optBoolean and so are false when absent; auto fields count as
 * internal, and password fields count as encrypted. For a UDF holder, getDynamicFields merges the
 * additional fields of the metadata with those read from the ColumnAliases table. It caches the
 * result under a key built from the entity and field names.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * A field of an entity as its metadata defines it: its table (the entity's first table unless
 * given) and column, its type, the entity it refers to ("ref"; "ref_by" names the field whose
 * module gives it), and its flags: identifier, mandatory, unique, internal (set by the program,
 * not by input), dummy (no column: it only names a lookup), encrypted, html. A UDF holder field
 * ("dynamic_fields") holds the entity's additional fields.
 */
public class Field
{
	protected final Entity entity;
	protected final String name;
	protected final JSONObject definition;

	public Field(Entity entity, String name, JSONObject definition)
	{
		this.entity = entity;
		this.name = name;
		this.definition = definition;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public String getName()
	{
		return name;
	}

	/** The field's id in the metadata ("id"), or null when it has none. */
	public Object getId()
	{
		return definition.opt("id");
	}

	public String getTableName()
	{
		return definition.optString("table", entity.getTableName());
	}

	public String getColumnName()
	{
		return definition.optString("column", null);
	}

	public String getType()
	{
		// With no type given the field is a string, and getFieldType then gives STRING.
		return definition.optString("type", "string");
	}

	public FieldType getFieldType()
	{
		// The type is upper-cased to a constant name, so datetime gives DATETIME; a type with no
		// matching constant makes valueOf throw.
		return FieldType.valueOf(getType().toUpperCase());
	}

	public String getDisplayValue()
	{
		return definition.optString("display_name", name);
	}

	/** The message key of the field's name (its "display_key"; else its display name). */
	public String getDisplayKey()
	{
		return definition.optString("display_key", getDisplayValue());
	}

	public String getRefEntityName()
	{
		return definition.optString("ref", null);
	}

	public Entity getRefEntity()
	{
		// With no ref, getByName(null) gives null, so fields that refer to nothing give null here.
		return Entity.getByName(getRefEntityName());
	}

	/** The settings the metadata gives the records of this field ("configurations"), or null. */
	public JSONObject getConfigurations()
	{
		return definition.optJSONObject("configurations");
	}

	/** The field whose module value names the entity this field refers to (linked records). */
	public String getRefEntityByField()
	{
		return definition.optString("ref_by", null);
	}

	/** The record-keeping this field gets on a change: created_by, created_time, updated_by or updated_time. */
	public String getAuto()
	{
		return definition.optString("auto", null);
	}

	public boolean isIdentifier()
	{
		return definition.optBoolean("identifier");
	}

	public boolean isMandatory()
	{
		return definition.optBoolean("mandatory");
	}

	public boolean isUnique()
	{
		return definition.optBoolean("unique");
	}

	public boolean isInternal()
	{
		// A field with an auto setting counts as internal even without the flag, so
		// DynamicEntityValidator skips it as well.
		return definition.optBoolean("internal") || getAuto() != null;
	}

	public boolean isDummyColumn()
	{
		// No column in the definition means the field has no stored column of its own.
		return getColumnName() == null;
	}

	public boolean isEncrypted()
	{
		// A password field is always treated as encrypted, whatever its flag says.
		return definition.optBoolean("encrypted") || getFieldType() == FieldType.PASSWORD;
	}

	public boolean isHtml()
	{
		return definition.optBoolean("html");
	}

	public boolean isCollection()
	{
		return definition.optBoolean("collection");
	}

	public boolean isStandaloneCRUD()
	{
		return definition.optBoolean("standalone");
	}

	public String getAddRefEntity()
	{
		return definition.optString("add_ref_entity", null);
	}

	/** The name of the custom check of the field's values (CustomFieldValidator), or null. */
	public String getCustomValidator()
	{
		return definition.optString("custom_validator", null);
	}

	public boolean isDynamicField()
	{
		return false;
	}

	public boolean isUDFFieldHolder()
	{
		// The key only needs to be present; an empty dynamic_fields object still makes the field a
		// holder.
		return definition.has("dynamic_fields");
	}

	public String getUdfTemplateTableName()
	{
		return definition.optString("template_table", null);
	}

	public String getUdfModuleName()
	{
		return definition.optString("udf_module", null);
	}

	public String getAttachmetColumnName()
	{
		return definition.optString("attachment_column", null);
	}

	/** The additional fields of a UDF holder, by name: those of the metadata, then those added to its table (ColumnAliases rows). */
	@SuppressWarnings("unchecked")
	public synchronized Map<String, Field> getDynamicFields()
	{
		// The key joins the entity and field names, so each holder of each entity has its own
		// cached map.
		String cacheKey = "UDF_FIELDS_" + entity.getName() + "." + name;
		Map<String, Field> dynamicFields = (Map<String, Field>) CacheUtil.getFromCache(cacheKey);
		if (dynamicFields == null) {
			Map<String, Field> map = new LinkedHashMap<>();
			JSONObject defs = definition.optJSONObject("dynamic_fields", new JSONObject());
			for (String key : defs.keySet()) {
				map.put(key, new DynamicField(entity, key, defs.getJSONObject(key), this));
			}
			// For a non-holder the map stays empty, and that empty map is cached as well.
			if (isUDFFieldHolder()) {
				try {
					// Reads the ColumnAliases rows whose TABLENAME is this holder's table.
					Iterator<?> rows = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), getTableName(), 0)).getRows("ColumnAliases");
					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						// putIfAbsent lets a metadata definition win over a table row with the
						// same API name.
						map.putIfAbsent(row.getString("API_NAME"), new DynamicField(entity, row.getString("API_NAME"), new JSONObject().put("id", row.get("COLUMNALIASESID"))
							.put("column", row.get("COLUMNNAME")).put("display_name", row.get("ALIASNAME")).put("display_type", row.get("FIELD_TYPE")), this));
					}
				} catch (Exception e) {
					// A database failure becomes unchecked, and nothing is cached, so the next
					// call reads again.
					throw new IllegalStateException(e);
				}
			}
			dynamicFields = map;
			// The same map object is cached and returned, so callers must not change it.
			CacheUtil.addToCache(cacheKey, map, List.of("ColumnAliases"));
		}
		return dynamicFields;
	}

	@Override
	public String toString()
	{
		return entity.getName() + "." + name;
	}
}
