package com.calvodex.sdpod.v3api.integrations;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * The integrations with other products: the services (Services), their settings (GlobalVariable
 * rows of the service) and their actions (AppServiceAction, each with its AppAction values, grouped
 * by type: request_params, auth_details). Also the HTTP check of a product's server and the
 * service's handler (the class its HANDLER column names).
 */
public final class IntegrationUtil
{
	private static final Logger LOGGER = Logger.getLogger(IntegrationUtil.class.getName());
	private static final IntegrationUtil INSTANCE = new IntegrationUtil();

	private IntegrationUtil()
	{
	}

	public static IntegrationUtil getInstance()
	{
		return INSTANCE;
	}

	private Row service(Criteria criteria) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("Services", criteria);
		// An empty result gives null, so every caller must handle an unknown service. With several
		// matches the first row is used.
		return dobj.isEmpty() ? null : dobj.getFirstRow("Services");
	}

	/** The service's name, or null when there is no such service. */
	public String getIntegrationServiceName(Long serviceId) throws Exception
	{
		Row row = service(new Criteria(Column.getColumn("Services", "SERVICEID"), serviceId, 0));
		return row == null ? null : row.getString("NAME");
	}

	/** The id of the service of that name, or null. */
	public Long getServiceID(String serviceName) throws Exception
	{
		Row row = service(new Criteria(Column.getColumn("Services", "NAME"), serviceName, 0));
		return row == null ? null : row.getLong("SERVICEID");
	}

	public Long getIntegrationServiceID(String serviceName) throws Exception
	{
		return getServiceID(serviceName);
	}

	/** The service's handler: the getInstance() of the class its HANDLER column names, else the default one. */
	public DefaultIntegrationHandler getIntegrationHandler(Long serviceId) throws Exception
	{
		Row row = service(new Criteria(Column.getColumn("Services", "SERVICEID"), serviceId, 0));
		String handler = row == null ? null : row.getString("HANDLER");
		// The named class is loaded by name and its static getInstance is invoked with no target.
		// A missing class or method, or a result that is not a DefaultIntegrationHandler, throws.
		// A service without a HANDLER value, or an unknown id, gets a new default handler on each
		// call.
		return handler == null ? new DefaultIntegrationHandler() : (DefaultIntegrationHandler) Class.forName(handler).getMethod("getInstance").invoke(null);
	}

	/**
	 * {id, name, actions: [{id, name, request_configs: {<type>: {<key>: value}}}]}, the actions in
	 * the order they were added, encrypted values decrypted.
	 */
	public JSONObject getFullServiceData(Long serviceId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AppServiceAction"));
		query.addSelectColumn(Column.getColumn("AppServiceAction", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AppServiceAction", "SERVICEID"), serviceId, 0));
		query.addSortColumn(new SortColumn(Column.getColumn("AppServiceAction", "ACTIONID"), true));
		DataObject actionDO = DataAccessUtil.getInstance().get(query);
		JSONArray actions = new JSONArray();
		for (Iterator<?> rows = actionDO.getRows("AppServiceAction"); rows.hasNext();) {
			Row action = (Row) rows.next();
			JSONObject configs = new JSONObject();
			// The values are read with a separate query for each action.
			DataObject values = DataAccessUtil.getInstance().get("AppAction", new Criteria(Column.getColumn("AppAction", "ACTIONID"), action.get("ACTIONID"), 0));
			for (Iterator<?> valueRows = values.getRows("AppAction"); valueRows.hasNext();) {
				Row value = (Row) valueRows.next();
				String text = value.getString("ACTIONVALUE");
				// The group for the value's ACTIONTYPE is fetched or started, then put back.
				// Values of one type therefore gather under one key, and a later duplicate
				// ACTIONKEY replaces an earlier one.
				JSONObject group = configs.optJSONObject(value.getString("ACTIONTYPE"), new JSONObject());
				group.put(value.getString("ACTIONKEY"), Boolean.TRUE.equals(value.getBoolean("IS_ENCRYPTED")) ? getDecryptedValue(text) : text);
				configs.put(value.getString("ACTIONTYPE"), group);
			}
			actions.put(new JSONObject().put("id", action.getLong("ACTIONID")).put("name", action.getString("NAME")).put("request_configs", configs));
		}
		return new JSONObject().put("id", serviceId).put("name", getIntegrationServiceName(serviceId)).put("actions", actions);
	}

	/** The service's settings by name: {<name>: {value, type}}, encrypted values decrypted. */
	public JSONObject getIntegrationVariables(Long serviceId) throws Exception
	{
		JSONObject variables = new JSONObject();
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalVariable", new Criteria(Column.getColumn("GlobalVariable", "GROUPID"), serviceId, 0));
		for (Iterator<?> rows = dobj.getRows("GlobalVariable"); rows.hasNext();) {
			Row row = (Row) rows.next();
			String value = row.getString("VARIABLEVALUE");
			// putOpt leaves out a null value or type, so a setting with no value has no value key.
			variables.put(row.getString("VARIABLEKEY"), new JSONObject().putOpt("value", Boolean.TRUE.equals(row.getBoolean("IS_ENCRYPTED")) ? getDecryptedValue(value) : value)
				.putOpt("type", row.getString("VARIABLETYPE")));
		}
		return variables;
	}

	// ---------------------------------------------------------------- endpoint-management integration

	/** The service's setting {value, type}; empty when the service or the setting is missing. */
	public JSONObject getIntegrationVariable(String key, String serviceName) throws Exception
	{
		Long serviceId = getServiceID(serviceName);
		// An unknown service or setting gives an empty object, never null.
		return serviceId == null ? new JSONObject() : getIntegrationVariables(serviceId).optJSONObject(key, new JSONObject());
	}

	/** Whether the product is integrated: its service has a server URL (setting "url"). */
	public boolean isMEAppIntegrated(String serviceName) throws Exception
	{
		// A url setting that is missing or has an empty value counts as not integrated.
		return !getIntegrationVariable("url", serviceName).optString("value", "").isEmpty();
	}

	/** Whether the service is switched on (its is_enabled); false when there is no such service. */
	public boolean isServiceEnabled(String serviceName) throws Exception
	{
		Row row = service(new Criteria(Column.getColumn("Services", "NAME"), serviceName, 0));
		return row != null && Boolean.TRUE.equals(row.getBoolean("IS_ENABLED"));
	}

	/** The protocol, server and port of the product's URL setting; empty when it is not integrated. */
	public JSONObject getIntegrationServiceConfiguration(String serviceName) throws Exception
	{
		if (!isMEAppIntegrated(serviceName)) {
			return new JSONObject();
		}
		// Reached only when the url setting has a non-empty value.
		Map<String, Object> url = processURL(getIntegrationVariable("url", serviceName).getString("value"));
		return new JSONObject().put("protocol", url.get("appProtocol")).put("server", url.get("appServerName")).put("port", url.get("appServerPort"));
	}

	/** The product server's address (protocol://server:port), or null when it is not integrated. */
	public String getMEAppURL(String serviceName) throws Exception
	{
		JSONObject configuration = getIntegrationServiceConfiguration(serviceName);
		return configuration.isEmpty() ? null : configuration.get("protocol") + "://" + configuration.get("server") + ":" + configuration.get("port");
	}

	/** Switches the service's menu actions (MenuAction) on or off. */
	public void updateMenusForMEApp(Long serviceId, boolean enable) throws Exception
	{
		DataObject menus = DataAccessUtil.getInstance().get("MenuAction", new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceId, 0));
		for (Iterator<?> rows = menus.getRows("MenuAction"); rows.hasNext();) {
			Row row = (Row) rows.next();
			// Every MenuAction row of the service gets the same flag, and all are written in one
			// update.
			row.set("ISENABLED", enable);
			menus.updateRow(row);
		}
		DataAccessUtil.getInstance().update(menus);
	}

	/** The id of the service's action of that name, or null. */
	public Long getActionID(String actionName, Long serviceId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AppServiceAction", "SERVICEID"), serviceId, 0).and(new Criteria(Column.getColumn("AppServiceAction", "NAME"), actionName, 0));
		// Matches on both the service and the name, so an action of the same name under another
		// service is not taken.
		return (Long) DataAccessUtil.getInstance().get("AppServiceAction", criteria).getFirstValue("AppServiceAction", "ACTIONID");
	}

	/** Deletes the action with its values. */
	public void deleteServiceAction(Long actionId) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AppServiceAction", "ACTIONID"), actionId, 0));
	}

	/** The protocol, host and port of a server URL (the protocol's default port when it names none). */
	public Map<String, Object> processURL(String url) throws Exception
	{
		// A string that is not a valid URL throws MalformedURLException to the caller.
		URL parsed = new URL(url);
		Map<String, Object> result = new HashMap<>();
		result.put("appProtocol", parsed.getProtocol());
		result.put("appServerName", parsed.getHost());
		result.put("appServerPort", (long) (parsed.getPort() != -1 ? parsed.getPort() : parsed.getDefaultPort()));
		return result;
	}

	/** Whether the product's server answers the URL with 200 (within ten seconds). */
	public boolean isMEAppServerRunning(String url)
	{
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading may each take up to 10000 ms before the check gives up.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				// Only status 200 counts; a redirect or an error status gives false.
				return connection.getResponseCode() == 200;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// Any failure, a malformed URL included, is logged at INFO and reported as not
			// running.
			LOGGER.log(Level.INFO, "Server not reachable at " + url + ": " + e);
			return false;
		}
	}

	/** Records an operation (add, delete) on one of the service's actions in the service's history. */
	public void addHistory(String operation, String serviceName, Long serviceId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		// The description is the localized message filled with the operation and service name. The
		// row is saved at once in its own DataObject.
		dobj.addRow(newHistoryRow(serviceId, operation, SDPAPIUtil.getI18NString("sdp.integration.history.service.action", new Object[] {operation, serviceName})));
		DataAccessUtil.getInstance().add(dobj);
	}

	/** A new row of the service's history: the operation, made now by the signed-in user (else the system user). */
	public Row newHistoryRow(Long serviceId, String operation, String description) throws Exception
	{
		Row row = new Row("IntegrationHistory");
		row.set("SERVICEID", serviceId);
		row.set("OPERATION", operation);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		Long userId = MDHThreadLocal.getUserId();
		// With no user on the current thread, the system user is recorded as the owner.
		row.set("OPERATIONOWNERID", userId != null ? userId : ServiceDeskUtil.getInstance().getSystemUser());
		row.set("DESCRIPTION", description);
		return row;
	}

	public String getDecryptedValue(String value) throws Exception
	{
		// A null value stays null; anything else goes to CryptoUtil.decrypt.
		return value == null ? null : CryptoUtil.decrypt(value);
	}
}
