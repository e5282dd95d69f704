/*
 * Holds one eager instance of a ReleaseApprovalHandler subclass. Its implicit constructor calls
 * the parent's protected one, so it inherits the same table and column names.
 */
package com.calvodex.servicedesk.release.handler;

/**
 * The multi-level approval handler of releases under the managed-service-provider edition: that of releases.
 */
public class MSPReleaseApprovalHandler extends ReleaseApprovalHandler
{
	private static final MSPReleaseApprovalHandler INSTANCE = new MSPReleaseApprovalHandler();

	public static MSPReleaseApprovalHandler getInstance()
	{
		return INSTANCE;
	}
}
