/*
 * Binds the generic multi-level approval handler to changes by naming Change_ApprovalLevel with
 * its LEVELID and CHANGEID columns, and the Change table keyed by CHANGEID.
 */
package com.calvodex.servicedesk.changes.handler;

import com.calvodex.servicedesk.approval.MLAModuleHandler;

/**
 * The multi-level approval handler of changes: the table mapping them to their approval levels
 * and their base table.
 */
public class ChangeApprovalHandler extends MLAModuleHandler
{
	private static final ChangeApprovalHandler INSTANCE = new ChangeApprovalHandler();

	/**
	 * Protected so that MSPChangeApprovalHandler can extend it.
	 */
	protected ChangeApprovalHandler()
	{
		super("Change_ApprovalLevel", "LEVELID", "CHANGEID", "Change", "CHANGEID");
	}

	public static ChangeApprovalHandler getInstance()
	{
		return INSTANCE;
	}
}
