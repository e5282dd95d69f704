/*
 * Drives the mobile app security settings endpoints with JSON built by hand and checks the answer
 * and the database: the MobileAppConfig parameter rows, the OAuthCredentials row that holds the
 * encrypted client secret, and the admin audit history. save wraps a settings fragment in the
 * mobile_app_security_config object and expects a given HTTP status. reset runs after every test,
 * so each test starts with pre-auth disabled, no credential and no audit rows.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.CIApiTest.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.zoho.framework.utils.crypto.CryptoUtil;

/** The mobile app security settings through /api/v3/mobile_app_config. */
class MobileAppConfigApiTest extends ServerTestBase
{
	private static final String PATH = "/mobile_app_config/_";

	@AfterEach
	void reset() throws Exception
	{
		// A CASE with no ELSE gives NULL, so every parameter other than PRE_AUTH_ENABLED is
		// cleared; the assertNull on PRE_AUTH_CRED_ID in the last test relies on this.
		sql("UPDATE MobileAppConfig SET PARAMVALUE = CASE PARAMETER WHEN 'PRE_AUTH_ENABLED' THEN 'false' END");
		sql("DELETE FROM OAuthCredentials");
		sql("DELETE FROM AdminAuditHistory WHERE ENTITY = 'mobile_app_config'");
	}

	private static JSONObject save(int status, String settings) throws Exception
	{
		// The settings text must be a comma-separated list of JSON members with no surrounding
		// braces, as in FIRST.
		return api(status, "PUT", PATH + "save_security_configuration", "{\"mobile_app_security_config\":{" + settings + "}}");
	}

	/**
	 * A full pre-auth setup that later tests save first and then change.
	 */
	private static final String FIRST = "\"pre_auth_enabled\":true,\"pre_auth_redirect_url\":\"myapp://callback\",\"pre_auth_client_id\":\"client-1\","
		+ "\"pre_auth_client_secret\":\"s3cret\",\"pre_auth_authorize_url\":\"https://idp.test/authorize\",\"pre_auth_token_url\":\"https://idp.test/token\"";

	@Test
	void saveStoresTheCredentialEncryptedAndAudits() throws Exception
	{
		JSONObject saved = save(200, FIRST).getJSONObject("mobile_app_config");
		assertEquals("client-1", saved.getString("pre_auth_client_id"));
		// The scope was not sent, so the answer carries the default scope.
		assertEquals("openid offline_access", saved.getString("pre_auth_scope"));
		// Neither the secret nor the credential id is ever echoed back.
		assertFalse(saved.has("pre_auth_client_secret") || saved.has("pre_auth_cred_id"));
		assertEquals("true", queryValue("SELECT PARAMVALUE FROM MobileAppConfig WHERE PARAMETER = 'PRE_AUTH_ENABLED'"));
		// The credential row is found through the id stored in the PRE_AUTH_CRED_ID parameter.
		Object secret = queryValue("SELECT CLIENTSECRET FROM OAuthCredentials WHERE CREDENTIALID = "
			+ "(SELECT CAST(PARAMVALUE AS BIGINT) FROM MobileAppConfig WHERE PARAMETER = 'PRE_AUTH_CRED_ID')");
		assertEquals("s3cret", CryptoUtil.decrypt(secret.toString()));
		// The audit diff for the secret holds an empty current value, so the secret itself never
		// reaches the history; ENTITYID 1 matches the history path used below.
		assertEquals("", queryValue("SELECT d.CURRENT_VALUE FROM AdminAuditHistory h JOIN AdminAuditHistoryDiff d ON d.HISTORYID = h.HISTORYID"
			+ " WHERE h.ENTITY = 'mobile_app_config' AND h.ENTITYID = 1 AND d.HELPDESKID IS NULL AND d.COLUMNNAME = 'pre_auth_client_secret'"));
	}

	@Test
	void getAnswersTheSavedSettings() throws Exception
	{
		save(200, FIRST);
		JSONObject read = api(200, "GET", PATH + "get_security_configuration", null).getJSONObject("mobile_app_config");
		assertEquals("myapp://callback", read.getString("pre_auth_redirect_url"));
		assertEquals("https://idp.test/token", read.getString("pre_auth_token_url"));
		assertFalse(read.has("pre_auth_client_secret"));
	}

