/*
 * Named custom checks for field values, each a regular expression that the whole value must match;
 * isCustomValidationSupported finds a check by its constant name in any case, and validate rejects
 * a value that does not fit.
 */
package com.calvodex.sdpod.v3api.field.validator;

import java.util.Arrays;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.APIFieldCustomValidator;

/**
 * The custom field checks this product supports, by name (upper-cased: "email" is EMAIL).
 */
public enum CustomFieldValidator implements APIFieldCustomValidator
{
	EMAIL("[^@\\s]+@[^@\\s]+");

	private final String pattern;

	CustomFieldValidator(String pattern)
	{
		this.pattern = pattern;
	}

	public static boolean isCustomValidationSupported(String name)
	{
		return name != null && Arrays.stream(values()).anyMatch(v -> v.name().equalsIgnoreCase(name));
	}

	@Override
	public void validate(Field field, Object value) throws SDPAPIException
	{
		// A null value is never checked; any other value is checked through its toString. EMAIL
		// needs exactly one @ with no spaces on either side, so a@b passes and a@b c gives 4001
		// naming the field.
		if (value != null && !value.toString().matches(pattern)) {
			throw new SDPAPIException(4001, field.getName());
		}
	}
}
