/*
 * Wraps a device's JSON so that a sync rule's filter can read its fields one at a time.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;

/**
 * What a sync rule's filter is evaluated against: the device reported by a monitoring service
 * (its device_info). A rule reads the device's values only; the device type and stored rows the
 * caller hands in are not kept.
 */
public class IntegrationEntityDOHolder
{
	private final JSONObject bean;

	public IntegrationEntityDOHolder(String deviceType, DataObject dataObject, JSONObject bean)
	{
		this.bean = bean;
	}

	/** The device's value of the field, or null. */
	public Object getValue(String field)
	{
		Object value = bean.opt(field);
		// An absent field and a field set to JSON null both come back as null, so callers need
		// only one null check.
		return value == JSONObject.NULL ? null : value;
	}
}
