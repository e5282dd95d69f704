/*
 * Keeps one eager instance of an MLAModuleValidator subclass that overrides nothing.
 * MSPPurchaseApprovalValidator extends it, and each of the two classes' getInstance returns its
 * own instance.
 */
package com.calvodex.servicedesk.purchase.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/**
 * The multi-level approval validator of purchase orders; they add nothing to the base one.
 */
public class PurchaseApprovalValidator extends MLAModuleValidator
{
	private static final PurchaseApprovalValidator INSTANCE = new PurchaseApprovalValidator();

	public static PurchaseApprovalValidator getInstance()
	{
		return INSTANCE;
	}
}
