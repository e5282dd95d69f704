/*
 * Reuses the change handler's tables unchanged through the inherited constructor, under a separate
 * instance of its own; its getInstance hides the parent's static one.
 */
package com.calvodex.servicedesk.changes.handler;

/**
 * The multi-level approval handler of changes under the managed-service-provider edition: that of changes.
 */
public class MSPChangeApprovalHandler extends ChangeApprovalHandler
{
	private static final MSPChangeApprovalHandler INSTANCE = new MSPChangeApprovalHandler();

	public static MSPChangeApprovalHandler getInstance()
	{
		return INSTANCE;
	}
}
