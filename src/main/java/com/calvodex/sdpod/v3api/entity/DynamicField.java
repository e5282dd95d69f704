/*
 * Describes an additional field from its JSON definition and takes what the definition lacks from
 * elsewhere: its table from the holder field, its display type from the default Single Line.
 * MultiSelect and CheckBox display types count as collections. Whether the field is selectable
 * comes from the custom field type of its display type.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

import com.calvodex.common.util.CustomModuleConstants;

/**
 * An additional (user-defined) field inside a UDF holder: its id, display type ("Single Line",
 * "Pick List", "MultiSelect", ...) and the additional info of its category. Its table is the
 * holder's.
 */
public class DynamicField extends Field
{
	private final Field udfHolder;

	public DynamicField(Entity entity, String name, JSONObject definition, Field udfHolder)
	{
		super(entity, name, definition);
		this.udfHolder = udfHolder;
	}

	@Override
	public String getTableName()
	{
		// The definition's own table wins; the holder's table is looked up only when none is
		// given.
		return definition.optString("table", udfHolder.getTableName());
	}

	@Override
	public boolean isDynamicField()
	{
		return true;
	}

	@Override
	public boolean isCollection()
	{
		return "MultiSelect".equals(getDisplayType()) || "CheckBox".equals(getDisplayType());
	}

	public Long getId()
	{
		// getLong throws when the definition has no id, so this is meant only for fields that
		// carry one.
		return definition.getLong("id");
	}

	public String getDisplayType()
	{
		return definition.optString("display_type", "Single Line");
	}

	public JSONObject getAdditionalInfo()
	{
		return definition.optJSONObject("additional_info");
	}

	public boolean isSelectable()
	{
		return CustomModuleConstants.CustomFieldType.getFieldType(getDisplayType()).isSelectable();
	}

	public Field getUdfHolder()
	{
		return udfHolder;
	}
}
