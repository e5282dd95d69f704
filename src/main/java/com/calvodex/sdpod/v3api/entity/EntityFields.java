/*
 * Finds an entity's fields by name, type or flag. By-name look-ups search the entity's own fields
 * first and then the additional fields of each UDF holder, in metadata order. The list methods
 * return new lists built from the entity's field map.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Look-ups of an entity's fields.
 */
public final class EntityFields
{
	private EntityFields()
	{
	}

	/** The field of that name, also among the additional fields of the entity's UDF holders; null when none. */
	public static Field getFieldByName(Entity entity, String name)
	{
		Field field = entity.getFieldMap().get(name);
		if (field == null) {
			// Holders are searched in metadata order; when two holders share an additional field
			// name, the first holder's field wins.
			for (Field holder : getUDFHolderFields(entity)) {
				field = holder.getDynamicFields().get(name);
				if (field != null) {
					break;
				}
			}
		}
		return field;
	}

	/** The field of that name inside the group (UDF holder) named groupName. */
	public static Field getFieldFromGroup(Entity entity, String groupName, String name)
	{
		Field group = entity.getFieldMap().get(groupName);
		// A group name that is not a field gives null rather than an error.
		return group == null ? null : group.getDynamicFields().get(name);
	}

	public static Field getIdentifierField(Entity entity)
	{
		return entity.getIdentifierField();
	}

	public static List<Field> getFields(Entity entity)
	{
		// The list is a copy, so changing it leaves the entity's field map unchanged.
		return new ArrayList<>(entity.getFieldMap().values());
	}

	public static List<Field> getMemoryFields(Entity entity)
	{
		// Only the entity's own fields are filtered here, not additional ones.
		return entity.getFieldMap().values().stream().filter(f -> f.getFieldType() == FieldType.MEMORY).collect(Collectors.toList());
	}

	public static List<Field> getUDFHolderFields(Entity entity)
	{
		return entity.getFieldMap().values().stream().filter(Field::isUDFFieldHolder).collect(Collectors.toList());
	}
}
