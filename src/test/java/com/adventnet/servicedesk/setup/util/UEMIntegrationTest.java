/*
 * Exercises the integration with an endpoint-management server by running a local HttpServer whose
 * handlers come from UEMServerStandIn. It then drives the application both through its REST API
 * and by calling DCCommonUtil, UEMProductsHandler and a scheduled task directly. The one-time hook
 * saves working settings first. Every test reads the results back from the database through value
 * and setting, or from the server's recorded state through uem.state(). All tests share that saved
 * integration, so a test that breaks it restores it before returning, as the menu and API-key
 * tests do.
 */
package com.adventnet.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.TaskScheduler;
import com.calvodex.sdpod.v3api.integrations.UEMProductsHandler;
import com.calvodex.servicedesk.asset.task.UEMTechnicianSyncTask;
import com.calvodex.standin.UEMServerStandIn;
import com.sun.net.httpserver.HttpServer;

/** The endpoint-management integration against its stand-in server: set-up through the API, sites, users, devices and the role sync. */
class UEMIntegrationTest extends ServerTestBase
{
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static HttpServer server;
	private static UEMServerStandIn uem;
	/**
	 * Set once in the hook and read by every test; uemUrl is the address the integration is saved
	 * with and the value later compared against what the application stores.
	 */
	private static String uemUrl;

	@BeforeAll
	static void integrate() throws Exception
	{
		// Only the construction's side effects matter here: the instance is dropped at once, and a
		// static hook has no test instance of its own.
		new UEMIntegrationTest();
		// Port 0 lets the system pick a free port and backlog 0 takes the system default, so
		// uemUrl must be read back from the bound address after start.
		server = HttpServer.create(new InetSocketAddress(0), 0);
		uem = UEMServerStandIn.register(server);
		server.start();
		uemUrl = "http://localhost:" + server.getAddress().getPort();
		// Every test depends on this first save succeeding, since it is what writes the settings
		// and configures the remote side.
		assertEquals(200, save(uemUrl, UEMServerStandIn.API_KEY, "Endpoint Central").statusCode());
	}

	@AfterAll
	static void stop()
	{
		server.stop(0);
	}

	/** Saves the UEM Products integration's settings through the API. */
	private static HttpResponse<String> save(String url, String key, String product) throws Exception
	{
		// The URL, API key, product name and truststore flag go in as name/value pairs; only the
		// key carries is_encrypted set to true.
		JSONArray variables = new JSONArray().put(variable("url", url)).put(variable("accesstoken", key).put("is_encrypted", true))
			.put(variable("uemProduct", product)).put(variable("is_custom_truststore", "false"));
		String body = new JSONObject().put("integration", new JSONObject().put("variables", variables)).toString();
		// The url argument is only what gets stored in the settings; the request itself goes to
		// this application's own API, at the integration's service id, which is looked up by name
		// on each call.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url("/api/v3/integrations/" + value("SELECT SERVICEID FROM Services WHERE NAME = 'UEM Products'"))))
			.header("authtoken", apiKey).header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(body)).build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static JSONObject variable(String name, String value)
	{
		return new JSONObject().put("name", name).put("value", value);
	}

