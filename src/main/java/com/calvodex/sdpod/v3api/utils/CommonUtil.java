package com.calvodex.sdpod.v3api.utils;

/**
 * Conversions of API values.
 */
public final class CommonUtil
{
	private CommonUtil()
	{
	}

	/** A number, or its text, as a Long; null stays null. */
	public static Long getLong(Object value)
	{
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
	}
}
