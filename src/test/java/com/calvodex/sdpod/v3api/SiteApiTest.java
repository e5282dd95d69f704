/*
 * Exercises site add, edit, list, delete and reactivation through /api/v3/sites, plus some
 * SiteUtil methods called directly, checking each result against the tables behind it. Every
 * record a test makes carries an S15 prefix or an s15.example address, so cleanUp can find and
 * delete them after each test. addSite builds the settings object that the API requires, with
 * holidays chosen by the caller. A GreenMail SMTP server on a free port receives the mails that a
 * blocked delete sends, once the outgoing mail port in GlobalConfig is pointed at it.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.CIApiTest.admin;
import static com.calvodex.sdpod.v3api.CIApiTest.api;
import static com.calvodex.sdpod.v3api.CIApiTest.count;
import static com.calvodex.sdpod.v3api.CIApiTest.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.calvodex.mdh.MDHSettings;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/** The site jobs through /api/v3/sites (SiteHandler, SiteUtil) and the rules they rest on. */
class SiteApiTest extends ServerTestBase
{
	/**
	 * Started and stopped by JUnit around the tests; its port is only known at run time.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@AfterEach
	void cleanUp() throws Exception
	{
		sql("DELETE FROM HelpDeskDetails WHERE NAME = 'S15 Desk'");
		sql("DELETE FROM Resources WHERE RESOURCENAME LIKE 'S15%'");
		sql("DELETE FROM AaaUser WHERE FIRST_NAME LIKE 'S15%'");
		sql("DELETE FROM DepartmentDefinition WHERE DEPTNAME LIKE 'S15%'");
		for (String table : new String[] {"HolidayDefinition", "SLADefinition", "QueueDefinition"}) {
			// These deletes must come before the SDOrganization delete, because they find the site
			// ids through the S15 organization names.
			sql("DELETE FROM " + table + " WHERE SITEID IN (SELECT ORG_ID FROM SDOrganization WHERE NAME LIKE 'S15%')");
		}
		sql("DELETE FROM SDOrganization WHERE NAME LIKE 'S15%'");
		sql("DELETE FROM AaaContactInfo WHERE EMAILID LIKE '%@s15.example'");
		sql("DELETE FROM AaaPostalAddress WHERE CITY LIKE 'S15%'");
		sql("DELETE FROM AdminAuditHistory WHERE ENTITY = 'site'");
		sql("DELETE FROM SystemLog WHERE MODULE = 'Site'");
		sql("DELETE FROM DynamicNotifications WHERE NOTIFY_TYPE = 'site-association'");
	}

	/** Adds a site: holidays as given (a mode, and a site it refers to), the rest referring to the default site but departments. */
	static long addSite(String name, String holidays, String more) throws Exception
	{
		// Technicians, groups and sla refer without naming a site, which leaves them referring to
		// the default site.
		String settings = "{\"holidays\":" + holidays + ",\"technicians\":{\"mode\":\"refer\"},\"groups\":{\"mode\":\"refer\"},\"departments\":{\"mode\":\"custom\"},\"sla\":{\"mode\":\"refer\"}}";
		// more is pasted after settings inside the site object, so it must be empty or start with
		// a comma.
		return api(201, "POST", "/sites", "{\"site\":{\"name\":\"" + name + "\",\"settings\":" + settings + more + "}}").getJSONObject("site").getLong("id");
	}

	static final String CUSTOM = "{\"mode\":\"custom\"}";

