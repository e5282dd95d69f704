/*
 * Wraps the endpoint-management server's REST calls behind one shared instance. Every request gets
 * its JSON and Authorization headers from headers() and goes through DCCommonUtil, and replies are
 * checked as JSON before parsing. Metadata lookups log failures and return null. The user listing
 * throws instead. The connection test first sets the trust store under a test module, then fetches
 * product metadata with the candidate settings and compares its productCode.
 */
package com.calvodex.servicedesk.asset.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil.DCConnectionStatus;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

/**
 * The client of the endpoint-management server's REST API (the "UEM Products" integration): the
 * product's and the key user's details, the users with their roles, the removal of workstations,
 * the connection test of new settings and the TLS trust of the connection. Requests go through
 * DCCommonUtil's engines with the integration's key in the Authorization header, JSON both ways.
 */
public final class DCAPIChannel
{
	public static final String PRODUCT_META_URL = "/api/uem/productmeta";
	public static final String USER_META_URL = "/api/uem/usermeta";
	public static final String USERS_URL = "/api/uem/users";
	public static final String DELETE_WORKSTATIONS_URL = "/api/uem/workstations/delete";
	/** The trust module of the requests made with the stored settings. */
	private static final String MODULE = "DCAPIChannel";
	private static final Logger LOGGER = Logger.getLogger(DCAPIChannel.class.getName());
	private static final DCAPIChannel INSTANCE = new DCAPIChannel();

	/** Whether the administrator holds the integration roles on the server (see DCCommonUtil.getDCApiKey). */
	public static boolean isAdminSynched = false;

	private DCAPIChannel()
	{
	}

	public static DCAPIChannel getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A null key leaves out the Authorization header rather than sending an empty one.
	 */
	public static HashMap<String, String> headers(String apiKey)
	{
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		if (apiKey != null) {
			headers.put("Authorization", apiKey);
		}
		return headers;
	}

	/** A POST of the JSON body with the stored settings; null when the integration is not set up. */
	public static String post(String url, String apiKey, JSONObject body) throws Exception
	{
		return DCCommonUtil.getInstance().fetchRemoteResponse(url, headers(apiKey), new StringEntity(body.toString(), ContentType.APPLICATION_JSON), "POST");
	}

	/** The product's details (buildNumber, productCode, productEdition, licenseType, addonsEnabled), or null when the server gives none. */
	public JSONObject getProductMeta(String apiKey)
	{
		return getObject(PRODUCT_META_URL, apiKey);
	}

	/** The key's user on the server (name, allRoles), or null. */
	public JSONObject getUserMeta(String apiKey)
	{
		return getObject(USER_META_URL, apiKey);
	}

