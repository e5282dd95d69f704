/*
 * Exposes one shared instance of the base approval listener for purchase orders, built with the
 * default constructor.
 */
package com.calvodex.servicedesk.purchase.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/**
 * The multi-level approval listener of purchase orders; they add nothing to the base one.
 */
public class PurchaseApprovalListener extends MLAModuleListener
{
	private static final PurchaseApprovalListener INSTANCE = new PurchaseApprovalListener();

	public static PurchaseApprovalListener getInstance()
	{
		return INSTANCE;
	}
}
