/*
 * Gathers service desk lookups behind one shared instance with no state of its own. Switches are
 * read from GlobalConfig as case-insensitive "true" values, users and sites from the AAA, SDUser
 * and SDOrganization tables, and the signed-in user from MDHThreadLocal. Every database access
 * goes through DataAccessUtil, so the writes here also clear caches and feed indexing. These
 * writes cover recent items, preferences and purchase-order links. Page messages are added to the
 * request through JsonView. Many methods build on one another, such as getUserType on
 * isTechnicianCheck on RoleUtils, and the site lookups on getSites.
 */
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
import com.adventnet.servicedesk.util.CacheUtil;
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
		// Only "true" in any case switches the module on; an unset value or anything else leaves
		// it off.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("PurchaseRequest", "Purchase"));
	}

	public boolean isPOModuleEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("PurchaseOrder", "Purchase"));
	}

	/** Whether the user's account holds the role (a role name such as SDAdmin or ViewPurchaseOrder). */
	public boolean isUserContainsRole(String roleName, Long userId) throws Exception
	{
		// The test is an exact, case-sensitive match of the role name against the collection
		// RoleUtils returns for the user.
		return com.adventnet.servicedesk.orgroles.util.RoleUtils.getInstance().getImpliedRolesForUserId(userId).contains(roleName);
	}

	/** Whether the signed-in user holds the role. */
	public boolean isUserContainsRole(String roleName) throws Exception
	{
		// With no signed-in user, null is passed on to RoleUtils.
		return isUserContainsRole(roleName, MDHThreadLocal.getUserId());
	}

	/** "Technician" for a signed-in user holding any role, else "Requester". */
	public String getUserType() throws Exception
	{
		// Outside a request getUserId gives null, which goes on to isTechnicianCheck.
		return getUserType(getUserId());
	}

	/** "Technician" for a user holding any role, else "Requester". */
	public String getUserType(Long userId) throws Exception
	{
		return isTechnicianCheck(userId) ? "Technician" : "Requester";
	}

	/** The user's name (AaaUser.FIRST_NAME), or null for an unknown user. */
	public String getUserName(Long userId) throws Exception
	{
		// Only FIRST_NAME is returned, taken from the first matching row.
		return (String) DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0)).getFirstValue("AaaUser", "FIRST_NAME");
	}

	/** The user's mail address (AaaContactInfo through AaaUserContactInfo), or null when none is stored. */
	public String getUserEMailID(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1)));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		// With several contact rows holding an address, the first one read is returned.
		return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("AaaContactInfo", "EMAILID");
	}

	/** The organization's name and address, the parts that are set, joined by commas. */
	public String getOrganizationAddress() throws Exception
	{
		java.util.Hashtable details = getOrganizationDetails(getAvailableOrganization());
		StringBuilder address = new StringBuilder();
		// Only the parts present are joined, each after ", " except the first. NAME "Main" and
		// CITY "Oslo", with the rest unset, give "Main, Oslo". With no organization row the result
		// is "".
		for (String part : new String[] {"NAME", "DOORNO", "STREET", "LANDMARK", "CITY", "STATE", "POSTALCODE", "COUNTRY"}) {
			if (details.get(part) != null) {
				address.append(address.length() > 0 ? ", " : "").append(details.get(part));
			}
		}
		return address.toString();
	}

	/** Module switch: GlobalConfig (Module, module name) set to true. */
	public boolean isModuleEnabled(String module) throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "Module"));
	}

	/** The module switch of the release module. */
	public static final String RELEASE_MODULE = "ReleaseModule";

	/** Whether the CMDB module is switched on (for the request's portal: this program's only one). */
	public boolean isCMDBEnabled(HttpServletRequest request) throws Exception
	{
		// The request is not read.
		return isModuleEnabled("CMDBModule");
	}

	/** The edition: GlobalConfig (Edition, MSP) set to true for the managed-service-provider edition. */
	public static boolean isMSPLicense()
	{
		return isEdition("MSP");
	}

	private static boolean isEdition(String edition)
	{
		try {
			// Checked failures are wrapped in IllegalStateException so the static edition checks
			// need no throws clause; a database failure therefore arrives unchecked.
			return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(edition, "Edition"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The asset-management-only build: GlobalConfig (Edition, AssetBuild) set to true. */
	public boolean isAssetBuild() throws Exception
	{
		return isEdition("AssetBuild");
	}

	/** The module of a notification type (its NotificationContent row), or null when it has none. */
	public static String getNotificationModule(String notifType) throws Exception
	{
		return com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "MODULE");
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
		Map<Long, String> sites = new LinkedHashMap<>();
		// The ISDELETED condition lies on SiteDefinition, which getSites joins in. Without
		// activeOnly no criteria is set and every joined site is returned. Only organizations with
		// a SiteDefinition row appear, as the join is inner.
		Iterator<Row> rows = getSites(activeOnly ? new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0) : null).getRows("SDOrganization");
		while (rows.hasNext()) {
			Row row = rows.next();
			// Keys are ORG_ID, which the join equates with SITEID.
			sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
		}
		return sites;
	}

	/** Site id to name for every site, deleted ones included. */
	public Map<Long, String> getAllSite() throws Exception
	{
		return getAllSite(false);
	}

	/**
	 * Keeps only sites whose SiteDefinition ISDELETED is false.
	 */
	public Map<Long, String> getAllActiveSites() throws Exception
	{
		return getAllSite(true);
	}

	/** The active sites the user may work with in the module (TechSiteMappingUtil.getAccessibleSites), id to name. */
	public Map<Long, String> getUserSites(Long userId, String module) throws Exception
	{
		java.util.Collection<Long> accessible = com.calvodex.servicedesk.utils.TechSiteMappingUtil.getInstance().getAccessibleSites(userId, module);
		Map<Long, String> sites = getAllActiveSites();
		// retainAll on the key set removes the sites the user cannot reach. An accessible site
		// that is deleted never shows, since the map starts with active sites only.
		sites.keySet().retainAll(accessible);
		return sites;
	}

	/** The requester's site, or -1 when the requester has none. */
	public Long getRequesterSite(Long userId) throws Exception
	{
		Long siteId = getUserSite(userId);
		// SDUser giving no site, or having no row for the user, yields -1 instead of null.
		return siteId == null ? Long.valueOf(-1) : siteId;
	}

	/** The id of the site of that name (in any case), an active one first; null when there is none. */
	public Long getSiteId(String siteName) throws Exception
	{
		Long found = null;
		for (Map.Entry<Long, String> site : getAllSite(false).entrySet()) {
			// Names match ignoring case. A later match replaces the earlier one only when none was
			// found yet or the later site is active. So deleted site 3 "north" followed by active
			// site 7 "North" gives 7. The active sites are queried again for every candidate.
			if (site.getValue().equalsIgnoreCase(siteName) && (found == null || getAllActiveSites().containsKey(site.getKey()))) {
				found = site.getKey();
			}
		}
		return found;
	}

	/** Removes the users' stored preference of that name (UserPersonalization KEYNAME) whose value is the given one. */
	public void removeUserPreference(String preferenceName, String value) throws Exception
	{
		// Matching rows of every user are deleted; DataAccessUtil takes the table from the first
		// condition, UserPersonalization.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UserPersonalization", "KEYNAME"), preferenceName, 0)
			.and(new Criteria(Column.getColumn("UserPersonalization", "PARAMVALUE"), value, 0)));
	}

	/** The signed-in user's name. */
	public String getUserName() throws Exception
	{
		return getUserName(getUserId());
	}

	/** The date pattern dates are shown to the user in: users have no own one here, so the program's. */
	public static String getDateFormatForUser(Long userId)
	{
		// The user id is not used; every user gets the same pattern.
		return "MMM d, yyyy hh:mm a";
	}

	/** The name of the default site. */
	public String getDefaultSiteName() throws Exception
	{
		return getSiteName(getDefaultSiteId());
	}

	/** The name of the site, or null when there is none. */
	public String getSiteName(Long siteId) throws Exception
	{
		// An unknown site gives an empty details table, so the lookup of NAME gives null.
		return (String) getOrganizationDetails(siteId).get("NAME");
	}

	/** Adds an entry to the system log (SystemLog): its category, module, message, description, log type and operation type. */
	public void populateSystemLog(String category, String module, String message, String description, int logType, int operationType) throws Exception
	{
		// Writes as the signed-in user through ErrorLogUtil; the new entry's id is dropped.
		ErrorLogUtil.getInstance().populateSystemLogRetID(category, module, message, description, logType, operationType);
	}

	/** The signed-in user of the request. */
	public Long getLoggedInUserID(HttpServletRequest request)
	{
		// The request is not read; the user comes from MDHThreadLocal.
		return getUserId();
	}

	/** Whether the signed-in technician's access is restricted to the assets and groups of the own site: every technician but an SDAdmin. */
	public boolean isRestrictedAccess() throws Exception
	{
		// Any user without SDAdmin, requesters included, counts as restricted.
		return !isUserContainsRole("SDAdmin");
	}

	/** Rolls back the thread's transaction, if one is active; a failure is logged with the message. */
	public static void rollback(String message)
	{
		try {
			javax.transaction.UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
			// Rollback is tried only when the status differs from STATUS_NO_TRANSACTION, so a call
			// with no transaction does nothing. Any failure, including one from getStatus, is
			// logged at SEVERE and not rethrown.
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
		// 23505 gives ER_DUP_ENTRY, both 23503 and 23506 give ER_NO_REFERENCED_ROW, and 23502
		// gives ER_BAD_NULL_ERROR. Any other code picks no key.
		String name = errorCode == 23505 ? "ER_DUP_ENTRY" : errorCode == 23503 || errorCode == 23506 ? "ER_NO_REFERENCED_ROW" : errorCode == 23502 ? "ER_BAD_NULL_ERROR" : null;
		// A chosen key missing from the table also falls back. 23502 with no ER_BAD_NULL_ERROR
		// entry uses Default_Message, and if that is missing too a null message is added.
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

	/** The service-centric edition: GlobalConfig (Edition, SCP) set to true. */
	public static boolean isSCPLicense()
	{
		return isEdition("SCP");
	}

	/** The text of the HTML without its markup. */
	public String getHTMLStrippedValue(String html)
	{
		// Jsoup parses the string as a document and returns its text with tags removed and
		// whitespace normalized.
		return html == null ? null : org.jsoup.Jsoup.parse(html).text();
	}

	/** Whether this installation is a remote server of a distributed setup: GlobalConfig (IsRemoteServer, IsRemoteServer) set to true. */
	public boolean isRemoteServer() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsRemoteServer", "IsRemoteServer"));
	}

	/** The managed-service-provider or the service-centric edition: GlobalConfig (Edition, MSP or SCP) set to true. */
	public static boolean isMSPOrSCP() throws Exception
	{
		// The SCP setting is read only when the MSP one is not "true".
		return isMSPLicense() || isSCPLicense();
	}

	/** Whether sites are in use: a site besides the default one exists (and is not deleted). */
	public boolean isSiteEnabled() throws Exception
	{
		// Counts active sites only; with just the default site, or none at all, the result is
		// false.
		return getAllSite(true).size() > 1;
	}

	/**
	 * The site flagged ISDEFAULTSITE in SiteDefinition. With several flagged, the first one read
	 * wins; with none, the result is null.
	 */
	public Long getDefaultSiteId() throws Exception
	{
		return (Long) DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "ISDEFAULTSITE"), Boolean.TRUE, 0)).getFirstValue("SiteDefinition", "SITEID");
	}

	/** Whether the user is a technician: holds any role. */
	public boolean isTechnicianCheck(Long userId) throws Exception
	{
		// A user with an empty role set is a requester. This is the same set isUserContainsRole
		// searches.
		return !com.adventnet.servicedesk.orgroles.util.RoleUtils.getInstance().getImpliedRolesForUserId(userId).isEmpty();
	}

	/** Whether the signed-in user is a technician. */
	public boolean isTechnician() throws Exception
	{
		return isTechnicianCheck(MDHThreadLocal.getUserId());
	}

	/** The user's site (SDUser.SITEID), or null. */
	public Long getUserSite(Long userId) throws Exception
	{
		return (Long) DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).getFirstValue("SDUser", "SITEID");
	}

	/** The user's department (UserDepartment), or null. */
	public Long getUserDeptID(Long userId) throws Exception
	{
		return (Long) DataAccessUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0)).getFirstValue("UserDepartment", "DEPTID");
	}

	/** The system user (login "system"), on whose behalf the program acts. */
	public Long getSystemUser() throws Exception
	{
		return getUserID("system");
	}

	/** The user of the API call being served (the outermost one), else the signed-in user. */
	public Long getUserIdFromAPIContext()
	{
		Long userId = com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId();
		// The API context user takes precedence; the thread's signed-in user is used only when it
		// is null.
		return userId != null ? userId : getUserId();
	}

	/** Records that the user opened the record: its RecentItems row is added, or refreshed with the new title, link and time. */
	public void updateRecentItems2Call(Long id, String module, Long userId, String url, String title, String image) throws Exception
	{
		// One row per record, user and module: the lookup uses all three, so opening the same
		// record again refreshes the row instead of adding another.
		Criteria criteria = new Criteria(Column.getColumn("RecentItems", "ENTITYID"), id, 0).and(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, 0))
			.and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, 0));
		DataObject items = DataAccessUtil.getInstance().get("RecentItems", criteria);
		// A new Row is built when none exists; otherwise the first existing row is reused and
		// every column is overwritten.
		Row row = items.isEmpty() ? new Row("RecentItems") : items.getFirstRow("RecentItems");
		row.set("ENTITYID", id);
		row.set("MODULE", module);
		row.set("USERID", userId);
		row.set("URL", url);
		row.set("TITLE", title);
		row.set("IMAGE", image);
		row.set("ACCESSEDTIME", System.currentTimeMillis());
		// The DataObject is unchanged since the lookup, so this branch matches the choice made
		// above.
		if (items.isEmpty()) {
			items.addRow(row);
		} else {
			items.updateRow(row);
		}
		DataAccessUtil.getInstance().update(items);
	}

	/** Removes the record from the user's recent items. */
	public void deleteRecentItems(Long id, Long userId, String module) throws Exception
	{
		// Removes the entry of this one user; the two-argument overload removes it for every user.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RecentItems", "ENTITYID"), id, 0).and(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, 0))
			.and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, 0)));
	}

	// ---------------------------------------------------------------- purchase orders and mail

	/** Whether mail can go out: the outgoing mail server of the mail settings (OutgoingMail, SERVERNAME) is set. */
	public boolean isOutgoingMailConfigured() throws Exception
	{
		String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVERNAME", com.adventnet.servicedesk.notification.util.NotificationFactory.MAIL_SETTINGS);
		// A blank or whitespace-only server name counts as not configured.
		return server != null && !server.trim().isEmpty();
	}

	/** Adds the failure message kept under the error code, else the one under "Default_Message". */
	public void handleException(String errorCode, HttpServletRequest request, java.util.Hashtable messages)
	{
		// The string-code variant is left to AssetUtil, while the int overload does its own
		// mapping.
		com.adventnet.servicedesk.asset.util.AssetUtil.handleException(errorCode, request, messages);
	}

	/** Logs a failure of the module in the system log (category Error). */
	public void populateErrorLog(String module, String message, String description)
	{
		try {
			// Every error entry uses the same fixed log-type and operation-type values. A failure
			// to write is logged at SEVERE and never reaches the caller.
			populateSystemLog("Error", module, message, description, 1, 0);
		} catch (Exception e) {
			java.util.logging.Logger.getLogger(ServiceDeskUtil.class.getName()).log(java.util.logging.Level.SEVERE, "Error log not written: " + message, e);
		}
	}

	/** Links a sent notification to its purchase order (Notify_PO). The flag is not kept. */
	public void populateNotifyPO(Long notificationId, Long purchaseOrderId, boolean flag) throws com.adventnet.servicedesk.ServiceDeskException
	{
		try {
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("Notify_PO");
			row.set("NOTIFICATIONID", notificationId);
			row.set("PURCHASEORDERID", purchaseOrderId);
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
		} catch (Exception e) {
			// Any failure is wrapped with the key ER_NOTIFY_PO, keeping the cause.
			throw new com.adventnet.servicedesk.ServiceDeskException("ER_NOTIFY_PO", "Notification not linked to the purchase order: " + e.getMessage(), e);
		}
	}

	/** The organization or site's details (SDOrganization): name, address parts and contacts; empty values are left out. */
	public java.util.Hashtable getOrganizationDetails(Long orgId) throws Exception
	{
		java.util.Hashtable details = new java.util.Hashtable();
		// getRow gives null for an unknown org id, which leaves the table empty.
		Row row = DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, 0)).getRow("SDOrganization");
		if (row != null) {
			for (String column : new String[] {"NAME", "DOORNO", "STREET", "LANDMARK", "CITY", "STATE", "POSTALCODE", "COUNTRY", "EMAILID", "LANDLINE", "MOBILE", "FAX", "WEB_URL"}) {
				// Hashtable rejects null values, so unset columns have to be skipped.
				if (row.get(column) != null) {
					details.put(column, row.get(column));
				}
			}
		}
		return details;
	}

	/** The organization (the one with SDOrgDetail settings). */
	public Long getAvailableOrganization() throws Exception
	{
		// Reads every SDOrgDetail row, with null criteria, and takes ORG_ID of the first.
		return (Long) DataAccessUtil.getInstance().get("SDOrgDetail", null).getFirstValue("SDOrgDetail", "ORG_ID");
	}

	/** The base currency's symbol. */
	public Object getDefaultCurrency() throws Exception
	{
		return new CurrencyUtil().getBaseCurrencySymbol();
	}

	/**
	 * The company logo (custom/images/companylogo.png in the root folder): "getPath" gives its file,
	 * "getURL" the image as a data URL, which a page or mail shows with no web server; null when there is no logo.
	 */
	public String getCompanyLogo(String type) throws Exception
	{
		// The root folder is joined to "custom" by plain concatenation, so getRootDir must end in
		// a separator for the path to fall inside it.
		java.io.File logo = new java.io.File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir() + "custom" + java.io.File.separator + "images", "companylogo.png");
		if (!logo.isFile()) {
			return null;
		}
		// Any type other than "getPath" gives the data URL. The file is read whole into memory and
		// Base64-encoded on every call.
		return "getPath".equals(type) ? logo.getAbsolutePath() : "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(logo.toPath()));
	}

	/** The signed-in user's name. */
	public String getLoggedInUserName(HttpServletRequest request) throws Exception
	{
		return getUserName(getLoggedInUserID(request));
	}

	/** Whether this is the service desk build (not the asset-management-only one). */
	public boolean isServiceDeskBuild() throws Exception
	{
		return !isAssetBuild();
	}

	/** Sets the map's entries as a list of [key, value] pairs into the request attribute. */
	public static void getAsArrayList(Map map, HttpServletRequest request, String attributeName)
	{
		java.util.ArrayList<Object[]> list = new java.util.ArrayList<>();
		for (Object entry : map.entrySet()) {
			// Each entry becomes a two-element array, in the map's iteration order.
			list.add(new Object[] {((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue()});
		}
		request.setAttribute(attributeName, list);
	}

	/** The time as the user reads it (yyyy-MM-dd HH:mm in the server's zone), or the default for none. */
	public static String getTimeAsString(Long userId, Long time, String defaultValue)
	{
		// Null, zero or negative times give the default value, so 0 gives defaultValue. The user
		// id is not used. A new SimpleDateFormat is built per call, so no instance is shared
		// between threads.
		return time == null || time <= 0 ? defaultValue : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(time));
	}

	/** Adds an information message to the page. */
	public static void addInfoMessage(HttpServletRequest request, String message)
	{
		JsonView.addMessage(request, "info", message);
	}

	/** Records that the user opened the record; a purchase order is linked to its view page, with its name as title. */
	public void updateRecentItemsList(Object id, String module, Long userId) throws Exception
	{
		// The id is parsed from its string form, so a non-numeric id throws NumberFormatException.
		Long entityId = Long.valueOf(id.toString());
		// Only PurchaseOrder records get a title, from PONAME; other modules get null.
		String title = "PurchaseOrder".equals(module) ? (String) DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), entityId, 0)).getFirstValue("PurchaseOrder", "PONAME") : null;
		// Every module gets the same link shape, such as "/PurchaseOrder.do?module=view&poID=12".
		updateRecentItems2Call(entityId, module, userId, "/" + module + ".do?module=view&poID=" + entityId, title, null);
	}

	// ---------------------------------------------------------------- asset notifications

	/** The scheme of the links mails give (GlobalConfig WebServer, Scheme; default http). */
	public String getScheme() throws Exception
	{
		String scheme = GlobalConfigUtil.getInstance().getGlobalConfigValue("Scheme", "WebServer");
		return scheme == null ? "http" : scheme;
	}

	/** The host and port of the links mails give (GlobalConfig WebServer, WebUrl; default this machine at the sdp.port). */
	public String getSDWebUrl() throws Exception
	{
		String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("WebUrl", "WebServer");
		// Integer.getInteger reads the system property sdp.port, so with neither it nor WebUrl set
		// the result is "localhost:8080".
		return url == null ? "localhost:" + Integer.getInteger("sdp.port", 8080) : url;
	}

	/** The user whose contact e-mail address this is (AaaContactInfo), or null. */
	public Long getUserIdForMail(String mailId) throws Exception
	{
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaUserContactInfo"));
		query.addJoin(new com.adventnet.ds.query.Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mailId == null ? null : mailId.trim(), 0, false));
		// With several users sharing one address, the first one read is returned.
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaUserContactInfo", "USER_ID");
	}

	/** Removes the records from every user's recent items. */
	public void deleteRecentItems(String module, Long[] ids) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RecentItems", "ENTITYID"), ids, 8).and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, 0)));
	}

	// ---------------------------------------------------------------- endpoint-management integration

	/** This server's address with its scheme, as links give it. */
	public String getSDWebUrlWithProtocol() throws Exception
	{
		return getScheme() + "://" + getSDWebUrl();
	}

	/** Every site: its SDOrganization and SiteDefinition rows. */
	public DataObject getAllSiteDoFromCache() throws Exception
	{
		// Despite the name, each call queries the database; nothing is cached here.
		return getSites(null);
	}

	/** The sites (SDOrganization and SiteDefinition rows) matching the criteria (every site when null). */
	private static DataObject getSites(Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		// The inner join keeps only organizations that have a SiteDefinition row. It also lets
		// criteria on SiteDefinition columns, such as ISDELETED, filter the sites.
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	/** The user of the login name, or null. */
	public Long getUserID(String loginName) throws Exception
	{
		return (Long) DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0)).getFirstValue("AaaLogin", "USER_ID");
	}

	/** Sets the global setting of the category, adding it when there is none. */
	public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception
	{
		// Argument order differs from GlobalConfigUtil's: here the category comes first, there the
		// parameter. The setting's description is cleared.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
	}

	/** All global settings. */
	public DataObject getGlobalConfigCache() throws Exception
	{
		// Reads the whole table on every call; nothing is cached.
		return DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
	}

	/**
	 * The login module of that name (AaaPamModule) with its SDPamConf row when it is in use,
	 * cached under the key until either table is written.
	 */
	public DataObject getLoginModuleDO(String cacheKey, String moduleName) throws Exception
	{
		DataObject module = (DataObject) CacheUtil.getFromCache(cacheKey);
		// The cache is looked up by key alone, so one key must not be reused for a different
		// moduleName.
		if (module == null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPamModule"));
			// The left join keeps the module row even when it has no SDPamConf row.
			query.addJoin(new Join("AaaPamModule", "SDPamConf", new String[] {"PAMMODULE_ID"}, new String[] {"PAMMODULE_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("AaaPamModule", "*"));
			query.addSelectColumn(Column.getColumn("SDPamConf", "*"));
			query.setCriteria(new Criteria(Column.getColumn("AaaPamModule", "NAME"), moduleName, 0));
			module = DataAccessUtil.getInstance().get(query);
			// An empty result is cached too, so a module that does not exist is not queried again
			// until either table is written.
			CacheUtil.addToCache(cacheKey, module, java.util.List.of("AaaPamModule", "SDPamConf"));
		}
		return module;
	}

	/** The user's login name, or null when the user has no login. */
	public String getLoginNameFor(Long userId) throws Exception
	{
		return (String) DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)).getFirstValue("AaaLogin", "NAME");
	}

	/** The name of the user's department, or "" when the user has none. */
	public String getUserDeptName(Long userId) throws Exception
	{
		Long deptId = getUserDeptID(userId);
		// The department name is read only when the user has a department; a department with no
		// name also gives "".
		Object name = deptId == null ? null : DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0)).getFirstValue("DepartmentDefinition", "DEPTNAME");
		return name == null ? "" : name.toString();
	}

	/**
	 * The password a user added without one (by an import) gets: the setting DefaultPassword of
	 * category User, or a random one when none is set.
	 */
	public String getUserExactPassword() throws Exception
	{
		String password = GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultPassword", "User");
		// An empty setting counts as unset.
		if (password == null || password.isEmpty()) {
			// Eighteen random bytes encode to exactly 24 URL-safe Base64 characters with no
			// padding, because 18 is a multiple of 3. A new SecureRandom is made per call.
			byte[] random = new byte[18];
			new java.security.SecureRandom().nextBytes(random);
			password = java.util.Base64.getUrlEncoder().encodeToString(random);
		}
		return password;
	}

	/** Whether imports match existing users by mail address when the login name matches none: GlobalConfig (EmailIDBasedUserImport, UserImport). */
	public boolean isEmailIDBasedUserImportEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailIDBasedUserImport", "UserImport"));
	}

	/** The administrators (users holding SDAdmin) of the IT helpdesk. */
	public java.util.ArrayList<Long> getSDAdminListForITDesk() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		// The chain from AaaLogin through AaaAccount and SDAuthorizedRole to AaaRole reaches the
		// role names, and the SDAdmin condition keeps only logins whose account holds that role.
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", 0));
		java.util.ArrayList<Long> admins = new java.util.ArrayList<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("AaaLogin"); rows.hasNext();) {
			admins.add(rows.next().getLong("USER_ID"));
		}
		return admins;
	}
}
