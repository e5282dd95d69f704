/*
 * Exposes one shared instance of the base approval transformer for purchase requests, built with
 * the default constructor.
 */
package com.calvodex.servicedesk.purchase.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/**
 * The multi-level approval transformer of purchase requests; they add nothing to the base one.
 */
public class PRApprovalTransformer extends MLAModuleTransformer
{
	private static final PRApprovalTransformer INSTANCE = new PRApprovalTransformer();

	public static PRApprovalTransformer getInstance()
	{
		return INSTANCE;
	}
}
