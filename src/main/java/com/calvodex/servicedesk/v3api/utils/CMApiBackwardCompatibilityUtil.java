/*
 * Checks and switches the older API form in which a record's additional fields sit inside a holder
 * object. isValidSubFormInput walks an input and descends into each holder.
 * handleBackwardCompatibilityFromUI records in the thread-local request info whether the caller
 * asked for that form.
 */
package com.calvodex.servicedesk.v3api.utils;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;

/**
 * The older input and output form of custom modules and CI types, with their additional fields
 * inside a holder ("udf_fields" or "cm_fields").
 */
public final class CMApiBackwardCompatibilityUtil
{
	private CMApiBackwardCompatibilityUtil()
	{
	}

	/** Every key of the input, and of its holders, must be a field of the entity; 4011 otherwise. */
	public static void isValidSubFormInput(Entity entity, JSONObject input) throws SDPAPIException
	{
		// Empty input passes. The first unknown key ends the walk, so the key the 4011 names
		// depends on the key set's order. For example, {"name":…, "udf_fields":{"udf_x":…}} checks
		// name and then udf_x.
		for (String key : input.keySet()) {
			// A holder name counts as a holder only when its value is an object; with any other
			// value it must itself be a field. Holders inside holders are walked the same way.
			if (("udf_fields".equals(key) || "cm_fields".equals(key)) && input.get(key) instanceof JSONObject) {
				isValidSubFormInput(entity, input.getJSONObject(key));
			} else if (EntityFields.getFieldByName(entity, key) == null) {
				throw new SDPAPIException(4011, key);
			}
		}
	}

	/** A request with the parameter "udf_holder_format=old" asks for the older form; the thread then knows it. */
	public static boolean handleBackwardCompatibilityFromUI(URIParseResult uriParseResult, HttpServletRequest request)
	{
		boolean old = "old".equals(request.getParameter("udf_holder_format"));
		// The flag is written on every call, false included, so a thread reused for a later
		// request does not keep a true left by an earlier one; uriParseResult is not read.
		MDHThreadLocal.setAdditionalInfo("isCMBackwardCompatibilityEnabled", old);
		return old;
	}
}
