package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;

/**
 * What a sync rule's filter is evaluated against: the device reported by a monitoring service
 * (its device_info), with its device type and, when there is one, its stored rows.
 */
public class IntegrationEntityDOHolder
{
	private final String deviceType;
	private final DataObject dataObject;
	private final JSONObject bean;

	public IntegrationEntityDOHolder(String deviceType, DataObject dataObject, JSONObject bean)
	{
		this.deviceType = deviceType;
		this.dataObject = dataObject;
		this.bean = bean;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public DataObject getDataObject()
	{
		return dataObject;
	}

	/** The device's value of the field, or null. */
	public Object getValue(String field)
	{
		Object value = bean.opt(field);
		return value == JSONObject.NULL ? null : value;
	}
}
