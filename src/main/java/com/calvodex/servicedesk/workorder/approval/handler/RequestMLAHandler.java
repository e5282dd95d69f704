/*
 * Configures one shared multi-level approval handler of requests with the request tables, leaving
 * all behaviour to MLAModuleHandler.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

import com.calvodex.servicedesk.approval.MLAModuleHandler;

/**
 * The multi-level approval handler of requests: the table mapping them to their approval levels
 * and their base table.
 */
public class RequestMLAHandler extends MLAModuleHandler
{
	private static final RequestMLAHandler INSTANCE = new RequestMLAHandler();

	/**
	 * The constructor is protected so the edition subclasses inherit these same table arguments
	 * through their implicit constructors.
	 */
	protected RequestMLAHandler()
	{
		super("WorkOrder_ApprovalLevel", "LEVELID", "WORKORDERID", "WorkOrder", "WORKORDERID");
	}

	public static RequestMLAHandler getInstance()
	{
		return INSTANCE;
	}
}
