package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.JsonView;

/**
 * Common service desk helpers: module switches, roles of a user and the page messages.
 */
public class ServiceDeskUtil
{
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
	private static final SDAuthorizationUtil AUTHORIZATION_UTIL = new SDAuthorizationUtil();

	public static ServiceDeskUtil getInstance()
	{
		return INSTANCE;
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil()
	{
		return AUTHORIZATION_UTIL;
	}

	public boolean isPurchaseRequestEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("PurchaseRequest", "Purchase"));
	}

	public boolean isPOModuleEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("PurchaseOrder", "Purchase"));
	}

	/** Whether the user's account holds the role (a role name such as SDAdmin or ViewPurchaseOrder). */
	public boolean isUserContainsRole(String roleName, Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)
			.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0)));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** Whether the signed-in user holds the role. */
	public boolean isUserContainsRole(String roleName) throws Exception
	{
		return isUserContainsRole(roleName, MDHThreadLocal.getUserId());
	}

	/** "Technician" for a user holding any role, else "Requester". */
	public String getUserType() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), MDHThreadLocal.getUserId(), 0));
		return DataAccessUtil.getInstance().get(query).isEmpty() ? "Requester" : "Technician";
	}

	/** Module switch: GlobalConfig (Module, module name) set to true. */
	public boolean isModuleEnabled(String module) throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "Module"));
	}

	/** The edition: GlobalConfig (Edition, MSP) set to true for the managed-service-provider edition. */
	public static boolean isMSPLicense() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("MSP", "Edition"));
	}

	/** The asset-management-only build: GlobalConfig (Edition, AssetBuild) set to true. */
	public boolean isAssetBuild() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("AssetBuild", "Edition"));
	}

	/** The module of a notification type (its NotificationContent row), or null when it has none. */
	public static String getNotificationModule(String notifType) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, 0));
		return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("NotificationContent", "MODULE");
	}

	/** The signed-in user, or null outside a request. */
	public Long getUserId()
	{
		return MDHThreadLocal.getUserId();
	}

	/** The installation's home folder (the data directory), without a trailing separator. */
	public String getServerHomeDir()
	{
		return ServiceDeskServer.getDataDir().getAbsolutePath();
	}

	/** Site id to name for every site, or only for those not deleted when activeOnly is set. */
	public Map<Long, String> getAllSite(boolean activeOnly) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		if (activeOnly) {
			query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0));
		}
		Map<Long, String> sites = new LinkedHashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SDOrganization");
		while (rows.hasNext()) {
			Row row = rows.next();
			sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
		}
		return sites;
	}

	/** The name of the default site. */
	public String getDefaultSiteName() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDEFAULTSITE"), Boolean.TRUE, 0));
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("SDOrganization", "NAME");
	}

	/** The signed-in user of the request. */
	public Long getLoggedInUserID(HttpServletRequest request)
	{
		return MDHThreadLocal.getUserId();
	}

	/** Whether the signed-in technician's access is restricted to the assets and groups of the own site: every technician but an SDAdmin. */
	public boolean isRestrictedAccess() throws Exception
	{
		return !isUserContainsRole("SDAdmin");
	}

	/** Rolls back the thread's transaction, if one is active; a failure is logged with the message. */
	public static void rollback(String message)
	{
		try {
			javax.transaction.UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
			if (transaction.getStatus() != javax.transaction.Status.STATUS_NO_TRANSACTION) {
				transaction.rollback();
			}
		} catch (Exception e) {
			java.util.logging.Logger.getLogger(ServiceDeskUtil.class.getName()).log(java.util.logging.Level.SEVERE, message, e);
		}
	}

	/**
	 * Adds the failure message kept under the database error's name (ER_DUP_ENTRY,
	 * ER_NO_REFERENCED_ROW, ER_BAD_NULL_ERROR, from the SQL error code), else the one under
	 * "Default_Message".
	 */
	public void handleException(int errorCode, HttpServletRequest request, java.util.Hashtable messages)
	{
		String name = errorCode == 23505 ? "ER_DUP_ENTRY" : errorCode == 23503 || errorCode == 23506 ? "ER_NO_REFERENCED_ROW" : errorCode == 23502 ? "ER_BAD_NULL_ERROR" : null;
		Object message = name != null && messages.containsKey(name) ? messages.get(name) : messages.get("Default_Message");
		addFailureMessage(request, (String) message, true);
	}

	/** Adds a success message to the page. */
	public static void addSuccessMessage(HttpServletRequest request, String message)
	{
		JsonView.addMessage(request, "success", message);
	}

	/** Adds an error message to the page. The JSON view shows every message, so the flag changes nothing there. */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean persist)
	{
		JsonView.addMessage(request, "failure", message);
	}
}
