/*
 * Drives /NotificationConfiguration.do, which shows a notification template with its placeholders
 * on GET and saves a changed one on POST with mode=update. Replies are JSON views: their
 * attributes carry NotificationConfigurationForm (subject, content) and the placeholder lists
 * columnNames1 and columnNames2. Tests switch the PurchaseRequest and ServiceCatalog settings off
 * or add Request and Approval templates; reset undoes both after each test.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.ServerTestBase;

class NotificationConfigurationActionTest extends ServerTestBase
{
	private static final String PATH = "/NotificationConfiguration.do";

	@AfterEach
	void reset() throws Exception
	{
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER IN ('PurchaseRequest', 'ServiceCatalog')");
		sql("DELETE FROM NotificationContent WHERE MODULE IN ('Request', 'Approval')");
	}

	/**
	 * Fails the test, with the body as the message, unless the status is 200, then parses the
	 * view.
	 */
	private static JSONObject view(HttpResponse<String> response)
	{
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	/**
	 * subject and content are URL-encoded because they carry spaces, $, line breaks and HTML.
	 */
	private static JSONObject save(String notifType, String subject, String content) throws Exception
	{
		return view(post(PATH, "mode=update&notifType=" + notifType + "&subject=" + URLEncoder.encode(subject, StandardCharsets.UTF_8)
			+ "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8)));
	}

	/**
	 * Reads the stored template back through the GET view.
	 */
	private static JSONObject form(String notifType) throws Exception
	{
		return view(get(PATH + "?notifType=" + notifType)).getJSONObject("attributes").getJSONObject("NotificationConfigurationForm");
	}

	@Test
	void showsThePurchaseOrderTemplateWithItsPlaceholders() throws Exception
	{
		JSONObject page = view(get(PATH + "?notifType=POApprovedNotification"));
		assertEquals("notificationContent", page.getString("forward"));
		JSONObject attributes = page.getJSONObject("attributes");
		assertEquals("Purchase order approved", attributes.getString("NotificationFor"));
		assertEquals("Purchase order $PO is approved", attributes.getJSONObject("NotificationConfigurationForm").getString("subject"));
		// columnNames1 begins with an entry whose id is "0", followed by the placeholders such as
		// $PO.
		assertEquals("0", attributes.getJSONArray("columnNames1").getJSONObject(0).getString("id"));
		assertEquals("$PO", attributes.getJSONArray("columnNames1").getJSONObject(1).getString("id"));
		assertEquals(7, attributes.getJSONArray("columnNames2").length());
		assertEquals("PO", attributes.getString("EntityId"));
		assertEquals("yes", attributes.getString("isAssetNotifications"));
	}

	@Test
	void assetAndLoanTemplatesShowTheirNameAndPlaceholders() throws Exception
	{
		String[][] firstContentVariable = {{"Notify_Asset_Expiry", "$Expired Assets"}, {"AssignOwnerNotification", "$Assigned Assets"},
			{"NewLoanNotification", "$Loan"}, {"ExtendLoanNotification", "$Loan"}, {"notifyThresholdCountCrossover", "$ReplenishmentInfo"}};
		for (String[] type : firstContentVariable) {
			JSONObject attributes = view(get(PATH + "?notifType=" + type[0])).getJSONObject("attributes");
			assertFalse(attributes.getString("NotificationFor").startsWith("sdp."), type[0]);
			assertEquals(type[1], attributes.getJSONArray("columnNames2").getJSONObject(1).getString("id"));
		}
	}

	@Test
	void savesACleanedTemplateAndShowsItAgain() throws Exception
	{
		// The subject holds a CRLF; the content holds an onclick attribute, a zero-width space, an
		// image and a script.
		JSONObject saved = save("POCanceledNotification", "PO $PO\r\ncanceled",
			"<p onclick=\"x()\">Hi\u200B $PO</p><img src=\"/api/v3/images/1\"><script>x()</script>");
		assertEquals("onlyContentPage", saved.getString("forward"));
		JSONObject form = form("POCanceledNotification");
		// The line break in the subject becomes one space.
		assertEquals("PO $PO canceled", form.getString("subject"));
		// The handler, the zero-width space, the image and the script are all dropped, leaving the
		// paragraph and its text.
		assertEquals("<p>Hi $PO</p>", form.getString("content"));
	}

	@Test
	void anUpdateByGetIsRefused() throws Exception
	{
		// mode=update sent by GET is answered with AuthError, and the stored subject stays the
		// default.
		assertEquals("AuthError", view(get(PATH + "?mode=update&notifType=POApprovedNotification&subject=x&content=y")).getString("forward"));
		assertEquals("Purchase order $PO is approved", form("POApprovedNotification").getString("subject"));
	}

	@Test
	void purchaseRequestTemplatesAreRefusedWhilePurchaseRequestsAreOff() throws Exception
	{
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'PurchaseRequest'");
		// The save still forwards as usual, but the stored subject below is unchanged.
		assertEquals("onlyContentPage", save("PRApprovedNotification", "changed", "<p>changed</p>").getString("forward"));
		JSONObject page = view(get(PATH + "?notifType=PRApprovedNotification"));
		// With purchase requests off the page carries no columnNames1.
		assertFalse(page.getJSONObject("attributes").has("columnNames1"));
		assertEquals("Purchase request $PR is approved", form("PRApprovedNotification").getString("subject"));
	}

	@Test
	void catalogAndMultiHelpdeskTypesNeedTheirSetup() throws Exception
	{
		// A level-2 approval template exists, yet it is refused while ServiceCatalog is off.
		sql("INSERT INTO NotificationContent (NOTIFICATIONTYPE, MODULE, SUBJECT, CONTENT) VALUES ('Approval_Request_Level2', 'Approval', 's', 'c')");
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'ServiceCatalog'");
		// Notify_PortalOwner is refused as well in this setup.
		assertEquals("AuthError", view(get(PATH + "?notifType=Approval_Request_Level2")).getString("forward"));
		assertEquals("AuthError", view(get(PATH + "?notifType=Notify_PortalOwner")).getString("forward"));
	}

	@Test
	void businessRuleContentPageCarriesItsElements() throws Exception
	{
		JSONObject page = view(get(PATH + "?notifType=BusinessRule_EMail&onlyContentPage=yes&element1=a&element2=b"));
		// The element parameters are carried onto the forward as a query string, and EntityId is
		// empty.
		assertEquals("onlyContentPage?element1=a&element2=b", page.getString("forward"));
		assertEquals("", page.getJSONObject("attributes").getString("EntityId"));
	}

	@Test
	void editingARequestTemplateIsAudited() throws Exception
	{
		sql("INSERT INTO NotificationContent (NOTIFICATIONTYPE, MODULE, SUBJECT, CONTENT) VALUES ('RequestClosed', 'Request', 'Old', '<p>Same</p>')");
		// Only the subject differs from the stored row; the save forwards to cancel.
		assertEquals("cancel", save("RequestClosed", "New", "<p>Same</p>").getString("forward"));
		try (Connection connection = RelationalAPI.getInstance().getConnection();
			ResultSet rs = connection.createStatement().executeQuery("SELECT h.OPERATION, h.ENTITY, d.COLUMNNAME, d.PREV_VALUE, d.CURRENT_VALUE, d.HELPDESKID"
				+ " FROM AdminAuditHistory h JOIN AdminAuditHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.ENTITY = 'request_notification_rule'")) {
			assertTrue(rs.next());
			// Exactly one diff row: operation edit, column title, old and new subject; the
			// unchanged content is not recorded.
			assertEquals("edit title Old New", String.join(" ", rs.getString(1), rs.getString(3), rs.getString(4), rs.getString(5)));
			assertEquals("request_notification_rule", rs.getString(2));
			assertTrue(rs.getLong(6) > 0);
			assertFalse(rs.next());
		}
	}
}
