/*
 * Drives the purchase order action through GET views that answer JSON (a forward name plus
 * attributes) and POST operations that mostly answer tagged text with a status code. The tests
 * check results with direct SQL. Before each test a vendor and a Workstation-type "Laptop" product
 * are inserted. After each, cleanup deletes orders, requests, escalations, notifications, recent
 * items and the named test rows. addPO creates a standard order with a known total, setStatus
 * forces a status by name, and purchaseRequest adds a request with one laptop line. Later tests
 * build on these helpers for editing, viewing, deleting, receiving and reconciling assets,
 * invoices and reminders, payments, history, printing and mandatory fields.
 */
package com.adventnet.servicedesk.purchase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.ServerTestBase;

class PurchaseOrderActionTest extends ServerTestBase
{
	static final String PO = "/PurchaseOrder.do";
	long vendorId;
	long productId;

	@BeforeEach
	void vendorWithAWorkstationProduct() throws Exception
	{
		sql("INSERT INTO VendorDefinition (NAME, CITY, EMAIL_ID) VALUES ('Acme', 'Springfield', 'sales@acme.example')");
		// queryValue returns an Object, and the id column comes back as a Long, hence the cast.
		vendorId = (Long) queryValue("SELECT VENDORID FROM VendorDefinition WHERE NAME = 'Acme'");
		sql("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT 'Laptop', COMPONENTTYPEID FROM ComponentType WHERE INTERNALNAME = 'Workstation'");
		// MAX picks the newest component of that name, the one just inserted.
		productId = (Long) queryValue("SELECT MAX(COMPONENTID) FROM ComponentDefinition WHERE COMPONENTNAME = 'Laptop'");
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		// Each entry is a table name, optionally followed by a WHERE clause, appended to "DELETE
		// FROM", so only test-made resources, services, vendors and products are removed.
		for (String delete : new String[] {"PurchaseOrder", "PurchaseRequest", "EscalateToMediator", "Notification", "RecentItems WHERE MODULE = 'PurchaseOrder'",
			"Resources WHERE RESOURCENAME = 'WS-1' OR RESOURCENAME LIKE 'Laptop - %'", "ServiceInfo WHERE NAME = 'Setup'", "VendorDefinition WHERE NAME = 'Acme'",
			"ComponentDefinition WHERE COMPONENTNAME = 'Laptop'"}) {
			sql("DELETE FROM " + delete);
		}
	}

