/*
 * Gathers value conversions, bundle lookups, criteria merging and internal API calls. All invoke*
 * overloads reduce to call and differ only in which of id, ids, input, convenience operation and
 * navigation info they fill. call never lets an exception out: any failure is folded into the
 * returned request as a failure result, so callers test isAPICallSuccessfull rather than catching.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;

/**
 * API helpers of the program: messages of the resource bundle, value formats, and the internal
 * API calls (invoke*), which run the same path as an HTTP call: the given URL (when there is one)
 * is parsed for the records above and the operation, the input becomes the request's input, the
 * transient values are set on it, and the returned request holds its response (er) and result.
 * An add or update takes the record itself as input; a list or convenience operation takes its
 * input_data. The Boolean flags callers pass choose checks of the maker's framework that this
 * one does not vary; they are accepted and not used.
 */
public final class SDPAPIUtil
{
	private SDPAPIUtil()
	{
	}

	// ---------------------------------------------------------------- messages and values

	/** The bundle's text for the key, or the key itself when the bundle has none. */
	public static String getI18NString(String key)
	{
		return getI18NString(key, null);
	}

	public static String getI18NString(String key, Object[] args)
	{
		String text;
		try {
			// A missing key throws MissingResourceException, caught below, so the key itself
			// becomes the text and an unknown key is never an error.
			text = ResourcesUtil.getInstance().getResourceBundle(null).getString(key);
		} catch (MissingResourceException e) {
			text = key;
		}
		// With args the text goes through MessageFormat, so "Saved {0}" with {"x"} gives "Saved
		// x". A single quote in such a text must be doubled, since MessageFormat reads it as
		// quoting; with null args the text is returned untouched.
		return args == null ? text : MessageFormat.format(text, args);
	}

	public static Object getDoubleObject(Object value)
	{
		// null becomes JSONObject.NULL so a put keeps the key; any other value is parsed from its
		// text, and a non-numeric one throws NumberFormatException.
		return value == null ? JSONObject.NULL : Double.valueOf(value.toString());
	}

	public static JSONObject getDateTimeObject(Object value) throws Exception
	{
		// The value must be epoch milliseconds, as a number or its text; a null value throws
		// NullPointerException.
		return EntityBeanObject.dateTimeObject(Long.parseLong(value.toString()));
	}

	public static Object getDateOrDateTimeObject(Object value, Field field) throws Exception
	{
		// field is not consulted, so a date field gets the same date-time object as a date-time
		// field.
		return getDateTimeObject(value);
	}

	/** A duration in milliseconds as {value, display_value} ("2h 5m"). */
	public static Object getTimeDiffObject(Object value)
	{
		// Integer division drops the seconds: 7500000 ms gives 125 minutes, shown as "2h 5m".
		// Hours are not folded into days, and "value" keeps the original text.
		long minutes = Long.parseLong(value.toString()) / 60000;
		return new JSONObject().put("value", value.toString()).put("display_value", (minutes / 60) + "h " + (minutes % 60) + "m");
	}

