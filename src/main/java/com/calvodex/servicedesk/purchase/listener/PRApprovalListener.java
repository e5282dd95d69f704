/*
 * Exposes one shared instance of the base approval listener for purchase requests, built with the
 * default constructor.
 */
package com.calvodex.servicedesk.purchase.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/**
 * The multi-level approval listener of purchase requests; they add nothing to the base one.
 */
public class PRApprovalListener extends MLAModuleListener
{
	private static final PRApprovalListener INSTANCE = new PRApprovalListener();

	public static PRApprovalListener getInstance()
	{
		return INSTANCE;
	}
}
