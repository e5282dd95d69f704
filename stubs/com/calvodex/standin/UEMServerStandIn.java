package com.calvodex.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the endpoint-management server of the "UEM Products" integration, on the product
 * server stand-in's HttpServer. While it runs it keeps its product (code, edition and build from the
 * system properties uem.product, uem.edition, uem.build), its users with their roles by category
 * (at start its local "admin"; the users the service desk saves are hidden ones), its remote
 * offices, its computers with their remote-desktop prompt setting, and the service desk settings
 * handed to it. Its API key (system property uem.apikey, else random, printed at start) must come
 * in the Authorization header, except on the plug-in servlet, which is called without. Paths:
 * - GET /api/uem/productmeta, /api/uem/usermeta (the key's user: admin);
 * - POST (JSON) /api/uem/users (a page of the open or hidden users), /api/uem/users/save and
 *   /api/uem/users/delete, /api/uem/workstations/delete, /api/uem/sdpconfiguration;
 * - GET /servlets/DCPluginServelet?action=addRemoteOffice, /DCRequestServlet?action=updateRdsPromptSettings
 *   (XML answers);
 * - GET /standin/uem: its state; POST /standin/uem/users, /standin/uem/computers: one added, as
 *   its administrator would.
 */
public final class UEMServerStandIn
{
	public static final String API_KEY = System.getProperty("uem.apikey", randomKey());
	private static final Map<String, String[]> INTEGRATION_ROLES = Map.of("DCAdmin", new String[] {"Integ_Full", "Integ_RMC", "Integ_Asset"},
		"DCRMC", new String[] {"Integ_RMC", "Integ_Asset"}, "DCGuest", new String[] {"Integ_Asset"});

	private final JSONObject product = new JSONObject().put("productCode", System.getProperty("uem.product", "DCEE"))
		.put("productEdition", System.getProperty("uem.edition", "Enterprise")).put("buildNumber", System.getProperty("uem.build", "114260000"))
		.put("licenseType", "Registered").put("addonsEnabled", new JSONArray().put("Tools"));
	private final List<JSONObject> users = new ArrayList<>();
	private final Set<String> remoteOffices = new LinkedHashSet<>();
	private final Map<Long, JSONObject> computers = new LinkedHashMap<>();
	private JSONObject sdpConfiguration;
	private long nextLoginId = 1;

	private UEMServerStandIn()
	{
		addUser(new JSONObject().put("userName", "admin").put("domainName", "local").put("roles", new JSONObject()
			.put("SOM", new JSONArray().put("SOM_Read").put("SOM_Admin")).put("Inventory", new JSONArray().put("Inventory_Write"))
			.put("Tools", new JSONArray().put("Tools_Read").put("Tools_Write")).put("Common Settings", new JSONArray().put("Common_Write"))
			.put("Configurations", new JSONArray().put("Configurations_Read")).put("Software Deployment", new JSONArray().put("SWDeploy_Read"))
			.put("Patch Management", new JSONArray().put("PatchMgmt_Read"))));
	}

	private static String randomKey()
	{
		byte[] random = new byte[12];
		new SecureRandom().nextBytes(random);
		return HexFormat.of().formatHex(random);
	}

	/** Adds the endpoint-management server's paths to the server. */
	public static UEMServerStandIn register(HttpServer server)
	{
		UEMServerStandIn uem = new UEMServerStandIn();
		server.createContext("/api/uem/", exchange -> uem.serve(exchange, true, uem::api));
		server.createContext("/servlets/DCPluginServelet", exchange -> uem.serve(exchange, false, uem::plugin));
		server.createContext("/DCRequestServlet", exchange -> uem.serve(exchange, true, uem::request));
		server.createContext("/standin/uem", exchange -> uem.serve(exchange, false, uem::admin));
		return uem;
	}

	private interface Handler
	{
		Object handle(String path, Map<String, String> query, JSONObject body);
	}

	private synchronized void serve(HttpExchange exchange, boolean keyed, Handler handler) throws IOException
	{
		if (keyed && !API_KEY.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, new JSONObject().put("error_code", "IAM0001").put("message", "Authentication key is invalid").toString());
			return;
		}
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			if (!pair.isEmpty()) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object answer = handler.handle(exchange.getRequestURI().getPath(), query, text.isBlank() ? new JSONObject() : new JSONObject(text));
		reply(exchange, answer == null ? 404 : 200, answer == null ? "{}" : answer.toString());
	}

	/** Answers with the body: XML when it starts with "<", else JSON. */
	static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml;charset=UTF-8" : "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object api(String path, Map<String, String> query, JSONObject body)
	{
		switch (path.substring("/api/uem/".length())) {
		case "productmeta":
			return product;
		case "usermeta":
			JSONObject admin = findUser("admin", "local");
			if (admin == null) {
				return null;
			}
			JSONArray allRoles = new JSONArray();
			JSONObject roles = admin.getJSONObject("roles");
			roles.keySet().forEach(category -> roles.getJSONArray(category).forEach(allRoles::put));
			return new JSONObject().put("name", "admin").put("allRoles", allRoles);
		case "users":
			List<JSONObject> listed = users.stream().filter(u -> u.getBoolean("hidden") == body.optBoolean("isHiddenUser")).toList();
			int size = body.optInt("size", 100);
			int from = Math.min(listed.size(), (body.optInt("page", 1) - 1) * size);
			return new JSONArray(listed.subList(from, Math.min(listed.size(), from + size)));
		case "users/save":
			String[] integration = INTEGRATION_ROLES.get(body.optString("sdpRole"));
			if (integration == null) {
				return status(false, "Unknown role " + body.optString("sdpRole"));
			}
			JSONObject user = findUser(body.optString("userName"), body.optString("domainName"));
			if (user == null) {
				user = addUser(new JSONObject().put("userName", body.optString("userName")).put("domainName", body.optString("domainName")).put("hidden", true));
			}
			user.getJSONObject("roles").put("Integration", new JSONArray(integration));
			return status(true, "User saved");
		case "users/delete":
			return status(users.remove(findUser(body.optString("userName"), body.optString("domainName"))), "User deleted");
		case "workstations/delete":
			JSONArray retained = new JSONArray();
			for (Object id : body.optJSONArray("resourceIds", new JSONArray())) {
				if (computers.remove(((Number) id).longValue()) != null) {
					retained.put(id.toString());
				}
			}
			return new JSONObject().put("workstationStatus", new JSONObject().put("status", true).put("retainedComputerIDs", retained));
		case "sdpconfiguration":
			if (body.optString("serverName").isEmpty() || body.optString("sdpAuthKey").isEmpty()) {
				return status(false, "serverName and sdpAuthKey are required");
			}
			sdpConfiguration = body;
			return status(true, "Service desk server configured");
		default:
			return null;
		}
	}

	private static JSONObject status(boolean done, String message)
	{
		return new JSONObject().put("status", done ? "success" : "failure").put("message", message);
	}

	private JSONObject findUser(String userName, String domainName)
	{
		return users.stream().filter(u -> u.getString("userName").equals(userName) && u.getString("domainName").equals(domainName)).findFirst().orElse(null);
	}

	private Object plugin(String path, Map<String, String> query, JSONObject body)
	{
		String office = query.getOrDefault("remoteOfficeName", "");
		boolean done = "addRemoteOffice".equals(query.get("action")) && !office.isBlank();
		if (done) {
			remoteOffices.remove(query.get("oldRemoteOfficeName"));
			remoteOffices.add(office);
		}
		return "<DCResponse><DCStatus status=\"" + (done ? "success" : "failure") + "\"/></DCResponse>";
	}

	private Object request(String path, Map<String, String> query, JSONObject body)
	{
		JSONObject computer = computers.values().stream().filter(c -> c.getString("name").equals(query.get("computerName"))
			&& c.getString("domainName").equals(query.get("wsDomainName"))).findFirst().orElse(null);
		boolean done = "updateRdsPromptSettings".equals(query.get("action")) && computer != null;
		if (done) {
			computer.put("rdsPrompt", Boolean.parseBoolean(query.get("isPromptEnabled")));
		}
		return "<DCResponse><ServerStatus status=\"" + (done ? "success" : "failure") + "\"/></DCResponse>";
	}

	private Object admin(String path, Map<String, String> query, JSONObject body)
	{
		if (path.endsWith("/users")) {
			return addUser(body);
		}
		if (path.endsWith("/computers")) {
			return addComputer(body);
		}
		return state();
	}

	/** Adds a user {userName, domainName, hidden, roles}, with the next login id. */
	public synchronized JSONObject addUser(JSONObject user)
	{
		user.put("loginID", nextLoginId++).put("hidden", user.optBoolean("hidden")).put("roles", user.optJSONObject("roles", new JSONObject()));
		users.add(user);
		return user;
	}

	/** Adds a computer {id, name, domainName}. */
	public synchronized JSONObject addComputer(JSONObject computer)
	{
		computers.put(computer.getLong("id"), computer);
		return computer;
	}

	/** Its product, users, remote offices, computers and the service desk settings it holds. */
	public synchronized JSONObject state()
	{
		return new JSONObject().put("product", product).put("users", new JSONArray(users)).put("remoteOffices", new JSONArray(remoteOffices))
			.put("computers", new JSONArray(computers.values())).putOpt("sdpConfiguration", sdpConfiguration);
	}
}
