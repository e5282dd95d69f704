/*
 * Limits the integration device type API to IT helpdesk portals on servers that are not remote and
 * have Assets or CMDB enabled, and adds a per-service permission check. isAuthorized takes the
 * parent decision, rejects other portals for real users and lets metainfo and link requests
 * through. For everything else it finds the service id in the request bean, the request or the
 * stored bean, depending on the operation, and requires permission on that service.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class IntegrationDeviceTypeHandler extends CachedEntityHandler
{
	
	public IntegrationDeviceTypeHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{
		// The parent decision is not checked here: metainfo and link requests return true even
		// when it was false, and other paths return it or narrow it to false.
		boolean isAuth = super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
		
		Long loggerInUser = ServiceDeskUtil.getInstance().getUserId();
		// A null user id or the system user skips the portal check, so calls made as the system
		// user pass on any portal.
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
		
		if("integration_device_type".equals(apiRequest.entity.getName())) 
		{
			Long serviceID = null;
			
			// Add and single get read the service from the incoming bean, list and referring-field
			// requests read it from the request, and update and delete read it from the stored
			// bean.
			if(EntityOperation.ADD.equals(authInfo.originalEntityOperation) || (EntityOperation.GET.equals(authInfo.originalEntityOperation) && !authInfo.isGetList)) 
			{
				serviceID = eob.optJSONObject("service").getLong("id");
			}
			else if(authInfo.isGetList || authInfo.referringField != null) 
			{
				serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
			}
			else if(EntityOperation.UPDATE.equals(authInfo.originalEntityOperation) || EntityOperation.DELETE.equals(authInfo.originalEntityOperation)) 
			{
				EntityBeanObject bean = authInfo.oldBean;
				serviceID = bean.optJSONObject("service").getLong("id");
			}
			if(serviceID == null) 
			{
				throw new SDPAPIException(4012, "service");
			}
			
			// An internal delete keeps the parent decision without the service permission check,
			// but only after a service id was found.
			if(EntityOperation.DELETE.equals(apiRequest.operation) && apiRequest.isInternalCall()) 
			{
				return isAuth;
			}
			
			if(!IntegrationDataSyncUtil.getInstance().isAuthorizedForService(serviceID)) 
			{
				isAuth = false;
			}
		}
		return isAuth;
	}

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) 
	{
		try 
		{
			
			// Unavailable on remote servers and when neither Assets nor CMDB is enabled; if these
			// lookups throw, the trace is printed and the parent decides.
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

}
