/*
 * Static helpers that read loosely typed API values: one tells whether a value was given at all,
 * the other turns it into a Long.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Conversions of API values.
 */
public final class CommonUtil
{
	private CommonUtil()
	{
	}

	/** Whether the value is given: not null, JSON null, nor blank text. */
	public static boolean isValid(Object value)
	{
		return value != null && value != org.json.JSONObject.NULL && !value.toString().isBlank();
	}

	/** A number, or its text, as a Long; null stays null. */
	public static Long getLong(Object value)
	{
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		// Other numbers are truncated, so 3.9 becomes 3. Any other object is parsed from its
		// trimmed text, so " 42 " gives 42, and non-numeric text throws NumberFormatException.
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
	}
}
