package com.adventnet.authentication.util;

import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.mindrot.jbcrypt.BCrypt;

import com.calvodex.mdh.MDHThreadLocal;

/**
 * Stand-in for the maker's authentication library: the signed-in user's credential (the thread's
 * user, set by the sign-in filter) and password hashing with a given salt, by bcrypt or, in FIPS
 * mode, PBKDF2WithHmacSHA512 (210000 iterations, 512 bits, Base64).
 */
public final class AuthUtil
{
	private AuthUtil()
	{
	}

	/** The signed-in user's id, or null when no user is signed in. */
	public static Object getUserCredential()
	{
		return MDHThreadLocal.getUserId();
	}

	public static String getEncryptedPassword(String password, String salt, String algorithm) throws Exception
	{
		if ("bcrypt".equals(algorithm)) {
			return BCrypt.hashpw(password, salt);
		}
		KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 210000, 512);
		return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded());
	}
}
