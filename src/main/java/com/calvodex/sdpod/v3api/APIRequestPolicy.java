/*
 * A plain holder that APIRequest reads to answer isInternalCall and its sibling checks.
 */
package com.calvodex.sdpod.v3api;

/**
 * Where a request comes from and whether it is part of an import.
 */
public class APIRequestPolicy
{
	public enum RequestSourceEnum
	{
		EXTERNAL_CLIENT, WEB_CLIENT, MOBILE_CLIENT, INTERNAL
	}

	public boolean isImport;
	public RequestSourceEnum requestSource = RequestSourceEnum.INTERNAL;
}
