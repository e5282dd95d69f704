/*
 * Every bean is made by getNewBeanObject, which builds the class the entity names by reflection
 * and then sets the entity and parent path, so a subclass needs an accessible no-argument
 * constructor. The input form of getNewBeanObject converts each input key into its stored form,
 * recursing for referenced records, and records the key as user-given. The field-typed accessors
 * read and write by the field's name, and clone copies the whole tree.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * A record of an entity as JSON, keyed by field name. A reference field holds the referred
 * record as a bean of its entity; a date-time field holds {value, display_value}. The entity's
 * metadata may name a typed subclass (such as Ci), which getNewBeanObject then makes. The keys
 * that came from the caller's input are remembered.
 */
public class EntityBeanObject extends JSONObject
{
	private static final String DATE_FORMAT = "MMM d, yyyy hh:mm a";

	/**
	 * Set by getNewBeanObject after construction, so a bean made with new has no entity.
	 */
	private Entity entity;
	private NavigationInfo navigationInfo;
	/**
	 * Copied by clone, and filled only by the input form of getNewBeanObject.
	 */
	private final Set<String> userGivenFields = new HashSet<>();

	public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception
	{
		return getNewBeanObject(entity, (NavigationInfo) null);
	}

	public static EntityBeanObject getNewBeanObject(Entity entity, NavigationInfo parentInfo) throws Exception
	{
		EntityBeanObject bean = (EntityBeanObject) Class.forName(entity.getBeanClassName()).getDeclaredConstructor().newInstance();
		bean.entity = entity;
		bean.navigationInfo = parentInfo;
		return bean;
	}

	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData) throws Exception
	{
		return getNewBeanObject(entity, inputData, null);
	}

	/**
	 * A bean of the input: a reference given as an object becomes a bean of the referred entity,
	 * one given as a number becomes {id}, a date-time given as a number becomes {value}.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData, NavigationInfo parentInfo) throws Exception
	{
		EntityBeanObject bean = getNewBeanObject(entity, parentInfo);
		// Keys that name no field of the entity are stored unchanged and still count as
		// user-given.
		for (String key : inputData.keySet()) {
			Object value = inputData.get(key);
			Field field = EntityFields.getFieldByName(entity, key);
			Entity ref = field == null ? null : field.getRefEntity();
			if (ref != null && value instanceof JSONObject) {
				// A nested reference bean is made without a parent path, and its keys are
				// converted against the referred entity.
				value = getNewBeanObject(ref, (JSONObject) value);
			} else if (ref != null && value instanceof Number) {
				// For example, a reference field given 5 holds a bean of the referred entity,
				// {"id": 5}.
				value = getNewBeanObject(ref).put("id", value);
			} else if (field != null && field.getFieldType() == FieldType.DATETIME && value instanceof Number) {
				// For example, a date-time given 5000 holds {"value": "5000"} with no
				// display_value; a date-time given as an object is kept as it is.
				value = new JSONObject().put("value", value.toString());
			}
			bean.put(key, value);
			bean.userGivenFields.add(key);
		}
		return bean;
	}

	public Entity getEntity()
	{
		return entity;
	}

	/** The name of the record's entity. */
	public String getEntityOrRelationName()
	{
		return getEntity() == null ? null : getEntity().getName();
	}

	/** The record the bean's record is nested under, as the request's path gave it. */
	public NavigationInfo getParentInfo()
	{
		return navigationInfo;
	}

	/** The record of that entity above the bean's record, or null when the path has none. */
	public Object getParentObject(String entityName) throws Exception
	{
		Long id = navigationInfo == null ? null : navigationInfo.getEntityIdInPath(entityName);
		// Asks SDPAPIUtil for the record of that entity and id; when the path has no id, it gives
		// null without a lookup.
		return id == null ? null : SDPAPIUtil.getEntityBeanObject(entityName, id);
	}

	public boolean isUserGivenField(String fieldName)
	{
		return userGivenFields.contains(fieldName);
	}

	public JSONObject put(Field field, Object value)
	{
		return put(field.getName(), value);
	}

	public Object opt(Field field)
	{
		return opt(field.getName());
	}

	public boolean has(Field field)
	{
		return has(field.getName());
	}

	public boolean isNull(Field field)
	{
		return isNull(field.getName());
	}

	public Object remove(Field field)
	{
		return remove(field.getName());
	}

	public String optString(Field field)
	{
		// Unlike the plain optString(String), an absent field gives null rather than a default
		// text.
		return optString(field.getName(), null);
	}

	public JSONObject optJSONObject(Field field)
	{
		return optJSONObject(field.getName());
	}

	/** The record's id, whether held as a number or as a string; null when absent. */
	public Long getId()
	{
		// For example, 12 or "12" gives 12, and an absent key or JSON null gives null. Other text
		// makes Long.valueOf throw NumberFormatException.
		return isNull("id") ? null : Long.valueOf(get("id").toString());
	}

	/** The id of a referred record; null when it has none. */
	public Long getIDForRefEntity(EntityBeanObject refBean)
	{
		return refBean == null ? null : refBean.getId();
	}

	public Long getDateTimeValue(JSONObject value)
	{
		// The value may be stored as text, as dateTimeObject writes it, or as a number.
		return value.isNull("value") ? null : Long.valueOf(value.get("value").toString());
	}

	public void setDateTimeValue(Field field, Long millis)
	{
		// A null time stores JSON null, so the field stays present and reads as null instead of
		// being removed.
		put(field, millis == null ? JSONObject.NULL : dateTimeObject(millis));
	}

	public static JSONObject dateTimeObject(long millis)
	{
		// value holds the milliseconds as text, and display_value the same time formatted by
		// DateTime with DATE_FORMAT.
		return new JSONObject().put("value", String.valueOf(millis)).put("display_value", DateTime.longdateToString(millis, DATE_FORMAT));
	}

	/** A deep copy of the same class and entity. */
	@Override
	public Object clone()
	{
		try {
			EntityBeanObject copy = getNewBeanObject(entity, navigationInfo);
			for (String key : keySet()) {
				Object value = get(key);
				if (value instanceof EntityBeanObject) {
					// Nested beans are cloned recursively so they keep their class and entity.
					// Plain objects and arrays are copied through their text, so beans inside an
					// array come back as plain JSON objects. Strings, numbers and JSON null are
					// shared.
					value = ((EntityBeanObject) value).clone();
				} else if (value instanceof JSONObject) {
					value = new JSONObject(value.toString());
				} else if (value instanceof JSONArray) {
					value = new JSONArray(value.toString());
				}
				copy.put(key, value);
			}
			copy.userGivenFields.addAll(userGivenFields);
			return copy;
		} catch (Exception e) {
			// clone cannot throw a checked exception, so a failure to make the bean is wrapped.
			throw new IllegalStateException(e);
		}
	}
}
