/*
 * Provides one shared multi-level approval validator for changes, created at class load, with all
 * checks inherited from MLAModuleValidator.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/**
 * The multi-level approval validator of changes; they add nothing to the base one.
 */
public class ChangeApprovalValidator extends MLAModuleValidator
{
	private static final ChangeApprovalValidator INSTANCE = new ChangeApprovalValidator();

	public static ChangeApprovalValidator getInstance()
	{
		return INSTANCE;
	}
}
