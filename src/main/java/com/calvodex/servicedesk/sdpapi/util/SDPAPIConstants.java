/*
 * Holds API constants in a class that cannot be instantiated. The units list is immutable and in
 * ascending order.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.List;

/**
 * Constants of the API.
 */
public final class SDPAPIConstants
{
	/** The units of memory fields, each 1024 times the one before. */
	public static final List<String> MEMORY_ALLOWED_UNITS = List.of("B", "KB", "MB", "GB", "TB", "PB");

	private SDPAPIConstants()
	{
	}
}
