/*
 * Keeps its own instance apart from ChangeApprovalValidator's; because statics are hidden, not
 * overridden, the class named at the call site decides which getInstance runs.
 */
package com.calvodex.servicedesk.changes.validator;

/**
 * The multi-level approval validator of changes under the managed-service-provider edition: that of changes.
 */
public class MSPChangeApprovalValidator extends ChangeApprovalValidator
{
	private static final MSPChangeApprovalValidator INSTANCE = new MSPChangeApprovalValidator();

	public static MSPChangeApprovalValidator getInstance()
	{
		return INSTANCE;
	}
}
