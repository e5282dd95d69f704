/*
 * Keeps one instance of an MLAModuleValidator subclass that overrides nothing. The instance is
 * made when the class loads, and getInstance always returns that same object.
 */
package com.calvodex.servicedesk.purchase.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/**
 * The multi-level approval validator of purchase requests; they add nothing to the base one.
 */
public class PRApprovalValidator extends MLAModuleValidator
{
	private static final PRApprovalValidator INSTANCE = new PRApprovalValidator();

	public static PRApprovalValidator getInstance()
	{
		return INSTANCE;
	}
}