	@Test
	void addAndEditSites() throws Exception
	{
		long north = addSite("S15 North", CUSTOM, ",\"email_id\":\"north@s15.example\",\"city\":\"S15 Oslo\"");
		long south = addSite("S15 South", "{\"mode\":\"refer\"}", "");
		long base = SiteUtil.getInstance().getDefaultSiteId();
		// For a custom mode, the row with CONFIGID 2 refers to the site itself.
		assertEquals(north, count("SELECT REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITEID = ? AND CONFIGID = 2 AND SETTINGDETAIL = 'custom'", north));
		// A refer mode that names no site refers to the default site.
		assertEquals(base, count("SELECT REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITEID = ? AND CONFIGID = 2 AND SETTINGDETAIL = 'refer'", south));
		assertEquals("north@s15.example", queryValue("SELECT c.EMAILID FROM SDOrgContactInfo m JOIN AaaContactInfo c ON c.CONTACTINFO_ID = m.CONTACTINFO_ID WHERE m.ORG_ID = ?", north));
		assertEquals("S15 Oslo", queryValue("SELECT a.CITY FROM SDOrgPostalAddr m JOIN AaaPostalAddress a ON a.POSTALADDR_ID = m.POSTALADDR_ID WHERE m.ORG_ID = ?", north));

		// Holidays no longer custom: the site's own holidays go.
		sql("INSERT INTO HolidayDefinition (SITEID) VALUES (?)", north);
		// Refers the holidays to Base Site by name while renaming the site in the same PUT.
		JSONObject site = api(200, "PUT", "/sites/" + north, "{\"site\":{\"name\":\"S15 North East\",\"settings\":{\"holidays\":{\"mode\":\"refer\",\"site\":{\"name\":\"Base Site\"}}}}}")
			.getJSONObject("site");
		assertEquals("S15 North East", site.getString("name"));
		assertEquals("Base Site", site.getJSONObject("settings").getJSONObject("holidays").getJSONObject("site").getString("name"));
		// The holiday row inserted above for north has been removed.
		assertEquals(0, count("SELECT COUNT(*) FROM HolidayDefinition WHERE SITEID = ?", north));
	}

	@Test
	void deleteMovesWhatTheSiteHasFirst() throws Exception
	{
		long north = addSite("S15 North", CUSTOM, "");
		long south = addSite("S15 South", CUSTOM, "");
		sql("INSERT INTO Resources (RESOURCENAME, SITEID) VALUES ('S15-lap-1', ?), ('S15-lap-2', ?)", north, north);
		sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('S15 Sales', ?)", north);
		sql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('S15 Ann')");
		long ann = count("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'S15 Ann'");
		sql("INSERT INTO SDUser (USERID, FIRSTNAME, SITEID) VALUES (?, 'S15 Ann', ?)", ann, north);
		sql("INSERT INTO UserDepartment (USERID, DEPTID) SELECT ?, DEPTID FROM DepartmentDefinition WHERE DEPTNAME = 'S15 Sales'", ann);

		// Deleting a site that still has assets and users, without saying where they go, is
		// refused.
		JSONObject missing = failure(api(400, "DELETE", "/sites/" + north, null));
		assertEquals(4012, missing.getInt("status_code"));
		// The department is not listed, so it does not block the delete.
		assertEquals("[\"asset\",\"users\"]", missing.getJSONObject("details").getJSONArray("associated_entities").toString());

		// Assets are moved by site id and users by a site name given in lower case, so the name
		// lookup ignores case.
		JSONObject kept = api(200, "DELETE", "/sites/" + north, "{\"update_site_related_entities\":{\"move_asset_to\":{\"id\":" + south + "},\"move_user_to\":{\"name\":\"s15 south\"}}}")
			.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		// The department left behind still refers to the site: it is marked deleted, and the department goes.
		assertEquals(4005, kept.getInt("status_code"));
		assertEquals(Boolean.TRUE, queryValue("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = ?", north));
		assertEquals(0, count("SELECT COUNT(*) FROM DepartmentDefinition WHERE SITEID = ?", north));
		assertEquals(2, count("SELECT COUNT(*) FROM Resources WHERE SITEID = ?", south));
		assertEquals(south, count("SELECT SITEID FROM SDUser WHERE USERID = ?", ann));
		// The user now belongs to a department named S15 Sales in the south site.
		assertEquals(count("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = 'S15 Sales' AND SITEID = ?", south), count("SELECT DEPTID FROM UserDepartment WHERE USERID = ?", ann));
	}

