/*
 * Exercises SCCMUtil against the test server's database. It covers adding, updating and deleting
 * an SCCM source with its schedule, building connection details from stored credentials, a scan
 * audit from start to end, and a single-use validation key. Each test first creates a source
 * through add and then reads the effects either through SCCMUtil's getters or with raw SQL via
 * value.
 */
package com.calvodex.servicedesk.asset.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.ServerTestBase;

class SCCMUtilTest extends ServerTestBase
{
	private static Object value(String query, Object... values) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/**
	 * Builds the settings JSON read by addSCCMSettings and updateSCCMSettings. siteId is sent as a
	 * string, so -1 becomes "-1", which getSCCMDetailsAsJSON later returns as siteid.
	 */
	private static JSONObject settings(String name, String credId, Object siteId)
	{
		return new JSONObject().put("name", name).put("description", "d").put("sccmHostName", "sccm.local").put("port", "1433")
			.put("dbName", "CM_DB").put("credId", credId).put("sccmStartDate", "2030-01-01 02:00").put("repeatFreq", "3").put("siteId", String.valueOf(siteId));
	}

	private static Long add(String name, String credId) throws Exception
	{
		// The returned DataObject is expected to hold the new SCCMConfigInfo row, with SCCMID read
		// as a Long. The tests expect an empty credId to give database authentication with no
		// password.
		return (Long) SCCMUtil.addSCCMSettings(settings(name, credId, -1)).getFirstValue("SCCMConfigInfo", "SCCMID");
	}

