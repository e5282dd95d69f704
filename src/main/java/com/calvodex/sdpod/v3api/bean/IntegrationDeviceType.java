/*
 * Reads a device type record's values from its JSON: the name and type key as strings, the nested
 * service object with its id and name, and the meta info as text.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A device type reported by a monitoring service (entity integration_device_type): its name, the
 * service's own type key (device_type), its service and its meta info (the JSON text describing
 * the device's fields).
 */
public class IntegrationDeviceType extends EntityBeanObject
{
	public String getName()
	{
		return optString("name", null);
	}

	public String getDeviceType()
	{
		return optString("device_type", null);
	}

	public JSONObject getService()
	{
		return optJSONObject("service");
	}

	public Long getServiceId()
	{
		// getService is read twice, and getLong throws when the service has no id, whereas a
		// missing service name gives null.
		return getService() == null ? null : getService().getLong("id");
	}

	public String getServiceName()
	{
		return getService() == null ? null : getService().optString("name", null);
	}

	public String getMetaInfo()
	{
		// Whatever JSON value meta_info holds, whether object, array or string, comes back as its
		// text.
		return isNull("meta_info") ? null : get("meta_info").toString();
	}
}