	@Test
	void aUserAddedWithADepartmentKeepsItsNameInTheSiteMovedTo() throws Exception
	{
		long north = addSite("S15 North", CUSTOM, "");
		long south = addSite("S15 South", CUSTOM, "");
		long sales = api(201, "POST", "/departments", "{\"department\":{\"name\":\"S15 Sales\",\"site\":{\"id\":" + north + "}}}").getJSONObject("department").getLong("id");
		long ann = api(201, "POST", "/users", "{\"user\":{\"name\":\"S15 Ann\",\"department\":{\"id\":" + sales + "}}}").getJSONObject("user").getLong("id");
		api(200, "DELETE", "/sites/" + north, "{\"update_site_related_entities\":{\"move_user_to\":{\"id\":" + south + "}}}");
		// Unlike the previous test, the department and user are created through the API.
		JSONObject department = api(200, "GET", "/users/" + ann, null).getJSONObject("user").getJSONObject("department");
		assertEquals("S15 Sales", department.getString("name"));
		// The department the user now has lies in the site the users were moved to.
		assertEquals(south, count("SELECT SITEID FROM DepartmentDefinition WHERE DEPTID = ?", department.getLong("id")));
	}

	@Test
	void theListNamesTheSites() throws Exception
	{
		addSite("S15 North", CUSTOM, "");
		addSite("S15 South", CUSTOM, "");
		JSONArray sites = api(200, "GET", "/sites", null).getJSONArray("sites");
		// Sites are listed in the order they were added, so the two newest are the last two.
		assertEquals("S15 North", sites.getJSONObject(sites.length() - 2).getString("name"));
		assertEquals("S15 South", sites.getJSONObject(sites.length() - 1).getString("name"));
	}

	@Test
	void aSiteWithoutSettingsIsRefused() throws Exception
	{
		// settings is required when a site is added.
		JSONObject missing = failure(api(400, "POST", "/sites", "{\"site\":{\"name\":\"S15 Bare\"}}"));
		assertEquals(4012, missing.getInt("status_code"));
		assertEquals("settings", missing.getString("field"));
	}

	@Test
	void aNewSiteHasItsSettingsOnceInEachPortal() throws Exception
	{
		// A second helpdesk row makes two portals.
		sql("INSERT INTO HelpDeskDetails (NAME) VALUES ('S15 Desk')");
		long desk = count("SELECT ID FROM HelpDeskDetails WHERE NAME = 'S15 Desk'");
		long site = addSite("S15 East", CUSTOM, "");
		// Twelve rows in all, six for each portal, checked on the next two lines.
		assertEquals(12, count("SELECT COUNT(*) FROM SiteConfigSettings WHERE SITEID = ?", site));
		assertEquals(6, count("SELECT COUNT(*) FROM SiteConfigSettings WHERE SITEID = ? AND HELPDESKID = ?", site, desk));
		assertEquals(6, count("SELECT COUNT(*) FROM SiteConfigSettings WHERE SITEID = ? AND HELPDESKID = ?", site, MDHSettings.getInstance().getDefaultHelpdeskId()));
	}

	@Test
	void aSiteNothingRefersToIsDeletedForGood() throws Exception
	{
		long site = addSite("S15 Empty", CUSTOM, ",\"email_id\":\"empty@s15.example\"");
		api(200, "DELETE", "/sites/" + site, null);
		// With nothing referring to it, the site row is gone, not just marked deleted.
		assertNull(queryValue("SELECT SITEID FROM SiteDefinition WHERE SITEID = ?", site));
		assertEquals(0, count("SELECT COUNT(*) FROM AaaContactInfo WHERE EMAILID = 'empty@s15.example'"));
		// The delete is audited with the site name as the previous value.
		assertEquals("S15 Empty", queryValue("SELECT d.PREV_VALUE FROM AdminAuditHistory h JOIN AdminAuditHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.ENTITYID = ? AND h.OPERATION = 'delete'", site));
	}

	@Test
	void configurationsReferredToMoveToAValidSite() throws Exception
	{
		long a = addSite("S15 A", CUSTOM, "");
		long b = addSite("S15 B", "{\"mode\":\"refer\",\"site\":{\"id\":" + a + "}}", "");
		// b refers to a for its holidays, so deleting a alone is refused, and the details name b
		// under holidays.
		JSONObject missing = failure(api(400, "DELETE", "/sites/" + a, null)).getJSONObject("details");
		assertEquals(b, missing.getJSONObject("configurations_being_referred_by_other_sites").getJSONArray("holidays").getJSONObject(0).getLong("id"));
		// A site that itself refers for its holidays cannot be referred to.
		String move = "{\"update_site_referring_configurations\":[{\"refer_referring_holidays_from\":%s}]}";
		assertEquals(4001, failure(api(400, "DELETE", "/sites/" + a, String.format(move, "{\"id\":" + b + "}"))).getInt("status_code"));
		// Naming Base Site as the new target lets the delete go through.
		api(200, "DELETE", "/sites/" + a, String.format(move, "{\"name\":\"Base Site\"}"));
		assertNull(queryValue("SELECT SITEID FROM SiteDefinition WHERE SITEID = ?", a));
		// b's holidays now refer to the default site, which shows that Base Site is the default
		// site.
		assertEquals(SiteUtil.getInstance().getDefaultSiteId().longValue(), count("SELECT REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITEID = ? AND CONFIGID = 2", b));
	}

