/*
 * Drives the central-server settings action over HTTP and checks what it stores through
 * ExportImportUtil's server properties. Each save first flags this server as a remote one, since a
 * server without that flag is answered with AuthError. reset clears the flag and empties
 * CentralServerSettings after every test. The API key travels as the settings page sends it:
 * RSA-encrypted with the server's public key, then Base64- and URL-encoded. The last test runs a
 * local TLS listener with a self-signed certificate to see the custom trust for
 * DistributedAssetScan added on an https save and removed on an http one.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

class CentralServerDetailsActionTest extends ServerTestBase
{
	@AfterEach
	void reset() throws Exception
	{
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'IsRemoteServer'");
		sql("DELETE FROM CentralServerSettings");
	}

	/** The value encrypted with the server's public key, as the settings page sends the API key. */
	private static String encrypt(String value) throws Exception
	{
		// Strips the PEM armour lines and all whitespace, leaving the Base64 of the X.509 key
		// encoding that X509EncodedKeySpec expects.
		String pem = Files.readString(new File(ServiceDeskServer.getDataDir(), "rsa-public.pem").toPath()).replaceAll("-----[A-Z ]+-----|\\s", "");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
		// Base64 output can hold '+', '/' and '=', which a form body would misread, so the cipher
		// text is URL-encoded as well.
		return URLEncoder.encode(Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
	}

	private static JSONObject save(String form) throws Exception
	{
		// Set before every post because the action answers AuthError unless this server is flagged
		// remote, as the second test shows.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'IsRemoteServer'");
		return new JSONObject(post("/CentralServerDetails.do", form).body());
	}

	@Test
	void savesTheSettingsWithTheDecryptedKeyAndKeepsTheKeyWhenNoneIsSent() throws Exception
	{
		// fetch=true is expected back as the fetchSite attribute, and an empty siteName is
		// expected to be answered with Base Site.
		JSONObject page = save("fetch=true&serverName=central.example/x&serverPort=8443&serverProtocol=http&siteName=&apiKey=" + encrypt("KEY-1"));
		assertEquals("centralServerSettingsPage", page.getString("forward"));
		assertEquals("success", page.getJSONArray("messages").getJSONObject(0).getString("type"));
		assertEquals("true", page.getJSONObject("attributes").getString("fetchSite"));
		assertEquals("Base Site", page.getJSONObject("attributes").getString("siteName"));
		Properties props = ExportImportUtil.getInstance().getServerProps(false);
		// The slash is expected to be dropped from the server name: central.example/x is stored as
		// central.examplex.
		assertEquals("central.examplex", props.get("ServerName"));
		assertEquals("8443", props.get("ServerPort"));
		assertEquals("http", props.get("ServerProtocol"));
		assertEquals("KEY-1", props.get("apiKey"));

		// An empty apiKey must leave the stored key unchanged, while the other fields, such as
		// port 8080, are still saved.
		save("fetch=false&serverName=central.example&serverPort=8080&serverProtocol=http&siteName=Base%20Site&apiKey=");
		assertEquals("KEY-1", ExportImportUtil.getInstance().getServerProps(false).get("apiKey"));
		assertEquals("8080", ExportImportUtil.getInstance().getServerProps(false).get("ServerPort"));
	}

	@Test
	void anUndecryptableKeyOrAMissingProxySavesNothingAndOnlyARemoteServerHasTheSettings() throws Exception
	{
		// This key value was not produced by encrypt, so decryption fails and the error message
		// comes back instead of a save.
		JSONObject page = save("fetch=false&serverName=central.example&serverPort=8080&serverProtocol=http&apiKey=bm02MDEoT7A8uDFaNT%3D%3D");
		assertEquals("The API key could not be decrypted. Enter it again.", page.getJSONArray("messages").getJSONObject(0).getString("message"));
		// Turning the proxy on without proxy settings is refused in the same way, and neither
		// refused save may leave a ServerName behind.
		JSONObject noProxy = save("fetch=false&serverName=central.example&serverPort=8080&serverProtocol=http&isProxyEnabled=true");
		assertEquals("Configure proxy", noProxy.getJSONArray("messages").getJSONObject(0).getString("message"));
		assertNull(ExportImportUtil.getInstance().getServerProps(false).get("ServerName"));

		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'IsRemoteServer'");
		assertEquals("AuthError", new JSONObject(get("/CentralServerDetails.do").body()).getString("forward"));
	}

	@Test
	void httpsToAnUntrustedCertificateAddsTheCustomTrustAndHttpRemovesIt() throws Exception
	{
		// Any keystore left from an earlier run is removed first, because keytool will not add the
		// tls alias to a store that already holds it.
		File keyStoreFile = new File(ServiceDeskServer.getDataDir(), "tls-test.p12");
		keyStoreFile.delete();
		// The JDK's keytool makes a self-signed RSA key pair for localhost, valid for two days; a
		// non-zero exit code fails the test.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "tls",
			"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keyStoreFile.getPath(), "-storepass", "secret", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(Files.newInputStream(keyStoreFile.toPath()), "secret".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "secret".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// Only key managers are given, because the listener presents its certificate and does not
		// check clients.
		serverContext.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which getLocalPort then supplies to the form
		// and to the client.
		try (SSLServerSocket tls = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
			Thread acceptor = new Thread(() -> {
				// Handshakes every connection so the action can fetch the certificate. Errors are
				// ignored while the listener is open, and the loop ends once closing the listener
				// at the end of the try makes accept fail.
				while (true) {
					try (SSLSocket socket = (SSLSocket) tls.accept()) {
						socket.startHandshake();
					} catch (Exception e) {
						if (tls.isClosed()) {
							return;
						}
					}
				}
			});
			// A daemon thread cannot keep the JVM alive even if the loop never ends.
			acceptor.setDaemon(true);
			acceptor.start();
			String server = "&serverName=localhost&serverPort=" + tls.getLocalPort();
			// An https save with secureConnection=on against this untrusted certificate is
			// expected to configure a custom trust store.
			save("fetch=false&serverProtocol=https&secureConnection=on" + server);
			assertTrue(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan"));
			// A completed handshake with this context shows that the stored trust includes the
			// self-signed certificate; without it the handshake would throw.
			SSLContext trusting = PKIXPathUtil.getInstance().getSSLContext("DistributedAssetScan");
			try (SSLSocket client = (SSLSocket) trusting.getSocketFactory().createSocket("localhost", tls.getLocalPort())) {
				client.startHandshake();
			}

			// Switching the same server to http must remove the custom trust again.
			save("fetch=false&serverProtocol=http" + server);
			assertFalse(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan"));
		}
	}
}
