/*
 * Supplies one shared DButilities object whose behaviour is wholly inherited, handed out typed as
 * the base class.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.utils.DButilities;

/**
 * The program's database helpers for the API framework: the framework's own.
 */
public final class DBUtilitiesOP extends DButilities
{
	private static final DBUtilitiesOP INSTANCE = new DBUtilitiesOP();

	private DBUtilitiesOP()
	{
	}

	public static DButilities getInstance()
	{
		return INSTANCE;
	}
}
