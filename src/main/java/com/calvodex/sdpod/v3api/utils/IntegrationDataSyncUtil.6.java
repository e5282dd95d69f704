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
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {

	/**
	 * Returns the configuration of the first matching action, or null when no action matches.
	 */
	public HashMap<String, Object> getServiceConf(Long serviceID) throws Exception {
		JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
		JSONArray actions = serviceData.getJSONArray("actions");
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		for (Object action : actions) {
			JSONObject actionObj = (JSONObject) action;
			JSONObject requestConf = actionObj.getJSONObject("request_configs").getJSONObject("request_params");
			String url = requestConf.getString("url");
			if (url.endsWith("/")) {
				// Only one trailing slash is removed before the URL comparison, e.g. "a/b/"
				// becomes "a/b".
				url = url.substring(0, url.lastIndexOf("/"));
			}
			String actionName = actionObj.getString("name");
			// An action is taken when either its name matches getProbName() or its URL matches
			// getServiceURL(); it is skipped only when both differ.
			if (!actionName.equalsIgnoreCase(getProbName()) && !url.equals(getServiceURL())) {
				continue;
			}
			JSONObject variableMap = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
			String syncTo = null;
			// For Applications Manager the target is always "cmdb"; other services read it from
			// the "sync_to" variable.
			if ("Applications Manager".equals(serviceName)) {
				syncTo = "cmdb";
			} else {
				syncTo = new JSONObject(variableMap.optJSONObject("sync_to").getString("value")).getString("name");
			}
			// delete_instance and add_attribute_if_not_exists must be present; the two flags read
			// after them default to false when absent.
			Boolean deleteInstance = variableMap.optJSONObject("delete_instance").getBoolean("value");
			Boolean canAddAttribute = variableMap.optJSONObject("add_attribute_if_not_exists").getBoolean("value");
			Boolean enableDebugPrints = variableMap.optJSONObject("enable_debug_prints", new JSONObject())
					.optBoolean("value", false);
			Boolean autoConfigureSyncRule = variableMap.optJSONObject("auto_configure_sync_rule", new JSONObject())
					.optBoolean("value", false);
			// An asset state is read only when syncing to "asset" without deleting instances;
			// otherwise null is stored.
			Long assetStateId = "asset".equals(syncTo) && !deleteInstance
					? new JSONObject(variableMap.optJSONObject("asset_state").getString("value")).getLong("id")
					: null;
			HashMap<String, Object> serviceConf = new HashMap<>();
			serviceConf.put("ACTION_ID", actionObj.getLong("id"));
			serviceConf.put("sync_to", syncTo);
			serviceConf.put("delete_instance", deleteInstance);
			serviceConf.put("asset_state", assetStateId);
			serviceConf.put("add_attribute_if_not_exists", canAddAttribute);
			serviceConf.put("enable_debug_prints", enableDebugPrints);
			serviceConf.put("auto_configure_sync_rule", autoConfigureSyncRule);
			serviceConf.put("url", url);
			return serviceConf;
		}
		return null;
	}

	/**
	 * Uses the first action without any name or URL matching; its URL is stored exactly as
	 * configured.
	 */
	public HashMap<String, Object> getFirstServiceConf(Long serviceID) throws Exception {
		JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
		JSONArray actions = serviceData.getJSONArray("actions");
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		JSONObject variableMap = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
		// No actions means no configuration; callers receive null.
		if (actions.isEmpty()) {
			return null;
		}
		String syncTo = null;
		if ("Applications Manager".equals(serviceName)) {
			syncTo = "cmdb";
		} else {
			syncTo = new JSONObject(variableMap.optJSONObject("sync_to").getString("value")).getString("name");
		}
		JSONObject actionObj = actions.getJSONObject(0);
		JSONObject requestConf = actionObj.getJSONObject("request_configs").getJSONObject("request_params");
		String url = requestConf.getString("url");
		Boolean deleteInstance = variableMap.optJSONObject("delete_instance").getBoolean("value");
		Boolean canAddAttribute = variableMap.optJSONObject("add_attribute_if_not_exists").getBoolean("value");
		Boolean enableDebugPrints = variableMap.optJSONObject("enable_debug_prints", new JSONObject()).optBoolean("value",
				false);
		Boolean autoConfigureSyncRule = variableMap.optJSONObject("auto_configure_sync_rule", new JSONObject())
				.optBoolean("value", false);
		Long assetStateId = "asset".equals(syncTo) && !deleteInstance
				? new JSONObject(variableMap.optJSONObject("asset_state").getString("value")).getLong("id")
				: null;
		HashMap<String, Object> serviceConf = new HashMap<>();
		serviceConf.put("ACTION_ID", actions.getJSONObject(0).getLong("id"));
		serviceConf.put("sync_to", syncTo);
		serviceConf.put("delete_instance", deleteInstance);
		serviceConf.put("asset_state", assetStateId);
		serviceConf.put("add_attribute_if_not_exists", canAddAttribute);
		serviceConf.put("enable_debug_prints", enableDebugPrints);
		serviceConf.put("auto_configure_sync_rule", autoConfigureSyncRule);
		serviceConf.put("url", url);
		return serviceConf;
	}

	/**
	 * Synchronized so that, on one instance, the lookup that finds no relationship and the add
	 * that follows cannot interleave with another call and create the same relationship twice.
	 */
	public synchronized List<HashMap<String, Long>> handleRelationshipCRUDOperation(JSONObject inputData, Long serviceId,
			String operation) throws Exception {
		JSONArray inputArray = new JSONArray();
		List<HashMap<String, Long>> toReturnList = new ArrayList<>();
		// "integration_relationship" may be an array or a single object; a single object is
		// wrapped so that both forms go through the same loop.
		if (inputData.optJSONArray("integration_relationship") != null) {
			inputArray = inputData.getJSONArray("integration_relationship");
		} else {
			inputArray.put(inputData.getJSONObject("integration_relationship"));
		}
		for (Object input : inputArray) {
			JSONObject inputObj = (JSONObject) input;
			Long sourceCIID = inputObj.getJSONObject("source_device").optLong("ciid");
			Long destinationCIID = inputObj.getJSONObject("destination_device").optLong("ciid");
			HashMap<String, Long> sourceLinkedDevice = null;
			HashMap<String, Long> destinationLinkedDevice = null;
			Long sourceDeviceId = null;
			Long destinationDeviceId = null;

			// optLong gives 0 when "ciid" is absent, so 0 selects the device-id path, where a
			// device id of -1 stands for a device with no linked instance.
			if (sourceCIID == 0) {
				validateAndPreprocessInputData(inputObj, serviceId);
				sourceDeviceId = inputObj.getJSONObject("source_device").getLong("id");
				destinationDeviceId = inputObj.getJSONObject("destination_device").getLong("id");
				if (sourceDeviceId != -1) {
					sourceLinkedDevice = getLinkedDevice(sourceDeviceId, serviceId);
				}
				if (destinationDeviceId != -1) {
					destinationLinkedDevice = getLinkedDevice(destinationDeviceId, serviceId);
				}

				// With neither device linked there is nothing to relate, so the entry is reported
				// as a bulk delete failure.
				if (sourceDeviceId == -1 && destinationDeviceId == -1) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_FAILURE);
					toReturnList.add(toReturnMap);
					continue;
				}
			} else {
				sourceLinkedDevice = new HashMap<>();
				sourceLinkedDevice.put("instance_id", sourceCIID);
				// Each CIID must resolve to an entity id; when either does not, that CIID is
				// reported as DEVICE_NOT_AVAILABLE and the entry is skipped.
				Long ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(sourceCIID);
				if (ciTypeID == null) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
					toReturnMap.put("id", sourceCIID);
					toReturnList.add(toReturnMap);
					continue;
				}
				sourceLinkedDevice.put("entity_id", ciTypeID);
				destinationLinkedDevice = new HashMap<>();
				destinationLinkedDevice.put("instance_id", destinationCIID);
				ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(destinationCIID);
				if (ciTypeID == null) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
					toReturnMap.put("id", destinationCIID);
					toReturnList.add(toReturnMap);
					continue;
				}
				destinationLinkedDevice.put("entity_id", ciTypeID);
			}

			String relationshipType = inputObj.getJSONObject("relationship_type").getString("name");
			String inverseRelationshipType = inputObj.getJSONObject("relationship_type").optString("inverse_name");
			Long sourceInstanceId = sourceLinkedDevice != null ? sourceLinkedDevice.get("instance_id") : null;
			Long sourceEntityId = sourceLinkedDevice != null ? sourceLinkedDevice.get("entity_id") : null;
			Long destinationInstanceId = destinationLinkedDevice != null ? destinationLinkedDevice.get("instance_id")
					: null;
			Long destinationEntityId = destinationLinkedDevice != null ? destinationLinkedDevice.get("entity_id") : null;

			JSONObject response = null;
			HashMap<String, Object> relationshipTypeObj = getRelationshipTypeDetails(relationshipType,
					inverseRelationshipType);
			Long relationshipTypeId = null;
			if (relationshipTypeObj != null) {
				relationshipTypeId = (Long) relationshipTypeObj.get("id");
			} else if (inverseRelationshipType != null && !inverseRelationshipType.isEmpty()) {
				relationshipTypeId = addRelationshipTypeAndGetId(inverseRelationshipType, relationshipType);
			}
			// Status 4007 is reported when the type neither exists nor can be created because no
			// inverse name was given.
			if (relationshipTypeId == null) {
				HashMap<String, Long> toReturnMap = new HashMap<>();
				toReturnMap.put("status_code", 4007L);
				toReturnList.add(toReturnMap);
				continue;
			}
			Long currentRelationshipId = getRelationshipId(sourceInstanceId, destinationInstanceId, relationshipTypeId);

			if ("delete".equals(operation)) {
				// Deleting a relationship that does not exist is reported as 4007, not as success.
				if (currentRelationshipId == null) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", 4007L);
					toReturnList.add(toReturnMap);
					continue;
				}
				// A missing source or destination instance deletes every relationship of this type
				// on the other side; only when both are known is the single relationship deleted.
				if (sourceInstanceId == null) {
					response = deleteAllRelationship(destinationInstanceId, destinationEntityId, relationshipTypeId,
							serviceId);
				} else if (destinationInstanceId == null) {
					response = deleteAllRelationship(sourceInstanceId, sourceEntityId, relationshipTypeId, serviceId);
				} else {
					response = deleteRelationship(sourceInstanceId, sourceEntityId, currentRelationshipId, serviceId);
				}
				if (response.getLong("status_code") != 2000) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", response.getLong("status_code"));
					toReturnMap.put("id", currentRelationshipId);
					toReturnList.add(toReturnMap);
					continue;
				}
			} else {
				if (currentRelationshipId != null) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE);
					toReturnMap.put("id", currentRelationshipId);
					toReturnList.add(toReturnMap);
					return toReturnList;
				}
				// Any relationship of another type between the two instances, in either direction,
				// is deleted before the add, so a pair keeps only one relationship and a new type
				// replaces the old one.
				currentRelationshipId = getRelationshipId(sourceInstanceId, destinationInstanceId, null);
				if (currentRelationshipId != null) {
					JSONObject deleteResponse = deleteRelationship(sourceInstanceId, sourceEntityId,
							currentRelationshipId, serviceId);
					if (deleteResponse.getLong("status_code") != 2000) {
						HashMap<String, Long> toReturnMap = new HashMap<>();
						toReturnMap.put("status_code", deleteResponse.getLong("status_code"));
						toReturnMap.put("id", currentRelationshipId);
						toReturnList.add(toReturnMap);
						continue;
					}
				}
				response = addRelationship(sourceInstanceId, sourceEntityId, destinationInstanceId,
						destinationEntityId, relationshipType, inverseRelationshipType, serviceId);
				handleVMRelationship(sourceInstanceId, destinationInstanceId, relationshipType, serviceId);

			}
			// On the CIID path the device ids stay null in this result.
			HashMap<String, Long> toReturnMap = new HashMap<>();
			toReturnMap.put("status_code", response.getLong("status_code"));
			toReturnMap.put("source_instance_id", sourceInstanceId);
			toReturnMap.put("destination_instance_id", destinationInstanceId);
			toReturnMap.put("source_device_id", sourceDeviceId);
			toReturnMap.put("destination_device_id", destinationDeviceId);
			if (response.has("id")) {
				toReturnMap.put("id", response.getLong("id"));
			}
			toReturnList.add(toReturnMap);
		}
		return toReturnList;
	}

	private Long getRelationshipId(Long sourceInstanceID, Long destinationInstanceID, Long relationshipTypeID)
			throws Exception {
		// relationship type is optional
		Criteria cri = sourceInstanceID != null
				? new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), sourceInstanceID, 0)
				: null;
		cri = SDPAPIUtil.mergeCriteria(cri,
				destinationInstanceID != null ? new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), destinationInstanceID, 0) : null);
		// the devices may be linked in either direction, so match both the given
		// order and the reverse order
		Criteria criteria = destinationInstanceID != null ? new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"),
				destinationInstanceID, 0) : null;
		criteria = SDPAPIUtil.mergeCriteria(criteria, sourceInstanceID != null ? new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"),
			sourceInstanceID, 0) : null);
		cri = SDPAPIUtil.mergeCriteria(criteria, cri, false);
		if (relationshipTypeID != null) {
			cri = cri.and(new Criteria(Column.getColumn("InstanceRelationship", "ASSOCIATION_TYPEID"),
					relationshipTypeID, 0));
		}
		DataObject dataObject = DataAccessUtil.getInstance().get("InstanceRelationship", cri);
		if (dataObject.isEmpty()) {
			return null;
		}
		// Several matching rows are possible; only the first one's INSTANCE_ID is returned.
		Row row = dataObject.getFirstRow("InstanceRelationship");
		return row.getLong("INSTANCE_ID");
	}

	private HashMap<String, Object> getRelationshipTypeDetails(String typeName, String inverseName) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AssociationType"));
		selectQuery.addSelectColumn(Column.getColumn("AssociationType", "ASSOCIATION_TYPEID"));
		selectQuery.addSelectColumn(Column.getColumn("AssociationType", "TYPE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"));
		Criteria criteria = new Criteria(Column.getColumn("AssociationType", "TYPE_NAME"), typeName,
				0);
		// With an inverse name, both names must match in their stored orientation; without one,
		// the given name may match either the type name or the inverse name.
		if (inverseName != null && !inverseName.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"), inverseName,
					0));
		} else {
			criteria = criteria.or(new Criteria(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"), typeName,
					0));
		}
		criteria = criteria.and(new Criteria(Column.getColumn("AssociationType", "IS_DELETED"), false, 0));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if (dataObject.isEmpty()) {
			return null;
		}
		Row row = dataObject.getFirstRow("AssociationType");
		Long typeId = row.getLong("ASSOCIATION_TYPEID");
		HashMap<String, Object> toReturnMap = new HashMap<>();
		toReturnMap.put("id", typeId);
		// isInverse is true when the row matched through its inverse name, e.g. asking for "Hosts"
		// against a stored "Runs on"/"Hosts" pair.
		if (typeName.equals(row.getString("TYPE_NAME"))) {
			toReturnMap.put("isInverse", false);
		} else {
			toReturnMap.put("isInverse", true);
		}
		return toReturnMap;
	}

	private JSONObject addRelationship(Long sourceInstanceId, Long sourceEntityId, Long destinationInstanceId,
			Long destinationEntityId, String relationshipType, String inverseRelationshipType, Long serviceID)
			throws Exception {
		HashMap<String, Object> relationshipMap = getRelationshipTypeDetails(relationshipType,
				inverseRelationshipType);
		Long relationshipTypeId = null;
		Boolean isInverse = false;
		if (relationshipMap != null) {
			relationshipTypeId = (Long) relationshipMap.get("id");
			isInverse = (Boolean) relationshipMap.get("isInverse");
		} else if (relationshipMap == null && inverseRelationshipType != null && !inverseRelationshipType.isEmpty()) {
			relationshipTypeId = addRelationshipTypeAndGetId(relationshipType, inverseRelationshipType);
		}
		if (relationshipTypeId != null) {
			JSONObject inputData = new JSONObject();
			inputData.put("destination", new JSONObject().put("id", destinationInstanceId));
			inputData.put("relationship_type", new JSONObject().put("id", relationshipTypeId));
			// is_inverse is sent only for a type matched in reverse, so the relationship is stored
			// under the existing type and not a new one.
			if (isInverse) {
				inputData.put("is_inverse", true);
			}
			// The relationship is always added on the source instance's module, as the system
			// user, with data_from set to the integration service name.
			String url = "/" + SDModuleUtil.getModuleDetails(sourceEntityId).getApiPluralName() + "/" + sourceInstanceId + "/assoc_ci_relationships";
			HashMap transientMap = new HashMap();
			transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("association_ci_relationship", url, inputData, ServiceDeskUtil.getInstance().getSystemUser(),
					false, false, false, false, transientMap, false, false);
			// On success the response_status is returned with the new relationship id and the
			// instance and type ids added to it; on failure only the response_status is returned.
			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
				Long id = response.getJSONObject("association_ci_relationship").getLong("id");
				JSONObject resultJSON = response.getJSONObject("response_status");
				resultJSON.put("source_instance_id", sourceInstanceId);
				resultJSON.put("destination_instance_id", destinationInstanceId);
				resultJSON.put("relationship_type_id", relationshipTypeId);
				resultJSON.put("id", id);
				return resultJSON;
			} else {
				JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
				return resultJSON.getJSONObject("response_status");
			}
		}
		// Null is returned when no relationship type is found and no inverse name is given to
		// create one.
		return null;
	}

	private JSONObject deleteRelationship(Long sourceInstanceId, Long sourceEntityId, Long relationshipId,
			Long serviceID) throws Exception {
		// The relationship is addressed through the source instance's module path.
		String url = "/" + SDModuleUtil.getModuleDetails(sourceEntityId).getApiPluralName() + "/" + sourceInstanceId + "/assoc_ci_relationships/" + relationshipId;
		HashMap transientMap = new HashMap();
		transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
		APIResult deleteResult = SDPAPIUtil.invokeDeleteAPI("association_ci_relationship", relationshipId, url, ServiceDeskUtil.getInstance().getSystemUser(),
				false, false, false, transientMap).result;
		JSONObject resultJSON = deleteResult.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status");
		return resultJSON;
	}

	/**
	 * The sync target comes from the service's first action configuration.
	 */
	public String getSyncToByDeviceTypeID(Long deviceTypeId) throws Exception {
		Long serviceID = getServiceID(deviceTypeId);
		HashMap<String, Object> serviceConf = getFirstServiceConf(serviceID);
		return (String) serviceConf.get("sync_to");
	}

}
