/*
 * Gathers several helpers behind one eagerly made instance: they strip characters from host names
 * and file names, decrypt RSA-encrypted client values, issue a per-request CSP nonce and mask
 * values for logs. decryptDataWithRSA depends on getRSAPrivateKey. That method creates the key
 * pair on first use and writes it to the data directory, so later calls and restarts reuse the
 * same pair. Every string helper passes null through as null.
 */
package com.calvodex.servicedesk.security;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Input sanitising for names that come from the client, and the decryption of values that the
 * client sends encrypted with the server's RSA key.
 */
public final class SecurityUtil
{
	private static final SecurityUtil INSTANCE = new SecurityUtil();

	private SecurityUtil()
	{
	}

	public static SecurityUtil getInstance()
	{
		return INSTANCE;
	}

	/** The host name with every character that a host name can't hold taken out, so that it can be put into a URL. */
	public String removeURLCharacters(String host)
	{
		// Only ASCII letters, digits, dot, underscore and hyphen are kept; for example "a b:80/x"
		// becomes "ab80x".
		return host == null ? null : host.replaceAll("[^A-Za-z0-9._-]", "");
	}

	/**
	 * Decrypts a value that the client encrypted with this server's RSA public key (PKCS#1, sent
	 * in Base64). The key pair is made on first use and kept in the data directory; the public key
	 * is written there as rsa-public.pem.
	 */
	public String decryptDataWithRSA(String data) throws ServiceDeskException
	{
		try {
			// The transformation must match how the client encrypted the value; a mismatch makes
			// doFinal throw, which ends up in the ServiceDeskException below.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, getRSAPrivateKey());
			// The MIME decoder ignores line breaks and other characters outside the Base64
			// alphabet, and the decrypted bytes are read as UTF-8.
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Every failure, from bad Base64 to an unreadable key file, is reported under the same
			// error code, with the cause kept.
			throw new ServiceDeskException("ER_PASSWORD_ENCRYPT_FAILED", "The value could not be decrypted", e);
		}
	}

	/** The server's RSA private key, made with its public key on first use. */
	public synchronized PrivateKey getRSAPrivateKey() throws Exception
	{
		File privateFile = new File(SDDataManager.getInstance().getRootDir(), "rsa-private.key");
		KeyFactory factory = KeyFactory.getInstance("RSA");
		// The method is synchronized on the instance, which stops two first calls from each
		// generating a pair and overwriting each other's file.
		if (!privateFile.isFile()) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			// getEncoded gives the private key in PKCS#8 form, which is what the
			// PKCS8EncodedKeySpec read at the end of the method expects.
			Files.write(privateFile.toPath(), pair.getPrivate().getEncoded());
			// The public key's X.509 encoding is wrapped as PEM: Base64 in lines of 64 characters
			// separated by newlines.
			String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
			// Later calls check only the private key file, so the public key file is written just
			// once, when the pair is created.
			Files.write(new File(privateFile.getParentFile(), "rsa-public.pem").toPath(), pem.getBytes(StandardCharsets.US_ASCII));
		}
		// The key is read back from the file on every call, including right after it was written.
		return factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile.toPath())));
	}

	/** The request's nonce for inline scripts and handlers: made at random on first use, then kept on the request. */
	public String getCSPNonce(javax.servlet.http.HttpServletRequest request)
	{
		if (request == null) {
			return null;
		}
		// The nonce is kept as a request attribute, so every call for the same request returns the
		// same value.
		String nonce = (String) request.getAttribute("CSP_NONCE");
		if (nonce == null) {
			byte[] random = new byte[16];
			new java.security.SecureRandom().nextBytes(random);
			// 16 random bytes encode to a 24-character Base64 string.
			nonce = Base64.getEncoder().encodeToString(random);
			request.setAttribute("CSP_NONCE", nonce);
		}
		return nonce;
	}

	/** Which part of a value the log mask hides. */
	public enum MASKING_TYPE
	{
		/** All but the first half. */
		SUFFIX
	}

	/** The value for a log line: all but its first and last characters as '*' (a value of two characters or fewer wholly). */
	public String getMaskedContent(String value)
	{
		if (value == null) {
			return null;
		}
		// For example, "secret" gives "s****t" and "ab" gives "**".
		return value.length() <= 2 ? "*".repeat(value.length()) : value.charAt(0) + "*".repeat(value.length() - 2) + value.charAt(value.length() - 1);
	}

	/** The value for a log line with the part the type names replaced by '*'. */
	public String getMaskedContent(String value, MASKING_TYPE type)
	{
		if (value == null) {
			return null;
		}
		// The kept length rounds up, so "abcde" keeps 3 characters and gives "abc**".
		int kept = (value.length() + 1) / 2;
		return value.substring(0, kept) + "*".repeat(value.length() - kept);
	}

	/** The name without ".." and path separators, so that it stays inside the folder it is joined to. */
	public String removeDirectoryTraversalChars(String name)
	{
		// Separators are removed before "..", so "a/../b" first becomes "a..b" and then "ab".
		return name == null ? null : name.replace("/", "").replace("\\", "").replace("..", "");
	}
}