	@Test
	void historyShowsSwitchesAndSecretsWithoutTheirValues() throws Exception
	{
		save(200, FIRST);
		save(200, "\"pre_auth_enabled\":false,\"pre_auth_client_id\":\"client-2\",\"pre_auth_client_secret\":\"other\"");
		JSONArray history = api(200, "GET", "/mobile_app_config/1/_history", null).getJSONArray("history");
		// One history entry for each save.
		assertEquals(2, history.length());
		JSONObject second = new JSONObject();
		// Keys each diff entry of the second save by its field name, so the assertions do not
		// depend on the order of the diff.
		history.getJSONObject(1).getJSONArray("diff").forEach(d -> second.put(((JSONObject) d).getJSONObject("field").getString("name"), d));
		assertEquals("Disabled", second.getJSONObject("pre_auth_enabled").getString("current_value"));
		// Switches are shown as Disabled, and a changed secret as Updated with no previous value,
		// while a plain field such as the client id keeps its previous value.
		assertEquals("Updated", second.getJSONObject("pre_auth_client_secret").getString("current_value"));
		assertFalse(second.getJSONObject("pre_auth_client_secret").has("previous_value"));
		assertEquals("client-1", second.getJSONObject("pre_auth_client_id").getString("previous_value"));
	}

	@Test
	void blankSecretKeepsTheStoredOneAndTheDefaultRedirectIsStoredEmpty() throws Exception
	{
		save(200, FIRST);
		Object credential = queryValue("SELECT CREDENTIALID FROM OAuthCredentials");
		JSONObject saved = save(200, "\"pre_auth_enabled\":true,\"pre_auth_redirect_url\":\"\",\"pre_auth_client_id\":\"client-1\",\"pre_auth_client_secret\":\"\"")
			.getJSONObject("mobile_app_config");
		// An empty secret reuses the same credential row and leaves the stored secret unchanged.
		assertEquals(credential, queryValue("SELECT CREDENTIALID FROM OAuthCredentials"));
		assertEquals("s3cret", CryptoUtil.decrypt(queryValue("SELECT CLIENTSECRET FROM OAuthCredentials").toString()));
		assertEquals("", queryValue("SELECT REDIRECTURL FROM OAuthCredentials"));
		// An empty redirect is stored as an empty string, but the answer reports the server's
		// default redirect URL.
		assertEquals(url("/oauth/redirect"), saved.getString("pre_auth_redirect_url"));
		save(200, "\"pre_auth_enabled\":false,\"pre_auth_client_id\":\"\"");
		// Disabling pre-auth with an empty client id empties the stored secret.
		assertEquals("", queryValue("SELECT CLIENTSECRET FROM OAuthCredentials"));
	}

	@Test
	void malformedRedirectUrlIsRefusedAndNothingIsSaved() throws Exception
	{
		// A redirect URL with a fragment is refused.
		JSONObject status = save(400, "\"pre_auth_enabled\":true,\"pre_auth_redirect_url\":\"https://app.test/cb#frag\",\"pre_auth_client_id\":\"c\"")
			.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, status.getInt("status_code"));
		assertEquals("pre_auth_redirect_url", status.getString("field"));
		// The refusal comes before any credential row is written.
		assertNull(queryValue("SELECT CREDENTIALID FROM OAuthCredentials"));
	}

	@Test
	void failedRowUpdateAnswersTheInternalErrorMessage() throws Exception
	{
		JSONObject status = save(400, "\"pre_auth_cred_id\":\"" + "9".repeat(4001) + "\"").getJSONObject("response_status");
		assertEquals("An internal error occurred", status.getJSONArray("messages").getJSONObject(0).getString("message"));
		assertNull(queryValue("SELECT PARAMVALUE FROM MobileAppConfig WHERE PARAMETER = 'PRE_AUTH_CRED_ID'"));
	}
}
