/*
 * Drives the integration servlets and REST API the way a monitoring server would. push posts a
 * device description to IntegrationRuleServlet, whose response_status carries the new CI or asset
 * id, and api reads the result back through /api/v3. A local HTTP server started once for the
 * class plays the monitoring server; its URL is sent as the Referer header. All tests share one
 * database and the service row read by opManager(). So each test uses its own device ids, and any
 * test that changes a global variable or the sync target restores it in a finally block.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.standin.ProductServerStandIn;
import com.sun.net.httpserver.HttpServer;

/** The monitoring servers' pushes (devices, relationships), the sync failures' resync and the integration API. */
class IntegrationSyncTest extends ServerTestBase
{
	/**
	 * One client for every request; both send and api use it.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Started before all tests and stopped after them; standInUrl reports its port.
	 */
	private static HttpServer standIn;

	@BeforeAll
	static void startStandIn() throws Exception
	{
		// Port 0 lets the system choose a free port, read back through getAddress().
		standIn = ProductServerStandIn.start(0);
	}

	@AfterAll
	static void stopStandIn()
	{
		standIn.stop(0);
	}

	private static String standInUrl()
	{
		// Sent as the Referer of pushes; the central-server tests compare stored URLs with it.
		return "http://localhost:" + standIn.getAddress().getPort();
	}