	/** A value as shown: doubles with two decimals, date-times formatted, others as text. */
	public static String getDisplayValue(Field field, Object value)
	{
		// Both Java null and JSONObject.NULL mean no value.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (field.getFieldType() == FieldType.DOUBLE) {
			// Two decimals through String.format, so 3.14159 gives "3.14".
			return String.format("%.2f", Double.valueOf(value.toString()));
		}
		if (field.getFieldType() == FieldType.DATETIME) {
			return EntityBeanObject.dateTimeObject(Long.parseLong(value.toString())).getString("display_value");
		}
		return value.toString();
	}

	/** In a demo build only reads are allowed. */
	public static boolean isAPIAllowedInDemoSetup(Entity entity, EntityOperation operation)
	{
		// entity is not consulted, and every operation other than GET is refused.
		return operation == EntityOperation.GET;
	}

	/** The bytes a memory value {value, unit} stands for (unit one of B, KB, MB, GB, TB, PB); 4001 otherwise. */
	public static Long validateMemoryFieldAndGetBaseValue(JSONObject value, Field field) throws SDPAPIException
	{
		List<?> units = SDPAPIConstants.MEMORY_ALLOWED_UNITS;
		// A missing unit counts as "B". The unit's position in MEMORY_ALLOWED_UNITS is the power
		// of 1024 applied.
		int index = units.indexOf(value.optString("unit", "B"));
		if (index < 0 || !value.has("value")) {
			throw new SDPAPIException(4001, field.getName());
		}
		try {
			// For example, a unit at position 2 with value 3 gives 3 × 1024² = 3145728. The long
			// cast cuts off a fraction of a byte and clamps a product beyond the long range to
			// Long.MAX_VALUE. A non-numeric value, JSON null included, ends in 4001.
			return (long) (Double.parseDouble(value.get("value").toString()) * Math.pow(1024, index));
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, field.getName());
		}
	}

	public static Long getCurrentUser()
	{
		return MDHThreadLocal.getUserId();
	}

	public static String getClientIP(HttpServletRequest request)
	{
		return request.getRemoteAddr();
	}

	/** Audits a file read or written for a user: one line in the application log. */
	public static void logFileIO(String requestPath, String fileName, Long fileSize, String directory, Long userId, String operation, String clientIP, boolean isUpload)
	{
		java.util.logging.Logger.getLogger(SDPAPIUtil.class.getName()).info((isUpload ? "File upload " : "File download ") + operation + ": " + fileName + " (" + fileSize
			+ " bytes" + (directory != null ? ", in " + directory : "") + ") by user " + userId + " from " + clientIP + " at " + requestPath);
	}

	/** Both criteria joined with AND (or OR when isAnd is false); either may be null. */
	public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd)
	{
		// If either side is null the other is returned as it is, so two nulls give null.
		if (first == null || second == null) {
			return first == null ? second : first;
		}
		return isAnd ? first.and(second) : first.or(second);
	}

	public static Criteria mergeCriteria(Criteria first, Criteria second)
	{
		return mergeCriteria(first, second, true);
	}

	/** The records above the one a URL names. */
	public static NavigationInfo getNavigationInfo(String url) throws SDPAPIException
	{
		return EntityLocator.getURIParseResult(url).navigationInfo;
	}

	public static boolean isAPICallSuccessfull(APIRequest apiRequest)
	{
		// A missing request or response counts as failure; any final status other than FAILED
		// counts as success.
		return apiRequest != null && apiRequest.er != null && apiRequest.er.getFinalStatus() != MessageType.FAILED;
	}

	public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception
	{
		// The handler must be a DefaultEntityHandler, or the cast throws ClassCastException.
		return ((DefaultEntityHandler) Entity.getByName(entityName).getHandlerInstance()).get(id);
	}

	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception
	{
		return ((DefaultEntityHandler) entity.getHandlerInstance()).getPartialData(id);
	}

	/** The record as a GET through the API gives it (null when the call fails). */
	public static JSONObject getJSONObjectForEntity(String entityName, Long id, EntityOperation operation, String url, HashMap transientValues, Boolean flag, Long userId) throws Exception
	{
		// The call goes through call, so any failure gives null here rather than an exception. The
		// record is read from the result under the entity's name, and a result without that key
		// also gives null.
		APIRequest apiRequest = call(entityName, id, null, url, operation, null, userId, null, null, null, transientValues);
		return isAPICallSuccessfull(apiRequest) ? apiRequest.er.getResultJSON(operation).optJSONObject(entityName) : null;
	}

	// ---------------------------------------------------------------- internal calls

	public static APIRequest invokeAddAPI(String entityName, String url, JSONObject record, Long userId, Boolean flag1, Boolean flag2, Boolean flag3, Boolean flag4, HashMap transientValues, boolean flag5, boolean flag6)
	{
		// wrap nests the record under the entity's name, the form an add or update body takes.
		return call(entityName, null, null, url, EntityOperation.ADD, wrap(entityName, record), userId, null, null, null, transientValues);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long id, String url, JSONObject record, Long userId, Boolean flag1, Boolean flag2, Boolean flag3, Boolean flag4, HashMap transientValues, Boolean flag5, Boolean flag6)
	{
		return call(entityName, id, null, url, EntityOperation.UPDATE, wrap(entityName, record), userId, null, null, null, transientValues);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long id, String url, JSONObject record, Long userId, Boolean flag1, Boolean flag2, Boolean flag3, Boolean flag4, HashMap transientValues, Boolean flag5, Boolean flag6, Boolean flag7)
	{
		// The extra flag is dropped and the shorter overload runs.
		return invokeUpdateAPI(entityName, id, url, record, userId, flag1, flag2, flag3, flag4, transientValues, flag5, flag6);
	}

	public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] ids, String url, JSONObject record, Long userId, Boolean flag1, Boolean flag2, Boolean flag3, Boolean flag4, HashMap transientValues, Boolean flag5, Boolean flag6)
	{
		// Bulk calls carry no entity id; the ids travel in the input as its "ids" array, added in
		// call.
		return call(entityName, null, ids, url, EntityOperation.UPDATE, wrap(entityName, record), userId, null, null, null, transientValues);
	}

	public static APIRequest invokeDeleteAPI(String entityName, Long id, String url, Long userId, Boolean flag1, Boolean flag2, Boolean flag3, HashMap transientValues)
	{
		return call(entityName, id, null, url, EntityOperation.DELETE, null, userId, null, null, null, transientValues);
	}

	public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String url, Long userId, Boolean flag1, Boolean flag2, Boolean flag3, HashMap transientValues, Boolean flag4)
	{
		return call(entityName, null, ids, url, EntityOperation.DELETE, null, userId, null, null, null, transientValues);
	}

	public static APIRequest invokeGetAPI(String entityName, Long id, String url, Long userId, Boolean flag1, Boolean flag2, Boolean flag3, HashMap transientValues)
	{
		// With no navigationInfo, the records above come from the URL alone.
		return invokeGetAPI(entityName, id, url, null, userId, flag1, flag2, flag3, transientValues);
	}

	public static APIRequest invokeGetAPI(String entityName, Long id, String url, NavigationInfo navigationInfo, Long userId, Boolean flag1, Boolean flag2, Boolean flag3, HashMap transientValues)
	{
		return call(entityName, id, null, url, EntityOperation.GET, null, userId, null, null, navigationInfo, transientValues);
	}

	/** A list call given its list_info (the longer form takes the whole input_data). */
	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String url, Long userId, Boolean flag1, Boolean flag2)
	{
		// listInfo is wrapped as {"list_info": listInfo}, with no navigation info, convenience
		// operation or transient values.
		return invokeListAPICall(entityName, new JSONObject().put("list_info", listInfo), null, url, null, userId, flag1, flag2, null, null, null, false);
	}

	public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navigationInfo, String url, String firstTokenInPath, Long userId, Boolean flag1, Boolean flag2, String convenienceOperation, Object convenienceOperationParam, HashMap transientValues, Boolean flag3)
	{
		// A list is a GET with neither id nor ids.
		return call(entityName, null, null, url, EntityOperation.GET, inputData, userId, convenienceOperation, convenienceOperationParam, navigationInfo, transientValues);
	}

	public static APIRequest invokeConvenienceOperation(String entityName, Long id, String url, EntityOperation operation, JSONObject inputData, Long userId, String convenienceOperation, Object convenienceOperationParam, Boolean flag1, Boolean flag2, Boolean flag3, Boolean flag4, HashMap transientValues, Boolean flag5)
	{
		return call(entityName, id, null, url, operation, inputData, userId, convenienceOperation, convenienceOperationParam, null, transientValues);
	}

	public static APIRequest invokeConvenienceOperation(String entityName, Long[] ids, String url, EntityOperation operation, JSONObject inputData, Long userId, Boolean flag1, Boolean flag2, String convenienceOperation, Object convenienceOperationParam, Boolean flag3, Boolean flag4, HashMap transientValues, Boolean flag5)
	{
		return call(entityName, null, ids, url, operation, inputData, userId, convenienceOperation, convenienceOperationParam, null, transientValues);
	}

	/** An add or update takes the record itself; any other operation its input_data. */
	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject inputData, String url, NavigationInfo navigationInfo, String convenienceOperation, Boolean flag1, Boolean flag2, Boolean flag3, Long userId, Boolean flag4, HashMap transientValues, Boolean flag5, Boolean flag6)
	{
		// Only add and update are wrapped, since they take the record itself; the convenience
		// operation parameter is always null here.
		JSONObject input = operation == EntityOperation.ADD || operation == EntityOperation.UPDATE ? wrap(entityName, inputData) : inputData;
		return call(entityName, id, null, url, operation, input, userId, convenienceOperation, null, navigationInfo, transientValues);
	}

	private static JSONObject wrap(String entityName, JSONObject record)
	{
		// A null record becomes an empty object; for example, entity "task" with {"title":"x"}
		// gives {"task":{"title":"x"}}.
		return new JSONObject().put(entityName, record == null ? new JSONObject() : record);
	}

	private static APIRequest call(String entityName, Long id, Long[] ids, String url, EntityOperation operation, JSONObject inputData, Long userId,
		String convenienceOperation, Object convenienceOperationParam, NavigationInfo navigationInfo, Map<?, ?> transientValues)
	{
		APIRequest apiRequest = null;
		try {
			// Without a URL the parse result starts empty, so there are no records above unless
			// navigationInfo supplies them.
			URIParseResult uri = url == null ? new URIParseResult() : EntityLocator.getURIParseResult(url);
			// entityName always replaces the entity the URL names. An unknown name fails with
			// 4007, which the catch turns into a failed request.
			uri.entity = Entity.getByName(entityName);
			if (uri.entity == null) {
				throw new SDPAPIException(4007);
			}
			// An explicit id wins; otherwise the URL's id is kept, and with no URL there is none.
			uri.entityId = id != null ? id : (url == null ? null : uri.entityId);
			if (navigationInfo != null) {
				uri.navigationInfo = navigationInfo;
			}
			if (convenienceOperation != null) {
				// A leading underscore is dropped, so "_close" becomes "close"; the parameter is
				// passed on as text.
				uri.convenienceOperationName = convenienceOperation.startsWith("_") ? convenienceOperation.substring(1) : convenienceOperation;
				uri.convenienceOperationParam = convenienceOperationParam == null ? null : convenienceOperationParam.toString();
			}
			// Only the top-level keys are copied, so adding "ids" leaves the caller's object alone
			// while nested objects stay shared. getNames gives null for an empty object, hence the
			// empty array.
			JSONObject input = inputData == null ? new JSONObject() : new JSONObject(inputData, JSONObject.getNames(inputData) == null ? new String[0] : JSONObject.getNames(inputData));
			if (ids != null) {
				input.put("ids", new org.json.JSONArray(ids));
			}
			// With no userId the request runs as the interface's mandatory user.
			apiRequest = APIServlet.newRequest(uri, operation, input, null, userId != null ? userId : ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID());
			if (transientValues != null) {
				// Keys are turned into text; values are set as they are.
				for (Map.Entry<?, ?> entry : transientValues.entrySet()) {
					apiRequest.setTransientValue(entry.getKey().toString(), entry.getValue());
				}
			}
			APIServlet.process(apiRequest);
		} catch (Exception e) {
			// Any exception, from URL parsing to processing, lands here. The request built so far
			// is kept, or an empty one is made, and it gets a failure result carrying the
			// SDPAPIException itself or a generic 4004.
			apiRequest = apiRequest != null ? apiRequest : new APIRequest();
			apiRequest.operation = operation;
			apiRequest.result = APIServlet.failure(new EntityOrRelationshipResponse(entityName), e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004));
			// er is copied from the result so that isAPICallSuccessfull and callers reading er see
			// the failure.
			apiRequest.er = apiRequest.result.er;
		}
		return apiRequest;
	}
}
