package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {
	
	private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");
	private HashMap<String, JSONObject> serviceColumnMap=null;
	/**
	 * Only OpManager keeps OPMMOIdToDeviceIdMapping rows, so other services skip the delete. For
	 * OpManager, every row whose DEVICE_ID matches deviceId is removed.
	 */
	private void deleteOPMMOIdToDeviceIDMapping(Long deviceId, Long serviceID) throws Exception
	{
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		if ("OpManager".equals(serviceName)) {
			Criteria deviceCriteria = new Criteria(Column.getColumn("OPMMOIdToDeviceIdMapping", "DEVICE_ID"), deviceId, 0);
			ResourcesUtil.getInstance().delete(deviceCriteria);
		}
	}
	
	/**
	 * Deletes every sync rule whose destination_module equals moduleID, in bulk calls of at most
	 * 100 ids. The first failing batch throws, and batches already sent stay deleted.
	 */
	public void deleteIntegrationSyncRules(Long moduleID) throws Exception {
		ArrayList<Long> assetSyncRuleIDs = new ArrayList<>();
		HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
		for (Map.Entry<Long, HashMap<String, Long>> entry : syncRulesData.entrySet()) {
			Long syncRuleID = entry.getKey();
			HashMap<String, Long> syncRuleMap = entry.getValue();
			Long destinationModuleID = syncRuleMap.get("destination_module");
			if (moduleID.equals(destinationModuleID)) {
				assetSyncRuleIDs.add(syncRuleID);
			}
		}

		int size = assetSyncRuleIDs.size();
		int increment = 100;
		int count = 0;
		// Batch bounds for 250 ids are [0,100), [100,200) and [200,250). The end index is clamped
		// so subList never runs past size. An empty list makes no call.
		while (count < size) {
			int end = count + increment;
			if (end > size) {
				end = size;
			}
			List<Long> subList = assetSyncRuleIDs.subList(count, end);
			APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("integration_sync_rule", subList.toArray( new Long[ 0 ] ), null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, null, false);
			boolean success = SDPAPIUtil.isAPICallSuccessfull(apiRequest);
			if (!success) {
				throw new SDPAPIException(4004, "Exception while deleting integration sync rule");
			}
			count = count + increment;
		}
	}
	
	/**
	 * serviceColumnMap must hold an entry for this service's name, or the lookup below fails. Any
	 * failure is only logged, never rethrown to the caller.
	 */
	public void preDeleteAction(Long serviceID, Long actionID) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
			selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "*"));
			String actionColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("ACTION_ID_COLUMN");
			String instanceColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("instance_column");
			String typeColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("type_column");
			Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", actionColumn), actionID, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			ArrayList<Row> rowsTobeDeleted = new ArrayList<Row>();
			Iterator iterator = dataObject.getRows("IntegrationEntityInstanceAssociation");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// A row shared with another service keeps living with this service's three columns
				// cleared. A row used only by this service is deleted outright.
				boolean isOtherExist = this.checkIfOtherColumnsExist(row, serviceID);
				if (isOtherExist) {
					row.set(instanceColumn, null);
					row.set(typeColumn, null);
					row.set(actionColumn, null);
					dataObject.updateRow(row);
				} else {
					rowsTobeDeleted.add(row);
				}
			}
			if (!rowsTobeDeleted.isEmpty()) {
				for (Row row : rowsTobeDeleted) {
					dataObject.deleteRow(row);
				}
			}
			// One update call persists both the cleared rows and the deletions on the same
			// DataObject.
			ResourcesUtil.getInstance().update(dataObject);
		} catch (Exception e) {
			printStackTrace(e);
		}
	}
	
	/**
	 * Returns true when any other service in serviceColumnMap has a non-null instance, type or
	 * action column in this row. The current service's own columns are ignored.
	 */
	private boolean checkIfOtherColumnsExist(Row row, Long serviceID) throws Exception {
		String currentServiceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		Iterator<Map.Entry<String, JSONObject>> iterator = serviceColumnMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, JSONObject> entry = iterator.next();
			String serviceName = entry.getKey();
			if (!currentServiceName.equals(serviceName)) {
				String instanceColumn = entry.getValue().getString("instance_column");
				String typeColumn = entry.getValue().getString("type_column");
				String actionColumn = entry.getValue().getString("ACTION_ID_COLUMN");
				if (row.get(instanceColumn) != null || row.get(typeColumn) != null || row.get(actionColumn) != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Rules are folded left to right with no operator precedence. Each rule's logical_operator
	 * joins it to the result so far, and the first rule's operator is never used. An empty array
	 * yields true.
	 */
	private boolean checkIfBeanMatchingIPAddressWithContainsCondition(JSONArray identificationRuleArray, JSONObject currentBean, JSONObject matchingBean, Entity destinationEntity) throws Exception {
		boolean isMatching = true;
		for (int index = 0; index < identificationRuleArray.length(); index++) {
			boolean currentRuleMatching = true;
			JSONObject ruleObj = identificationRuleArray.getJSONObject(index);
			String condition = ruleObj.getString("condition");
			String logicalOperator = ruleObj.getString("logical_operator");

			if ("contains".equals(condition)) {
				String sourceFieldName = ruleObj.getString("source_field");
				Object value = currentBean.has(sourceFieldName) ? currentBean.get(sourceFieldName) : null;
				// A rule whose source value is missing or null is skipped and leaves isMatching
				// unchanged. If that is the first rule, the next rule is combined with the initial
				// true. For "or", that makes the whole result true.
				if (value == null || value == JSONObject.NULL)
				{
					continue;
				}
				// Only an IPv4 source value is compared. Other conditions and non-IP values count
				// as matching.
				if (this.isValidIPAddress(value.toString())) {
					currentRuleMatching = false;
					String destinationFieldName = ruleObj.getString("destination_field");
					Field destinationField = EntityFields.getFieldByName(destinationEntity, destinationFieldName);
					String matchingString = null;
					if (destinationField.isDynamicField()) {
						DynamicField dynamicField = (DynamicField) destinationField;
						matchingString = matchingBean.optJSONObject(dynamicField.getUdfHolder().getName()).getString(destinationFieldName);
					} else {
						matchingString = matchingBean.getString(destinationFieldName);
					}
					String[] splittedValue = matchingString.split(",");
					for (String ip : splittedValue) {
						if (value.toString().trim().equals(ip.trim())) {
							currentRuleMatching = true;
							break;
						} else {
							currentRuleMatching = false;
						}
					}
				}
				
			}
			// A non-empty children array replaces this rule's own result with the children's
			// combined result.
			if (ruleObj.optJSONArray("children") != null && !ruleObj.optJSONArray("children").isEmpty()) {
				currentRuleMatching = checkIfBeanMatchingIPAddressWithContainsCondition(ruleObj.getJSONArray("children"), currentBean, matchingBean, destinationEntity);
			}

			if (index == 0) {
				isMatching = currentRuleMatching;
			} else {
				isMatching = logicalOperator.equalsIgnoreCase("and") ? (isMatching && currentRuleMatching) : (isMatching || currentRuleMatching);
			}
		}
		return isMatching;
	}
	
	public boolean isValidIPAddress(String ip) {
		String IPV4_PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
		Pattern pattern = Pattern.compile(IPV4_PATTERN);
		if (ip == null) {
			return false;
		}
		return pattern.matcher(ip).matches();
	}
	
	/**
	 * Writes the message, exception class and one line per frame at SEVERE. Causes are not
	 * included.
	 */
	public void printStackTrace(Exception e) {
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		String message = e.getMessage();
		String className = e.getClass().getName();
		StringBuilder stackTrace = new StringBuilder();
		stackTrace.append(message).append(" ").append(className).append("\n");
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			stackTrace.append("\t").append(stackTraceElement.toString()).append("\n");
		}
		IntegrationDataSyncUtil.LOGGER.log(Level.SEVERE, stackTrace.toString());
	}
	
	/**
	 * Removes relationships of the given type where the instance is either source or destination.
	 * The deletes go in bulk calls of at most 100. The result's status_code reports not available,
	 * failure on the first failed batch, or success.
	 */
	private JSONObject deleteAllRelationship(Long sourceInstanceId, Long sourceEntityID,Long relationshipTypeId, Long serviceID) throws Exception {
	    JSONObject resultJSON = new JSONObject();
	    ArrayList<Long> relationshipIds = new ArrayList<>();
	    Criteria sourceInstanceCriteria = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), sourceInstanceId, 0);
	    sourceInstanceCriteria = sourceInstanceCriteria.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), sourceInstanceId, 0));
	    Criteria relationshipTypeCriteria = new Criteria(Column.getColumn("InstanceRelationship", "ASSOCIATION_TYPEID"), relationshipTypeId, 0);
	    sourceInstanceCriteria = sourceInstanceCriteria.and(relationshipTypeCriteria);
	    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InstanceRelationship"));
	    selectQuery.addSelectColumn(Column.getColumn("InstanceRelationship", "INSTANCE_ID"));
	    selectQuery.setCriteria(sourceInstanceCriteria);
	    DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
	    if (dataObject.isEmpty()) {
	        resultJSON.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_NOT_AVAILABLE);
	        return resultJSON;
	    }
	    Iterator iterator =  dataObject.getRows("InstanceRelationship");
	    while (iterator.hasNext()) {
	        Row row = (Row) iterator.next();
	        relationshipIds.add(row.getLong("INSTANCE_ID"));
	    }

	    int size = relationshipIds.size();
	    int increment = 100;
	    int count = 0;
	    String url = SDModuleUtil.getModuleDetails(sourceEntityID).getApiPluralName() + "/" + sourceInstanceId + "/" + "assoc_ci_relationships";
        // data_from carries the service name as transient data on each bulk delete.
        HashMap transientMap = new HashMap<>();
        transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
	    while (count < size) {
	        int end = count + increment;
	        if (end > size) {
	            end = size;
	        }
	        List<Long> subList = relationshipIds.subList(count, end);
	        APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("association_ci_relationship", subList.toArray( new Long[ 0 ] ), url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, transientMap, false);
	        boolean success = SDPAPIUtil.isAPICallSuccessfull(apiRequest);
	        if (!success) {
	            resultJSON.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_FAILURE);
	            return resultJSON;
	        }
	        count = count + increment;
	    }
	    resultJSON.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS);
	    return resultJSON;
	}
	
	/**
	 * Looks up an existing CI or asset by exact name, and for OpManager also by sline_dns_name.
	 * Returns the first usable instance with its sync rule. Returns null when a list call fails or
	 * nothing matches.
	 */
	private HashMap getSyncRuleBasedOnNameSearch(Long deviceTypeID, JSONObject inputObj) throws Exception {
		HashMap toReturnMap = null;
		String name = inputObj.getString("name");
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("value", name);
		searchCriteria.put("field", "name");
		searchCriteria.put("condition", "is");
		searchCriteria.put("logical_operator", "or");
		String syncTo = this.getSyncToByDeviceTypeID(deviceTypeID);
		SDModule moduleDetail = SDModuleUtil.getModuleDetails("cmdb");
		if ("asset".equals(syncTo)) {
			moduleDetail = SDModuleUtil.getModuleDetails("asset_asset");
		}
		Long serviceId = getServiceID(deviceTypeID);
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
		String deviceTypeName = getDeviceAPIName(deviceTypeID);
		if ("OpManager".equals(serviceName) && !inputObj.optString("sline_dns_name", "").isEmpty()) {
			JSONObject dnsNameCriteria = new JSONObject();
			dnsNameCriteria.put("value", inputObj.optString("sline_dns_name"));
			dnsNameCriteria.put("field", "name");
			dnsNameCriteria.put("condition", "is");
			dnsNameCriteria.put("logical_operator", "or");
			searchCriteria.put("children", new JSONArray().put(dnsNameCriteria));
		}
		HashSet<String> serverTypes = new HashSet<String>(Arrays.asList(
			"Windows Cluster", "SUN", "Windows", "Novell", "Mac OS", "HP-UX / Tru64", "FreeBSD", "AIX", "Linux"  
		));
		// Applications Manager devices are matched by name only for the listed server types.
		if ("Applications Manager".equals(serviceName) && !serverTypes.contains(deviceTypeName)) {
			return null;
		}
		int startInd = 1;
		// Pages start at 1, 101, 201 and so on, so the step must stay equal to row_count.
		JSONObject inputJSON = new JSONObject().put("row_count", 100).put("search_criteria", searchCriteria); //No I18N
		boolean hasMoreRows;
		do {
			inputJSON.put("start_index", startInd); //No I18N
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(moduleDetail.getName(), inputJSON, null, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false));
			boolean apiCallSuccess = SDPAPIUtil.isAPICallSuccessfull(apiRequest);
			if (!apiCallSuccess) {
				return toReturnMap;
			}
			JSONObject response = apiRequest.result.getResultJSON(EntityOperation.GET);
			JSONArray data = response.getJSONArray(moduleDetail.getApiPluralName());
			// list_info must be present in every successful response, or this line throws.
			hasMoreRows = response.optJSONObject("list_info").optBoolean("has_more_rows");
			if (hasMoreRows) {
				startInd = startInd + 100;
			}
			if (!data.isEmpty()) {
				for (int i = 0; i < data.length(); i++) {
					JSONObject dataObj = data.getJSONObject(i);
					Long destinationInstanceId = dataObj.getLong("id");
					Long destinationEntityId = dataObj.optJSONObject("module").getLong("id");
					// For Applications Manager, a CI already linked to another device is passed
					// over in favour of the next result.
					if ("Applications Manager".equals(serviceName) && checkIfCILinkedWithOtherDevice(destinationInstanceId, destinationEntityId, serviceId)) {
						continue;
					}
					IntegrationSyncRule integrationSyncRule = getSyncRuleForSourceAndDestination(deviceTypeID, destinationEntityId);
					// The first candidate with no matching sync rule records the device as failed
					// and aborts the search with an exception.
					if (integrationSyncRule == null) {
						String errorMsg = IntegrationDataSyncUtil.getErrorCodeMap().get(IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING);
						this.addSyncFailedDevice(inputObj, errorMsg, deviceTypeID);
						throw new SDPAPIException(errorMsg, 4001);
					}
					toReturnMap = new HashMap<>();
					toReturnMap.put("instance_id", destinationInstanceId);
					toReturnMap.put("integration_sync_rule", integrationSyncRule);
					return toReturnMap;
				}
			}
		} while (hasMoreRows);
		return toReturnMap;
	}
	
	/**
	 * Resolves the CMDB product field through AliasChanges and then ColumnAliases. The API name is
	 * returned only if that field exists on cmdbEntity, otherwise null.
	 */
	private String getCMDBProductFieldApiName(Entity cmdbEntity) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AliasChanges"));
		selectQuery.addSelectColumn(Column.getColumn("AliasChanges", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AliasChanges", "COMMENT"), "CMDB_PRODUCT_FIELD", 0));
		DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
		if (!dataObject.isEmpty()) {
			Long columnAliasesId = dataObject.getRow("AliasChanges").getLong("COLUMNALIASESID");
			selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), columnAliasesId, 0));
			dataObject = ResourcesUtil.getInstance().get(selectQuery);
			if (!dataObject.isEmpty()) {
				String fieldName = dataObject.getRow("ColumnAliases").getString("API_NAME");
				Field field = EntityFields.getFieldByName(cmdbEntity, fieldName);
				if (field != null) {
					return fieldName;
				}
			}
		}
		return null;
	}
}
