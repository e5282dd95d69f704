package com.calvodex.servicedesk.asset.util;

/**
 * Scan state shared across the server.
 */
public class ScanUtil
{
	/** True while the data received from remote servers is being imported. */
	public static boolean isRemoteDataProcessing = false;
}
