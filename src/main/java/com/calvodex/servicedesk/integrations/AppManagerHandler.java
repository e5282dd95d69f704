/*
 * Adapts the default integration handler for the Applications Manager integration. When
 * app_service_action entries are saved, the connection test takes the first action keyed "url",
 * rebuilds a server address from it and calls a connection-check servlet on that server.
 * Validation rejects a sync_to variable whose value is not a JSON object, then defers to the
 * parent checks. Diffs on the "name" column get readable labels, adding or deleting a service
 * action writes integration history, and the API is offered only on a non-remote server with the
 * CMDB module enabled.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppManagerHandler extends DefaultIntegrationHandler {

	/**
	 * Single shared instance returned by getInstance; the class has only static final fields, so
	 * one object serves every caller.
	 */
	private static final AppManagerHandler APP_MANAGER_HANDLER = new AppManagerHandler();
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(AppManagerHandler.class.getName());
	@Override
	public boolean testConnection(APIRequest req, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception {
		// Service actions are scanned in order and only the first action keyed "url" is tested,
		// because the method returns at that match. With no array or no url action, the connection
		// counts as successful.
		if (ebo.optJSONArray("app_service_action") != null) {
			JSONArray serviceActions = ebo.getJSONArray("app_service_action");		
			for (int i = 0; i < serviceActions.length(); i++) {
				JSONObject serviceAction = serviceActions.getJSONObject(i);
				// A service action without an "actions" array contributes nothing instead of
				// throwing.
				JSONArray actions = serviceAction.optJSONArray("actions", new JSONArray());
				for (int j = 0; j < actions.length(); j++) {
					JSONObject action = actions.getJSONObject(j);
					if ("url".equals(action.optString("key"))) {
						return testConnection(action.getString("value"));
					}
				}
			}
		}
		return true;
	}

	public static AppManagerHandler getInstance() throws Exception {
		return APP_MANAGER_HANDLER;
	}
	public boolean testConnection(String url) throws Exception{
		boolean isServerRunning = false;
		IntegrationUtil integrationUtil = IntegrationUtil.getInstance();
		Map<String,Object> result = integrationUtil.processURL(url);
		Long appServerPort = (Long) result.get("appServerPort");
		String appServerName = (String) result.get("appServerName");
		String appProtocol = (String) result.get("appProtocol");
		String invokeServlet = "";
		// The host "localhost" is replaced by this machine's host name, passed through
		// removeURLCharacters before it goes into the URL.
		if(appServerName.equals("localhost")){
			appServerName = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName());
		}
		invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
		LOGGER.log(java.util.logging.Level.FINE, "invoking servlet for opmanager : {0} ", new Object[]{invokeServlet});
		
		// For https the servlet is never called and the test reports success.
		if("https".equals(appProtocol)) {
			return true;
		}
		
		isServerRunning = IntegrationUtil.getInstance().isMEAppServerRunning(invokeServlet);
		return isServerRunning;
	}
	
	@Override
	public boolean commonValidation(APIRequest apiRequest, EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
	    // A null bean skips the sync_to check and goes straight to the parent validation.
	    if (currentBean != null) {
		String keyName = currentBean.optString("name");
		String value = currentBean.optString("value");

		// The sync_to value only has to parse as a JSON object; its contents are not inspected. A
		// parse failure returns false without running the parent validation.
		if ("sync_to".equals(keyName)) {
		    try {
			JSONObject syncToObj = new JSONObject(value);
		    } catch (Exception e) {
			return false;
		    }
		}
	    }
	    return super.commonValidation(apiRequest, currentBean, diff);
	}
	
	@Override
	public List<FieldDiff> transFromDiff(EntityBeanObject inputBean, List<FieldDiff> fieldDiffs, DataObject olddo, DataObject newdo, String entityName) {
	    // The parent translation runs first. Each "name" diff is then replaced by a new one that
	    // carries a readable label and no old value, while other diffs are kept in their original
	    // order.
	    fieldDiffs = super.transFromDiff(inputBean, fieldDiffs, olddo, newdo,entityName);
	    List<FieldDiff> updatedFieldDiffs = new ArrayList<>();
	    for(FieldDiff fieldDiff : fieldDiffs){
		if(fieldDiff.getFieldOrColName().equals("name")){
		    String value = fieldDiff.getNewValue().toString();
		    // Names outside these four keys keep their raw value but still lose their old value in
		    // the rebuilt diff.
		    if("add_attribute_if_not_exists".equals(value)){
			value = "Create Applications Manager fields and map them with SDP fields automatically";
		    }
		    else if("delete_instance".equals(value)){
			value = "Delete CI in ServiceDesk Plus when Applications Manager asset is deleted";
		    }
		    else if("enable_debug_prints".equals(value)){
			value = "Enable Debug Prints";
		    }
		    else if("auto_configure_sync_rule".equals(value)){
			value = "Create Sync rule automatically";
		    }
		    FieldDiff fDiff = new FieldDiff("name", null, value);
		    updatedFieldDiffs.add(fDiff);
		}	
		else {
		    updatedFieldDiffs.add(fieldDiff);
		}
	    }
	    return updatedFieldDiffs;
	}
	
	@Override
	public List<FieldDiff>  addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean, String entity, List<FieldDiff> fieldDiffs) throws Exception  {
	    // Only add and delete of service actions record an extra history entry against the
	    // Applications Manager service ID; other operations rely on the parent's history alone.
	    if ("app_service_action".equals(entity) && ("add".equals(operation) || "delete".equals(operation))) {
		IntegrationUtil integObj = IntegrationUtil.getInstance();
		integObj.addHistory(operation, "Applications Manager", integObj.getServiceID("Applications Manager"));
	    }
	    return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean, entity, fieldDiffs);
	}
	
	@Override
	public boolean HistoryforVariablesBulkDelete() {
	    return false;
	}
	
	@Override
	public void handleVariablesBulkDelete(String serviceName,boolean isSuccessfull) {
	    // The data-sync post-delete step runs for the named service whether or not the bulk delete
	    // succeeded, since isSuccessfull is not read.
	    IntegrationDataSyncUtil.getInstance().postDeleteAction(serviceName);
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) throws Exception {
		// Remote servers always get false. Otherwise the CMDB module must be enabled before the
		// parent license check is consulted.
		if(!ServiceDeskUtil.getInstance().isRemoteServer() && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
			return super.isApiAllowedForCurrentLicense(apiRequest);
		}
		return false;
	}
}
