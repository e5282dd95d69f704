/*
 * Keeps one instance of an MLAModuleValidator subclass that overrides nothing. The instance is
 * made when the class loads, and getInstance always returns that same object.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/**
 * The multi-level approval validator of releases; they add nothing to the base one.
 */
public class ReleaseApprovalValidator extends MLAModuleValidator
{
	private static final ReleaseApprovalValidator INSTANCE = new ReleaseApprovalValidator();

	public static ReleaseApprovalValidator getInstance()
	{
		return INSTANCE;
	}
}
