package com.zoho.framework.utils.crypto;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.adventnet.servicedesk.server.ServiceDeskServer;

/**
 * Stand-in for the maker's crypto library: reversible encryption of stored secrets with AES-GCM.
 * The key is made at random on first use and kept in <data dir>/crypto.key. A value is the
 * Base64 of a random 12-byte IV followed by the cipher text.
 */
public final class CryptoUtil
{
	private static final String KEY_FILE = "crypto.key";
	private static SecretKey key;

	private CryptoUtil()
	{
	}

	private static synchronized SecretKey key() throws Exception
	{
		if (key == null) {
			File file = new File(ServiceDeskServer.getDataDir(), KEY_FILE);
			if (!file.exists()) {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				Files.write(file.toPath(), generator.generateKey().getEncoded());
			}
			key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
		}
		return key;
	}

	public static String encrypt(String plain) throws Exception
	{
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}

	public static String decrypt(String encrypted) throws Exception
	{
		byte[] data = Base64.getDecoder().decode(encrypted);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}
}
