/*
 * Drives the purchase order list endpoint over HTTP and reads the JSON view it returns. In that
 * view, "forward" names the page chosen and "attributes" holds the values handed to it. Tests add
 * PurchaseOrder rows or switch the Purchase settings in GlobalConfig off. reset undoes both after
 * every test, so the tests can run in any order.
 */
package com.adventnet.servicedesk.purchase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.ServerTestBase;

class PurchaseOrderListActionTest extends ServerTestBase
{
	/**
	 * Runs after every test: it empties PurchaseOrder and sets every Purchase parameter back to
	 * 'true', because the tests below turn one or all of them off.
	 */
	@AfterEach
	void reset() throws Exception
	{
		sql("DELETE FROM PurchaseOrder");
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'Purchase'");
	}

	/**
	 * Fails the test unless the status is 200, with the body as the failure message, then parses
	 * the body as the view.
	 */
	private static JSONObject view(String path) throws Exception
	{
		HttpResponse<String> response = get(path);
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	@Test
	void landingPageThenListOnceAPurchaseOrderExists() throws Exception
	{
		// With no purchase order rows the landing page is chosen; a single inserted row is enough
		// to switch to the list view.
		assertEquals("purchaseHomePage", view("/PurchaseOrderList.do").getString("forward"));

		sql("INSERT INTO PurchaseOrder (PONAME) VALUES (?)", "Laptops");
		JSONObject list = view("/PurchaseOrderList.do");
		assertEquals("purchaseOrderListView", list.getString("forward"));
		assertEquals("Purchase", list.getJSONObject("attributes").getString("tabName"));
		assertFalse(list.getJSONObject("attributes").has("assetRole"));
	}

	@Test
	void bothPurchaseSwitchesOffIsAnAuthError() throws Exception
	{
		// No PARAMETER filter, so every setting in the Purchase category goes false at once.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'Purchase'");
		assertEquals("AuthError", view("/PurchaseOrderList.do").getString("forward"));
	}

	@Test
	void withoutPurchaseRequestsTheListIsRestrictedToOrdersAndFiltered() throws Exception
	{
		// Only the PurchaseRequest switch goes off, leaving purchase orders enabled, which adds
		// assetRole to the attributes.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'Purchase' AND PARAMETER = 'PurchaseRequest'");
		JSONObject home = view("/PurchaseOrderList.do");
		assertEquals("purchaseHomePage", home.getString("forward"));
		assertEquals("PurchaseOrder", home.getJSONObject("attributes").getString("assetRole"));

		JSONObject filtered = view("/PurchaseOrderList.do?module=po&status=Open");
		assertEquals("purchaseOrderListView", filtered.getString("forward"));
		assertEquals("Open", filtered.getJSONObject("attributes").getString("homePageFilterRequest"));
	}

	@Test
	void aRequestWithoutAValidKeyIsRefused() throws Exception
	{
		// A null key sends no authtoken header at all; both a missing and an unknown key are
		// answered with 401 before any view is built.
		assertEquals(401, get("/PurchaseOrderList.do", null).statusCode());
		assertEquals(401, get("/PurchaseOrderList.do", "not-a-key").statusCode());
	}
}
