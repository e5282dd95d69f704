/*
 * Turns device records pushed by external integration services into records of asset or CMDB
 * modules, using sync rules stored per source device type. handleModuleCRUDListener is the entry
 * point. It rewrites the incoming device id, then either deletes or delinks the linked record, or
 * finds the device type, picks a rule through identifier rules, a name search or filter
 * conditions, creates or updates the destination record through the v3 API layer and writes an
 * IntegrationEntityInstanceAssociation row linking the device to it. Failures become
 * integration_sync_failure records that resync jobs replay through the same entry point. Per-call
 * state (Prob-Name, service URL, status code, error message, result bean) lives in a per-thread
 * entry of currentSyncObject, so initCurrentSyncObject and the Prob-Name and URL setters must run
 * before handling and resetCurrentSyncObject after. Other methods manage CMDB relationships,
 * module and field creation, rule ordering and a service's stored sync progress.
 */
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
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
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
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All sync logic runs on the one instance that getInstance hands out. Per-request results travel
 * through the per-thread entries of currentSyncObject rather than through return values. A caller
 * must therefore bracket each sync with initCurrentSyncObject, setProbName, setServiceURL and
 * resetCurrentSyncObject, as resyncDevices does.
 */
@SuppressWarnings("unchecked")
public class IntegrationDataSyncUtil {

    /**
     * Shared by every method. Failures inside invokeAPICall, handleVMRelationship and the catch
     * blocks are reported here at INFO or SEVERE instead of being thrown.
     */
    private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");

    /**
     * Set on the first getInstance call and returned unchanged afterwards. The constructor it runs
     * is the only place serviceColumnMap gets its entries.
     */
    private static IntegrationDataSyncUtil util = null;

    /**
     * Maps IntegrationSyncRuleConstants status codes to the reason text stored with a sync
     * failure. It stays empty until getErrorCodeMap first runs, so read it only through that
     * method.
     */
    private static final HashMap<Long, String> ERROR_CODEMAP = new HashMap<Long, String>();

    /**
     * This belongs to the single instance handed out by getInstance(), so every caller shares it.
     * Holds sync state per thread, keyed by the thread id as a string. initCurrentSyncObject must
     * run on the thread before any setter or getter below, because each of them dereferences that
     * thread's entry directly.
     */
    private JSONObject currentSyncObject = new JSONObject();

    // Maps each integration service name to its association table column names.
    // getLinkedDevice and isMappedToOtherThanCurrentService read this map directly, so it must be
    // filled before either one runs.
    private HashMap<String, JSONObject> serviceColumnMap = null;

    /**
     * Edition strings compared exactly, case included. isOPMCentralServer compares them with the
     * opm_edition kept in thread state, and getOPMCentralServerURLAndToken with the opm_edition in
     * an action's request_params.
     */
    public static final List<String> OPM_CENTRAL_SERVER_EDITIONS = Arrays.asList(new String[]{"OPMCentral", "OPMPlusCentral", "OPMMSPCentral"});

    /**
     * Creates the single instance lazily. Static helpers and several instance methods call
     * getInstance() again, so they all work on the same thread-state map and the same
     * serviceColumnMap.
     */
    public static IntegrationDataSyncUtil getInstance() {
        if (util == null) {
            util = new IntegrationDataSyncUtil();
        }
        return util;
    }

