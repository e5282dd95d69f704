/*
 * Configures MLAModuleHandler for releases by passing five fixed table and column names to its
 * constructor. The constructor is protected, so only subclasses such as the MSP handler, or code
 * in this package, can make further instances.
 */
package com.calvodex.servicedesk.release.handler;

import com.calvodex.servicedesk.approval.MLAModuleHandler;

/**
 * The multi-level approval handler of releases: the table mapping them to their approval levels
 * and their base table.
 */
public class ReleaseApprovalHandler extends MLAModuleHandler
{
	private static final ReleaseApprovalHandler INSTANCE = new ReleaseApprovalHandler();

	protected ReleaseApprovalHandler()
	{
		super("Release_ApprovalLevel", "LEVELID", "RELEASEID", "Release", "RELEASEID");
	}

	public static ReleaseApprovalHandler getInstance()
	{
		return INSTANCE;
	}
}
