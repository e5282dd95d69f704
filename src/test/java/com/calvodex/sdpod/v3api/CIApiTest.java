/*
 * Drives the configuration-item API end to end over HTTP with the administrator's key. It covers
 * create, read, list, update and delete, linked records, history and metadata, lookups, custom
 * operations, additional fields and read-only portal states. The static helpers api, failure,
 * count, admin and module are shared with ApiRulesTest. Tests leave rows in the CI tables and may
 * flag the portal read-only, so reset clears those tables and restores the flags after every test.
 * This keeps the tests independent of their order.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.ServerTestBase;

/** The CI jobs through /api/v3. */
class CIApiTest extends ServerTestBase
{
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@AfterEach
	void reset() throws Exception
	{
		// SQL cannot bind table names, so each fixed name from this list is concatenated into the
		// statement.
		for (String table : new String[] {"CI", "CI_Fields", "EntityInstanceAssociation", "InstanceRelationship", "CMDBModuleHistory", "RecentItems", "SDUser_Fields"}) {
			sql("DELETE FROM " + table);
		}
		// Removing DemoBuild and setting the status back to Active undoes the read-only states,
		// even when the test that set them failed midway.
		sql("DELETE FROM GlobalConfig WHERE PARAMETER = 'DemoBuild'");
		sql("UPDATE HelpDeskDetails SET STATUS = 'Active'");
	}

