/*
 * Configures the shared MLAModuleHandler for purchase orders. In order, it passes the mapping
 * table PurchaseOrder_ApprovalLevel with its LEVELID and PURCHASEORDERID columns, then the base
 * table PurchaseOrder with its key column.
 */
package com.calvodex.servicedesk.purchase.handler;

import com.calvodex.servicedesk.approval.MLAModuleHandler;

/**
 * The multi-level approval handler of purchase orders: the table mapping them to their approval levels
 * and their base table.
 */
public class PurchaseApprovalHandler extends MLAModuleHandler
{
	private static final PurchaseApprovalHandler INSTANCE = new PurchaseApprovalHandler();

	protected PurchaseApprovalHandler()
	{
		super("PurchaseOrder_ApprovalLevel", "LEVELID", "PURCHASEORDERID", "PurchaseOrder", "PURCHASEORDERID");
	}

	public static PurchaseApprovalHandler getInstance()
	{
		return INSTANCE;
	}
}
