/*
 * Supplies one shared approval handler of requests for this edition, keeping every table setting
 * inherited from RequestMLAHandler.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

/**
 * The multi-level approval handler of requests under the service-centric edition: that of requests.
 */
public class SCPRequestMLAHandler extends RequestMLAHandler
{
	private static final SCPRequestMLAHandler INSTANCE = new SCPRequestMLAHandler();

	public static SCPRequestMLAHandler getInstance()
	{
		return INSTANCE;
	}
}
