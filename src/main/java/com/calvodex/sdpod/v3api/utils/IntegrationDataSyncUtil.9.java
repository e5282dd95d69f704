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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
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
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {

    private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");

    private HashMap<String, JSONObject> serviceColumnMap = null;

    public static final List<String> OPM_CENTRAL_SERVER_EDITIONS = Arrays.asList("OPMCentral", "OPMPlusCentral", "OPMMSPCentral");

    private void handleVMRelationship(Long sourceCIID, Long destinationCIID, String relationshipType, Long serviceId) throws Exception {

        try {
            Set<String> allowedKeys = new HashSet<>(Arrays.asList("ip_address", "virtual_machine", "vm_name", "cpu_configured",
                    "cpu_limit", "cpu_limit_percentage", "cpu_reservation", "cpu_reservation_percentage", "cpu_sharelevel",
                    "cpu_shares", "memory_configured", "memory_limit", "memory_reservation", "memory_sharelevel", "memory_shares", "id"));

            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);

            HashMap transientMap = new HashMap();
            transientMap.put("fromIntegrationRule", "true");
            transientMap.put("data_from", serviceName);

            // The map and service name above are built before this check, so any other
            // relationship type returns here without changes. Only "Virtualizes" and "Virtualized
            // by" reach the host update.
            if (!"Virtualizes".equals(relationshipType) && !"Virtualized by".equals(relationshipType)) {
                return;
            }

            // After this swap the source CI is always the VM host and the destination is the VM.
            // For "Virtualized by" the caller passes them the other way round.
            if ("Virtualized by".equals(relationshipType)) {
                Long temp = sourceCIID;
                sourceCIID = destinationCIID;
                destinationCIID = temp;
            }

            Long vmHostId = CMDBApiUtil.getInstance().getAssetIDForCIID(sourceCIID);
            Long vmId = CMDBApiUtil.getInstance().getAssetIDForCIID(destinationCIID);

            if (vmHostId == null || vmId == null) {
                LOGGER.log(Level.INFO, "VM Host or VM not found for sourceCIID = " + sourceCIID + " and destinationCIID = " + destinationCIID);
                return;
            }

            LOGGER.log(Level.INFO, "Handling VM relationship for hostId = " + vmHostId + " and vmid = " + vmId);

            Long productTypeID = AssetDOUtil.getInstance().getEntityID(vmHostId);
            SDModule moduleDetail = SDModuleUtil.getModuleDetails(productTypeID);

            APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(moduleDetail.getName(), vmHostId, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, transientMap);

            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONObject assetObject = (JSONObject) apiRequest.result.er.getData();
                JSONObject updateData = new JSONObject();
                JSONArray virtualMachines = new JSONArray();

                // If the host has no vm_platform, the update sends only the new VM and sets the
                // platform to "Others". Any VMs already listed on the host are not copied into
                // this payload.
                if (!assetObject.has("vm_platform") || assetObject.isNull("vm_platform")) {
                    virtualMachines.put(new JSONObject().put("virtual_machine", new JSONObject().put("id", vmId)));
                    updateData.put("virtual_machines", virtualMachines);
                    updateData.put("vm_platform", new JSONObject().put("name", "Others"));
                } else {
                    if (assetObject.has("virtual_machines") && !assetObject.isNull("virtual_machines")) {
                        JSONArray existingVms = assetObject.getJSONArray("virtual_machines");

                        for (int i = 0; i < existingVms.length(); i++) {
                            JSONObject vmObject = existingVms.getJSONObject(i);
                            JSONObject modifiedVMObject = new JSONObject();

                            // Each existing VM entry is rebuilt from allowedKeys only, so other
                            // fields the GET returns are dropped from the update payload. Nested
                            // objects are cut down before they are copied: virtual_machine keeps
                            // only its id, and memory_reservation keeps only value and unit.
                            for (String key : vmObject.keySet()) {
                                if (allowedKeys.contains(key)) {
                                    if ("virtual_machine".equals(key)) {
                                        JSONObject existingVMData = vmObject.optJSONObject(key);
                                        if (existingVMData != null && !existingVMData.isEmpty()) {
                                            Long vmIdFromExistingData = existingVMData.getLong("id");
                                            // vmObject is rewritten in place before the put below,
                                            // so modifiedVMObject receives the reduced form, not
                                            // the full object from the GET.
                                            vmObject.put(key, new JSONObject().put("id", vmIdFromExistingData));

                                            // If the VM is already linked, the method returns
                                            // before any update call, so repeated syncs of the
                                            // same link leave the host unchanged.
                                            if (vmIdFromExistingData.equals(vmId)) {
                                                LOGGER.log(Level.INFO, "VM already associated with VM Host");
                                                return;
                                            }
                                        }
                                    } else if ("memory_reservation".equals(key)) {
                                        JSONObject memoryData = vmObject.optJSONObject(key);
                                        if (memoryData != null && !memoryData.isEmpty()) {
                                            vmObject.put(key, new JSONObject().put("value", memoryData.getLong("value")).put("unit", memoryData.getString("unit")));
                                        }
                                    }

                                    modifiedVMObject.put(key, vmObject.get(key));
                                }
                            }

                            virtualMachines.put(modifiedVMObject);
                        }
                    }

                    // The new VM is appended after the filtered existing entries, so the update
                    // sends the full list and not just the addition.
                    virtualMachines.put(new JSONObject().put("virtual_machine", new JSONObject().put("id", vmId)));
                    updateData.put("virtual_machines", virtualMachines);
                }

                updateInputForAssetHistory(updateData, transientMap, serviceName);

                APIRequest updateApi = SDPAPIUtil.invokeUpdateAPI(moduleDetail.getName(), vmHostId, null, updateData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, transientMap, false, true);

                if (SDPAPIUtil.isAPICallSuccessfull(updateApi)) {
                    LOGGER.log(Level.INFO, "VM relationship handled successfully for hostId = " + vmHostId + " and vmid = " + vmId);
                } else {
                    LOGGER.log(Level.INFO, "Error occured while updating vm host details ->" + updateApi.er.getResultJSON(EntityOperation.UPDATE).toString());
                }
            } else {
                LOGGER.log(Level.INFO, "Error occured while fetching vm host details ->" + apiRequest.er.getResultJSON(EntityOperation.GET).toString());
            }
        } catch (Exception e) {
            getInstance().printStackTrace(e);
            LOGGER.log(Level.SEVERE, "Exception while handling VM relationship", e);
        }
    }

    /**
     * serviceColumnMap must hold an entry for this service's name. It supplies which association
     * columns identify the instance and type, and these differ per service. The result is true
     * when at least one association row matches.
     */
    private boolean checkIfCILinkedWithOtherDevice(Long ciid, Long ciTypeID, Long serviceID) throws Exception {
        String instanceColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("instance_column");
        String typeColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("type_column");

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));

        Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), ciid, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), ciTypeID, 0));
        // The instance and type columns are compared with null, so the result depends on those
        // service-specific columns and not only on the CI and type ids.
        criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", instanceColumn), null, 1));
        criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", typeColumn), null, 1));

        selectQuery.setCriteria(criteria);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

        return !dataObject.isEmpty();
    }

    /**
     * Builds a rule that matches the source and destination by equal "name". Returns null if the
     * add API fails.
     */
    private IntegrationSyncRule getDefaultConfigurationForCustomTypes(IntegrationDeviceType deviceType) throws Exception {
        JSONObject inputData = new JSONObject();
        JSONObject defaultIdentifierRule = new JSONObject();

        defaultIdentifierRule.put("source_field", "name");
        defaultIdentifierRule.put("destination_field", "name");
        defaultIdentifierRule.put("condition", "is");
        defaultIdentifierRule.put("logical_operator", "and");

        inputData.put("destination_module", new JSONObject().put("name", deviceType.getName()));
        inputData.put("identifier_rule", new JSONArray().put(defaultIdentifierRule));

        // checkIfDestinationModuleExists may return a different object. source_module is set
        // afterwards so it is always on the object that gets sent.
        inputData = checkIfDestinationModuleExists(inputData, deviceType);
        inputData.put("source_module", new JSONObject().put("id", deviceType.getId()));

        LOGGER.log(Level.INFO, "Adding default sync rule for device type : " + deviceType.getName());

        APIRequest apiRequest =  SDPAPIUtil.invokeAddAPI("integration_sync_rule", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(),false,false,false,false,null,false,false);

        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            JSONObject resultJSON =  apiRequest.result.getResultJSON(EntityOperation.ADD);
            return (IntegrationSyncRule) resultJSON.getJSONObject("integration_sync_rule");
        }

        LOGGER.log(Level.INFO, "Failed to add default sync rule for " + deviceType.getName());
        LOGGER.log(Level.INFO, "Error : " + apiRequest.result.getResultJSON(EntityOperation.ADD).toString());
        return null;
    }

    /**
     * Only "Applications Manager" maps to apm_integration. Every other service name, including
     * null, is recorded as opm_integration. Any request_attributes already in transientMap are
     * replaced.
     */
    private void updateInputForAssetHistory(JSONObject inputData, HashMap transientMap, String serviceName) throws Exception {
        String operationSource = "Applications Manager".equals(serviceName) ? "apm_integration" : "opm_integration";
        inputData.put("history_description", "Operation done via " + serviceName);
        inputData.put("operation_triggered_by", new JSONObject().put("name", operationSource));
        JSONObject transientObj = new JSONObject();
        transientObj.put("from", "INTEGRATION");
        transientObj.put("skip_validation", new JSONArray().put("mandatory"));
        transientMap.put("request_attributes", transientObj);
    }

    /**
     * A null or unlisted edition is treated as not central.
     */
    public boolean isOPMCentralServer() throws Exception {
        String opmEdition = getOPMEdition();
        if(opmEdition!=null&&OPM_CENTRAL_SERVER_EDITIONS.contains(opmEdition))
        {
          return true;
        }
        return false;
    }

    /**
     * Returns the first action whose opm_edition is a central edition. Otherwise it falls back to
     * the first action. With no actions, both url and authtoken are null.
     */
    public Map<String, String> getOPMCentralServerURLAndToken() throws Exception {
        Long serviceID = com.calvodex.sdpod.v3api.integrations.IntegrationUtil.getInstance().getServiceID("OpManager");
        JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);

        JSONArray actions = serviceData.getJSONArray("actions");

        IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);

        String firstUrl = null;
        String firstAuthToken = null;

        for (Object action : actions) {
            JSONObject actionObj = (JSONObject) action;

            JSONObject requestConf = actionObj.getJSONObject("request_configs").getJSONObject("request_params");

            String url = requestConf.getString("url");

            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf("/"));
            }

            String authToken = actionObj.optJSONObject("request_configs").optJSONObject("auth_details").optString("accesstoken");

            if (firstUrl == null) {
                firstUrl = url;
                firstAuthToken = authToken;
            }

            String opmEdition = requestConf.optString("opm_edition");

            if (!opmEdition.isEmpty() && OPM_CENTRAL_SERVER_EDITIONS.contains(opmEdition)) {
                Map<String, String> result = new HashMap<>();
                result.put("url", url);
                result.put("authtoken", authToken);
                return result;
            }
        }

        Map<String, String> result = new HashMap<>();
        result.put("url", firstUrl);
        result.put("authtoken", firstAuthToken);
        return result;

    }

    /**
     * Only the first action's url is returned, unchanged. The result is null when the service has
     * no actions.
     */
    public String getUrlForService(String serviceName) throws Exception {
        Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(serviceName);
        JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
        JSONArray actions = serviceData.getJSONArray("actions");

        for (Object action : actions) {
            JSONObject actionObj = (JSONObject) action;
            JSONObject requestConf = actionObj.getJSONObject("request_configs").getJSONObject("request_params");
            return requestConf.getString("url");
        }
        return null;
    }


    /**
     * If several rows map the same device id, the first row's MOID is used. Returns null when no
     * mapping exists.
     */
    private String getMOIDforDeviceId(Long deviceId) throws Exception{

        Criteria criteria = new Criteria(Column.getColumn("OPMMOIdToDeviceIdMapping", "DEVICE_ID"), deviceId, 0);

        DataObject dataObject = DataAccessUtil.getInstance().get("OPMMOIdToDeviceIdMapping", criteria);

        if (!dataObject.isEmpty()) {
            return dataObject.getFirstRow("OPMMOIdToDeviceIdMapping").getString("MOID");
        }

        return null;
    }

    /**
     * Records the device under UNKNOWN_ERROR. Any exception, such as missing meta_info or
     * device_info, is logged and not rethrown.
     */
    public void addUnknowFailureInfo(JSONObject inputData, Long serviceID) {

        try {
            String deviceTypeName = inputData.getJSONObject("meta_info").getString("device_type");

            Long deviceTypeID = getInstance().getDeviceTypeID(deviceTypeName, serviceID);

            getInstance().addSyncFailedDevice(inputData.getJSONObject("device_info"), IntegrationSyncRuleConstants.UNKNOWN_ERROR, deviceTypeID);
        } catch (Exception e) {
            getInstance().printStackTrace(e);
            LOGGER.log(Level.INFO, "Error while adding failure message.", e.getMessage());
        }
    }

    /**
     * This method and updateSyncInProgress are each synchronized on this instance. A caller that
     * checks here and then updates later does not hold the lock between the two calls. If the
     * service has no row, the result is false.
     */
    public synchronized  boolean isSyncInProgressForService(Long serviceId) throws Exception{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceSyncProgress"));

        selectQuery.addSelectColumn(Column.getColumn("ServiceSyncProgress", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("ServiceSyncProgress", "SERVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ServiceSyncProgress", "IS_SYNC_IN_PROGRESS"));

        Criteria isSyncInProgressCriteria = new Criteria(Column.getColumn("ServiceSyncProgress", "SERVICE_ID"), serviceId, 0);

        selectQuery.setCriteria(isSyncInProgressCriteria);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

        if(!dataObject.isEmpty()){
            Row row = dataObject.getFirstRow("ServiceSyncProgress");

            return row.getBoolean("IS_SYNC_IN_PROGRESS");
        }

        return false;
    }

    public synchronized void updateSyncInProgress(Long serviceId, boolean inProgress, Long startTime, Long endTime, Long initiatedBy) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceSyncProgress"));

        selectQuery.addSelectColumn(Column.getColumn("ServiceSyncProgress", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("ServiceSyncProgress", "SERVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ServiceSyncProgress", "IS_SYNC_IN_PROGRESS"));

        Criteria isSyncInProgressCriteria = new Criteria(Column.getColumn("ServiceSyncProgress", "SERVICE_ID"), serviceId, 0);

        selectQuery.setCriteria(isSyncInProgressCriteria);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

        // Only the first call for a service inserts a row, with start time, end time and
        // initiator. Later calls change only IS_SYNC_IN_PROGRESS and leave those other columns as
        // they were.
        if (dataObject.isEmpty()) {

            Row row = new Row("ServiceSyncProgress");
            row.set("SERVICE_ID", serviceId);
            row.set("IS_SYNC_IN_PROGRESS", inProgress);
            row.set("SYNC_START_TIME", startTime);
            row.set("SYNC_END_TIME", endTime);
            row.set("INITIATED_BY", initiatedBy);

            dataObject.addRow(row);
            ResourcesUtil.getInstance().add(dataObject);
        } else {
            UpdateQuery updateQuery = new UpdateQueryImpl("ServiceSyncProgress");
            updateQuery.setUpdateColumn("IS_SYNC_IN_PROGRESS", inProgress);

            updateQuery.setCriteria(new Criteria(Column.getColumn("ServiceSyncProgress", "SERVICE_ID"), serviceId, 0));

            DataAccessUtil.getInstance().update(updateQuery);
        }
    }

    public APIResult handleSyncNowOperation(APIRequest apiRequest, Long serviceId) throws Exception {
        Long[] ids = apiRequest.inputData.getEntityIDs();

        boolean isSyncInProgress =  isSyncInProgressForService(serviceId);

        EntityOrRelationshipResponse tempER =  new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        EntityMessages em = new EntityMessages();
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        Long ruleId = null;
        if (inputData != null) {

            // A missing sync_now object or rule_id gives 0, which means "no rule". It is rejected
            // only when no entity ids are sent either.
            ruleId = inputData.optJSONObject("sync_now", new JSONObject()).optLong("rule_id", 0L);

            if (ruleId == 0 && (ids == null || ids.length == 0)) {
                // This case is reported as a success message, not a failure, even though nothing
                // is queued.
                em.addLocalizedSuccessMessage("Sync rule Id not sent");
                tempER.addMessages(em);
                return new APIResult(tempER);
            }

            HashMap<Long, HashMap<String, Long>> syncRuleData = getAllSyncRuleData();
            if (ruleId != 0 && !syncRuleData.containsKey(ruleId)) {
                em.addFailure(new SDPAPIException("Invalid Sync rule", 4001));
                tempER.addMessages(em);
                return new APIResult(tempER);
            }
        }

        // Rule validation runs before the in-progress check, so a bad rule id is reported even
        // while a sync is running.
        if (isSyncInProgress) {
            em.addLocalizedSuccessMessage("Resync already in progress");
            tempER.addMessages(em);
            return new APIResult(tempER);
        }

        // The job is queued before the failure rows are looked up. Unknown or data-less ids are
        // reported in the response but do not stop the job. When inputData is null, ruleId stays
        // null and is passed on as null.
        addJobForRunThroughFilter(ids, ruleId, serviceId);

        List<EntityMessages>  entityMessagesList = new ArrayList<>();

        if (ids != null && ids.length > 0) {
            tempER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName, true);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationSyncFailureInfo"));

            selectQuery.addSelectColumn(Column.getColumn("IntegrationSyncFailureInfo", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("IntegrationSyncFailureInfo", "DEVICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("IntegrationSyncFailureInfo", "DEVICE_DATA"));
            selectQuery.addSelectColumn(Column.getColumn("IntegrationSyncFailureInfo", "DEVICE_NAME"));

            Criteria deviceIdCriteria = new Criteria(Column.getColumn("IntegrationSyncFailureInfo", "ID"), ids, 8);

            selectQuery.setCriteria(deviceIdCriteria);

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

            if (dataObject.isEmpty()) {
                em.addLocalizedSuccessMessage("No failed device found for the given ids");
                tempER.addMessages(em);
                return new APIResult(tempER);
            }

            Iterator iterator = dataObject.getRows("IntegrationSyncFailureInfo");
            EntityMessages currentEntityMessage;
            Row row;

            Long id;
            String deviceName;
            String deviceData;

            HashSet<String> devicesWithoutData = new HashSet<>();

            List<Long> invalidIds = new ArrayList<>();

            Set<Long> validIds = new HashSet<>();

            while (iterator.hasNext()) {
                row = (Row) iterator.next();

                id = row.getLong("ID");
                deviceName = row.getString("DEVICE_NAME");
                deviceData = row.getString("DEVICE_DATA");

                currentEntityMessage = new EntityMessages();

                validIds.add(id);

                // A row with no DEVICE_DATA still counts as a valid id, but it gets a per-device
                // failure with code 4004 instead of a success message.
                if (deviceData == null) {
                    devicesWithoutData.add(deviceName);
                    currentEntityMessage.setEntityID(row.getLong("DEVICE_ID"));
                    currentEntityMessage.addFailure(new SDPAPIException("Device data not available to resync", 4004));
                } else {
                    currentEntityMessage.addLocalizedSuccessMessage("Resync initiated for device : " + deviceName);
                }

                entityMessagesList.add(currentEntityMessage);
            }

            // Requested ids with no row in IntegrationSyncFailureInfo are collected together into
            // one failure message with code 4001.
            for (Long requestedId : ids) {
                if (!validIds.contains(requestedId)) {
                    invalidIds.add(requestedId);
                }
            }

            if (!invalidIds.isEmpty()) {
                EntityMessages invalidEntityMessage = new EntityMessages();
                invalidEntityMessage.addFailure(new SDPAPIException("Invalid device ids : " + invalidIds.toString(), 4001));
                entityMessagesList.add(invalidEntityMessage);
            }

            tempER.addMessages(entityMessagesList);
        } else {
            em.addLocalizedSuccessMessage("Resync initiated for selected devices");
            tempER.addMessages(em);
        }

        return new APIResult(tempER);
    }
}
