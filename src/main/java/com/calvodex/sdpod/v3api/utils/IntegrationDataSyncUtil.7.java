package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {

    /**
     * Holds sync state per thread, keyed by the thread id as a string. initCurrentSyncObject must
     * run on the thread before any setter or getter below, because each of them dereferences that
     * thread's entry directly.
     */
    private JSONObject currentSyncObject = new JSONObject();
    private HashMap<String, JSONObject> serviceColumnMap = null;

    private List<HashMap<String, Object>> removeMappingAndHandleStateChange(JSONObject inputData, Long serviceId) throws Exception {
        Long deviceId = null;
        // single device to delete
        if (inputData.optJSONObject("to_be_deleted") != null) {
            deviceId = inputData.optJSONObject("to_be_deleted").optLong("id");
            JSONObject response = handleDelinkAndStateUpdate(deviceId, serviceId);
            if(response != null) {
                // The id mapping is removed only after the delink succeeded, so a device with no
                // linked instance keeps its mapping.
                deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code", 2000L);
                toReturnMap.put("sdp_device_id", response.getLong("id"));
                toReturnMap.put("id", deviceId);
                toReturnMap.put("response", response);
                toReturnMap.put("message", "Deleted in " + IntegrationUtil.getInstance().getIntegrationServiceName(serviceId) + " but not in " + (ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDesk Plus"));
                return Arrays.asList(toReturnMap);
            }
            else {
                HashMap<String, Object> toReturnMap = new HashMap<>();
                toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                toReturnMap.put("id", deviceId);
                return Arrays.asList(toReturnMap);
            }
        } else {
            // for multiple
            JSONArray array = inputData.optJSONArray("to_be_deleted");
            List<HashMap<String, Object>> toReturnList = new ArrayList<>();
            // An exception from any device stops the loop, and the results collected so far are
            // not returned.
            for(Object obj : array) {
                deviceId = ((JSONObject) obj).optLong("id");
                JSONObject response = handleDelinkAndStateUpdate(deviceId, serviceId);
                if(response != null) {
                    deleteOPMMOIdToDeviceIDMapping(deviceId, serviceId);
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", 2000L);
                    toReturnMap.put("sdp_device_id", response.getLong("id"));
                    toReturnMap.put("id", deviceId);
                    toReturnMap.put("message", "Deleted in " + IntegrationUtil.getInstance().getIntegrationServiceName(serviceId) + " but not in " + (ServiceDeskUtil.getInstance().isAssetBuild() ? "AE" : "SDP"));
                    toReturnMap.put("response", response);
                    toReturnList.add(toReturnMap);
                }
                else {
                    HashMap<String, Object> toReturnMap = new HashMap<>();
                    toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
                    toReturnMap.put("id", deviceId);
                    toReturnList.add(toReturnMap);
                }
            }
            return toReturnList;
        }
    }

    private JSONObject handleDelinkAndStateUpdate(Long deviceId, Long serviceID) throws Exception{
        HashMap<String, Long> linkedDevice = getLinkedDevice(deviceId, serviceID);
        // With no linked device nothing is changed, and the caller reports DEVICE_NOT_AVAILABLE
        // for the device.
        if(linkedDevice == null) {
            return null;
        }
        Long instanceId = linkedDevice.get("instance_id");
        Long entityId = linkedDevice.get("entity_id");
        // When another service still maps this instance, only this service's columns are cleared
        // and the association row is kept. Otherwise the whole association row is deleted.
        if(isMappedToOtherThanCurrentService(instanceId, entityId, serviceID)) {
            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
            UpdateQuery updateQuery = new UpdateQueryImpl("IntegrationEntityInstanceAssociation");
            // serviceColumnMap must already hold an entry for this service name with the
            // instance_column, type_column and ACTION_ID_COLUMN keys, or this line throws.
            updateQuery.setUpdateColumn(serviceColumnMap.get(serviceName).getString("instance_column"), null);
            updateQuery.setUpdateColumn(serviceColumnMap.get(serviceName).getString("type_column"), null);
            updateQuery.setUpdateColumn(serviceColumnMap.get(serviceName).getString("ACTION_ID_COLUMN"), null);
            Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), entityId, 0));
            updateQuery.setCriteria(criteria);
            ResourcesUtil.getInstance().update(updateQuery);
        } else {
            Criteria toDeleteMapping = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, 0);
            toDeleteMapping = toDeleteMapping.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), entityId, 0));
            ResourcesUtil.getInstance().delete(toDeleteMapping);
        }
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        // The deletion is recorded as a sync failure for every sync target, before the state
        // update is attempted.
        addSyncFailedDevice(new JSONObject().put("id", deviceId).put("name", instanceId.toString()), "Deleted in " + serviceName + " product not in SDP", linkedDevice.get("device_type"));
        HashMap<String, Object> serviceConf = getServiceConf(serviceID);
        String syncTo = (String) serviceConf.get("sync_to");
        String entityName = SDModuleUtil.getEntityName(entityId);

        Entity entity = Entity.getByName(entityName);
        // For asset sync, the linked asset is moved to the configured asset_state. For any other
        // target, the instance is only fetched and returned unchanged.
        if(syncTo.equals("asset")) {
            Long assetStateId = (Long) serviceConf.get("asset_state");
            JSONObject stateUpdateData = new JSONObject();
            stateUpdateData.put("state", new JSONObject().put("id", assetStateId));
            EntityBeanObject productTypeUpdate = EntityBeanObject.getNewBeanObject(entity, stateUpdateData);
            JSONObject response = invokeAPICall(entity, productTypeUpdate, EntityOperation.UPDATE, instanceId, true, serviceID);
            if(response == null) {
                // The message is read and then cleared before throwing, so a later call on this
                // thread does not pick up a stale error. The device is also recorded as failed
                // with that same message.
                String currentErrorMsg = getErrorMsg();
                setErrorMsg(null);
                addSyncFailedDevice(new JSONObject().put("id", deviceId).put("name", instanceId.toString()), currentErrorMsg, linkedDevice.get("device_type"));
                throw new SDPAPIException(currentErrorMsg, 4004);
            }
            return response;
        } else {
            return invokeAPICall(entity, null, EntityOperation.GET, instanceId, true, serviceID);
        }
    }

    public String getPreviousCategoryConf(Long serviceId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDataSync"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationDataSync", "DATASYNC_ID"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationDataSync", "DESTINATION_ENTITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));
        Join join = new Join("IntegrationDataSync", "IntegrationDeviceType", new String[]{"SOURCE_ENTITY_ID"}, new String[]{"TYPE_ID"}, 1);
        Join entityDefJoin = new Join("IntegrationDataSync", "EntityDefinition", new String[]{"DESTINATION_ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
        Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, 0);
        selectQuery.addJoin(join);
        selectQuery.addJoin(entityDefJoin);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        if (dataObject.isEmpty()) {
            return null;
        }
        // Only the first matching rule's destination entity decides the previous category.
        Row row = dataObject.getFirstRow("IntegrationDataSync");
        Long destinationEntityId = row.getLong("DESTINATION_ENTITY_ID");
        return SDModuleUtil.getModuleDetails(destinationEntityId).getCategoryName();
    }

    public void validateSyncTo(String syncTo, String serviceName) throws Exception {
        // A disabled target module is rejected with 7001 before any stored configuration is
        // touched.
        if (("cmdb").equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
            throw new SDPAPIException(7001);
        } else if (("asset").equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            throw new SDPAPIException(7001);
        } else {
            Long serviceId = IntegrationUtil.getInstance().getServiceID(serviceName);
            String previousCategory = getPreviousCategoryConf(serviceId);
            // Changing the sync target deletes every device type of the service. The stored
            // category name is compared with syncTo exactly as it is, so both must use the same
            // spelling.
            if ((previousCategory != null) && (!previousCategory.equals(syncTo))) {
                deleteAllDeviceTypes(serviceId);
            }
        }
    }

    private void deleteAllDeviceTypes(Long serviceId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationDeviceType"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        if (dataObject.isEmpty()) {
            return;
        }
        ArrayList<Long> deviceTypeIds = new ArrayList<>();
        Iterator itr = dataObject.getRows("IntegrationDeviceType");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long deviceTypeId = row.getLong("TYPE_ID");
            deviceTypeIds.add(deviceTypeId);
        }
        int size = deviceTypeIds.size();
        int limit = 100;
        // delete in batches of at most 'limit' device types
        for (int count = 0; count < size; count = (count + limit < size)? count + limit: size) {
            List<Long> subList = deviceTypeIds.subList(count, (count + limit < size)? count + limit: size);
            APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("integration_device_type", subList.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, null, false);
            // The first failed batch stops the loop, and batches already deleted stay deleted.
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                throw new SDPAPIException(4004, "Exception while deleting previous synced devicetypes");
            }
        }
    }

    public void deleteIntegrationRuleFailureForDevice(Long deviceId, Long deviceTypeID) throws Exception{
        Long serviceId = getServiceID(deviceTypeID);
        DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("IntegrationSyncFailureInfo"));
        deleteQuery.addJoin(
                new Join("IntegrationSyncFailureInfo", "IntegrationDeviceType", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 1));
        Criteria criteria = new Criteria(Column.getColumn("IntegrationSyncFailureInfo", "DEVICE_ID"), deviceId, 0);
        // Only failures under the device type's service are removed. Failures for the same device
        // id under other services remain.
        criteria = criteria.and(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, 0));
        deleteQuery.setCriteria(criteria);
        DeleteUtil.executeDelete(deleteQuery);
    }

    public void initCurrentSyncObject() throws Exception {
        // This replaces any existing entry for the thread, so a second call discards values set
        // earlier in the same sync.
        currentSyncObject.put(String.valueOf(Thread.currentThread().getId()),new JSONObject());
    }

    public void resetCurrentSyncObject(){
        // Call this when the sync on the thread ends. A pooled or reused thread id would otherwise
        // see the previous sync's values.
        currentSyncObject.remove(String.valueOf(Thread.currentThread().getId()));
    }

    public void setProbName(String probNameAttr){
        currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("Prob-Name", probNameAttr);
    }

    public String getProbName(){
        // This uses getString, so it throws if the name was never set, unlike the getters below
        // that return null.
        return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("Prob-Name");
    }

    public void setServiceURL(String serviceURLAttr){
        currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("url", serviceURLAttr);
    }

    public String getServiceURL(){
        // This throws if the URL was never set for this thread.
        return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("url");
    }

    public void setErrorMsg(String errorMsg){
        currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("error_msg", errorMsg);
    }

    public String getErrorMsg(){
        if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("error_msg")) return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("error_msg");
        else return null;
    }

    public void setSDPDeviceID(Long sdpDeviceID){
        currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("sdp_device_id", sdpDeviceID);
    }

    public Long getSDPDeviceID(){
        if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("sdp_device_id")) return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getLong("sdp_device_id");
        else return null;
    }

    public void setSDPBean(EntityBeanObject sdpBean){
        currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("sdp_bean", sdpBean);
    }

    public EntityBeanObject getSDPBean(){
        if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("sdp_bean")) return (EntityBeanObject) currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).get("sdp_bean");
        else return null;
    }

    public void setStatusCode(Long statusCode){
        currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("status_code", statusCode);
    }

    public Long getStatusCode(){
        if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("status_code")) return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getLong("status_code");
        else return null;
    }

    public void setOPMEdition(String opmEdition){
        currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).put("opm_edition", opmEdition);
    }

    public String getOPMEdition(){
        if(currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).has("opm_edition")) return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId())).getString("opm_edition");
        else return null;
    }

    public Long getServiceActionId(Long serviceId) throws Exception {
        HashMap<String , Object> serviceConf = getServiceConf(serviceId);
        return (Long) serviceConf.get("ACTION_ID");
    }

    public Long getSourceDeviceTypeIDForSyncRule(Long dataSyncID) throws Exception {
        HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
        // This returns null when no sync rule has this id.
        return syncRulesData.containsKey(dataSyncID) ? syncRulesData.get(dataSyncID).get("source_module") : null;
    }

    public Long getServiceIDFromAPIRequest(APIRequest apiRequest) throws Exception {
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        // isNull is true both for a missing key and for an explicit JSON null, and in both cases
        // the method returns null.
        if(!inputData.isNull("service")) {
            JSONObject serviceObj = inputData.getJSONObject("service");
            return serviceObj.getLong("id");
        }
        return null;
    }

    public boolean isAuthorizedForService(Long serviceID) throws Exception {
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        HashMap<String, Object> serviceConf = IntegrationDataSyncUtil.getInstance().getFirstServiceConf(serviceID);
        // A service with no configuration is never authorized.
        if(serviceConf == null) {
            return false;
        }
        // Only these two named services can be authorized. Every other service name returns false.
        if("Applications Manager".equals(serviceName)) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
        }
        if("OpManager".equals(serviceName)){
            return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
        }
        return false;
    }


    public Criteria getSourceModuleCriteriaForSyncRule(APIRequest apiRequest) throws Exception {
        if(apiRequest.operation == EntityOperation.GET) {
            Long serviceID = getServiceIDFromAPIRequest( apiRequest );
            // If the request carries no service, the criteria compare SERVICE_ID with null.
            return new Criteria( Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, 0);
        }
        return null;
    }

    public Long addRelationshipTypeAndGetId(String typeName, String inverseTypeName) throws Exception {
        JSONObject inputData = new JSONObject().put("name",typeName).put("inverse_name",inverseTypeName);
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("association_type",null, inputData,ServiceDeskUtil.getInstance().getSystemUser(),false, false, false, false,null, false, false);

        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
            // This returns null when the add call fails.
            return response.optJSONObject("association_type").getLong("id");
        } else {
            return null;
        }
    }

    private void validateAndPreprocessInputData(JSONObject inputData, Long serviceID) throws Exception {
        // The input is rewritten in place, replacing external ids with internal device ids.
        // to_be_deleted takes priority over source_device, and device_info is required when
        // neither key is present.
        if(inputData.has("to_be_deleted")) {
            // to_be_deleted is read as a single object here.
            String moID = inputData.optJSONObject("to_be_deleted").get("id").toString();
            Long deviceId = getOrPopulateDeviceID(moID, serviceID);
            inputData.getJSONObject("to_be_deleted").put("id", deviceId);
        } else if(inputData.has("source_device")) {
            if(inputData.optJSONObject("source_device").has("id")) {
                String moID = inputData.getJSONObject("source_device").getString("id");
                // "*" stands for all devices
                if("*".equals(moID)) {
                    inputData.getJSONObject("source_device").put("id", -1L);
                } else {
                    Long deviceId = getOrPopulateDeviceID(moID, serviceID);
                    inputData.getJSONObject("source_device").put("id", deviceId);
                }
            }
            // destination_device must be present whenever source_device is, since optJSONObject
            // returns null for a missing key.
            if(inputData.optJSONObject("destination_device").has("id")) {
                String moID = inputData.getJSONObject("destination_device").getString("id");
                if("*".equals(moID)) {
                    inputData.getJSONObject("destination_device").put("id", -1L);
                } else {
                    Long deviceId = getOrPopulateDeviceID(moID, serviceID);
                    inputData.getJSONObject("destination_device").put("id", deviceId);
                }
            }
        } else {
            String moID = inputData.getJSONObject("device_info").get("id").toString();
            Long deviceId = getOrPopulateDeviceID(moID, serviceID);
            inputData.getJSONObject("device_info").put("id", deviceId);
        }
    }

    private Long getOrPopulateDeviceID(String moID, Long serviceID) throws Exception{
        // For every service except OpManager, the id must already be numeric and is used as the
        // device id directly.
        if(!serviceID.equals(IntegrationUtil.getInstance().getServiceID("OpManager"))) {
            try {
                Long.parseLong(moID);
            }
            catch(NumberFormatException e) {
                // The error names device_info whichever field held the bad id.
                throw new SDPAPIException("device_info" , 4001 );
            }
            return Long.parseLong(moID);
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OPMMOIdToDeviceIdMapping"));
        selectQuery.addSelectColumn(Column.getColumn("OPMMOIdToDeviceIdMapping", "DEVICE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("OPMMOIdToDeviceIdMapping", "MOID"), moID, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        // An unseen MOID gets a new mapping row, so repeated calls with the same MOID return the
        // same device id.
        if (dataObject.isEmpty()) {
            Long deviceId = populateDeviceIDForOPM(moID);
            return deviceId;
        }
        Row row = dataObject.getFirstRow("OPMMOIdToDeviceIdMapping");
        return row.getLong("DEVICE_ID");
    }

    private Long populateDeviceIDForOPM(String moID) throws Exception{
        Row row = new Row("OPMMOIdToDeviceIdMapping");
        row.set("MOID", moID);
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataObject dataObject1 = ResourcesUtil.getInstance().add(dataObject);
        // DEVICE_ID is not set on the new row. It is read back from the row returned by add.
        return dataObject1.getFirstRow("OPMMOIdToDeviceIdMapping").getLong("DEVICE_ID");
    }

}
