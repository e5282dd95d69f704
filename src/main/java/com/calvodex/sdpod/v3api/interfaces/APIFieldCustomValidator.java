/*
 * Rejects a field's value by throwing SDPAPIException from validate; instances come from
 * ApiInterface.getCustomFieldValidatorInstance.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * A check of a field's value beyond its type, named by the field's "custom_validator" metadata.
 */
public interface APIFieldCustomValidator
{
	void validate(Field field, Object value) throws SDPAPIException;
}
