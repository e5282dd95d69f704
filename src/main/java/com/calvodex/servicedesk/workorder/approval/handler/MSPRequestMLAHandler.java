/*
 * Supplies one shared approval handler of requests for this edition, keeping every table setting
 * inherited from RequestMLAHandler.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

/**
 * The multi-level approval handler of requests under the managed-service-provider edition: that of requests.
 */
public class MSPRequestMLAHandler extends RequestMLAHandler
{
	private static final MSPRequestMLAHandler INSTANCE = new MSPRequestMLAHandler();

	public static MSPRequestMLAHandler getInstance()
	{
		return INSTANCE;
	}
}
