package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {

	private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");

	private List<String> getFieldNameFromMetainfo(JSONObject metaInfo) throws Exception {
		List<String> fieldNames = new ArrayList<String>();
		JSONObject fields = metaInfo.getJSONObject("fields");
		for (String key : fields.keySet()) {
			JSONObject field = fields.getJSONObject(key);
			// Each entry reads as key and display type, as in "cpu(numeric)".
			String fieldName = key + "(" + field.getString("display_type") + ")";
			fieldNames.add(fieldName);
		}
		return fieldNames;
	}

	/**
	 * Returns null when the service has no default configuration for this device name or when
	 * adding the rule fails. Only the first matching row is used.
	 */
	private IntegrationSyncRule getDefaultConfiguration(IntegrationDeviceType deviceType) throws Exception {
		Long deviceTypeID = deviceType.getId();
		String deviceTypeName = deviceType.getName();
		Long serviceId = deviceType.getServiceId();
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDefaultConfiguration", "SERVICEID"), serviceId, 0);
		criteria = criteria.and(Column.getColumn("IntegrationDefaultConfiguration", "SOURCE_DEVICE_NAME"), deviceTypeName, 0);
		DataObject dObj = DataAccessUtil.getInstance().get("IntegrationDefaultConfiguration", criteria);
		if (dObj != null && dObj.containsTable("IntegrationDefaultConfiguration")) {
			Row row = dObj.getFirstRow("IntegrationDefaultConfiguration");
			JSONObject inputData = new JSONObject(row.getString("CONFIG_JSON"));
			inputData = checkIfDestinationModuleExists(inputData, deviceType);
			inputData.put("source_module", new JSONObject().put("id", deviceTypeID));
			LOGGER.log(Level.INFO, "Adding default sync rule for device type : " + deviceTypeName);
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("integration_sync_rule", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
				return (IntegrationSyncRule) resultJSON.getJSONObject("integration_sync_rule");
			}
			else {
				LOGGER.log(Level.INFO, "Failed to add default sync rule for " + deviceTypeName);
				LOGGER.log(Level.INFO, "Error : " + apiRequest.result.getResultJSON(EntityOperation.ADD).toString());
			}
		}
		return null;
	}

	private JSONObject checkIfDestinationModuleExists(JSONObject inputData, IntegrationDeviceType deviceType) throws Exception {
		String destinationModuleName = inputData.optJSONObject("destination_module").optString("name");
		HashMap<String, Object> conf = getFirstServiceConf(deviceType.getServiceId());
		String syncTo = (String) conf.get("sync_to");
		// The configuration must hold a Boolean here, because unboxing a missing value in the if
		// below throws.
		Boolean canAddAttribute = (Boolean) conf.get("add_attribute_if_not_exists");
		// For Applications Manager, the device type replaces the module name from the stored
		// configuration.
		if ("Applications Manager".equals(deviceType.getServiceName())) {
			destinationModuleName = deviceType.getDeviceType();
		}

		Long destinationModuleId = getOrCreateModule(destinationModuleName, deviceType.getServiceName(), conf, new JSONObject(deviceType.getMetaInfo()));

		if (canAddAttribute) {
			HashMap<String, String> fieldMap = updateModuleWithFields(new JSONObject(deviceType.getMetaInfo()), deviceType.getService().getString("name"), canAddAttribute, syncTo, destinationModuleId);
			if (fieldMap != null && !fieldMap.isEmpty()) {
				JSONArray fieldMapping = new JSONArray();
				JSONArray identifierRule = inputData.getJSONArray("identifier_rule");
				for (String field : fieldMap.keySet()) {
					JSONObject fieldMappingJson = new JSONObject();
					fieldMappingJson.put("source_field", new JSONObject().put("name", field));
					fieldMappingJson.put("destination_field", new JSONObject().put("name", fieldMap.get(field)));
					EntityBeanObject integrationFieldMapping = EntityBeanObject.getNewBeanObject(Entity.getByName("integration_field_mapping"), fieldMappingJson);
					if (fieldMapping == null) {
						fieldMapping = new JSONArray();
					}
					fieldMapping.put(integrationFieldMapping);
				}
				// Identifier rules are pointed at the mapped destination fields, except rules
				// whose destination is "name".
				for (int i = 0; i < identifierRule.length(); i++) {
					String oldFieldName = identifierRule.getJSONObject(i).getString("source_field");
					boolean isNameField = identifierRule.getJSONObject(i).getString("destination_field").equals("name");
					if (fieldMap.containsKey(oldFieldName) && !isNameField) {
						identifierRule.getJSONObject(i).put("destination_field", fieldMap.get(oldFieldName));
					}
				}
				// This replaces any field mapping from the stored default configuration.
				inputData.put("field_mapping", fieldMapping);
			}
		}
		// The module is always sent by id, whatever the stored configuration held.
		inputData.put("destination_module", new JSONObject().put("id", destinationModuleId));
		return inputData;
	}

	private Long getOrCreateModule(String searchModuleName, String serviceName, HashMap<String, Object> conf, JSONObject metaInfo) throws Exception {
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "display_name");
		searchCriteria.put("value", searchModuleName);
		searchCriteria.put("condition", "is");

		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		String entityName = null;
		String entityPluralName = null;
		String syncTo = (String) conf.get("sync_to");
		// Only "cmdb" selects CI types; any other value, including null, searches asset modules.
		if ("cmdb".equals(syncTo)) {
			entityName = "ci_type";
			entityPluralName = "ci_types";
		}
		else {
			entityName = "asset_module";
			entityPluralName = "asset_modules";
		}

		APIResult apiResult = SDPAPIUtil.invokeListAPICall(entityName, listInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false).result;
		JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
		JSONArray destinationArray = (JSONArray) resultJSON.get(entityPluralName);

		// The first exact display-name match is reused; a module is created only when nothing
		// matches.
		if (destinationArray.length() > 0) {
			JSONObject jObj = destinationArray.getJSONObject(0);
			return jObj.getLong("id");
		}
		else {
			return createDestinationModuleEquivalentToDeviceType(metaInfo, serviceName, conf, searchModuleName);
		}
	}

	private Long createDestinationModuleEquivalentToDeviceType(JSONObject metaInfo, String serviceName, HashMap<String, Object> conf, String destinationModuleName) throws Exception {
		Object syncTo = conf.get("sync_to");
		SDModule parentModule = null;
		String prefix = null;
		String entityName = null;
		String pluralName = null;
		if ("cmdb".equals(syncTo)) {
			parentModule = SDModuleUtil.getModuleDetails("cmdb");
			prefix = "cmdb_";
			entityName = "ci_type";
			pluralName = "ci_types";
		}
		else {
			parentModule = SDModuleUtil.getModuleDetails("asset_asset");
			prefix = "custom_asset_";
			entityName = "asset_module";
			pluralName = "asset_modules";
		}
		// The parent from the metadata is resolved or created first, recursing up the parent
		// chain, so the child is created under it and takes the parent's category.
		String parentModuleName = metaInfo.has("parent") ? metaInfo.getJSONObject("parent").getString("name") : null;
		if (parentModuleName != null) {
			Long moduleID = getOrCreateModule(parentModuleName, serviceName, conf, metaInfo.optJSONObject("parent"));
			parentModule = SDModuleUtil.getModuleDetails(moduleID);
		}

		String category = parentModule.getCategoryName();
		JSONObject inputData = new JSONObject();
		// Lowercases the name and turns each character outside a-z, 0-9 and underscore into "_",
		// so "Cisco Router" becomes "cmdb_cisco_router" for CMDB.
		String trimmedName = RegExUtils.replaceAll(destinationModuleName.trim().toLowerCase(), "[^a-z0-9_]", "_");
		String trimmedServiceName = RegExUtils.replaceAll(serviceName.toLowerCase().trim(), "[^a-z0-9_]", "_");
		// Any entity other than "udf_field" checks EntityDefinition, so "cmdb" here covers asset
		// modules too.
		String name = getAvailableNameValue("API_NAME", prefix + trimmedName, "cmdb", category, trimmedServiceName, 'a', false, null, false);
		String apiPluralName = getAvailableNameValue("API_PLURAL_NAME", prefix + trimmedName, "cmdb", category, trimmedServiceName, 'a', false, null, true);
		String displayName = getAvailableNameValue("DISPLAY_NAME", destinationModuleName, "cmdb", category, serviceName, 'a', true, null, false);
		String displayPluralName = getAvailableNameValue("DISPLAY_PLURAL_NAME", destinationModuleName, "cmdb", category, serviceName, 'a', true, null, true);

		inputData.put("name", name);
		inputData.put("api_plural_name", apiPluralName);
		inputData.put("display_name", displayName);
		inputData.put("display_plural_name", displayPluralName);
		inputData.put("parent", new JSONObject().put("id", parentModule.getId()));
		if (parentModule.getIcon() != null) {
			inputData.put("icon", new JSONObject().put("id", parentModule.getIcon()));
		}

		// The asset type and category are set only when sync_to is exactly "asset".
		if ("asset".equals(syncTo)) {
			inputData.put("asset_type", new JSONObject().put("name", "Asset"));
			inputData.put("asset_category", new JSONObject().put("name", "IT"));
		}

		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(entityName, pluralName, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			// A failed creation throws, unlike a failed field or sync-rule add, which returns
			// null.
			throw new SDPAPIException(4001, "destination_module");
		}
		JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
		return resultJSON.getJSONObject(entityName).getLong("id");
	}

	/**
	 * Returns the field name only when the parent entity does not already have it, so the caller
	 * adds only new fields. Synchronized so that two lookups on this instance cannot both miss and
	 * create the same field.
	 */
	private synchronized String checkIfFieldExistsInCategory(JSONObject field, String category, String serviceName, Entity parentEntity, HashMap<String, String> fieldMapping) throws Exception {
		// Making a GET call to udf_field and check if field exists or not
		String name = field.getString("display_name");
		// A source field shown as "Description" always maps to the built-in description field, and
		// no field is looked up or created.
		if ("Description".equals(name)) {
			fieldMapping.put(field.getString("name"), "description");
			return null;
		}

		JSONObject nameCriteria = new JSONObject();
		nameCriteria.put("field", "display_name");
		nameCriteria.put("value", name);
		nameCriteria.put("condition", "is");
		nameCriteria.put("logical_operator", "AND");

		JSONObject typeCriteria = new JSONObject();
		typeCriteria.put("field", "field_type");
		typeCriteria.put("value", field.getString("display_type"));
		typeCriteria.put("condition", "is");
		typeCriteria.put("logical_operator", "AND");

		JSONArray searchCriteria = new JSONArray();
		searchCriteria.put(nameCriteria);
		searchCriteria.put(typeCriteria);

		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);

		JSONObject inputData = new JSONObject();
		inputData.put("list_info", listInfo);
		inputData.put("category", new JSONObject().put("name", category));

		APIResult udfResult = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null, false).result;
		JSONObject resultJSON = udfResult.getResultJSON(EntityOperation.GET);
		JSONArray udfArray = (JSONArray) resultJSON.get("udf_fields");
		if (udfArray.length() > 0) {
			JSONObject jObj = udfArray.getJSONObject(0);
			String fieldName = jObj.getString("name");
			fieldMapping.put(field.getString("name"), fieldName);
			if (EntityFields.getFieldByName(parentEntity, fieldName) != null) {
				return null;
			}
			return fieldName;
		}
		else {
			// Add udf field if not exists
			String fieldName = createFieldInCategory(field, category, serviceName);
			// Here the mapping is recorded only after this check, so a created field already on
			// the entity leaves no mapping entry.
			if (EntityFields.getFieldByName(parentEntity, fieldName) != null) {
				return null;
			}
			fieldMapping.put(field.getString("name"), fieldName);
			return fieldName;
		}
	}

	private String createFieldInCategory(JSONObject field, String category, String serviceName) throws Exception {
		JSONObject inputData = new JSONObject();
		String trimmedServiceName = RegExUtils.replaceAll(serviceName.toLowerCase().trim(), "[^a-z0-9_]", "_");
		String fieldType = field.getString("display_type");
		String displayName = getAvailableNameValue("ALIASNAME", field.getString("display_name"), "udf_field", category, serviceName, 'a', true, fieldType, false);
		if (displayName.startsWith("APINameReturned_")) {
			return displayName.substring(displayName.indexOf('_') + 1);
		}
		String fieldName = field.getString("name");
		// The source name loses everything up to its first underscore and gets the "udf_" prefix,
		// so "sline_cpu_count" becomes "udf_cpu_count".
		fieldName = fieldName.substring(fieldName.indexOf('_') + 1);
		fieldName = "udf_" + fieldName;
		String udfFieldName = getAvailableNameValue("API_NAME", fieldName, "udf_field", category, trimmedServiceName, 'a', false, null, false);
		// The name is sent without its leading "udf" segment.
		udfFieldName = udfFieldName.substring(udfFieldName.indexOf('_') + 1);
		inputData.put("display_name", displayName);
		inputData.put("field_type", fieldType);
		inputData.put("name", udfFieldName);
		inputData.put("category", new JSONObject().put("name", category));
		APIRequest udfRequest = SDPAPIUtil.invokeAddAPI("udf_field", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
		if (SDPAPIUtil.isAPICallSuccessfull(udfRequest)) {
			JSONObject resultJSON = udfRequest.result.getResultJSON(EntityOperation.ADD);
			return resultJSON.getJSONObject("udf_field").getString("name");
		}
		else {
			LOGGER.log(Level.INFO, "Failed to add field : " + field.getString("display_name"));
			LOGGER.log(Level.INFO, "Error : " + udfRequest.result.getResultJSON(EntityOperation.ADD).toString());
			// A null return means no field was created, and the failure is only logged.
			return null;
		}
	}

	/**
	 * Finds a value for the given column that no row in the same category already uses, by
	 * appending the service name and then a letter suffix and retrying until nothing matches. The
	 * result is never longer than maxLenOfString, because every call, including the last,
	 * truncates first. For example, "cmdb_router" with service "opmanager" becomes
	 * "cmdb_router_opmanager" and then "cmdb_router_opmanager_a".
	 */
	private String getAvailableNameValue(String field, String value, String entity, String category, String serviceName, char suffix, boolean isDisplayName, String fieldType, boolean isPluralName) throws Exception {
		String tableName = null;
		String pkColumn = null;
		String categoryColumn = null;
		boolean checkingForUDF = false;
		int maxLenOfString = isDisplayName ? 50 : 25;
		if ("udf_field".equals(entity)) {
			checkingForUDF = true;
			maxLenOfString = isDisplayName ? 2000 : 50;
			tableName = "ColumnAliases";
			pkColumn = "COLUMNALIASESID";
			categoryColumn = "CATEGORY_ID";
		}
		else {
			tableName = "EntityDefinition";
			pkColumn = "ENTITY_ID";
			categoryColumn = "CATEGORY_ID";
		}
		Long categoryId = CustomModuleUtil.getCategoryId(category);
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, pkColumn));
		sql.addSelectColumn(Column.getColumn(tableName, field));
		if (checkingForUDF) {
			sql.addSelectColumn(Column.getColumn(tableName, "API_NAME"));
			sql.addSelectColumn(Column.getColumn(tableName, "FIELD_TYPE"));
		}
		value = value.length() > maxLenOfString ? value.substring(0, Math.min(value.length(), maxLenOfString)) : value;
		if (isPluralName) {
			// At full length the last character is replaced by "s" so the plural stays within the
			// limit; otherwise "s" is appended.
			value = value.length() == maxLenOfString ? value.substring(0, maxLenOfString - 1) + "s" : value + "s";
		}
		if (!isDisplayName && value.contains("_")) {
			//use regex to add only single underscore
			value = value.replaceAll("_+", "_");
		}
		if (!isDisplayName && value.endsWith("_")) {
			value = value.substring(0, value.length() - 1);
		}
		sql.setCriteria(new Criteria(Column.getColumn(tableName, field), value, 0).and(new Criteria(Column.getColumn(tableName, categoryColumn), categoryId, 0)));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && dObj.containsTable(tableName)) {
			if (!isDisplayName) {
				if (value.contains("_" + serviceName)) {
					// Cuts back to just after the service name before adding the next letter, so
					// repeated collisions replace the suffix instead of stacking it:
					// "..._opmanager_a" becomes "..._opmanager_b".
					value = appendAndTrimToMaxLen(value.substring(0, value.indexOf("_" + serviceName) + 1 + serviceName.length()), "_" + Character.toLowerCase(suffix), maxLenOfString);
					suffix++;
				}
				else {
					value = appendAndTrimToMaxLen(value, "_" + serviceName, maxLenOfString);
				}
			}
			else {
				if (checkingForUDF) {
					String fieldTypeValue = dObj.getRow(tableName).getString("FIELD_TYPE");
					if (fieldTypeValue.equals(fieldType)) {
						//Field type is same.So the field can be reused
						//Not adding another field. So returning the existing field's name
						return "APINameReturned_" + dObj.getFirstRow("ColumnAliases").getString("API_NAME");
					}
				}
				if (value.contains(" " + serviceName)) {
					value = appendAndTrimToMaxLen(value.substring(0, value.indexOf(" " + serviceName) + 1 + serviceName.length()), " " + Character.toUpperCase(suffix), maxLenOfString);
					suffix++;
				}
				else {
					value = appendAndTrimToMaxLen(value, " " + serviceName, maxLenOfString);
				}
			}
			return getAvailableNameValue(field, value, entity, category, serviceName, suffix, isDisplayName, fieldType, isPluralName);
		}
		return value;
	}

	private String appendAndTrimToMaxLen(String value, String valueToAppend, int maxLenOfString) throws Exception {
		// Trims only when the value is exactly at the limit. For example, with a limit of 25 and
		// "_a" to append, it cuts to 23 characters and drops a trailing underscore before
		// appending.
		if (value.length() == maxLenOfString) {
			int lenToReduce = valueToAppend.length();
			value = value.substring(0, maxLenOfString - lenToReduce);
			if (value.endsWith("_")) {
				value = value.substring(0, value.length() - 1);
			}
		}
		return value + valueToAppend;
	}

	private HashMap<String, Object> getFieldsArrayForCIType(JSONObject metaInfo, String category, String serviceName, Entity parentEntity) throws Exception {
		HashMap<String, Object> toReturnMap = new HashMap<String, Object>();
		HashSet<String> fieldsTobeAdded = new HashSet<String>();
		JSONArray fieldArrayForCIType = new JSONArray();
		JSONObject fields = metaInfo.getJSONObject("fields");
		HashMap<String, String> fieldMapping = new HashMap<String, String>();
		for (String key : fields.keySet()) {
			// The "name" key is skipped, so it never gets a field of its own.
			if ("name".equals(key)) {
				continue;
			}
			if ("asset".equals(category) && "sline_product_name".equals(key)) {
				fieldMapping.put(key, "product");
				continue;
			}
			if ("cmdb".equals(category) && "sline_product_name".equals(key)) {
				String productFieldApiName = getCMDBProductFieldApiName(parentEntity);
				// With no product field on the CMDB entity, the product field is handled like any
				// other field.
				if (productFieldApiName != null) {
					fieldMapping.put(key, productFieldApiName);
					continue;
				}
			}
			JSONObject field = fields.getJSONObject(key);
			// checkIfFieldExistsInCategory reads the source key from "name", so it is written into
			// the metadata object before the call.
			field.put("name", key);
			String fieldName = checkIfFieldExistsInCategory(field, category, serviceName, parentEntity, fieldMapping);
			// Different source fields can resolve to the same module field, and the set keeps each
			// one listed once.
			if (fieldName != null && !fieldsTobeAdded.contains(fieldName)) {
				fieldArrayForCIType.put(new JSONObject().put("name", fieldName));
				fieldsTobeAdded.add(fieldName);
			}
		}
		toReturnMap.put("fields", fieldArrayForCIType);
		// Maps each source metadata key to its destination module field name.
		toReturnMap.put("DEVICE_VS_MODULE_FIELDS_MAP", fieldMapping);
		return toReturnMap;
	}
}
