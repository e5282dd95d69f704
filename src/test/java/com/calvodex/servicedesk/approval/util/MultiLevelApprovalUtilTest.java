/*
 * Tests MultiLevelApprovalUtil against the database and a GreenMail SMTP server on a dynamic port.
 * Before each test a purchase order gets one approval level and one pending approval by a new
 * user. cleanUp removes these again by their names and custom id. The notification tests point the
 * outgoing mail port in GlobalConfig at GreenMail, call sendApprovalNotification and wait for the
 * mail. The other tests call the util's counting, lookup and delete methods directly, changing
 * rows with SQL between calls to see which answers are read fresh and which are cached.
 */
package com.calvodex.servicedesk.approval.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.purchase.handler.PurchaseApprovalHandler;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class MultiLevelApprovalUtilTest extends ServerTestBase
{
	/**
	 * dynamicPort picks a free port, which the notification tests read through
	 * getSmtp().getPort().
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());
	MultiLevelApprovalUtil mla;
	/**
	 * Ids of the rows made in levelWithAnApproval; carol is the approver's user id.
	 */
	long poId, levelId, approvalId, carol;

	/** A PO with one level whose approval, of the user Carol, has the status. */
	@BeforeEach
	void levelWithAnApproval() throws Exception
	{
		mla = MultiLevelApprovalUtil.getInstance();
		sql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('Carol')");
		carol = (Long) queryValue("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'Carol'");
		sql("INSERT INTO PurchaseOrder (PONAME, POCUSTOMID) VALUES ('Lamps', 'PO-M8')");
		poId = (Long) queryValue("SELECT PURCHASEORDERID FROM PurchaseOrder WHERE POCUSTOMID = 'PO-M8'");
		// The level and the approval both start with the util's pending status id.
		sql("INSERT INTO ApprovalLevel (NAME, LEVEL, STATUS_ID) VALUES ('Lamps level', 1, ?)", MultiLevelApprovalUtil.pending);
		levelId = (Long) queryValue("SELECT ID FROM ApprovalLevel WHERE NAME = 'Lamps level'");
		// This mapping row ties the level to the order; the level lookups below go through it.
		sql("INSERT INTO PurchaseOrder_ApprovalLevel (PURCHASEORDERID, LEVELID) VALUES (?, ?)", poId, levelId);
		sql("INSERT INTO ApprovalDetails (APPROVAL_LEVEL_ID, APPROVERID, STATUSID) VALUES (?, ?, ?)", levelId, carol, MultiLevelApprovalUtil.pending);
		approvalId = (Long) queryValue("SELECT APPROVALID FROM ApprovalDetails WHERE APPROVERID = ?", carol);
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		sql("DELETE FROM ApprovalLevel WHERE NAME = 'Lamps level'");
		sql("DELETE FROM PurchaseOrder WHERE POCUSTOMID = 'PO-M8'");
		sql("DELETE FROM AaaUser WHERE FIRST_NAME = 'Carol'");
		// Removes the notification rows that sendApprovalNotification records for the test
		// recipient.
		sql("DELETE FROM Notification WHERE TOADDRESS = 'carol@example.com'");
	}

	@Test
	void approvalNotificationIsQueuedAsAJobThatMailsIt() throws Exception
	{
		// Mail reaches GreenMail only because the configured outgoing port is changed here.
		sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = 'OutgoingMail' AND PARAMETER = 'PORT'", String.valueOf(smtp.getSmtp().getPort()));
		JSONObject notification = new JSONObject().put("title", "Approve 100% now").put("description", "<p>Lamps</p>").put("to", new JSONArray().put("carol@example.com"));
		// The mail arrives asynchronously, so the test waits up to 5 seconds for it.
		mla.sendApprovalNotification(new JSONObject().put("notification", notification), "purchase_order", poId, "purchase_order", poId, null, "approval");
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertEquals("Approve 100% now", smtp.getReceivedMessages()[0].getSubject());
		// Pauses briefly before reading the Notification row, which may be written after the mail.
		Thread.sleep(300);
		assertEquals("purchase_order", queryValue("SELECT MODULE FROM Notification WHERE TOADDRESS = 'carol@example.com'"));
	}

	@Test
	void eachModuleHasItsRegisteredClasses() throws Exception
	{
		assertSame(PurchaseApprovalHandler.getInstance(), mla.getMlaModuleHandler("purchase_order"));
		assertEquals("PurchaseRequest_ApprovalLevel", mla.getMlaModuleHandler("purchase_request").getModuleMappingTable());
		assertEquals("StageID", mla.getMlaModuleHandler("change").getStageColumn());
		// An unknown module gets the base MLAModuleValidator itself, not a subclass.
		assertSame(MLAModuleValidator.class, mla.getMlaModuleValidator("no_such_module").getClass());
	}

	@Test
	void approvedPercentCountsSentApprovalsOnly() throws Exception
	{
		JSONArray approvals = new JSONArray();
		// The approval still to be sent is not counted. Of the 3 sent, 2 are approved (66.67%) and
		// 1 is pending (33.33%).
		long[][] idAndStatus = {{1, MultiLevelApprovalUtil.to_be_sent}, {2, MultiLevelApprovalUtil.approved}, {3, MultiLevelApprovalUtil.approved}, {4, MultiLevelApprovalUtil.pending}};
		for (long[] approval : idAndStatus) {
			approvals.put(new JSONObject().put("id", approval[0]).put("deleted", false).put("status", new JSONObject().put("id", approval[1])));
		}
		assertEquals(66.67f, mla.getApprovedPercent(approvals, MultiLevelApprovalUtil.approved, 3L), 0.01f);
		assertEquals(33.33f, mla.getApprovedPercent(approvals, MultiLevelApprovalUtil.pending, 3L), 0.01f);
	}

	@Test
	void levelsInProcessAreReadThroughTheApprovalEntities() throws Exception
	{
		// While the level is pending it is the current level. Once it is approved,
		// isAllApprovalLevelApproved is true and getCurrentLevelIds returns null.
		assertEquals(List.of(levelId), mla.getCurrentLevelIdsAPI(poId, "purchase_order", null));
		assertEquals(1, mla.getApprovalLevelCount(poId, null, "purchase_order", null));
		assertFalse(mla.isAllApprovalLevelApproved("purchase_order", poId, null, "approval_level"));
		sql("UPDATE ApprovalLevel SET STATUS_ID = ? WHERE ID = ?", MultiLevelApprovalUtil.approved, levelId);
		assertTrue(mla.isAllApprovalLevelApproved("purchase_order", poId, null, "approval_level"));
		assertEquals(null, mla.getCurrentLevelIds(poId, "purchase_order", null));
	}

	@Test
	void pendingApprovalsOfAUserAreCountedByModuleAndCached() throws Exception
	{
		assertEquals(1, mla.getPendingApprovalsCountForUser(carol, "my_purchase_order_pending_approvals"));
		assertEquals(0, mla.getPendingApprovalsCountForUser(carol, "my_purchase_request_pending_approvals"));
		assertEquals(1, mla.getPendingApprovalsCountForUser(carol, "my_pending_approvals"));
		assertTrue(mla.isApprover("purchase_order", poId, carol));
		sql("UPDATE ApprovalDetails SET STATUSID = ? WHERE APPROVALID = ?", MultiLevelApprovalUtil.approved, approvalId);
		// The combined count is cached per user, so the status change shows only after
		// dropPendingApprovalsCountCacheForUser. A key not read before already gives 0.
		assertEquals(1, mla.getPendingApprovalsCountForUser(carol, "my_pending_approvals"), "kept until the cache is dropped");
		assertEquals(0, mla.getPendingApprovalsCountForUser(carol, "my_purchase_pending_approvals"));
		mla.dropPendingApprovalsCountCacheForUser(carol);
		assertEquals(0, mla.getPendingApprovalsCountForUser(carol, "my_pending_approvals"));
	}

	@Test
	void clarificationsAndRemindersOfALevelAreCountedAndDeleted() throws Exception
	{
		sql("INSERT INTO ApprovalClarification (APPROVALID, CONTENT) VALUES (?, 'Which lamps?')", approvalId);
		Object clarification = queryValue("SELECT COMMENTID FROM ApprovalClarification WHERE APPROVALID = ?", approvalId);
		sql("INSERT INTO ApprovalReminder (APPROVALID) VALUES (?)", approvalId);
		// Two reminders: one for the approval and one tied to the clarification.
		sql("INSERT INTO ApprovalReminder (APPROVALID, CLARIFICATIONID) VALUES (?, ?)", approvalId, clarification);
		assertEquals(1, mla.getClarificationsAndRepliesCountForLevel("purchase_order", poId, levelId, null));
		assertEquals(1, mla.getClarificationCountForLevel("purchase_order", poId, levelId, null));
		// getApprRemindersDO returns only the approval's own reminder, while
		// getApprANDClarifRemindersDO returns both.
		assertEquals(1, mla.getApprRemindersDO(new Long[] {approvalId}).size("ApprovalReminder"));
		assertEquals(2, mla.getApprANDClarifRemindersDO(new Long[] {approvalId}).size("ApprovalReminder"));
		mla.deleteReminder(approvalId);
		assertFalse(mla.getApprANDClarifRemindersDO(new Long[] {approvalId}).containsTable("ApprovalReminder"));
		// deleteApprovalClarifications takes level ids, and clears the clarifications under them.
		mla.deleteApprovalClarifications(new ArrayList<>(List.of(levelId)));
		assertEquals(0, mla.getClarificationsAndRepliesCountForLevel("purchase_order", poId, levelId, null));
	}

	@Test
	void repliesOfAClarificationAreCountedAndTheLatestIsCurrent() throws Exception
	{
		sql("INSERT INTO ApprovalClarification (APPROVALID, CONTENT) VALUES (?, 'Which lamps?')", approvalId);
		Long clarification = (Long) queryValue("SELECT COMMENTID FROM ApprovalClarification WHERE APPROVALID = ?", approvalId);
		String replies = "/api/v3/purchase_orders/" + poId + "/approval_levels/" + levelId + "/approvals/" + approvalId + "/clarifications/" + clarification + "/replies";
		for (String content : new String[] {"Desk lamps", "Ten of them"}) {
			// Replies are posted through the REST API, so they are stored the way the API stores
			// them.
			post(replies, "input_data=" + URLEncoder.encode(new JSONObject().put("approval_clarification", new JSONObject().put("content", content)).toString(), StandardCharsets.UTF_8));
		}
		APIRequest request = new APIRequest();
		// The util reads the level, the approval and the module from these transient values of the
		// request.
		Map.of("level_id", levelId, "approval_id", approvalId, "approval_module_id", poId, "approval_module", "purchase_order").forEach(request::setTransientValue);
		assertEquals(2, mla.getReplyCount(clarification, request));
		// The later reply, the second one posted, is the current one.
		assertEquals(queryValue("SELECT COMMENTID FROM ApprovalClarification WHERE CONTENT = 'Ten of them'"), mla.getCurrentReply(clarification, request));
		// Posting replies leaves the count of clarifications raised at 1.
		assertEquals(1, mla.getClarificationsRaised("purchase_order", poId, levelId, approvalId, request));
	}

	@Test
	void approvalNotificationCarriesTheOrdersAttachmentsItNames() throws Exception
	{
		sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = 'OutgoingMail' AND PARAMETER = 'PORT'", String.valueOf(smtp.getSmtp().getPort()));
		JSONArray attachments = new JSONArray();
		for (long id : new long[] {9001, 9002}) {
			// Writes HTML content to the path the util resolves for each id, then adds a row tying
			// the attachment to the order.
			Files.writeString(AttachmentAPIUtil.getInstance().getAttachmentFile(id).toPath(), "<p>Quote " + id + "</p>");
			sql("INSERT INTO PurchaseOrderAttachment (ATTACHMENTID, PURCHASEORDERID) VALUES (?, ?)", id, poId);
			attachments.put(new JSONObject().put("id", id));
		}
		JSONObject notification = new JSONObject().put("title", "Lamps quotes").put("description", "<p>Lamps</p>").put("to", new JSONArray().put("carol@example.com"));
		// The send checks the attachments within the current API request, as the code reads it.
		APIRequest request = new APIRequest();
		// reqPath points at this order's path.
		request.reqPath = "/purchase_orders/" + poId;
		// push and pop are not public, so reflection opens them. They are static, hence the null
		// receiver.
		Method push = APIContext.class.getDeclaredMethod("push", APIRequest.class), pop = APIContext.class.getDeclaredMethod("pop");
		push.setAccessible(true);
		pop.setAccessible(true);
		push.invoke(null, request);
		mla.sendApprovalNotification(new JSONObject().put("notification", notification).put("attachments", attachments), "purchase_order", poId, "purchase_order", poId, null, "approval");
		// Popped right after the send so that the request does not stay in the context.
		pop.invoke(null);
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		String mail = GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0]);
		// Each attachment is mailed under the name attachment-<id>.html.
		assertTrue(mail.contains("filename=attachment-9001.html") && mail.contains("filename=attachment-9002.html"), mail);
	}
}