	@Test
	void entriesForSeveralSitesAllNameTheirSiteOrNone() throws Exception
	{
		// One entry names site 7 and the other names no site; mixing the two forms for several
		// sites is refused with 4001.
		JSONObject input = new JSONObject("{\"update_site_referring_configurations\":[{\"id\":7,\"refer_referring_holidays_from\":{\"id\":1}},{\"refer_referring_holidays_from\":{\"id\":1}}]}");
		SDPAPIException e = assertThrows(SDPAPIException.class, () -> SiteUtil.getInstance().validateAndModifyInputToEntityMovementHashMap(input, new Long[] {7L, 8L}));
		assertEquals(4001, e.getErrorCode());
	}

	@Test
	void reactivateADeletedSite() throws Exception
	{
		long site = addSite("S15 Old", CUSTOM, "");
		// Marks the site deleted behind the API's back, so the PUT below has to bring it back.
		sql("UPDATE SiteDefinition SET ISDELETED = TRUE WHERE SITEID = ?", site);
		JSONObject json = api(200, "PUT", "/sites/" + site, "{\"site\":{\"city\":\"S15 Bergen\"}}").getJSONObject("site");
		assertFalse(json.getBoolean("deleted"));
		// After reactivation, holidays answer refer although the site was added with custom
		// holidays, while departments stay custom.
		assertEquals("refer", json.getJSONObject("settings").getJSONObject("holidays").getString("mode"));
		assertEquals("custom", json.getJSONObject("settings").getJSONObject("departments").getString("mode"));
	}

	@Test
	void aDeletedSiteLosesItsOwnConfiguration() throws Exception
	{
		long site = addSite("S15 Own", CUSTOM, "");
		sql("INSERT INTO SLADefinition (SITEID) VALUES (?)", site);
		sql("INSERT INTO QueueDefinition (QUEUENAME, SITEID) VALUES ('S15 Desk group', ?)", site);
		sql("INSERT INTO WFGroup (ID) VALUES (DEFAULT)");
		// MAX(ID) picks the group just inserted; the same holds for the action below.
		long group = count("SELECT MAX(ID) FROM WFGroup");
		sql("INSERT INTO WFRule (GROUPID) VALUES (?)", group);
		sql("INSERT INTO WFAction (ACTIONID) VALUES (DEFAULT)");
		long action = count("SELECT MAX(ACTIONID) FROM WFAction");
		sql("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID) SELECT RULEID, ? FROM WFRule WHERE GROUPID = ?", action, group);
		// The workflow group becomes the site's own by being mapped to it.
		sql("INSERT INTO WFRuleSiteToGroupMapping (SITEID, GROUPID) VALUES (?, ?)", site, group);

		api(200, "DELETE", "/sites/" + site, null);
		// The site is only marked deleted, but its SLA, queue, workflow group and action are
		// removed.
		assertEquals(Boolean.TRUE, queryValue("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = ?", site));
		assertEquals(0, count("SELECT COUNT(*) FROM SLADefinition WHERE SITEID = ?", site));
		assertEquals(0, count("SELECT COUNT(*) FROM QueueDefinition WHERE SITEID = ?", site));
		assertEquals(0, count("SELECT COUNT(*) FROM WFGroup WHERE ID = ?", group));
		assertEquals(0, count("SELECT COUNT(*) FROM WFAction WHERE ACTIONID = ?", action));
	}

