package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs integration devices into asset or CMDB modules and keeps the
 * IntegrationEntityInstanceAssociation rows that link each device to its instance.
 * serviceColumnMap is keyed by service name and supplies that service's column names.
 */
public class IntegrationDataSyncUtil {
    private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");
    /**
     * getLinkedDevice and isMappedToOtherThanCurrentService read this map directly, so it must be
     * filled before either one runs.
     */
    private HashMap<String, JSONObject> serviceColumnMap = null;

    /**
     * Any syncTo other than "cmdb", null included, targets asset modules. Returns the
     * device-to-module field map, or null when canAddAttribute is false.
     */
    public HashMap<String, String> updateModuleWithFields(JSONObject metaInfo, String serviceName, Boolean canAddAttribute, String syncTo, Long destinationModuleId) throws Exception {
        String entityName = null;
        String reqPath ="";
        String category = null;
        HashMap<String, String> fieldMap = null;
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(destinationModuleId);

        if ("cmdb".equals(syncTo)) {
            entityName = "ci_type";
            reqPath ="ci_types";
            category = "cmdb";
        } else {
            entityName = "asset_module";
            reqPath ="asset_modules";
            category = "asset";
        }

        JSONArray fieldArrayForCIType = new JSONArray();
        if (canAddAttribute) {
            HashMap<String, Object> fieldConf = (HashMap<String, Object>) getFieldsArrayForCIType(metaInfo, category, serviceName, Entity.getByName(moduleDetail.getName()));
            fieldArrayForCIType = (JSONArray) fieldConf.get("fields");
            fieldMap = (HashMap<String, String>) fieldConf.get("DEVICE_VS_MODULE_FIELDS_MAP");
        }

        // With no fields to add, no update call is made.
        if (!fieldArrayForCIType.isEmpty()) {
            JSONObject inputData = new JSONObject();
            inputData.put("id", destinationModuleId);
            inputData.put("fields", fieldArrayForCIType);

            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(entityName, destinationModuleId, reqPath, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);

            // A failed update is only logged, and the field map is still returned.
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                LOGGER.log(Level.SEVERE, "Error while updating module with fields");
            }
        }
        return fieldMap;
    }

    /**
     * Null when the device type's metadata has no entry for the field.
     */
    public String getDisplayNameOfDeviceTypeField(String sourceFieldName, Long deviceTypeID) throws Exception {
        JSONObject metaInfo = getMetaInfo(deviceTypeID);
        if (metaInfo.optJSONObject("fields").optJSONObject(sourceFieldName) != null) {
            return metaInfo.optJSONObject("fields").optJSONObject(sourceFieldName).optString("display_name");
        }
        return null;
    }

    /**
     * CMDB instances change type through the _modify_ci_type operation on one instance. Assets go
     * through the multi-instance modify_type call with a one-element id array, carrying the
     * product and asset history input. Any failure throws SDPAPIException 4004.
     */
    private void modifyType(Long currentInstanceId, Long currentEntityId, Long newEntityId, Long serviceID, JSONObject deviceInfoObj, IntegrationSyncRule integrationSyncRule) throws Exception {
        SDModule currentModule = SDModuleUtil.getModuleDetails(currentEntityId);
        SDModule newModule = SDModuleUtil.getModuleDetails(newEntityId);
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        HashMap transientMap = new HashMap();
        transientMap.put("data_from", serviceName);
        APIRequest apiRequest = null;
        if ("cmdb".equals(currentModule.getCategoryName())) {
            JSONObject inputData = new JSONObject().put("ci_type", new JSONObject().put("id", newModule.getId()));
            String url = "/" + currentModule.getApiPluralName() + "/_modify_ci_type";
            apiRequest = SDPAPIUtil.invokeConvenienceOperation(currentModule.getName(), currentInstanceId, url, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), "modify_ci_type", null, false, false, false, false, transientMap, false);
        } else {
            // Null when no mapping targets the product field, so product is then sent as null.
            Object product = getProductId(integrationSyncRule, deviceInfoObj, newModule.getName());
            JSONObject inputData = new JSONObject();
            inputData.put("module", new JSONObject().put("id", newModule.getId()));
            inputData.put("product", product);
            updateInputForAssetHistory(inputData, transientMap, serviceName);

            String url = null;
            apiRequest = SDPAPIUtil.invokeConvenienceOperation(currentModule.getName(), Arrays.asList(currentInstanceId).toArray(new Long[0]), url, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getSystemUser(), true, true, "modify_type", null, false, false, transientMap, false);
        }

        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            LOGGER.log(Level.SEVERE, "Error in API call while modifying type.");
            LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
            throw new SDPAPIException("Error while modifying type", 4004);
        }
    }

    /**
     * The first mapping whose destination is "product" wins. Null when the mapping list is null,
     * empty or has no such entry.
     */
    private Object getProductId(IntegrationSyncRule integrationSyncRule, JSONObject deviceObj, String destinationModuleName) throws Exception {
        List<IntegrationFieldMapping> fieldMappingList = integrationSyncRule.getFieldMappingList();
        Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        if (fieldMappingList != null && !fieldMappingList.isEmpty()) {
            Field destinationField = EntityFields.getFieldByName(Entity.getByName(destinationModuleName), "product");
            Object sourceValue = null;
            for (IntegrationFieldMapping fieldMapping : fieldMappingList) {
                if ("product".equals(fieldMapping.getDestinationField())) {
                    sourceValue = getSourceFieldValue(deviceObj, fieldMapping.getSourceField(), 0, destinationField, integrationSyncRule.canAddReferEntity(), systemUserId, integrationSyncRule.getSourceModuleID());
                    return sourceValue;
                }
            }
        }
        return null;
    }

    /**
     * Removes only the association row that matches both the instance and the entity.
     */
    public void deleteLink(Long instanceId, Long entityId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, 0).and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), entityId, 0)));
    }

    /**
     * Repoints the link for this instance from currentEntityId to newEntityId. Rows for other
     * entities are left as they are.
     */
    public void updateLink(Long instanceId, Long currentEntityId, Long newEntityId) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("IntegrationEntityInstanceAssociation");
        updateQuery.setUpdateColumn("ENTITY_ID", newEntityId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, 0).and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), currentEntityId, 0)));
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Matches on this service's instance column and action ID column. Only the first matching row
     * is used, and null is returned when there is no row.
     */
    private HashMap<String, Long> getLinkedDevice(Long deviceID, Long serviceID) throws Exception {
        HashMap<String, Long> toReturnMap = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"));

        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", serviceColumnMap.get(serviceName).getString("type_column")));

        Long serviceActionID = getServiceActionId(serviceID);
        Criteria cri = null;
        if (serviceColumnMap.containsKey(serviceName)) {
            String instanceColumn = serviceColumnMap.get(serviceName).getString("instance_column");
            String actionIDColumn = serviceColumnMap.get(serviceName).getString("ACTION_ID_COLUMN");
            cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", instanceColumn), deviceID, 0);
            cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", actionIDColumn), serviceActionID, 0));

            sql.setCriteria(cri);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);

            if (dObj != null && dObj.containsTable("IntegrationEntityInstanceAssociation")) {
                toReturnMap = new HashMap<>();
                Row row = dObj.getFirstRow("IntegrationEntityInstanceAssociation");
                Long instanceId = (Long) row.getLong("INSTANCE_ID");
                Long entityId = (Long) row.getLong("ENTITY_ID");
                Long deviceType = (Long) row.getLong(serviceColumnMap.get(serviceName).getString("type_column"));

                // A row missing any of the three ids counts as not linked, rather than returning a
                // partly filled map.
                if (instanceId == null || entityId == null || deviceType == null) {
                    return null;
                }
                toReturnMap.put("instance_id", instanceId);
                toReturnMap.put("entity_id", entityId);
                toReturnMap.put("device_type", deviceType);
            }
            return toReturnMap;
        }
        throw new SDPAPIException("Unknown Service", 4001);
    }

    /**
     * True when a row for this instance and entity also has a value in the instance column of any
     * service other than the current one.
     */
    private boolean isMappedToOtherThanCurrentService(Long instanceId, Long entityId, Long serviceId) throws Exception {
        String currentServiceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));

        Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, 0);
        criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), entityId, 0));

        Criteria instanceCriteria = null;
        for (String serviceName : serviceColumnMap.keySet()) {
            if (!currentServiceName.equals(serviceName)) {
                String instanceColumn = serviceColumnMap.get(serviceName).getString("instance_column");
                instanceCriteria = SDPAPIUtil.mergeCriteria(instanceCriteria, new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", instanceColumn), null, 1), false);
            }
        }
        criteria = SDPAPIUtil.mergeCriteria(criteria, instanceCriteria);

        selectQuery.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);
        return !dObj.isEmpty();
    }

    /**
     * to_be_deleted may be a single object or an array. The single form always reports 2000 on
     * success, while the array form copies status_code from each response. A missing id is read as
     * 0 by optLong.
     */
    private List<HashMap<String, Object>> handleDelete(JSONObject inputData, Long serviceId) throws Exception {
        Long deviceId = null;
        if (inputData.optJSONObject("to_be_deleted") != null) {
            deviceId = inputData.optJSONObject("to_be_deleted").optLong("id");
            JSONObject response = deleteInstance(deviceId, serviceId);
            if (response != null) {
                // The device mapping is removed only after deleteInstance returned a response, so
                // an unlinked device keeps it.
                deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code", 2000L);
                toReturnMap.put("sdp_device_id", response.getLong("id"));
                toReturnMap.put("response", response);
                toReturnMap.put("id", deviceId);
                return Arrays.asList(toReturnMap);
            } else {
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                toReturnMap.put("id", deviceId);
                return Arrays.asList(toReturnMap);
            }
        } else {
            JSONArray array = inputData.optJSONArray("to_be_deleted");
            List<HashMap<String, Object>> toReturnList = new ArrayList<>();
            for (Object obj : array) {
                deviceId = ((JSONObject) obj).optLong("id");
                JSONObject response = deleteInstance(deviceId, serviceId);
                if (response != null) {
                    deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", response.getLong("status_code"));
                    toReturnMap.put("sdp_device_id", response.getLong("id"));
                    toReturnMap.put("id", deviceId);
                    toReturnMap.put("response", response);
                    toReturnList.add(toReturnMap);
                } else {
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id", deviceId);
                    toReturnList.add(toReturnMap);
                }
            }
            return toReturnList;
        }
    }

    /**
     * Returns null when the device has no link, and the caller then reports it as not available.
     * If another service also maps the same instance, the record is kept and only the link and
     * state are handled.
     */
    private JSONObject deleteInstance(Long deviceId, Long serviceId) throws Exception {
        HashMap<String, Long> linkedDevice = getLinkedDevice(deviceId, serviceId);
        if (linkedDevice != null) {
            Long instanceId = linkedDevice.get("instance_id");
            Long entityId = linkedDevice.get("entity_id");
            if (isMappedToOtherThanCurrentService(instanceId, entityId, serviceId)) {
                return handleDelinkAndStateUpdate(deviceId, serviceId);
            }
            String entityName = SDModuleUtil.getEntityName(entityId);
            HashMap transientMap = new HashMap();
            transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceId));
            // The GET runs before the DELETE because the record cannot be fetched once it is gone.
            // Its result is what the caller receives.
            JSONObject deleteResponse = invokeAPICall(Entity.getByName(entityName), null, EntityOperation.GET, instanceId, false, serviceId);
            invokeAPICall(Entity.getByName(entityName), null, EntityOperation.DELETE, instanceId, false, serviceId);
            return deleteResponse;
        }
        return null;
    }

    /**
     * A GET takes the device type from list_info.filter_by.id and returns null when no service can
     * be resolved. Other operations take both values from the sync rule bean being saved.
     */
    public Criteria getDestinationModuleCriteriaForSyncRule(APIRequest apiRequest) throws Exception {
        Long deviceTypeId = null;
        Long serviceID = null;
        if (apiRequest.operation == EntityOperation.GET) {
            deviceTypeId = getFilterID(apiRequest);
            serviceID = getServiceIDFromAPIRequest(apiRequest);
            if (serviceID == null) {
                return null;
            }
        } else {
            IntegrationSyncRule syncRule = (IntegrationSyncRule) apiRequest.inputData.getCurrentBeanObject();
            deviceTypeId = syncRule.getSourceModuleID();
            serviceID = getServiceID(deviceTypeId);
        }

        // Fetching All CI and ASSET module based on serviceID
        Criteria criteria = getModuleCriteria(serviceID);

        // Excluding destination modules already used by a configured sync rule
        ArrayList<Long> destinationModuleIDs = getAssociatedDestinationModuleIDs(deviceTypeId);
        if (destinationModuleIDs.size() != 0) {
            return criteria.and(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), destinationModuleIDs.toArray(), 9));
        } else {
            return criteria;
        }
    }

    /**
     * Null when there is no input or filter_by has no id. list_info itself must be present,
     * because getJSONObject throws when the key is missing.
     */
    public Long getFilterID(APIRequest apiRequest) throws Exception {
        if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
            JSONObject inputJSON = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
            if (inputJSON.has("filter_by") && inputJSON.getJSONObject("filter_by").has("id")) {
                return inputJSON.getJSONObject("filter_by").getLong("id");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Disabled rules are counted too, so a destination stays excluded while any rule for this
     * source points at it.
     */
    public ArrayList<Long> getAssociatedDestinationModuleIDs(Long deviceTypeId) throws Exception {
        ArrayList<Long> toReturnIDs = new ArrayList<>();

        HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
        for (Long dataSyncId : syncRulesData.keySet()) {
            HashMap<String, Long> syncRule = syncRulesData.get(dataSyncId);
            if (syncRule.get("source_module").equals(deviceTypeId)) {
                toReturnIDs.add(syncRule.get("destination_module"));
            }
        }
        return toReturnIDs;
    }

    /**
     * The map comes from the cache when present. Otherwise it is built from IntegrationDataSync
     * and cached under that table's name.
     */
    public HashMap<Long, HashMap<String, Long>> getAllSyncRuleData() throws Exception {
        HashMap<Long, HashMap<String, Long>> syncRuleData = (HashMap<Long, HashMap<String, Long>>) CacheUtil.getFromCache("INTEGRATION_SYNC_RULE_DATA");
        if (syncRuleData == null) {
            syncRuleData = new HashMap<>();

            SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationDataSync"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "DATASYNC_ID"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "DESTINATION_ENTITY_ID"));
            sql.addSelectColumn(Column.getColumn("IntegrationDataSync", "IS_ENABLED"));
            DataObject syncDO = DataAccessUtil.getInstance().get(sql);

            Iterator iterator = syncDO.getRows("IntegrationDataSync");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long sourceEntityID = (Long) row.getLong("SOURCE_ENTITY_ID");
                Long destinationEntityID = (Long) row.getLong("DESTINATION_ENTITY_ID");
                Long dataSyncId = (Long) row.getLong("DATASYNC_ID");
                Boolean isEnabled = (Boolean) row.getBoolean("IS_ENABLED");

                HashMap<String, Long> syncRule = new HashMap<>();
                syncRule.put("source_module", sourceEntityID);
                syncRule.put("destination_module", destinationEntityID);
                // Stored as 1 or 0 so the flag fits the Long-typed rule map.
                syncRule.put("is_enabled", isEnabled ? 1L : 0L);
                syncRuleData.put(dataSyncId, syncRule);
            }

            ArrayList<String> tableNames = new ArrayList<>();
            tableNames.add("IntegrationDataSync");
            CacheUtil.addToCache("INTEGRATION_SYNC_RULE_DATA", syncRuleData, tableNames);
        }
        return syncRuleData;
    }

    /**
     * Throws SDPAPIException 4001 when the device type has no row.
     */
    public Long getServiceID(Long deviceTypeId) throws Exception {
        DataObject deviceTypeDO = getDeviceTypeDO();
        Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), deviceTypeId, 0);
        Row row = deviceTypeDO.getRow("IntegrationDeviceType", criteria);
        if (row == null) {
            throw new SDPAPIException("device_type", 4001);
        }

        return (Long) row.getLong("SERVICE_ID");
    }

    /**
     * The category and base entity follow sync_to from the first service configuration. Both stay
     * null when sync_to is neither asset nor cmdb.
     */
    private Criteria getModuleCriteria(Long serviceID) throws Exception {
        HashMap<String, Object> serviceConf = getFirstServiceConf(serviceID);
        Long catId = null;
        Long baseEntityId = null;
        if ("asset".equals(serviceConf.get("sync_to"))) {
            catId = CustomModuleUtil.getCategoryId("asset");
            baseEntityId = SDModuleUtil.getEntityID("asset_asset");
        } else if ("cmdb".equals(serviceConf.get("sync_to"))) {
            catId = CustomModuleUtil.getCategoryId("cmdb");
            baseEntityId = SDModuleUtil.getEntityID("cmdb");
        }

        Criteria moduleCri = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), catId, 0);
        moduleCri = SDPAPIUtil.mergeCriteria(moduleCri, new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), baseEntityId, 1));
        return moduleCri;
    }

}
