/*
 * Drives PurchaseApproval.do end to end on the test server, with a GreenMail SMTP server catching
 * its mail. Before each test an open purchase order PO-A8 owned by the administrator is inserted
 * for a vendor that has a mail address. The tests add approval levels through the v3 REST API and
 * post form actions through act. They then check the status read back from the database, the JSON
 * reply's forward and attributes, and the mails received. After each test, rows are deleted by the
 * fixed names the setup used, so those names must stay unique to this class.
 */
package com.calvodex.servicedesk.purchase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class PurchaseApprovalActionTest extends ServerTestBase
{
	/**
	 * A dynamic port lets the SMTP server start on any free port; purchaseOrder() writes that port
	 * into the OutgoingMail configuration so the server's mail reaches it.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());
	long admin;
	long poId;

	@BeforeEach
	void purchaseOrder() throws Exception
	{
		// Runs first so every mail a test triggers goes to this SMTP server; the configuration
		// holds the port as text.
		sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = 'OutgoingMail' AND PARAMETER = 'PORT'", String.valueOf(smtp.getSmtp().getPort()));
		admin = (Long) queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
		sql("INSERT INTO VendorDefinition (NAME, EMAIL_ID) VALUES ('Approval Vendor', 'sales@vendor.example')");
		// INSERT ... SELECT takes the Open status id from PurchaseOrderStatus; without that row
		// nothing is inserted, and unboxing the null id on the next line throws a
		// NullPointerException.
		sql("INSERT INTO PurchaseOrder (PONAME, POCUSTOMID, TOTALPRICE, OWNERID, VENDORID, STATUSID) SELECT 'Desks', 'PO-A8', 300, ?, (SELECT VENDORID FROM VendorDefinition WHERE NAME = 'Approval Vendor'), STATUSID FROM PurchaseOrderStatus WHERE STATUSNAME = 'Open'", admin);
		poId = (Long) queryValue("SELECT PURCHASEORDERID FROM PurchaseOrder WHERE POCUSTOMID = 'PO-A8'");
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		// Removes every approval level linked through either link table to any purchase order or
		// request, not only this test's.
		sql("DELETE FROM ApprovalLevel WHERE ID IN (SELECT LEVELID FROM PurchaseOrder_ApprovalLevel UNION SELECT LEVELID FROM PurchaseRequest_ApprovalLevel)");
		sql("DELETE FROM PurchaseOrder WHERE POCUSTOMID = 'PO-A8'");
		sql("DELETE FROM PurchaseRequest WHERE TITLE = 'Monitors'");
		sql("DELETE FROM VendorDefinition WHERE NAME = 'Approval Vendor'");
		sql("DELETE FROM AaaUser WHERE FIRST_NAME = 'Approver Bob'");
	}

	/** A new approval level of the record (purchase_orders or purchase_requests) with one approval of the approver; its id. */
	static long level(String records, long id, String name, long approver) throws Exception
	{
		// Two calls: the first creates the level, and its reply gives the id under
		// approval_level.id; the second adds the approver. The URL-encoded JSON goes in the form
		// field input_data, e.g. {"approval_level":{"name":"Finance"}} posted to
		// /api/v3/purchase_orders/<id>/approval_levels.
		JSONObject level = new JSONObject(post("/api/v3/" + records + "/" + id + "/approval_levels", "input_data=" + URLEncoder.encode(new JSONObject()
			.put("approval_level", new JSONObject().put("name", name)).toString(), StandardCharsets.UTF_8)).body());
		long levelId = level.getJSONObject("approval_level").getLong("id");
		// The reply to adding the approval is not read, so a failed add is not reported here.
		post("/api/v3/" + records + "/" + id + "/approval_levels/" + levelId + "/approvals", "input_data=" + URLEncoder.encode(new JSONObject()
			.put("approval", new JSONObject().put("approver", new JSONObject().put("id", approver))).toString(), StandardCharsets.UTF_8));
		return levelId;
	}

	JSONObject act(String form) throws Exception
	{
		// Every action names poId as purchaseOrderId, followed by the test's own fields; tests
		// read forward and attributes from the parsed reply.
		return new JSONObject(post("/PurchaseApproval.do", "purchaseOrderId=" + poId + "&" + form).body());
	}

	String status() throws Exception
	{
		return (String) queryValue("SELECT STATUSNAME FROM PurchaseOrderStatus s JOIN PurchaseOrder p ON p.STATUSID = s.STATUSID WHERE p.PURCHASEORDERID = ?", poId);
	}

	@Test
	void twoLevelsAreApprovedOneAfterTheOtherThenThePurchaseOrderIsOrderedAndClosed() throws Exception
	{
		// Both levels have the administrator as approver, so the same user approves each in turn.
		level("purchase_orders", poId, "Managers $5k", admin);
		level("purchase_orders", poId, "Finance", admin);
		JSONObject page = act("changeStatusName=Pending%20Approval");
		// The message argument prints the whole page when the check fails.
		assertEquals("administrator@localhost", page.getJSONObject("attributes").getString("mailIdsForNotification"), page.toString());
		// $ApprovalLevelName becomes the level in process; that name itself holds a '$', which
		// must come through literally.
		act("module=sendApprovalNotification&enableMailNotify=on&subject=Approve%20at%20$ApprovalLevelName&description=Desks");
		// Waits up to 5000 ms until this many messages have arrived in total.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertEquals("Approve at Managers $5k", smtp.getReceivedMessages()[0].getSubject());
		// Approving the first level leaves the order Pending Approval while Finance is open, and
		// mails Finance's approvers without a further sendApprovalNotification.
		act("module=approve&description=ok");
		assertEquals("Pending Approval", status());
		assertTrue(smtp.waitForIncomingEmail(5000, 2), "the approvers of the second level are told");
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[1]).contains("Name: Desks"));
		act("module=approve&description=ok");
		assertEquals("Approved", status());
		act("module=po_placed_to_vendor");
		act("module=close");
		assertEquals("Closed", status());
		// One Approved history row per level; 2L because assertEquals(Object, Object) uses equals,
		// and an Integer never equals a Long.
		assertEquals(2L, queryValue("SELECT COUNT(*) FROM ApprovalHistory h JOIN PurchaseOrder_ApprovalLevel m ON m.LEVELID = h.APPROVAL_LEVEL_ID WHERE m.PURCHASEORDERID = ? AND h.STATUSID = (SELECT STATUSID FROM ApprovalStatusDefinition WHERE STATUSNAME = 'Approved')", poId));
	}

	@Test
	void aRejectionNeedsAComment() throws Exception
	{
		level("purchase_orders", poId, "Managers", admin);
		// Without enableMailNotify this still moves the order to Pending Approval, as checked
		// below.
		act("module=sendApprovalNotification");
		// A rejection with no description is refused with AuthError and changes nothing.
		assertEquals("AuthError", act("module=sendRejectedNotification").getString("forward"));
		assertEquals("Pending Approval", status());
		act("module=sendRejectedNotification&description=too%20dear");
		assertEquals("Rejected", status());
		assertEquals("too dear", queryValue("SELECT d.COMMENTS FROM ApprovalDetails d JOIN PurchaseOrder_ApprovalLevel m ON m.LEVELID = d.APPROVAL_LEVEL_ID WHERE m.PURCHASEORDERID = ?", poId));
	}

	@Test
	void onlyAnApproverOfTheLevelInProcessApproves() throws Exception
	{
		// Bob gets an AaaUser row and an SDUser row with the same id; he, not the requesting user,
		// is the only approver.
		sql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('Approver Bob')");
		long bob = (Long) queryValue("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'Approver Bob'");
		sql("INSERT INTO SDUser (USERID, FIRSTNAME) VALUES (?, 'Approver Bob')", bob);
		level("purchase_orders", poId, "Managers", bob);
		act("module=sendApprovalNotification");
		assertEquals("AuthError", act("changeStatusName=Approved").getString("forward"));
		JSONObject page = act("module=approve&description=ok");
		// A non-approver's approve gives no AuthError but a page with Notification_Failure.
		assertTrue(page.getJSONObject("attributes").has("Notification_Failure"), page.toString());
		assertEquals("Pending Approval", status());
	}

	@Test
	void aPurchaseOrderWithItemsReceivedIsNotCanceled() throws Exception
	{
		// One of three desks received (RECEIVEDQUANTITY 1) is enough to block cancelling.
		sql("INSERT INTO PurchaseOrderItem (PURCHASEORDERID, ITEMNAME, QUANTITY, PRICE, RECEIVEDQUANTITY) VALUES (?, 'Desk', 3, 100, 1)", poId);
		assertTrue(act("module=cancel_this_po").getJSONObject("attributes").has("Notification_Cancel_Failure"));
		assertEquals("Open", status());
	}

	@Test
	void purchaseOrderIsMailedToItsVendor() throws Exception
	{
		// operation only fills the mail form with the vendor's address; module then sends.
		String vendorMail = act("operation=email_po_to_vendor").getJSONObject("attributes").getString("mailIdsForNotification");
		assertEquals("sales@vendor.example", vendorMail);
		// post, not act, because this reply is XML with a status element.
		String reply = post("/PurchaseApproval.do", "purchaseOrderId=" + poId + "&module=email_po_to_vendor&mailIds=" + vendorMail + "&subject=PO-A8&description=Please%20ship").body();
		assertTrue(reply.contains("<status>200</status>"), reply);
		assertEquals("PO-A8", smtp.getReceivedMessages()[0].getSubject());
	}

	@Test
	void purchaseRequestIsApprovedThenClosed() throws Exception
	{
		sql("INSERT INTO PurchaseRequest (TITLE, STATUSID) SELECT 'Monitors', STATUSID FROM PurchaseRequestStatus WHERE STATUSNAME = 'Open'");
		long requestId = (Long) queryValue("SELECT PURCHASEREQUESTID FROM PurchaseRequest WHERE TITLE = 'Monitors'");
		level("purchase_requests", requestId, "Head", admin);
		// act still sends purchaseOrderId=0, and cleanup still finds PO-A8 by its custom id.
		poId = 0;
		act("purchaseRequestId=" + requestId + "&module=sendApprovalNotification");
		// Closing a request that is not yet approved is refused.
		assertEquals("AuthError", act("purchaseRequestId=" + requestId + "&module=close").getString("forward"), "only an approved request is closed");
		act("purchaseRequestId=" + requestId + "&module=approve&description=fine");
		act("purchaseRequestId=" + requestId + "&module=close");
		assertEquals("Closed", queryValue("SELECT STATUSNAME FROM PurchaseRequestStatus s JOIN PurchaseRequest r ON r.STATUSID = s.STATUSID WHERE r.PURCHASEREQUESTID = ?", requestId));
	}
}