	private static String enc(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** A monitoring server's request to the servlet (a DELETE has its fields in the URL), with its headers and these. */
	private static JSONObject send(String servlet, String method, String dataFrom, String inputData, String referer, String... headers) throws Exception
	{
		// Both fields are URL-encoded. For DELETE the same form becomes the query string,
		// otherwise it is the POST body.
		String form = "datafrom=" + enc(dataFrom) + "&input_data=" + enc(inputData);
		// Prob-Name is always probe-1; the central-server test reads the stored AppServiceAction
		// row by that name.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url("/servlet/" + servlet + ("DELETE".equals(method) ? "?" + form : ""))))
			.header("authtoken", apiKey).header("Prob-Name", "probe-1");
		// A null referer omits the header, which the refusal test relies on.
		if (referer != null) {
			request.header("Referer", referer);
		}
		// Extra headers come as name, value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		request = "DELETE".equals(method) ? request.DELETE()
			: request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		// Every reply is parsed as a JSON object, so a body that is not JSON fails the test with a
		// JSONException.
		return new JSONObject(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	private static JSONObject push(String inputData) throws Exception
	{
		// Device pushes always use the same datafrom name as the Services row that opManager()
		// reads, with the local server as Referer.
		return send("IntegrationRuleServlet", "POST", "OpManager", inputData, standInUrl());
	}

	private static String device(String moId, String name, String type, String description)
	{
		// meta_info.fields declares each sline_ field with its display name and type. device_info
		// carries the values under the same keys, plus id, which ties repeated pushes to one
		// device, and name.
		JSONObject fields = new JSONObject().put("sline_description", new JSONObject().put("display_name", "Description").put("display_type", "Single Line"));
		return new JSONObject().put("meta_info", new JSONObject().put("device_type", type).put("name", type).put("fields", fields))
			.put("device_info", new JSONObject().put("id", moId).put("name", name).put("sline_description", description)).toString();
	}

	/** The device with a product name, which an asset must have (mapped to the asset's product). */
	private static String withProduct(String device)
	{
		JSONObject json = new JSONObject(device);
		json.getJSONObject("meta_info").getJSONObject("fields").put("sline_product_name", new JSONObject().put("display_name", "Product").put("display_type", "Single Line"));
		// Adds both the product field's definition and its value, since an asset push needs a
		// product.
		json.getJSONObject("device_info").put("sline_product_name", "NetGear 9");
		return json.toString();
	}

	private static long ciid(JSONObject reply)
	{
		// A reply without response_status.ciid throws JSONException here.
		return reply.getJSONObject("response_status").getLong("ciid");
	}

	/** An API call (GET with input_data in the URL, others in the body). */
	private static JSONObject api(String method, String path, String inputData) throws Exception
	{
		// A null inputData sends no input_data field.
		String form = inputData == null ? "" : "input_data=" + enc(inputData);
		// For GET the form follows a "?" in the URL, even when it is empty, because a GET has no
		// body.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path + ("GET".equals(method) ? "?" + form : "")))).header("authtoken", apiKey);
		if (!"GET".equals(method)) {
			request.header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(form));
		}
		return new JSONObject(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	private static long opManager() throws Exception
	{
		// Looked up by name on each call. The id appears in many integration URLs and queries
		// below.
		return (Long) queryValue("SELECT SERVICEID FROM Services WHERE NAME = 'OpManager'");
	}

	@Test
	void devicesBecomeLinkedCIsAndAreUpdated() throws Exception
	{
		// A new device id gets its own CI, while pushing a known id again updates the CI it
		// already has.
		JSONObject first = push(device("MO-11", "router-11", "Router", "core"));
		long ci = ciid(first);
		long other = ciid(push(device("MO-12", "router-12", "Router", "edge")));
		assertNotEquals(ci, other);
		assertEquals("Router", first.getJSONObject("device_info").getJSONObject("module").getString("display_name"));
		// Same device id with a changed description: the same ciid comes back, and the CI's
		// description follows.
		assertEquals(ci, ciid(push(device("MO-11", "router-11", "Router", "core, upgraded"))));
		assertEquals("core, upgraded", api("GET", "/api/v3/cis/" + ci, null).getJSONObject("ci").getString("description"));
		// Both CIs are linked to their devices through association rows with a monitoring-side
		// instance id.
		assertEquals(2L, queryValue("SELECT COUNT(*) FROM IntegrationEntityInstanceAssociation WHERE INSTANCE_ID IN (?, ?) AND OPM_INSTANCE_ID IS NOT NULL", ci, other));
	}

	@Test
	void deletedDeviceIsDelinkedOrDeletedPerDeleteInstance() throws Exception
	{
		long kept = ciid(push(device("MO-21", "router-21", "Router", "")));
		// Before delete_instance is set to true, deleting a device only unlinks it. The CI keeps
		// its name, and a sync-failure row is stored with the CI id as DEVICE_NAME.
		JSONObject delinked = push("{\"to_be_deleted\": {\"id\": \"MO-21\"}}").getJSONObject("response_status");
		assertTrue(delinked.getString("message").startsWith("Deleted in OpManager but not in"));
		assertEquals("router-21", api("GET", "/api/v3/cis/" + kept, null).getJSONObject("ci").getString("name"));
		assertEquals("Deleted in OpManager product not in SDP", queryValue("SELECT REASON FROM IntegrationSyncFailureInfo WHERE DEVICE_NAME = ?", String.valueOf(kept)));

		// The variable is found by key within the service's group and changed through the API, so
		// the finally block can set it back.
		Object variable = queryValue("SELECT VARIABLEID FROM GlobalVariable WHERE VARIABLEKEY = 'delete_instance' AND GROUPID = ?", opManager());
		String path = "/api/v3/integrations/" + opManager() + "/global_variables/" + variable;
		api("PUT", path, "{\"global_variable\": {\"value\": \"true\"}}");
		try {
			long gone = ciid(push(device("MO-22", "router-22", "Router", "")));
			push(device("MO-23", "router-23", "Router", ""));
			// A list of ids to delete gets a list of statuses, one per device.
			JSONArray deleted = push("{\"to_be_deleted\": [{\"id\": \"MO-22\"}, {\"id\": \"MO-23\"}]}").getJSONArray("response_status");
			assertEquals(2000, deleted.getJSONObject(1).getInt("status_code"));
			// Reading the deleted CI now answers with error code 4007.
			assertEquals(4007, api("GET", "/api/v3/cis/" + gone, null).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
			// Deleting the same device id again finds no linked CI and returns 4505.
			assertEquals(4505, push("{\"to_be_deleted\": {\"id\": \"MO-22\"}}").getJSONObject("response_status").getJSONArray("message").getJSONObject(0).getInt("status_code"));
		} finally {
			// Restored in finally so that later tests see deleted devices unlinked, not removed.
			api("PUT", path, "{\"global_variable\": {\"value\": \"false\"}}");
		}
	}

	@Test
	void relationshipIsAddedAndRemoved() throws Exception
	{
		long source = ciid(push(device("MO-41", "router-41", "Router", "")));
		push(device("MO-42", "router-42", "Router", ""));
		String relationship = "{\"integration_relationship\": {\"source_device\": {\"id\": \"MO-41\"}, \"destination_device\": {\"id\": \"MO-42\"},"
			+ " \"relationship_type\": {\"name\": \"Depends on\", \"inverse_name\": \"Used by\"}}}";
		// Relationships go to their own servlet, with source and destination named by device id.
		JSONObject added = send("IntegrationRelationshipServlet", "POST", "OpManager", relationship, standInUrl()).getJSONObject("response_status");
		assertEquals(2000, added.getInt("status_code"));
		JSONArray listed = api("GET", "/api/v3/cis/" + source + "/assoc_ci_relationships", null).getJSONArray("assoc_ci_relationships");
		assertEquals("Depends on", listed.getJSONObject(0).getJSONObject("relationship_type").getString("name"));
		String backsUp = relationship.replace("Depends on", "Backs up").replace("Used by", "Backed up by");
		// An array holding the existing relationship and a new one, to check that each entry is
		// answered on its own.
		String both = "{\"integration_relationship\": [" + new JSONObject(relationship).get("integration_relationship") + ", " + new JSONObject(backsUp).get("integration_relationship") + "]}";
		JSONArray again = send("IntegrationRelationshipServlet", "POST", "OpManager", both, standInUrl()).getJSONArray("response_status");
		// The duplicate at index 0 is refused, while the new relationship at index 1 still
		// succeeds.
		assertEquals("Already relationship is available for the devices", again.getJSONObject(0).getJSONArray("message").getJSONObject(0).getString("message"));
		assertEquals(2000, again.getJSONObject(1).getInt("status_code"));
		// A new relationship type is stored once, with its inverse name on the same row rather
		// than as a second row.
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM AssociationType WHERE TYPE_NAME = 'Backs up' AND INVERSE_TYPE_NAME = 'Backed up by'"));
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM AssociationType WHERE TYPE_NAME = 'Backed up by'"));
		// A source device with no linked CI is not a stand-in for all devices: nothing is deleted.
		assertEquals(4505, send("IntegrationRelationshipServlet", "DELETE", "OpManager", backsUp.replace("MO-41", "MO-49"), standInUrl()).getJSONObject("response_status")
			.getJSONArray("message").getJSONObject(0).getInt("status_code"));
		assertEquals(1, api("GET", "/api/v3/cis/" + source + "/assoc_ci_relationships", null).getJSONArray("assoc_ci_relationships").length());
		// With the linked source device the delete succeeds, and afterwards source lists no
		// relationships.
		assertEquals(2000, send("IntegrationRelationshipServlet", "DELETE", "OpManager", backsUp, standInUrl()).getJSONObject("response_status").getInt("status_code"));
		assertTrue(api("GET", "/api/v3/cis/" + source + "/assoc_ci_relationships", null).getJSONArray("assoc_ci_relationships").isEmpty());
	}

	@Test
	void failedDeviceIsReplayedBySyncNow() throws Exception
	{
		// The Printer push fails with 4501 and leaves a row in IntegrationSyncFailureInfo. Once a
		// rule mapping Printer to ci_workstation is added, sync now replays it.
		JSONObject failed = push(device("MO-31", "printer-31", "Printer", "floor 2")).getJSONObject("response_status");
		assertEquals(4501, failed.getJSONArray("message").getJSONObject(0).getInt("status_code"));
		Object failure = queryValue("SELECT ID FROM IntegrationSyncFailureInfo WHERE DEVICE_NAME = 'printer-31'");
		Object printer = queryValue("SELECT TYPE_ID FROM IntegrationDeviceType WHERE NAME = 'Printer'");
		Object workstation = queryValue("SELECT ENTITY_ID FROM EntityDefinition WHERE NAME = 'ci_workstation'");
		api("POST", "/api/v3/integration_sync_rules", "{\"integration_sync_rule\": {\"source_module\": {\"id\": " + printer + "}, \"destination_module\": {\"id\": " + workstation + "}}}");

		// Sync now takes the service and the ids of the failures to replay, and the test then
		// waits for it to finish.
		JSONObject started = api("POST", "/api/v3/integration_sync_failures/_sync_now", "{\"sync_now\": {\"service\": {\"id\": " + opManager() + "}}, \"ids\": [" + failure + "]}");
		assertEquals("Resync initiated for device : printer-31", started.getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("message"));
		String progress = "{\"is_sync_in_progress\": {\"service\": {\"id\": " + opManager() + "}}}";
		// Polls up to 100 times, 100 ms apart, for about 10 seconds in all, until the reply text
		// no longer shows in_progress true.
		for (int i = 0; i < 100 && api("GET", "/api/v3/integration_sync_failures/_is_sync_in_progress", progress).toString().contains("\"in_progress\":true"); i++) {
			Thread.sleep(100);
		}
		assertTrue(api("GET", "/api/v3/integration_sync_failures/_is_sync_in_progress", progress).toString().contains("\"in_progress\":false"));
		// The replayed failure row is gone, and the CI was created under the rule's destination
		// entity.
		assertEquals(null, queryValue("SELECT ID FROM IntegrationSyncFailureInfo WHERE ID = ?", failure));
		assertEquals(workstation, queryValue("SELECT ENTITY_ID FROM CI WHERE CINAME = 'printer-31'"));
	}

	@Test
	void centralServerUrlIsRepointed() throws Exception
	{
		push(device("MO-51", "router-51", "Router", ""));
		String central = standInUrl() + "/central";
		// With opm_edition OPMCentral, the Referer replaces the stored url action of the probe-1
		// service action.
		send("IntegrationRuleServlet", "POST", "OpManager", device("MO-51", "router-51", "Router", ""), central, "opm_edition", "OPMCentral");
		assertEquals(central, queryValue("SELECT a.ACTIONVALUE FROM AppAction a JOIN AppServiceAction s ON s.ACTIONID = a.ACTIONID WHERE s.NAME = 'probe-1' AND a.ACTIONKEY = 'url' AND s.SERVICEID = ?", opManager()));
		// Points the stored URL back at the local server so that other tests are not affected.
		send("IntegrationRuleServlet", "POST", "OpManager", device("MO-51", "router-51", "Router", ""), standInUrl(), "opm_edition", "OPMCentral");
	}

	@Test
	void applicationsManagerServerIsCheckedOnFirstContact() throws Exception
	{
		int closed;
		// Opens and closes a socket to get a port with no listener, so the first-contact check
		// cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String windows = device("21", "app-host-1", "Windows", "");
		// The first push from the second datafrom source is refused while its Referer cannot be
		// reached.
		JSONObject refused = send("IntegrationRuleServlet", "POST", "AppManager", windows, "http://localhost:" + closed).getJSONObject("response_status");
		assertEquals("Unable to add integration configuration", refused.getJSONArray("message").getJSONObject(0).getString("message"));
		// The same device then syncs once the Referer points at the running local server.
		JSONObject synced = send("IntegrationRuleServlet", "POST", "AppManager", windows, standInUrl());
		assertEquals("Windows", synced.getJSONObject("device_info").getJSONObject("module").getString("display_name"));
	}

	@Test
	void requestsWithoutHeadersOrSourceAreRefused() throws Exception
	{
		// Without a Referer the push is refused with a message naming the missing header.
		JSONObject noReferer = send("IntegrationRuleServlet", "POST", "OpManager", device("MO-61", "x", "Router", ""), null).getJSONObject("response_status");
		assertEquals("The Referer header (the URL of the OpManager server) is missing", noReferer.getJSONArray("message").getJSONObject(0).getString("message"));
		// An unsupported datafrom source gets 4503 in the message list and 4000 as the overall
		// status.
		JSONObject otherSource = send("IntegrationRuleServlet", "POST", "Nagios", device("MO-61", "x", "Router", ""), standInUrl()).getJSONObject("response_status");
		assertEquals(4503, otherSource.getJSONArray("message").getJSONObject(0).getInt("status_code"));
		assertEquals(4000, otherSource.getInt("status_code"));
	}

	@Test
	void serviceActionSecretsAreEncryptedAndActionDeleteIsRecorded() throws Exception
	{
		String actions = "{\"app_service_action\": {\"name\": \"probe-secret\", \"actions\": [{\"key\": \"url\", \"value\": \"http://localhost/secret\", \"type\": \"request_params\"},"
			+ " {\"key\": \"accesstoken\", \"value\": \"t0k\", \"type\": \"auth_details\", \"is_encrypted\": true}]}}";
		// A service action with a plain URL and an access token flagged is_encrypted.
		JSONObject added = api("POST", "/api/v3/integrations/" + opManager() + "/app_service_action", actions).getJSONObject("app_service_action");
		Object token = queryValue("SELECT APPACTIONID FROM AppAction WHERE ACTIONKEY = 'accesstoken' AND ACTIONID = ?", added.getLong("id"));
		// The stored value differs from the one sent, while the API returns the sent value.
		assertNotEquals("t0k", queryValue("SELECT ACTIONVALUE FROM AppAction WHERE APPACTIONID = ?", token));
		assertEquals("t0k", api("GET", "/api/v3/app_actions/" + token, null).getJSONObject("app_action").getString("value"));
		// Deleting the service action removes its actions and adds a delete entry to the
		// integration history.
		api("DELETE", "/api/v3/integrations/" + opManager() + "/app_service_action/" + added.getLong("id"), null);
		assertEquals(null, queryValue("SELECT APPACTIONID FROM AppAction WHERE APPACTIONID = ?", token));
		JSONArray history = api("GET", "/api/v3/integrations/" + opManager() + "/history", null).getJSONArray("history");
		assertEquals("delete", history.getJSONObject(history.length() - 1).getString("operation"));
		assertFalse(history.isEmpty());
	}

	@Test
	void deviceTypesAreListedPerServiceAndRulesReordered() throws Exception
	{
		push(device("MO-71", "router-71", "Router", ""));
		// Listing device types without a service is refused with 4012.
		assertEquals(4012, api("GET", "/api/v3/integration_device_types", "{}").getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertTrue(api("GET", "/api/v3/integration_device_types", "{\"service\": {\"id\": " + opManager() + "}}").toString().contains("\"name\":\"Router\""));

		Long router = (Long) queryValue("SELECT TYPE_ID FROM IntegrationDeviceType WHERE NAME = 'Router' AND SERVICE_ID = ?", opManager());
		Long rule = (Long) queryValue("SELECT DATASYNC_ID FROM IntegrationDataSync WHERE SOURCE_ENTITY_ID = ?", router);
		IntegrationDataSyncUtil util = IntegrationDataSyncUtil.getInstance();
		// applyReorder takes a source module and its rule ids in their new order. A single rule
		// ends up with INDEX 1, so positions start at 1.
		util.applyReorder(new JSONObject().put("source_module", new JSONObject().put("id", router)).put("index", new JSONArray().put(rule)));
		assertEquals(1L, queryValue("SELECT \"INDEX\" FROM IntegrationDataSync WHERE DATASYNC_ID = ?", rule));
		// An id that is no rule of the module, here -1, makes the whole reorder fail with 4001.
		JSONObject unknownRule = new JSONObject().put("source_module", new JSONObject().put("id", router)).put("index", new JSONArray().put(rule).put(-1));
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> util.applyReorder(unknownRule)).getErrorCode());
		// The map returned has the local server's URL under url.
		assertEquals(standInUrl(), util.getOPMCentralServerURLAndToken().get("url"));
		String offered = api("GET", "/api/v3/integration_sync_rules/_allowed_values/destination_module",
			"{\"service\": {\"id\": " + opManager() + "}, \"list_info\": {\"filter_by\": {\"id\": " + router + "}}}").getJSONArray("modules").toString();
		// For a Router source, the offered destinations include ci_server but neither cmdb_router
		// nor cmdb.
		assertTrue(offered.contains("\"ci_server\"") && !offered.contains("\"cmdb_router\"") && !offered.contains("\"cmdb\""), offered);
	}

	@Test
	void variablesBulkDeleteClearsTheSyncFailures() throws Exception
	{
		// The Scanner push leaves a sync-failure row, which the bulk delete of global variables
		// below is expected to clear.
		push(device("MO-101", "scanner-101", "Scanner", ""));
		String variables = "/api/v3/integrations/" + opManager() + "/global_variables";
		long first = api("POST", variables, "{\"global_variable\": {\"name\": \"extra_1\", \"value\": \"x\", \"type\": \"string\"}}").getJSONObject("global_variable").getLong("id");
		long second = api("POST", variables, "{\"global_variable\": {\"name\": \"extra_2\", \"value\": \"x\", \"type\": \"string\"}}").getJSONObject("global_variable").getLong("id");
		assertTrue(queryValue("SELECT ID FROM IntegrationSyncFailureInfo WHERE DEVICE_NAME = 'scanner-101'") != null);
		// The bulk delete carries its ids in the query string and sends no body.
		api("DELETE", variables + "?input_data=" + enc("{\"ids\": [" + first + ", " + second + "]}"), null);
		assertEquals(null, queryValue("SELECT ID FROM IntegrationSyncFailureInfo WHERE DEVICE_NAME = 'scanner-101'"));
	}

	@Test
	void syncProgressIsAnsweredOnce() throws Exception
	{
		push(device("MO-111", "router-111", "Router", ""));
		String progress = "{\"is_sync_in_progress\": {\"service\": {\"id\": " + opManager() + "}}}";
		// After an ordinary push no resync is running, so in_progress is false.
		assertFalse(api("GET", "/api/v3/integration_sync_failures/_is_sync_in_progress", progress).getJSONObject("is_sync_in_progress").getBoolean("in_progress"));
	}

	/** Runs the steps with OpManager syncing to asset modules (a removed device's asset In Store) and the product NetGear 9, then syncs to the CMDB again. */
	private static void syncingToAssets(Executable steps) throws Throwable
	{
		String integration = "/api/v3/integrations/" + opManager();
		// Switches sync_to to asset, with asset_state id 2. Also creates the product that
		// withProduct names, so asset pushes can resolve it.
		api("PUT", integration, "{\"integration\": {\"variables\": [{\"name\": \"sync_to\", \"value\": {\"name\": \"asset\"}}, {\"name\": \"asset_state\", \"value\": {\"id\": 2}}]}}");
		api("POST", "/api/v3/products", "{\"product\": {\"name\": \"NetGear 9\", \"all_product_type\": {\"id\": 1}}}");
		try {
			steps.execute();
		} finally {
			// Always switches back to the CMDB, so other tests keep creating CIs.
			api("PUT", integration, "{\"integration\": {\"variables\": [{\"name\": \"sync_to\", \"value\": {\"name\": \"cmdb\"}}]}}");
		}
	}

	@Test
	void devicesSyncToAssetModules() throws Throwable
	{
		syncingToAssets(() -> {
			// Asset pushes reply with asset_id in response_status instead of ciid.
			long asset = push(withProduct(device("MO-81", "switch-81", "Switch", ""))).getJSONObject("response_status").getLong("asset_id");
			push(withProduct(device("MO-82", "fw-82", "Firewall", "")));
			// Switch and Firewall devices land in two different asset entities.
			assertEquals(2L, queryValue("SELECT COUNT(DISTINCT r.ENTITY_ID) FROM Resources r JOIN EntityDefinition e ON e.ENTITY_ID = r.ENTITY_ID"
				+ " JOIN EntityCategory c ON c.CATEGORY_ID = e.CATEGORY_ID WHERE c.NAME = 'asset' AND r.RESOURCENAME IN ('switch-81', 'fw-82')"));
			push(withProduct(device("MO-81", "switch-81b", "Switch", "")));
			// After a rename push and a delete, the asset keeps the new name and its state becomes
			// In Store.
			push("{\"to_be_deleted\": {\"id\": \"MO-81\"}}");
			JSONObject switch81 = api("GET", "/api/v3/assets/" + asset, null).getJSONObject("asset_asset");
			assertEquals("switch-81b", switch81.getString("name"));
			assertEquals("In Store", switch81.getJSONObject("state").getString("name"));
		});
	}

	@Test
	void deviceSyncedBeforeTheSwitchToAssetsBecomesAnAsset() throws Throwable
	{
		push(device("MO-85", "router-85", "Router", ""));
		syncingToAssets(() -> {
			// The device first pushed as a CI is pushed again after the switch and now gets an
			// asset id.
			long asset = push(withProduct(device("MO-85", "router-85", "Router", ""))).getJSONObject("response_status").getLong("asset_id");
			assertEquals(2000, push("{\"to_be_deleted\": {\"id\": \"MO-85\"}}").getJSONObject("response_status").getInt("status_code"));
			assertEquals("In Store", api("GET", "/api/v3/assets/" + asset, null).getJSONObject("asset_asset").getJSONObject("state").getString("name"));
		});
	}

	@Test
	void newDeviceFieldReachesTheCI() throws Exception
	{
		JSONObject router = new JSONObject(device("MO-91", "router-91", "Router", ""));
		// Declares a field not seen before in meta_info; its value is expected on the CI as
		// udf_vendor.
		router.getJSONObject("meta_info").getJSONObject("fields").put("sline_vendor", new JSONObject().put("display_name", "Vendor").put("display_type", "Single Line"));
		// put returns the same JSONObject, so device_info is changed in place and router is reused
		// for the second push.
		long ci = ciid(push(router.put("device_info", router.getJSONObject("device_info").put("sline_vendor", "Cisco")).toString()));
		assertEquals("Cisco", api("GET", "/api/v3/cis/" + ci, null).getJSONObject("ci").getJSONObject("udf_fields").getString("udf_vendor"));
		// A later value for the same field overwrites the CI's value.
		push(router.put("device_info", router.getJSONObject("device_info").put("sline_vendor", "Juniper")).toString());
		assertEquals("Juniper", api("GET", "/api/v3/cis/" + ci, null).getJSONObject("ci").getJSONObject("udf_fields").getString("udf_vendor"));
	}
}
