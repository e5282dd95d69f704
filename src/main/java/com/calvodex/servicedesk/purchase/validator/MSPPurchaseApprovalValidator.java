/*
 * Holds one eagerly made instance of a PurchaseApprovalValidator subclass that overrides nothing.
 * Its static getInstance hides the parent's, so the class named at the call decides which instance
 * comes back.
 */
package com.calvodex.servicedesk.purchase.validator;

/**
 * The multi-level approval validator of purchase orders under the managed-service-provider edition: that of purchase orders.
 */
public class MSPPurchaseApprovalValidator extends PurchaseApprovalValidator
{
	private static final MSPPurchaseApprovalValidator INSTANCE = new MSPPurchaseApprovalValidator();

	public static MSPPurchaseApprovalValidator getInstance()
	{
		return INSTANCE;
	}
}
