/*
 * Exercises the user audit log API: recording events by POST, listing and counting them with
 * list_info criteria, fetching one entry whole, listing module names, and exporting by mail. Every
 * request carries its JSON in a URL-encoded input_data parameter. Each test records under its own
 * module name, such as t_events, and filters on it, so rows left by other tests don't change its
 * counts. Some tests write rows straight into month tables named like USERAUDITLOG_JAN_2020. A
 * GreenMail SMTP server on a dynamic port receives the export mail.
 */
package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class UserAuditServletTest extends ServerTestBase
{
	private static final String PATH = "/api/v3/user_audit_logs";

	/**
	 * A GreenMail SMTP server on a free port, run as a JUnit extension; the export test points the
	 * OutgoingMail PORT setting at it.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	private static String input(String json)
	{
		// Encodes the JSON as a UTF-8 form value, so braces, quotes and spaces survive in both
		// query strings and POST bodies.
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	/** Records an event of the module, with the header when one is given. */
	private static void record(String module, String name, String... header) throws Exception
	{
		// The event is sent as input_data with module, action "add" and name, using the
		// administrator's key.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(PATH))).header("authtoken", apiKey).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(input(new JSONObject().put("module", module).put("action", "add").put("name", name).toString())));
		// The extra header is taken as one name and value pair, and only the first two entries are
		// read.
		if (header.length > 0) {
			request.header(header[0], header[1]);
		}
		assertEquals(200, HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		// The pause makes each event's time later than the one before, so the newest-first and
		// oldest-first orders checked below don't rest on ties.
		Thread.sleep(5);
	}

	private static JSONArray list(String listInfo) throws Exception
	{
		// Puts listInfo under list_info and returns the user_audit_logs array from the reply.
		return new JSONObject(get(PATH + "?" + input("{\"list_info\": " + listInfo + "}")).body()).getJSONArray("user_audit_logs");
	}

	private static long total(String criteria) throws Exception
	{
		// The count is read from _total_count.user_audit_logs in the reply.
		return new JSONObject(get(PATH + "/_total_count?" + input("{\"list_info\": {\"start_index\": 1, \"search_criteria\": " + criteria + "}}")).body())
			.getJSONObject("_total_count").getLong("user_audit_logs");
	}

	private static String module(String module)
	{
		// One criterion matching the module exactly; the name is inserted without escaping, so it
		// must hold no quotes.
		return "{\"field\": \"module\", \"condition\": \"eq\", \"value\": \"" + module + "\"}";
	}

	@Test
	void eventsAreRecordedListedNewestFirstCountedAndFetchedWhole() throws Exception
	{
		record("t_events", "first");
		record("t_events", "second");
		record("t_events", "x".repeat(600));
		// The three events are read newest first with only the name field, restricted to this
		// test's module.
		JSONArray logs = list("{\"start_index\": 1, \"row_count\": 10, \"sort_order\": \"desc\", \"fields_required\": [\"name\"], \"search_criteria\": " + module("t_events") + "}");
		assertEquals(3, logs.length());
		// With descending order the 600-character name comes first, and lists cut it to 498
		// characters.
		assertEquals(498, logs.getJSONObject(0).getString("name").length());
		assertEquals("first", logs.getJSONObject(2).getString("name"));
		assertEquals(3, total("[" + module("t_events") + "]"));
		JSONObject entry = logs.getJSONObject(0);
		// Fetching by id together with the table_name the list gave returns the name whole, all
		// 600 characters.
		JSONObject whole = new JSONObject(get(PATH + "?id=" + entry.getLong("id") + "&table_name=" + entry.getString("table_name")).body());
		assertEquals("x".repeat(600), whole.getString("name"));
		// An unknown table name is reported in the body with response_status code 4000.
		assertEquals(4000, new JSONObject(get(PATH + "?id=1&table_name=NoSuchTable").body()).getJSONObject("response_status").getInt("status_code"));
	}

	@Test
	void retiredOrLicenceExpiredHelpdeskRecordsNothing() throws Exception
	{
		try {
			// The default helpdesk is retired for the first record and given a licence expiry one
			// second in the past for the second; both calls still return 200.
			sql("UPDATE HelpDeskDetails SET STATUS = 'Retired' WHERE ISDEFAULT");
			record("t_retired", "while retired");
			sql("UPDATE HelpDeskDetails SET STATUS = 'Active', LICENSEEXPIRY = ? WHERE ISDEFAULT", System.currentTimeMillis() - 1000);
			record("t_retired", "after the licence expired");
		} finally {
			// Runs even if a record call fails, because the other tests need the default helpdesk
			// active with no expiry.
			sql("UPDATE HelpDeskDetails SET STATUS = 'Active', LICENSEEXPIRY = NULL WHERE ISDEFAULT");
		}
		// Neither event was stored, though both requests succeeded.
		assertEquals(0, total("[" + module("t_retired") + "]"));
	}

	@Test
	void listRefusesOverHundredRowsAndRangesOverNinetyDays() throws Exception
	{
		// A row_count above 100 is refused with 400.
		assertEquals(400, get(PATH + "?" + input("{\"list_info\": {\"row_count\": 101}}")).statusCode());
		long now = System.currentTimeMillis();
		// 90 × 86400000 = 7776000000 ms, so a range exactly ninety days wide is already refused.
		String range = "{\"list_info\": {\"search_criteria\": [{\"field\": \"display_time\", \"condition\": \"between\", \"values\": [" + (now - 90 * 86400000L) + ", " + now + "]}]}}";
		assertEquals(400, get(PATH + "?" + input(range)).statusCode());
	}

	@Test
	void criteriaNarrowByValuesContainsUserTodayAndChildren() throws Exception
	{
		record("t_crit_a", "alpha one");
		record("t_crit_b", "beta two");
		record("t_crit_c", "alpha three");
		// The closing brace is left off, so the lines below can either add children inside this
		// criterion or close it and append another.
		String modules = "{\"field\": \"module\", \"condition\": \"in\", \"values\": [\"t_crit_a\", \"t_crit_b\", \"t_crit_c\"]";
		assertEquals(3, total("[" + modules + "}]"));
		// children narrow their parent: of the three events only the two whose names contain alpha
		// remain.
		assertEquals(2, total("[" + modules + ", \"children\": [{\"field\": \"name\", \"condition\": \"contains\", \"value\": \"alpha\"}]}]"));
		// Events sent with the API key are stored under the user administrator, so all three match
		// and an unknown user matches none.
		assertEquals(3, total("[" + modules + "}, {\"field\": \"username\", \"condition\": \"in\", \"values\": [\"administrator\"]}]"));
		assertEquals(0, total("[" + modules + "}, {\"field\": \"username\", \"condition\": \"eq\", \"value\": \"nobody\"}]"));
		// $(today) is resolved by the server to the current day, which holds all three events.
		assertEquals(3, total("[" + modules + "}, {\"field\": \"display_time\", \"condition\": \"is\", \"value\": \"$(today)\"}]"));
	}

	@Test
	void aRangeReadsEveryMonthTableItSpans() throws Exception
	{
		ZoneId zone = ZoneId.systemDefault();
		// Each day lies in a different month, and each month table is created through
		// UserAuditUtil before rows go in.
		for (String day : new String[] {"2020-01-25", "2020-02-10", "2020-03-03"}) {
			LocalDate date = LocalDate.parse(day);
			// The month name is cut to three capitals, so JANUARY gives USERAUDITLOG_JAN_2020.
			String table = "USERAUDITLOG_" + date.getMonth().name().substring(0, 3) + "_2020";
			UserAuditUtil.getInstance().createUserAuditDynamicTable(table);
			// ACCESS_TIME is local midnight of the day, and HELPDESKID is copied from the default
			// helpdesk so the row counts as one of its events.
			sql("INSERT INTO " + table + " (ACCESS_TIME, MODULE, HELPDESKID) SELECT ?, 't_months', ID FROM HelpDeskDetails WHERE ISDEFAULT", date.atStartOfDay(zone).toInstant().toEpochMilli());
		}
		// From the 20th of January to the 5th of March: the month walk steps to the 1st, so March counts too.
		long from = LocalDate.parse("2020-01-20").atStartOfDay(zone).toInstant().toEpochMilli();
		long to = LocalDate.parse("2020-03-05").atStartOfDay(zone).toInstant().toEpochMilli();
		assertEquals(3, total("[{\"field\": \"display_time\", \"condition\": \"between\", \"values\": [" + from + ", " + to + "]}, " + module("t_months") + "]"));
	}

	@Test
	void pagesAcrossMonthTablesReturnEveryRowOnce() throws Exception
	{
		ZoneId zone = ZoneId.systemDefault();
		// Two days share the January table, which is created only for the 25th; the 26th is then
		// inserted into it.
		for (String day : new String[] {"2019-01-25", "2019-01-26", "2019-02-10", "2019-03-03"}) {
			LocalDate date = LocalDate.parse(day);
			String table = "USERAUDITLOG_" + date.getMonth().name().substring(0, 3) + "_2019";
			if (date.getDayOfMonth() != 26) {
				UserAuditUtil.getInstance().createUserAuditDynamicTable(table);
			}
			// NAME holds the day itself, so the pages can be checked by date.
			sql("INSERT INTO " + table + " (ACCESS_TIME, MODULE, NAME, HELPDESKID) SELECT ?, 't_pages', ?, ID FROM HelpDeskDetails WHERE ISDEFAULT", date.atStartOfDay(zone).toInstant().toEpochMilli(), day);
		}
		String criteria = "[{\"field\": \"display_time\", \"condition\": \"between\", \"values\": [" + LocalDate.parse("2019-01-20").atStartOfDay(zone).toInstant().toEpochMilli() + ", "
			+ LocalDate.parse("2019-03-05").atStartOfDay(zone).toInstant().toEpochMilli() + "]}, " + module("t_pages") + "]";
		StringBuilder names = new StringBuilder();
		// Two pages of two rows each, starting at rows 1 and 3.
		for (int start : new int[] {1, 3}) {
			JSONArray page = list("{\"start_index\": " + start + ", \"row_count\": 2, \"fields_required\": [\"name\"], \"search_criteria\": " + criteria + "}");
			for (int i = 0; i < page.length(); i++) {
				names.append(page.getJSONObject(i).getString("name")).append(' ');
			}
		}
		// With no sort_order the rows come newest first, and each of the four appears exactly once
		// although they lie in three tables.
		assertEquals("2019-03-03 2019-02-10 2019-01-26 2019-01-25 ", names.toString());
		// A row_count of 3 cuts the same four rows to three.
		assertEquals(3, list("{\"start_index\": 1, \"row_count\": 3, \"search_criteria\": " + criteria + "}").length());
		// A call with no input_data at all answers with status code 2000.
		assertEquals(2000, new JSONObject(get(PATH).body()).getJSONObject("response_status").getInt("status_code"));
	}

	@Test
	void clientTypeIsReadFromTheHeaders() throws Exception
	{
		// Each event sends one header; the three are read back oldest first and map to mobile,
		// desktop and application in turn.
		record("t_client", "a", "User-Agent", "SDP-iOS/1.0");
		record("t_client", "b", "X-Client-Type", "Desktop");
		record("t_client", "c", "Apiclient", "sdp_web");
		JSONArray logs = list("{\"start_index\": 1, \"sort_order\": \"asc\", \"fields_required\": [\"client_type\"], \"search_criteria\": " + module("t_client") + "}");
		assertEquals(List.of("mobile", "desktop", "application"), List.of(logs.getJSONObject(0).get("client_type"), logs.getJSONObject(1).get("client_type"), logs.getJSONObject(2).get("client_type")));
	}

	@Test
	void moduleNamesAreListedFilteredAndSorted() throws Exception
	{
		// The module-name filter gives only the text in values, with no condition.
		String filter = input("{\"list_info\": {\"search_criteria\": [{\"field\": \"name\", \"values\": [\"appro\"]}]}}");
		JSONArray modules = new JSONObject(get(PATH + "?action=sub_modules&" + filter).body()).getJSONArray("modules");
		// Names come back in alphabetical order, and exactly three contain appro.
		assertEquals("Approval Clarifications,Approval Levels,Approvals", modules.getJSONObject(0).getString("name") + "," + modules.getJSONObject(1).getString("name") + ","
			+ modules.getJSONObject(2).getString("name"));
		assertEquals(3, modules.length());
	}

	@Test
	void apiReadsAreAudited() throws Exception
	{
		// One read of /api/v3/cis adds exactly one event under module ci.
		long before = total("[" + module("ci") + "]");
		assertEquals(200, get("/api/v3/cis").statusCode());
		assertEquals(before + 1, total("[" + module("ci") + "]"));
	}

	@Test
	void exportIsMailedWithItsFileBehindTheLinkUntilItExpires() throws Exception
	{
		// Points outgoing mail at the GreenMail server so the export mail lands there.
		sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = 'OutgoingMail' AND PARAMETER = 'PORT'", String.valueOf(smtp.getSmtp().getPort()));
		record("t_export", "exported entry");
		long now = System.currentTimeMillis();
		// The range runs from a minute before now to a minute after, so the event just recorded
		// falls inside it.
		String export = "{\"export\": {\"format\": \"CSV\"}, \"list_info\": {\"search_criteria\": [{\"field\": \"display_time\", \"condition\": \"between\", \"values\": ["
			+ (now - 60000) + ", " + (now + 60000) + "]}, " + module("t_export") + "], \"fields_required\": [\"module\", \"name\"]}}";
		// The export runs in the background: the reply only says it has started, and the mail is
		// waited for for up to ten seconds.
		assertTrue(post(PATH, "action=export&" + input(export)).body().contains("has started"));
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		// Group 1 is the download path, fetched against this server's own port, and group 2 is the
		// file_id.
		Matcher link = Pattern.compile("href=\"http://localhost:\\d+(/servlet/AuditLogExportDownloadServlet\\?file_id=(\\d+))\"").matcher(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]));
		assertTrue(link.find());
		HttpResponse<String> file = get(link.group(1));
		// The CSV holds the two fields_required values, quoted, in the order asked for.
		assertTrue(file.body().contains("\"t_export\",\"exported entry\""), file.body());
		// An EXPIRYTIME of 1 lies long in the past, so the same link now answers 410.
		sql("UPDATE AuditLogExport SET EXPIRYTIME = 1 WHERE FILEID = ?", Long.valueOf(link.group(2)));
		assertEquals(410, get(link.group(1)).statusCode());
	}

	@Test
	void exportWaitsForTheRunningOneAndRefusesTooManyRows() throws Exception
	{
		String export = input("{\"export\": {}, \"list_info\": {\"search_criteria\": [{\"field\": \"display_time\", \"condition\": \"is\", \"value\": \"$(today)\"}]}}");
		// An export row for administrator with STATUSID 0 and no EXPORTTIME makes the next export
		// request answer that one is in progress.
		sql("INSERT INTO AuditLogExport (EXPORTEDBY, FILEID, STATUSID) SELECT USER_ID, -1, 0 FROM AaaLogin WHERE NAME = 'administrator'");
		try {
			assertTrue(post(PATH, "action=export&" + export).body().contains("in progress"));
		} finally {
			// Removes just that placeholder row, whatever the assertion did.
			sql("DELETE FROM AuditLogExport WHERE STATUSID = 0 AND EXPORTTIME IS NULL");
		}
		try {
			// With max_export_rows at 0 any export is too large; the cached AuditLogConfig rows
			// are dropped so the server rereads the new value.
			sql("UPDATE AuditLogConfig SET PARAM_VALUE = '0' WHERE PARAM_NAME = 'max_export_rows'");
			CacheUtil.removeEntriesOfTables(List.of("AuditLogConfig"));
			// The refused export is reported with response_status code 4001.
			assertEquals(4001, new JSONObject(post(PATH, "action=export&" + export).body()).getJSONObject("response_status").getInt("status_code"));
		} finally {
			// Restores the limit and drops the cache again so later tests see the restored value.
			sql("UPDATE AuditLogConfig SET PARAM_VALUE = '2500000' WHERE PARAM_NAME = 'max_export_rows'");
			CacheUtil.removeEntriesOfTables(List.of("AuditLogConfig"));
		}
	}
}