	private static JSONObject getObject(String url, String apiKey)
	{
		try {
			String response = DCCommonUtil.getInstance().fetchRemoteResponse(url, headers(apiKey), null, "GET");
			// A null reply, text that is not a JSON object and a failed request all give null, so
			// callers cannot tell them apart.
			return response != null && DCCommonUtil.getInstance().isValidJSONObject(response) ? new JSONObject(response) : null;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "UEM request {0} failed: {1}", new Object[] {url, e});
			return null;
		}
	}

	/**
	 * One page of the server's users (input: page, size, isHiddenUser), each with its roles by
	 * category. A failure throws, so that a sync does not take it for an empty list.
	 */
	public JSONArray getUsersWithRoles(JSONObject input) throws Exception
	{
		// Uses the key from getDCApiKey(true), not one passed in.
		String response = post(USERS_URL, DCCommonUtil.getInstance().getDCApiKey(true), input);
		if (response == null || !DCCommonUtil.getInstance().isValidJSONArray(response)) {
			throw new DCAPIException("No user list from the UEM server: " + response, null);
		}
		return new JSONArray(response);
	}

	/**
	 * Removes the workstations from the server. The answer's workstationStatus tells whether it did
	 * (status) and which computers it keeps excluded (retainedComputerIDs); null without an answer.
	 */
	public JSONObject deleteWorkstationinDC(ArrayList<Long> resourceIds, String apiKey) throws Exception
	{
		String response = post(DELETE_WORKSTATIONS_URL, apiKey, new JSONObject().put("resourceIds", new JSONArray(resourceIds)));
		// A reply that is not a JSON object is treated like no reply.
		return response != null && DCCommonUtil.getInstance().isValidJSONObject(response) ? new JSONObject(response) : null;
	}

	/** The key this server's users act with on the endpoint server: the integration's. */
	public String getAPIKeyOfDCForUser() throws Exception
	{
		return DCCommonUtil.getInstance().getDCApiKey();
	}

	/** TLS of the module: the default trust and the module's custom trust store. */
	public void setSSLHandshakeToHttpClient(HttpClientBuilder builder, String module) throws Exception
	{
		// Replaces any SSL context already set on the builder.
		builder.setSSLContext(PKIXPathUtil.getInstance().getSSLContext(module));
	}

	/**
	 * Tests settings before they are saved by asking the server for its product details with the
	 * key: "success"; "incorrect_product" when another product than the chosen one answers;
	 * otherwise "UEM-failure@" with the failure's status message.
	 */
	public String checkTestConnection(String protocol, String server, Long port, String name, String apiKey, String uemProductName, Boolean isCustomTrustStore, JSONObject paramMap)
	{
		StringBuilder error = new StringBuilder();
		String response;
		try {
			// The test uses its own module name, MODULE plus "-testAndSaveConnection", so the
			// stored settings' module and the DCParams flag stay as they are.
			setTrustStoreForUEM(protocol, server, port, isCustomTrustStore, MODULE + "-testAndSaveConnection", paramMap);
			// Errors the fetch reports land in the error buffer instead of being thrown.
			response = DCCommonUtil.getInstance().fetchRemoteGetResponse(protocol, server, String.valueOf(port), PRODUCT_META_URL, headers(apiKey), 0, error);
			// A reply that is not a JSON object with no reported error is recorded as the server
			// not running.
			if (error.length() == 0 && !DCCommonUtil.getInstance().isValidJSONObject(response)) {
				error.append(DCConnectionStatus.DC_NOT_RUNNING.message);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "UEM connection test of {0} failed: {1}", new Object[] {name, e});
			// A thrown failure still prefers any message already in the buffer.
			return "UEM-failure@" + (error.length() > 0 ? error : DCConnectionStatus.DC_NOT_RUNNING.message);
		}
		if (error.length() > 0) {
			return "UEM-failure@" + error;
		}
		Object code = DCCommonUtil.PRODUCT_NAME_TO_CODE.get(uemProductName);
		// A product name with no known code accepts any server. Otherwise productCode must equal
		// the code; a missing productCode gives "" and so incorrect_product.
		return code == null || code.equals(new JSONObject(response).optString("productCode")) ? "success" : "incorrect_product";
	}

	/**
	 * The module's TLS trust of the server: with a custom trust store the certificates the server
	 * presents now are trusted, without one the module's custom trust is removed; the stored
	 * settings' module also records the choice (DCParams / IS_CUSTOM_TRUSTSTORE). Nothing for http.
	 */
	public void setTrustStoreForUEM(String protocol, String server, Long port, boolean isCustomTrustStore, String module, JSONObject audit) throws Exception
	{
		// Only the exact lower-case "https" changes trust; "HTTPS" is treated like http.
		if (!"https".equals(protocol)) {
			return;
		}
		PKIXPathUtil pkix = PKIXPathUtil.getInstance();
		boolean configured = pkix.isCustomTrustStoreConfigured(module);
		if (isCustomTrustStore) {
			pkix.addorUpdateCustomTrustStoreForModule(null, module, server, port.intValue(), !configured, audit);
		} else if (configured) {
			// Removal runs only when custom trust was configured, so switching it off twice does
			// nothing the second time.
			pkix.removeCustomTrustStore(module, null, audit);
		}
		// The flag is written whenever the stored-settings module is handled, false included.
		if (MODULE.equals(module)) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_CUSTOM_TRUSTSTORE", "DCParams", String.valueOf(isCustomTrustStore));
		}
	}
}