	@Test
	void sourceIsAddedUpdatedAndDeletedWithItsSchedule() throws Exception
	{
		Long sccmId = add("Main SCCM", "");
		Object scheduleId = SCCMUtil.getSCCMConfigurationsDO(sccmId).getFirstValue("SCCMConfigInfo", "SCHEDULE_ID");
		Row listed = SCCMUtil.getAllSCCMDO().getRow("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0));
		// A repeatFreq of 3 is expected to be stored as a TIME_PERIOD of 72, which is three times
		// 24.
		assertEquals(72L, listed.get("TIME_PERIOD"));
		assertEquals("2030-01-01 02:00", listed.get("START_DATE"));
		// Adding a source is expected to create its SCCMLastScanMap row as well.
		assertEquals(sccmId, value("SELECT SCCMID FROM SCCMLastScanMap WHERE SCCMID = ?", sccmId));

		sql("INSERT INTO SDOrganization (NAME) VALUES ('SCCM Branch')");
		Object branch = value("SELECT ORG_ID FROM SDOrganization WHERE NAME = 'SCCM Branch'");
		sql("INSERT INTO SiteDefinition (SITEID) VALUES (?)", branch);
		// An update takes the same settings plus sccmId. Changing siteId from -1 to the new branch
		// should write ASSOCIATEDTOSITE and a SystemLog message naming the new site.
		SCCMUtil.updateSCCMSettings(settings("Main SCCM", "", branch).put("sccmId", sccmId.toString()));
		DataObject updated = SCCMUtil.getSCCMConfigurationsDO(sccmId);
		assertEquals(branch, updated.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE"));
		// The schedule is found by the name SCCM<id>Schedule. Exactly one such row must remain
		// after the update, and it must be the one the config row points at.
		assertEquals(1L, value("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = ?", "SCCM" + sccmId + "Schedule"));
		assertEquals(updated.getFirstValue("SCCMConfigInfo", "SCHEDULE_ID"), value("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", "SCCM" + sccmId + "Schedule"));
		assertNotNull(value("SELECT LOGID FROM SystemLog WHERE MESSAGE LIKE ?", "%Site updated from - to SCCM Branch"));

		// A mapping row linked to the source through OtherApp_SCCMConfigMap is expected to be
		// removed along with the source and its schedule.
		sql("INSERT INTO Resources_OtherAppsMap DEFAULT VALUES");
		Object mapping = value("SELECT MAX(MAPPINGID) FROM Resources_OtherAppsMap");
		sql("INSERT INTO OtherApp_SCCMConfigMap (MAPPINGID, SCCMID) VALUES (?, ?)", mapping, sccmId);
		SCCMUtil.deleteSCCMConfiguration(sccmId);
		assertTrue(SCCMUtil.getSCCMConfigurationsDO(sccmId).isEmpty());
		assertNull(value("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", "SCCM" + sccmId + "Schedule"));
		assertNull(value("SELECT MAPPINGID FROM Resources_OtherAppsMap WHERE MAPPINGID = ?", mapping));
	}

	@Test
	void connectionDetailsDecodeTheStoredPassword() throws Exception
	{
		// The password is stored in the form Encoder.convertToNewBase produces, and
		// getSCCMConnectionDetails is expected to return the plain value. The linked
		// SCCMCredentials row supplies the domain and makes dbAuth false.
		sql("INSERT INTO PasswordInfo (DOMAINPASSWORD) VALUES (?)", com.adventnet.servicedesk.security.Encoder.convertToNewBase("s3cret"));
		sql("INSERT INTO Credentials (USERNAME, PASSWORDID) SELECT 'cmuser', MAX(PASSWORDID) FROM PasswordInfo");
		Object credId = value("SELECT MAX(CREDENTIALID) FROM Credentials");
		sql("INSERT INTO SCCMCredentials (CREDENTIALID, DOMAIN, AUTHMODE) VALUES (?, 'CORP', 'Windows')", credId);
		Properties withCredential = SCCMUtil.getSCCMConnectionDetails(add("Secured SCCM", credId.toString()));
		assertEquals("s3cret", withCredential.getProperty("password"));
		assertEquals("CORP", withCredential.getProperty("domain"));
		assertEquals("false", withCredential.getProperty("dbAuth"));
		Properties withoutCredential = SCCMUtil.getSCCMConnectionDetails(add("Open SCCM", ""));
		assertEquals("true", withoutCredential.getProperty("dbAuth"));
		assertNull(withoutCredential.getProperty("password"));
	}

	/**
	 * Builds the end-of-scan map for updateSCCMScanEndAudit. The counts are fixed, so the
	 * addedCount of 2 is the value NEWDEVICECOUNT is checked against.
	 */
	private static Map<String, Object> end(Long sccmId, String token, boolean status)
	{
		Map<String, Object> audit = new HashMap<>();
		audit.put("sccmId", sccmId);
		audit.put("auditToken", token);
		audit.put("endTime", new Timestamp(System.currentTimeMillis()));
		audit.put("scanStatus", status);
		audit.put("addedCount", 2);
		audit.put("deletedCount", 0);
		audit.put("totalScanned", 2);
		audit.put("totalSuccess", 2);
		return audit;
	}

	@Test
	void scanAuditIsStartedVerifiedAndEnded() throws Exception
	{
		Long sccmId = add("Audited SCCM", "");
		Map<String, Object> start = new HashMap<>();
		start.put("sccmId", sccmId);
		start.put("sccmName", "Audited SCCM");
		start.put("auditToken", "token-1");
		start.put("startTime", new Timestamp(System.currentTimeMillis()));
		// Starting a scan creates an SCCMScanAudit row and points SCCMLastScanMap at it. While the
		// scan runs, only the matching token passes verifyAuditUpdate.
		Long auditId = (Long) SCCMUtil.updateSCCMScanStartAudit(start).getFirstValue("SCCMScanAudit", "AUDITID");
		assertEquals(auditId, value("SELECT AUDITID FROM SCCMLastScanMap WHERE SCCMID = ?", sccmId));
		assertNotNull(SCCMUtil.getAllRunningScans().getRow("SCCMScanAudit", new Criteria(Column.getColumn("SCCMScanAudit", "AUDITID"), auditId, 0)));
		assertFalse(SCCMUtil.verifyAuditUpdate(sccmId, "wrong"));
		assertTrue(SCCMUtil.verifyAuditUpdate(sccmId, "token-1"));

		// Ending with the same token clears ISRUNNING and marks the source's first finished scan
		// as ISFIRSTSCAN. After that, the token no longer verifies.
		SCCMUtil.updateSCCMScanEndAudit(end(sccmId, "token-1", true));
		Row ended = SCCMUtil.getSCCMAuditRow("token-1", "AUDITTOKEN").getFirstRow("SCCMScanAudit");
		assertEquals(false, ended.get("ISRUNNING"));
		assertEquals(true, ended.get("ISFIRSTSCAN"));
		assertEquals(2, ended.get("NEWDEVICECOUNT"));
		assertTrue(SCCMUtil.hasHadASuccessfulScan(sccmId));
		assertFalse(SCCMUtil.verifyAuditUpdate(sccmId, "token-1"));

		// A second scan on the same source reuses the start map with a new token and is expected
		// not to be flagged as the first scan.
		start.put("auditToken", "token-2");
		SCCMUtil.updateSCCMScanStartAudit(start);
		SCCMUtil.updateSCCMScanEndAudit(end(sccmId, "token-2", true));
		assertEquals(false, SCCMUtil.getSCCMAuditRow("token-2", "AUDITTOKEN").getFirstValue("SCCMScanAudit", "ISFIRSTSCAN"));
	}

	@Test
	void validationKeyIsAcceptedOnce() throws Exception
	{
		Long sccmId = add("Tool SCCM", "");
		// The key authenticates only once. A repeated key or a null key yields null.
		String key = SCCMUtil.generateValidationKeyForSCCM(sccmId);
		assertNotNull(SCCMUtil.authenticateValidationKeyForSCCM(key));
		assertNull(SCCMUtil.authenticateValidationKeyForSCCM(key));
		assertNull(SCCMUtil.authenticateValidationKeyForSCCM(null));
		// getSCCMDetailsAsJSON returns values as strings, including the port and the -1 site id
		// that add sends.
		JSONObject details = SCCMUtil.getSCCMDetailsAsJSON(sccmId);
		assertEquals("1433", details.getString("port"));
		assertEquals("-1", details.getString("siteid"));
		assertEquals("true", details.getString("dbAuth"));
	}
}