	@Test
	void siteLookups() throws Exception
	{
		SiteUtil util = SiteUtil.getInstance();
		long site = addSite("S15 West", "{\"mode\":\"refer\"}", "");
		long base = util.getDefaultSiteId();
		// A lookup by name ignores case.
		assertEquals(site, util.validateAndGetSiteIdForAPI(new JSONObject().put("name", "s15 west"), null, admin(), "Assets"));
		// An id with no site behind it gives null rather than an error.
		assertNull(util.validateAndGetSiteIdForAPI(new JSONObject().put("id", site + 1000), null, admin(), "Assets"));
		assertEquals("S15 West", util.getTrimmedSiteForAPI(site, false).getString("name"));
		assertEquals(true, util.getSitesForConfig(2, "refer", base).contains(site));
		// The refer model is keyed by the site id as a string and gives the site referred to.
		assertEquals(base, util.getSiteReferModel().getLong(String.valueOf(site)));
		// A technician left with no site is mapped to the default one.
		sql("DELETE FROM UserSiteMapping WHERE USERID = ?", admin());
		util.addRowToUserSiteMapping();
		assertEquals(base, count("SELECT SITEID FROM UserSiteMapping WHERE USERID = ?", admin()));
	}

	@Test
	void aRequesterMayNameOnlyTheOwnSite() throws Exception
	{
		long own = addSite("S15 Home", CUSTOM, "");
		sql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('S15 Req')");
		long requester = count("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'S15 Req'");
		sql("INSERT INTO SDUser (USERID, FIRSTNAME, SITEID) VALUES (?, 'S15 Req', ?)", requester, own);
		// For the SDP_REQUEST module a requester gets back the own site, and any other site, such
		// as Base Site below, gives null.
		assertEquals(own, SiteUtil.getInstance().validateAndGetSiteIdForAPI(new JSONObject().put("id", own), null, requester, "SDP_REQUEST"));
		assertNull(SiteUtil.getInstance().validateAndGetSiteIdForAPI(new JSONObject().put("name", "Base Site"), null, requester, "SDP_REQUEST"));
	}

	@Test
	void aDeleteOtherPortalsBlockIsMailedToTheirAdmins() throws Exception
	{
		// Points the outgoing mail port at the GreenMail server, so the mails sent by the delete
		// land there.
		sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = 'OutgoingMail' AND PARAMETER = 'PORT'", String.valueOf(smtp.getSmtp().getPort()));
		// The resource added to this site makes the delete one that is blocked.
		long site = addSite("S15 Used", CUSTOM, "");
		sql("INSERT INTO Resources (RESOURCENAME, SITEID) VALUES ('S15-pc', ?)", site);
		sql("INSERT INTO AaaContactInfo (EMAILID) VALUES ('admin@s15.example')");
		sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) SELECT ?, CONTACTINFO_ID FROM AaaContactInfo WHERE EMAILID = 'admin@s15.example'", admin());
		// An organization administrator of a setup with two portals.
		sql("INSERT INTO HelpDeskDetails (NAME) VALUES ('S15 Desk')");
		sql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('S15 Olga')");
		long olga = count("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'S15 Olga'");
		sql("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, 's15olga')", olga);
		sql("INSERT INTO AaaAccount (LOGIN_ID) SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", olga);
		sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r WHERE l.USER_ID = ? AND r.NAME = 'SDOrgAdmin'", olga);
		sql("INSERT INTO TechnicianKey (USERID, TECHNICIAN_KEY) VALUES (?, 's15-key')", olga);

		// Sent as the organization administrator through the technician key set up above, instead
		// of through the api helper.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url("/api/v3/sites/" + site))).header("authtoken", "s15-key").DELETE().build();
		JSONObject kept = new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body())
			.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		// The delete answers 4005 and only marks the site deleted.
		assertEquals(4005, kept.getInt("status_code"));
		assertEquals(Boolean.TRUE, queryValue("SELECT ISDELETED FROM SiteDefinition WHERE SITEID = ?", site));
		// Two association rows and two mails are expected for the blocked delete.
		assertEquals(2, count("SELECT COUNT(*) FROM SiteAssociation WHERE ASSOCIATED_SITEID = ?", site));
		assertEquals(2, smtp.getReceivedMessages().length);
		assertEquals("Unable to delete S15 Used since its being used inside the portal", smtp.getReceivedMessages()[0].getSubject());
	}
}
