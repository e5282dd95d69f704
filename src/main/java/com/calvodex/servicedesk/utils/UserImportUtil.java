/*
 * Converts date-time values imported from a directory into epoch milliseconds for the user's
 * additional fields. It looks up the field's type in the user entity's metadata and leaves every
 * other value untouched.
 */
package com.calvodex.servicedesk.utils;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

/**
 * Helpers of the user imports (from a directory or a file).
 */
public final class UserImportUtil
{
	/**
	 * Fourteen digits: year, month, day, hour, minute and second, with no zone.
	 */
	private static final DateTimeFormatter GENERALIZED_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private UserImportUtil()
	{
	}

	/**
	 * The imported value as the user's additional field takes it: a date-time field takes
	 * milliseconds, and a directory ("ldap") gives it as a generalized time (20240131120000Z, its
	 * first 14 digits read as UTC). Other values, and values of unknown fields, stay as they are.
	 */
	public static String getProperValueForUDF(String udfKey, String value, String source)
	{
		Field field = EntityFields.getFieldByName(Entity.getByName("user"), udfKey);
		// All four must hold: a known field, the DATETIME type, the source "ldap", and a value
		// starting with 14 digits. Anything after those digits, such as a zone suffix or a
		// fraction, is ignored, and the time is always read as UTC.
		if (field != null && field.getFieldType() == FieldType.DATETIME && "ldap".equals(source) && value.matches("\\d{14}.*")) {
			return String.valueOf(LocalDateTime.parse(value.substring(0, 14), GENERALIZED_TIME).toInstant(ZoneOffset.UTC).toEpochMilli());
		}
		return value;
	}
}
