/*
 * Built for each check from the operation name, the operation and the parent path. The other
 * fields start empty and are filled by the caller when the check concerns a change, a list or a
 * field's values.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check is asked about: the operation's name (the convenience operation,
 * or add/get/update/delete), the stored record for a change, whether a list is read, and the
 * field whose allowed values are looked up.
 */
public class AuthInfo
{
	public String operationName;
	public EntityBeanObject oldBean;
	public boolean isGetList;
	public EntityOperation originalEntityOperation;
	public Field referringField;
	public NavigationInfo parentInfo;

	public AuthInfo(String operationName, EntityOperation operation, NavigationInfo parentInfo)
	{
		this.operationName = operationName;
		this.originalEntityOperation = operation;
		this.parentInfo = parentInfo;
	}

	/** Whether the check is made to list the links (actions) of a record. */
	public boolean isFromLinks()
	{
		// Decided on the operation name alone, so the original operation plays no part.
		return "_links".equals(operationName);
	}
}
