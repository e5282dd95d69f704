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
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {

    private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");

    private static IntegrationDataSyncUtil util = null;

    private static final HashMap<Long, String> ERROR_CODEMAP = new HashMap<Long, String>();

    /**
     * This belongs to the single instance handed out by getInstance(), so every caller shares it.
     */
    private JSONObject currentSyncObject = new JSONObject();

    // Maps each integration service name to its association table column names
    private HashMap<String, JSONObject> serviceColumnMap = null;

    public static final List<String> OPM_CENTRAL_SERVER_EDITIONS = Arrays.asList(new String[]{"OPMCentral", "OPMPlusCentral", "OPMMSPCentral"});

    public static IntegrationDataSyncUtil getInstance() {
        if (util == null) {
            util = new IntegrationDataSyncUtil();
        }
        return util;
    }

    private IntegrationDataSyncUtil() {
        this.serviceColumnMap = new HashMap<String, JSONObject>();
        // Keys must equal the names returned by getIntegrationServiceName. "ACTION_ID_COLUMN" is
        // upper case, unlike the other two keys, so lookups must use it exactly.
        serviceColumnMap.put("OpManager", new JSONObject().put("instance_column", "OPM_INSTANCE_ID").put("type_column", "OPM_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "OPM_ACTION_ID"));
        serviceColumnMap.put("UEM Products", new JSONObject().put("instance_column", "DC_INSTANCE_ID").put("type_column", "DC_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "DC_ACTION_ID"));
        serviceColumnMap.put("Applications Manager", new JSONObject().put("instance_column", "APM_INSTANCE_ID").put("type_column", "APM_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "APM_ACTION_ID"));
        serviceColumnMap.put("Site27_7", new JSONObject().put("instance_column", "SITE24_7_INSTANCE_ID").put("type_column", "SITE24_7_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "SITE24_7_ACTION_ID"));
    }

    public static HashMap<Long, String> getErrorCodeMap() {
        // Filled on first call only, and later calls return the same map.
        if (ERROR_CODEMAP.isEmpty()) {
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE, "Integration rule is not available for source device type");
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING, "None of the integration rule is matching with device information");
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.UNKNOWN_ERROR, "Unknown error occur while processing the device information");
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.DELETE_NOT_CONFIGURED, "Delete instance is not configured for the service");
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE, "The device is not available in SDP");
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.SERVICE_NOT_ENABLED, "The service is not enabled for integration");
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RELATIONSHIP_NOT_AVAILABLE, "No relationship is defined for the devices");
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE, "Already relationship is available for the devices");
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS, "All relationships deleted");
            ERROR_CODEMAP.put(IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_FAILURE, "Error while deleting all relationships");
        }
        return ERROR_CODEMAP;
    }

    public DataObject getDeviceTypeDO() throws Exception {
        return ((CachedEntityHandler) Entity.getByName("integration_device_type").getHandlerInstance()).getFromCache();
    }

    public String getDeviceTypeName(Long id) throws Exception {
        DataObject deviceTypeDO = getDeviceTypeDO();
        if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType")) {
            // Operator 0 compares TYPE_ID for equality, as in every Criteria in this class.
            Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), id, 0));
            return row != null ? row.getString("NAME") : null;
        }

        return null;
    }

    public Long getDeviceTypeID(String deviceName, Long serviceID) throws Exception {
        DataObject deviceTypeDO = getDeviceTypeDO();
        if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType")) {
            // DEVICE_TYPE alone is not enough, because the same type name can exist under several
            // services.
            Criteria cri = new Criteria(Column.getColumn("IntegrationDeviceType", "DEVICE_TYPE"), deviceName, 0);
            cri = cri.and(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, 0));
            Row row = deviceTypeDO.getRow("IntegrationDeviceType", cri);
            return row != null ? row.getLong("TYPE_ID") : null;
        }

        return null;
    }

    public IntegrationDeviceType addDeviceType(Long serviceID, JSONObject metaInfo) throws Exception {
        JSONObject inputData = new JSONObject();
        inputData.put("service", new JSONObject().put("id", serviceID));
        inputData.put("device_type", metaInfo.getString("device_type"));
        inputData.put("name", metaInfo.getString("name"));
        inputData.put("meta_info", metaInfo);

        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("integration_device_type", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);

        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            List<EntityMessages> ems = apiRequest.er.getMessages();
            String errormessage = "";
            // Only the first message of the first entity is reported.
            if (ems != null && ems.get(0) != null) {
                EntityMessages em = ems.get(0);
                List<Message> msgList = em.getMessages();
                if (msgList != null && msgList.get(0) != null) {
                    Message emsg = msgList.get(0);
                    JSONObject msg = emsg.getMessageJSON();
                    errormessage = ("Field - " + msg.optString("field") + " :  Message - " + msg.optString("message") + " " + msg.optString("status_code"));
                }
            }
           // Any failed add becomes code 4004, whatever the API's own status code was.
           throw new SDPAPIException(errormessage, 4004);

        }
        JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
        // The result JSON holds the created record under the entity name, read back as the bean.
        return (IntegrationDeviceType) resultJSON.getJSONObject("integration_device_type");
    }

    public void addUnknownDeviceType(Long deviceTypeID) throws Exception {
        JSONObject inputData = new JSONObject();
        inputData.put("device_type", new JSONObject().put("id", deviceTypeID));
        SDPAPIUtil.invokeAddAPI("integration_unknown_device_type", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
    }

    public void addSyncFailedDevice(JSONObject deviceJSON, Long errorCode, Long deviceTypeID) throws Exception {
        // A code missing from the map gives a null reason.
        addSyncFailedDevice(deviceJSON, getErrorCodeMap().get(errorCode), deviceTypeID);
    }

    public void addSyncFailedDevice(JSONObject deviceJSON, String errorMessage, Long deviceTypeID) throws Exception {
        // Runs before the new failure record is added for this device id and type.
        deleteIntegrationRuleFailureForDevice(deviceJSON.getLong("id"), deviceTypeID);

        JSONObject inputData = new JSONObject();
        inputData.put("device_type", new JSONObject().put("id", deviceTypeID));
        // device_id takes the numeric id before the OpManager branch below replaces "id" with the
        // MO id. Keep this order.
        inputData.put("device_id", deviceJSON.getLong("id"));
        inputData.put("name", deviceJSON.getString("name"));
        inputData.put("reason", errorMessage);

        Long serviceId = getServiceID(deviceTypeID);
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);

        // For OpManager the caller's deviceJSON is changed in place. Its "id" becomes the MO id
        // inside the stored device_info.
        if ("OpManager".equals(serviceName)) {
            Long id = deviceJSON.optLong("id");
            String moid = getMOIDforDeviceId(id);
            deviceJSON.put("id", moid);
        }

        JSONObject deviceData = new JSONObject();
        deviceData.put("Prob-Name", getProbName());
        deviceData.put("url", getServiceURL());
        deviceData.put("device_info", deviceJSON);

        inputData.put("device_info", deviceData);
        SDPAPIUtil.invokeAddAPI("integration_sync_failure", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
    }

    public List<HashMap<String, Object>> handleModuleCRUDListener(JSONObject inputData, Long serviceID) throws Exception {
        HashMap<String, Object> toReturnMap = new HashMap<String, Object>();
        validateAndPreprocessInputData(inputData, serviceID);
        if (inputData.has("to_be_deleted")) {
            HashMap<String, Object> serviceConf = getServiceConf(serviceID);
            // Whether a deleted device removes the SDP record or only drops its mapping depends on
            // the service's delete_instance setting.
            if ((Boolean) serviceConf.get("delete_instance")) {
                return handleDelete(inputData, serviceID);
            } else {
                return removeMappingAndHandleStateChange(inputData, serviceID);
            }
        }

        String deviceTypeName = inputData.getJSONObject("meta_info").getString("device_type");
        Long deviceTypeID = getDeviceTypeID(deviceTypeName, serviceID);
        if (deviceTypeID != null) {
            handleMetainfoUpdate(deviceTypeID, inputData);
            handleIntegrationRuleForDeviceType(deviceTypeID, inputData, serviceID);
        } else {
            // The lock is taken only when the type was not found. The lookup is repeated inside it
            // so that two first reports of the same new type do not both add it.
            synchronized (this) {
                try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
                    // Re-check under the lock in case another node added the device type meanwhile
                    deviceTypeID = getDeviceTypeID(deviceTypeName, serviceID);
                    if (deviceTypeID != null) {
                        handleMetainfoUpdate(deviceTypeID, inputData);
                        handleIntegrationRuleForDeviceType(deviceTypeID, inputData, serviceID);
                    } else {
                        handleNewDeviceType(inputData, serviceID);
                    }
                }
            }
        }

        toReturnMap.put("status_code", getStatusCode());
        toReturnMap.put("sdp_device_id", getSDPDeviceID());
        toReturnMap.put("response", getSDPBean());

        // The per-call status, device id, bean and error are read into the result above and then
        // reset, so the next call on this shared instance starts from status 2000 with nothing
        // set.
        setStatusCode(2000L);
        setSDPDeviceID(null);
        setSDPBean(null);
        setErrorMsg(null);
        return Arrays.asList(toReturnMap);

    }

    private void handleNewDeviceType(JSONObject inputData, Long serviceID) throws Exception {
        String deviceTypeName = inputData.getJSONObject("meta_info").getString("device_type");
        Long deviceTypeId = getDeviceTypeID(deviceTypeName, serviceID);
        IntegrationDeviceType deviceTypeBean = null;
        // The type may already exist when this is reached for a type that has no configured rule,
        // so it is added only when absent.
        if (deviceTypeId == null) {
            deviceTypeBean = addDeviceType(serviceID, inputData.getJSONObject("meta_info"));
        } else {
            deviceTypeBean = getDeviceTypeBean(deviceTypeId);
        }

        IntegrationSyncRule integrationRule = getDefaultConfiguration(deviceTypeBean);
        JSONObject deviceInfo = inputData.getJSONObject("device_info");

        HashMap<String, Object> serviceConf = getServiceConf(serviceID);
        boolean autoConfigSyncRuleForIntegration = (Boolean) serviceConf.get("auto_configure_sync_rule");

        // The custom-type default is tried only when the device carries a CI id or the service
        // auto-configures sync rules.
        if (integrationRule == null && (deviceInfo.has("ciid") || autoConfigSyncRuleForIntegration)) {
            integrationRule = getDefaultConfigurationForCustomTypes(deviceTypeBean);
        }

        if (integrationRule != null) {
            handleIntegrationRuleForDeviceType(deviceTypeBean.getId(), inputData, serviceID);
        } else {
            // With no rule, the type is recorded as unknown and the device is logged as a sync
            // failure under RULE_NOT_AVAILBLE.
            addUnknownDeviceType(deviceTypeBean.getId());
            addSyncFailedDevice(deviceInfo, IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE, deviceTypeBean.getId());
            setStatusCode(IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE);
        }

    }

    /**
     * This method and handleNewDeviceType call each other. handleNewDeviceType calls back only
     * after a default rule was found for the type.
     */
    private void handleIntegrationRuleForDeviceType(Long deviceTypeID, JSONObject inputData, Long serviceID) throws Exception {
        JSONObject deviceInfoObj = inputData.getJSONObject("device_info");
        Long deviceID = deviceInfoObj.getLong("id");
        HashMap<String, Long> linkedDevice = getLinkedDevice(deviceID, serviceID);
        HashMap<String, Object> serviceConf = getServiceConf(serviceID);
        String syncTo = (String) serviceConf.get("sync_to");

        // A type counts as configured when any IntegrationDataSync row has it as SOURCE_ENTITY_ID.
        if (!isRuleConfigured(deviceTypeID)) {
            handleNewDeviceType(inputData, serviceID);
            return;
        }

        // A CI id sent in the payload is adopted only when syncing to cmdb, no association exists
        // yet, and the CI is not already linked to another device of this service. optLong gives 0
        // when "ciid" is absent, and the 0 check below rejects that case.
        if (linkedDevice == null && "cmdb".equals(syncTo)) {
            Long ciID = deviceInfoObj.optLong("ciid");
            Long ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(ciID);
            if (ciID != 0L && ciTypeID != null && !checkIfCILinkedWithOtherDevice(ciID, ciTypeID, serviceID)) {
                linkedDevice = new HashMap<String, Long>();
                linkedDevice.put("instance_id", ciID);
                linkedDevice.put("entity_id", CMDBApiUtil.getInstance().getEntityIDForCIID(ciID));
                linkedDevice.put("device_type", deviceTypeID);
            }
        }

        IntegrationSyncRule integrationRule = null;
        if (linkedDevice == null) {
            handleIntegrationRuleForSource(deviceTypeID, deviceInfoObj, serviceID, deviceTypeID);
        } else {
            // The device came back under a different type than the one it was linked with. A
            // filter-based rule picks the new destination, and the linked record's type is changed
            // before the rule is executed against it.
            if (!linkedDevice.get("device_type").equals(deviceTypeID)) {
                integrationRule = getSyncRuleBasedOnFilter(deviceTypeID, inputData.getJSONObject("device_info"));
                if (integrationRule == null) {
                    handleSyncFailure(deviceTypeID, serviceID, deviceInfoObj);
                    return;
                }
                modifyType(linkedDevice.get("instance_id"), linkedDevice.get("entity_id"), integrationRule.getDestinationModuleID(), serviceID, deviceInfoObj, integrationRule);
                executeIntegrationRule(integrationRule, deviceInfoObj, linkedDevice.get("instance_id"), serviceID, deviceTypeID);
            } else {
                // Same type as before, so the rule is looked up for the existing source and
                // destination pair.
                integrationRule = getSyncRuleForSourceAndDestination(deviceTypeID, linkedDevice.get("entity_id"));
                if (integrationRule != null) {
                    executeIntegrationRule(integrationRule, deviceInfoObj, linkedDevice.get("instance_id"), serviceID, deviceTypeID);
                } else {
                    handleSyncFailure(deviceTypeID, serviceID, deviceInfoObj);
                }
            }
        }

    }

    private Boolean isUnknownDeviceTypeAdded(Long deviceTypeID) throws Exception {
        DataObject dObj = ((CachedEntityHandler) Entity.getByName("integration_unknown_device_type").getHandlerInstance()).getFromCache();
        if (dObj != null && dObj.containsTable("IntegrationUnknownDeviceType")) {
            Row row = dObj.getRow("IntegrationUnknownDeviceType", new Criteria(Column.getColumn("IntegrationUnknownDeviceType", "TYPE_ID"), deviceTypeID, 0));
            if (row != null) {
                return true;
            }
        }
        return false;
    }

    private Boolean isRuleConfigured(Long deviceTypeID) throws Exception {
        // Queried directly rather than through a cache.
        DataObject dObj = DataAccessUtil.getInstance().get("IntegrationDataSync", new Criteria(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"), deviceTypeID, 0));
        if (dObj != null && dObj.containsTable("IntegrationDataSync")) {
            return true;
        }
        return false;
    }

    private HashMap<String, Long> getLinkedDevice(Long deviceID, Long deviceTypeID, Long serviceID) throws Exception {
        HashMap<String, Long> toReturnMap = null;

        SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"));

        // The service name picks which instance and type column pair of the association table is
        // matched, the same columns listed in serviceColumnMap. Any other name fails with code
        // 4001.
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        Criteria cri = null;
        if ("OpManager".equals(serviceName)) {
            cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "OPM_INSTANCE_ID"), deviceID, 0);
            cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "OPM_DEVICE_TYPE_ID"), deviceTypeID, 0));
        } else if ("UEM Products".equals(serviceName)) {
            cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "DC_INSTANCE_ID"), deviceID, 0);
            cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "DC_DEVICE_TYPE_ID"), deviceTypeID, 0));
        } else if ("Applications Manager".equals(serviceName)) {
            cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "APM_INSTANCE_ID"), deviceID, 0);
            cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "APM_DEVICE_TYPE_ID"), deviceTypeID, 0));
        } else if ("Site27_7".equals(serviceName)) {
            cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "SITE24_7_INSTANCE_ID"), deviceID, 0);
            cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "SITE24_7_DEVICE_TYPE_ID"), deviceTypeID, 0));
        } else {
            throw new SDPAPIException("Unknown Service", 4001);
        }

        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("IntegrationEntityInstanceAssociation")) {
            toReturnMap = new HashMap<String, Long>();
            // Only the first matching association is used.
            Row row = dObj.getFirstRow("IntegrationEntityInstanceAssociation");
            toReturnMap.put("instance_id", row.getLong("INSTANCE_ID"));
            toReturnMap.put("entity_id", row.getLong("ENTITY_ID"));
        }

        return toReturnMap;
    }

    /**
     * This builds a paged search over enabled sync rules for a source module, 100 per page, in
     * ascending "index" order. When destinationModuleID is null, the children hold only the
     * source_module condition.
     */
    private JSONObject getSearchCriteriaForSyncRule(Long sourceModuleID, Long destinationModuleID, int start_index) {
        JSONArray searchArray = new JSONArray();
        JSONObject jObj = new JSONObject();
        jObj.put("field", "source_module");
        jObj.put("condition", "is");
        jObj.put("value", sourceModuleID);
        jObj.put("logical_operator", "and");
        searchArray.put(jObj);
        if (destinationModuleID != null) {
            jObj = new JSONObject();
            jObj.put("field", "destination_module");
            jObj.put("condition", "is");
            jObj.put("value", destinationModuleID);
            jObj.put("logical_operator", "and");
            searchArray.put(jObj);
        }

        JSONObject searchObj = new JSONObject();
        searchObj.put("row_count", 100);
        searchObj.put("sort_field", "index");
        searchObj.put("sort_order", "asc");
        // The caller advances start_index to page through more than 100 rules.
        searchObj.put("start_index", start_index);
        searchObj.put("search_criteria", new JSONObject().put("field", "is_enabled").put("condition", "is").put("value", "true").put("children", searchArray));

        return searchObj;
    }

}
