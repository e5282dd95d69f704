/*
 * Drives the list-view servlet over HTTP against rows each test inserts and checks the headers and
 * rows of the JSON it returns. view fetches and parses one view. row picks the first row whose
 * column contains a text and fails the test when none does.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.ServerTestBase;

class AssetListViewsTest extends ServerTestBase
{
	static JSONObject view(String query) throws Exception
	{
		return new JSONObject(get("/servlet/ListViewServlet?" + query).body());
	}

	static JSONObject row(JSONArray rows, String column, String text)
	{
		// Matching by substring lets a cell match even when it carries markup around the name.
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString(column).contains(text)) {
				return rows.getJSONObject(i);
			}
		}
		throw new AssertionError(text + " not listed");
	}

	@Test
	void autoAssignCells() throws Exception
	{
		long owned = GroupResourcesActionTest.asset("lv9-owned", "Workstation", "In Use", "M");
		long suggested = GroupResourcesActionTest.asset("lv9-suggested", "Workstation", "In Use", "M");
		// The apostrophe and ampersand in the name, and the angle brackets in the department, test
		// that the view escapes HTML in cell text.
		long user = GroupResourcesActionTest.insert("INSERT INTO AaaUser (FIRST_NAME) VALUES ('O''Neil & Co')");
		long dept = GroupResourcesActionTest.insert("INSERT INTO DepartmentDefinition (DEPTNAME) VALUES ('Lv9 <Sales>')");
		sql("INSERT INTO ResourceOwner (RESOURCEID, USERID) VALUES (?, ?)", owned, user);
		sql("INSERT INTO SuggestedOwner (WORKSTATIONID, USERID, DEPTID) VALUES (?, ?, ?)", suggested, user, dept);

		JSONObject view = view("view=AutoAssignView");
		assertTrue(view.getJSONArray("headers").getJSONObject(1).getString("value").startsWith("User<span class=\"cspr info icon-sm p1 ml8\" title=\"Where no user"));
		JSONArray rows = view.getJSONArray("rows");
		String ownedUser = row(rows, "Workstation", "lv9-owned").getString("User");
		// An owned asset shows its user with a hidden input named userId_<asset id> carrying the
		// user id, plus an edit hook keyed by the asset id.
		assertTrue(ownedUser.contains("O&#39;Neil &amp; Co <span") && ownedUser.contains("name=\"userId_" + owned + "\"  value=\"" + user + "\""), ownedUser);
		assertTrue(ownedUser.contains("showTextFieldHideString('" + owned + "')"));
		JSONObject suggestedRow = row(rows, "Workstation", "lv9-suggested");
		// A suggested owner appears as an input's value, escaped the same way.
		assertTrue(suggestedRow.getString("User").contains(" value=\"O&#39;Neil &amp; Co\" "));
		assertEquals("<div id=\"userDept_" + suggested + "\">Lv9 &lt;Sales&gt;</div>", suggestedRow.getString("SuggestedDept"));
		// With no suggested department the cell holds &nbsp;.
		assertEquals("<div id=\"userDept_" + owned + "\">&nbsp;</div>", row(rows, "Workstation", "lv9-owned").getString("SuggestedDept"));
	}

	@Test
	void contractAssetsPageAndPrintPreview() throws Exception
	{
		long vendor = GroupResourcesActionTest.insert("INSERT INTO VendorDefinition (NAME) VALUES ('lv9 vendor')");
		long contract = GroupResourcesActionTest.insert("INSERT INTO MaintenanceContract (CONTRACTNAME, VENDORID, FROMDATE, TODATE) VALUES ('lv9 support', ?, 0, 1)", vendor);
		// CREATEDTIME values 0 to 25 fix the order, so lv9-c0 must come first, and 26 assets
		// against a page of 25 exercise paging.
		for (int i = 0; i < 26; i++) {
			long id = GroupResourcesActionTest.asset("lv9-c" + i, "Printer", "In Use", "P");
			sql("UPDATE Resources SET CREATEDTIME = ? WHERE RESOURCEID = ?", i, id);
			sql("INSERT INTO ContractDetails (CONTRACTID, RESOURCEID) VALUES (?, ?)", contract, id);
		}
		// An asset outside the contract, which the contract view must not list.
		GroupResourcesActionTest.asset("lv9-other", "Printer", "In Use", "P");

		JSONObject page = view("view=ContractAssetsView&CID=" + contract);
		assertEquals(25, page.getJSONArray("rows").length());
		assertEquals("lv9-c0", page.getJSONArray("rows").getJSONObject(0).getString("AssetName"));
		assertEquals("Printer", page.getJSONArray("rows").getJSONObject(0).getString("Ctn"));
		assertEquals("Product Type", page.getJSONArray("headers").getJSONObject(1).getString("value"));
		// Print preview lists all 26 rows on one page.
		assertEquals(26, view("view=ContractAssetsView&PrintPrev=true").getJSONArray("rows").length());
	}

	@Test
	void unknownView() throws Exception
	{
		// An unregistered view name gives HTTP 404.
		assertEquals(404, get("/servlet/ListViewServlet?view=NoSuchView").statusCode());
	}
}
