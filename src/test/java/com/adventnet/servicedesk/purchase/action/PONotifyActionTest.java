/*
 * Drives the notify action of purchase orders against a GreenMail SMTP server on a free port, so
 * mail the server sends can be read back. Before each test the outgoing mail port is pointed at
 * that server and an Approved order "PO-7" with one item is inserted. After each test orders,
 * requests and notifications are deleted and the mail server name, which one test blanks, is set
 * back to localhost. notify builds the form for the chosen notifyTo action, and status reads the
 * order's current status name. The tests cover mailing the vendor, marking the order Ordered, the
 * status and request preconditions, and mail error codes.
 */
package com.adventnet.servicedesk.purchase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.ServerTestBase;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class PONotifyActionTest extends ServerTestBase
{
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());
	long poId;

	@BeforeEach
	void purchaseOrderAndMailServer() throws Exception
	{
		// This must run before any notify call. Otherwise the server would send to the configured
		// port rather than to the test SMTP server.
		sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = 'OutgoingMail' AND PARAMETER = 'PORT'", String.valueOf(smtp.getSmtp().getPort()));
		// INSERT … SELECT takes the status id by its name, so no id is hard-coded.
		sql("INSERT INTO PurchaseOrder (PONAME, POCUSTOMID, TOTALPRICE, STATUSID) SELECT 'Laptops', 'PO-7', 100, STATUSID FROM PurchaseOrderStatus WHERE STATUSNAME = 'Approved'");
		poId = (Long) queryValue("SELECT PURCHASEORDERID FROM PurchaseOrder WHERE POCUSTOMID = 'PO-7'");
		sql("INSERT INTO PurchaseOrderItem (PURCHASEORDERID, ITEMNAME, QUANTITY, PRICE) VALUES (?, 'Laptop', 1, 100)", poId);
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		sql("DELETE FROM PurchaseOrder");
		sql("DELETE FROM PurchaseRequest");
		sql("DELETE FROM Notification");
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'localhost' WHERE CATEGORY = 'OutgoingMail' AND PARAMETER = 'SERVERNAME'");
	}

	JSONObject notify(String notifyTo, String more) throws Exception
	{
		// notifyTo picks the operation ("Vendor" sends mail, "Ordered" changes the status). more
		// is appended raw, so it must start with "&" and be URL-encoded.
		return new JSONObject(post("/PONotify.do", "submit=Send&module=PurchaseOrder&notifyModule=PurchaseOrder&id=" + poId + "&notifyTo=" + notifyTo + more).body());
	}

	String status() throws Exception
	{
		return (String) queryValue("SELECT STATUSNAME FROM PurchaseOrderStatus s JOIN PurchaseOrder p ON p.STATUSID = s.STATUSID WHERE p.PURCHASEORDERID = ?", poId);
	}

	@Test
	void vendorIsMailedThePurchaseOrderAndTheMailIsRecorded() throws Exception
	{
		// %20 and %0A encode a space and a newline, so the subject is "Order PO-7" and the body
		// has two lines.
		JSONObject page = notify("Vendor", "&enableNotify=true&to=sales@acme.example&ccAddress=buyer@example.com&subject=Order%20PO-7&desc=Please%20ship%0Asoon");
		assertEquals("success", page.getJSONObject("attributes").getString("status"), page.toString());
		// GreenMail keeps one message per recipient, so the to and cc addresses give two.
		assertEquals(2, smtp.getReceivedMessages().length);
		String mail = GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0]);
		// The newline in desc reaches the mail as <br/>, and the order is attached as an HTML file
		// named after its custom id.
		assertTrue(mail.contains("Subject: Order PO-7") && mail.contains("Please ship<br/>soon") && mail.contains("filename=PurchaseOrder-PO-7.html"), mail);
		// The sent mail must be recorded as a Notification row tied to the order through
		// Notify_PO.
		assertNotNull(queryValue("SELECT n.MESSAGEID FROM Notification n JOIN Notify_PO p ON p.NOTIFICATIONID = n.NOTIFICATIONID WHERE p.PURCHASEORDERID = ?", poId));
	}

	@Test
	void approvedPurchaseOrderIsMarkedOrdered() throws Exception
	{
		notify("Ordered", "&desc=placed");
		assertEquals("Ordered", status());
		// The desc text becomes the comment of the po_ordered history entry.
		assertEquals("placed", queryValue("SELECT COMMENTS FROM POHistory WHERE PURCHASEORDERID = ? AND OPERATION = 'po_ordered'", poId));
	}

	@Test
	void onlyAnApprovedOrUnapprovedOpenOrderIsOrdered() throws Exception
	{
		// Has no WHERE clause, so every purchase order changes; cleanup leaves only this test's
		// order. Pending Approval must be refused with the AuthError forward.
		sql("UPDATE PurchaseOrder SET STATUSID = (SELECT STATUSID FROM PurchaseOrderStatus WHERE STATUSNAME = 'Pending Approval')");
		assertEquals("AuthError", notify("Ordered", "").getString("forward"));
		// Open is the other status from which ordering is allowed.
		sql("UPDATE PurchaseOrder SET STATUSID = (SELECT STATUSID FROM PurchaseOrderStatus WHERE STATUSNAME = 'Open')");
		notify("Ordered", "");
		assertEquals("Ordered", status());
	}

	@Test
	void aCanceledPurchaseRequestOrAClosedOrderStopsIt() throws Exception
	{
		// A canceled request is linked to the order, taken as the highest request id, which blocks
		// ordering with its own message.
		sql("INSERT INTO PurchaseRequest (STATUSID) SELECT STATUSID FROM PurchaseRequestStatus WHERE STATUSNAME = 'Canceled'");
		sql("INSERT INTO PurchaseRequestToPO (REQUESTID, PURCHASEORDERID) SELECT MAX(PURCHASEREQUESTID), ? FROM PurchaseRequest", poId);
		JSONObject canceled = notify("Ordered", "");
		assertEquals("A purchase request of this purchase order is canceled", canceled.getJSONObject("attributes").getString("ErrorMsg"));
		sql("UPDATE PurchaseOrder SET STATUSID = (SELECT STATUSID FROM PurchaseOrderStatus WHERE STATUSNAME = 'Closed')");
		// Closing the order blocks even the vendor mail.
		JSONObject closed = notify("Vendor", "&enableNotify=true&to=sales@acme.example");
		assertEquals("The purchase order is closed; this operation is not allowed", closed.getJSONObject("attributes").getString("ErrorMsg"));
		// Neither refused operation may have sent any mail.
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void mailFailuresAreReportedByTheirCodes() throws Exception
	{
		NotificationFactory mail = NotificationFactory.getInstance();
		// The factory is called directly, and each failure surfaces as a ServiceDeskException
		// whose error code names the cause.
		assertEquals("ER_WRONGLY_FORMATTED_ADDRESS", assertThrows(ServiceDeskException.class, () -> mail.sendMailNotification("not an address", "s", "b", null, null)).getErrorCode());
		// An empty server name triggers the configuration error, and cleanup restores it
		// afterwards.
		sql("UPDATE GlobalConfig SET PARAMVALUE = '' WHERE CATEGORY = 'OutgoingMail' AND PARAMETER = 'SERVERNAME'");
		assertEquals("ER_OUTGOING_MAILSERVER_NAME", assertThrows(ServiceDeskException.class, () -> mail.sendMailNotification("a@example.com", "s", "b", null, null)).getErrorCode());
		// Through the action the same failure does not throw; it shows up as status "failed" with
		// a readable message.
		JSONObject page = notify("Vendor", "&enableNotify=true&to=sales@acme.example");
		assertEquals("failed", page.getJSONObject("attributes").getString("status"));
		assertTrue(page.getJSONArray("messages").toString().contains("Outgoing mail server name is not configured"), page.toString());
	}
}
