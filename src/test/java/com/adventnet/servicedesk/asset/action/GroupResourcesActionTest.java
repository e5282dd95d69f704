/*
 * Exercises the group resources action by posting forms and reading the JSON view it answers:
 * forward names the page, and attributes carry the data. Helpers seed assets straight into the
 * database as a ComponentDefinition of a named type, a Resources row in a named state and a
 * SystemInfo row holding the model. Static groups are checked by counting StaticGroup membership
 * rows. Dynamic groups are checked by running the query stored for the group, so each rule is
 * tested against real rows rather than only against the form echo. The last test builds a bare
 * technician to check role and ownership checks.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.utils.DataAccessUtil;

class GroupResourcesActionTest extends ServerTestBase
{
	/** Inserts a row and answers its generated id. */
	static long insert(String statement, Object... values) throws Exception
	{
		// Binds the values to the placeholders in order, with JDBC indexes starting at 1, and
		// reads the first generated key. A statement that inserts no row, such as an INSERT ...
		// SELECT that matches nothing, leaves no key, and getLong then throws.
		try (Connection connection = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = connection.prepareStatement(statement, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			return keys.getLong(1);
		}
	}

	/** An asset of the seeded component type and state, with a workstation row. */
	static long asset(String name, String type, String state, String model) throws Exception
	{
		// The type is looked up by name, so an unknown type inserts nothing and insert fails. The
		// product is named after the asset plus " model".
		long product = insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT ?, COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", name + " model", type);
		long id = insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID, RESOURCESTATEID) SELECT ?, ?, RESOURCESTATEID FROM ResourceState WHERE DISPLAYSTATE = ?", name, product, state);
		// SystemInfo is keyed by the resource id, and its MODEL is the text the Model contains
		// rule matches.
		sql("INSERT INTO SystemInfo (WORKSTATIONID, MODEL) VALUES (?, ?)", id, model);
		return id;
	}

	static JSONObject call(String form) throws Exception
	{
		return new JSONObject(post("/GroupResources.do", form).body());
	}

	/**
	 * Reads the new group's id from the groupId attribute of the add response; adding a name that
	 * already exists answers that group's id.
	 */
	static String group(String name, String type) throws Exception
	{
		return call("mode=add&createGroup=1&groupName=" + name + "&groupType=" + type).getJSONObject("attributes").getString("groupId");
	}

	/**
	 * Counts the StaticGroup rows holding this group id, one per member.
	 */
	static int members(String groupId) throws Exception
	{
		return DataAccessUtil.getInstance().get("StaticGroup", new Criteria(Column.getColumn("StaticGroup", "GROUPID"), Long.valueOf(groupId), 0)).size("StaticGroup");
	}

	/** Saves the rule rows (rowVal, rowCondVal pairs) and answers the ids of the assets the saved query finds. */
	static List<Object> saveRule(String groupId, String andor, String... rows) throws Exception
	{
		// Builds numbered pairs from the varargs: rows "1,5", "3", "9,x", "1" become
		// rowVal1=1,5&rowCondVal1=3&rowVal2=9,x&rowCondVal2=1. An odd count overruns the array,
		// and values go into the form unencoded.
		StringBuilder form = new StringBuilder("mode=saveDynamicGroup&addDynamicGroup=1&andor=" + andor + "&groupId=" + groupId);
		for (int i = 0; i < rows.length; i += 2) {
			form.append("&rowVal").append(i / 2 + 1).append('=').append(rows[i]).append("&rowCondVal").append(i / 2 + 1).append('=').append(rows[i + 1]);
		}
		// The save must answer the dynamicGroup1 forward before the group's QUERYID is read from
		// DynamicGroup.
		assertEquals("dynamicGroup1", call(form.toString()).getString("forward"));
		Long queryId = (Long) DataAccessUtil.getInstance().get("DynamicGroup", new Criteria(Column.getColumn("DynamicGroup", "GROUPID"), Long.valueOf(groupId), 0)).getFirstValue("DynamicGroup", "QUERYID");
		// Runs the group's stored query directly, so the returned ids show which assets the rule
		// really selects.
		DataObject found = DataAccessUtil.getInstance().get(QueryUtil.getSelectQuery(queryId));
		List<Object> ids = new ArrayList<>();
		found.getRows("Resources").forEachRemaining(row -> ids.add(row.get("RESOURCEID")));
		return ids;
	}

	@Test
	void createPageWhenNoBranchMatches() throws Exception
	{
		// An empty form matches no branch and falls through to the create page, with StaticGroup
		// as the preselected type.
		JSONObject view = call("");
		assertEquals("viewCreateGroup", view.getString("forward"));
		assertEquals("StaticGroup", view.getJSONObject("attributes").getJSONObject("GroupResourcesForm").getString("groupType"));
	}

	@Test
	void createStaticGroupReusesTheName() throws Exception
	{
		JSONObject view = call("mode=add&createGroup=1&groupName=G9-static&groupDescription=Desks&groupType=StaticGroup");
		assertEquals("pickResources", view.getString("forward"));
		assertEquals("Static Group", view.getJSONObject("attributes").getString("groupType"));
		// With this test data the pick page offers exactly two resource types.
		assertEquals(2, view.getJSONObject("attributes").getJSONArray("resourceTypeList").length());
		// Creating a group with the same name again answers the first group's id rather than
		// making a second group.
		assertEquals(view.getJSONObject("attributes").getString("groupId"), group("G9-static", "StaticGroup"));
	}

	@Test
	void addRemoveMembersAndRename() throws Exception
	{
		String groupId = group("G9-members", "StaticGroup");
		long a = asset("g9-pc1", "Workstation", "In Use", "M1");
		long b = asset("g9-pc2", "Workstation", "In Store", "M1");
		// Adding a and b reports 2. Adding a again still leaves two members, so a member already
		// in the group is not added twice, and a post with no checkbox reports 0.
		assertEquals("2", call("mode=saveOrSearch&addResources=1&groupId=" + groupId + "&checkbox=" + a + "&checkbox=" + b).getJSONObject("attributes").getString("resourcesAdded"));
		call("mode=saveOrSearch&addResources=1&groupId=" + groupId + "&checkbox=" + a);
		assertEquals(2, members(groupId));
		assertEquals("0", call("mode=saveOrSearch&addResources=1&groupId=" + groupId).getJSONObject("attributes").getString("resourcesAdded"));
		// Removing a reports 1 and leaves only b.
		assertEquals("1", call("mode=delete&deleteResources=1&groupId=" + groupId + "&checkbox=" + a).getJSONObject("attributes").getString("resourcesDeleted"));
		assertEquals(1, members(groupId));

		JSONObject renamed = call("mode=updateGroup&editGroup=1&groupId=" + groupId + "&groupName=G9-renamed&groupDescription=New");
		// Editing a static group answers pickResources2, with the new name and description echoed
		// back.
		assertEquals("pickResources2", renamed.getString("forward"));
		assertEquals("G9-renamed", renamed.getJSONObject("attributes").getString("groupName"));
		assertEquals("New", renamed.getJSONObject("attributes").getString("groupDescription"));
	}

	@Test
	void filterAndSearchCandidates() throws Exception
	{
		String groupId = group("G9-filter", "StaticGroup");
		// resourceState=0 is answered with a state list headed by All States. The chosen type 2
		// and the branch name come back as attributes.
		JSONObject filtered = call("handleTypeOrStateChange=true&groupId=" + groupId + "&resourceType=2&resourceState=0").getJSONObject("attributes");
		assertEquals("handleTypeOrStateChange", filtered.getString("action"));
		assertEquals("2", filtered.getString("resourceType"));
		assertEquals("All States", filtered.getJSONArray("resourceStateList").getJSONObject(0).getString("name"));
		// The search branch echoes its string and names itself in the action attribute.
		JSONObject searched = call("search=1&groupId=" + groupId + "&searchString=pc").getJSONObject("attributes");
		assertEquals("search", searched.getString("action"));
		assertEquals("pc", searched.getString("searchString"));
	}

	@Test
	void dynamicRuleIsSavedAndShownAgain() throws Exception
	{
		String groupId = group("G9-dynamic", "DynamicGroup");
		long workstation = asset("g9-dyn1", "Workstation", "In Use", "OptiPlex 7010");
		// Three assets separate the two conditions: the printer fails the type rule and the
		// Latitude workstation fails the model rule, which leaves only the first asset.
		asset("g9-dyn2", "Printer", "In Use", "OptiPlex 7010");
		asset("g9-dyn3", "Workstation", "In Use", "Latitude");
		// A rule value is the field code and the type id joined by a comma, so the real id is read
		// from ComponentType.
		Object typeId = DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), "Workstation", 0)).getFirstValue("ComponentType", "COMPONENTTYPEID");
		// With and, field 1 under condition 3 and field 9 under condition 1 must both hold. The
		// lower-case search text still matches the mixed-case model, so the model rule ignores
		// case.
		assertEquals(List.of(workstation), saveRule(groupId, "and", "1," + typeId, "3", "9,optiplex", "1"));

		JSONObject view = call("mode=showeditpage&isEdit=true&groupId=" + groupId);
		assertEquals("dynamicGroup", view.getString("forward"));
		// The and choice comes back as the checkbox value on. Each row is rebuilt with its value,
		// its condition code and a label: condition 3 on field 1 reads Product Type is, condition
		// 1 on field 9 reads Model contains, and the type value is shown in quotes.
		assertEquals("on", view.getJSONObject("attributes").getString("andor"));
		JSONObject form = view.getJSONObject("attributes").getJSONObject("GroupResourcesForm");
		assertEquals("1," + typeId, form.getString("rowVal1"));
		assertEquals("Product Type is", form.getString("rowCond1"));
		assertEquals("\"Workstation\"", form.getString("rowName1"));
		assertEquals("9,optiplex", form.getString("rowVal2"));
		assertEquals("1", form.getString("rowCondVal2"));
		assertEquals("Model contains", form.getString("rowCond2"));
	}

	@Test
	void ruleConditionsAndConversions() throws Exception
	{
		long small = asset("g9-ram1", "Workstation", "In Use", "R");
		long large = asset("g9-ram2", "Workstation", "In Use", "R");
		// 512L << 20 is 536,870,912 bytes and 2048L << 20 is 2,147,483,648 bytes. The rules below
		// give 512, 2048 and 1000, so the rule value is expected in megabytes.
		sql("INSERT INTO MemoryInfo (WORKSTATIONID, TOTALMEMORY) VALUES (?, ?), (?, ?)", small, 512L << 20, large, 2048L << 20);
		// Only small gets an IP address and, on the next line, a manufacturer, so the text rules
		// can tell it apart from large.
		sql("INSERT INTO NetworkInfo (WORKSTATIONID, IPADDRESS) VALUES (?, '10.9.0.1')", small);
		sql("UPDATE SystemInfo SET MANUFACTURER = 'Acme9' WHERE WORKSTATIONID = ?", small);

		String groupId = group("G9-rules", "DynamicGroup");
		// Field 11 under condition 3 with the list 512,2048 matches both assets. sorted makes the
		// check independent of the query's row order.
		assertEquals(List.of(small, large), sorted(saveRule(groupId, "or", "11,512,2048", "3")));
		// Condition 7 with 1000 matches only the 2048 MB asset, not the 512 MB one.
		assertEquals(List.of(large), saveRule(groupId, "or", "11,1000", "7"));
		assertEquals(List.of(small), saveRule(groupId, "and", "18,acm", "5", "19,.0.1", "6"));
		// This resource is given no state at all.
		long stateless = insert("INSERT INTO Resources (RESOURCENAME) VALUES ('g9-nostate')");
		// Condition 4 on the In Use state id must find the stateless resource and skip small, so a
		// resource without a state is kept by this condition.
		List<Object> notInUse = saveRule(groupId, "or", "4," + stateId("In Use"), "4");
		assertTrue(notInUse.contains(stateless) && !notInUse.contains(small));
		// The edit page reads the stored condition back as 4.
		assertEquals("4", call("mode=showeditpage&isEdit=true&groupId=" + groupId).getJSONObject("attributes").getJSONObject("GroupResourcesForm").getString("rowCondVal1"));

		// Saving again replaces the rule. Acme9 under condition 3 and 0.1 under condition 1 still
		// find only small, and the edit form returns both values and both codes unchanged.
		assertEquals(List.of(small), saveRule(groupId, "and", "18,Acme9", "3", "19,0.1", "1"));
		JSONObject form = call("mode=showeditpage&isEdit=true&groupId=" + groupId).getJSONObject("attributes").getJSONObject("GroupResourcesForm");
		assertEquals("18,Acme9", form.getString("rowVal1"));
		assertEquals("3", form.getString("rowCondVal1"));
		assertEquals("19,0.1", form.getString("rowVal2"));
		assertEquals("1", form.getString("rowCondVal2"));
	}

	static Object stateId(String name) throws Exception
	{
		return DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), name, 0)).getFirstValue("ResourceState", "RESOURCESTATEID");
	}

	static List<Object> sorted(List<Object> ids)
	{
		// Casts each id to Long, the type the RESOURCEID values have, and sorts ascending in place
		// before returning the same list.
		ids.sort((x, y) -> Long.compare((Long) x, (Long) y));
		return ids;
	}

	@Test
	void permissionAndGroupAccess() throws Exception
	{
		String groupId = group("G9-private", "StaticGroup");
		// A user with a login, an account and the technician key g9-key, but with no role yet, so
		// creating a group is refused.
		long nobody = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES ('g9-nobody')");
		long login = insert("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, 'g9-nobody')", nobody);
		long account = insert("INSERT INTO AaaAccount (LOGIN_ID) VALUES (?)", login);
		sql("INSERT INTO TechnicianKey (USERID, TECHNICIAN_KEY) VALUES (?, 'g9-key')", nobody);
		assertEquals("AuthError", new JSONObject(get("/GroupResources.do?mode=add&createGroup=1&groupName=x&groupType=StaticGroup", "g9-key").body()).getString("forward"));

		// With CreateInventoryWS this user can create a group. The group made by the default
		// caller stays closed to this user, while the user's own group opens on the pickResources
		// page.
		sql("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = 'CreateInventoryWS'", account);
		assertEquals("AuthError", new JSONObject(get("/GroupResources.do?mode=showeditpage&isEdit=true&groupId=" + groupId, "g9-key").body()).getString("forward"));
		String own = new JSONObject(get("/GroupResources.do?mode=add&createGroup=1&groupName=G9-own&groupType=StaticGroup", "g9-key").body()).getJSONObject("attributes").getString("groupId");
		assertEquals("pickResources", new JSONObject(get("/GroupResources.do?mode=showeditpage&isEdit=true&groupId=" + own, "g9-key").body()).getString("forward"));
	}
}
