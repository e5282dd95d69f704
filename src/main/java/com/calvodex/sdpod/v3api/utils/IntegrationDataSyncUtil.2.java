package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class IntegrationDataSyncUtil {

    private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");

    /**
     * Returns the first sync rule the list call finds for this source and destination, or null
     * when none match.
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
     * Matching is tried in a fixed order: identifier first, then name search, then filter. Only
     * the first two give an existing destination instance ID, so a filter match always creates a
     * new instance.
     */
    private void handleIntegrationRuleForSource(Long sourceModuleID, JSONObject currentBean, Long serviceID, Long deviceTypeID) throws Exception {
        IntegrationSyncRule integrationRule = null;
        Long destinationDeviceID = null;
        HashMap hashMap = getSyncRuleBasedOnIdentifier(sourceModuleID, currentBean);
        if (hashMap != null) // Get the rule based on identifier successfully.
        {
            integrationRule = (IntegrationSyncRule)hashMap.get("integration_sync_rule");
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
     * Builds the destination payload from the rule's mappings, then updates the matched instance
     * or creates one. On success it links source and destination. On failure it records the device
     * and throws.
     */
    private void executeIntegrationRule(IntegrationSyncRule integrationRule, JSONObject currentBean, Long destinationDeviceID, Long serviceID, Long deviceTypeID) throws Exception {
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
        if (bean != null) {
            createLink(currentBean.getLong("id"), bean, serviceID,deviceTypeID);
        } else {
            // The stored error message is read and cleared before the failed device is recorded,
            // so a later sync in the same object does not report this failure again.
            String currentErrorMsg = getErrorMsg();
            setErrorMsg(null);
            addSyncFailedDevice(currentBean, currentErrorMsg, deviceTypeID);
            throw new SDPAPIException(currentErrorMsg, 4004); 
        }
    }

    /**
     * Keeps one association row per destination instance and entity, reusing it if present, and
     * fills only the column set for the calling service. A service name not listed below still
     * writes the row, with no source columns set.
     */
    private void createLink(Long sourceId,EntityBeanObject bean,Long serviceID, Long deviceTypeID)throws Exception {
        Long destinationID = ((EntityBeanObject)bean).getId();
        Long destinationEntityID = ((EntityBeanObject)bean).getJSONObject("module").getLong("id");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        Long serviceActionId = getServiceActionId(serviceID);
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
        // The failure record for this device is removed only after the association has been saved.
        DataAccessUtil.getInstance().update(dObj);
        deleteIntegrationRuleFailureForDevice(sourceId, deviceTypeID);
        setSDPDeviceID(destinationID);
        setSDPBean(bean);
    }

    private EntityBeanObject createInstance(Entity destinationEntity, EntityBeanObject inputData,Long serviceID) { 
        return invokeAPICall(destinationEntity, inputData, EntityOperation.ADD, null,false,serviceID); 
    }

    private EntityBeanObject updateInstance(Entity destinationEntity, EntityBeanObject inputData,Long destinationDeviceID, Long serviceID) { 
        return invokeAPICall(destinationEntity, inputData, EntityOperation.UPDATE, destinationDeviceID,false, serviceID); 
    }

    /**
     * Returns the response bean, or null on any failure. On an API error it also stores the error
     * message and status code and writes a system log entry. A thrown exception is only logged, so
     * callers must treat null as failure.
     */
    private EntityBeanObject invokeAPICall(Entity entity, EntityBeanObject beanObj, EntityOperation operation, Long entityID, Boolean skipFromSyncRule, Long serviceID) {
        try {
            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
            HashMap transientMap = new HashMap();
            // The "fromIntegrationRule" marker is added unless the caller passes skipFromSyncRule;
            // both create and update here pass false.
            if (!skipFromSyncRule) {
                transientMap.put("fromIntegrationRule", "true");
            }
            transientMap.put("skip_layout_validation", true);
            transientMap.put("data_from",serviceName);
            APIRequest request = null;
            // Add and update on a module in the "asset" category also get the history details for
            // the calling service.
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
            // Only the first message of the first entity message is reported. For example, it
            // produces "Field - name :  Message - ... 4000" when the response has field, message
            // and status_code.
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
                String errorMessage = ("Unable to " + operation.name() + " instance for entity :" + entity.getName() + " : Message : - " + errormessage);
                LOGGER.log(Level.INFO, errorMessage);
                setErrorMsg(errorMessage);
                setStatusCode((long) request.er.getFinalStatus().getStatusCode());
                ServiceDeskUtil.getInstance().populateSystemLog("integration_sync_rules", "-", errorMessage, "-", 2, 1);
                return null;
            }
            JSONObject obj = request.result.er.getResultJSON(request.operation);
            JSONObject responseObj = obj.optJSONObject(entity.getName());
            setStatusCode((long) request.er.getFinalStatus().getStatusCode());
            // A successful call whose result lacks an object under the entity name is also
            // reported as null.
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
     * The source "name" goes into the destination's "name" field, or its "title" field when the
     * entity has no "name".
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
     * Mappings whose destination field does not exist on the entity, or whose source value is null
     * or the text "null", are skipped. Dynamic fields are grouped under their UDF holder object,
     * which is created on first use.
     */
    private EntityBeanObject copyDataForFieldMapping(EntityBeanObject inputData,Entity destinationEntity,JSONObject currentBean,IntegrationSyncRule syncRule) throws Exception{
        List<IntegrationFieldMapping> fieldMappingList = syncRule.getFieldMappingList();
        Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        if (fieldMappingList != null && fieldMappingList.size() > 0) {
            Field destinationField = null;
            String destinationHolderName = null;
            Object sourceValue = null;
            for (IntegrationFieldMapping fieldMapping : fieldMappingList) {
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
     * sourceKey is a dot path resolved one segment per call. With "os.name", "os" is read from the
     * bean and "name" from that object. A segment starting with "pick_" takes the "name" of the
     * object under that key.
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
        // Recursion continues only while the value is present, so a missing intermediate object
        // ends the walk with null.
        if((index != (sourceKeys.length - 1)) && (sourceValue != null) && !"null".equals(sourceValue.toString())) {
            return getSourceFieldValue((JSONObject)sourceValue, sourceKey,index+1, field,canAddReferEntity,userId,sourceDeviceTypeID);
        }
        // Plain values, collections and missing values are returned unchanged. Only single
        // reference fields are turned into an {"id"} or {"name"} object.
        if(field.getRefEntity() == null || field.isCollection() || sourceValue == null){
            return sourceValue;
        }
        Long refEntityId = getRefEntityId(field, sourceValue.toString());
        if(refEntityId == null && canAddReferEntity) {
            JSONObject referEntityJSON = new JSONObject().put("name", sourceValue.toString());
            Boolean isAssetFieldProductField = "asset".equals(SDModuleUtil.getModuleDetails(field.getEntity().getName()).getCategoryName()) ;
            // A new product needs a product type. For non-asset modules it is taken from the
            // device type's display name, or "asset_computer" for Applications Manager. If none is
            // found, the value is returned by name and nothing is created.
            if("product".equals(field.getRefEntity().getName())) {
                Long entityID = SDModuleUtil.getEntityID(field.getEntity().getName());
                if(!isAssetFieldProductField) {
                    String deviceTypeName = getDeviceTypeName(sourceDeviceTypeID);
                    entityID = AssetModuleEntityDOUtil.getInstance().getIDFromDisplayName(deviceTypeName);
                    if(IntegrationUtil.getInstance().getServiceID("Applications Manager").equals(getServiceID(sourceDeviceTypeID))) {
                        entityID = SDModuleUtil.getEntityID("asset_computer");
                    }
                }
                if(entityID == null) {
                    return new JSONObject().put("name", sourceValue.toString());
                }
                referEntityJSON.put("all_product_type",new JSONObject().put("id",entityID));
            }
            refEntityId = createRefEntityAndGetId(field.getRefEntity(), field,referEntityJSON,userId);
        }
        // If no existing or new reference was found, the name is sent instead of an ID.
        if(refEntityId == null) {
            sourceValue = new JSONObject().put("name", sourceValue.toString());
        }
        else {
            sourceValue = new JSONObject().put("id", refEntityId);
        }
        return sourceValue;
    }
    
    /**
     * Returns the ID of the first entity whose name matches, or null when none match. The ID
     * arrives as a string in the list response.
     */
    private Long getRefEntityId(Field field,String value) throws Exception{
        Entity parentEntity=field.getEntity();
        Entity referEntity=field.getRefEntity();
        String refEntityPluralName = SDModuleUtil.getModuleDetails(referEntity.getName()).getApiPluralName();
        field.getName();
        Long refEntityId = null;
        JSONObject criteriaObject = getRuleToSearchReferEntity(parentEntity,referEntity,"name",value,field);
        JSONObject inputData = new JSONObject();
        inputData.put("list_info", new JSONObject().put("search_criteria", criteriaObject));
        APIResult result = SDPAPIUtil.invokeListAPICall(referEntity.getName(), new JSONObject().put("search_criteria", criteriaObject), null,ServiceDeskUtil.getInstance().getSystemUser(),Boolean.valueOf(false),Boolean.valueOf(false)).result;
        JSONObject resultJSON = result.getResultJSON(EntityOperation.GET);
        JSONArray resultArray = (JSONArray)resultJSON.get(refEntityPluralName);
        if(resultArray.length()>0) {
            refEntityId = Long.parseLong((String)resultArray.getJSONObject(0).get("id"));
        }
        return refEntityId;
    }
    
    private JSONObject getRuleToSearchReferEntity(Entity parentEntity,Entity referEntity, String fieldName, String value,Field field) {
        // An empty value yields no criteria instead of a name match on "".
        if(value.isEmpty()) {
            return null;
        }
        JSONObject search = RuleParser.getCriteriaObject(fieldName, value, 0);
        if("user".equals(referEntity.getName())) {          //User is resigned, skip.
            RuleParser.combine(search,RuleParser.getCriteriaObject("status","RESIGNED",1), " AND ".trim()); 
        }
        try {
            // Option values are limited to the options of this field, so equal names under other
            // fields do not match. If that lookup throws, the search stays name-only.
            if (referEntity.getName().equals("option") || referEntity.isDescendantOf(Entity.getByName("option"))) {
                Long selectableFieldId = ((DynamicField)EntityFields.getFieldByName(parentEntity,  field.getName())).getId();
                RuleParser.combine(search, RuleParser.getCriteriaObject("field", selectableFieldId, 0), (" AND ").trim());
            }
        } catch (Exception e) {}
        return search;
    }
    
    /**
     * Only options and products can be created here; other reference types return null. Options
     * are posted under the owning UDF field's options path.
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
            // Only 200 or 201 count as created. Once response_status is removed, the first
            // remaining key is assumed to hold the new entity.
            if((result.getFinalHttpStatusCode(EntityOperation.ADD)==200) || (result.getFinalHttpStatusCode(EntityOperation.ADD)==201)) {
                response.remove("response_status");
                refEntityId = Long.parseLong((String)response.getJSONObject((String)(response.keys().next())).get("id"));
            }
        }
        else {
            LOGGER.log(Level.INFO, "Unable to create refer entity for entity :" + referEntity.getName() + " : Message :  " + apiRequest.result.getResultJSON(EntityOperation.ADD));
        }
        return refEntityId;
    }
    
    /**
     * Records the device as not matching a configured rule, or as having no rule. Its device type
     * is added as unknown only when no rule exists and it has not been added yet.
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

}
