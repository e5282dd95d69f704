/*
 * Adapts the default integration handler for the OpManager integration. The connection test
 * rebuilds a connection-check servlet URL from the first "url" action, and it skips the call when
 * the request thread carries a SKIP_CONNECTION_TEST marker. Validation of a global_variable named
 * sync_to parses its JSON value and has the data-sync utility check the target against the parent
 * integration service. Diff translation relabels "name" entries and returns an empty list when a
 * "value" change keeps the same JSON id. API access needs a non-remote server with the Assets or
 * CMDB module enabled.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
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

public class OpManagerHandler extends DefaultIntegrationHandler {
    

/**
 * Single shared instance returned by getInstance; only static final fields exist, so it carries no
 * per-call state.
 */
private static final OpManagerHandler OPMANAGER_HANDLER = new OpManagerHandler();
private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(OpManagerHandler.class.getName());
    
   @Override
	public boolean testConnection(APIRequest req, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception {
		// Returns at the first action keyed "url", so later URLs are never tested. Having no
		// service actions, or no url action, counts as success.
		if (ebo.optJSONArray("app_service_action") != null) {
			JSONArray serviceActions = ebo.getJSONArray("app_service_action");		
			for (int i = 0; i < serviceActions.length(); i++) {
				JSONObject serviceAction = serviceActions.getJSONObject(i);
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

	public static OpManagerHandler getInstance() throws Exception {
		return OPMANAGER_HANDLER;
	}
	public boolean testConnection(String url) throws Exception{
		boolean isServerRunning = false;
		IntegrationUtil integrationUtil = IntegrationUtil.getInstance();
		Map<String,Object> result = integrationUtil.processURL(url);
		Long appServerPort = (Long) result.get("appServerPort");
		String appServerName = (String) result.get("appServerName");
		String appProtocol = (String) result.get("appProtocol");
		String invokeServlet = "";
		if(appServerName.equals("localhost")){
			appServerName = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName());
		}
		invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
		LOGGER.log(java.util.logging.Level.FINE, "invoking servlet for opmanager : {0} ", new Object[]{invokeServlet});
		// Any non-null SKIP_CONNECTION_TEST entry in the thread-local info makes the test succeed
		// without contacting the server. Unlike the https shortcut in the Applications Manager
		// handler, https URLs still get the servlet call here.
		boolean skipConnectionTest = MDHThreadLocal.getAdditionalInfo("SKIP_CONNECTION_TEST") != null;
		if(skipConnectionTest) {
			return true;
		}
		isServerRunning = IntegrationUtil.getInstance().isMEAppServerRunning(invokeServlet);
		return isServerRunning;
	}

	@Override
	public boolean commonValidation(APIRequest apiRequest, EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
		// Only requests on the global_variable entity with a non-null bean are checked; everything
		// else goes straight to parent validation.
		if ("global_variable".equals(apiRequest.entity.getName()) && currentBean != null) {
			String keyName = currentBean.getString("name");
			String value = currentBean.optString("value");

			if ("sync_to".equals(keyName)) {
				// Any exception from the steps below makes validation return false without the
				// parent checks: an unparsable value, the service-name lookup from the navigation
				// parent id, or validateSyncTo. validateSyncTo returns nothing, so a rejection
				// shows up here only as an exception. For example, a value of {"name":"CMDB"}
				// passes "CMDB" as the target.
				try {
					JSONObject syncToObj = new JSONObject(value);
					String syncTo = syncToObj.optString("name");
					Long serviceId = apiRequest.navigationInfo.getParentId();
					String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
					IntegrationDataSyncUtil.getInstance().validateSyncTo(syncTo, serviceName);
				} catch (Exception e) {
					return false;
				}
			}
		}

		return super.commonValidation(apiRequest, currentBean, diff);
	}
	
	@Override
	public List<FieldDiff> transFromDiff(EntityBeanObject inputBean, List<FieldDiff> fieldDiffs, DataObject olddo, DataObject newdo, String entityName) {
	    // The parent translation runs first. Each "name" diff is then rebuilt with a readable
	    // label and no old value, and other diffs keep their order.
	    fieldDiffs = super.transFromDiff(inputBean, fieldDiffs, olddo, newdo,entityName);
	    List<FieldDiff> updatedFieldDiffs = new ArrayList<>();
	    for(FieldDiff fieldDiff : fieldDiffs){
		if(fieldDiff.getFieldOrColName().equals("name")){
		    String value = fieldDiff.getNewValue().toString();
		    if("add_attribute_if_not_exists".equals(value)){
			value = "Create OpManager fields and map them with SDP fields automatically";
		    }
		    else if("delete_instance".equals(value)){
			value = "Delete Instance in ServiceDesk Plus when OpManager asset is deleted";
		    }
		    else if("enable_debug_prints".equals(value)){
			value = "Enable Debug Prints";
		    }
		    else if("auto_configure_sync_rule".equals(value)){
			value = "Create Sync rule automatically";
		    }
		    FieldDiff fDiff = new FieldDiff("name", null, value);
		    updatedFieldDiffs.add(fDiff);
		} else if ("value".equals(fieldDiff.getFieldOrColName())) {
		    // If the old and new JSON carry the same numeric id, the method returns an empty list
		    // at once. That drops every diff, both those already collected and those not yet
		    // reached. For example, old {"id":5,"name":"A"} and new {"id":5,"name":"B"} give no
		    // diffs at all.
		    Object oldValue = fieldDiff.getOldValue();
		    Object newValue = fieldDiff.getNewValue();
		    try{
			// A null side skips the comparison. A value that is not JSON, or that has no numeric
			// id, is logged as a warning. In both cases the diff is kept unchanged.
			if (oldValue != null && newValue != null) {
			    JSONObject oldJson = new JSONObject(oldValue.toString());
			    JSONObject newJson = new JSONObject(newValue.toString());
			    if (oldJson.getLong("id") == newJson.getLong("id")) {
				return new ArrayList<>();
			    }
			}
		    }
		    catch(Exception ex){
			LOGGER.log(java.util.logging.Level.WARNING, "Error while parsing JSON in OpManagerHandler transFromDiff: {0}", ex.getMessage());
		    }
		    updatedFieldDiffs.add(fieldDiff);
		}
		else {
		    updatedFieldDiffs.add(fieldDiff);
		}
	    }
	    return updatedFieldDiffs;
	}
	
	@Override
	public List<FieldDiff>  addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean, String entity, List<FieldDiff> fieldDiffs) throws Exception  {
	    // Only add and delete of service actions add a history entry against the OpManager service
	    // ID, on top of the parent's history.
	    if ("app_service_action".equals(entity) && ("add".equals(operation) || "delete".equals(operation))) {
		IntegrationUtil integObj = IntegrationUtil.getInstance();
		integObj.addHistory(operation, "OpManager", integObj.getServiceID("OpManager"));
	    }
	    return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean, entity, fieldDiffs);
	}
	
	@Override
	public boolean HistoryforVariablesBulkDelete() {
	    return false;
	}
	
	@Override
	public void handleVariablesBulkDelete(String serviceName,boolean isSuccessfull) {
	    // The post-delete sync step runs for the named service regardless of isSuccessfull, which
	    // is never read.
	    IntegrationDataSyncUtil.getInstance().postDeleteAction(serviceName);
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) throws Exception {
		// Remote servers are refused first. Then at least one of Assets or CMDBModule must be
		// enabled before the parent license check decides.
		if(ServiceDeskUtil.getInstance().isRemoteServer()) {
			return false;
		}
		else if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
			return false;
		}
		return super.isApiAllowedForCurrentLicense(apiRequest);
	}
    
}
