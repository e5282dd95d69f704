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
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {
 
    private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");
    
    
    /**
     * Returns null when no device type data is available.
     */
    public JSONObject getMetaInfo(Long id)throws Exception{
        DataObject deviceTypeDO = getDeviceTypeDO();
        if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType")){
            Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), id, 0));
            return new JSONObject(row.getString("META_INFO"));
        }
        return null;
    }

    public String getDeviceAPIName(Long deviceTypeID) throws Exception{
        DataObject deviceTypeDO = getDeviceTypeDO();
        if (deviceTypeDO != null && deviceTypeDO.containsTable("IntegrationDeviceType")){
            Row row = deviceTypeDO.getRow("IntegrationDeviceType", new Criteria(Column.getColumn("IntegrationDeviceType", "TYPE_ID"), deviceTypeID, 0));
            return row.getString("DEVICE_TYPE");
        }
        return null;
    }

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
                     // Only the first message of the first entity is reported, e.g. "Field - name
                     // :  Message - ... 4000".
                     errormessage="Field - "+msg.optString("field")+" :  Message - "+msg.optString("message") + " " + msg.optString("status_code");
                    
                }
            }
            // The failed device is recorded before the exception is thrown, so the failure is kept
            // even though the caller only sees error 4004.
            addSyncFailedDevice(inputData.getJSONObject("device_info"),errormessage, deviceTypeID);
            throw new SDPAPIException(errormessage,4004);
        }
        LOGGER.log(Level.INFO, "Meta info updated for device type : "+getDeviceAPIName(deviceTypeID));
        
    }

    /**
     * Brings the rule's field mapping in line with the device type's current fields and saves it
     * only when something changed.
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

        JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(deviceTypeID);
        // Mappings whose source field is gone from the meta info are dropped before new fields are
        // added, so the counted change covers both steps.
        isFieldMappingChanged = removeDeletedFieldsFromFieldMapping(bean,metaInfo);


        HashMap<String,String> fieldMap = updateModuleWithFields(metaInfo, serviceName,canAddAttribute,syncTo,destinationModuleID);
        if(fieldMap!=null && !fieldMap.isEmpty()){
            JSONArray fieldMapping = bean.getFieldMapping();
            Set<String> existingFieldsInMapping = new HashSet<>();
            Set<String> existingSDPFieldsInMapping = new HashSet<>();
            if(fieldMapping!=null) {
                fieldMapping.forEach((mapField)->{
                    JSONObject fieldMappingJson = (JSONObject) mapField;
                    existingFieldsInMapping.add(fieldMappingJson.optJSONObject("source_field").getString("name"));
                    existingSDPFieldsInMapping.add(fieldMappingJson.optJSONObject("destination_field").getString("name"));
                });
            }
            for (String field : fieldMap.keySet()) {
                // A new mapping is added only when neither its source field nor its destination
                // field is already mapped, so a field is never mapped twice from either side.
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
            
            IntegrationSyncRule syncRuleBean = (IntegrationSyncRule) EntityBeanObject.getNewBeanObject(Entity.getByName("integration_sync_rule"));
            syncRuleBean.setFieldMapping(modifyInputDataForFieldMapping(bean));
            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("integration_sync_rule", bean.getId(), null, syncRuleBean, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null,false,false);
            if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                LOGGER.log(Level.INFO, "Field mapping updated for device type : "+getDeviceAPIName(deviceTypeID));
                // On success the saved rule from the update response is returned; otherwise the
                // bean with its locally changed mapping is returned without being saved.
                return (IntegrationSyncRule) apiRequest.result.getResultJSON(EntityOperation.UPDATE).get("integration_sync_rule");
            }
            return bean;
        }
        return bean;
    }

    /**
     * Builds the update payload from names only, without ids or display names. The entries are
     * edited in place, not copied.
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
     * Returns true when at least one mapping was removed; the rule's field mapping is reset only
     * in that case.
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
                    // Step back after a removal: the later entries shift down one place, so
                    // without this the entry that moved into index i would be skipped. With five
                    // entries and index 2 removed, the old index 3 is checked next as index 2.
                    i--;
                }
            }
            if(newFieldMappingLength!=oldFieldMappingLength) {
                integrationSyncRule.setFieldMapping(fieldMapping);
            }
        }
        return oldFieldMappingLength != newFieldMappingLength;
    }

    private boolean isDifferentMetainfo(JSONObject oldMetaInfo, JSONObject newMetaInfo) throws Exception {
        // A renamed device type always counts as changed, whatever its fields.
        if(!oldMetaInfo.getString("name").equals(newMetaInfo.getString("name"))){
            return true;
        }
        List<String> oldFieldNames = getFieldNameFromMetainfo(oldMetaInfo);
        List<String> newFieldNames = getFieldNameFromMetainfo(newMetaInfo);
        
        // Field names are compared as sets with a size check, so order does not matter; lists
        // holding repeated names, such as [a, a, b] and [a, b, b], count as equal.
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
  * Returns the first sync rule of the module's service whose filter matches the bean, or null.
  */
 private IntegrationSyncRule getSyncRuleBasedOnFilter(Long sourceModuleID,JSONObject currentBean) throws Exception{

     IntegrationSyncRule syncRule = null;
     String deviceType=getDeviceTypeName(sourceModuleID);
     int start_index= 1;
     Boolean isValid = false;
     Boolean hasMoreRow = false;
     do{
         JSONObject listInfo = getSearchCriteriaForSyncRule(sourceModuleID, null,start_index);
         Long serviceID=getServiceID(sourceModuleID);

     JSONObject inputData = new JSONObject().put("list_info", listInfo);
     inputData.put("service", new JSONObject().put("id", serviceID));
     APIResult apiResult = SDPAPIUtil.invokeListAPICall("integration_sync_rule", inputData, null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, null, null, null, false).result;
     JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
     hasMoreRow = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
         JSONArray syncRuleArray = (JSONArray) resultJSON.get("integration_sync_rules");
         for (int index = 0; index < syncRuleArray.length(); index++) {
             syncRule = (IntegrationSyncRule) syncRuleArray.getJSONObject(index);
             // Rules are tried in list order and the first match wins; a rule without conditions
             // always matches, so it shadows every later rule.
             isValid = isBeanMatchingForFilter((JSONArray)syncRule.getCondition() , currentBean,deviceType);
             if (isValid) {
                 break;
             }
             // Clear the candidate so a non-matching last rule is not returned when the loop runs
             // out.
             syncRule = null;

         }
     // Pages are stepped by 100 rows, from 1 to 101 and on, until a rule matches or there are no
     // more rows.
     start_index+=100;
     }while(!isValid&&hasMoreRow);
     return syncRule;
}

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
     * Returns a map with "instance_id" and "integration_sync_rule" for the first rule that
     * identifies a device, or null when none does.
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
            destinationDeviceID = getSdpDeviceIDFromIdentifyRule(syncRule, currentBean,hasNullValueFromIdentificationRule);
            if ( destinationDeviceID != null){
                break;
            }
        }
        // Stop paging as soon as one rule has identified a device.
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
      * Returns the id of the existing record matched by this rule's identification criteria, or
      * null when the rule has no criteria, a field is empty, the search fails or nothing passes
      * the contains check.
      */
     private Long getSdpDeviceIDFromIdentifyRule(IntegrationSyncRule syncRule, JSONObject currentBean, ArrayList<Boolean> hasNullValueFromIdentificationRule) throws Exception {
        
        JSONArray identificationRule = (JSONArray) syncRule.getIdentifierRule();
        // A rule without identification criteria cannot identify a device, so the next rule is
        // tried.
        if ( identificationRule == null || identificationRule == JSONObject.NULL || identificationRule.isEmpty() ){
            return null;
        }
        Entity destinationEntity = Entity.getByName(syncRule.getDestinationModule().getString("name"));
        ArrayList<String> nullValueFields = new ArrayList<>();
        JSONArray searchCriteria = getSearchCriteriaForIdentificationRule( (JSONArray)syncRule.getIdentifierRule(), currentBean, destinationEntity,syncRule.getSourceModuleID(), nullValueFields);
        // A rule with empty identification fields is recorded as a sync failure for this device
        // and skipped, not searched.
        if ( !nullValueFields.isEmpty()){
            String errorMsg = "The specified field in the identification rule (" +
                    nullValueFields.stream().collect(Collectors.joining()) + ") is empty. Ensure data is available in integrated product or update the rule to use a valid field.";
            addSyncFailedDevice(currentBean, errorMsg, syncRule.getSourceModuleID());
            hasNullValueFromIdentificationRule.add( true );
            return null;
        }
        JSONObject desListInfo = getListInfo(searchCriteria);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(destinationEntity.getName(), desListInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            return null;
        }
        JSONObject desResultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
        JSONArray destinationArray = (JSONArray) desResultJSON.get(destinationEntity.getPluralName());
        // The list request fetches only ids, sorted by name, and only its first 100 rows; each
        // candidate must still pass the contains check, and the first that does is used.
        if ( !destinationArray.isEmpty()){
            for ( int i = 0 ; i < destinationArray.length() ; i++){
                JSONObject jObj = destinationArray.getJSONObject(i);
                if(checkIfBeanMatchingIPAddressWithContainsCondition(identificationRule,currentBean,jObj,destinationEntity)){
                    return jObj.getLong("id");
                }
            }
        }
        return null;
   }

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
                    // An empty sline_dns_name drops this criterion and its children entirely. Any
                    // other empty field is recorded and still yields a criterion with a null
                    // value, and the caller then abandons the rule.
                    continue;
                }
            }
            String destinationFieldName = ruleObj.getString("destination_field");

            Field destinationField = EntityFields.getFieldByName(destinationEntity, destinationFieldName);
            if(destinationField.isDynamicField()){
                DynamicField dynamicField = (DynamicField) destinationField;
                // Dynamic fields are searched by the holder name plus the field name; a holder "X"
                // and field "f" give "X.f".
                destinationFieldName = dynamicField.getUdfHolder().getName() + "." + destinationFieldName;
            }
            jObj.put("field",destinationFieldName);
            jObj.put("condition",condition);
            jObj.put("logical_operator", ruleObj.getString("logical_operator"));
            if(value == null){
                jObj.put("value",JSONObject.NULL);
            }
            else{
                jObj.put("values",new JSONArray().put(value));
            }
            if ( ruleObj.optJSONArray("children") != null && !ruleObj.optJSONArray("children").isEmpty()){
                // Children share the same nullValueFields list, so empty fields in nested rules
                // are reported too.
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

    public void applyReorder(JSONObject inputData) throws Exception{
        Long srcEntId = inputData.getJSONObject("source_module").getLong("id");
        JSONArray index = inputData.getJSONArray("index");

        HashMap<Long,Long> indexMap = new HashMap<>();
        Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(srcEntId);
        // Authorization is checked before any row is read or changed.
        if(!isAuthorizedForService(serviceID)){
            throw new SDPAPIException(4002);
        }
        for (int i = 0; i < index.length(); i++) {
            // Positions are 1-based: an index list of [42, 7] gives row 42 INDEX 1 and row 7 INDEX
            // 2.
            indexMap.put(index.getLong(i),i + 1L);
        }
        Criteria searchCriteria = new Criteria(Column.getColumn("IntegrationDataSync","SOURCE_ENTITY_ID"), srcEntId, 0);
        DataObject dataObject = DataAccessUtil.getInstance().get("IntegrationDataSync", searchCriteria);
        Iterator iterator = dataObject.getRows("IntegrationDataSync");
        while (iterator.hasNext() ) {
            Row currRow = (Row) iterator.next();
            Long dataSyncId = currRow.getLong("DATASYNC_ID");
            // Every stored row for this source module must appear in the index list; an unlisted
            // row rejects the whole reorder with 4001 before anything is written.
            if ( !indexMap.containsKey(dataSyncId) ){
                throw new SDPAPIException(4001);
            }
            else{
                currRow.set("INDEX",indexMap.get(dataSyncId));
                dataObject.updateRow(currRow);
                indexMap.remove(dataSyncId);
            }
        }
        // Ids left over were listed but match no stored row, which is also rejected. A duplicated
        // id keeps only its last position, so the numbering then skips a number.
        if(!indexMap.isEmpty()){
            throw new SDPAPIException(4001);
        }
        // The write happens only after both checks pass, so a rejected request changes no row.
        DataAccessUtil.getInstance().update(dataObject);
    }

    private void handleMetainfoUpdate(Long deviceTypeID, JSONObject inputData) throws Exception{
        JSONObject newMetaInfo = inputData.getJSONObject("meta_info");
        JSONObject oldMetaInfo = getMetaInfo(deviceTypeID);
        // The update API is called only when the name or the set of field names differs.
        if (isDifferentMetainfo(oldMetaInfo, newMetaInfo)){
            updateMetaInfo(deviceTypeID, inputData);
        }
    }

}