	private static Object value(String query, Object... values) throws Exception
	{
		// Parameters are bound by position starting at 1. The result is the first column of the
		// first row, or null when the query finds nothing, which several tests assert on.
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static Object setting(String category, String parameter) throws Exception
	{
		return value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", category, parameter);
	}

	/** A request of a settings page: attributes kept, English locale. */
	private static HttpServletRequest request(Map<String, Object> attributes)
	{
		// A dynamic proxy backs getAttribute and setAttribute with the caller's map, so a test can
		// read what the code under test stored on the request. Every other method returns null,
		// and one with a primitive return type makes the proxy throw NullPointerException.
		return (HttpServletRequest) Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
		case "getAttribute" -> attributes.get(args[0]);
		case "setAttribute" -> attributes.put((String) args[0], args[1]);
		case "getLocale" -> Locale.ENGLISH;
		default -> null;
		});
	}

	private static ClassLoader getClassLoader()
	{
		return UEMIntegrationTest.class.getClassLoader();
	}

	private static Object user(String name) throws Exception
	{
		// The new user's id is taken as the largest USER_ID, which holds only while nothing else
		// inserts users at the same time; the login and account rows then hang off that id.
		sql("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", name);
		Object id = value("SELECT MAX(USER_ID) FROM AaaUser");
		sql("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-')", id, name);
		sql("INSERT INTO AaaAccount (LOGIN_ID) SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", id);
		return id;
	}

	private static void grant(Object userId, String role) throws Exception
	{
		// Joins the user's account to the role chosen by name; if no role has that name the insert
		// adds no row and raises no error.
		sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r"
			+ " WHERE l.USER_ID = ? AND r.NAME = ?", userId, role);
	}

	private static JSONObject uemUser(String name)
	{
		// Scans the server's recorded users by userName and returns null when none matches, which
		// is how a deletion on the server is checked.
		for (Object user : uem.state().getJSONArray("users")) {
			if (((JSONObject) user).getString("userName").equals(name)) {
				return (JSONObject) user;
			}
		}
		return null;
	}

	@Test
	void savedIntegrationIsSetUpOnBothServers() throws Exception
	{
		// Right after the hook's save, no menu may be disabled and the chosen product and licence
		// details are stored. The remote side must have been told this server's name, and the
		// second service must have the same URL copied into its settings.
		assertEquals(0L, value("SELECT COUNT(*) FROM MenuAction WHERE ISENABLED = FALSE"));
		assertEquals("Endpoint Central", setting("DCParams", "UEM_PRODUCT"));
		assertEquals("true", setting("DESKTOPCENTRAL", "DC_COMPATABLE_BUILD"));
		assertEquals("Enterprise", setting("DESKTOPCENTRAL", "DC_LICENSE"));
		assertEquals("localhost", uem.state().getJSONObject("sdpConfiguration").getString("serverName"));
		assertEquals(uemUrl, value("SELECT v.VARIABLEVALUE FROM GlobalVariable v JOIN Services s ON s.SERVICEID = v.GROUPID WHERE s.NAME = 'Mobile Device Manager Plus' AND v.VARIABLEKEY = 'url'"));
		assertEquals("true", setting("MOBILEDEVICEMANAGERPLUS", "IS_DC_MDMP_SAME"));
	}

	@Test
	void connectionTestRefusesWithTheFailuresKey() throws Exception
	{
		int closedPort;
		// Binding port 0 and closing the socket yields a port that was just free, so the save
		// below finds nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		HttpResponse<String> down = save("http://localhost:" + closedPort, UEMServerStandIn.API_KEY, "Endpoint Central");
		assertEquals(400, down.statusCode());
		assertTrue(down.body().contains("Endpoint Central is not running or cannot be reached"), down.body());
		// Each failure gives its own message: an unreachable server, a wrong key, and a product
		// name the server does not match, the last returned as an untranslated message key.
		assertTrue(save(uemUrl, "wrong-key", "Endpoint Central").body().contains("The API key is not valid for Endpoint Central"));
		assertTrue(save(uemUrl, UEMServerStandIn.API_KEY, "Remote Access Plus").body().contains("api.associatedapplications.update.prodname.failure"));
		// None of the failed saves replaced the stored URL, which still points at the working
		// server.
		assertEquals(uemUrl, DCCommonUtil.getInstance().getDCAppURL());
	}

	@Test
	void otherProductsDisableTheMenusTheyLackAndHistoryNamesTheField() throws Exception
	{
		// Switching product directly disables the inventory menu but keeps the tools menu. The
		// UPDATE below re-enables all menus so the first test's count of disabled menus holds in
		// any test order.
		UEMProductsHandler.getInstance().updateUEMProduct("Remote Access Plus");
		assertEquals(false, value("SELECT ISENABLED FROM MenuAction WHERE INTERNAL_NAME = 'dc_inventory'"));
		assertEquals(true, value("SELECT ISENABLED FROM MenuAction WHERE INTERNAL_NAME = 'dc_tools'"));
		sql("UPDATE MenuAction SET ISENABLED = TRUE");
		// A history diff naming the uem_product field comes back with a display_name added to that
		// field.
		JSONObject history = new JSONObject().put("diff", new JSONArray().put(new JSONObject().put("field", new JSONObject().put("name", "uem_product"))));
		assertEquals("Product Name", UEMProductsHandler.getInstance().modifyHistory(history).getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("display_name"));
	}

	@Test
	void buildCompatibilityFollowsTheBuildRanges() throws Exception
	{
		DCCommonUtil util = DCCommonUtil.getInstance();
		// Each put changes meta in place, so every call keeps the product code and edition and
		// only the build number differs.
		JSONObject meta = new JSONObject().put("productCode", "DCEE").put("productEdition", "Professional");
		assertFalse(util.checkDCBuildCompatability(meta.put("buildNumber", "110000000")));
		// A failed check also stores false as the compatibility setting, and a passing one stores
		// the edition it was given as the licence.
		assertEquals("false", setting("DESKTOPCENTRAL", "DC_COMPATABLE_BUILD"));
		assertTrue(util.checkDCBuildCompatability(meta.put("buildNumber", "100500000")));
		assertEquals("Professional", setting("DESKTOPCENTRAL", "DC_LICENSE"));
		assertFalse(util.checkDCBuildCompatability(meta.put("buildNumber", "112230300")));
		// Without product code and edition the check fails for this build number too.
		assertFalse(util.checkDCBuildCompatability(new JSONObject().put("buildNumber", "114260000")));
		// The no-argument overload passes, and afterwards the licence reads Enterprise again, as
		// it did after the hook's save.
		assertTrue(util.checkDCBuildCompatability());
		assertEquals("Enterprise", util.getDCLicense());
	}

	@Test
	void sitesArePushedAsRemoteOffices() throws Exception
	{
		sql("INSERT INTO SDOrganization (NAME) VALUES ('UEM Branch')");
		// A SiteDefinition row keyed by the organisation's id is what makes the organisation count
		// as a site.
		sql("INSERT INTO SiteDefinition (SITEID) SELECT ORG_ID FROM SDOrganization WHERE NAME = 'UEM Branch'");
		DCCommonUtil util = DCCommonUtil.getInstance();
		assertTrue(util.syncronizeAllSitestoDC(null));
		JSONArray offices = uem.state().getJSONArray("remoteOffices");
		assertTrue(offices.toList().containsAll(java.util.List.of("Base Site", "UEM Branch")), offices.toString());
		// Renaming pushes the new name in place of the old one and a single-site sync adds one
		// more; the final assertion checks both arrived and the old name is gone.
		assertTrue(util.updateSitesToDC("UEM Branch East", "UEM Branch", null));
		assertTrue(util.syncronizeSiteToDC("UEM Annex", null));
		offices = uem.state().getJSONArray("remoteOffices");
		assertTrue(offices.toList().containsAll(java.util.List.of("UEM Branch East", "UEM Annex")) && !offices.toList().contains("UEM Branch"), offices.toString());
	}

	@Test
	void settingsPagesGetTheIntegrationStateAndPushTheRemoteDesktopPrompt() throws Exception
	{
		sql("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('corp')");
		sql("INSERT INTO Resources (RESOURCENAME) VALUES ('ws-uem')");
		Object ws = value("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = 'ws-uem'");
		// MAX(DOMAINID) picks the domain just inserted, tying the workstation to domain corp so it
		// matches the computer registered on the server by name and domain.
		sql("INSERT INTO SystemInfo (WORKSTATIONID, DOMAINID) SELECT ?, MAX(DOMAINID) FROM DomainInfo", ws);
		uem.addComputer(new JSONObject().put("id", 7).put("name", "ws-uem").put("domainName", "corp"));
		DCCommonUtil util = DCCommonUtil.getInstance();
		Map<String, Object> attributes = new HashMap<>();
		util.updateRdsPromptSettingsToDC(request(attributes), null, true, ws.toString());
		assertTrue(uem.state().getJSONArray("computers").toList().stream().anyMatch(c -> ((Map<?, ?>) c).get("name").equals("ws-uem") && Boolean.TRUE.equals(((Map<?, ?>) c).get("rdsPrompt"))));
		// The attributes differ in type: isServerRunning is a Boolean while isAPIvalid is the
		// string true, and assertEquals tells them apart.
		assertEquals(Boolean.TRUE, attributes.get("isServerRunning"));
		assertEquals("true", attributes.get("isAPIvalid"));
		assertNotNull(attributes.get("authTicket"));
		assertTrue(util.isDCSeverAndPluginEnabled() && util.showUsersOnRemotecontrol());

		// The stored key is overwritten with a plain, unencrypted wrong value so that validation
		// fails. The finally block saves the good key again, so later tests see a working
		// integration even if an assertion here fails.
		sql("UPDATE GlobalVariable SET VARIABLEVALUE = 'wrong', IS_ENCRYPTED = FALSE WHERE VARIABLEKEY = 'accesstoken' AND GROUPID = (SELECT SERVICEID FROM Services WHERE NAME = 'UEM Products')");
		try {
			attributes.clear();
			assertFalse(util.validateAPIKey(request(attributes), null));
			assertEquals("false", attributes.get("isAPIvalid"));
		} finally {
			assertEquals(200, save(uemUrl, UEMServerStandIn.API_KEY, "Endpoint Central").statusCode());
		}
	}

	@Test
	void excludedDevicesAreDeletedFromTheServer() throws Exception
	{
		uem.addComputer(new JSONObject().put("id", 101).put("name", "pc-101").put("domainName", "corp"));
		// pc-101 exists on the server and pc-103 does not, so the two rows show how each outcome
		// is recorded.
		sql("INSERT INTO TEMPEXCLUDEDEVICELIST (UEMRESOURCEID, DEVICENAME) VALUES (101, 'pc-101'), (103, 'pc-103')");
		DCCommonUtil.getInstance().deleteFromUEM(null);
		// The temporary list is emptied either way, but only the device the server knew gets an
		// ExcludeDevice row with its time and an audit entry.
		assertEquals(0L, value("SELECT COUNT(*) FROM TEMPEXCLUDEDEVICELIST"));
		assertNotNull(value("SELECT EXCLUDEDTIME FROM ExcludeDevice WHERE DEVICENAME = 'pc-101'"));
		assertNull(value("SELECT EXCLUDEID FROM ExcludeDevice WHERE DEVICENAME = 'pc-103'"));
		assertEquals("pc-101", value("SELECT d.CURRENT_VALUE FROM AdminAuditHistory h JOIN AdminAuditHistoryDiff d ON d.HISTORYID = h.HISTORYID"
			+ " WHERE h.ENTITY = 'scan_settings_excludeip' AND d.COLUMNNAME = 'DEVICENAME'"));
	}

	@Test
	void scheduledSyncAlignsTheRolesAndPurgesOldLogs() throws Exception
	{
		// Both local users hold the same role. On the server, uem-remote is hidden with one
		// integration role, uem-open is visible with other module roles, and uem-gone is hidden
		// with no local user behind it.
		Object remote = user("uem-remote");
		grant(remote, "AERemoteControl");
		Object open = user("uem-open");
		grant(open, "AERemoteControl");
		uem.addUser(new JSONObject().put("userName", "uem-remote").put("domainName", "local").put("hidden", true)
			.put("roles", new JSONObject().put("Integration", new JSONArray().put("Integ_Asset"))));
		uem.addUser(new JSONObject().put("userName", "uem-gone").put("domainName", "local").put("hidden", true));
		uem.addUser(new JSONObject().put("userName", "uem-open").put("domainName", "local")
			.put("roles", new JSONObject().put("SOM", new JSONArray().put("SOM_Read")).put("Inventory", new JSONArray().put("Inventory_Write"))));
		File logs = new File(SDDataManager.getInstance().getRootDir() + "logs", "UEM logs");
		logs.mkdirs();
		File old = new File(logs, "Jan_1_2020_10_0_0_uem_1_logs_1.zip");
		// The fresh file's name uses the same timestamp pattern as the old one but with the
		// current time; Locale.US keeps the month abbreviation in English like the old name.
		File fresh = new File(logs, new SimpleDateFormat("MMM_d_yyyy_H_m_s", Locale.US).format(new Date()) + "_uem_1_logs_2.zip");
		assertTrue(old.createNewFile() && fresh.createNewFile());

		// The task is started by class name and must report success before any of its effects are
		// checked.
		assertTrue(TaskScheduler.getInstance().run(UEMTechnicianSyncTask.class.getName()));

		// For the hidden user that holds the local role, the sync puts Integ_RMC ahead of the
		// existing Integ_Asset. It also deletes the hidden server user that has no local
		// counterpart.
		assertEquals(new JSONArray().put("Integ_RMC").put("Integ_Asset").toString(), uemUser("uem-remote").getJSONObject("roles").getJSONArray("Integration").toString());
		assertNull(uemUser("uem-gone"));
		// uem-open is flagged as a discrepancy and gains the DCAdmin role locally with a history
		// entry. One notification goes to it and another to the administrator login, each with its
		// own type and module id.
		assertEquals(true, value("SELECT ISDISCREPANCY FROM SDPDCTechRoleMapping WHERE USERID = ?", open));
		assertEquals(false, value("SELECT ISDISCREPANCY FROM SDPDCTechRoleMapping WHERE USERID = ?", remote));
		assertEquals(1L, value("SELECT COUNT(*) FROM SDAuthorizedRole s JOIN AaaRole r ON r.ROLE_ID = s.ROLE_ID JOIN AaaAccount a ON a.ACCOUNT_ID = s.ACCOUNT_ID"
			+ " JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE r.NAME = 'DCAdmin' AND l.USER_ID = ?", open));
		// VALUE is quoted because it is a reserved word in SQL.
		assertEquals("DCAdmin", value("SELECT d.\"VALUE\" FROM UserDeptHistory h JOIN UserDeptHistoryDetails d ON d.HISTORYID = h.HISTORYID WHERE h.USERID = ?", open));
		String notified = "SELECT COUNT(*) FROM DynamicNotifications n JOIN UserNotifications u ON u.DYNAMICNOTIFICATIONID = n.DYNAMICNOTIFICATIONID"
			+ " WHERE n.NOTIFY_TYPE = ? AND n.MODULEID = ? AND u.USERID = ?";
		assertEquals(1L, value(notified, "technician-role-discrepancy", 2, open));
		assertEquals(1L, value(notified, "admin-role-discrepancy", 1, value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'")));
		// Only the log file with the long-past timestamp is purged.
		assertFalse(old.exists());
		assertTrue(fresh.exists());

		// Removing the integration clears every discrepancy flag the sync set.
		DCCommonUtil.getInstance().handleRemoveIntegration();
		assertEquals(0L, value("SELECT COUNT(*) FROM SDPDCTechRoleMapping WHERE ISDISCREPANCY = TRUE"));
	}
}