	/** Calls the API with the administrator's key, input_data as a JSON body (or parameter for GET), and checks the HTTP status. */
	static JSONObject api(int status, String method, String path, String input) throws Exception
	{
		// For GET, input travels as the URL-encoded input_data parameter and the body stays empty.
		// Other methods send it as the JSON body, or send no body when input is null.
		String query = "GET".equals(method) && input != null ? "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8) : "";
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url("/api/v3" + path + query))).header("authtoken", apiKey)
			.header("Content-Type", "application/json").method(method, input == null || !query.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(input));
		HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// The response body becomes the assertion message, and it must parse as a JSON object or
		// the constructor throws JSONException.
		assertEquals(status, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	static long addCi(String name, String more) throws Exception
	{
		// The JSON is built by concatenation, so more must begin with a comma and name must not
		// contain quotes; the 201 check stops the test on a failed create.
		return api(201, "POST", "/cis", "{\"ci\":{\"name\":\"" + name + "\",\"module\":{\"name\":\"ci_server\"}" + more + "}}").getJSONObject("ci").getLong("id");
	}

	static long count(String statement, Object... values) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = connection.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// The first row's first column is read as a long; a query returning no row makes
				// getLong throw, and SQL NULL reads as 0.
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	static long module(String name) throws Exception
	{
		// Reuses count to read a single id rather than a count.
		return count("SELECT ENTITY_ID FROM EntityDefinition WHERE NAME = ?", name);
	}

	static long admin() throws Exception
	{
		return count("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
	}

	static JSONObject failure(JSONObject response)
	{
		// Only the first message is returned; its status_code and field say which rule refused the
		// request.
		return response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	}

	@Test
	void addReadListUpdateAndDelete() throws Exception
	{
		long web = addCi("web-01", ",\"udf_fields\":{\"udf_environment\":\"Production\"}");
		// The module id of user plus the administrator's user id links this CI to that user
		// record.
		long laptop = addCi("laptop-7", ",\"linked_entity\":{\"id\":" + module("user") + "},\"linked_instance\":{\"id\":" + admin() + "}");
		JSONObject ci = api(200, "GET", "/cis/" + laptop, null).getJSONObject("ci");
		assertEquals("administrator", ci.getJSONObject("linked_instance").getString("name"));
		assertEquals("Base Site", ci.getJSONObject("site").getString("name"));
		assertEquals("API", ci.getJSONObject("created_from").getString("name"));

		api(200, "PUT", "/cis/" + web, "{\"ci\":{\"inactive\":true,\"description\":\"Main\"}}");
		// Only web was marked inactive, so the filter returns exactly one CI, carrying the new
		// description.
		JSONArray inactive = api(200, "GET", "/cis", "{\"list_info\":{\"filter_by\":{\"name\":\"inactive\"}}}").getJSONArray("cis");
		assertEquals(1, inactive.length());
		assertEquals("Main", inactive.getJSONObject(0).getString("description"));
		assertEquals(laptop, api(200, "GET", "/cis", "{\"list_info\":{\"search_criteria\":{\"field\":\"linked_entity\",\"condition\":\"is\",\"value\":" + module("user") + "}}}")
			.getJSONArray("cis").getJSONObject(0).getLong("id"));

		api(200, "DELETE", "/cis/" + laptop, null);
		// Deleting the CI also removes its association row and its history rows.
		assertEquals(4007, failure(api(404, "GET", "/cis/" + laptop, null)).getInt("status_code"));
		assertEquals(0, count("SELECT COUNT(*) FROM EntityInstanceAssociation"));
		assertEquals(0, count("SELECT COUNT(*) FROM CMDBModuleHistory WHERE CIID = ?", laptop));
	}

	@Test
	void linkedRecordMustExistAndBeFree() throws Exception
	{
		String link = ",\"linked_entity\":{\"id\":" + module("user") + "},\"linked_instance\":{\"id\":%d}";
		// 999 is formatted into linked_instance as a user id no record has, and the create is
		// refused on that field with 4001.
		JSONObject unknown = failure(api(400, "POST", "/cis", "{\"ci\":{\"name\":\"a\",\"module\":{\"name\":\"ci_server\"}" + String.format(link, 999) + "}}"));
		assertEquals(4001, unknown.getInt("status_code"));
		assertEquals("linked_instance", unknown.getString("field"));
		addCi("b", String.format(link, admin()));
		// Once b is linked to the administrator, a second CI linking the same record is refused,
		// so one record carries at most one CI.
		assertEquals("linked_instance", failure(api(400, "POST", "/cis", "{\"ci\":{\"name\":\"c\",\"module\":{\"name\":\"ci_server\"}" + String.format(link, admin()) + "}}")).getString("field"));
	}

	@Test
	void linkedModuleGivenByName() throws Exception
	{
		long id = addCi("app-01", ",\"linked_entity\":{\"name\":\"user\"},\"linked_instance\":{\"id\":" + admin() + "}");
		assertEquals("administrator", api(200, "GET", "/cis/" + id, null).getJSONObject("ci").getJSONObject("linked_instance").getString("name"));
		// An unknown module name is refused on linked_entity.
		assertEquals("linked_entity", failure(api(400, "POST", "/cis", "{\"ci\":{\"name\":\"b\",\"module\":{\"name\":\"ci_server\"},\"linked_entity\":{\"name\":\"nothing\"},\"linked_instance\":{\"id\":1}}}")).getString("field"));
	}

	@Test
	void historyAndMetainfo() throws Exception
	{
		long id = addCi("db-01", "");
		api(200, "PUT", "/cis/" + id, "{\"ci\":{\"description\":\"Primary\"}}");
		JSONArray history = api(200, "GET", "/cis/" + id + "/history", null).getJSONArray("history");
		// History lists the create first. The update follows, with a diff that names the field and
		// its new value, and with its edit mode.
		assertEquals("create", history.getJSONObject(0).getString("operation"));
		JSONObject diff = history.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
		assertEquals("description", diff.getJSONObject("field").getString("name"));
		assertEquals("Primary", diff.getString("current_value"));
		assertEquals("API", history.getJSONObject(1).getString("editMode"));

		JSONObject fields = api(200, "GET", "/cis/metainfo", "{\"context\":\"import\"}").getJSONObject("metainfo").getJSONObject("fields");
		assertTrue(fields.has("name"));
		// The import context lists name but leaves out linked_entity, id and attachments.
		assertFalse(fields.has("linked_entity") || fields.has("id") || fields.has("attachments"));
	}

	@Test
	void lookupsOfReferenceFields() throws Exception
	{
		assertTrue(api(200, "GET", "/cis/_allowed_values/user", null).getJSONArray("users").toString().contains("administrator"));
		addCi("pc", ",\"linked_entity\":{\"id\":" + module("user") + "},\"linked_instance\":{\"id\":" + admin() + "}");
		String users = api(200, "GET", "/cis/_allowed_values/user", null).getJSONArray("users").toString();
		// After the administrator is linked to a CI, that user is no longer offered, while the
		// unlinked System user still is.
		assertTrue(users.contains("System") && !users.contains("administrator"));
		JSONArray types = api(200, "GET", "/cis/_allowed_values/module", null).getJSONArray("modules");
		// The quotes around user keep the check from matching names that merely contain that word.
		assertTrue(types.toString().contains("ci_server") && !types.toString().contains("\"user\""));
		assertTrue(api(200, "GET", "/cis/_allowed_values/linked_entity", null).getJSONArray("modules").toString().contains("support_group"));
	}

	@Test
	void customOperations() throws Exception
	{
		long first = addCi("app-01", ",\"udf_fields\":{\"udf_environment\":\"Staging\"}");
		long second = addCi("app-02", "");
		// Copying prefixes the name with Copy of and carries over the additional field values.
		JSONObject copy = api(201, "POST", "/cis/" + first + "/_copy", null).getJSONObject("ci");
		assertEquals("Copy of app-01", copy.getString("name"));
		assertEquals("Staging", copy.getJSONObject("udf_fields").getString("udf_environment"));
		JSONObject typed = api(200, "PUT", "/cis/" + copy.getLong("id") + "/_modify_ci_type", "{\"ci_type\":{\"id\":" + module("ci_business_service") + "}}").getJSONObject("ci");
		assertEquals("ci_business_service", typed.getJSONObject("module").getString("name"));

		api(201, "POST", "/cis/" + first + "/ci_relationships", "{\"ci_relationship\":{\"destination\":{\"id\":" + second + "}}}");
		api(201, "POST", "/cis/" + second + "/ci_relationships", "{\"ci_relationship\":{\"destination\":{\"id\":" + copy.getLong("id") + "}}}");
		// first has one direct relationship, to second, while _get_all_relationships also reaches
		// second's link to the copy, giving 2. second counts 2 because it is the destination of
		// one link and the source of the other.
		assertEquals(1, api(200, "GET", "/cis/" + first + "/ci_relationships", null).getJSONArray("ci_relationships").length());
		assertEquals(2, api(200, "GET", "/cis/" + first + "/_get_all_relationships", null).getJSONArray("relationships").length());
		assertEquals(2, api(200, "GET", "/cis/" + second + "/_ci_association_count", null).getJSONObject("ci_association_count").getInt("relationships"));

		// Merging second into first moves second's link to the copy onto first, records a ci_merge
		// history entry and removes second.
		api(200, "PUT", "/cis/" + first + "/_merge_record", "{\"merge_record\":{\"ids\":[" + second + "]}}");
		assertEquals(1, count("SELECT COUNT(*) FROM InstanceRelationship WHERE SOURCE_INSTANCE_ID = ? AND DESTINATION_INSTANCE_ID = ?", first, copy.getLong("id")));
		assertEquals(1, count("SELECT COUNT(*) FROM CMDBModuleHistory WHERE CIID = ? AND OPERATION = 'ci_merge'", first));
		assertEquals(4007, failure(api(404, "GET", "/cis/" + second, null)).getInt("status_code"));
		api(200, "GET", "/cis/" + first, null);
		// Reading first records a recent item whose URL carries the plural type ci_servers.
		assertEquals(1, count("SELECT COUNT(*) FROM RecentItems WHERE ENTITYID = ? AND URL LIKE '%ci_type=ci_servers%'", first));
	}

	@Test
	void additionalFieldValuesAndPickLists() throws Exception
	{
		assertEquals("udf_url", failure(api(400, "POST", "/cis", "{\"ci\":{\"name\":\"u\",\"module\":{\"name\":\"ci_server\"},\"udf_fields\":{\"udf_url\":\"not a url\"}}}")).getString("field"));
		assertEquals("udf_environment", failure(api(400, "POST", "/cis", "{\"ci\":{\"name\":\"u\",\"module\":{\"name\":\"ci_server\"},\"udf_fields\":{\"udf_environment\":\"Lab\"}}}")).getString("field"));
		// The pick-list value is looked up by its text; the user update then sends only its id.
		long night = count("SELECT PICKLISTID FROM UDF_PickListValues WHERE \"VALUE\" = 'Night'");
		JSONObject shift = api(200, "PUT", "/users/" + admin(), "{\"user\":{\"user_udf_fields\":{\"udf_shift\":{\"id\":" + night + "}}}}").getJSONObject("user")
			.getJSONObject("user_udf_fields").getJSONObject("udf_shift");
		assertEquals("Night", shift.getString("name"));
		// The response names the value, and the text itself is stored in the UDF_CHAR1 column.
		assertEquals(1, count("SELECT COUNT(*) FROM SDUser_Fields WHERE UDF_CHAR1 = 'Night'"));
	}

	@Test
	void demoBuildAndRetiredPortalAllowOnlyReads() throws Exception
	{
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Setup', 'DemoBuild', 'true')");
		// With the DemoBuild flag, writes get 403 with 4002. A retired portal gets the same
		// refusal, while reads still succeed.
		assertEquals(4002, failure(api(403, "POST", "/cis", "{\"ci\":{\"name\":\"d\",\"module\":{\"name\":\"ci_server\"}}}")).getInt("status_code"));
		sql("DELETE FROM GlobalConfig WHERE PARAMETER = 'DemoBuild'");
		sql("UPDATE HelpDeskDetails SET STATUS = 'Retired'");
		assertEquals(4002, failure(api(403, "POST", "/cis", "{\"ci\":{\"name\":\"d\",\"module\":{\"name\":\"ci_server\"}}}")).getInt("status_code"));
		api(200, "GET", "/cis", null);
	}
}