	static JSONObject view(String path) throws Exception
	{
		HttpResponse<String> response = get(path);
		// The body is the failure message, so an error page is shown when the status is not 200.
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	static JSONObject attributes(String path) throws Exception
	{
		return view(path).getJSONObject("attributes");
	}

	static String postBody(String form) throws Exception
	{
		return post(PO, form).body();
	}

	/** Adds a PO with two laptops at 800 and one installation at 50, 10 % tax and 20 shipping; returns its id. */
	long addPO(String customId) throws Exception
	{
		// Repeated itemName, componentId, serviceId, quantity and price parameters form parallel
		// lists, one item per position, and the installation has no component. Totals: 2 × 800 +
		// 50 = 1650, plus 10 % tax 165, plus 20 shipping, gives 1835.
		String reply = postBody("module=add_new_po&reqName=administrator&poName=Laptops&poCustomId=" + customId + "&vendorId=" + vendorId + "&taxRate=10&shippingCharges=20"
			+ "&itemName=Laptop&componentId=" + productId + "&serviceId=&quantity=2&price=800&itemName=Installation&componentId=&serviceId=&quantity=1&price=50");
		assertTrue(reply.contains("<status>200</status><operation>add</operation>"), reply);
		// The ".*" around the tag does not match line breaks, so this extraction works only on a
		// one-line reply. Otherwise parseLong fails on the leftover text.
		return Long.parseLong(reply.replaceAll(".*<poid>(\\d+)</poid>.*", "$1"));
	}

	static void setStatus(long poId, String status) throws Exception
	{
		// An unknown status name makes the subquery null, which clears STATUSID.
		sql("UPDATE PurchaseOrder SET STATUSID = (SELECT STATUSID FROM PurchaseOrderStatus WHERE STATUSNAME = ?) WHERE PURCHASEORDERID = ?", status, poId);
	}

	@Test
	void newPOFormHasVendorsCurrencyAndPurchaseDefaults() throws Exception
	{
		// No WHERE clause, so every purchase configuration row gets these terms.
		sql("UPDATE PurchaseConfigValue SET TERMS = 'Net 30'");
		JSONObject page = view(PO + "?module=newPO");
		assertEquals("POGeneral", page.getString("forward"));
		JSONObject form = page.getJSONObject("attributes");
		assertTrue(form.getJSONArray("vendorArrayList").toString().contains("[" + vendorId + ",\"Acme\"]"), form.toString());
		// Position 3 of the currency list is expected to be the dollar sign.
		assertEquals("$", form.getJSONArray("poCurrencyList").getString(3));
		assertEquals("Net 30", form.getString("terms"));
		assertEquals("administrator", form.getString("reqName"));
		assertTrue(form.getJSONArray("purchaseCategoryItr").toString().contains("Workstation"));
	}

	@Test
	void newPOFromPurchaseRequestsTakesTheirVendorAndItems() throws Exception
	{
		long requestId = purchaseRequest("Approved");
		JSONObject form = attributes(PO + "?module=newPO&requestIds=" + requestId);
		assertEquals("Acme", form.getString("vendorName"));
		// Quantity 3 comes from the request's item, keyed by item name.
		assertEquals(3, form.getJSONObject("selected_vendorItems").getJSONObject("Laptop").getInt("quantity"));
		// Opening the form is expected to record the request's estimated cost of 700 as the
		// vendor's price for the product.
		assertEquals(700.0, ((Number) queryValue("SELECT PRICE FROM VendorComponent WHERE VENDORID = ? AND COMPONENTID = ?", vendorId, productId)).doubleValue());

		long closed = purchaseRequest("Closed");
		JSONObject refused = view(PO + "?module=newPO&requestIds=" + closed);
		// A Closed request cannot feed a new order, and the message names its status.
		assertTrue(refused.getJSONArray("messages").toString().contains("that is Closed"), refused.toString());
	}

	long purchaseRequest(String status) throws Exception
	{
		// status is bound twice: it is stored as SHIPPING_DETAILS and also selects the status id
		// by name.
		sql("INSERT INTO PurchaseRequest (VENDORID, SHIPPING_DETAILS, STATUSID) SELECT ?, ?, STATUSID FROM PurchaseRequestStatus WHERE STATUSNAME = ?", vendorId, status, status);
		// MAX id is taken as the request just inserted.
		long requestId = (Long) queryValue("SELECT MAX(PURCHASEREQUESTID) FROM PurchaseRequest");
		// The item's category is copied from the component's type, and its quantity 3 and cost 700
		// are fixed.
		sql("INSERT INTO PurchaseRequestItem (PURCHASEREQUESTID, ITEMNAME, COMPONENTID, CATEGORYID, QUANTITY, ESTIMATED_COST) "
			+ "SELECT ?, 'Laptop', COMPONENTID, COMPONENTTYPEID, 3, 700 FROM ComponentDefinition WHERE COMPONENTID = ?", requestId, productId);
		return requestId;
	}

	@Test
	void editPOGivesItsDataUnlessItIsClosed() throws Exception
	{
		long poId = addPO("PO-E");
		JSONObject page = view(PO + "?module=editpo&poID=" + poId);
		assertEquals("editPO", page.getString("forward"));
		assertEquals(2, page.getJSONObject("attributes").getJSONObject("purchaseOrder").getJSONArray("items").length());
		setStatus(poId, "Closed");
		// For a Closed order the edit view answers tagged text with operation Closed instead of
		// the JSON page.
		assertTrue(get(PO + "?module=editpo&poID=" + poId).body().contains("<operation>Closed</operation>"));
	}

	@Test
	void savedPOHasItsTotalAndAnUpdateKeepsItsItems() throws Exception
	{
		long poId = addPO("PO-S");
		// 1835 is the total worked out in addPO.
		assertEquals(1835.0, ((Number) queryValue("SELECT TOTALPRICE FROM PurchaseOrder WHERE PURCHASEORDERID = ?", poId)).doubleValue());
		// The update sends one item of 1 × 800 and no tax or shipping. The stored items are
		// replaced, so one row remains and the total becomes 800.
		String reply = postBody("module=update_po&po_id=" + poId + "&reqName=administrator&poName=Laptops&vendorId=" + vendorId + "&itemName=Laptop&componentId=" + productId + "&quantity=1&price=800");
		assertTrue(reply.contains("<operation>update</operation><poid>" + poId + "</poid>"), reply);
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM PurchaseOrderItem WHERE PURCHASEORDERID = ?", poId));
		assertEquals(800.0, ((Number) queryValue("SELECT TOTALPRICE FROM PurchaseOrder WHERE PURCHASEORDERID = ?", poId)).doubleValue());
	}

	@Test
	void unknownRequesterDuplicateNumberAndMissingItemsAreRefused() throws Exception
	{
		addPO("PO-D");
		String base = "module=add_new_po&poName=X&vendorId=" + vendorId;
		// An unknown requester name fails with status 500.
		assertTrue(postBody(base + "&reqName=nobody&itemName=A&quantity=1&price=1").contains("<status>500</status>"));
		// Reusing "PO-D" from the order added above is refused with 501 and a duplicate-number
		// error.
		assertTrue(postBody(base + "&reqName=administrator&poCustomId=PO-D&itemName=A&quantity=1&price=1").contains("<status>501</status><error>A purchase order with this number"));
		// A zero quantity is also a 501 validation failure.
		assertTrue(postBody(base + "&reqName=administrator&itemName=A&quantity=0&price=1").contains("<status>501</status>"));
	}

	@Test
	void addingForPurchaseRequestsLinksThem() throws Exception
	{
		long requestId = purchaseRequest("Approved");
		postBody("module=add_new_po&reqName=administrator&poName=P&vendorId=" + vendorId + "&requestIds=" + requestId + "&itemName=Laptop&quantity=1&price=1");
		// requestIds on the add ties each listed request to the new order in PurchaseRequestToPO.
		assertNotNull(queryValue("SELECT PURCHASEORDERID FROM PurchaseRequestToPO WHERE REQUESTID = ?", requestId));
	}

	@Test
	void viewAndItsFragments() throws Exception
	{
		long poId = addPO("PO-V");
		String id = "&poID=" + poId;
		assertEquals("viewPurchaseOrder", view(PO + "?module=view" + id).getString("forward"));
		JSONObject section = view(PO + "?module=view&sectionLoad=true" + id);
		assertEquals("POGeneral", section.getString("forward"));
		assertEquals("Open", section.getJSONObject("attributes").getString("PO_STATUS"));
		// Loading the section records the order once in RecentItems.
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM RecentItems WHERE ENTITYID = ?", poId));
		// Id 0 matches no order and gives the not-found forward.
		assertEquals("nopurchaseorderfound", view(PO + "?module=view&poID=0").getString("forward"));
		assertEquals("viewPO", view(PO + "?module=refresh_menu" + id).getString("forward"));
		assertEquals("update_top_menu", view(PO + "?module=refresh_action_menu" + id).getString("forward"));
		// These list modules need no order id, and each forwards to a page of the same name.
		for (String module : new String[] {"show_associated_requests", "update_list_view", "purchaseOrderListView"}) {
			assertEquals(module, view(PO + "?module=" + module).getString("forward"));
		}
	}

	@Test
	void deleteRemovesThePOsButNotAClosedOne() throws Exception
	{
		long open = addPO("PO-1");
		long closed = addPO("PO-2");
		setStatus(closed, "Closed");
		// When any selected order is Closed the whole delete is refused with AuthError. The closed
		// order's survival is checked below.
		assertEquals("AuthError", new JSONObject(postBody("module=delete_po&checkbox=" + open + "&checkbox=" + closed)).getString("forward"));
		assertTrue(postBody("module=delete_po&checkbox=" + open).contains("<status>200</status>"));
		assertNull(queryValue("SELECT PONAME FROM PurchaseOrder WHERE PURCHASEORDERID = ?", open));
		assertNotNull(queryValue("SELECT PONAME FROM PurchaseOrder WHERE PURCHASEORDERID = ?", closed));
	}

	@Test
	void vendorServicesAreAddedOnceAndLookedUp() throws Exception
	{
		// The service type is the lowest existing type id, so no id is hard-coded.
		String add = "module=addNewServiceItem&vendorId=" + vendorId + "&serviceName=Setup&serviceType=" + queryValue("SELECT MIN(SERVICETYPEID) FROM ServiceType") + "&servicePrice=50&index=3";
		assertEquals("200", new JSONObject(postBody(add)).getString("status"));
		// Posting the same service again is refused with a message instead of a duplicate.
		assertEquals("The vendor sells this item already", new JSONObject(postBody(add)).getString("message"));
		assertEquals(50.0, view(PO + "?module=get_service_details&vendorID=" + vendorId + "&serviceName=Setup").getDouble("price"));
		assertEquals("Workstation", view(PO + "?module=get_component_details&vendorID=" + vendorId + "&componentId=" + productId).getString("componentType"));
		assertEquals("servicePopUpPage", view(PO + "?module=add_new_service_page&vendorId=" + vendorId).getString("forward"));
		assertEquals("productPopUpPage", view(PO + "?module=show_add_new_product_page&vendorId=" + vendorId).getString("forward"));
	}

	@Test
	void receivingMakesAssetsAndReconcileMergesTheScannedWorkstation() throws Exception
	{
		long poId = addPO("PO-R");
		long itemId = (Long) queryValue("SELECT PURCHASEORDERITEMID FROM PurchaseOrderItem WHERE PURCHASEORDERID = ? AND ITEMNAME = 'Laptop'", poId);
		// A workstation named WS-1 with a SystemInfo row stands for a scanned machine whose name
		// clashes with the asset about to be received.
		sql("INSERT INTO Resources (RESOURCENAME) VALUES ('WS-1')");
		long scanned = (Long) queryValue("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = 'WS-1'");
		sql("INSERT INTO SystemInfo (WORKSTATIONID) VALUES (?)", scanned);
		assertEquals("ReceiveItems", view(PO + "?module=ReceiveItems&poID=" + poId).getString("forward"));
		// Receiving 1 of the 2 laptops as WS-1 leaves the order Partially Received and reports one
		// clashing workstation to reconcile.
		String reply = postBody("module=received_items&poID=" + poId + "&itemId=" + itemId + "&receivedQuantity=1&assetNames=WS-1");
		assertTrue(reply.contains("<mstatus>Partially Received</mstatus><openReconcileWindow>true</openReconcileWindow><countOfConflictWS>1</countOfConflictWS>"), reply);
		// Only 1 laptop is left to receive, so a quantity of 2 is refused with 500.
		assertTrue(postBody("module=received_items&poID=" + poId + "&itemId=" + itemId + "&receivedQuantity=2").contains("<status>500</status>"));

		// The received asset is the WS-1 row that has a purchase lot, which tells it apart from
		// the scanned one.
		long received = (Long) queryValue("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = 'WS-1' AND PURCHASELOTID IS NOT NULL");
		// resourceid carries "received id,name". Reconciling deletes the received asset and moves
		// its purchase lot onto the scanned workstation.
		assertTrue(postBody("module=reconcilews&poID=" + poId + "&resourceid=" + received + ",WS-1").contains("<status>200</status>"));
		assertNull(queryValue("SELECT RESOURCEID FROM Resources WHERE RESOURCEID = ?", received));
		assertNotNull(queryValue("SELECT PURCHASELOTID FROM Resources WHERE RESOURCEID = ?", scanned));
	}

	@Test
	void historyShowsTheOperationsButNotInvoicesAndPayments() throws Exception
	{
		long poId = addPO("PO-H");
		// An invoice is added first, so the history can be shown to leave it out.
		postBody("module=add_invoice_details&poID=" + poId + "&invoiceid=INV-1&notifydays=00");
		String html = get(PO + "?module=show_history&poID=" + poId).body();
		assertTrue(html.contains("PO #: PO-H") && html.contains("Purchase order created</b> by administrator"), html);
		// Splitting on the marker gives one more piece than there are entries, so 2 pieces mean
		// exactly one history entry, the creation.
		assertEquals(1, html.split("class=\"pohistory\"").length - 1, html);
	}

	@Test
	void invoiceKeepsItsPaymentReminderThroughAddUpdateAndDelete() throws Exception
	{
		long poId = addPO("PO-I");
		// The administrator is the user to remind, and the due date is fixed far ahead.
		String notify = "&notifyPaymnt=on&notifyList=" + queryValue("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'administrator'") + "&paymentDueDate=2030-01-10";
		assertTrue(postBody("module=add_invoice_details&poID=" + poId + "&invoiceid=INV-1&invoicedateid=2030-01-01&notifydays=3" + notify).contains("200"));
		Object invoice = queryValue("SELECT INVOICEDETAILSID FROM InvoiceDetails WHERE PURCHASEORDERID = ?", poId);
		// notifydays is stored in seconds before the due date, so 3 days give 3 × 86400 = 259200.
		assertEquals(3 * 86400L, queryValue("SELECT ESCALATEBEFORE FROM POPaymentNotification WHERE PURCHASEORDERID = ?", poId));
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM EscalateToN"));
		postBody("module=update_invoice_details&poID=" + poId + "&invoiceDetailsID=" + invoice + "&invoiceid=INV-2&notifydays=5" + notify);
		// The update replaces the lead time with 5 × 86400 = 432000 and still keeps a single
		// escalation row.
		assertEquals(5 * 86400L, queryValue("SELECT ESCALATEBEFORE FROM POPaymentNotification WHERE PURCHASEORDERID = ?", poId));
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM EscalateToMediator"));
		assertTrue(postBody("module=delete_invoice&poID=" + poId + "&invDetID=" + invoice).contains("200"));
		// Deleting the invoice also removes its reminder and escalation.
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM POPaymentNotification"));
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM EscalateToMediator"));
	}

	@Test
	void aReminderForAUserWithoutRolesIsRefused() throws Exception
	{
		long poId = addPO("PO-N");
		// The new user exists as a login and a service desk user but has no role. That user is
		// expected to be refused as a reminder recipient with 500.
		sql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('requester')");
		sql("INSERT INTO SDUser (USERID, FIRSTNAME) SELECT USER_ID, FIRST_NAME FROM AaaUser WHERE FIRST_NAME = 'requester'");
		Object requester = queryValue("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'requester'");
		try {
			assertTrue(postBody("module=add_invoice_details&poID=" + poId + "&invoiceid=I&notifydays=1&notifyPaymnt=on&notifyList=" + requester).contains("500"));
		} finally {
			sql("DELETE FROM AaaUser WHERE FIRST_NAME = 'requester'");
		}
	}

	@Test
	void paymentsAreAddedUpdatedAndDeletedUpToTheTotal() throws Exception
	{
		long poId = addPO("PO-P");
		// Payments may not exceed the total of 1835. The first payment of 1000 is accepted.
		assertTrue(postBody("module=add_payment_details&poID=" + poId + "&payAmount=1000&paymentDate=2030-01-01").contains("200"));
		Object payment = queryValue("SELECT PAYMENTDETAILSID FROM PaymentDetails WHERE PURCHASEORDERID = ?", poId);
		// 1000 + 900 = 1900 is over 1835, so this payment is refused.
		assertTrue(postBody("module=add_payment_details&poID=" + poId + "&payAmount=900").contains("500"));
		// Updating the one payment to exactly 1835 reaches but does not exceed the total.
		assertTrue(postBody("module=update_payment_details&poID=" + poId + "&paymentDetailsID=" + payment + "&payAmount=1835").contains("200"));
		assertTrue(postBody("module=delete_payment&poID=" + poId + "&paymentDetID=" + payment).contains("200"));
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM PaymentDetails"));
	}

	@Test
	void siteAndVendorAddresses() throws Exception
	{
		// Assumes SiteDefinition holds only the default site, since a single value is read.
		assertEquals("Base Site", view(PO + "?module=get_site_details&siteid=" + queryValue("SELECT SITEID FROM SiteDefinition")).getString("name"));
		JSONObject vendor = view(PO + "?module=get_vendor_details&vendorid=" + vendorId);
		assertEquals("Springfield", vendor.getString("address"));
		// The vendor has no phone, and the missing value is shown as "-".
		assertEquals("-", vendor.getString("phone"));
	}

	@Test
	void printPreviewListsTheItemsAndTotal() throws Exception
	{
		long poId = addPO("PO-X");
		String html = get(PO + "?module=print_preview&poID=" + poId).body();
		// Rows show quantity, unit price and line total with two decimals: 2 × 800.00 = 1600.00,
		// and the grand total is 1835.00.
		assertTrue(html.contains("<td>Laptop</td><td>2</td><td>$ 800.00</td><td>$ 1600.00</td>") && html.contains("$ 1835.00"), html);
		// The "Approved by" line is present only inside an HTML comment.
		assertTrue(html.contains("<!--<p>Approved by"), html);
		// The body carries the dark-false class without any style rule for it.
		assertTrue(html.contains("<body class=\"dark-false\">") && !html.contains("body.dark-false"), html);
	}

	@Test
	void mandatoryFieldsAreShownAndSavedThenTheViewFollows() throws Exception
	{
		long poId = addPO("PO-M");
		assertEquals("pomandatory", view(PO + "?module=pomandatory&poID=" + poId).getString("forward"));
		HttpResponse<String> saved = post(PO, "module=updateMandatory&poID=" + poId + "&char_UDF_CHAR1=DN-7");
		// Saving answers a redirect rather than a page, and the redirect target is the order's
		// view with sectionLoad=false.
		assertEquals(302, saved.statusCode());
		assertTrue(saved.headers().firstValue("Location").get().endsWith("/PurchaseOrder.do?module=view&poID=" + poId + "&sectionLoad=false"));
		// The char_ prefix on the form field maps to the column of the same name in
		// PurchaseOrder_Fields.
		assertEquals("DN-7", queryValue("SELECT UDF_CHAR1 FROM PurchaseOrder_Fields WHERE PURCHASEORDERID = ?", poId));
		assertEquals("DN-7", attributes(PO + "?module=pomandatory&poID=" + poId).getJSONObject("additionalFieldValues").getString("UDF_CHAR1"));
	}

	@Test
	void aModuleWithoutPermissionGetsThePlainRefusal() throws Exception
	{
		// An unrecognised module gets only this plain-text refusal.
		assertEquals("You do not have permission for this purchase order operation", get(PO + "?module=none").body().trim());
	}
}
