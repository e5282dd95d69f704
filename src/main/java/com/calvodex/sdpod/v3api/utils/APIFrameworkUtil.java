/*
 * Stateless static helpers for handlers and validators: HTML escaping, resolving a reference
 * field's given record against its allowed values, reading navigation info from a path, building
 * AuthInfo, and comparing old and new field values. Each method stands alone and reads only its
 * arguments, plus the database and the current API request where the code shows it.
 */
package com.calvodex.sdpod.v3api.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Helpers of the API framework for handlers and validators.
 */
public final class APIFrameworkUtil
{
	private APIFrameworkUtil()
	{
	}

	/** The text with HTML's special characters escaped (null stays null). */
	public static String encodeHTML(String text)
	{
		return com.adventnet.iam.xss.IAMEncoder.encodeHTML(text);
	}

	/**
	 * The id of the record a reference field is given ({id} or {name}) when it is one of the
	 * field's allowed values for the record (null for a new one); null when it is not.
	 */
	public static Long checkAllowedValueAndGetId(Entity entity, Field refField, Object referringEntityId, EntityBeanObject value, Object currentValueInDB) throws Exception
	{
		Entity ref = refField.getRefEntity();
		Field idField = ref.getIdentifierField();
		// The lookup key is the identifier when "id" is given and the reference entity's name
		// field otherwise: {"name":"Printer"} is searched by name, while {"id":"12"} is searched
		// by id 12 after CommonUtil.getLong.
		Field key = value.isNull("id") ? EntityFields.getFieldByName(ref, "name") : idField;
		// With neither an id nor a name there is nothing to look up, so null comes back without a
		// query.
		if (value.isNull(key == idField ? "id" : "name")) {
			return null;
		}
		Object given = key == idField ? CommonUtil.getLong(value.get("id")) : value.getString("name");
		DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
		Criteria criteria = new Criteria(Column.getColumn(key.getTableName(), key.getColumnName()), given, 0);
		// The handler builds the allowed-values query for the field and the referring record,
		// narrowed by the key criteria; the first id row found is the answer.
		DataObject found = DataAccessUtil.getInstance().get(handler.getAllowedValuesQuery(refField, CommonUtil.getLong(referringEntityId), value, criteria, APIContext.getAPIRequest()));
		return found.containsTable(idField.getTableName()) ? CommonUtil.getLong(found.getFirstValue(idField.getTableName(), idField.getColumnName())) : null;
	}

	/** The records above the one an API path names. */
	public static NavigationInfo getNavigationInfo(String url) throws Exception
	{
		return EntityLocator.getURIParseResult(url).navigationInfo;
	}

	/** The AuthInfo of a convenience operation on the entity. */
	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isCustomOperation)
	{
		// The AuthInfo is built from the operation name, the operation and the navigation info
		// only.
		return new AuthInfo(operationName, operation, navigationInfo);
	}

	/** The ids of the records above, by their entity's name. */
	public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo)
	{
		Map<String, Long> ids = new HashMap<>();
		// Walks up through the grandparent infos; when an entity name repeats, the higher record's
		// id overwrites the lower one's.
		for (NavigationInfo info = navigationInfo; info != null; info = info.getGrandParentInfo()) {
			ids.put(info.getParentEntity().getName(), info.getParentId());
		}
		return ids;
	}

	/** Whether two values differ; null, JSON null and "" are the same, numbers compare by value. */
	public static boolean valueDiffers(Object oldValue, Object newValue, Field field)
	{
		// Empty forms collapse to null first, so "" against null is no change, while "" against
		// "x" is one.
		Object a = empty(oldValue) ? null : oldValue;
		Object b = empty(newValue) ? null : newValue;
		if (a == null || b == null) {
			return a != b;
		}
		try {
			// Both sides are tried as numbers first, so "5" and 5.0 are equal; when either side is
			// not a number they compare as exact text, so "abc" and "ABC" differ.
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) != 0;
		} catch (NumberFormatException e) {
			return !a.toString().equals(b.toString());
		}
	}

	private static boolean empty(Object value)
	{
		return value == null || value == JSONObject.NULL || "".equals(value);
	}
}
