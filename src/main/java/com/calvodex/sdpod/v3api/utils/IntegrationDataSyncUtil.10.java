package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil {


	private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");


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



	public void addJobForRunThroughFilter(Long[] ids, Long ruleID, Long serviceId) throws Exception {

		LOGGER.log(Level.INFO," Invoking Job integration sync rule JOB", "Run through filter");

		JSONObject inputJSON = addJobForSyncRule(ids, ruleID, serviceId);

		JobInput jobInput = new JobInput(inputJSON);

		JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.INTEGRATION_SYNC_RUN_THROUGH);
	}

	public IntegrationDeviceType getDeviceTypeBean(Long deviceTypeId) throws Exception {

		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("integration_device_type", deviceTypeId, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, null);

		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
			return (IntegrationDeviceType) resultJSON.getJSONObject("integration_device_type");
		}

		return null;
	}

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
				MDHThreadLocal.removeAdditionalInfo("SKIP_CONNECTION_TEST");
			}

		}
	}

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
