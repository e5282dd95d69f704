/*
 * Reads a purchase order's status name from its nested status object, giving null when either the
 * object or its name is missing.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A record of the "purchase_order" entity.
 */
public class PurchaseOrderBean extends EntityBeanObject
{
	/** The name of the PO's status, or null. */
	public String getStatus()
	{
		org.json.JSONObject status = optJSONObject("status");
		return status == null ? null : status.optString("name", null);
	}
}
