/*
 * Exercises the LDAP settings handler against an in-memory directory: saving, editing and deleting
 * adapters, turning LDAP login on, and importing users. The directory starts once before all tests
 * and stops after them. cleanUp removes the users, departments, adapters, passwords, logs, audits
 * and LDAP settings the tests create, and puts the login module order back. It then drops the
 * cached SDPamConf and GlobalConfig rows so the server reads the reset values. Most tests save an
 * adapter first and reuse the ldapId from the returned form.
 */
package com.adventnet.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.util.CacheUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/** The LDAP settings (/ImportLdapUser.do) against UnboundID's in-memory directory holding ldap-users.ldif. */
class LDAPUtilTest extends ServerTestBase
{
	/**
	 * Base DN of the user entries; tests add entries below it.
	 */
	private static final String PEOPLE = "ou=people,dc=example,dc=com";
	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void startDirectory() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		// No schema, so entries added by the tests aren't checked against one.
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		// true clears the directory before loading the file.
		directory.importFromLDIF(true, new File(LDAPUtilTest.class.getResource("/ldap-users.ldif").toURI()));
		directory.startListening();
	}

	@AfterAll
	static void stopDirectory()
	{
		directory.shutDown(true);
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		// ann, bob and carl are the logins the imports create from the file's entries.
		sql("DELETE FROM AaaUser WHERE USER_ID IN (SELECT USER_ID FROM AaaLogin WHERE NAME IN ('ann', 'bob', 'carl'))");
		sql("DELETE FROM AaaContactInfo WHERE EMAILID LIKE '%@example.com'");
		sql("DELETE FROM DepartmentDefinition WHERE DEPTNAME IN ('Engineering', 'Sales')");
		// P keeps the adapters' PASSWORDIDs, since once LDAPAdapter is emptied the PasswordInfo
		// rows they pointed to can no longer be found.
		sql("CREATE TEMP TABLE P AS SELECT PASSWORDID FROM LDAPAdapter");
		sql("DELETE FROM LDAPAdapter");
		sql("DELETE FROM PasswordInfo WHERE PASSWORDID IN (SELECT PASSWORDID FROM P)");
		sql("DROP TABLE P");
		sql("DELETE FROM SystemLog WHERE MODULE = 'LDAP'");
		sql("DELETE FROM AdminAuditHistory WHERE ENTITY LIKE 'ldap%'");
		sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'LDAP'");
		// Removes both login modules' rows, then puts back only RememberMeLoginModule at order 1,
		// the state turnsLdapLoginOn starts from.
		sql("DELETE FROM SDPamConf WHERE PAMMODULE_ID IN (SELECT PAMMODULE_ID FROM AaaPamModule WHERE NAME IN ('LDAPLoginModule', 'RememberMeLoginModule'))");
		sql("INSERT INTO SDPamConf (PAMMODULE_ID, EXECORDER) SELECT PAMMODULE_ID, 1 FROM AaaPamModule WHERE NAME = 'RememberMeLoginModule'");
		// Drops the cached tables so the server sees the reset rows.
		CacheUtil.removeEntriesOfTables(List.of("SDPamConf", "GlobalConfig"));
	}

	private static JSONObject ldap(String form) throws Exception
	{
		// Every mode answers with the ldapSettings view, checked here once for all callers.
		JSONObject view = new JSONObject(post("/ImportLdapUser.do", form).body());
		assertEquals("ldapSettings", view.getString("forward"));
		return view;
	}

	/** Saves an adapter for the in-memory directory, the bind password sent as the page sends it (RSA-encrypted). */
	private static JSONObject save(String password, String baseDn) throws Exception
	{
		// Strips the PEM header, footer and whitespace to leave the base64 key body.
		String pem = Files.readString(new File(ServiceDeskServer.getDataDir(), "rsa-public.pem").toPath()).replaceAll("-----[A-Z ]+-----|\\s", "");
		// PKCS#1 v1.5 padding is randomised, so the ciphertext differs on every call.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		// Only the password is URL-encoded; the + in userName is decoded to a space.
		return ldap("mode=save&domainController=ldap://localhost:" + directory.getListenPort() + "&userName=cn=Directory+Manager&userPassword="
			+ URLEncoder.encode(encrypted, StandardCharsets.UTF_8) + "&baseDn=" + baseDn + "&searchFilter=(objectClass=inetOrgPerson)"
			+ "&initialContextFactory=com.sun.jndi.ldap.LdapCtxFactory&loginAttribute=uid&mailAttribute=mail&dnAttribute=distinguishedName&ldapType=OpenLDAP");
	}

	private static String adapterId(JSONObject view)
	{
		// The saved adapter's id, read from the form the view returns.
		return view.getJSONObject("attributes").getJSONObject("ImportLdapUserForm").getString("ldapId");
	}

	/** The import's counts: added, updated, failed, total. */
	private static String counts(JSONObject attributes)
	{
		JSONObject counts = attributes.getJSONObject("importCount");
		// "3 0 0 3", for example, means three added, none updated, none failed, three entries in
		// all.
		return counts.getInt("addSuccess") + " " + counts.getInt("updateSuccess") + " " + counts.getInt("addFailure") + " " + counts.getInt("totalEntries");
	}

	/**
	 * column is spliced into the SQL and login is bound as a parameter; the result is null when no
	 * such login exists.
	 */
	private static Object userOf(String column, String login) throws Exception
	{
		return queryValue("SELECT u." + column + " FROM SDUser u JOIN AaaLogin l ON l.USER_ID = u.USERID WHERE l.NAME = ?", login);
	}

	@Test
	void savesAnAdapterAndConnects() throws Exception
	{
		JSONObject view = save("secret", PEOPLE);
		assertEquals("success", view.getJSONArray("messages").getJSONObject(0).getString("type"), view.toString());
		String id = adapterId(view);
		// The stored bind password is looked up through the adapter's PASSWORDID, and an add audit
		// entry is written for the new adapter.
		assertEquals("c2VjcmV0", queryValue("SELECT p.DOMAINPASSWORD FROM LDAPAdapter a JOIN PasswordInfo p ON p.PASSWORDID = a.PASSWORDID WHERE a.LDAP_ID = ?", id));
		assertEquals("add", queryValue("SELECT OPERATION FROM AdminAuditHistory WHERE ENTITY = 'ldap_domain_controller' AND ENTITYID = ?", id));
	}

	@Test
	void refusesAWrongPasswordButKeepsTheAdapter() throws Exception
	{
		JSONObject view = save("wrong", PEOPLE);
		// The bind fails and a failure message is shown, yet the adapter row is still saved.
		assertEquals("failure", view.getJSONArray("messages").getJSONObject(0).getString("type"));
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM LDAPAdapter"));
	}

	@Test
	void anEditWithoutANewPasswordConnectsWithTheStoredOneAndAuditsTheChange() throws Exception
	{
		String id = adapterId(save("secret", PEOPLE));
		// changePwd=false with an empty userPassword makes the server bind with the stored
		// password, while baseDn and searchFilter change.
		JSONObject view = ldap("mode=save&changePwd=false&ldapId=" + id + "&domainController=ldap://localhost:" + directory.getListenPort()
			+ "&userName=cn=Directory+Manager&userPassword=&baseDn=dc=example,dc=com&searchFilter=(uid=*)&initialContextFactory=x"
			+ "&loginAttribute=uid&mailAttribute=mail&dnAttribute=distinguishedName&ldapType=OpenLDAP");
		assertEquals("success", view.getJSONArray("messages").getJSONObject(0).getString("type"), view.toString());
		assertEquals("base_dn", queryValue("SELECT d.COLUMNNAME FROM AdminAuditHistory h JOIN AdminAuditHistoryDiff d ON d.HISTORYID = h.HISTORYID "
			+ "WHERE h.OPERATION = 'edit' AND h.ENTITYID = ? AND d.PREV_VALUE = ?", id, PEOPLE));
		// Exactly two columns are recorded as changed for this edit, base_dn among them.
		assertEquals(2L, queryValue("SELECT COUNT(*) FROM AdminAuditHistory h JOIN AdminAuditHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.OPERATION = 'edit' AND h.ENTITYID = ?", id));
	}

	@Test
	void loadsAnAdapterForEditingAndDeletesIt() throws Exception
	{
		String id = adapterId(save("secret", PEOPLE));
		JSONObject form = ldap("mode=edit&ldapId=" + id).getJSONObject("attributes").getJSONObject("ImportLdapUserForm");
		assertEquals(PEOPLE, form.getString("baseDn"));
		// Edit mode returns the stored password in plain text, with isSecured SIMPLE.
		assertEquals("secret", form.getString("userPassword"));
		assertEquals("SIMPLE", form.getString("isSecured"));
		// Delete takes the adapter id in checkbox.
		ldap("mode=delete&checkbox=" + id);
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM LDAPAdapter"));
		assertEquals("ldap_domain_controller", queryValue("SELECT ENTITY FROM AdminAuditHistory WHERE OPERATION = 'delete' AND ENTITYID = ?", id));
	}

	@Test
	void turnsLdapLoginOn() throws Exception
	{
		// An empty form just shows the settings, with LDAP login off.
		assertFalse(ldap("").getJSONObject("attributes").getBoolean("isLDAPAuthenticationEnabled"));
		assertTrue(ldap("mode=enableLDAPAuth").getJSONObject("attributes").getBoolean("isLDAPAuthenticationEnabled"));
		// Enabling LDAP login removes RememberMeLoginModule from SDPamConf, so the query finds no
		// row.
		assertNull(queryValue("SELECT c.EXECORDER FROM SDPamConf c JOIN AaaPamModule m ON m.PAMMODULE_ID = c.PAMMODULE_ID WHERE m.NAME = 'RememberMeLoginModule'"));
		assertEquals("LDAP Authentication enabled", queryValue("SELECT MESSAGE FROM SystemLog WHERE MODULE = 'LDAP'"));
		assertEquals("ldap_auth_edit", queryValue("SELECT OPERATION FROM AdminAuditHistory WHERE ENTITY = 'ldap'"));
	}

	@Test
	void importsTheUsersWithTheirManagerThenUpdatesThemPageByPage() throws Exception
	{
		String id = adapterId(save("secret", PEOPLE));
		JSONObject first = ldap("mode=import&ldapId=" + id).getJSONObject("attributes");
		// The first import adds all three directory users and marks LDAP as imported.
		assertEquals("3 0 0 3", counts(first));
		assertTrue(first.getBoolean("isLDAPImported"));
		// After the import ann reports to bob, and her department, mobile and default site come
		// across too.
		assertEquals(userOf("USERID", "bob"), userOf("REPORTINGTO", "ann"));
		assertEquals("Engineering", queryValue("SELECT d.DEPTNAME FROM UserDepartment u JOIN DepartmentDefinition d ON d.DEPTID = u.DEPTID WHERE u.USERID = ?", userOf("USERID", "ann")));
		assertEquals("+1 555 0102", queryValue("SELECT c.MOBILE FROM AaaContactInfo c JOIN AaaUserContactInfo l ON l.CONTACTINFO_ID = c.CONTACTINFO_ID WHERE l.USER_ID = ?", userOf("USERID", "ann")));
		assertEquals(userOf("SITEID", "ann"), queryValue("SELECT SITEID FROM SiteDefinition WHERE ISDEFAULTSITE"));
		// PAGE_SIZE 1 makes the second import fetch one entry per page; the same three users are
		// then updated, not added again.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LDAP', 'PAGE_SIZE', '1')");
		JSONObject again = ldap("mode=import&ldapId=" + id).getJSONObject("attributes");
		// ann still has one login, so the update created no duplicate.
		assertEquals("0 3 0 3", counts(again));
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM AaaLogin WHERE NAME = 'ann'"));
	}

	@Test
	void aManagerOutsideTheSearchBaseIsImportedByItsDN() throws Exception
	{
		// The search base is ann's own entry, the + standing for a space, so only she is found;
		// her manager bob is fetched by DN and imported too, giving two entries.
		String id = adapterId(save("secret", "cn=Ann+Lee," + PEOPLE));
		assertEquals("2 0 0 2", counts(ldap("mode=import&ldapId=" + id).getJSONObject("attributes")));
		assertEquals(userOf("USERID", "bob"), userOf("REPORTINGTO", "ann"));
	}

	@Test
	void aManagerMissingFromTheDirectoryIsLeftOutAndTheImportEnds() throws Exception
	{
		// dan's manager DN points at no entry in the directory.
		directory.add("dn: cn=Dan Fox," + PEOPLE, "objectClass: inetOrgPerson", "cn: Dan Fox", "sn: Fox", "displayName: Dan Fox", "uid: dan", "manager: cn=Nobody," + PEOPLE);
		try {
			String id = adapterId(save("secret", PEOPLE));
			// The timeout stops the test if the import waits on the missing manager; dan is still
			// added, with no REPORTINGTO.
			JSONObject attributes = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> ldap("mode=import&ldapId=" + id)).getJSONObject("attributes");
			assertEquals("4 0 0 4", counts(attributes));
			assertNull(userOf("REPORTINGTO", "dan"));
		} finally {
			directory.delete("cn=Dan Fox," + PEOPLE);
			// dan is removed here because cleanUp deletes only ann, bob and carl.
			sql("DELETE FROM AaaUser WHERE USER_ID IN (SELECT USER_ID FROM AaaLogin WHERE NAME = 'dan')");
		}
	}

	@Test
	void entriesWithoutALoginFailAndAreListedInTheLogEntrysCSV() throws Exception
	{
		String id = adapterId(save("secret", PEOPLE));
		// employeeNumber as the login attribute makes every entry fail with no login name.
		sql("UPDATE LDAPAdapter SET LOGIN_ATTRIBUTE = 'employeeNumber'");
		JSONObject counts = ldap("mode=import&ldapId=" + id).getJSONObject("attributes").getJSONObject("importCount");
		assertEquals(3, counts.getInt("addFailure"));
		// errorLogId names a CSV under the data directory's systemlog folder, listing each failure
		// by display name with its message.
		String csv = Files.readString(new File(ServiceDeskServer.getDataDir(), "systemlog/" + counts.getLong("errorLogId") + ".csv").toPath());
		assertTrue(csv.startsWith("Login Name,Error Message\n") && csv.contains("Ann Lee,\"Login name not available\""), csv);
	}

	@Test
	void anEntryWithoutALoginFailsOnTheSecondImportToo() throws Exception
	{
		// Eve has no uid, the adapter's login attribute.
		directory.add("dn: cn=Eve Ray," + PEOPLE, "objectClass: inetOrgPerson", "cn: Eve Ray", "sn: Ray", "displayName: Eve Ray");
		try {
			String id = adapterId(save("secret", PEOPLE));
			ldap("mode=import&ldapId=" + id);
			JSONObject again = ldap("mode=import&ldapId=" + id).getJSONObject("attributes");
			// The second import updates the three users and fails Eve again: four entries in all.
			assertEquals("0 3 1 4", counts(again));
			String csv = Files.readString(new File(ServiceDeskServer.getDataDir(), "systemlog/" + again.getJSONObject("importCount").getLong("errorLogId") + ".csv").toPath());
			assertTrue(csv.contains("Eve Ray,\"Login name not available\""), csv);
		} finally {
			directory.delete("cn=Eve Ray," + PEOPLE);
		}
	}
}
