/*
 * Checks the remote data servlet over HTTP. Accepted operations answer a JSON body, which call
 * parses. Refused ones are read through refusal, which expects status 406 and finds the reason as
 * a response header whose name is the reason text. The successful calls use the apiKey inherited
 * from the base class. The last refusal needs a second user whose key is inserted straight into
 * the database.
 */
package com.adventnet.servicedesk.discoveryServlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.server.utils.SDDataManager;

class RemoteDataServletTest extends ServerTestBase
{
	private static JSONObject call(String form) throws Exception
	{
		// The form travels as the POST body. A reply that is not JSON makes the JSONObject
		// constructor throw, which fails the test.
		return new JSONObject(post("/servlet/RemoteDataServlet", form).body());
	}

	/** The refusal's header, read with the HTTP client a remote server uses (the reason is a header name with spaces). */
	private static String refusal(String header, String query) throws Exception
	{
		// Here the query rides in the URL of an empty POST. Try-with-resources closes both the
		// response and the client, even when the status assertion fails.
		try (CloseableHttpClient client = HttpClients.createDefault();
			CloseableHttpResponse response = client.execute(new HttpPost(url("/servlet/RemoteDataServlet?" + query)))) {
			assertEquals(406, response.getStatusLine().getStatusCode());
			// Returns null when the header is absent, so assertEquals reports the missing reason
			// instead of throwing a NullPointerException.
			return response.containsHeader(header) ? response.getFirstHeader(header).getValue() : null;
		}
	}

	@Test
	void sitesAndSnmpSettingsForAnAdministratorsKey() throws Exception
	{
		// The reply maps site ids to names, and site 1 is the default site.
		assertEquals("Base Site", call("operation=GetSites&apiKey=" + apiKey).getString("1"));
		assertEquals("success", call("operation=GetSites&test=true&apiKey=" + apiKey).getString("status"));
		JSONObject snmp = call("operation=getSNMPCentralSyncData&apiKey=" + apiKey);
		assertEquals(0, snmp.getLong("CENTRAL_SNMP_MODEL"));
	}

	@Test
	void refusalsAnswer406WithTheReasonAsHeader() throws Exception
	{
		assertEquals("true", refusal("API Key Missing", "operation=GetSites"));
		assertEquals("true", refusal("Authentication Failed", "operation=GetSites&apiKey=wrong"));
		// PushData names a site that does not exist, so the refusal comes before any data is
		// handled.
		assertEquals("true", refusal("Site Not Available", "operation=PushData&siteName=Nowhere&apiKey=" + apiKey));
		// For a build mismatch the header carries the server's own build number instead of "true",
		// so a sent build of 1 is answered with the real one.
		assertEquals(SDDataManager.getInstance().getBuildNumber(), refusal("Build doesnt match, upgrade remote", "operation=PushData&buildnumber=1&apiKey=" + apiKey));

		// A new user given only a technician key, with no further rows, is expected to pass
		// authentication but fail the privilege check.
		sql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('rds-requester')");
		sql("INSERT INTO TechnicianKey (USERID, TECHNICIAN_KEY) SELECT USER_ID, 'RDS-KEY' FROM AaaUser WHERE FIRST_NAME = 'rds-requester'");
		assertEquals("true", refusal("Not enough privilege to add asset", "operation=GetSites&apiKey=RDS-KEY"));
	}
}
