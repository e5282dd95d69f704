/*
 * Serves integration sync failure records, limited to IT helpdesk portals with Assets or CMDB on
 * servers that are not remote. isAuthorized starts from the parent decision and maps each failure
 * to a service through its device type. It then requires permission on that service. Queries are
 * scoped to the service in the request through a join to the device type table. handleOperation
 * also runs the sync_now, sync_all and is_sync_in_progress actions for admins, checks the service
 * configuration and writes a user audit entry for each sync.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSyncFailureHandler extends DefaultEntityHandler 
{
	public IntegrationSyncFailureHandler(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) 
	{
		try 
		{
			// Same availability rule as for device types; if the lookups throw, the trace is
			// printed and the parent decides.
			if(ServiceDeskUtil.getInstance().isRemoteServer() || !(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") || ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))) 
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return super.isApiAllowedForCurrentLicense(apiRequest);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) 	throws Exception 
	{
		boolean isAuth =  super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
		// A parent denial returns at once, so the checks below can only narrow a request the
		// parent already allowed.
		if(!isAuth) 
		{
			return isAuth;
		}
		
		Long loggerInUser = ServiceDeskUtil.getInstance().getUserId();
		if(loggerInUser != null && !loggerInUser.equals(ServiceDeskUtil.getInstance().getSystemUser()) && !MDHSettings.getInstance().isITHelpdesk()) 
		{
			throw new SDPAPIException("This entity is not applicable for portals other than IT helpdesk.", 4002);
		}
		
		// Auth not required for metainfo and links
		Set<String> operationsWithoutLicenseAuth = new HashSet<String>(Arrays.asList(new String[]{"metainfo","_links"}));
		if(operationsWithoutLicenseAuth.contains(authInfo.operationName) || authInfo.isFromLinks()) 
		{
			return true;
		}
		
		if("integration_sync_failure".equals(apiRequest.entity.getName())) 
		{
			Long serviceID = null;
			// Failure records point to a device type rather than a service. Add, single get,
			// update and delete therefore look the service up from the device type id, while list
			// and referring-field requests read it from the request.
			if(EntityOperation.ADD.equals(authInfo.originalEntityOperation) || (EntityOperation.GET.equals(authInfo.originalEntityOperation) && !authInfo.isGetList)) 
			{
				Long deviceTypeID = eob.optJSONObject("device_type").getLong("id");
				serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(deviceTypeID);
			}
			else if(authInfo.isGetList || authInfo.referringField != null) 
			{
				serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
			}
			else if(EntityOperation.UPDATE.equals(authInfo.originalEntityOperation) || EntityOperation.DELETE.equals(authInfo.originalEntityOperation)) 
			{
				EntityBeanObject bean = authInfo.oldBean;
				Long deviceTypeID = bean.optJSONObject("device_type").getLong("id");
				serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(deviceTypeID);
			}
			if(serviceID == null) 
			{
				throw new SDPAPIException(4012, "service");
			}
			if(!IntegrationDataSyncUtil.getInstance().isAuthorizedForService(serviceID)) 
			{
				isAuth = false;
			}
		}
		// Any list request must name a service, whatever the entity name. The service permission
		// result replaces isAuth here instead of only narrowing it.
		if(authInfo.isGetList) 
		{
			Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
			if(serviceID == null) 
			{
				throw new SDPAPIException(4012, "service");
			}
			isAuth = IntegrationDataSyncUtil.getInstance().isAuthorizedForService(serviceID);
		}
		return isAuth;
		
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		// Every failure query is filtered by the service of the device type. The device type table
		// is joined on TYPE_ID only when the query does not already list it, so the criteria
		// column is always reachable and the join is never added twice.
		Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, 0);
		if(!query.getTableList().contains("IntegrationDeviceType")) 
		{
			Join deviceTypeJoin = new Join("IntegrationSyncFailureInfo", "IntegrationDeviceType", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 1);
			query.addJoin(deviceTypeJoin);
		}
		query.setCriteria(criteria);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception 
	{
		String convenienceOpName = apiRequest.convenienceOperationName;
		// Only these three convenience operations are handled here; every other request goes to
		// the parent at the end.
		if("sync_now".equals(convenienceOpName) || "sync_all".equals(convenienceOpName) || "is_sync_in_progress".equals(convenienceOpName)) 
		{
			if(!MDHSettings.getInstance().isITHelpdesk()) 
			{
				throw new SDPAPIException("This operation is only applicable for IT helpdesk portal.", 4002);
			}
	
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) 
			{
				throw new SDPAPIException(4002);
			}
			
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			// Expects input such as {"sync_now": {"service": {"id": 5}}}, which gives 5. Missing
			// objects fall back to empty ones and a missing id reads as 0, which is rejected.
			Long serviceId =  inputData.optJSONObject(convenienceOpName, new JSONObject()).optJSONObject("service", new JSONObject()).optLong("id");
			if(serviceId == 0) 
			{
				throw new SDPAPIException(4012, "service");
			}
			
			// A null configuration is reported as a service that is not enabled. Its sync_to value
			// then decides which module must be enabled: asset needs Assets and cmdb needs
			// CMDBModule.
			HashMap<String, Object> serviceConf = IntegrationDataSyncUtil.getInstance().getFirstServiceConf(serviceId);
			if(serviceConf == null) 
			{
				throw new SDPAPIException("Service not enabled", 4004);
			}
			
			String syncTo = (String)serviceConf.get("sync_to");
			if("asset".equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) 
			{
				throw new SDPAPIException("apicodes.7001", 7001);
			}
			if("cmdb".equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) 
			{
				throw new SDPAPIException("apicodes.7001", 7001);
			}
			// Status checks return early with {"is_sync_in_progress": {"in_progress": true/false}}
			// and write no audit entry.
			if("is_sync_in_progress".equals(convenienceOpName)) 
			{
				boolean inProgress = IntegrationDataSyncUtil.getInstance().isSyncInProgressForService(serviceId);
				EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(convenienceOpName);
				tempER.setData(new JSONObject().put("is_sync_in_progress", new JSONObject().put("in_progress", inProgress)));
				return new APIResult(tempER);
			}
			
			APIResult apiResult = null;
			if("sync_now".equals(convenienceOpName)) 
			{
				apiResult = IntegrationDataSyncUtil.getInstance().handleSyncNowOperation(apiRequest, serviceId);
			}
			else if("sync_all".equals(convenienceOpName)) 
			{
				apiResult = IntegrationDataSyncUtil.getInstance().handleSyncAllOperation(apiRequest, serviceId);
			}
			// An audit entry is written only when one of the two sync handlers returned a result.
			if(apiResult != null) 
			{
				// record a user audit log for the sync operation
				JSONObject userAudit = new JSONObject();
				
				String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
				// "OpManager" gives integration_opm, and any other name, null included, gives
				// integration_apm.
				String moduleName = "integration_" + ("OpManager".equals(serviceName) ? "opm" : "apm");
				
				userAudit.put("action", apiRequest.operation);
				userAudit.put("name", SDPAPIUtil.getI18NString("sdp.integration.sync.failure"));
				userAudit.put("module", moduleName);
				userAudit.put("sub_module", apiRequest.convenienceOperationName);
				// The status code is computed as it would be for an ADD operation.
				userAudit.put("status_code", apiResult.getFinalHttpStatusCode(EntityOperation.ADD));
				
				UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
			}
			return apiResult;
		}
		return super.handleOperation(apiRequest);
	}
}
