package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * One API call, from HTTP or internal: what it asks (entity, record, operation, convenience
 * operation, path), its input, its user and source, values handed between the steps (transient
 * values), and, once served, its response (er) and result.
 */
public class APIRequest
{
	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String firstTokenInPath;
	public InputData inputData;
	public NavigationInfo navigationInfo;
	public AuthInfo authInfo;
	public Long userId;
	public APIRequestPolicy requestPolicy = new APIRequestPolicy();
	public EntityOrRelationshipResponse er;
	public APIResult result;
	private final Map<String, Object> transientValues = new HashMap<>();

	public Object getTransientValue(String key)
	{
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value)
	{
		transientValues.put(key, value);
	}

	public boolean isInternalCall()
	{
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.INTERNAL;
	}

	public boolean isFromWebClient()
	{
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.WEB_CLIENT;
	}

	public boolean isFromMobileClient()
	{
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
	}

	public boolean isUserInRole(String role) throws Exception
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
	}

	public void beginTxn() throws Exception
	{
		ResourcesUtil.getInstance().getUserTransaction().begin();
	}

	public void commitTxn() throws Exception
	{
		ResourcesUtil.getInstance().getUserTransaction().commit();
	}

	/** Rolls back the transaction begun by beginTxn when it is still open. */
	public void endTxn() throws Exception
	{
		UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
		if (transaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
			transaction.rollback();
		}
	}
}
