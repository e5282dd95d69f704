/*
 * Resolves a default-value text. hasValueForOperation decides whether the text is a known place
 * holder with a value for the operation, and autoFill then returns that value or the text
 * unchanged.
 */
package com.calvodex.servicedesk.v3api.utils;

import org.json.JSONObject;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Place holders a default value may name: $current_user (the signed-in user) and $current_time
 * (now), both known on add and update.
 */
public final class PlaceHolderUtil
{
	private PlaceHolderUtil()
	{
	}

	public static boolean hasValueForOperation(String placeHolder, EntityOperation operation)
	{
		return ("$current_user".equals(placeHolder) || "$current_time".equals(placeHolder)) && (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE);
	}

	/** The place holder's value for the field, or the text itself when it is no place holder. */
	public static Object autoFill(String placeHolder, Field field, EntityOperation operation)
	{
		if (!hasValueForOperation(placeHolder, operation)) {
			return placeHolder;
		}
		// $current_user becomes a reference {"id": userId} and $current_time becomes the epoch
		// milliseconds as a Long; field is not consulted. On GET or DELETE, or for a null text,
		// the text comes back as given.
		return "$current_user".equals(placeHolder) ? new JSONObject().put("id", MDHThreadLocal.getUserId()) : Long.valueOf(System.currentTimeMillis());
	}
}
