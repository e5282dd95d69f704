/*
 * Wraps the endpoint-management integration for technicians. It reads DCParams global settings and
 * maps a technician's roles to one server role. It saves or deletes the technician's user on the
 * server over DCAPIChannel, and it checks the connection, the key and the trusted certificates.
 * The key is fetched from DCCommonUtil on every call rather than held here. syncTechToDC is the
 * usual entry point: it reads the login, derives the role and picks the operation, in that order.
 */
package com.calvodex.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

/**
 * The endpoint-management integration's parameters: global settings of category DCParams (a
 * parameter that is not set reads "false", as all of them are flags); and the technicians' users on
 * the endpoint-management server, the integration's key and the server's state.
 */
public final class DCBundlingUtil
{
	private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

	private DCBundlingUtil()
	{
	}

	public static DCBundlingUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Only a missing value becomes "false"; an empty or any other stored string is returned
	 * unchanged.
	 */
	public String getDCParameter(String parameter) throws Exception
	{
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "DCParams");
		return value == null ? "false" : value;
	}

	// ---------------------------------------------------------------- endpoint-management server

	/** The User-Agent of the requests to the endpoint-management server. */
	public static final String DC_USER_AGENT = "ServiceDesk-UEM-Integration";
	/** Followed by the operation (save, delete): a technician's user on the server. */
	public static final String USER_URL = "/api/uem/users/";
	private static final Logger LOGGER = Logger.getLogger(DCBundlingUtil.class.getName());

	/** The outcome of a user change sent to the server. */
	public enum UserCallState
	{
		SUCCESS, FAILED
	}

	/** The integration's key, or null when not integrated or on failure. */
	public static String getDCAPIKey()
	{
		// Any exception from DCCommonUtil is logged as a warning and turned into null, so the
		// caller sees the same null for "not integrated" and for "failed".
		try {
			return DCCommonUtil.getInstance().getDCApiKey();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "UEM key not read", e);
			return null;
		}
	}

	public String getIntegProdName()
	{
		return UEMMetaDataUtil.getProductName();
	}

	/** Records the product as the one running on the endpoint-management server (DCParams / UEM_PRODUCT). */
	public void markUEMProductAsRunning(String productName) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("UEM_PRODUCT", "DCParams", productName);
	}

	/**
	 * The server's role for a technician's roles: DCAdmin for an administrator (SDAdmin, or the
	 * DCAdmin role), DCRMC for remote control, DCGuest for viewing the inventory; "" for none.
	 */
	public String getDCroleforSDPRole(ArrayList roles)
	{
		// The checks run from strongest to weakest and the first match wins: roles
		// [AERemoteControl, ViewInventoryWS] give DCRMC, and [SDAdmin, ViewInventoryWS] give
		// DCAdmin.
		if (roles.contains("SDAdmin") || roles.contains("DCAdmin")) {
			return "DCAdmin";
		}
		if (roles.contains("AERemoteControl")) {
			return "DCRMC";
		}
		// An empty string, not null, marks that no role matched; syncTechToDC turns it into a
		// delete.
		return roles.contains("ViewInventoryWS") ? "DCGuest" : "";
	}

	/** The technician's login: userName and domainName. */
	public Properties getTechnicianDetailsAsProperties(Long userId) throws Exception
	{
		// Only the first AaaLogin row for the user is read.
		Row login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)).getFirstRow("AaaLogin");
		Properties properties = new Properties();
		properties.put("userName", login.getString("NAME"));
		// A null domain is stored as "-", which is the marker updateSDPUserToDC later turns into
		// the server's "local".
		properties.put("domainName", login.getString("DOMAINNAME") == null ? "-" : login.getString("DOMAINNAME"));
		return properties;
	}

	/**
	 * Saves ("Save", with the server role sdpRole) or deletes ("delete") the technician's user on the
	 * server. This server's names become the server's: the domain "-" is its "local", and the local
	 * administrator is its "admin".
	 */
	public UserCallState updateSDPUserToDC(String operation, Properties properties) throws Exception
	{
		JSONObject user = new JSONObject();
		// Every property becomes a string field of the posted JSON body, including sdpRole when
		// syncTechToDC set it.
		for (String key : properties.stringPropertyNames()) {
			user.put(key, properties.getProperty(key));
		}
		// The renaming applies only to local accounts, so a domain user named administrator keeps
		// his name.
		if ("-".equals(user.optString("domainName"))) {
			user.put("domainName", "local");
			if ("administrator".equals(user.optString("userName"))) {
				user.put("userName", "admin");
			}
		}
		// The path ends with the operation in lower case, so "Save" posts to /api/uem/users/save
		// and "delete" posts to /api/uem/users/delete.
		String response = DCAPIChannel.post(USER_URL + operation.toLowerCase(), DCCommonUtil.getInstance().getDCApiKey(true), user);
		// Success needs a non-null body that is valid JSON with status "success"; any other body,
		// such as an error page, yields FAILED.
		boolean done = response != null && DCCommonUtil.getInstance().isValidJSONObject(response) && "success".equals(new JSONObject(response).optString("status"));
		return done ? UserCallState.SUCCESS : UserCallState.FAILED;
	}

	/** Sends the technician to the server with the role his roles give; deleted there when they give none. */
	public UserCallState syncTechToDC(Long userId) throws Exception
	{
		Properties properties = getTechnicianDetailsAsProperties(userId);
		String role = getDCroleforSDPRole(RoleUtils.getInstance().getImpliedRolesForUserId(userId));
		properties.put("sdpRole", role);
		// The empty role is still sent as sdpRole on a delete.
		return updateSDPUserToDC(role.isEmpty() ? "delete" : "Save", properties);
	}

	/** Whether the server answers with the stored settings; a failure to connect throws. */
	public boolean testDCConnection() throws Exception
	{
		// The response body is not inspected: it only has to be non-null, and the verdict then
		// comes from UEMMetaDataUtil's service state.
		String response = DCCommonUtil.getInstance().fetchRemoteResponse(DCAPIChannel.PRODUCT_META_URL, DCAPIChannel.headers(DCCommonUtil.getInstance().getDCApiKey(true)), null, "GET");
		return response != null && UEMMetaDataUtil.isUEMServiceUp();
	}

	/** "false" when the server refuses the integration's key, else "true"; null when not integrated. */
	public String requestValidateAPIKey() throws Exception
	{
		String response = DCCommonUtil.getInstance().fetchRemoteResponse(DCAPIChannel.PRODUCT_META_URL, DCAPIChannel.headers(DCCommonUtil.getInstance().getDCApiKey(true)), null, "GET");
		// Here too the body only decides the null result; a connection status of DC_INVALID_APIKEY
		// yields "false" and any other status yields "true".
		return response == null ? null : String.valueOf(UEMMetaDataUtil.getConnectionStatus() != UEMMetaDataUtil.DCConnectionStatus.DC_INVALID_APIKEY);
	}

	/** Trusts again the certificates the server of the stored settings presents now (after it changed them). */
	public void updatePKIXTrustManager() throws Exception
	{
		// The server and port come from the "UEM Products" integration configuration, and a
		// missing key makes getString or getInt throw.
		JSONObject configuration = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
		PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(null, "DCAPIChannel", configuration.getString("server"), configuration.getInt("port"), false, new JSONObject());
	}

	/** The key the endpoint server calls this one with: the administrator's API key. */
	public String getSDPAPIKeyforEC() throws Exception
	{
		// The user is found by the fixed name "administrator", and the first TechnicianKey row for
		// that USERID supplies the key.
		Long adminId = ServiceDeskUtil.getInstance().getUserID("administrator");
		return (String) DataAccessUtil.getInstance().get("TechnicianKey", new Criteria(Column.getColumn("TechnicianKey", "USERID"), adminId, 0)).getFirstValue("TechnicianKey", "TECHNICIAN_KEY");
	}
}
