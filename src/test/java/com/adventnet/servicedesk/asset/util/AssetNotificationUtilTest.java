/*
 * Checks the asset notification mails end to end: each test seeds rows, runs a scheduled task or
 * calls AssetNotificationUtil directly, and reads what arrived at a GreenMail SMTP server. Before
 * each test the outgoing mail port is pointed at that server and a Notebook type with one product
 * is created. cleanUp deletes everything prefixed N13, along with the loans, audit tokens and
 * replenishments, and resets the notification windows and frequencies the tests change. The
 * helpers return database ids for users, for assets expiring at noon a given number of days ahead,
 * for loans and for audited workstations, and mailTo gathers the mail sent to one address.
 */
package com.adventnet.servicedesk.asset.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.task.AssetExpiryNotificationTask;
import com.adventnet.servicedesk.asset.task.LoanExpiryNotificationTask;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.taskengine.TaskScheduler;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class AssetNotificationUtilTest extends ServerTestBase
{
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long DAY = 86_400_000L;

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@BeforeEach
	void mailServerAndProduct() throws Exception
	{
		// The port is passed as a string, matching the text value this setting holds.
		sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = 'OutgoingMail' AND PARAMETER = 'PORT'", String.valueOf(smtp.getSmtp().getPort()));
		sql("INSERT INTO ComponentType (COMPONENTTYPENAME) VALUES ('Notebook')");
		// The product takes its type id from the type inserted just before it, looked up by name,
		// so the type insert must come first.
		sql("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT 'ThinkPad', COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = 'Notebook'");
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		sql("DELETE FROM Resources WHERE RESOURCENAME LIKE 'N13-%'");
		sql("DELETE FROM ComponentDefinition WHERE COMPONENTNAME = 'ThinkPad'");
		sql("DELETE FROM ComponentType WHERE COMPONENTTYPENAME = 'Notebook'");
		sql("DELETE FROM AaaUser WHERE FIRST_NAME LIKE 'N13%'");
		sql("DELETE FROM SDOrganization WHERE NAME = 'N13 Site'");
		sql("DELETE FROM NotificationTemplateFields WHERE TABLENAME = 'N13_Fields'");
		sql("DELETE FROM ColumnAliases WHERE TABLENAME = 'N13_Fields'");
		sql("DELETE FROM AaaContactInfo WHERE EMAILID LIKE '%@n13.example'");
		sql("DELETE FROM Notification");
		sql("DELETE FROM AssetLoan");
		sql("DELETE FROM DynamicNotifications WHERE MODULE = 'Loan'");
		sql("DELETE FROM AuditTokens");
		sql("DELETE FROM SoftwareList WHERE SOFTWARENAME LIKE 'N13%'");
		sql("DELETE FROM AssetReplenishments");
		// Tests set mail lists and frequencies on several notification types, so these are cleared
		// for all types first.
		sql("UPDATE NotificationContent SET EMAILIDS = NULL, FREQUENCY = NULL");
		// Loan reminders go back to 2 days before and 7 days after the due date, the window the
		// periodic loan test relies on.
		sql("UPDATE NotificationContent SET ESCALATEBEFORE = 2, ESCALATEAFTER = 7 WHERE NOTIFICATIONTYPE = 'LoanExpiryNotification'");
		// Drops the helpdesk id that stockReplenishmentIsMailedAndMarked puts on this thread, so
		// it cannot leak into a later test.
		MDHThreadLocal.remove();
		// Asset reminders go back to 7 days before expiry, with no window after expiry and no
		// repeats.
		sql("UPDATE NotificationContent SET ESCALATEBEFORE = 7, ESCALATEAFTER = NULL, FREQUENCY = NULL WHERE NOTIFICATIONTYPE LIKE 'Notify_Asset%'");
	}

	/** A user of the default helpdesk with that mail address; its id. */
	static long user(String name, String mail) throws Exception
	{
		sql("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", name);
		// The id is read back by first name, so each user in a test needs a name no other row has.
		long id = (Long) queryValue("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", name);
		sql("INSERT INTO SDUser (USERID, FIRSTNAME) VALUES (?, ?)", id, name);
		sql("INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", mail);
		// Links the user to the contact row found by its address, so addresses must be unique as
		// well.
		sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) SELECT ?, CONTACTINFO_ID FROM AaaContactInfo WHERE EMAILID = ?", id, mail);
		// Ties the user to the helpdesk flagged ISDEFAULT.
		sql("INSERT INTO PortalUsers (USERID, HELPDESKID) SELECT ?, ID FROM HelpDeskDetails WHERE ISDEFAULT", id);
		return id;
	}

	/** A workstation of the base site expiring at noon that many days from today, owned by the user (when given); its id. */
	static long asset(String name, long expiresInDays, Long ownerId) throws Exception
	{
		// Noon of the target day in the system zone: run at 09:00 with 3 days, the expiry is 3
		// days and 3 hours away and still falls on that calendar date.
		long noon = java.time.LocalDate.now().plusDays(expiresInDays).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
		// Selecting from the three tables at once picks one entity row, one product row and the
		// default site. If any of them is missing, nothing is inserted, and unboxing the null id
		// below throws.
		sql("INSERT INTO Resources (RESOURCENAME, ENTITY_ID, COMPONENTID, SITEID, EXPIRYDATE) SELECT ?, e.ENTITY_ID, c.COMPONENTID, s.SITEID, ? "
			+ "FROM EntityDefinition e, ComponentDefinition c, SiteDefinition s WHERE e.NAME = 'asset_workstation' AND c.COMPONENTNAME = 'ThinkPad' AND s.ISDEFAULTSITE",
			name, noon);
		long id = (Long) queryValue("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ?", name);
		// Without an owner the asset gets no ResourceOwner row.
		if (ownerId != null) {
			sql("INSERT INTO ResourceOwner (RESOURCEID, USERID) VALUES (?, ?)", id, ownerId);
		}
		return id;
	}

	static String mailTo(String address) throws Exception
	{
		// Keeps the messages that have a recipient whose text contains the address, and joins each
		// one's subject and body with newlines. With no match the result is empty.
		return Arrays.stream(smtp.getReceivedMessages()).filter(m -> {
			try {
				return Arrays.stream(m.getAllRecipients()).anyMatch(a -> a.toString().contains(address));
			} catch (Exception e) {
				// The mail API throws checked exceptions, which a stream lambda cannot pass on, so
				// they are wrapped.
				throw new IllegalStateException(e);
			}
		}).map(m -> {
			try {
				return m.getSubject() + "\n" + new String(m.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).reduce("", (a, b) -> a + b + "\n");
	}

	@Test
	void dailyTaskRemindsOfExpiringAssetsOnce() throws Exception
	{
		long jane = user("N13Jane", "jane@n13.example");
		// Both expiry dates, 3 and 5 days away, fall inside the 7-day window cleanUp restores;
		// only the first asset has an owner to remind.
		asset("N13-LAP-1", 3, jane);
		asset("N13-LAP-2", 5, null);
		assertTrue(TaskScheduler.getInstance().run(AssetExpiryNotificationTask.class.getName()));
		String admin = mailTo("administrator@localhost");
		// The administrator's mail must list both assets and the product name.
		assertTrue(admin.contains("N13-LAP-1") && admin.contains("N13-LAP-2") && admin.contains("ThinkPad"), admin);
		assertTrue(mailTo("jane@n13.example").contains("N13-LAP-1 expiry reminder"));
		int sent = smtp.getReceivedMessages().length;
		// Each reminded asset is flagged in AssetNotificationsStatus, including the one without an
		// owner.
		assertEquals(Boolean.TRUE, queryValue("SELECT ASSETEXPIRYNOTIFICATIONSTATUS FROM AssetNotificationsStatus s JOIN Resources r ON r.RESOURCEID = s.RESOURCEID WHERE r.RESOURCENAME = 'N13-LAP-2'"));
		// A second run on the same day must find every asset flagged and send nothing, so the
		// message count stays the same.
		TaskScheduler.getInstance().run(AssetExpiryNotificationTask.class.getName());
		assertEquals(sent, smtp.getReceivedMessages().length);
	}

	/** The response to adding the workstation (name, ThinkPad, base site, expiring in three days) through the API, with the product or without. */
	static JSONObject addWorkstation(String name, boolean withProduct) throws Exception
	{
		JSONObject asset = new JSONObject().put("name", name).put("site", new JSONObject().put("name", "Base Site"))
			.put("expiry_date", new JSONObject().put("value", System.currentTimeMillis() + 3 * DAY)).put("product", withProduct ? new JSONObject().put("name", "ThinkPad") : null);
		String input = new JSONObject().put("asset_workstation", asset).toString();
		return new JSONObject(post("/api/v3/asset_workstations", "input_data=" + java.net.URLEncoder.encode(input, java.nio.charset.StandardCharsets.UTF_8)).body());
	}

	@Test
	void anAssetAddedThroughTheApiIsReminded() throws Exception
	{
		// 2000 is the status code of a successful add.
		assertEquals(2000, addWorkstation("N13-API-1", true).getJSONObject("response_status").getInt("status_code"));
		assertTrue(TaskScheduler.getInstance().run(AssetExpiryNotificationTask.class.getName()));
		assertTrue(mailTo("administrator@localhost").contains("N13-API-1"));
	}

	@Test
	void anAssetWithoutAProductIsRefused() throws Exception
	{
		JSONObject status = addWorkstation("N13-API-2", false).getJSONObject("response_status");
		// A workstation without a product is refused with the message code 4012.
		assertEquals(4012, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}

	@Test
	void anAssetAddedWithAUserIsOwnedByHim() throws Exception
	{
		long jane = user("N13Jane", "jane@n13.example");
		String input = new JSONObject().put("asset_workstation", new JSONObject().put("name", "N13-API-3").put("product", new JSONObject().put("name", "ThinkPad"))
			.put("user", new JSONObject().put("id", jane))).toString();
		JSONObject added = new JSONObject(post("/api/v3/asset_workstations", "input_data=" + java.net.URLEncoder.encode(input, java.nio.charset.StandardCharsets.UTF_8)).body());
		// The response must show the owner set from the user id in the request.
		assertEquals(jane, added.getJSONObject("asset_workstation").getJSONObject("user").getLong("id"), added.toString());
	}

	/** A loan (custom id 13) of the asset to the user, made by the administrator, due that many days from now; its id. */
	static long loan(long assetId, long userId, long dueInDays) throws Exception
	{
		// Custom loan id 13 is the number the mail texts and the DynamicNotifications check
		// expect.
		return loan(13, assetId, userId, dueInDays);
	}

	static long loan(long customId, long assetId, long userId, long dueInDays) throws Exception
	{
		long now = System.currentTimeMillis();
		// The administrator, found by login name, creates the loan. It started 10 days ago, and
		// both its end and its extended date lie dueInDays days ahead, so a negative count makes
		// it overdue: -1 means it was due a day ago.
		sql("INSERT INTO AssetLoan (CUSTOMLOANID, LOANEDTO, CREATEDBY, STARTTIME, ENDTIME, EXTENDEDTO) SELECT ?, ?, USER_ID, ?, ?, ? FROM AaaLogin WHERE NAME = 'administrator'",
			customId, userId, now - 10 * DAY, now + dueInDays * DAY, now + dueInDays * DAY);
		// The loan is read back by custom id, so each loan in a test needs its own custom id.
		long loanId = (Long) queryValue("SELECT LOANID FROM AssetLoan WHERE CUSTOMLOANID = ?", customId);
		// LoanedAssets ties the asset to the loan for the same period.
		sql("INSERT INTO LoanedAssets (LOANID, RESOURCEID, STARTTIME, ENDTIME) VALUES (?, ?, ?, ?)", loanId, assetId, now - 10 * DAY, now + dueInDays * DAY);
		return loanId;
	}

	@Test
	void dailyTaskRemindsOfOverdueLoanOnce() throws Exception
	{
		long jane = user("N13Jane", "jane@n13.example");
		// The asset's own expiry is 100 days away, so only the loan, due a day ago, can cause
		// mail.
		long loanId = loan(asset("N13-LAP-3", 100, null), jane, -1);
		assertTrue(TaskScheduler.getInstance().run(LoanExpiryNotificationTask.class.getName()));
		String mail = mailTo("jane@n13.example");
		assertTrue(mail.contains("Loan 13 of N13Jane is due") && mail.contains("N13-LAP-3"), mail);
		// The loan is flagged as escalated, and a DynamicNotifications row carries its custom id.
		assertEquals(Boolean.TRUE, queryValue("SELECT ISESCALATED FROM AssetLoan WHERE LOANID = ?", loanId));
		assertEquals(13L, queryValue("SELECT CUSTOMID FROM DynamicNotifications WHERE MODULEID = ?", loanId));
		int sent = smtp.getReceivedMessages().length;
		// Run again, the task must not add any messages.
		TaskScheduler.getInstance().run(LoanExpiryNotificationTask.class.getName());
		assertEquals(sent, smtp.getReceivedMessages().length);
	}

	@Test
	void periodicLoanRemindersComeOnTheFrequencyDaysBeforeAndAfterTheDueDate() throws Exception
	{
		// Every 3 days within 2 days before and 7 days after the due date gives reminders 2 days
		// before and 1, 4 and 7 days after. So the loans due in 2 days and due 7 days ago are
		// mailed, the loan due tomorrow is off the schedule, and the loan 8 days overdue is past
		// the window.
		sql("UPDATE NotificationContent SET FREQUENCY = 3 WHERE NOTIFICATIONTYPE = 'LoanExpiryNotification'");
		long jane = user("N13Jane", "jane@n13.example");
		loan(21, asset("N13-L21", 100, null), jane, 2);
		loan(22, asset("N13-L22", 100, null), jane, 1);
		loan(23, asset("N13-L23", 100, null), jane, -7);
		loan(24, asset("N13-L24", 100, null), jane, -8);
		AssetNotificationUtil.getInstance().checkAndSendLoanExpiryNotification();
		String mail = mailTo("jane@n13.example");
		// The trailing spaces keep one loan number from matching inside a longer one.
		assertTrue(mail.contains("Loan 21 ") && mail.contains("Loan 23 ") && !mail.contains("Loan 22 ") && !mail.contains("Loan 24 "), mail);
	}

	@Test
	void loanNoticesAreQueuedAndMailed() throws Exception
	{
		long jane = user("N13Jane", "jane@n13.example");
		long loanId = loan(asset("N13-LAP-4", 100, null), jane, 5);
		JSONObject search = new JSONObject().put("field", "asset_loan.id").put("condition", "=").put("values", new JSONArray().put(loanId));
		// The loaned assets are fetched through the loan utility by searching on the loan id, then
		// attached to the loan's GET JSON.
		JSONArray loaned = AssetLoanUtil.getInstance().getLoanedAssets(search, new JSONObject().put("row_count", 100)).getJSONArray("loaned_assets");
		JSONObject loanJSON = SDPAPIUtil.getJSONObjectForEntity("asset_loan", loanId, EntityOperation.GET, null, null, true, null).put("loaned_assets", loaned);
		AssetNotificationUtil util = AssetNotificationUtil.getInstance();
		util.notifyNewLoanInfo(loanJSON);
		util.notifyExtendLoanInfo(loanJSON);
		util.notifyAssetLoanExtendInfo(loaned);
		util.notifyReturnAssets(loaned);
		// The four notices are awaited for up to 10 seconds, so they may be sent in the
		// background.
		assertTrue(smtp.waitForIncomingEmail(10_000, 4));
		String mail = mailTo("jane@n13.example");
		assertTrue(mail.contains("Assets loaned to N13Jane (loan 13)") && mail.contains("N13-LAP-4"), mail);
		assertTrue(mail.contains("Loan 13 extended to") && mail.contains("Loaned assets returned (loan 13)"), mail);
		// Polls for up to 5 seconds (50 × 100 ms) until the four Notification rows for this
		// address exist, since they may be stored after the mails arrive.
		for (int i = 0; i < 50 && !Long.valueOf(4).equals(queryValue("SELECT COUNT(*) FROM Notification WHERE TOADDRESS = 'jane@n13.example'")); i++) {
			Thread.sleep(100);
		}
		assertEquals(4L, queryValue("SELECT COUNT(*) FROM Notification WHERE TOADDRESS = 'jane@n13.example'"));
	}

	@Test
	void ownerNoticesGoToTheOwnerAndTheTechnicians() throws Exception
	{
		long jane = user("N13Jane", "jane@n13.example");
		long lap = asset("N13-LAP-5", 100, jane);
		// Marks the asset as acknowledged by its owner, the status the administrator's mail must
		// show.
		sql("INSERT INTO AssetAcknowledgement (RESOURCEID, OWNEDBY, STATUS) VALUES (?, ?, 'Acknowledged')", lap, jane);
		AssetNotificationUtil util = AssetNotificationUtil.getInstance();
		util.notifyAssignOwnerInfo(new Long[] {lap}, jane);
		util.notifyDeAssignOwnerInfo(lap, jane);
		util.notifyPendingAcknowledgementReminder(new Long[] {lap}, jane, template("AcknowledgementPendingReminder"));
		util.notifyAcknowledgementReceived(new Long[] {lap}, jane, AssetNotificationUtil.RECEIVED_ACKNOWLEDGEMENT);
		// Five mails are awaited from the four calls; the administrator's copy carries the
		// acknowledgement.
		assertTrue(smtp.waitForIncomingEmail(10_000, 5));
		String mail = mailTo("jane@n13.example");
		assertTrue(mail.contains("Assets assigned to N13Jane") && mail.contains("Asset no longer assigned to N13Jane"), mail);
		assertTrue(mail.contains("Reminder: acknowledge your assets") && mail.contains("N13Jane acknowledged assets"), mail);
		assertTrue(mailTo("administrator@localhost").contains("Acknowledged"), mailTo("administrator@localhost"));
	}

	/** The notification type's template with its selected fields, as the reminder's caller reads it. */
	static com.adventnet.persistence.DataObject template(String type) throws Exception
	{
		// Joins the content to its template, and the template to its fields, by their id columns.
		// It selects the content and field columns for the one type, which gives the DataObject
		// the reminder call takes.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		query.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[] {"NOTIFICATIONCONTENTID"}, new String[] {"NOTIFICATIONCONTENTID"}, 1));
		query.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, 1));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		query.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	/** A workstation scanned by audit A-13 where it found the software installed; the workstation's id. */
	static long audited(String software, String type) throws Exception
	{
		// The workstation has a fixed name, so only one audited workstation fits in a test.
		long ws = asset("N13-WS-1", 100, null);
		sql("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, 'N13-WS-1')", ws);
		sql("INSERT INTO AuditTokens (AUDITTOKEN) VALUES ('A-13')");
		// ScanToken ties the workstation to audit A-13, and SwInfoHistory records the software
		// against both.
		sql("INSERT INTO ScanToken (RESOURCEID, AUDITTOKENID) SELECT ?, TOKENID FROM AuditTokens WHERE AUDITTOKEN = 'A-13'", ws);
		sql("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) SELECT ?, SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = ?", software, type);
		sql("INSERT INTO SwInfoHistory (WORKSTATIONID, SOFTWAREID, OPERATION, AUDITTOKENID) SELECT ?, s.SOFTWAREID, 1, t.TOKENID FROM SoftwareList s, AuditTokens t "
			+ "WHERE s.SOFTWARENAME = ? AND t.AUDITTOKEN = 'A-13'", ws, software);
		return ws;
	}

	@Test
	void auditReportIsMailedAsPdfAndProhibitedSoftwareReported() throws Exception
	{
		audited("N13Torrent", "Prohibited");
		AssetNotificationUtil util = AssetNotificationUtil.getInstance();
		// Sends two mails in order: the audit report, then the alert listing the prohibited
		// software found on that audit's workstations.
		util.notifyAuditChanges("A-13");
		util.notifyProhibitedSoftware(util.fetchResourceIdsByAuditToken("A-13"));
		assertEquals(2, smtp.getReceivedMessages().length);
		String report = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
		// The report must carry a PDF attachment, recognised by its content type and by the
		// encoded start of the file.
		assertTrue(report.contains("application/pdf") && report.contains("JVBERi0"), report);
		String alert = GreenMailUtil.getBody(smtp.getReceivedMessages()[1]);
		assertTrue(alert.contains("N13Torrent") && alert.contains("1.N13-WS-1"), alert);
		// An audit token with nothing recorded still gets a mail saying no changes were found.
		util.notifyAuditChanges("A-14");
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[2]).contains("No changes identified"));
		// The agent-based schedule variant sends its own report mail, the fourth one received.
		util.notifyAuditChangesforUEMSched("A-13");
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[3]).contains("UEM agent-based schedule scan are attached as pdf"));
	}

	@Test
	void underLicensedManagedSoftwareIsReported() throws Exception
	{
		long ws = audited("N13Office", "Managed");
		sql("INSERT INTO SWComplianceDetails (SOFTWAREID, SWCOMPLIANCETYPEID) SELECT s.SOFTWAREID, c.SWCOMPLIANCETYPEID FROM SoftwareList s, SWComplianceType c "
			+ "WHERE s.SOFTWARENAME = 'N13Office' AND c.COMPLIANCETYPE = 'Under Licensed'");
		// Passes a mutable list holding the workstation with the under-licensed Managed software.
		// The mail counts the installation and numbers the workstation.
		AssetNotificationUtil.getInstance().notifyUnderCompliantSoftware(new ArrayList<>(List.of(ws)));
		String mail = mailTo("administrator@localhost");
		assertTrue(mail.contains("Under Compliant Software") && mail.contains("1 N13Office") && mail.contains("1. N13-WS-1"), mail);
	}

	@Test
	void stockReplenishmentIsMailedAndMarked() throws Exception
	{
		// The replenishment mail reads the helpdesk from this thread, so the default helpdesk is
		// set here and removed in cleanUp.
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		long site = (Long) queryValue("SELECT SITEID FROM SiteDefinition WHERE ISDEFAULTSITE");
		sql("INSERT INTO AssetReplenishments (SITEID) VALUES (?)", site);
		Object repId = queryValue("SELECT ASSETREPLENISHMENTID FROM AssetReplenishments");
		HashMap<Long, String> cells = new HashMap<>();
		// Table cells for one stock line, keyed by the helpdesk id; the lines go in a list under
		// the site id.
		cells.put(MDHThreadLocal.getHelpdesk(), "<td>Notebook</td><td>ThinkPad</td><td>5</td><td>2</td>");
		HashMap<Long, ArrayList<HashMap<Long, String>>> info = new HashMap<>();
		info.put(site, new ArrayList<>(List.of(cells)));
		// The id array names the AssetReplenishments rows to flag as sent.
		AssetNotificationUtil.getInstance().sendReplenishmentNotifications(info, new Object[] {repId});
		String mail = mailTo("administrator@localhost");
		assertTrue(mail.contains("Stock below its threshold") && mail.contains("ThinkPad") && mail.contains("Base Site"), mail);
		assertEquals(Boolean.TRUE, queryValue("SELECT ISNOTIFICATIONSENT FROM AssetReplenishments"));
	}

	@Test
	void integrationScanFailuresAreMailed() throws Exception
	{
		AssetNotificationUtil.getInstance().notifySccmScheduleFailure("N13-SCCM");
		AssetNotificationUtil.getInstance().notifySolarwindsScheduleFailure("The Solarwinds server refused the login.");
		String mail = mailTo("administrator@localhost");
		assertTrue(mail.contains("SCCM Scan failed for the SCCM configuration: N13-SCCM") && mail.contains("refused the login"), mail);
	}

	@Test
	void onlyAssetsInsideTheReminderWindowAreListed() throws Exception
	{
		// With 7 days before expiry and no window after it, only the asset 3 days away is listed.
		// The asset 10 days away is too far off, and the one 2 days ago has already expired.
		asset("N13-IN", 3, null);
		asset("N13-LATER", 10, null);
		asset("N13-PAST", -2, null);
		AssetNotificationUtil.getInstance().checkAndSendNotification(AssetNotificationUtil.ASSET_EXPIRY_NOTIFICATION, false);
		String mail = mailTo("administrator@localhost");
		assertTrue(mail.contains("N13-IN") && !mail.contains("N13-LATER") && !mail.contains("N13-PAST"), mail);
		// A 3-day window after expiry brings in the asset that expired 2 days ago, along with its
		// age. N13-IN, listed by the first run, must not be listed again.
		sql("UPDATE NotificationContent SET ESCALATEAFTER = 3 WHERE NOTIFICATIONTYPE = 'Notify_Asset_Expiry'");
		// Emptying the mailbox keeps the first run's mail out of the second check.
		smtp.purgeEmailFromAllMailboxes();
		AssetNotificationUtil.getInstance().checkAndSendNotification(AssetNotificationUtil.ASSET_EXPIRY_NOTIFICATION, false);
		mail = mailTo("administrator@localhost");
		assertTrue(mail.contains("N13-PAST") && mail.contains("Expired 2 days ago") && !mail.contains("N13-IN"), mail);
	}

	@Test
	void periodicRemindersComeEveryFrequencyDaysAndRepeat() throws Exception
	{
		// Every 2 days from 7 days before expiry gives reminders 7, 5, 3 and 1 days ahead. So the
		// assets 7 and 5 days away are listed and the one 6 days away is not.
		sql("UPDATE NotificationContent SET FREQUENCY = 2 WHERE NOTIFICATIONTYPE = 'Notify_Asset_Expiry'");
		asset("N13-D7", 7, null);
		asset("N13-D6", 6, null);
		asset("N13-D5", 5, null);
		AssetNotificationUtil.getInstance().checkAndSendNotification(AssetNotificationUtil.ASSET_EXPIRY_NOTIFICATION, false);
		String mail = mailTo("administrator@localhost");
		assertTrue(mail.contains("N13-D7") && mail.contains("N13-D5") && !mail.contains("N13-D6"), mail);
		// A second run on the same day is checked through the total count of received messages.
		AssetNotificationUtil.getInstance().checkAndSendNotification(AssetNotificationUtil.ASSET_EXPIRY_NOTIFICATION, false);
		assertEquals(2, smtp.getReceivedMessages().length);
	}

	@Test
	void siteRestrictedTechniciansGetOnlyTheirSitesAssets() throws Exception
	{
		// A new site whose ORG_ID also becomes its SiteDefinition id.
		sql("INSERT INTO SDOrganization (NAME) VALUES ('N13 Site')");
		long site = (Long) queryValue("SELECT ORG_ID FROM SDOrganization WHERE NAME = 'N13 Site'");
		sql("INSERT INTO SiteDefinition (SITEID) VALUES (?)", site);
		long tom = user("N13Tom", "tom@n13.example");
		sql("UPDATE SDUser SET SITEID = ? WHERE USERID = ?", site, tom);
		sql("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, 'n13tom')", tom);
		sql("INSERT INTO AaaAccount (LOGIN_ID) SELECT LOGIN_ID FROM AaaLogin WHERE NAME = 'n13tom'");
		// The Restrict site access role limits this technician to the site set in the technician's
		// SDUser row.
		sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r "
			+ "WHERE l.NAME = 'n13tom' AND r.NAME = 'Restrict site access'");
		// An EscalateToN row under the expiry notification's ESCALATETOID adds the technician to
		// the recipients of asset expiry mail.
		sql("INSERT INTO EscalateToN (ESCALATETOID, USERID) SELECT ESCALATETOID, ? FROM NotificationContent WHERE NOTIFICATIONTYPE = 'Notify_Asset_Expiry'", tom);
		asset("N13-HERE", 2, null);
		// The second asset is moved to the new site. Both assets expire in 2 days, inside the
		// 7-day window.
		sql("UPDATE Resources SET SITEID = ? WHERE RESOURCEID = ?", site, asset("N13-THERE", 2, null));
		AssetNotificationUtil.getInstance().checkAndSendNotification(AssetNotificationUtil.ASSET_EXPIRY_NOTIFICATION, false);
		String mail = mailTo("tom@n13.example");
		// The restricted technician sees only the asset of that technician's site, while the
		// administrator sees both.
		assertTrue(mail.contains("N13-THERE") && !mail.contains("N13-HERE"), mail);
		mail = mailTo("administrator@localhost");
		assertTrue(mail.contains("N13-THERE") && mail.contains("N13-HERE"), mail);
	}

	@Test
	void templateFieldsFollowAdditionalFieldsAndSettingsAreRead() throws Exception
	{
		Object template = queryValue("SELECT t.TEMPLATEID FROM NotificationTemplate t JOIN NotificationContent n ON n.NOTIFICATIONCONTENTID = t.NOTIFICATIONCONTENTID "
			+ "WHERE n.NOTIFICATIONTYPE = 'AssignOwnerNotification'");
		// Three template fields on the assign-owner template, all under the N13_Fields table.
		sql("INSERT INTO NotificationTemplateFields (TEMPLATEID, FIELDNAME, COLUMNNAME, DISPLAYNAME, TABLENAME) VALUES (?, 'cost', 'UDF_CHAR1', 'Cost', 'N13_Fields'), "
			+ "(?, 'note', 'UDF_CHAR2', 'Note', 'N13_Fields'), (?, 'old', 'UDF_CHAR3', 'Old', 'N13_Fields')", template, template, template);
		// Aliases exist for UDF_CHAR1 and UDF_CHAR2 only.
		sql("INSERT INTO ColumnAliases (ALIASNAME, API_NAME, FIELD_TYPE, TABLENAME, COLUMNNAME) VALUES ('Cost Centre', 'udf_cost', 'Single Line', 'N13_Fields', 'UDF_CHAR1'), "
			+ "('Note', 'udf_note', 'Multi Line', 'N13_Fields', 'UDF_CHAR2')");
		AssetNotificationUtil util = AssetNotificationUtil.getInstance();
		// After this call, UDF_CHAR1's display name follows its alias, Cost Centre, and it is the
		// only one of the three rows left.
		util.updateUdfFields("N13_Fields", new ArrayList<>(List.of("UDF_CHAR3")));
		assertEquals("Cost Centre", queryValue("SELECT DISPLAYNAME FROM NotificationTemplateFields WHERE TABLENAME = 'N13_Fields' AND COLUMNNAME = 'UDF_CHAR1'"));
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM NotificationTemplateFields WHERE TABLENAME = 'N13_Fields'"));

		String type = AssetNotificationUtil.ASSET_WARRANTY_EXPIRY_NOTIFICATION;
		// Two mail addresses stored comma-separated, and a repeat every 3 days.
		sql("UPDATE NotificationContent SET EMAILIDS = 'a@n13.example,b@n13.example', FREQUENCY = 3 WHERE NOTIFICATIONTYPE = ?", type);
		// The addresses are read back joined by a comma and a space.
		assertEquals("a@n13.example, b@n13.example", util.getSelectedEmailIDsForNotificationType(type));
		// 7 is the before window that cleanUp restores for asset types. 3 is the frequency just
		// set, which makes this type periodic, while asset expiry, with a null frequency, is not.
		assertEquals(7L, util.getExpiryDaysForNotificationType(type, AssetNotificationUtil.NOTIFY_BEFORE));
		assertEquals(3L, util.getExpiryDaysForNotificationType(type, AssetNotificationUtil.NOTIFY_FREQUENCY));
		assertTrue(util.isNotifyPeriodically(type));
		assertFalse(util.isNotifyPeriodically(AssetNotificationUtil.ASSET_EXPIRY_NOTIFICATION));
		// The administrator is listed first: by name among the selected technicians, and by
		// address in the recipient list.
		assertEquals("administrator", util.getSelectedTechniciansForNotificationType(type).getJSONObject(0).getString("name"));
		JSONObject recipients = util.getSelectedTechniciansListForNotificationType(type);
		assertEquals("administrator@localhost", recipients.getJSONArray("technicianList").getJSONObject(0).getString("emailId"));
	}
}
