/*
 * Exercises the purchase-order invoice REST endpoints end to end against a running server. Each
 * test starts from a fresh purchase order in the Ordered status and sends form-encoded JSON
 * through call. It then checks both the JSON reply and the database rows behind it. The first test
 * follows one invoice with a payment reminder through add, two updates and delete. The second
 * moves the order to Pending Approval and expects the add to be refused with a message tied to the
 * status field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.ServerTestBase;

class POInvoiceHandlerTest extends ServerTestBase
{
	/**
	 * Id of the purchase order created before each test; call builds every invoice URL under it.
	 */
	long poId;
	/**
	 * User id of the administrator login, sent as the one technician to notify.
	 */
	long admin;

	@BeforeEach
	void purchaseOrder() throws Exception
	{
		admin = (Long) queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
		// Inserts through SELECT so the status id is looked up by its name. The custom id PO-I8 is
		// the key that the next query and cleanUp use to find this row.
		sql("INSERT INTO PurchaseOrder (PONAME, POCUSTOMID, STATUSID) SELECT 'Chairs', 'PO-I8', STATUSID FROM PurchaseOrderStatus WHERE STATUSNAME = 'Ordered'");
		poId = (Long) queryValue("SELECT PURCHASEORDERID FROM PurchaseOrder WHERE POCUSTOMID = 'PO-I8'");
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		// Removes the order by its custom id, so the next test's insert and lookup find a single
		// row.
		sql("DELETE FROM PurchaseOrder WHERE POCUSTOMID = 'PO-I8'");
	}

	HttpResponse<String> call(String method, String path, JSONObject invoice) throws Exception
	{
		// A null invoice sends an empty body, as the DELETE does. Otherwise the invoice is wrapped
		// as po_invoice and URL-encoded into the input_data form field.
		String body = invoice == null ? "" : "input_data=" + URLEncoder.encode(new JSONObject().put("po_invoice", invoice).toString(), StandardCharsets.UTF_8);
		// The path suffix is empty for the invoice collection and "/" plus an id for one invoice.
		// Every request carries the shared apiKey as authtoken.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url("/api/v3/purchase_orders/" + poId + "/invoices" + path))).header("authtoken", apiKey)
			.header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void invoiceWithItsPaymentReminderIsAddedChangedAndDeleted() throws Exception
	{
		HttpResponse<String> added = call("POST", "", new JSONObject().put("invoice_id", "INV-8").put("payment_due_date", 4102444800000L)
			.put("is_notify", true).put("notify_before_days", 2).put("notify_technicians", new org.json.JSONArray().put(new JSONObject().put("id", admin))));
		assertEquals(201, added.statusCode(), added.body());
		JSONObject invoice = new JSONObject(added.body()).getJSONObject("po_invoice");
		// The reply gives notify_before_days as a string even though it was sent as the number 2.
		assertEquals("2", invoice.getString("notify_before_days"));
		assertEquals(admin, invoice.getJSONArray("notify_technicians").getJSONObject(0).getLong("id"));
		long id = invoice.getLong("id");
		// The reminder lead time is stored in seconds: 2 days × 86400 = 172800.
		assertEquals(172800L, queryValue("SELECT n.ESCALATEBEFORE FROM POPaymentNotification n JOIN InvoiceDetails i ON i.POPAYMENTNOTIFYID = n.POPAYMENTNOTIFYID WHERE i.INVOICEDETAILSID = ?", id));

		invoice = new JSONObject(call("PUT", "/" + id, new JSONObject().put("notify_before_days", 5)).body()).getJSONObject("po_invoice");
		assertEquals("5", invoice.getString("notify_before_days"));
		// With notification turned off, the reply's technicians list comes back empty.
		invoice = new JSONObject(call("PUT", "/" + id, new JSONObject().put("is_notify", false)).body()).getJSONObject("po_invoice");
		assertEquals(0, invoice.getJSONArray("notify_technicians").length(), "no reminder goes out, so to no technician");

		assertEquals(200, call("DELETE", "/" + id, null).statusCode());
		// Deleting the only invoice also leaves no payment-notification row for the order.
		assertNull(queryValue("SELECT POPAYMENTNOTIFYID FROM POPaymentNotification WHERE PURCHASEORDERID = ?", poId));
	}

	@Test
	void noInvoiceIsAddedWhileThePurchaseOrderWaitsForApproval() throws Exception
	{
		sql("UPDATE PurchaseOrder SET STATUSID = (SELECT STATUSID FROM PurchaseOrderStatus WHERE STATUSNAME = 'Pending Approval') WHERE PURCHASEORDERID = ?", poId);
		HttpResponse<String> refused = call("POST", "", new JSONObject().put("invoice_id", "INV-9").put("payment_due_date", 4102444800000L));
		assertEquals(400, refused.statusCode(), refused.body());
		JSONObject message = new JSONObject(refused.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals("status", message.getString("field"));
		assertEquals("Invoices cannot be added, changed or deleted while the purchase order is Pending Approval.", message.getString("message"));
	}
}
