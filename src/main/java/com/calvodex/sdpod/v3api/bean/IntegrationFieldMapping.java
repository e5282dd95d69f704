/*
 * Gives the names of a mapping's source and destination fields, each read from its own nested
 * object.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * One field mapping of a sync rule (entity integration_field_mapping): the device's field
 * (source_field) whose value goes into the record's field (destination_field), each as {name}.
 */
public class IntegrationFieldMapping extends EntityBeanObject
{
	public String getSourceField()
	{
		// getJSONObject throws when source_field is absent; an object without a name gives null.
		return getJSONObject("source_field").optString("name", null);
	}

	public String getDestinationField()
	{
		return getJSONObject("destination_field").optString("name", null);
	}
}
