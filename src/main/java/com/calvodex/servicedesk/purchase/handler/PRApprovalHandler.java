/*
 * Configures the shared MLAModuleHandler for purchase requests. In order, it passes the mapping
 * table PurchaseRequest_ApprovalLevel with its LEVELID and PURCHASEREQUESTID columns, then the
 * base table PurchaseRequest with its key column.
 */
package com.calvodex.servicedesk.purchase.handler;

import com.calvodex.servicedesk.approval.MLAModuleHandler;

/**
 * The multi-level approval handler of purchase requests: the table mapping them to their approval levels
 * and their base table.
 */
public class PRApprovalHandler extends MLAModuleHandler
{
	private static final PRApprovalHandler INSTANCE = new PRApprovalHandler();

	protected PRApprovalHandler()
	{
		super("PurchaseRequest_ApprovalLevel", "LEVELID", "PURCHASEREQUESTID", "PurchaseRequest", "PURCHASEREQUESTID");
	}

	public static PRApprovalHandler getInstance()
	{
		return INSTANCE;
	}
}
