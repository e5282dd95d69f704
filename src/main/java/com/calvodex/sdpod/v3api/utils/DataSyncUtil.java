/*
 * A singleton that tells whether a request came from an integration's data sync.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Requests made by the data sync of integrations.
 */
public final class DataSyncUtil
{
	private static final DataSyncUtil INSTANCE = new DataSyncUtil();

	private DataSyncUtil()
	{
	}

	public static DataSyncUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether an integration's sync made the request (it names itself in the transient "data_from"). */
	public boolean isReqFromDataSync(APIRequest apiRequest)
	{
		// Both checks are needed: an external call that carries data_from gives false, and so does
		// an internal call without it.
		return apiRequest.isInternalCall() && apiRequest.getTransientValue("data_from") != null;
	}
}
