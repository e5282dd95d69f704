/*
 * Typed view of the generic entity bean for the "ci" entity. Each enum constant holds a field name
 * that is looked up as a Field on every use, and the bean's set, get, has, isNull and remove pass
 * that Field to the inherited methods of the same kind. Named getters read the stored value and
 * return null when the field is missing or holds JSON null; otherwise they cast or convert it, for
 * example an id string to Long or a date-time object to Long. Setters return this so calls can be
 * chained, and the static factories look up the "ci" entity and cast what the inherited factories
 * return.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ci extends EntityBeanObject {

	/**
	 * Every field lookup in getField() and every factory looks up its Entity by this name, so
	 * changing it points all of them at another entity.
	 */
	public static final String ENTITY_NAME = "ci";

	protected static final Logger LOGGER = Logger.getLogger(Ci.class.getName());

	/**
	 * Maps each ci attribute to its field name, and resolves it to the framework's Field only when
	 * asked.
	 */
	public enum CiField {

		ID("id"),
		NAME("name"),
		MODULE("module"),
		DESCRIPTION("description"),
		CREATED_BY("created_by"),
		CREATED_TIME("created_time"),
		UPDATED_BY("updated_by"),
		UPDATED_TIME("updated_time"),
		LAST_UPDATED_BY("last_updated_by"),
		LAST_UPDATED_TIME("last_updated_time"),
		SITE("site"),
		LINKED_ENTITY("linked_entity"),
		LINKED_INSTANCE("linked_instance"),
		ATTACHMENTS("attachments"),
		UDF_FIELDS("udf_fields"),
		CREATED_FROM("created_from"),
		LAST_UPDATED_FROM("last_updated_from");

		private String fieldName;
		/**
		 * Every constant shown uses the one-argument constructor, so this stays null and
		 * getField() always takes the flat lookup by name.
		 */
		private String groupName = null;

		private CiField(String groupName, String fieldName) {
			this.groupName = groupName;
			this.fieldName = fieldName;
		}

		private CiField(String fieldName) {
			this.fieldName = fieldName;
		}

		/**
		 * Nothing is cached; each call looks up the entity and then the field again, so a change
		 * in the entity's field table is seen on the next call.
		 */
		public Field getField() {
			if(groupName == null) {
				return EntityFields.getFieldByName(Entity.getByName(ENTITY_NAME), fieldName);
			} else {
				return EntityFields.getFieldFromGroup(Entity.getByName(ENTITY_NAME), groupName, fieldName);
			}
		}

		public String getName() {
			return fieldName;
		}

		/**
		 * Looks up the same field name in some other entity and ignores groupName, which lets
		 * callers find the matching field on a related entity.
		 */
		public Field getField(String entityName) {
			return EntityFields.getFieldByName(Entity.getByName(entityName), fieldName);
		}

		/**
		 * Goes through all 17 constants in order, resolving each one's Field and comparing it with
		 * equals; it returns the first match, or null when no constant matches.
		 */
		public static CiField getFieldEnum(Field field) {

			for(CiField fieldEnum : CiField.values()) {
				if(fieldEnum.getField().equals(field)) {
					return fieldEnum;
				}
			}

			return null;
		}
	}

	// entity level methods
	public static Ci getNewBeanObject() throws Exception {
		// Each factory looks up the "ci" entity and casts the inherited result to Ci; the variants
		// differ only in whether they pass initial JSON data and a parent NavigationInfo.
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static Ci getNewBeanObject(NavigationInfo parentInfo) throws Exception {
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
	}

	public static Ci getNewBeanObject(JSONObject inputData) throws Exception {
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
	}

	public static Ci getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception {
		return (Ci) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
	}

	// methods to set a field value
	public Ci set(CiField fieldEnum, Object value) {
		// Puts the value under the resolved Field, so a constant whose name is unknown to the
		// entity is handled by whatever put does with that Field.
		Field field = fieldEnum.getField();
		put(field, value);
		return this;
	}

	// methods to get a field value
	public Object get(CiField fieldEnum) {
		Field field = fieldEnum.getField();
		return opt(field);
	}

	// method to check if field has a value
	public boolean has(CiField fieldEnum) {
		Field field = fieldEnum.getField();
		return has(field);
	}

	// check if field is null
	public boolean isNull(CiField fieldEnum) {
		Field field = fieldEnum.getField();
		return isNull(field);
	}

	// method to remove a field value from the bean
	public void remove(CiField fieldEnum) {
		Field field = fieldEnum.getField();
		remove(field);
	}

	public Ci setDynamicField(DynamicField dynamicField, Object value) {
		put(dynamicField, value);
		return this;
	}

	public Object getDynamicField(DynamicField dynamicField) {
		return opt(dynamicField);
	}

	// getter for entity id
	@Override
	public Long getId() {
		// The value is read before the checks because a missing or null id returns null anyway.
		// The id may be stored as a String, which is what setId writes, or as a Long: "42" becomes
		// 42L, and a non-numeric string throws NumberFormatException.
		Object value = get(CiField.ID);
		if(has(CiField.ID) && ( ! isNull(CiField.ID))) {
			return value instanceof String ?
					Long.valueOf((String) value) : (Long) value;
		}
		return null;
	}

	// setter for entity id
	public Ci setId(Long input) {
		set(CiField.ID , input != null ? String.valueOf(input) : JSONObject.NULL);
		// The set call above stores the id as its decimal string, so 42L is stored as "42" and
		// getId parses it back. A null input stores JSONObject.NULL, so isNull then reports true
		// and getId returns null.
		return this;
	}

	// getter for name
	public String getName() {
		Object value = get(CiField.NAME);
		if(has(CiField.NAME) && ( ! isNull(CiField.NAME))) {
			// The cast needs a String; any other stored type throws ClassCastException, not a
			// converted value.
			return String.valueOf((String) value);
		}
		return null;
	}

	public JSONObject getLinkedEntity() {
		Object value = get(CiField.LINKED_ENTITY);
		if(has(CiField.LINKED_ENTITY) && ( ! isNull(CiField.LINKED_ENTITY))) {
			// Unlike getLinkedInstance, the value is returned only by casting, so a linked entity
			// stored as a bare id would fail here.
			return (JSONObject) value;
		}
		return null;
	}

	public JSONObject getLinkedInstance() {
		Object value = get(CiField.LINKED_INSTANCE);
		if(has(CiField.LINKED_INSTANCE) && ( ! isNull(CiField.LINKED_INSTANCE))) {
			// A bare value is wrapped in a new object, so 123 comes back as {"id":123}; callers
			// can then use has("id") and optLong("id") either way. The wrapper is not stored back
			// into the bean.
			return value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id" , value);
		}
		return null;
	}

	public String getLastUpdatedBy() {
		Object value = get(CiField.LAST_UPDATED_BY);
		if(has(CiField.LAST_UPDATED_BY) && ( ! isNull(CiField.LAST_UPDATED_BY))) {
			return String.valueOf((String) value);
		}
		return null;
	}

	public String getLastUpdatedTime() {
		Object value = get(CiField.LAST_UPDATED_TIME);
		if(has(CiField.LAST_UPDATED_TIME) && ( ! isNull(CiField.LAST_UPDATED_TIME))) {
			return String.valueOf((String) value);
		}
		return null;
	}

	// setter for name
	public Ci setName(String input) {
		set(CiField.NAME , input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	// getter for module
	public JSONObject getModule() {
		Object value = get(CiField.MODULE);
		if(has(CiField.MODULE) && ( ! isNull(CiField.MODULE))) {
			return (JSONObject) value;
		}
		return null;
	}

	// getter for module id
	public Long getModuleID() {
		Long id = null;
		JSONObject temp = getModule();
		if(temp != null && temp != JSONObject.NULL) {
			// The stored module is cast to a bean to get its reference id; a plain JSONObject
			// stored under module would fail this cast.
			id = getIDForRefEntity((EntityBeanObject) temp);
		}
		return id;
	}

	// getter for description
	public String getDescription() {
		Object value = get(CiField.DESCRIPTION);
		if(has(CiField.DESCRIPTION) && ( ! isNull(CiField.DESCRIPTION))) {
			return String.valueOf((String) value);
		}
		return null;
	}

	// setter for description
	public Ci setDescription(String input) {
		set(CiField.DESCRIPTION , input != null ? String.valueOf(input) : JSONObject.NULL);
		return this;
	}

	// getter for created by
	public UserBean getCreatedBy() {
		Object value = get(CiField.CREATED_BY);
		if(has(CiField.CREATED_BY) && ( ! isNull(CiField.CREATED_BY))) {
			// A user reference is returned only if it was stored as a UserBean; raw JSON stored
			// under created_by fails the cast.
			return (UserBean) value;
		}
		return null;
	}

	// setter for created by
	public Ci setCreatedBy(UserBean input) {
		set(CiField.CREATED_BY , input);
		return this;
	}

	// getter for created by id
	public Long getCreatedByID() {
		Long id = null;
		UserBean temp = getCreatedBy();
		if(temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	// getter for created time
	public Long getCreatedTime() {
		Object value = get(CiField.CREATED_TIME);
		if(has(CiField.CREATED_TIME) && ( ! isNull(CiField.CREATED_TIME))) {
			CiField.CREATED_TIME.getField();
			// The stored date-time value must be a JSONObject; the inherited helper turns it into
			// a Long.
			return getDateTimeValue((JSONObject) value);
		}
		return null;
	}

	// setter for created time
	public Ci setCreatedTime(Long input) {
		// The inherited date-time setter is used instead of set, so the shape stored under the
		// field is whatever that helper writes and getCreatedTime reads.
		Field field = CiField.CREATED_TIME.getField();
		setDateTimeValue(field, input);
		return this;
	}

	// getter for updated by
	public UserBean getUpdatedBy() {
		Object value = get(CiField.UPDATED_BY);
		if(has(CiField.UPDATED_BY) && ( ! isNull(CiField.UPDATED_BY))) {
			return (UserBean) value;
		}
		return null;
	}

	// getter for updated by id
	public Long getUpdatedByID() {
		Long id = null;
		UserBean temp = getUpdatedBy();
		if(temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity(temp);
		}
		return id;
	}

	// getter for updated time
	public Long getUpdatedTime() {
		Object value = get(CiField.UPDATED_TIME);
		if(has(CiField.UPDATED_TIME) && ( ! isNull(CiField.UPDATED_TIME))) {
			CiField.UPDATED_TIME.getField();
			return getDateTimeValue((JSONObject) value);
		}
		return null;
	}

	// setter for updated time
	public Ci setUpdatedTime(Long input) {
		Field field = CiField.UPDATED_TIME.getField();
		setDateTimeValue(field, input);
		return this;
	}

	// getter for site
	public JSONObject getSite() {
		Object value = get(CiField.SITE);
		if(has(CiField.SITE) && ( ! isNull(CiField.SITE))) {
			return (JSONObject) value;
		}
		return null;
	}

	// getter for site id
	public Long getSiteID() {
		Long id = null;
		JSONObject temp = getSite();
		if(temp != null && temp != JSONObject.NULL) {
			id = getIDForRefEntity((EntityBeanObject) temp);
		}
		return id;
	}

	// setter for site
	public Ci setSiteID(EntityBeanObject input) {
		set(CiField.SITE , input);
		return this;
	}

	// getter for attachments
	public JSONArray getAttachments() {
		Object value = get(CiField.ATTACHMENTS);
		if(has(CiField.ATTACHMENTS) && ( ! isNull(CiField.ATTACHMENTS))) {
			return (JSONArray) value;
		}
		return null;
	}

	// setter for attachments
	public Ci setAttachments(JSONArray input) {
		set(CiField.ATTACHMENTS , input);
		return this;
	}

	// getter for udf_fields
	public JSONObject getUdfFields() {
		Object value = get(CiField.UDF_FIELDS);
		if(has(CiField.UDF_FIELDS) && ( ! isNull(CiField.UDF_FIELDS))) {
			return (JSONObject) value;
		}
		return null;
	}

	// setter for udf_fields
	public Ci setUdfFields(JSONObject input) {
		set(CiField.UDF_FIELDS , input);
		return this;
	}

	// getter for created from
	public JSONObject getCreatedFrom() {
		Object value = get(CiField.CREATED_FROM);
		if(has(CiField.CREATED_FROM) && ( ! isNull(CiField.CREATED_FROM))) {
			return (JSONObject) value;
		}
		return null;
	}

	// getter for created from name
	public String getCreatedFromName() {
		String name = null;
		JSONObject temp = getCreatedFrom();
		if(temp != null && temp != JSONObject.NULL) {
			// If the origin object has no name, this gives null instead of an empty string.
			name = temp.optString("name" , null);
		}
		return name;
	}

	// setter for created from
	public Ci setCreatedFrom(EntityBeanObject input) {
		set(CiField.CREATED_FROM , input);
		return this;
	}

	// getter for last updated from
	public JSONObject getLastUpdatedFrom() {
		Object value = get(CiField.LAST_UPDATED_FROM);
		if(has(CiField.LAST_UPDATED_FROM) && ( ! isNull(CiField.LAST_UPDATED_FROM))) {
			return (JSONObject) value;
		}
		return null;
	}

	// getter for last updated from name
	public String getLastUpdatedFromName() {
		String name = null;
		JSONObject temp = getLastUpdatedFrom();
		if(temp != null && temp != JSONObject.NULL) {
			name = temp.optString("name" , null);
		}
		return name;
	}

	// setter for last updated from
	public Ci setLastUpdatedFrom(EntityBeanObject input) {
		set(CiField.LAST_UPDATED_FROM , input);
		return this;
	}
}
