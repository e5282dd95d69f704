/*
 * A constant holder, which cannot be instantiated, of the Long result codes of device and
 * relationship syncs.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * The result codes of a device or relationship sync (status_code of the monitoring services'
 * replies); getErrorCodeMap gives each its text.
 */
public final class IntegrationSyncRuleConstants
{
	/**
	 * The codes run consecutively from 4501 to 4510. They are Long objects, so compare them with
	 * equals rather than ==, because boxed values this large are not shared.
	 */
	public static final Long RULE_NOT_AVAILBLE = 4501L;
	public static final Long RULE_CRITERIA_NOT_MATCHING = 4502L;
	public static final Long UNKNOWN_ERROR = 4503L;
	public static final Long DELETE_NOT_CONFIGURED = 4504L;
	public static final Long DEVICE_NOT_AVAILABLE = 4505L;
	public static final Long SERVICE_NOT_ENABLED = 4506L;
	public static final Long RELATIONSHIP_NOT_AVAILABLE = 4507L;
	public static final Long RELATIONSHIP_AVAILABLE = 4508L;
	public static final Long RELATIONSHIP_BULK_DELETE_SUCCESS = 4509L;
	public static final Long RELATIONSHIP_BULK_DELETE_FAILURE = 4510L;

	private IntegrationSyncRuleConstants()
	{
	}
}
