/*
 * Answers whether the thread's signed-in user holds a permission. The user comes from
 * MDHThreadLocal rather than the request, and the role test is left to ServiceDeskUtil; with no
 * signed-in user the answer is false.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

import com.calvodex.mdh.MDHThreadLocal;

/**
 * Permission checks for the signed-in user. A permission is a role name granted to the user's
 * account (SDAuthorizedRole rows).
 */
public class SDAuthorizationUtil
{
	public boolean isUserPermitted(HttpServletRequest request, String permission) throws Exception
	{
		Long userId = MDHThreadLocal.getUserId();
		return userId != null && ServiceDeskUtil.getInstance().isUserContainsRole(permission, userId);
	}
}
