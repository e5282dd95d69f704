/*
 * Reports whether AD login is on by fetching the ADLoginModule login-module DataObject and
 * checking that it is non-empty and holds an SDPamConf table.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;

/**
 * The state of Active Directory login: on when the AD login module (ADLoginModule) is in use,
 * that is, has its SDPamConf row.
 */
public class ADAuthenticationUtil
{
	public boolean isADAuthenticationEnabled() throws Exception
	{
		DataObject module = ServiceDeskUtil.getInstance().getLoginModuleDO("AD_LOGIN_MODULE_DO", "ADLoginModule");
		// Both checks are needed, because a non-empty DataObject may still lack the SDPamConf
		// table.
		return !module.isEmpty() && module.containsTable("SDPamConf");
	}
}
