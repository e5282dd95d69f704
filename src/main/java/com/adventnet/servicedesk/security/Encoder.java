/*
 * Converts a password to its stored string and back, as Base64 of its UTF-8 bytes; the two methods
 * are exact inverses and pass null through unchanged.
 */
package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The stored form of a password (PasswordInfo.DOMAINPASSWORD): the text's UTF-8 bytes in Base64.
 */
public final class Encoder
{
	private Encoder()
	{
	}

	/** The stored form of the text. */
	public static String convertToNewBase(String text)
	{
		return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The text of a stored form. */
	public static String convertFromBase(String stored)
	{
		// Base64.getDecoder throws IllegalArgumentException on a string that is not valid Base64.
		return stored == null ? null : new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8);
	}
}