    /**
     * Registers four service names, each mapped to the three association-table columns that hold
     * that service's device id, device type id and action id. The column-based lookups, delink
     * code and preDeleteAction choose columns from these entries, so a service name missing here
     * has no columns to read or clear.
     */
    private IntegrationDataSyncUtil() {
        this.serviceColumnMap = new HashMap<String, JSONObject>();
        serviceColumnMap.put("OpManager", new JSONObject().put("instance_column", "OPM_INSTANCE_ID").put("type_column", "OPM_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "OPM_ACTION_ID"));
        serviceColumnMap.put("UEM Products", new JSONObject().put("instance_column", "DC_INSTANCE_ID").put("type_column", "DC_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "DC_ACTION_ID"));
        serviceColumnMap.put("Applications Manager", new JSONObject().put("instance_column", "APM_INSTANCE_ID").put("type_column", "APM_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "APM_ACTION_ID"));
        serviceColumnMap.put("Site27_7", new JSONObject().put("instance_column", "SITE24_7_INSTANCE_ID").put("type_column", "SITE24_7_DEVICE_TYPE_ID").put("ACTION_ID_COLUMN", "SITE24_7_ACTION_ID"));
    }

    /**
     * Fills the map on the first call, while it is empty, and returns the same map afterwards. An
     * error code with no entry yields a null reason, which addSyncFailedDevice stores as it is.
     */
    public static HashMap<Long, String> getErrorCodeMap() {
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

    /**
     * Returns the DataObject cached by the integration_device_type handler. The device-type
     * lookups below search it in memory instead of querying the table on each call.
     */
    public DataObject getDeviceTypeDO() throws Exception {
        return ((CachedEntityHandler) Entity.getByName("integration_device_type").getHandlerInstance()).getFromCache();
    }

    /**
     * Finds the IntegrationDeviceType row by TYPE_ID in the cached DataObject and returns its
     * NAME. Returns null when the cache holds no such table or no row for id.
     */
    public String getDeviceTypeName(Long id) throws Exception {
        DataObject deviceTypeDO = getDeviceTypeDO();
        if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType")) {
            Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), id, 0));
            return row != null ? row.getString("NAME") : null;
        }

        return null;
    }

    /**
     * DEVICE_TYPE and SERVICE_ID must both match, so the same device type string sent by two
     * services resolves to two separate type ids. A null result is how handleModuleCRUDListener
     * decides the type is new.
     */
    public Long getDeviceTypeID(String deviceName, Long serviceID) throws Exception {
        DataObject deviceTypeDO = getDeviceTypeDO();
        if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType")) {
            Criteria cri = new Criteria(Column.getColumn("IntegrationDeviceType", "DEVICE_TYPE"), deviceName, 0);
            cri = cri.and(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, 0));
            Row row = deviceTypeDO.getRow("IntegrationDeviceType", cri);
            return row != null ? row.getLong("TYPE_ID") : null;
        }

        return null;
    }

    /**
     * Creates an integration_device_type and stores the whole meta_info object next to device_type
     * and name, so getMetaInfo can return it later. A failed call throws 4004 with text built from
     * the first message of the first entity message; a successful call returns the created bean.
     */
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
            // Only the first entity's first message becomes text, in the form "Field - <field> :
            // Message - <message> <status_code>". When no message is present the exception carries
            // an empty string.
            if (ems != null && ems.get(0) != null) {
                EntityMessages em = ems.get(0);
                List<Message> msgList = em.getMessages();
                if (msgList != null && msgList.get(0) != null) {
                    Message emsg = msgList.get(0);
                    JSONObject msg = emsg.getMessageJSON();
                    errormessage = ("Field - " + msg.optString("field") + " :  Message - " + msg.optString("message") + " " + msg.optString("status_code"));
                }
            }
           throw new SDPAPIException(errormessage, 4004);

        }
        // The added record is read from the result under EntityOperation.GET and cast to the bean
        // type. The result JSON must therefore hold an IntegrationDeviceType object under
        // integration_device_type.
        JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
        return (IntegrationDeviceType) resultJSON.getJSONObject("integration_device_type");
    }

    /**
     * Records the type in integration_unknown_device_type so that isUnknownDeviceTypeAdded can
     * find it. The outcome of the add call is not checked; handleSyncFailure calls this only after
     * checking that the type is not already recorded.
     */
    public void addUnknownDeviceType(Long deviceTypeID) throws Exception {
        JSONObject inputData = new JSONObject();
        inputData.put("device_type", new JSONObject().put("id", deviceTypeID));
        SDPAPIUtil.invokeAddAPI("integration_unknown_device_type", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
    }

    /**
     * Translates an IntegrationSyncRuleConstants code into its text through getErrorCodeMap before
     * the failure is stored.
     */
    public void addSyncFailedDevice(JSONObject deviceJSON, Long errorCode, Long deviceTypeID) throws Exception {
        addSyncFailedDevice(deviceJSON, getErrorCodeMap().get(errorCode), deviceTypeID);
    }

    /**
     * Stores one integration_sync_failure record for the device. The earlier failure of the same
     * device id under the same service is deleted first, so repeated failures replace each other
     * instead of piling up. The stored device_info keeps the current thread's Prob-Name and url
     * next to the device JSON, which resyncDevices reads back to rebuild thread state when it
     * replays the device. Thread state must therefore be initialised before this method runs.
     */
    public void addSyncFailedDevice(JSONObject deviceJSON, String errorMessage, Long deviceTypeID) throws Exception {
        deleteIntegrationRuleFailureForDevice(deviceJSON.getLong("id"), deviceTypeID);

        JSONObject inputData = new JSONObject();
        inputData.put("device_type", new JSONObject().put("id", deviceTypeID));
        inputData.put("device_id", deviceJSON.getLong("id"));
        inputData.put("name", deviceJSON.getString("name"));
        inputData.put("reason", errorMessage);

        // getServiceID throws 4001 when deviceTypeID has no cached row, so failures can only be
        // recorded for known device types.
        Long serviceId = getServiceID(deviceTypeID);
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);

        // For OpManager the "id" of the stored device_info becomes the MO id; the caller's
        // deviceJSON keeps its device id.
        if ("OpManager".equals(serviceName)) {
            Long id = deviceJSON.optLong("id");
            // getMOIDforDeviceId returns null when no mapping row exists. org.json's put with a
            // null value removes the key, so in that case the stored device_info carries no id at
            // all.
            String moid = getMOIDforDeviceId(id);
            deviceJSON = new JSONObject(deviceJSON.toString()).put("id", moid);
        }

        // The stored object holds the keys Prob-Name, url and device_info. resyncDevices reads
        // these three keys by name, so renaming one of them stops replay of the device.
        JSONObject deviceData = new JSONObject();
        deviceData.put("Prob-Name", getProbName());
        deviceData.put("url", getServiceURL());
        deviceData.put("device_info", deviceJSON);

        inputData.put("device_info", deviceData);
        SDPAPIUtil.invokeAddAPI("integration_sync_failure", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
    }

    /**
     * Entry point for one device create or update pushed by a service, and for delete requests
     * that carry to_be_deleted. Create and update return a one-element list built from the thread
     * state that the steps below leave behind; delete returns one map per device. Thread state
     * must be set up first, because getServiceConf, createLink and the failure recording all read
     * or write it.
     */
    public List<HashMap<String, Object>> handleModuleCRUDListener(JSONObject inputData, Long serviceID) throws Exception {
        HashMap<String, Object> toReturnMap = new HashMap<String, Object>();
        // Rewrites the incoming ids in place before anything else. Service-specific ids become
        // numeric device ids, and every later lookup and failure record uses the rewritten value.
        validateAndPreprocessInputData(inputData, serviceID);
        if (inputData.has("to_be_deleted")) {
            // The branch depends on delete_instance of the action that matches the thread's
            // Prob-Name or URL. True deletes the linked record; false only removes this service's
            // link and updates the record's state.
            HashMap<String, Object> serviceConf = getServiceConf(serviceID);
            if ((Boolean) serviceConf.get("delete_instance")) {
                return handleDelete(inputData, serviceID);
            } else {
                return removeMappingAndHandleStateChange(inputData, serviceID);
            }
        }

        // The device type string comes from meta_info. A known type first refreshes its stored
        // meta_info when the name or field set changed, and then applies its rules.
        String deviceTypeName = inputData.getJSONObject("meta_info").getString("device_type");
        Long deviceTypeID = getDeviceTypeID(deviceTypeName, serviceID);
        if (deviceTypeID != null) {
            handleMetainfoUpdate(deviceTypeID, inputData);
            handleIntegrationRuleForDeviceType(deviceTypeID, inputData, serviceID);
        } else {
            // An unknown type is created under both this instance's monitor and a
            // LoadbalancerSynchronized block, so two requests for the same new type cannot both
            // add it. try-with-resources closes the block even when rule handling throws.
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

        // status_code, sdp_device_id and response are whatever the steps above stored in thread
        // state. createLink sets the device id and bean; invokeAPICall and handleSyncFailure set
        // the code. A path that stored nothing yields null.
        toReturnMap.put("status_code", getStatusCode());
        toReturnMap.put("sdp_device_id", getSDPDeviceID());
        toReturnMap.put("response", getSDPBean());

        // Resetting here lets the next device on the same thread start clean. Putting null removes
        // the key in org.json, so getSDPDeviceID, getSDPBean and getErrorMsg return null until set
        // again, while the status code starts over at 2000.
        setStatusCode(2000L);
        setSDPDeviceID(null);
        setSDPBean(null);
        setErrorMsg(null);
        return Arrays.asList(toReturnMap);

    }

    /**
     * Handles a device type that has no rule yet. The type is added when absent. A default rule is
     * then created from IntegrationDefaultConfiguration; failing that, a name-matching rule for a
     * module named after the type is created when the device carries a ciid or
     * auto_configure_sync_rule is on. With a rule the device goes back through
     * handleIntegrationRuleForDeviceType. Without one, the type is marked unknown and the device
     * gets a RULE_NOT_AVAILBLE failure and status.
     */
    private void handleNewDeviceType(JSONObject inputData, Long serviceID) throws Exception {
        String deviceTypeName = inputData.getJSONObject("meta_info").getString("device_type");
        Long deviceTypeId = getDeviceTypeID(deviceTypeName, serviceID);
        IntegrationDeviceType deviceTypeBean = null;
        if (deviceTypeId == null) {
            deviceTypeBean = addDeviceType(serviceID, inputData.getJSONObject("meta_info"));
        } else {
            deviceTypeBean = getDeviceTypeBean(deviceTypeId);
        }

        IntegrationSyncRule integrationRule = getDefaultConfiguration(deviceTypeBean);
        JSONObject deviceInfo = inputData.getJSONObject("device_info");

        HashMap<String, Object> serviceConf = getServiceConf(serviceID);
        boolean autoConfigSyncRuleForIntegration = (Boolean) serviceConf.get("auto_configure_sync_rule");

        // A device carrying a ciid gets the custom-type rule even when auto_configure_sync_rule is
        // off.
        if (integrationRule == null && (deviceInfo.has("ciid") || autoConfigSyncRuleForIntegration)) {
            integrationRule = getDefaultConfigurationForCustomTypes(deviceTypeBean);
        }

        if (integrationRule != null) {
            // This call back into handleIntegrationRuleForDeviceType ends the cycle only if
            // isRuleConfigured now finds an IntegrationDataSync row for the type. Otherwise that
            // method calls handleNewDeviceType again.
            handleIntegrationRuleForDeviceType(deviceTypeBean.getId(), inputData, serviceID);
        } else {
            addUnknownDeviceType(deviceTypeBean.getId());
            addSyncFailedDevice(deviceInfo, IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE, deviceTypeBean.getId());
            setStatusCode(IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE);
        }

    }

    /**
     * Applies a known device type's rules to one device. A linked device whose link was made under
     * the same type keeps its record's module and uses the rule for that source and destination
     * pair. A linked device whose link was made under another type is moved, via modifyType, to
     * the module of the first filter-matching rule. An unlinked device goes through identifier,
     * name and filter matching in handleIntegrationRuleForSource. Every failure is recorded
     * through handleSyncFailure.
     */
    private void handleIntegrationRuleForDeviceType(Long deviceTypeID, JSONObject inputData, Long serviceID) throws Exception {
        JSONObject deviceInfoObj = inputData.getJSONObject("device_info");
        Long deviceID = deviceInfoObj.getLong("id");
        HashMap<String, Long> linkedDevice = getLinkedDevice(deviceID, serviceID);
        HashMap<String, Object> serviceConf = getServiceConf(serviceID);
        String syncTo = (String) serviceConf.get("sync_to");

        // A type with no IntegrationDataSync row at all, enabled or not, is handed to
        // handleNewDeviceType, which may create its default rule.
        if (!isRuleConfigured(deviceTypeID)) {
            handleNewDeviceType(inputData, serviceID);
            return;
        }

        // For CMDB sync, an unlinked device that names a CI through ciid is linked to that CI
        // directly, provided the CI's type is found and this service has not linked the CI to
        // another device. optLong gives 0 for a missing ciid, and 0 skips this step; the type
        // lookup still runs once with 0 before that check.
        if (linkedDevice == null && "cmdb".equals(syncTo)) {
            Long ciID = deviceInfoObj.optLong("ciid");
            Long ciTypeID = CMDBApiUtil.getInstance().getEntityIDForCIID(ciID);
            if (ciID != 0L && ciTypeID != null && !checkIfCILinkedWithOtherDevice(ciID, ciTypeID, serviceID)) {
                linkedDevice = new HashMap<String, Long>();
                linkedDevice.put("instance_id", ciID);
                // The link built here carries the current type id. The same-type branch below
                // therefore looks up the rule for this CI's module instead of running identifier
                // matching.
                linkedDevice.put("entity_id", CMDBApiUtil.getInstance().getEntityIDForCIID(ciID));
                linkedDevice.put("device_type", deviceTypeID);
            }
        }

        IntegrationSyncRule integrationRule = null;
        if (linkedDevice == null) {
            handleIntegrationRuleForSource(deviceTypeID, deviceInfoObj, serviceID, deviceTypeID);
        } else {
            // Long.equals compares values. A difference means the service now reports the device
            // under another type than the one stored with the link.
            if (!linkedDevice.get("device_type").equals(deviceTypeID)) {
                integrationRule = getSyncRuleBasedOnFilter(deviceTypeID, inputData.getJSONObject("device_info"));
                if (integrationRule == null) {
                    handleSyncFailure(deviceTypeID, serviceID, deviceInfoObj);
                    return;
                }
                // The record is moved to the new rule's module before the rule's mappings are
                // written, so the update in executeIntegrationRule targets the record in its new
                // module.
                modifyType(linkedDevice.get("instance_id"), linkedDevice.get("entity_id"), integrationRule.getDestinationModuleID(), serviceID, deviceInfoObj, integrationRule);
                executeIntegrationRule(integrationRule, deviceInfoObj, linkedDevice.get("instance_id"), serviceID, deviceTypeID);
            } else {
                // With the type unchanged, only an enabled rule whose destination is the linked
                // record's module applies; rules for other modules are not tried.
                integrationRule = getSyncRuleForSourceAndDestination(deviceTypeID, linkedDevice.get("entity_id"));
                if (integrationRule != null) {
                    executeIntegrationRule(integrationRule, deviceInfoObj, linkedDevice.get("instance_id"), serviceID, deviceTypeID);
                } else {
                    handleSyncFailure(deviceTypeID, serviceID, deviceInfoObj);
                }
            }
        }

    }

    /**
     * Checks the cached integration_unknown_device_type data, so handleSyncFailure does not add a
     * type that is already recorded.
     */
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

    /**
     * Reads IntegrationDataSync rows by SOURCE_ENTITY_ID with no IS_ENABLED condition, so a type
     * whose rules are all disabled still counts as configured.
     */
    private Boolean isRuleConfigured(Long deviceTypeID) throws Exception {
        DataObject dObj = DataAccessUtil.getInstance().get("IntegrationDataSync", new Criteria(Column.getColumn("IntegrationDataSync", "SOURCE_ENTITY_ID"), deviceTypeID, 0));
        if (dObj != null && dObj.containsTable("IntegrationDataSync")) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the link by the service's instance and device type columns, chosen through a fixed
     * chain of service-name checks. Returns the first row's INSTANCE_ID and ENTITY_ID, or null. An
     * unmatched service name throws 4001 before any query runs.
     */
    private HashMap<String, Long> getLinkedDevice(Long deviceID, Long deviceTypeID, Long serviceID) throws Exception {
        HashMap<String, Long> toReturnMap = null;

        SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"));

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
            Row row = dObj.getFirstRow("IntegrationEntityInstanceAssociation");
            toReturnMap.put("instance_id", row.getLong("INSTANCE_ID"));
            toReturnMap.put("entity_id", row.getLong("ENTITY_ID"));
        }

        return toReturnMap;
    }

    /**
     * Builds list_info for integration_sync_rule. The root criterion is on is_enabled, with the
     * source-module and optional destination-module criteria as its children. Rows are sorted by
     * index ascending, so lower-index rules win, 100 rows per page. start_index is 1-based, so
     * callers page with 1, 101, 201 and so on.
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
        searchObj.put("start_index", start_index);
        searchObj.put("search_criteria", new JSONObject().put("field", "is_enabled").put("condition", "is").put("value", "true").put("children", searchArray));

        return searchObj;
    }


    /**
     * Returns the lowest-index enabled rule for the source and destination pair, or null. Only the
     * first page is read, which is enough because only the first element is used.
     */
    private IntegrationSyncRule getSyncRuleForSourceAndDestination(Long sourceModuleID,Long destinationModuleID) throws Exception{
        JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID, destinationModuleID, 1);
        Long serviceID = getServiceID(sourceModuleID);
        JSONObject inputData = new JSONObject().put("list_info", listInfo);
        inputData.put("service", new JSONObject().put("id", serviceID));
        APIResult apiResult = SDPAPIUtil.invokeListAPICall("integration_sync_rule", inputData, null,null, null, ServiceDeskUtil.getInstance().getSystemUser(),Boolean.valueOf(false),Boolean.valueOf(false),null,null,null,false).result;
        JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
        JSONArray syncRuleArray = (JSONArray)resultJSON.get("integration_sync_rules");
        if (syncRuleArray.length() > 0) {
            IntegrationSyncRule syncRule = (IntegrationSyncRule) syncRuleArray.getJSONObject(0);
            return syncRule;
        }
        return null;
    }

    /**
     * Decides how an unlinked device finds its rule and target. An identifier rule that finds an
     * existing record wins; next comes a name search among all CI or asset records; last, the
     * first rule whose filter condition matches. The first two yield a destination record id, so
     * that record is updated. The filter yields none, so a new record is created. With no rule at
     * all the failure is recorded.
     */
    private void handleIntegrationRuleForSource(Long sourceModuleID, JSONObject currentBean, Long serviceID, Long deviceTypeID) throws Exception {
        IntegrationSyncRule integrationRule = null;
        Long destinationDeviceID = null;
        HashMap hashMap = getSyncRuleBasedOnIdentifier(sourceModuleID, currentBean);
        if (hashMap != null) // Get the rule based on identifier successfully.
        {
            integrationRule = (IntegrationSyncRule)hashMap.get("integration_sync_rule");
            // The raw HashMap holds the id as Object, so it is converted through its string form.
            destinationDeviceID = Long.valueOf(hashMap.get("instance_id").toString());
        } else {
            hashMap = getSyncRuleBasedOnNameSearch(sourceModuleID, currentBean);
            if (hashMap == null) {
                integrationRule = getSyncRuleBasedOnFilter(sourceModuleID, currentBean);
            } else {
                integrationRule = (IntegrationSyncRule)hashMap.get("integration_sync_rule");
                destinationDeviceID = Long.valueOf(hashMap.get("instance_id").toString());
            }
        }
        if (integrationRule != null) {
            executeIntegrationRule(integrationRule, currentBean, destinationDeviceID, serviceID, deviceTypeID);
        } else {
            handleSyncFailure(sourceModuleID, serviceID,currentBean);
        }
    }

    /**
     * Runs one rule for one device. The rule's field mapping is first brought in line with the
     * device type's current meta_info. The destination bean is then built from the device name and
     * the mapped fields. The record is updated when an id is known and created otherwise, and the
     * device is linked to the result. A failed call records the thread's error message as the
     * failure reason and throws 4004.
     */
    private void executeIntegrationRule(IntegrationSyncRule integrationRule, JSONObject currentBean, Long destinationDeviceID, Long serviceID, Long deviceTypeID) throws Exception {
        // updateIntegrationSyncRule may persist a changed mapping; the rule it returns is the one
        // used from here on.
        integrationRule = updateIntegrationSyncRule(integrationRule);
        SDModule destinationModule = SDModuleUtil.getModuleDetails(integrationRule.getDestinationModuleID());
        Entity destinationEntity = Entity.getByName(destinationModule.getName());
        EntityBeanObject inputBean = constructInputData(destinationEntity, currentBean);
        /*
         *  After constructing primary data in the resource entity we need to copy other data for field mappings.
         */
        inputBean = copyDataForFieldMapping(inputBean, destinationEntity, currentBean, integrationRule);
        EntityBeanObject bean = null;
        if (destinationDeviceID != null) {
            bean = updateInstance(destinationEntity, inputBean, destinationDeviceID, serviceID);
        } else {
            bean = createInstance(destinationEntity, inputBean, serviceID);
        }
        // invokeAPICall returns null in two cases: after an API failure, where it stored an error
        // message, and on a success response without the entity key, where no message was stored.
        // In the second case the recorded reason is null.
        if (bean != null) {
            createLink(currentBean.getLong("id"), bean, serviceID,deviceTypeID);
        } else {
            String currentErrorMsg = getErrorMsg();
            // The message is cleared before recording so that it does not carry over to the next
            // device handled on this thread.
            setErrorMsg(null);
            addSyncFailedDevice(currentBean, currentErrorMsg, deviceTypeID);
            throw new SDPAPIException(currentErrorMsg, 4004); 
        }
    }

    /**
     * Stores the link from the source device to the SDP record in
     * IntegrationEntityInstanceAssociation. The row is keyed by the record's INSTANCE_ID and
     * ENTITY_ID, so several services syncing the same record share one row, each filling only its
     * own three columns. After saving, the method clears the device's failure record and puts the
     * record id and bean in thread state for the caller's response.
     */
    private void createLink(Long sourceId,EntityBeanObject bean,Long serviceID, Long deviceTypeID)throws Exception {
        Long destinationID = bean.getId();
        Long destinationEntityID = bean.getJSONObject("module").getLong("id");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        Long serviceActionId = getServiceActionId(serviceID);
        // The module id comes from the response bean's module.id rather than from the rule, so the
        // link reflects the module the record is actually in.
        Criteria cri = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"),destinationID,0);
        cri = cri.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"),destinationEntityID,0));
        DataObject dObj=DataAccessUtil.getInstance().get("IntegrationEntityInstanceAssociation", cri);
        Row row=null;
        Boolean isAdd = true;
        if(dObj!=null && dObj.containsTable("IntegrationEntityInstanceAssociation")) {
            row=dObj.getFirstRow("IntegrationEntityInstanceAssociation");
            isAdd = false;
        }else {
            row= new Row("IntegrationEntityInstanceAssociation");
            row.set("INSTANCE_ID",destinationID);
            row.set("ENTITY_ID",destinationEntityID);
        }
        // Columns are chosen by service name. A name outside these four leaves only INSTANCE_ID
        // and ENTITY_ID set on a new row.
        if("OpManager".equals(serviceName)) {
            row.set("OPM_INSTANCE_ID",sourceId);
            row.set("OPM_DEVICE_TYPE_ID",deviceTypeID);
            row.set("OPM_ACTION_ID",serviceActionId);
        }
        else if("Applications Manager".equals(serviceName)) {
            row.set("APM_INSTANCE_ID",sourceId);
            row.set("APM_DEVICE_TYPE_ID",deviceTypeID);
            row.set("APM_ACTION_ID",serviceActionId);
        }
        else if("UEM Products".equals(serviceName)) {
            row.set("DC_INSTANCE_ID",sourceId);
            row.set("DC_DEVICE_TYPE_ID",deviceTypeID);
            row.set("DC_ACTION_ID",serviceActionId);
        }
        else if("Site27_7".equals(serviceName)) {
            row.set("SITE24_7_INSTANCE_ID",sourceId);
            row.set("SITE24_7_DEVICE_TYPE_ID",deviceTypeID);
            row.set("SITE24_7_ACTION_ID",serviceActionId);
        }
        if(isAdd) {
            dObj.addRow(row);
        } else {
            dObj.updateRow(row);
        }
        // One update call writes either the added or the changed row.
        DataAccessUtil.getInstance().update(dObj);
        deleteIntegrationRuleFailureForDevice(sourceId, deviceTypeID);
        setSDPDeviceID(destinationID);
        setSDPBean(bean);
    }

    /**
     * Creates the record with the fromIntegrationRule flag set, since skipFromSyncRule is false.
     */
    private EntityBeanObject createInstance(Entity destinationEntity, EntityBeanObject inputData,Long serviceID) { 
        return invokeAPICall(destinationEntity, inputData, EntityOperation.ADD, null,false,serviceID); 
    }

    /**
     * Updates record destinationDeviceID the same way createInstance creates one.
     */
    private EntityBeanObject updateInstance(Entity destinationEntity, EntityBeanObject inputData,Long destinationDeviceID, Long serviceID) { 
        return invokeAPICall(destinationEntity, inputData, EntityOperation.UPDATE, destinationDeviceID,false, serviceID); 
    }

    /**
     * Single path for record calls to the v3 API, made as the system user. The transient map
     * always asks to skip layout validation and names the service in data_from;
     * fromIntegrationRule is added unless skipFromSyncRule is true, and asset-category add and
     * update calls also get history fields. Returns the response bean or null. On an API failure
     * it logs, stores the error message and status code in thread state and writes a system log
     * entry. Any exception is logged and yields null with no status stored.
     */
    private EntityBeanObject invokeAPICall(Entity entity, EntityBeanObject beanObj, EntityOperation operation, Long entityID, Boolean skipFromSyncRule, Long serviceID) {
        try {
            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
            HashMap transientMap = new HashMap();
            if (!skipFromSyncRule) {
                transientMap.put("fromIntegrationRule", "true");
            }
            transientMap.put("skip_layout_validation", true);
            transientMap.put("data_from",serviceName);
            APIRequest request = null;
            // History fields are added only for an add or update with a bean, and only when the
            // entity's module belongs to the asset category.
            if (((operation == EntityOperation.ADD) || (operation == EntityOperation.UPDATE)) && (beanObj != null) && ("asset".equals(SDModuleUtil.getModuleDetails(entity.getName()).getCategoryName()))) {
                updateInputForAssetHistory(beanObj,transientMap,serviceName);
            }
            if (operation == EntityOperation.ADD) {
                request = SDPAPIUtil.invokeAddAPI(entity.getName(), null, beanObj, ServiceDeskUtil.getInstance().getSystemUser(),Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),transientMap,false,false);
            } else if (operation == EntityOperation.UPDATE) {
                request = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityID, null, beanObj, ServiceDeskUtil.getInstance().getSystemUser(),Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),transientMap,false,false);
            } else if (operation == EntityOperation.DELETE) {
                request = SDPAPIUtil.invokeDeleteAPI(entity.getName(), entityID, null, ServiceDeskUtil.getInstance().getSystemUser(),Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),transientMap);
            } else if (operation == EntityOperation.GET) {
                request = SDPAPIUtil.invokeGetAPI(entity.getName(), entityID, null, ServiceDeskUtil.getInstance().getSystemUser(),Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),transientMap);
            }
            // As in addDeviceType, only the first message of the first entity becomes the error
            // text. When there is none, the text ends in "null".
            if (request.er.getFinalStatus() != MessageType.SUCCESS) {
                String errormessage = null;
                java.util.List<EntityMessages> ems = request.er.getMessages();
                if ((ems != null) && (ems.get(0) != null)) {
                    EntityMessages em = ems.get(0);
                    java.util.List<Message> msgList = em.getMessages();
                    if ((msgList != null) && (msgList.get(0) != null)) {
                        Message emsg = msgList.get(0);
                        JSONObject msg = emsg.getMessageJSON();
                        errormessage =("Field - " + msg.optString("field") + " :  Message - " + msg.optString("message") + " " + msg.optString("status_code"));
                    }
                }
                // The stored text reads "Unable to <OPERATION> instance for entity :<entity name>
                // : Message : - <detail>". executeIntegrationRule and deleteInstance later use it
                // as the exception message.
                String errorMessage = ("Unable to " + operation.name() + " instance for entity :" + entity.getName() + " : Message : - " + errormessage);
                LOGGER.log(Level.INFO, errorMessage);
                setErrorMsg(errorMessage);
                setStatusCode((long) request.er.getFinalStatus().getStatusCode());
                ServiceDeskUtil.getInstance().populateSystemLog("integration_sync_rules", "-", errorMessage, "-", 2, 1);
                return null;
            }
            // On success the response is looked up under the request's operation and then under
            // the entity's name. If it is absent, the method returns null after the status code
            // has been stored.
            JSONObject obj = request.result.er.getResultJSON(request.operation);
            JSONObject responseObj = obj.optJSONObject(entity.getName());
            setStatusCode((long) request.er.getFinalStatus().getStatusCode());
            if (responseObj == null) {
                return null;
            }
            return (EntityBeanObject)responseObj;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to add/update/delete instance for entity :" + entity.getName() + " : Message :  " + e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Starts a blank bean for the destination entity and sets its primary field, name or else
     * title, to the device's name. The entity must have one of these two fields.
     */
    private EntityBeanObject constructInputData(Entity destinationEntity,JSONObject currentBean) throws Exception {
        EntityBeanObject toReturnBean = (EntityBeanObject) destinationEntity.getNewBeanObject();
        Field destinationPrimaryField = destinationEntity.getFieldByName("name");
        if(destinationPrimaryField == null)
            destinationPrimaryField = destinationEntity.getFieldByName("title");
        toReturnBean.put(destinationPrimaryField.getName(), currentBean.getString("name"));
        return toReturnBean;
    }
    
    /**
     * Copies each mapped device field into the bean. A mapping whose destination field no longer
     * exists on the entity is skipped, and so is a value that is null or prints as "null", which
     * covers JSONObject.NULL. Values for dynamic fields go into the entity's holder object under
     * the field name, so a mapping to dynamic field f puts value under f inside the holder.
     */
    private EntityBeanObject copyDataForFieldMapping(EntityBeanObject inputData,Entity destinationEntity,JSONObject currentBean,IntegrationSyncRule syncRule) throws Exception{
        List<IntegrationFieldMapping> fieldMappingList = syncRule.getFieldMappingList();
        Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        if (fieldMappingList != null && fieldMappingList.size() > 0) {
            Field destinationField = null;
            String destinationHolderName = null;
            Object sourceValue = null;
            for (IntegrationFieldMapping fieldMapping : fieldMappingList) {
                // The destination name is resolved against this entity, so a mapping that names a
                // field of another module is skipped here.
                destinationField = EntityFields.getFieldByName(destinationEntity, fieldMapping.getDestinationField());
                if (destinationField == null) {
                    continue;
                }
                sourceValue = getSourceFieldValue(currentBean, fieldMapping.getSourceField(),0,destinationField,syncRule.canAddReferEntity(),systemUserId,syncRule.getSourceModuleID());
                if (sourceValue == null || "null".equals(sourceValue.toString())) {
                    continue;
                }
                if (destinationField.isDynamicField()) {
                    destinationHolderName = ((DynamicField) destinationField).getUdfHolder().getName();
                    // The holder object is created once and reused, so several dynamic-field
                    // mappings end up in one holder.
                    if (!inputData.has(destinationHolderName)) {
                        inputData.put(destinationHolderName, new JSONObject());
                    }
                    JSONObject jObj = inputData.getJSONObject(destinationHolderName);
                    jObj.put(destinationField.getName(), sourceValue);
                    inputData.put(destinationHolderName, jObj);
                } else {
                    inputData.put(destinationField.getName(), sourceValue);
                }
            }
        }
        return inputData;
    }
    
    /**
     * Resolves a possibly dotted source key against the device JSON and adapts the result to the
     * destination field. For "a.b", the call for index 0 reads currentBean.a, which must be a JSON
     * object, and recurses with index 1 to read b from it. A key starting with pick_ is read as
     * its object's name. For a single-valued reference field, the text becomes an object with the
     * id of a matching record found or created, or else an object with the text as its name.
     */
    private Object getSourceFieldValue(JSONObject currentBean, String sourceKey, int index,Field field,Boolean canAddReferEntity,Long userId, Long sourceDeviceTypeID) throws Exception{
        String[] sourceKeys = sourceKey.split("\\.");
        String key = sourceKeys[index];
        Object sourceValue = null;
        if (key.startsWith("pick_")) {
            sourceValue = currentBean.getJSONObject(key).get("name");
        } else {
            sourceValue = currentBean.opt(key);
        }
        // Recursion continues only while segments remain and the current value is present and not
        // JSON null. A missing intermediate value ends the walk and the method returns null.
        if((index != (sourceKeys.length - 1)) && (sourceValue != null) && !"null".equals(sourceValue.toString())) {
            return getSourceFieldValue((JSONObject)sourceValue, sourceKey,index+1, field,canAddReferEntity,userId,sourceDeviceTypeID);
        }
        // Plain fields, collections and missing values are returned unchanged; only a
        // single-valued reference field needs an id lookup.
        if(field.getRefEntity() == null || field.isCollection() || sourceValue == null){
            return sourceValue;
        }
        Long refEntityId = getRefEntityId(field, sourceValue.toString());
        // A referenced record is created only when the rule allows it through canAddReferEntity.
        if(refEntityId == null && canAddReferEntity) {
            JSONObject referEntityJSON = new JSONObject().put("name", sourceValue.toString());
            Boolean isAssetFieldProductField = "asset".equals(SDModuleUtil.getModuleDetails(field.getEntity().getName()).getCategoryName()) ;
            // A product needs a product type. On an asset module the type is the module itself.
            // Elsewhere it is the asset module whose display name equals the device type's name,
            // and for the "Applications Manager" service it is always asset_computer.
            if("product".equals(field.getRefEntity().getName())) {
                Long entityID = SDModuleUtil.getEntityID(field.getEntity().getName());
                if(!isAssetFieldProductField) {
                    String deviceTypeName = getDeviceTypeName(sourceDeviceTypeID);
                    entityID = AssetModuleEntityDOUtil.getInstance().getIDFromDisplayName(deviceTypeName);
                    if(IntegrationUtil.getInstance().getServiceID("Applications Manager").equals(getServiceID(sourceDeviceTypeID))) {
                        entityID = SDModuleUtil.getEntityID("asset_computer");
                    }
                }
                // Without a product type no product is created, and the value is passed as a name
                // for the API to resolve.
                if(entityID == null) {
                    return new JSONObject().put("name", sourceValue.toString());
                }
                referEntityJSON.put("all_product_type",new JSONObject().put("id",entityID));
            }
            refEntityId = createRefEntityAndGetId(field.getRefEntity(), field,referEntityJSON,userId);
        }
        // When no id was found or created, the name form is sent.
        if(refEntityId == null) {
            sourceValue = new JSONObject().put("name", sourceValue.toString());
        }
        else {
            sourceValue = new JSONObject().put("id", refEntityId);
        }
        return sourceValue;
    }
    
    /**
     * Returns the ID of the first entity whose name matches, or null when none match.
     */
    private Long getRefEntityId(Field field,String value) throws Exception{
        Entity parentEntity=field.getEntity();
        Entity referEntity=field.getRefEntity();
        String refEntityPluralName = SDModuleUtil.getModuleDetails(referEntity.getName()).getApiPluralName();
        field.getName();
        Long refEntityId = null;
        // The search criteria on name come from getRuleToSearchReferEntity. The list is read under
        // the referenced module's API plural name.
        JSONObject criteriaObject = getRuleToSearchReferEntity(parentEntity,referEntity,"name",value,field);
        JSONObject inputData = new JSONObject();
        inputData.put("list_info", new JSONObject().put("search_criteria", criteriaObject));
        APIResult result = SDPAPIUtil.invokeListAPICall(referEntity.getName(), new JSONObject().put("search_criteria", criteriaObject), null,ServiceDeskUtil.getInstance().getSystemUser(),Boolean.valueOf(false),Boolean.valueOf(false)).result;
        JSONObject resultJSON = result.getResultJSON(EntityOperation.GET);
        JSONArray resultArray = (JSONArray)resultJSON.get(refEntityPluralName);
        if(resultArray.length()>0) {
            refEntityId = resultArray.getJSONObject(0).getLong("id");
        }
        return refEntityId;
    }
    
    /**
     * Builds a RuleParser criteria object for the given field and value. For user entities it adds
     * a status criterion on RESIGNED; for option entities it narrows the search by this dynamic
     * field's id. An empty value returns null. An exception while adding the option narrowing
     * leaves only the name criterion.
     */
    private JSONObject getRuleToSearchReferEntity(Entity parentEntity,Entity referEntity, String fieldName, String value,Field field) {
        if(value.isEmpty()) {
            return null;
        }
        JSONObject search = RuleParser.getCriteriaObject(fieldName, value, 0);
        if("user".equals(referEntity.getName())) {          //User is resigned, skip.
            // " AND ".trim() yields "AND", the operator string passed to RuleParser.combine.
            RuleParser.combine(search,RuleParser.getCriteriaObject("status","RESIGNED",1), " AND ".trim()); 
        }
        try {
            if (referEntity.getName().equals("option") || referEntity.isDescendantOf(Entity.getByName("option"))) {
                Long selectableFieldId = ((DynamicField)EntityFields.getFieldByName(parentEntity,  field.getName())).getId();
                RuleParser.combine(search, RuleParser.getCriteriaObject("field", selectableFieldId, 0), (" AND ").trim());
            }
        } catch (Exception e) {}
        return search;
    }
    
    /**
     * Creates a referenced record and returns its id, for two kinds only: options of a dynamic
     * field, posted under udf_fields/<field id>/options, and products. Any other referenced entity
     * returns null without a call. The id is read from the first key left in the add response
     * after response_status is removed, so the response must hold exactly one other key.
     */
    public Long createRefEntityAndGetId(Entity referEntity,Field field,JSONObject referEntityJSON,Long userId) throws Exception{
        Long refEntityId = null;
        String reqPath = null;
        Entity optionEntity = Entity.getByName("option");
        if (referEntity.getName().equals("option") || referEntity.isDescendantOf(optionEntity)) {
            reqPath = "udf_fields/" + String.valueOf(((DynamicField)field).getId()) + "/options";
        } 
        else if (!"product".equals(referEntity.getName()) ){          
            return null;
        }
        
        APIRequest apiRequest=SDPAPIUtil.invokeAddAPI(referEntity.getName(), reqPath, referEntityJSON, userId,Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false,false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            APIResult result=new APIResult(apiRequest.er);
            JSONObject response=result.getResultJSON(EntityOperation.ADD);
            // The id is taken only for HTTP 200 or 201; any other success code leaves the result
            // null.
            if((result.getFinalHttpStatusCode(EntityOperation.ADD)==200) || (result.getFinalHttpStatusCode(EntityOperation.ADD)==201)) {
                response.remove("response_status");
                refEntityId = response.getJSONObject(response.keys().next()).getLong("id");
            }
        }
        else {
            LOGGER.log(Level.INFO, "Unable to create refer entity for entity :" + referEntity.getName() + " : Message :  " + apiRequest.result.getResultJSON(EntityOperation.ADD));
        }
        return refEntityId;
    }
    
    /**
     * Records why no rule applied and sets the same code as the thread's status:
     * RULE_CRITERIA_NOT_MATCHING when the type has rules but none matched, RULE_NOT_AVAILBLE when
     * it has none. A type with no rules is also recorded once as unknown.
     */
    private void handleSyncFailure(Long sourceModuleID, Long serviceID, JSONObject currentBean) throws Exception {
        if (isRuleConfigured(sourceModuleID)) {
            addSyncFailedDevice(currentBean, IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING, sourceModuleID);
            setStatusCode(IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING);
        } else {
            addSyncFailedDevice(currentBean, IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE, sourceModuleID);
            setStatusCode(IntegrationSyncRuleConstants.RULE_NOT_AVAILBLE);
        }
        if ((!isUnknownDeviceTypeAdded(sourceModuleID)) && (!isRuleConfigured(sourceModuleID))) {
            addUnknownDeviceType(sourceModuleID);
        }
    }

    /**
     * Parses the META_INFO stored with the type in the cache. The row must exist whenever the
     * table is present. The parsed JSON carries the fields object that the field-mapping code
     * reads.
     */
    public JSONObject getMetaInfo(Long id)throws Exception{
        DataObject deviceTypeDO = getDeviceTypeDO();
        if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType")){
            Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), id, 0));
            return new JSONObject(row.getString("META_INFO"));
        }
        return null;
    }

    /**
     * Returns DEVICE_TYPE, the type string as the service sends it in meta_info.device_type. It is
     * used in log messages and in the name search.
     */
    public String getDeviceAPIName(Long deviceTypeID) throws Exception{
        DataObject deviceTypeDO = getDeviceTypeDO();
        if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType")){
            Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), deviceTypeID, 0));
            return row.getString("DEVICE_TYPE");
        }
        return null;
    }

    /**
     * Sends the new name and meta_info for the device type. A failed update records the device as
     * failed with the API's first message and throws 4004, so the sync of this device stops before
     * any rule runs.
     */
    private void updateMetaInfo(Long deviceTypeID,JSONObject inputData) throws Exception{
        JSONObject metaInfo = inputData.getJSONObject("meta_info");
        JSONObject deviceInputData = new JSONObject();
        deviceInputData.put("name", metaInfo.getString("name"));
        deviceInputData.put("meta_info", metaInfo);
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("integration_device_type", deviceTypeID, null, deviceInputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null,false,false);
        if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
         
            List<EntityMessages> ems = apiRequest.er.getMessages();
            String errormessage="";
            if(ems!=null&&ems.get(0)!=null) {
                EntityMessages em = ems.get(0);
                List<Message> msgList=em.getMessages();
                if(msgList!=null && msgList.get(0)!=null ) {
                    Message emsg=msgList.get(0);
                    JSONObject msg=emsg.getMessageJSON();
                     errormessage="Field - "+msg.optString("field")+" :  Message - "+msg.optString("message") + " " + msg.optString("status_code");
                    
                }
            }
            addSyncFailedDevice(inputData.getJSONObject("device_info"),errormessage, deviceTypeID);
            throw new SDPAPIException(errormessage,4004);
        }
        LOGGER.log(Level.INFO, "Meta info updated for device type : "+getDeviceAPIName(deviceTypeID));
        
    }

    /**
     * Keeps a rule's field mapping in step with its device type. Mappings whose source field has
     * left meta_info are dropped. When attributes may be added, each field that
     * updateModuleWithFields mapped to a module field is appended, unless its source or its
     * destination already appears in the mapping. Only a changed mapping is saved, through an
     * update that carries just field_mapping. Returns the saved rule on success and the locally
     * changed rule otherwise.
     */
    private IntegrationSyncRule updateIntegrationSyncRule(IntegrationSyncRule bean) throws Exception{

        Long deviceTypeID = bean.getSourceModuleID();
        Long destinationModuleID =bean.getDestinationModuleID();
        Long serviceID = getServiceID(deviceTypeID);
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        Map<String,Object> conf = getServiceConf(serviceID);
        Boolean canAddAttribute = (Boolean) conf.get("add_attribute_if_not_exists");
        String syncTo = (String) conf.get("sync_to");
        Boolean isFieldMappingChanged = false;

        // getInstance() returns this same instance, so this reads the same device-type cache.
        JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(deviceTypeID);
        isFieldMappingChanged = removeDeletedFieldsFromFieldMapping(bean,metaInfo);


        // updateModuleWithFields returns null unless add_attribute_if_not_exists is on, in which
        // case no mapping is added.
        HashMap<String,String> fieldMap = updateModuleWithFields(metaInfo, serviceName,canAddAttribute,syncTo,destinationModuleID);
        if(fieldMap!=null && !fieldMap.isEmpty()){
            JSONArray fieldMapping = bean.getFieldMapping();
            Set<String> existingFieldsInMapping = new HashSet<>();
            Set<String> existingSDPFieldsInMapping = new HashSet<>();
            if(fieldMapping!=null) {
                // Both sides are collected so a new pair is added only when neither end is already
                // mapped. With an existing mapping cpu to udf_cpu, a returned pair cpu to udf_cpu2
                // is skipped because of its source, and a pair mem to udf_cpu because of its
                // destination.
                fieldMapping.forEach((mapField)->{
                    JSONObject fieldMappingJson = (JSONObject) mapField;
                    existingFieldsInMapping.add(fieldMappingJson.optJSONObject("source_field").getString("name"));
                    existingSDPFieldsInMapping.add(fieldMappingJson.optJSONObject("destination_field").getString("name"));
                });
            }
            for (String field : fieldMap.keySet()) {
                if(!existingFieldsInMapping.contains(field) && !existingSDPFieldsInMapping.contains(fieldMap.get(field))){
                    JSONObject fieldMappingJson = new JSONObject();
                    fieldMappingJson.put("source_field",  new JSONObject().put("name", field));
                    fieldMappingJson.put("destination_field", new JSONObject().put("name", fieldMap.get(field)));
                    EntityBeanObject integrationFieldMapping = EntityBeanObject.getNewBeanObject(Entity.getByName("integration_field_mapping"),fieldMappingJson);
                    if(fieldMapping==null){
                        fieldMapping = new JSONArray();
                    }
                    fieldMapping.put(integrationFieldMapping);
                    isFieldMappingChanged = true;
                }
            }
            if(isFieldMappingChanged){
                bean.setFieldMapping(fieldMapping);
            }
        }
        if(isFieldMappingChanged){
            
            // A blank bean carrying only field_mapping keeps the update from rewriting other rule
            // properties.
            IntegrationSyncRule syncRuleBean = (IntegrationSyncRule) EntityBeanObject.getNewBeanObject(Entity.getByName("integration_sync_rule"));
            syncRuleBean.setFieldMapping(modifyInputDataForFieldMapping(bean));
            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("integration_sync_rule", bean.getId(), null, syncRuleBean, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null,false,false);
            if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                LOGGER.log(Level.INFO, "Field mapping updated for device type : "+getDeviceAPIName(deviceTypeID));
                // A failed update falls through and returns the bean with its changed mapping,
                // which is then used without having been saved.
                return (IntegrationSyncRule) apiRequest.result.getResultJSON(EntityOperation.UPDATE).get("integration_sync_rule");
            }
            return bean;
        }
        return bean;
    }

    /**
     * Strips display_name from both field objects, and the mapping id, so the update sends names
     * only. The objects inside the rule's own array are changed in place rather than copied.
     */
    private JSONArray modifyInputDataForFieldMapping(IntegrationSyncRule inputData) {
        JSONArray jsonArray = inputData.getFieldMapping();
        JSONArray toReturnArray = new JSONArray();
        int index = 0;
        for (; index < jsonArray.length(); index++) {
            JSONObject jObj = jsonArray.getJSONObject(index);
            jObj.getJSONObject("source_field").remove("display_name");
            jObj.remove("id");
            jObj.getJSONObject("destination_field").remove("display_name");
            toReturnArray.put(jObj);
        }
        return toReturnArray;
    }
    
    /**
     * Removes mappings whose source field is no longer a key of meta_info.fields. Stepping i back
     * after each removal revisits the element that shifted into the slot: with [a, b, c] and b
     * removed at i = 1, c moves to index 1 and is checked next. Returns true when anything was
     * removed.
     */
    private boolean removeDeletedFieldsFromFieldMapping(IntegrationSyncRule integrationSyncRule, JSONObject metaInfo) throws Exception {
        JSONArray fieldMapping = integrationSyncRule.getFieldMapping();
        int oldFieldMappingLength = fieldMapping != null ? fieldMapping.length() : 0;
        int newFieldMappingLength = oldFieldMappingLength;
        if(fieldMapping!=null) {
            for(int i=0;i<fieldMapping.length();i++){
                JSONObject fieldMappingJson = fieldMapping.getJSONObject(i);
                String sourceField = fieldMappingJson.getJSONObject("source_field").getString("name");
                if(!metaInfo.getJSONObject("fields").has(sourceField)){
                    fieldMapping.remove(i);
                    newFieldMappingLength--;
                    i--;
                }
            }
            if(newFieldMappingLength!=oldFieldMappingLength) {
                integrationSyncRule.setFieldMapping(fieldMapping);
            }
        }
        return oldFieldMappingLength != newFieldMappingLength;
    }

    /**
     * Meta info counts as changed when the type name differs or the sets of "key(display_type)"
     * strings differ, so a changed display type of a single field also counts. Field order plays
     * no part.
     */
    private boolean isDifferentMetainfo(JSONObject oldMetaInfo, JSONObject newMetaInfo) throws Exception {
        if(!oldMetaInfo.getString("name").equals(newMetaInfo.getString("name"))){
            return true;
        }
        List<String> oldFieldNames = getFieldNameFromMetainfo(oldMetaInfo);
        List<String> newFieldNames = getFieldNameFromMetainfo(newMetaInfo);
        
        // Different sizes settle the question early. With equal sizes, the two containment loops
        // catch a renamed field.
        if(oldFieldNames.size() != newFieldNames.size()){
            return true;
        }
        for(String temp : oldFieldNames){
            if(!newFieldNames.contains(temp)){
                return true;
            }
        }
        for(String temp : newFieldNames){
            if(!oldFieldNames.contains(temp)){
                return true;
            }
        }
        return false;
    }
 /**
  * Pages through the type's enabled rules in index order, 100 at a time. Returns the first rule
  * whose filter condition matches the device, or null when no page has one.
  */
 private IntegrationSyncRule getSyncRuleBasedOnFilter(Long sourceModuleID,JSONObject currentBean) throws Exception{

     IntegrationSyncRule syncRule = null;
     String deviceType=getDeviceTypeName(sourceModuleID);
     int start_index= 1;
     Boolean isValid = false;
     Boolean hasMoreRow = false;
     do{
         JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID, null,start_index);
         // The service id is looked up again on every page, though it depends only on
         // sourceModuleID.
         Long serviceID=getServiceID(sourceModuleID);

     JSONObject inputData = new JSONObject().put("list_info", listInfo);
     inputData.put("service", new JSONObject().put("id", serviceID));
     APIResult apiResult = SDPAPIUtil.invokeListAPICall("integration_sync_rule", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null, false).result;
     JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
     hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
         JSONArray syncRuleArray = (JSONArray) resultJSON.get("integration_sync_rules");
         for (int index = 0; index < syncRuleArray.length(); index++) {
             syncRule = (IntegrationSyncRule) syncRuleArray.getJSONObject(index);
             isValid = isBeanMatchingForFilter((JSONArray)syncRule.getCondition() , currentBean,deviceType);
             if (isValid) {
                 break;
             }
             // Clearing after a miss makes the method return null when the last rule tried did not
             // match.
             syncRule = null;

         }
     // The step of 100 matches row_count in getSearchCriteriaForSyncRule, so no rule is skipped or
     // read twice.
     start_index+=100;
     }while(!isValid&&hasMoreRow);
     return syncRule;
}

    /**
     * Evaluates a rule's condition with RuleParser against a holder built from the device type
     * name and the device JSON.
     */
    private Boolean isBeanMatchingForFilter(JSONArray condition, JSONObject currentBean, String deviceType) throws Exception{
        Boolean isValid = false;
        if (condition != null && condition != JSONObject.NULL && condition.length() > 0 ) {
            IntegrationEntityDOHolder holder = new IntegrationEntityDOHolder(deviceType, null, currentBean);
            Rule rule = RuleParser.getRule(condition);
            if (rule.eval(holder)) {
                isValid = true;
            }
        } else {
            // when there is no condition in the rule , it will always be valid
            isValid = true;
        }
        return isValid;
    }
    /**
     * Tries each enabled rule of the type, in index order and page by page, until one rule's
     * identifier rule finds an existing SDP record. Returns that record id and the rule, or null.
     * When the type has exactly one rule and that rule stopped because a source field was empty,
     * 4001 is thrown instead of moving on to the name search. With more rules, an empty field is
     * only recorded as a failure.
     */
    private HashMap getSyncRuleBasedOnIdentifier(Long sourceModuleID,JSONObject currentBean) throws Exception{
        
        int start_index= 1;
        Boolean hasMoreRow = false;
        IntegrationSyncRule syncRule = null;
        Long destinationDeviceID=null;
        HashMap toReturnMap = null;
        int syncRuleCount = 0;
        ArrayList<Boolean> hasNullValueFromIdentificationRule = new ArrayList<>();
        do{
        JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID, null,start_index);
        Long serviceID=getServiceID(sourceModuleID);
        JSONObject inputData = new JSONObject().put("list_info", listInfo);
        inputData.put("service", new JSONObject().put("id", serviceID));
        APIResult apiResult = SDPAPIUtil.invokeListAPICall("integration_sync_rule", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null, false).result;
        JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
        hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
        JSONArray syncRuleArray = (JSONArray) resultJSON.get("integration_sync_rules");
        for (int index = 0; index < syncRuleArray.length(); index++ ) {
            syncRuleCount++;
            syncRule = (IntegrationSyncRule) syncRuleArray.getJSONObject(index);
            // For each rule stopped by empty identifier fields, the shared list gets a true entry;
            // the check after the loop reads only its first entry.
            destinationDeviceID = getSdpDeviceIDFromIdentifyRule(syncRule, currentBean,hasNullValueFromIdentificationRule);
            if ( destinationDeviceID != null){
                break;
            }
        }
        // Stopping on a hit keeps syncRule pointing at the rule that found the record.
        if ( destinationDeviceID != null || !hasMoreRow){
            break;
        }
        start_index+=100;
        }while(hasMoreRow);
        if ( destinationDeviceID != null){
            toReturnMap=new HashMap();
            toReturnMap.put("instance_id",destinationDeviceID);
            toReturnMap.put("integration_sync_rule",syncRule);
        }
        else if ( syncRuleCount == 1 && !hasNullValueFromIdentificationRule.isEmpty() && hasNullValueFromIdentificationRule.get(0)){
            throw new SDPAPIException("The specified field in the identification rule is empty. Ensure data is available in integrated product or update the rule to use a valid field.",4001);
        } 
        return toReturnMap;
    }

     /**
      * Looks for the record that an identifier rule points to; with no identifier rule there is no
      * lookup. Empty source values other than sline_dns_name stop the lookup with a failure that
      * names the empty fields. Otherwise the destination module is searched with the built
      * criteria. Each candidate's full record is then fetched and rechecked by
      * checkIfBeanMatchingIPAddressWithContainsCondition, and the first one that passes is
      * returned.
      */
     private Long getSdpDeviceIDFromIdentifyRule(IntegrationSyncRule syncRule, JSONObject currentBean, ArrayList<Boolean> hasNullValueFromIdentificationRule) throws Exception {
        
        JSONArray identificationRule = (JSONArray) syncRule.getIdentifierRule();
        if ( identificationRule == null || identificationRule == JSONObject.NULL || identificationRule.isEmpty() ){
            return null;
        }
        Entity destinationEntity = Entity.getByName(syncRule.getDestinationModule().getString("name"));
        ArrayList<String> nullValueFields = new ArrayList<>();
        JSONArray searchCriteria = getSearchCriteriaForIdentificationRule( (JSONArray)syncRule.getIdentifierRule(), currentBean, destinationEntity,syncRule.getSourceModuleID(), nullValueFields);
        if ( !nullValueFields.isEmpty()){
            // The listed names are display names from the device type's meta_info, joined with ",
            // ".
            String errorMsg = "The specified field in the identification rule (" +
                    nullValueFields.stream().collect(Collectors.joining(", ")) + ") is empty. Ensure data is available in integrated product or update the rule to use a valid field.";
            addSyncFailedDevice(currentBean, errorMsg, syncRule.getSourceModuleID());
            hasNullValueFromIdentificationRule.add( true );
            return null;
        }
        JSONObject desListInfo = getListInfo(searchCriteria);
        // Only the first 100 candidates, sorted by name, are searched, as set in getListInfo.
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(destinationEntity.getName(), desListInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            return null;
        }
        JSONObject desResultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
        JSONArray destinationArray = (JSONArray) desResultJSON.get(destinationEntity.getPluralName());
        if ( !destinationArray.isEmpty()){
            for ( int i = 0 ; i < destinationArray.length() ; i++){
                JSONObject jObj = destinationArray.getJSONObject(i);
                // The list holds only ids, so the full record is read for the contains check.
                APIRequest beanRequest = SDPAPIUtil.invokeGetAPI(destinationEntity.getName(), jObj.getLong("id"), null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, null);
                if (!SDPAPIUtil.isAPICallSuccessfull(beanRequest)) {
                    continue;
                }
                JSONObject fullBean = beanRequest.result.getResultJSON(EntityOperation.GET).getJSONObject(destinationEntity.getName());
                if(checkIfBeanMatchingIPAddressWithContainsCondition(identificationRule,currentBean,fullBean,destinationEntity)){
                    return jObj.getLong("id");
                }
            }
        }
        return null;
   }

   /**
    * Asks for ids only, sorted by name, starting at the first row, at most 100 rows.
    */
   private JSONObject getListInfo(JSONArray searchCriteria){
        JSONObject searchObj = new JSONObject();
        searchObj.put("row_count", 100);
        searchObj.put("fields_required",new JSONArray().put("id"));
        searchObj.put("sort_field", "name");
        searchObj.put("sort_order", "asc");
        searchObj.put("start_index", 1);
        searchObj.put("search_criteria", searchCriteria);

        return searchObj;
    }

    /**
     * Turns identifier rule entries, children included, into list search criteria on the
     * destination module. Each entry becomes a field, condition and logical operator, with the
     * device's value in a values array; dynamic fields are addressed as holder.field. An entry
     * whose source value is missing adds the field's display name to nullValueFields, except
     * sline_dns_name, which is left out of the search instead. A "starts with" entry on name also
     * gets an OR "is" entry on the same field.
     */
    private JSONArray getSearchCriteriaForIdentificationRule(JSONArray identificationRuleArray, JSONObject currentBean,Entity destinationEntity,Long sourceModuleID, ArrayList<String> nullValueFields ) throws Exception {

       JSONArray jsonArray = new JSONArray() ;
       for ( int index = 0 ; index < identificationRuleArray.length() ; index++ ){
            JSONObject jObj = new JSONObject();
            JSONObject ruleObj=identificationRuleArray.getJSONObject(index);
            String sourceFieldName = ruleObj.getString("source_field");
            String condition = ruleObj.getString("condition");
            Object value = currentBean.has(sourceFieldName) ? currentBean.get(sourceFieldName) : null;
            if ( value == null || value == JSONObject.NULL){
                if(!"sline_dns_name".equals(sourceFieldName)) {
                    nullValueFields.add(getDisplayNameOfDeviceTypeField(sourceFieldName, sourceModuleID));
                }
                else {
                    continue;
                }
            }
            String destinationFieldName = ruleObj.getString("destination_field");

            Field destinationField = EntityFields.getFieldByName(destinationEntity, destinationFieldName);
            if(destinationField.isDynamicField()){
                DynamicField dynamicField = (DynamicField) destinationField;
                destinationFieldName = dynamicField.getUdfHolder().getName() + "." + destinationFieldName;
            }
            jObj.put("field",destinationFieldName);
            jObj.put("condition",condition);
            jObj.put("logical_operator", ruleObj.getString("logical_operator"));
            // value is null here only for a field already added to nullValueFields, and in that
            // case the caller drops the search.
            if(value == null){
                jObj.put("value",JSONObject.NULL);
            }
            else{
                jObj.put("values",new JSONArray().put(value));
            }
            if ( ruleObj.optJSONArray("children") != null && !ruleObj.optJSONArray("children").isEmpty()){
                // Children share nullValueFields, so an empty field at any depth stops the whole
                // lookup.
                jObj.put("children",getSearchCriteriaForIdentificationRule(ruleObj.getJSONArray("children"),currentBean,destinationEntity,sourceModuleID,nullValueFields));
            }
            jsonArray.put(jObj);
            // a "starts with" rule on the name also matches an exact name
            if ( "name".equals(sourceFieldName) && Operation.Conditions.SW.getKey().equals(condition) ){
                JSONObject equalCondition = new JSONObject();
                equalCondition.put("field",ruleObj.getString("destination_field"));
                equalCondition.put("condition",Operation.Conditions.IS.getKey());
                equalCondition.put("logical_operator","OR");
                equalCondition.put("value",new JSONArray().put(value));
                jsonArray.put(equalCondition);
            }
        }
       return jsonArray;
   }

    /**
     * Sets the order of a source type's rules. index lists DATASYNC_IDs, and position i gives
     * INDEX i + 1, so [42, 17] gives rule 42 index 1 and rule 17 index 2. Every stored rule of the
     * type must be listed and nothing else: an unlisted rule or a leftover id throws 4001. The
     * caller must be authorized for the service, or 4002 is thrown. A repeated id keeps its last
     * position: [42, 42, 17] gives 42 index 2 and 17 index 3.
     */
    public void applyReorder(JSONObject inputData) throws Exception{
        Long srcEntId = inputData.getJSONObject("source_module").getLong("id");
        JSONArray index = inputData.getJSONArray("index");

        HashMap<Long,Long> indexMap = new HashMap<>();
        Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(srcEntId);
        if(!isAuthorizedForService(serviceID)){
            throw new SDPAPIException(4002);
        }
        for (int i = 0; i < index.length(); i++) {
            indexMap.put(index.getLong(i),i + 1L);
        }
        Criteria searchCriteria = new Criteria(Column.getColumn("IntegrationDataSync","SOURCE_ENTITY_ID"), srcEntId, 0);
        DataObject dataObject = DataAccessUtil.getInstance().get("IntegrationDataSync", searchCriteria);
        // Rows are changed only in the DataObject. An exception before the final update leaves the
        // stored order untouched.
        Iterator iterator = dataObject.getRows("IntegrationDataSync");
        while (iterator.hasNext() ) {
            Row currRow = (Row) iterator.next();
            Long dataSyncId = currRow.getLong("DATASYNC_ID");
            if ( !indexMap.containsKey(dataSyncId) ){
                throw new SDPAPIException(4001);
            }
            else{
                currRow.set("INDEX",indexMap.get(dataSyncId));
                dataObject.updateRow(currRow);
                // Removing each matched id lets the check after the loop find listed ids that
                // match no rule of this type.
                indexMap.remove(dataSyncId);
            }
        }
        if(!indexMap.isEmpty()){
            throw new SDPAPIException(4001);
        }
        DataAccessUtil.getInstance().update(dataObject);
    }

    /**
     * Writes meta_info only when isDifferentMetainfo reports a change against the cached copy, so
     * an unchanged push causes no update.
     */
    private void handleMetainfoUpdate(Long deviceTypeID, JSONObject inputData) throws Exception{
        JSONObject newMetaInfo = inputData.getJSONObject("meta_info");
        JSONObject oldMetaInfo = getMetaInfo(deviceTypeID);
        if (isDifferentMetainfo(oldMetaInfo, newMetaInfo)){
            updateMetaInfo(deviceTypeID, inputData);
        }
    }

	/**
	 * Builds one "key(display_type)" string per field, so key cpu with display type T gives
	 * "cpu(T)".
	 */
	private List<String> getFieldNameFromMetainfo(JSONObject metaInfo) throws Exception {
		List<String> fieldNames = new ArrayList<String>();
		JSONObject fields = metaInfo.getJSONObject("fields");
		for (String key : fields.keySet()) {
			JSONObject field = fields.getJSONObject(key);
			String fieldName = key + "(" + field.getString("display_type") + ")";
			fieldNames.add(fieldName);
		}
		return fieldNames;
	}

	/**
	 * Creates the default rule for a new device type from IntegrationDefaultConfiguration, matched
	 * by service id and by the type's NAME. CONFIG_JSON is the rule input.
	 * checkIfDestinationModuleExists finds or creates its destination module and may rebuild its
	 * field mapping before the type is set as the source. Returns the added rule, or null when no
	 * default exists or the add fails.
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

	/**
	 * Resolves the rule input's destination module to an id. The module is looked up by display
	 * name and created when absent; for the "Applications Manager" service the device type string
	 * is used as the name. When attributes may be added, module fields are created from meta_info
	 * and field_mapping is replaced by one entry per mapped field. Identifier rule entries
	 * pointing at a remapped source field get the new destination field, except entries whose
	 * destination is name.
	 */
	private JSONObject checkIfDestinationModuleExists(JSONObject inputData, IntegrationDeviceType deviceType) throws Exception {
		String destinationModuleName = inputData.optJSONObject("destination_module").optString("name");
		// The configuration of the first action is used here, not the one matching the thread's
		// Prob-Name.
		HashMap<String, Object> conf = getFirstServiceConf(deviceType.getServiceId());
		String syncTo = (String) conf.get("sync_to");
		Boolean canAddAttribute = (Boolean) conf.get("add_attribute_if_not_exists");
		if ("Applications Manager".equals(deviceType.getServiceName())) {
			destinationModuleName = deviceType.getDeviceType();
		}

		Long destinationModuleId = getOrCreateModule(destinationModuleName, deviceType.getServiceName(), conf, new JSONObject(deviceType.getMetaInfo()));

		if (canAddAttribute) {
			HashMap<String, String> fieldMap = updateModuleWithFields(new JSONObject(deviceType.getMetaInfo()), deviceType.getService().getString("name"), canAddAttribute, syncTo, destinationModuleId);
			if (fieldMap != null && !fieldMap.isEmpty()) {
				JSONArray fieldMapping = new JSONArray();
				// identifier_rule must be present in the input whenever the field mapping is
				// rebuilt.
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
				for (int i = 0; i < identifierRule.length(); i++) {
					String oldFieldName = identifierRule.getJSONObject(i).getString("source_field");
					boolean isNameField = identifierRule.getJSONObject(i).getString("destination_field").equals("name");
					if (fieldMap.containsKey(oldFieldName) && !isNameField) {
						identifierRule.getJSONObject(i).put("destination_field", fieldMap.get(oldFieldName));
					}
				}
				inputData.put("field_mapping", fieldMapping);
			}
		}
		inputData.put("destination_module", new JSONObject().put("id", destinationModuleId));
		return inputData;
	}

	/**
	 * Searches ci_type or asset_module, chosen by sync_to, for a module whose display_name
	 * matches, and returns the first match's id. With no match, a module is created.
	 */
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

		if (destinationArray.length() > 0) {
			JSONObject jObj = destinationArray.getJSONObject(0);
			return jObj.getLong("id");
		}
		else {
			return createDestinationModuleEquivalentToDeviceType(metaInfo, serviceName, conf, searchModuleName);
		}
	}

	/**
	 * Creates a CMDB CI type or an asset module named after a device type. It goes under
	 * meta_info.parent when one is given, that parent itself found or created first through
	 * getOrCreateModule, and otherwise under cmdb or asset_asset. Names are made unique within the
	 * parent's category, and API names get a cmdb_ or custom_asset_ prefix. Throws 4001 on
	 * destination_module when the add fails.
	 */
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
		String parentModuleName = metaInfo.has("parent") ? metaInfo.getJSONObject("parent").getString("name") : null;
		if (parentModuleName != null) {
			Long moduleID = getOrCreateModule(parentModuleName, serviceName, conf, metaInfo.optJSONObject("parent"));
			parentModule = SDModuleUtil.getModuleDetails(moduleID);
		}

		String category = parentModule.getCategoryName();
		JSONObject inputData = new JSONObject();
		// Each character outside a-z, 0-9 and _ becomes an underscore, so "Web-Server 2" becomes
		// web_server_2, and then cmdb_web_server_2 once the prefix is added.
		String trimmedName = RegExUtils.replaceAll(destinationModuleName.trim().toLowerCase(), "[^a-z0-9_]", "_");
		String trimmedServiceName = RegExUtils.replaceAll(serviceName.toLowerCase().trim(), "[^a-z0-9_]", "_");
		// All four names are checked in EntityDefinition, because "cmdb" is passed as the entity
		// for both sync targets. API names use the cleaned service name; display names use the raw
		// one.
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

		// Asset modules also need a type and a category, fixed here as Asset and IT.
		if ("asset".equals(syncTo)) {
			inputData.put("asset_type", new JSONObject().put("name", "Asset"));
			inputData.put("asset_category", new JSONObject().put("name", "IT"));
		}

		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(entityName, pluralName, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			throw new SDPAPIException(4001, "destination_module");
		}
		JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
		return resultJSON.getJSONObject(entityName).getLong("id");
	}

	/**
	 * Decides which module field a device field maps to and records it in fieldMapping. It returns
	 * the field name only when the module still lacks that field, so the caller adds it. A field
	 * shown as Description maps straight to description. Otherwise a udf_field with the same
	 * display name and field type in the category is reused, or a new one is created. The method
	 * is synchronized, so concurrent calls on this instance do not create the same field twice.
	 */
	private synchronized String checkIfFieldExistsInCategory(JSONObject field, String category, String serviceName, Entity parentEntity, HashMap<String, String> fieldMapping) throws Exception {
		// Making a GET call to udf_field and check if field exists or not
		String name = field.getString("display_name");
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
			// A reused field the module already has is still recorded in fieldMapping but is not
			// returned for adding.
			if (EntityFields.getFieldByName(parentEntity, fieldName) != null) {
				return null;
			}
			return fieldName;
		}
		else {
			// Add udf field if not exists
			String fieldName = createFieldInCategory(field, category, serviceName);
			// A newly created field that the module already has gets no entry in fieldMapping,
			// unlike the reuse branch above.
			if (EntityFields.getFieldByName(parentEntity, fieldName) != null) {
				return null;
			}
			fieldMapping.put(field.getString("name"), fieldName);
			return fieldName;
		}
	}

	/**
	 * Creates a UDF in the category for a device field and returns its name. A free display name
	 * is found first. When an existing field of the same type already has that display name,
	 * getAvailableNameValue returns that field's API name behind an APINameReturned_ prefix, and
	 * the field is reused. Otherwise the API name is built from the source key: sline_cpu becomes
	 * cpu, then udf_cpu for the uniqueness check, and the part before the first underscore is
	 * dropped again, so cpu is sent. Returns null when the add fails.
	 */
	private String createFieldInCategory(JSONObject field, String category, String serviceName) throws Exception {
		JSONObject inputData = new JSONObject();
		String trimmedServiceName = RegExUtils.replaceAll(serviceName.toLowerCase().trim(), "[^a-z0-9_]", "_");
		String fieldType = field.getString("display_type");
		String displayName = getAvailableNameValue("ALIASNAME", field.getString("display_name"), "udf_field", category, serviceName, 'a', true, fieldType, false);
		if (displayName.startsWith("APINameReturned_")) {
			// The marker's underscore is the first one in the string, so everything after it,
			// underscores included, is the API name.
			return displayName.substring(displayName.indexOf('_') + 1);
		}
		String fieldName = field.getString("name");
		fieldName = fieldName.substring(fieldName.indexOf('_') + 1);
		fieldName = "udf_" + fieldName;
		String udfFieldName = getAvailableNameValue("API_NAME", fieldName, "udf_field", category, trimmedServiceName, 'a', false, null, false);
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
			return null;
		}
	}

	/**
	 * Returns a value for a name column that is free within the category, checked in ColumnAliases
	 * for UDFs and in EntityDefinition otherwise. The value is cut to the limit (25 for API names
	 * and 50 for display names; 50 and 2000 for UDFs) and made plural when asked; for API names,
	 * runs of underscores are collapsed and a trailing one dropped. A taken value is extended and
	 * checked again: with service svc, cmdb_router becomes cmdb_router_svc, then
	 * cmdb_router_svc_a, then cmdb_router_svc_b. Display names use spaces and capital letters, as
	 * in "Router svc A".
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
		// An extension that made the value too long is cut back here on the next call, because
		// appendAndTrimToMaxLen trims only values exactly at the limit.
		value = value.length() > maxLenOfString ? value.substring(0, Math.min(value.length(), maxLenOfString)) : value;
		if (isPluralName) {
			// The plural keeps within the limit: at exactly the limit the last character becomes
			// s, otherwise s is appended, so cmdb_load_balancer becomes cmdb_load_balancers.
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
				// A value that already carries the service name gets a letter appended instead,
				// and suffix moves to the next letter for the following call.
				if (value.contains("_" + serviceName)) {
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
					// For a UDF display name, a taken name whose field type equals fieldType is
					// reused, and the existing field's API name comes back marked with
					// APINameReturned_.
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
			// Recursion repeats until the query finds no row holding the value in this category.
			return getAvailableNameValue(field, value, entity, category, serviceName, suffix, isDisplayName, fieldType, isPluralName);
		}
		return value;
	}

	/**
	 * Appends a suffix, first making room when the value is exactly at the limit. With limit 25
	 * and suffix _svc, the first 21 characters are kept, a trailing underscore is dropped and _svc
	 * is added.
	 */
	private String appendAndTrimToMaxLen(String value, String valueToAppend, int maxLenOfString) throws Exception {
		if (value.length() == maxLenOfString) {
			int lenToReduce = valueToAppend.length();
			value = value.substring(0, maxLenOfString - lenToReduce);
			if (value.endsWith("_")) {
				value = value.substring(0, value.length() - 1);
			}
		}
		return value + valueToAppend;
	}

	/**
	 * Works out, for every meta_info field other than name, which module field it maps to and
	 * which fields must be added to the module. sline_product_name maps to product on assets and,
	 * when the CI type has one, to the CMDB product field. Returns the unique fields to add under
	 * "fields" and the device-to-module field map under DEVICE_VS_MODULE_FIELDS_MAP.
	 */
	private HashMap<String, Object> getFieldsArrayForCIType(JSONObject metaInfo, String category, String serviceName, Entity parentEntity) throws Exception {
		HashMap<String, Object> toReturnMap = new HashMap<String, Object>();
		HashSet<String> fieldsTobeAdded = new HashSet<String>();
		JSONArray fieldArrayForCIType = new JSONArray();
		JSONObject fields = metaInfo.getJSONObject("fields");
		HashMap<String, String> fieldMapping = new HashMap<String, String>();
		for (String key : fields.keySet()) {
			if ("name".equals(key)) {
				continue;
			}
			if ("asset".equals(category) && "sline_product_name".equals(key)) {
				fieldMapping.put(key, "product");
				continue;
			}
			if ("cmdb".equals(category) && "sline_product_name".equals(key)) {
				String productFieldApiName = getCMDBProductFieldApiName(parentEntity);
				if (productFieldApiName != null) {
					fieldMapping.put(key, productFieldApiName);
					continue;
				}
			}
			JSONObject field = fields.getJSONObject(key);
			// checkIfFieldExistsInCategory reads the key as the field's name, so the key is
			// written into the field object of the meta_info that was passed in.
			field.put("name", key);
			String fieldName = checkIfFieldExistsInCategory(field, category, serviceName, parentEntity, fieldMapping);
			if (fieldName != null && !fieldsTobeAdded.contains(fieldName)) {
				fieldArrayForCIType.put(new JSONObject().put("name", fieldName));
				fieldsTobeAdded.add(fieldName);
			}
		}
		toReturnMap.put("fields", fieldArrayForCIType);
		toReturnMap.put("DEVICE_VS_MODULE_FIELDS_MAP", fieldMapping);
		return toReturnMap;
	}

    /**
     * Adds missing fields to the destination module and returns how device fields map to module
     * fields. Nothing is checked or added when canAddAttribute is false, and null is returned in
     * that case. A failed module update is only logged, so the returned map can name fields the
     * module did not receive.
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
            HashMap<String, Object> fieldConf = getFieldsArrayForCIType(metaInfo, category, serviceName, Entity.getByName(moduleDetail.getName()));
            fieldArrayForCIType = (JSONArray) fieldConf.get("fields");
            fieldMap = (HashMap<String, String>) fieldConf.get("DEVICE_VS_MODULE_FIELDS_MAP");
        }

        if (!fieldArrayForCIType.isEmpty()) {
            JSONObject inputData = new JSONObject();
            inputData.put("id", destinationModuleId);
            inputData.put("fields", fieldArrayForCIType);

            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(entityName, destinationModuleId, reqPath, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);

            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                LOGGER.log(Level.SEVERE, "Error while updating module with fields");
            }
        }
        return fieldMap;
    }

    /**
     * Returns the display_name of a field in the type's meta_info, or null when the field is not
     * listed. It is used to word the empty-identifier message.
     */
    public String getDisplayNameOfDeviceTypeField(String sourceFieldName, Long deviceTypeID) throws Exception {
        JSONObject metaInfo = getMetaInfo(deviceTypeID);
        if (metaInfo.optJSONObject("fields").optJSONObject(sourceFieldName) != null) {
            return metaInfo.optJSONObject("fields").optJSONObject(sourceFieldName).optString("display_name");
        }
        return null;
    }

    /**
     * Moves a linked record into the module of a new rule when the service reports the device
     * under another type. CMDB records use the _modify_ci_type operation on the current module's
     * path. Asset records use modify_type with the new module, the product value the rule maps and
     * asset history fields. Any failure is logged and thrown as 4004.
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
     * Returns the value of the rule's first mapping whose destination is product, resolved as
     * copyDataForFieldMapping resolves values, so the type change can carry a product for the new
     * module. Returns null when nothing maps to product.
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
     * Deletes association rows by INSTANCE_ID and ENTITY_ID, so every service's link to that
     * record is removed with them.
     */
    public void deleteLink(Long instanceId, Long entityId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, 0).and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), entityId, 0)));
    }

    /**
     * Points a record's association rows at a new ENTITY_ID, keeping the link after the record
     * changed module.
     */
    public void updateLink(Long instanceId, Long currentEntityId, Long newEntityId) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("IntegrationEntityInstanceAssociation");
        updateQuery.setUpdateColumn("ENTITY_ID", newEntityId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), instanceId, 0).and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), currentEntityId, 0)));
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Looks up this service's link for a device by the service's instance column and its action id
     * column, so a link written under another action of the same service is not found. Returns
     * instance_id, entity_id and device_type from the first row, or null when there is no row or
     * any of the three values is null.
     */
    private HashMap<String, Long> getLinkedDevice(Long deviceID, Long serviceID) throws Exception {
        HashMap<String, Long> toReturnMap = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"));

        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        sql.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", serviceColumnMap.get(serviceName).getString("type_column")));

        // The action id belongs to the action that matches the thread's Prob-Name or URL, as found
        // by getServiceConf.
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
                Long instanceId = row.getLong("INSTANCE_ID");
                Long entityId = row.getLong("ENTITY_ID");
                Long deviceType = row.getLong(serviceColumnMap.get(serviceName).getString("type_column"));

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
     * Reports whether the record's association row also carries data of a service other than the
     * current one. The query matches INSTANCE_ID and ENTITY_ID and merges, for each other service
     * in serviceColumnMap, a criterion on that service's instance column; any returned row means
     * true.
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
     * to_be_deleted may be a single object or an array; each device deleted reports 2000. A
     * missing id is read as 0 by optLong.
     */
    private List<HashMap<String, Object>> handleDelete(JSONObject inputData, Long serviceId) throws Exception {
        Long deviceId = null;
        // A single object is handled directly; otherwise to_be_deleted is read as an array, and
        // each entry gets its own result map.
        if (inputData.optJSONObject("to_be_deleted") != null) {
            deviceId = inputData.optJSONObject("to_be_deleted").optLong("id");
            JSONObject response = deleteInstance(deviceId, serviceId);
            // A non-null response means the record was deleted or delinked, so the device's MOID
            // mapping can go too. sdp_device_id is the SDP record's id taken from that response.
            if (response != null) {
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
                    toReturnMap.put("status_code", 2000L);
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
     * Deletes the SDP record linked to a device and returns the record as read before deletion, or
     * null when the device has no link. A record that other services still link to is only
     * delinked, through handleDelinkAndStateUpdate. The record is read with GET first so it can be
     * returned after it is gone. A delete error is thrown as 4004 only when that read succeeded.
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
            JSONObject deleteResponse = invokeAPICall(Entity.getByName(entityName), null, EntityOperation.GET, instanceId, false, serviceId);
            // The message is cleared between the two calls so that a GET error cannot be mistaken
            // for a delete error.
            setErrorMsg(null);
            invokeAPICall(Entity.getByName(entityName), null, EntityOperation.DELETE, instanceId, false, serviceId);
            String deleteErrorMsg = getErrorMsg();
            if (deleteResponse != null && deleteErrorMsg != null) {
                setErrorMsg(null);
                throw new SDPAPIException(deleteErrorMsg, 4004);
            }
            return deleteResponse;
        }
        return null;
    }

    /**
     * Builds the criteria for the destination modules offered to a sync rule: modules of the
     * service's sync_to category, combined with a criterion on the base module, and less the
     * modules already used by rules of the same device type. For list requests the device type
     * comes from list_info.filter_by and the service from the input, and null is returned without
     * a service. For other operations both come from the rule being saved.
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
        // With no filter, deviceTypeId is null, no rule matches, and nothing is excluded.
        if (destinationModuleIDs.size() != 0) {
            return criteria.and(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), destinationModuleIDs.toArray(), 9));
        } else {
            return criteria;
        }
    }

    /**
     * Reads list_info.filter_by.id, or returns null when there is no filter. list_info must exist
     * whenever the input JSON exists.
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
     * Collects the destination modules of every rule with this source type, disabled rules
     * included, from the cached rule data. A module used by two rules appears twice.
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
     * Returns, for every rule, DATASYNC_ID mapped to source_module, destination_module and
     * is_enabled (1 or 0), served from cache. On a miss the table is read and the map is cached
     * under INTEGRATION_SYNC_RULE_DATA together with the table name IntegrationDataSync.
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
                Long sourceEntityID = row.getLong("SOURCE_ENTITY_ID");
                Long destinationEntityID = row.getLong("DESTINATION_ENTITY_ID");
                Long dataSyncId = row.getLong("DATASYNC_ID");
                Boolean isEnabled = row.getBoolean("IS_ENABLED");

                HashMap<String, Long> syncRule = new HashMap<>();
                syncRule.put("source_module", sourceEntityID);
                syncRule.put("destination_module", destinationEntityID);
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
     * Returns the SERVICE_ID of a device type from the cache. An unknown type throws 4001 naming
     * device_type.
     */
    public Long getServiceID(Long deviceTypeId) throws Exception {
        DataObject deviceTypeDO = getDeviceTypeDO();
        Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), deviceTypeId, 0);
        Row row = deviceTypeDO.getRow("IntegrationDeviceType", criteria);
        if (row == null) {
            throw new SDPAPIException("device_type", 4001);
        }

        return row.getLong("SERVICE_ID");
    }

    /**
     * Selects modules in the category of the service's sync_to, asset or cmdb, merged with a
     * criterion on the base module's ENTITY_ID. For any other sync_to both values stay null.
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

	/**
	 * Builds the configuration of the service action that belongs to the current thread: the first
	 * action whose name equals the thread's Prob-Name, ignoring case, or whose URL equals the
	 * thread's service URL. One trailing slash is dropped before comparing, so x/ matches x.
	 * sync_to is forced to cmdb for "Applications Manager" and otherwise parsed from its JSON
	 * string value. Debug and auto-configure default to false, and asset_state is read only for
	 * asset sync without deletion. Returns null when no action matches.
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
				url = url.substring(0, url.lastIndexOf("/"));
			}
			String actionName = actionObj.getString("name");
			if (!actionName.equalsIgnoreCase(getProbName()) && !url.equals(getServiceURL())) {
				continue;
			}
			JSONObject variableMap = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
			String syncTo = null;
			if ("Applications Manager".equals(serviceName)) {
				syncTo = "cmdb";
			} else {
				syncTo = new JSONObject(variableMap.optJSONObject("sync_to").getString("value")).getString("name");
			}
			Boolean deleteInstance = variableMap.optJSONObject("delete_instance").getBoolean("value");
			Boolean canAddAttribute = variableMap.optJSONObject("add_attribute_if_not_exists").getBoolean("value");
			Boolean enableDebugPrints = variableMap.optJSONObject("enable_debug_prints", new JSONObject())
					.optBoolean("value", false);
			Boolean autoConfigureSyncRule = variableMap.optJSONObject("auto_configure_sync_rule", new JSONObject())
					.optBoolean("value", false);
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
	 * Gives the same keys as getServiceConf, but from the first action, without reading thread
	 * state, and with the URL as stored. Returns null when the service has no actions, before any
	 * variable is read.
	 */
	public HashMap<String, Object> getFirstServiceConf(Long serviceID) throws Exception {
		JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
		JSONArray actions = serviceData.getJSONArray("actions");
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		JSONObject variableMap = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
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
	 * Adds or deletes CMDB relationships, returning one result map per input entry. Entries name
	 * devices either by service device ids, resolved through their links, with -1 meaning all
	 * devices, or by ciid values used directly as CI instance ids. The relationship type is found
	 * by name, or created when an inverse name is given; otherwise the entry gets 4007. The method
	 * is synchronized, so relationship checks and changes on this instance do not interleave.
	 */
	public synchronized List<HashMap<String, Long>> handleRelationshipCRUDOperation(JSONObject inputData, Long serviceId,
			String operation) throws Exception {
		JSONArray inputArray = new JSONArray();
		List<HashMap<String, Long>> toReturnList = new ArrayList<>();
		if (inputData.optJSONArray("integration_relationship") != null) {
			inputArray = inputData.getJSONArray("integration_relationship");
		} else {
			inputArray.put(inputData.getJSONObject("integration_relationship"));
		}
		for (Object input : inputArray) {
			JSONObject inputObj = (JSONObject) input;
			// A non-zero source ciid switches the whole entry, destination included, to the CI
			// path.
			Long sourceCIID = inputObj.getJSONObject("source_device").optLong("ciid");
			Long destinationCIID = inputObj.getJSONObject("destination_device").optLong("ciid");
			HashMap<String, Long> sourceLinkedDevice = null;
			HashMap<String, Long> destinationLinkedDevice = null;
			Long sourceDeviceId = null;
			Long destinationDeviceId = null;

			// optLong gives 0 when "ciid" is absent, so 0 selects the device-id path, where a
			// device id of -1 stands for all devices.
			if (sourceCIID == 0) {
				validateAndPreprocessInputData(inputObj, serviceId);
				sourceDeviceId = inputObj.getJSONObject("source_device").getLong("id");
				destinationDeviceId = inputObj.getJSONObject("destination_device").getLong("id");
				// -1 comes from "*" in validateAndPreprocessInputData. Such a side gets no linked
				// device, so its instance id below stays null.
				if (sourceDeviceId != -1) {
					sourceLinkedDevice = getLinkedDevice(sourceDeviceId, serviceId);
				}
				if (destinationDeviceId != -1) {
					destinationLinkedDevice = getLinkedDevice(destinationDeviceId, serviceId);
				}

				// When both sides mean all devices, the entry is refused with
				// RELATIONSHIP_BULK_DELETE_FAILURE, for add and delete alike.
				if (sourceDeviceId == -1 && destinationDeviceId == -1) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_FAILURE);
					toReturnList.add(toReturnMap);
					continue;
				}
			} else {
				// On the CI path the ciid is the instance id and its CI type is the entity id. A
				// ciid whose type is not found is reported as DEVICE_NOT_AVAILABLE with that ciid.
				// Device ids stay null on this path.
				sourceLinkedDevice = new HashMap<>();
				sourceLinkedDevice.put("instance_id", sourceCIID);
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
			// optString gives an empty string when there is no inverse name, and an empty inverse
			// name means no new type is created.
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
				relationshipTypeId = addRelationshipTypeAndGetId(relationshipType, inverseRelationshipType);
			}
			if (relationshipTypeId == null) {
				HashMap<String, Long> toReturnMap = new HashMap<>();
				toReturnMap.put("status_code", 4007L);
				toReturnList.add(toReturnMap);
				continue;
			}
			// Looks for a relationship of this type between the two instances, in either
			// direction. When one side is null, only the other side is matched.
			Long currentRelationshipId = getRelationshipId(sourceInstanceId, destinationInstanceId, relationshipTypeId);

			if ("delete".equals(operation)) {
				if (currentRelationshipId == null) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", 4007L);
					toReturnList.add(toReturnMap);
					continue;
				}
				// A source or destination device with no linked instance cannot be matched, so the
				// entry is reported as not available.
				if ((sourceInstanceId == null && !Long.valueOf(-1L).equals(sourceDeviceId))
						|| (destinationInstanceId == null && !Long.valueOf(-1L).equals(destinationDeviceId))) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", IntegrationSyncRuleConstants.DEVICE_NOT_AVAILABLE);
					toReturnMap.put("id", sourceInstanceId == null ? sourceDeviceId : destinationDeviceId);
					toReturnList.add(toReturnMap);
					continue;
				}
				// A source or destination given as all devices deletes every relationship of this
				// type on the other side; only when both are known is the single relationship deleted.
				if (sourceInstanceId == null) {
					response = deleteAllRelationship(destinationInstanceId, destinationEntityId, relationshipTypeId,
							serviceId);
				} else if (destinationInstanceId == null) {
					response = deleteAllRelationship(sourceInstanceId, sourceEntityId, relationshipTypeId, serviceId);
				} else {
					response = deleteRelationship(sourceInstanceId, sourceEntityId, currentRelationshipId, serviceId);
				}
				// A status other than 2000 is reported with the relationship id and skips the
				// success map.
				if (response.getLong("status_code") != 2000) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", response.getLong("status_code"));
					toReturnMap.put("id", currentRelationshipId);
					toReturnList.add(toReturnMap);
					continue;
				}
			} else {
				// An existing relationship of the same type is reported as RELATIONSHIP_AVAILABLE.
				// Otherwise the first relationship found between the pair, of any type, is deleted
				// before the new one is added.
				if (currentRelationshipId != null) {
					HashMap<String, Long> toReturnMap = new HashMap<>();
					toReturnMap.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE);
					toReturnMap.put("id", currentRelationshipId);
					toReturnList.add(toReturnMap);
					continue;
				}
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
				// Virtualizes and Virtualized by relationships also update the host asset's
				// virtual machine list; for other types the method returns at once.
				handleVMRelationship(sourceInstanceId, destinationInstanceId, relationshipType, serviceId);

			}
			// The success map carries both instance ids and both device ids, so the caller can
			// tell which pair the status belongs to.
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

	/**
	 * Returns the INSTANCE_ID of the first InstanceRelationship between two instances, optionally
	 * of one type, or null. For source 5 and destination 9, it matches source 9 with destination
	 * 5, or source 5 with destination 9.
	 */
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
		Row row = dataObject.getFirstRow("InstanceRelationship");
		return row.getLong("INSTANCE_ID");
	}

	/**
	 * Finds a relationship type by name among rows not marked deleted. With an inverse name,
	 * TYPE_NAME and INVERSE_TYPE_NAME must both match; without one, typeName may match either
	 * column. isInverse tells whether the row was found through its inverse name: if "Virtualized
	 * by" were stored as the inverse of "Virtualizes", passing "Virtualized by" would give true.
	 * Returns null when nothing matches.
	 */
	private HashMap<String, Object> getRelationshipTypeDetails(String typeName, String inverseName) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AssociationType"));
		selectQuery.addSelectColumn(Column.getColumn("AssociationType", "ASSOCIATION_TYPEID"));
		selectQuery.addSelectColumn(Column.getColumn("AssociationType", "TYPE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"));
		Criteria criteria = new Criteria(Column.getColumn("AssociationType", "TYPE_NAME"), typeName,
				0);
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
		if (typeName.equals(row.getString("TYPE_NAME"))) {
			toReturnMap.put("isInverse", false);
		} else {
			toReturnMap.put("isInverse", true);
		}
		return toReturnMap;
	}

	/**
	 * Adds one relationship from the source record to the destination by posting to /<module
	 * plural>/<source id>/assoc_ci_relationships, with is_inverse sent when the type was found
	 * through its inverse name. On success it returns the response_status extended with both
	 * instance ids, the type id and the new id. On failure it returns the failure's
	 * response_status. Returns null when no type could be found or created.
	 */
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
			if (isInverse) {
				inputData.put("is_inverse", true);
			}
			String url = "/" + SDModuleUtil.getModuleDetails(sourceEntityId).getApiPluralName() + "/" + sourceInstanceId + "/assoc_ci_relationships";
			HashMap transientMap = new HashMap();
			transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("association_ci_relationship", url, inputData, ServiceDeskUtil.getInstance().getSystemUser(),
					false, false, false, false, transientMap, false, false);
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
		return null;
	}

	/**
	 * Deletes one relationship through the source record's assoc_ci_relationships path and returns
	 * the response_status, whose status_code the caller checks.
	 */
	private JSONObject deleteRelationship(Long sourceInstanceId, Long sourceEntityId, Long relationshipId,
			Long serviceID) throws Exception {
		String url = "/" + SDModuleUtil.getModuleDetails(sourceEntityId).getApiPluralName() + "/" + sourceInstanceId + "/assoc_ci_relationships/" + relationshipId;
		HashMap transientMap = new HashMap();
		transientMap.put("data_from", IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
		APIResult deleteResult = SDPAPIUtil.invokeDeleteAPI("association_ci_relationship", relationshipId, url, ServiceDeskUtil.getInstance().getSystemUser(),
				false, false, false, transientMap).result;
		JSONObject resultJSON = deleteResult.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status");
		return resultJSON;
	}

	/**
	 * Returns sync_to for the service that owns the type, read from that service's first action.
	 */
	public String getSyncToByDeviceTypeID(Long deviceTypeId) throws Exception {
		Long serviceID = getServiceID(deviceTypeId);
		HashMap<String, Object> serviceConf = getFirstServiceConf(serviceID);
		return (String) serviceConf.get("sync_to");
	}

    /**
     * Handles deletes when delete_instance is off: each device is delinked and its record updated
     * instead of deleted. Each map reports 2000 with a message that the device was deleted in the
     * service but kept in SDP, or DEVICE_NOT_AVAILABLE for an unlinked device. The single-object
     * and array branches word the product label differently.
     */
    private List<HashMap<String, Object>> removeMappingAndHandleStateChange(JSONObject inputData, Long serviceId) throws Exception {
        Long deviceId = null;
        // single device to delete
        if (inputData.optJSONObject("to_be_deleted") != null) {
            deviceId = inputData.optJSONObject("to_be_deleted").optLong("id");
            JSONObject response = handleDelinkAndStateUpdate(deviceId, serviceId);
            if(response != null) {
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

    /**
     * Removes this service's link to a device's record and returns the record. If other services
     * also link the record, only this service's three columns are cleared; otherwise the
     * association row is deleted. The device is then recorded as deleted in the service. For asset
     * sync, the record's state is set to the configured asset_state, and a failure of that update
     * is recorded and thrown as 4004. For CMDB sync the record is only read back. Returns null for
     * an unlinked device.
     */
    private JSONObject handleDelinkAndStateUpdate(Long deviceId, Long serviceID) throws Exception{
        HashMap<String, Long> linkedDevice = getLinkedDevice(deviceId, serviceID);
        if(linkedDevice == null) {
            return null;
        }
        Long instanceId = linkedDevice.get("instance_id");
        Long entityId = linkedDevice.get("entity_id");
        if(isMappedToOtherThanCurrentService(instanceId, entityId, serviceID)) {
            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
            UpdateQuery updateQuery = new UpdateQueryImpl("IntegrationEntityInstanceAssociation");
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
        // No device name is available here, so the failure stores the record's instance id as its
        // name.
        addSyncFailedDevice(new JSONObject().put("id", deviceId).put("name", instanceId.toString()), "Deleted in " + serviceName + " product not in SDP", linkedDevice.get("device_type"));
        HashMap<String, Object> serviceConf = getServiceConf(serviceID);
        String syncTo = (String) serviceConf.get("sync_to");
        String entityName = SDModuleUtil.getEntityName(entityId);

        Entity entity = Entity.getByName(entityName);
        if(syncTo.equals("asset")) {
            Long assetStateId = (Long) serviceConf.get("asset_state");
            JSONObject stateUpdateData = new JSONObject();
            stateUpdateData.put("state", new JSONObject().put("id", assetStateId));
            EntityBeanObject productTypeUpdate = EntityBeanObject.getNewBeanObject(entity, stateUpdateData);
            // skipFromSyncRule is true, so this state update is sent without the
            // fromIntegrationRule flag.
            JSONObject response = invokeAPICall(entity, productTypeUpdate, EntityOperation.UPDATE, instanceId, true, serviceID);
            if(response == null) {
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

    /**
     * Returns the category of the destination module of the first rule found for the service, or
     * null when the service has no rules. validateSyncTo compares it with a new sync_to.
     */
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
        Row row = dataObject.getFirstRow("IntegrationDataSync");
        Long destinationEntityId = row.getLong("DESTINATION_ENTITY_ID");
        return SDModuleUtil.getModuleDetails(destinationEntityId).getCategoryName();
    }

    /**
     * Rejects a sync_to whose module is disabled with 7001. When the service already has rules
     * pointing at the other category, all of its device types are deleted.
     */
    public void validateSyncTo(String syncTo, String serviceName) throws Exception {
        if (("cmdb").equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
            throw new SDPAPIException(7001);
        } else if (("asset").equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            throw new SDPAPIException(7001);
        } else {
            Long serviceId = IntegrationUtil.getInstance().getServiceID(serviceName);
            String previousCategory = getPreviousCategoryConf(serviceId);
            if ((previousCategory != null) && (!previousCategory.equals(syncTo))) {
                deleteAllDeviceTypes(serviceId);
            }
        }
    }

    /**
     * Bulk-deletes every device type of the service, 100 per call, so 250 types give calls for
     * 0-100, 100-200 and 200-250. A failing batch throws 4004, with the earlier batches already
     * deleted.
     */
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
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                throw new SDPAPIException(4004, "Exception while deleting previous synced devicetypes");
            }
        }
    }

    /**
     * Deletes failure rows for the device id across every device type of the same service, joined
     * through IntegrationDeviceType. A failure left under an earlier type of the device is
     * therefore cleared too.
     */
    public void deleteIntegrationRuleFailureForDevice(Long deviceId, Long deviceTypeID) throws Exception{
        Long serviceId = getServiceID(deviceTypeID);
        DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("IntegrationSyncFailureInfo"));
        deleteQuery.addJoin(
                new Join("IntegrationSyncFailureInfo", "IntegrationDeviceType", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 1));
        Criteria criteria = new Criteria(Column.getColumn("IntegrationSyncFailureInfo", "DEVICE_ID"), deviceId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, 0));
        deleteQuery.setCriteria(criteria);
        DeleteUtil.executeDelete(deleteQuery);
    }

    /**
     * Starts an empty entry for the calling thread, replacing any entry it had, so state from an
     * earlier unfinished call on this thread is dropped. The lock guards the shared JSONObject
     * against concurrent puts and removes by other threads.
     */
    public void initCurrentSyncObject() throws Exception {
        synchronized (currentSyncObject) {
            currentSyncObject.put(String.valueOf(Thread.currentThread().getId()),new JSONObject());
        }
    }

    /**
     * Removes the calling thread's entry. Call it in a finally block, as resyncDevices does,
     * because Java may give a thread id to a new thread once the old thread ends.
     */
    public void resetCurrentSyncObject(){
        synchronized (currentSyncObject) {
            currentSyncObject.remove(String.valueOf(Thread.currentThread().getId()));
        }
    }

    /**
     * Returns the caller's entry, or null before initCurrentSyncObject. The returned object is
     * read and written outside the lock, which works because only its own thread uses it.
     */
    private JSONObject getCurrentThreadSyncObject() {
        synchronized (currentSyncObject) {
            return currentSyncObject.optJSONObject(String.valueOf(Thread.currentThread().getId()));
        }
    }

    public void setProbName(String probNameAttr){
        getCurrentThreadSyncObject().put("Prob-Name", probNameAttr);
    }

    /**
     * getString throws when Prob-Name was never set, so getServiceConf and addSyncFailedDevice
     * need setProbName to have run first.
     */
    public String getProbName(){
        return getCurrentThreadSyncObject().getString("Prob-Name");
    }

    public void setServiceURL(String serviceURLAttr){
        getCurrentThreadSyncObject().put("url", serviceURLAttr);
    }

    /**
     * Like getProbName, this throws when setServiceURL has not run for this thread.
     */
    public String getServiceURL(){
        return getCurrentThreadSyncObject().getString("url");
    }

    /**
     * A null message removes the key under org.json, which is how callers clear it.
     */
    public void setErrorMsg(String errorMsg){
        getCurrentThreadSyncObject().put("error_msg", errorMsg);
    }

    public String getErrorMsg(){
        // The has-checks in this and the following getters return null for a missing key instead
        // of throwing.
        if(getCurrentThreadSyncObject().has("error_msg")) return getCurrentThreadSyncObject().getString("error_msg");
        else return null;
    }

    public void setSDPDeviceID(Long sdpDeviceID){
        getCurrentThreadSyncObject().put("sdp_device_id", sdpDeviceID);
    }

    public Long getSDPDeviceID(){
        if(getCurrentThreadSyncObject().has("sdp_device_id")) return getCurrentThreadSyncObject().getLong("sdp_device_id");
        else return null;
    }

    public void setSDPBean(EntityBeanObject sdpBean){
        // The bean is stored as a nested value, and getSDPBean returns that same object.
        getCurrentThreadSyncObject().put("sdp_bean", sdpBean);
    }

    public EntityBeanObject getSDPBean(){
        if(getCurrentThreadSyncObject().has("sdp_bean")) return (EntityBeanObject) getCurrentThreadSyncObject().get("sdp_bean");
        else return null;
    }

    public void setStatusCode(Long statusCode){
        getCurrentThreadSyncObject().put("status_code", statusCode);
    }

    public Long getStatusCode(){
        if(getCurrentThreadSyncObject().has("status_code")) return getCurrentThreadSyncObject().getLong("status_code");
        else return null;
    }

    public void setOPMEdition(String opmEdition){
        getCurrentThreadSyncObject().put("opm_edition", opmEdition);
    }

    public String getOPMEdition(){
        if(getCurrentThreadSyncObject().has("opm_edition")) return getCurrentThreadSyncObject().getString("opm_edition");
        else return null;
    }

    /**
     * Returns the action id of the thread's matching action. getServiceConf returns null when no
     * action matches, so thread state must name a configured action.
     */
    public Long getServiceActionId(Long serviceId) throws Exception {
        HashMap<String , Object> serviceConf = getServiceConf(serviceId);
        return (Long) serviceConf.get("ACTION_ID");
    }

    /**
     * Returns the source type of a rule from the cached rule data, or null for an unknown rule id.
     */
    public Long getSourceDeviceTypeIDForSyncRule(Long dataSyncID) throws Exception {
        HashMap<Long, HashMap<String, Long>> syncRulesData = getAllSyncRuleData();
        return syncRulesData.containsKey(dataSyncID) ? syncRulesData.get(dataSyncID).get("source_module") : null;
    }

    /**
     * isNull is true both for a missing service key and for JSON null.
     */
    public Long getServiceIDFromAPIRequest(APIRequest apiRequest) throws Exception {
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        if(!inputData.isNull("service")) {
            JSONObject serviceObj = inputData.getJSONObject("service");
            return serviceObj.getLong("id");
        }
        return null;
    }

    /**
     * Only two service names can be authorized: one needs the CMDB module, the other either CMDB
     * or Assets. Every other service, and a service without actions, is refused.
     */
    public boolean isAuthorizedForService(Long serviceID) throws Exception {
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        HashMap<String, Object> serviceConf = IntegrationDataSyncUtil.getInstance().getFirstServiceConf(serviceID);
        if(serviceConf == null) {
            return false;
        }
        if("Applications Manager".equals(serviceName)) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
        }
        if("OpManager".equals(serviceName)){
            return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
        }
        return false;
    }


    /**
     * For list requests, restricts device types to the requested service; other operations get no
     * criteria.
     */
    public Criteria getSourceModuleCriteriaForSyncRule(APIRequest apiRequest) throws Exception {
        if(apiRequest.operation == EntityOperation.GET) {
            Long serviceID = getServiceIDFromAPIRequest( apiRequest );
            return new Criteria( Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, 0);
        }
        return null;
    }

    /**
     * Adds a relationship type with its inverse name and returns the new id, or null when the add
     * fails.
     */
    public Long addRelationshipTypeAndGetId(String typeName, String inverseTypeName) throws Exception {
        JSONObject inputData = new JSONObject().put("name",typeName).put("inverse_name",inverseTypeName);
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("association_type",null, inputData,ServiceDeskUtil.getInstance().getSystemUser(),false, false, false, false,null, false, false);

        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
            return response.optJSONObject("association_type").getLong("id");
        } else {
            return null;
        }
    }

    /**
     * Rewrites ids in place for three request shapes: deletes with to_be_deleted, relationships
     * with source_device and destination_device, and device pushes with device_info. Each id is
     * read as text and replaced by the numeric device id from getOrPopulateDeviceID.
     */
    private void validateAndPreprocessInputData(JSONObject inputData, Long serviceID) throws Exception {
        if(inputData.has("to_be_deleted")) {
            // to_be_deleted is a single object or an array of them.
            JSONArray toBeDeleted = inputData.optJSONArray("to_be_deleted");
            for (Object device : toBeDeleted != null ? toBeDeleted : new JSONArray().put(inputData.getJSONObject("to_be_deleted"))) {
                String moID = ((JSONObject) device).get("id").toString();
                ((JSONObject) device).put("id", getOrPopulateDeviceID(moID, serviceID));
            }
        } else if(inputData.has("source_device")) {
            if(inputData.optJSONObject("source_device").has("id")) {
                String moID = inputData.getJSONObject("source_device").get("id").toString();
                // "*" stands for all devices
                if("*".equals(moID)) {
                    inputData.getJSONObject("source_device").put("id", -1L);
                } else {
                    Long deviceId = getOrPopulateDeviceID(moID, serviceID);
                    inputData.getJSONObject("source_device").put("id", deviceId);
                }
            }
            if(inputData.optJSONObject("destination_device").has("id")) {
                String moID = inputData.getJSONObject("destination_device").get("id").toString();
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

    /**
     * Maps a service's device id to the numeric id used in links. For services other than the
     * "OpManager" one, the id must parse as a long, so "123" gives 123, and anything else throws
     * 4001 on device_info. For that service the id is a MOID string looked up in
     * OPMMOIdToDeviceIdMapping; a MOID seen for the first time gets a new row, and the row's
     * generated DEVICE_ID is returned.
     */
    private Long getOrPopulateDeviceID(String moID, Long serviceID) throws Exception{
        if(!serviceID.equals(IntegrationUtil.getInstance().getServiceID("OpManager"))) {
            try {
                Long.parseLong(moID);
            }
            catch(NumberFormatException e) {
                throw new SDPAPIException("device_info" , 4001 );
            }
            return Long.parseLong(moID);
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OPMMOIdToDeviceIdMapping"));
        selectQuery.addSelectColumn(Column.getColumn("OPMMOIdToDeviceIdMapping", "DEVICE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("OPMMOIdToDeviceIdMapping", "MOID"), moID, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        if (dataObject.isEmpty()) {
            Long deviceId = populateDeviceIDForOPM(moID);
            return deviceId;
        }
        Row row = dataObject.getFirstRow("OPMMOIdToDeviceIdMapping");
        return row.getLong("DEVICE_ID");
    }

    /**
     * Inserts a mapping row with only MOID set and returns the DEVICE_ID that the add filled in.
     */
    private Long populateDeviceIDForOPM(String moID) throws Exception{
        Row row = new Row("OPMMOIdToDeviceIdMapping");
        row.set("MOID", moID);
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataObject dataObject1 = ResourcesUtil.getInstance().add(dataObject);
        return dataObject1.getFirstRow("OPMMOIdToDeviceIdMapping").getLong("DEVICE_ID");
    }

	/**
	 * Removes the MOID mapping of a deleted device; only the "OpManager" service has mapping rows.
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
	 * Bulk-deletes every rule whose destination is moduleID, 100 per call, so 230 rules give calls
	 * for 0-100, 100-200 and 200-230. A failing batch throws 4004, with the earlier batches
	 * already deleted.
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
	 * Clears the links a service action owns before the action is removed. Rows that also carry
	 * another service's data lose only this service's three columns; the other rows are deleted.
	 * Both kinds are written in one update. Errors are logged, not thrown.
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
			ResourcesUtil.getInstance().update(dataObject);
		} catch (Exception e) {
			printStackTrace(e);
		}
	}
	
	/**
	 * Returns true when any of the three columns of any other service in serviceColumnMap holds a
	 * value.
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
	 * Rechecks a candidate record against those contains conditions of the identifier rule whose
	 * device value is an IPv4 address. The record's field is split on commas and must hold that
	 * address exactly, because a contains search also accepts longer addresses: x.x.x.2 would
	 * otherwise match a record listing x.x.x.20. Other conditions count as matching, and entries
	 * with no device value are left out. Children replace their parent entry's result.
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
				if (value == null || value == JSONObject.NULL)
				{
					continue;
				}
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
			if (ruleObj.optJSONArray("children") != null && !ruleObj.optJSONArray("children").isEmpty()) {
				currentRuleMatching = checkIfBeanMatchingIPAddressWithContainsCondition(ruleObj.getJSONArray("children"), currentBean, matchingBean, destinationEntity);
			}

			// The first entry sets the result, and each later entry joins it with its own
			// logical_operator, without precedence: A, then B with and, then C with or, gives (A
			// and B) or C. If the entry at index 0 was skipped, the result starts as true.
			if (index == 0) {
				isMatching = currentRuleMatching;
			} else {
				isMatching = logicalOperator.equalsIgnoreCase("and") ? (isMatching && currentRuleMatching) : (isMatching || currentRuleMatching);
			}
		}
		return isMatching;
	}
	
	/**
	 * Accepts dotted IPv4 only, each part 0 to 255 without leading zeros, so a part written 01
	 * fails. null is rejected before matching.
	 */
	public boolean isValidIPAddress(String ip) {
		String IPV4_PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
		Pattern pattern = Pattern.compile(IPV4_PATTERN);
		if (ip == null) {
			return false;
		}
		return pattern.matcher(ip).matches();
	}
	
	/**
	 * Writes the message, the exception class and each stack frame to the class logger at SEVERE;
	 * causes are not included.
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
	 * Deletes every relationship of the type in which the instance is source or destination,
	 * through the instance's assoc_ci_relationships path, 100 ids per bulk call. Returns
	 * RELATIONSHIP_NOT_AVAILABLE when none exist, RELATIONSHIP_BULK_DELETE_FAILURE at the first
	 * failed batch (earlier batches already deleted) and RELATIONSHIP_BULK_DELETE_SUCCESS
	 * otherwise.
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
	 * Looks for an existing CMDB or asset record named like the device, or for the "OpManager"
	 * service named like its sline_dns_name, and pairs it with the type's rule for that record's
	 * module. For "Applications Manager" only the listed server types are searched, and CIs
	 * already linked by this service are passed over. The first remaining record decides: if there
	 * is no rule for its module, a RULE_CRITERIA_NOT_MATCHING failure is recorded and 4001 thrown.
	 * Returns null when the list call fails or no record matches.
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
		if ("Applications Manager".equals(serviceName) && !serverTypes.contains(deviceTypeName)) {
			return null;
		}
		int startInd = 1;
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
			hasMoreRows = response.optJSONObject("list_info").optBoolean("has_more_rows");
			// The next start index is prepared before the page is scanned; the loop ends once a
			// page reports no more rows.
			if (hasMoreRows) {
				startInd = startInd + 100;
			}
			if (!data.isEmpty()) {
				for (int i = 0; i < data.length(); i++) {
					JSONObject dataObj = data.getJSONObject(i);
					Long destinationInstanceId = dataObj.getLong("id");
					Long destinationEntityId = dataObj.optJSONObject("module").getLong("id");
					if ("Applications Manager".equals(serviceName) && checkIfCILinkedWithOtherDevice(destinationInstanceId, destinationEntityId, serviceId)) {
						continue;
					}
					IntegrationSyncRule integrationSyncRule = getSyncRuleForSourceAndDestination(deviceTypeID, destinationEntityId);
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
	 * Finds the CMDB product field through the AliasChanges row whose COMMENT is
	 * CMDB_PRODUCT_FIELD and the ColumnAliases API_NAME it points to. The name is returned only
	 * when the CI type has that field; otherwise null, and the device field is mapped like any
	 * other.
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

    /**
     * Mirrors a Virtualizes relationship onto the host asset's virtual_machines. For Virtualized
     * by the two CIs are swapped, so the first is always the host. Both CIs need assets. A host
     * without vm_platform gets platform Others and a list holding only the new VM; otherwise the
     * existing list is rebuilt and the new VM appended, stopping early when the VM is already
     * there. Every error is logged and swallowed, so the relationship result is not affected.
     */
    private void handleVMRelationship(Long sourceCIID, Long destinationCIID, String relationshipType, Long serviceId) throws Exception {

        try {
            Set<String> allowedKeys = new HashSet<>(Arrays.asList("ip_address", "virtual_machine", "vm_name", "cpu_configured",
                    "cpu_limit", "cpu_limit_percentage", "cpu_reservation", "cpu_reservation_percentage", "cpu_sharelevel",
                    "cpu_shares", "memory_configured", "memory_limit", "memory_reservation", "memory_sharelevel", "memory_shares", "id"));

            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);

            HashMap transientMap = new HashMap();
            transientMap.put("fromIntegrationRule", "true");
            transientMap.put("data_from", serviceName);

            if (!"Virtualizes".equals(relationshipType) && !"Virtualized by".equals(relationshipType)) {
                return;
            }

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

                            // Only keys in allowedKeys are copied into the rebuilt entry.
                            // virtual_machine is reduced to its id, and memory_reservation to
                            // value and unit.
                            for (String key : vmObject.keySet()) {
                                if (allowedKeys.contains(key)) {
                                    if ("virtual_machine".equals(key)) {
                                        JSONObject existingVMData = vmObject.optJSONObject(key);
                                        if (existingVMData != null && !existingVMData.isEmpty()) {
                                            Long vmIdFromExistingData = existingVMData.getLong("id");
                                            vmObject.put(key, new JSONObject().put("id", vmIdFromExistingData));

                                            // A VM already listed on the host ends the method
                                            // without any update.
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

                    virtualMachines.put(new JSONObject().put("virtual_machine", new JSONObject().put("id", vmId)));
                    updateData.put("virtual_machines", virtualMachines);
                }

                // History fields are added, and the update goes to the host's own module, found
                // from its asset id.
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
     * Checks whether the CI's association row already has this service's instance and device type
     * columns filled, judged through criteria on those two columns; any returned row means true.
     */
    private boolean checkIfCILinkedWithOtherDevice(Long ciid, Long ciTypeID, Long serviceID) throws Exception {
        String instanceColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("instance_column");
        String typeColumn = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("type_column");

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
        selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCEMAPPINGID"));

        Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "INSTANCE_ID"), ciid, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", "ENTITY_ID"), ciTypeID, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", instanceColumn), null, 1));
        criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation", typeColumn), null, 1));

        selectQuery.setCriteria(criteria);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

        return !dataObject.isEmpty();
    }

    /**
     * Builds a rule for a type with no default configuration. The destination module is named
     * after the type and created if absent, and the identifier rule matches the record name
     * against the device name. Returns the added rule, or null when the add fails.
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
     * Adds history_description and operation_triggered_by to the input: apm_integration for the
     * "Applications Manager" service and opm_integration for any other. It also puts
     * request_attributes into the transient map, with from set to INTEGRATION and skip_validation
     * listing mandatory.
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
     * Returns true only when the thread's opm_edition is one of OPM_CENTRAL_SERVER_EDITIONS.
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
     * Returns the url and authtoken of the first action whose opm_edition is a central edition, or
     * of the first action when none is. Each URL loses one trailing slash. With no actions both
     * values are null.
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
     * Returns the URL of the service's first action as stored, or null when there are no actions.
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
     * Reverse lookup in OPMMOIdToDeviceIdMapping: returns the MOID stored for a device id, or
     * null.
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
     * Records an UNKNOWN_ERROR failure for a device whose processing threw; resyncDevices calls it
     * from its catch block. Errors here are only logged.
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
     * Reads IS_SYNC_IN_PROGRESS from the service's first ServiceSyncProgress row; with no row the
     * answer is false.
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

    /**
     * Creates the service's row with all the given values when none exists. Otherwise it updates
     * IS_SYNC_IN_PROGRESS alone, leaving start time, end time and initiator as first stored. It
     * shares this instance's monitor with isSyncInProgressForService, so the check and the insert
     * here do not interleave.
     */
    public synchronized void updateSyncInProgress(Long serviceId, boolean inProgress, Long startTime, Long endTime, Long initiatedBy) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceSyncProgress"));

        selectQuery.addSelectColumn(Column.getColumn("ServiceSyncProgress", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("ServiceSyncProgress", "SERVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ServiceSyncProgress", "IS_SYNC_IN_PROGRESS"));

        Criteria isSyncInProgressCriteria = new Criteria(Column.getColumn("ServiceSyncProgress", "SERVICE_ID"), serviceId, 0);

        selectQuery.setCriteria(isSyncInProgressCriteria);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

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

    /**
     * Queues a resync of selected failures. A sync_now.rule_id or entity ids are required, and a
     * given rule id must exist among the rules, else 4001. If a sync is running, that is reported
     * and nothing is queued. The job is queued before the ids are looked up. The reply then has
     * one message per failure row found, a failure message for each row without device data, and
     * one failure listing requested ids that matched no row.
     */
    public APIResult handleSyncNowOperation(APIRequest apiRequest, Long serviceId) throws Exception {
        Long[] ids = apiRequest.inputData.getEntityIDs();

        boolean isSyncInProgress =  isSyncInProgressForService(serviceId);

        EntityOrRelationshipResponse tempER =  new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        EntityMessages em = new EntityMessages();
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        Long ruleId = null;
        if (inputData != null) {

            // optLong gives 0 when rule_id is absent. A 0 rule id is still passed on and put into
            // the job input, because it is not null.
            ruleId = inputData.optJSONObject("sync_now", new JSONObject()).optLong("rule_id", 0L);

            if (ruleId == 0 && (ids == null || ids.length == 0)) {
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

        // This check comes after input validation, so invalid input is reported even while a sync
        // is running.
        if (isSyncInProgress) {
            em.addLocalizedSuccessMessage("Resync already in progress");
            tempER.addMessages(em);
            return new APIResult(tempER);
        }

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

                if (deviceData == null) {
                    devicesWithoutData.add(deviceName);
                    currentEntityMessage.setEntityID(row.getLong("DEVICE_ID"));
                    currentEntityMessage.addFailure(new SDPAPIException("Device data not available to resync", 4004));
                } else {
                    currentEntityMessage.addLocalizedSuccessMessage("Resync initiated for device : " + deviceName);
                }

                entityMessagesList.add(currentEntityMessage);
            }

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

	/**
	 * Queues a resync of every failure of the service unless a sync is running, in which case the
	 * reply carries a 4004 failure.
	 */
	public APIResult handleSyncAllOperation(APIRequest apiRequest, Long serviceId) throws Exception {

		EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
		EntityMessages em = new EntityMessages();

		Boolean isSyncInProgress = isSyncInProgressForService(serviceId);

		if(!isSyncInProgress){
			addJobForRunThroughFilter(null, null, serviceId);
			em.addLocalizedSuccessMessage("Resync initiated for all failed devices");
		}
		else{
			em.addFailure(new SDPAPIException("Resync already in progress", 4004));
		}

		tempER.addMessages(em);
		return new APIResult(tempER);
	}

	/**
	 * Replays the failures of a rule's source device type, handing their ids to
	 * resyncDevices(Long[], Long) 100 at a time: 250 failures give batches of 100, 100 and 50. The
	 * final call runs even when no ids are left, with an empty array.
	 */
	public void resyncDevices(Long ruleId, Long serviceId) throws Exception {

		List<Long> failureIds = new ArrayList<>();

		Long deviceTypeID = getSourceDeviceTypeIDForSyncRule(ruleId);

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationSyncFailureInfo"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationSyncFailureInfo", "ID"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("IntegrationSyncFailureInfo", "TYPE_ID"), deviceTypeID, 0));

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		Iterator iterator = dataObject.getRows("IntegrationSyncFailureInfo");
		while (iterator.hasNext()) {

			Row row = (Row) iterator.next();

			Long failureId = row.getLong("ID");
			failureIds.add(failureId);

			// resync in batches of 100 failures
			if(failureIds.size()==100){

				Long[] fa = failureIds.toArray(new Long[0]);
				resyncDevices(fa, serviceId);

				failureIds.clear();
			}
		}

		Long[] fa = failureIds.toArray(new Long[0]);
		resyncDevices(fa, serviceId);

	}



	/**
	 * Replays stored failures of a service, or all of them when ids is null; rows without
	 * DEVICE_DATA are skipped. For each row, the stored Prob-Name and url become the thread's
	 * state, and the stored device_info is sent with the type's current meta_info through
	 * handleModuleCRUDListener. Any exception becomes an UNKNOWN_ERROR failure. The thread entry
	 * is removed in finally, so any state the calling thread had is gone afterwards.
	 */
	public void resyncDevices(Long[] ids, Long serviceId) throws Exception {


		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationSyncFailureInfo"));

		Join deviceTypeJoin = new Join("IntegrationSyncFailureInfo", "IntegrationDeviceType",
				new String[] {"TYPE_ID"}, new String[] {"TYPE_ID"}, 1);
		Join serviceJoin = new Join("IntegrationDeviceType", "Services",
				new String[] {"SERVICE_ID"}, new String[] {"SERVICEID"}, 1);

		selectQuery.addJoin(deviceTypeJoin);
		selectQuery.addJoin(serviceJoin);

		selectQuery.addSelectColumn(Column.getColumn("IntegrationSyncFailureInfo", "ID"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationSyncFailureInfo", "TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationSyncFailureInfo", "DEVICE_DATA"));

		selectQuery.addSelectColumn(Column.getColumn("IntegrationDeviceType", "TYPE_ID"));

		selectQuery.addSelectColumn(Column.getColumn("Services", "SERVICEID"));


		Criteria criteria = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceId, 0);

		if(ids!=null){
			criteria = criteria.and(new Criteria(Column.getColumn("IntegrationSyncFailureInfo", "ID"), ids, 8));
		}

		selectQuery.setCriteria(criteria);

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if(!dataObject.isEmpty()) {

			Iterator iterator = dataObject.getRows("IntegrationSyncFailureInfo");
			while (iterator.hasNext()) {

				Row row = (Row) iterator.next();

				if (row.getString("DEVICE_DATA") == null) {
					continue;
				}
				// device_info was stored by addSyncFailedDevice. For the "OpManager" service its
				// id is the MOID again, which validateAndPreprocessInputData turns back into a
				// device id.
				JSONObject deviceData = new JSONObject(row.getString("DEVICE_DATA"));

				Long  deviceTypeID= row.getLong("TYPE_ID");
				JSONObject metainfo = getMetaInfo(deviceTypeID);

				String probName = deviceData.getString("Prob-Name");
				String serviceURL = deviceData.getString("url");

				JSONObject inputData = new JSONObject()
						.put("device_info", deviceData.getJSONObject("device_info"))
						.put("meta_info", metainfo);

				try {

					getInstance().initCurrentSyncObject();
					getInstance().setProbName(probName);
					getInstance().setServiceURL(serviceURL);

					getInstance().handleModuleCRUDListener(inputData, serviceId);
				}
				catch (Exception e) {
					getInstance().printStackTrace(e);
					addUnknowFailureInfo(inputData, serviceId);
				}
				finally {
					getInstance().resetCurrentSyncObject();
				}

			}
		}
	}


	/**
	 * Builds the job input: the ids or JSON null, the service id, the current thread's helpdesk
	 * and user, and rule_id when one is given.
	 */
	public JSONObject addJobForSyncRule(Long[] ids, Long ruleID, Long serviceId) throws Exception {

		JSONObject toReturnJSON = new JSONObject();

		toReturnJSON.put("ids", ids==null ? JSONObject.NULL : ids);

		toReturnJSON.put("service", serviceId);
		toReturnJSON.put("helpdeskid", MDHThreadLocal.getHelpdesk());
		toReturnJSON.put("user_id", MDHThreadLocal.getUserId());

		if(ruleID!=null) {
			toReturnJSON.put("rule_id", ruleID);
		}

		return toReturnJSON;
	}



	/**
	 * Queues a one-time INTEGRATION_SYNC_RUN_THROUGH job with that input.
	 */
	public void addJobForRunThroughFilter(Long[] ids, Long ruleID, Long serviceId) throws Exception {

		LOGGER.log(Level.INFO," Invoking Job integration sync rule JOB", "Run through filter");

		JSONObject inputJSON = addJobForSyncRule(ids, ruleID, serviceId);

		JobInput jobInput = new JobInput(inputJSON);

		JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.INTEGRATION_SYNC_RUN_THROUGH);
	}

	/**
	 * Reads the device type bean through the API, or returns null when the call fails.
	 */
	public IntegrationDeviceType getDeviceTypeBean(Long deviceTypeId) throws Exception {

		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("integration_device_type", deviceTypeId, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, null);

		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
			return (IntegrationDeviceType) resultJSON.getJSONObject("integration_device_type");
		}

		return null;
	}

	/**
	 * Sends a bell notification to one user. A DynamicNotifications row for the module and a
	 * UserNotifications row pointing at it are added together, then pushed and cached. Failures
	 * are printed and written to the system log under the service name, or under Integration when
	 * no name is found.
	 */
	public void sendBellNotification(Long moduleId, String status, Long configedBy) throws Exception{

		try {

			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();

			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", moduleId);
			notifyRow.set("MODULE", "cmdb");
			notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
			notifyRow.set("NOTIFY_TYPE", status);
			notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
			dObject.addRow(notifyRow);

			Row users_notifyRow = new Row("UserNotifications");
			users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
			users_notifyRow.set("USERID", configedBy);
			users_notifyRow.set("ISREAD", false);
			dObject.addRow(users_notifyRow);

			dObject = ResourcesUtil.getInstance().add(dObject);

			NotificationActionInvoker.getInstance().pushNotification(dObject);
			if(dObject.containsTable("DynamicNotifications")){
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
			}

		}
		catch(Exception e) {

			e.printStackTrace();

			String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(moduleId);
			if(serviceName==null){
				serviceName = "Integration";
			}

			ErrorLogUtil.getInstance().populateSystemLog("Schedule", "Integration Sync Failure", "Failed to send bell notification for "+serviceName+" resync operation", null,
					2, 2, configedBy);
		}

	}


	/**
	 * Cleans up after a service is removed. For the "OpManager" service every MOID mapping row is
	 * dropped, and for every service its failure rows are deleted through the device type join.
	 * Errors are only logged.
	 */
	public void postDeleteAction(String serviceName) {
		try {

			if("OpManager".equals(serviceName)){

				DeleteQuery deleteQuery = new DeleteQueryImpl("OPMMOIdToDeviceIdMapping");
				DataAccessUtil.getInstance().delete(deleteQuery);
			}

			Long serviceId = IntegrationUtil.getInstance().getServiceID(serviceName);

			DeleteQuery deleteQuery = new DeleteQueryImpl("IntegrationSyncFailureInfo");
			deleteQuery.addJoin(new Join("IntegrationSyncFailureInfo", "IntegrationDeviceType",
					new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 1));
			deleteQuery.setCriteria(new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceId, 0));

			DataAccessUtil.getInstance().delete(deleteQuery);

		}
		catch(Exception e) {
			printStackTrace(e);
		}
	}

	public void addAPMIntegrationConf(HttpServletRequest request) throws Exception{

		addIntegrationConf(request, "Applications Manager");
	}

	public void addOPMIntegrationConf(HttpServletRequest request) throws Exception{
		addIntegrationConf(request, "OpManager");
	}

	/**
	 * Registers a service action from request headers. Referer gives the URL and must be
	 * non-empty; Prob-Name names the action and must be present; opm_edition is optional. When the
	 * service already has actions, the new action is added to them. Otherwise the integration
	 * itself is updated with default variables and this action, with connection testing skipped
	 * for that one update.
	 */
	public void addIntegrationConf(HttpServletRequest request, String serviceName) throws Exception {

		String opmURL = request.getHeader("Referer");
		String probName = request.getHeader("Prob-Name");
		String opmEdition = request.getHeader("opm_edition");

		if(opmURL==null || opmURL.isEmpty()) {
			throw new SDPAPIException("integration.no.url.header", serviceName, 4001, "Referer");
		}

		if(probName==null) {
			throw new SDPAPIException("integration.no.probName.header", serviceName, 4001, "Prob-Name");
		}

		Long serviceId = IntegrationUtil.getInstance().getServiceID(serviceName);

		HashMap<String, Object> serviceConf = getInstance().getFirstServiceConf(serviceId);

		Boolean deleteInstance = false;
		Boolean addAttributeIfNotExists = true;
		Boolean enableDebugPrints = false;
		Boolean autoConfigureSyncRule = false;

		String syncTo = "cmdb";

		JSONArray actionsArray = new JSONArray();

		JSONObject basicAuth = new JSONObject().put("key", "auth_mechanism").put("value", "basic").put("type", "auth_details");
		JSONObject url = new JSONObject().put("key", "url").put("value", opmURL).put("type", "request_params");
		actionsArray.put(basicAuth).put(url);


		if(opmEdition!=null && !opmEdition.isEmpty()){
			JSONObject edition = new JSONObject().put("key", "opm_edition").put("value", opmEdition).put("type", "request_params");
			actionsArray.put(edition);
		}

		JSONObject appServiceAction = new JSONObject().put("name", probName).put("actions", actionsArray);

		if(serviceConf != null) {

			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("app_service_action", "integrations/" + serviceId + "/" + "app_service_action", appServiceAction,
					ServiceDeskUtil.getInstance().getUserId(), false, false, false,
					false, null, false, true);

			if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				throw new SDPAPIException("Unable to add integration configuration", serviceName, 4001, "Prob-Name");
			}
		}
		else {

			JSONArray variables = new JSONArray();

			// sync_to is stored as a JSON string holding a name key set to cmdb, the form
			// getServiceConf parses with new JSONObject.
			JSONObject syncToObj = new JSONObject().put("name", "sync_to").put("value", "{\"name\":\"" + syncTo + "\"}").put("type", "JSONObject");
			JSONObject deleteInstanceObj = new JSONObject().put("name", "delete_instance").put("value", deleteInstance).put("type", "boolean");
			JSONObject addAttributeIfNotExistsObj = new JSONObject().put("name", "add_attribute_if_not_exists").put("value", addAttributeIfNotExists).put("type", "boolean");
			JSONObject enableDebugPrintsObj = new JSONObject().put("name", "enable_debug_prints").put("value", enableDebugPrints).put("type", "boolean");
			JSONObject autoConfigureSyncRuleObj = new JSONObject().put("name", "auto_configure_sync_rule").put("value", autoConfigureSyncRule).put("type", "boolean");

			variables.put(syncToObj).put(deleteInstanceObj).put(addAttributeIfNotExistsObj).put(enableDebugPrintsObj).put(autoConfigureSyncRuleObj);

			JSONObject inputData = new JSONObject().put("variables",variables)
					.put("app_service_action", new JSONArray()
					.put(appServiceAction));

			try {

				MDHThreadLocal.setAdditionalInfo("SKIP_CONNECTION_TEST",true);

				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("integration", serviceId, null, inputData,
						ServiceDeskUtil.getInstance().getUserId(), false, false, false,
						false, null, false, true);

				if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
					throw new SDPAPIException("Unable to add integration configuration", serviceName, 4001, "Prob-Name");
				}
			}
			finally {
				// Removed in finally so the skip flag does not outlive this update on the thread.
				MDHThreadLocal.removeAdditionalInfo("SKIP_CONNECTION_TEST");
			}

		}
	}

	/**
	 * For a central edition, finds the first action whose name matches the thread's Prob-Name but
	 * whose URL differs from the thread's service URL, and rewrites it with the current URL. The
	 * condition reduces to a name match with a different URL, because the second clause excludes a
	 * URL match.
	 */
	public void checkAndUpdateOPMUrl(HttpServletRequest httpRequest) throws Exception {
		
		Long serviceID = IntegrationUtil.getInstance().getServiceID("OpManager");
		
		JSONObject serviceData = IntegrationUtil.getInstance().getFullServiceData(serviceID);
		
		JSONArray actions = serviceData.getJSONArray("actions");

		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);

		for(Object action : actions) {
			
			JSONObject actionObj = (JSONObject) action;
			
			JSONObject requestConf = actionObj.getJSONObject("request_configs").getJSONObject("request_params");
			
			String url = requestConf.getString("url");
			
			if(url.endsWith("/")) {
				url = url.substring(0,url.lastIndexOf("/"));
			}
			
			String actionName = actionObj.getString("name");
			
			if((actionName.equalsIgnoreCase(getInstance().getProbName()) || url.equals(getInstance().getServiceURL()))
					&& !url.equals(getInstance().getServiceURL()) && getInstance().isOPMCentralServer() && "OpManager".equals(serviceName)) {
					updateOPMServiceAction(actionObj.getLong("id"), httpRequest);
					
					break;
			}
		}
	}

	/**
	 * Replaces an action's settings with basic auth, the thread's service URL, the thread's
	 * opm_edition when set and the thread's Prob-Name as the action name. A failed update throws
	 * 4004 with Referer as the field.
	 */
	public void updateOPMServiceAction(Long actionId, HttpServletRequest httpRequest) throws Exception {
		
		Long serviceId = IntegrationUtil.getInstance().getServiceID("OpManager");
		
		JSONArray actionsArray = new JSONArray();
		
		JSONObject basicAuth = new JSONObject().put("key", "auth_mechanism").put("value", "basic").put("type", "auth_details");
		JSONObject url = new JSONObject().put("key", "url").put("value", getInstance().getServiceURL()).put("type", "request_params");
		String edition = getInstance().getOPMEdition();
		
		actionsArray.put(basicAuth).put(url);
		
		
		if(edition!=null && !edition.isEmpty()){
			JSONObject editionObj = new JSONObject().put("key", "opm_edition").put("value", edition).put("type", "request_params");
			actionsArray.put(editionObj);
		}
		
		JSONObject appServiceAction = new JSONObject().put("name", getInstance().getProbName()).put("actions", actionsArray);
		
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("app_service_action", actionId,
				 "integrations/"+serviceId+"/"+ "app_service_action",  appServiceAction, ServiceDeskUtil.getInstance().getUserId(),
				false, false, false, false, null, false, true);
	
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
			throw new SDPAPIException("integration.add.conf.error", "OpManager", 4004, "Referer");
		}
	}
}
