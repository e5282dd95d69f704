/*
 * Gives purchase orders one shared instance of an MLAModuleTransformer subclass that overrides
 * nothing. The instance is made when the class loads and getInstance always returns it.
 */
package com.calvodex.servicedesk.purchase.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/**
 * The multi-level approval transformer of purchase orders; they add nothing to the base one.
 */
public class PurchaseApprovalTransformer extends MLAModuleTransformer
{
	private static final PurchaseApprovalTransformer INSTANCE = new PurchaseApprovalTransformer();

	public static PurchaseApprovalTransformer getInstance()
	{
		return INSTANCE;
	}
}
