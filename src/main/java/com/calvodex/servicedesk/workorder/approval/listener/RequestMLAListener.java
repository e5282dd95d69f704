/*
 * Supplies one shared multi-level approval listener for requests, built when the class loads, with
 * all behaviour inherited from MLAModuleListener.
 */
package com.calvodex.servicedesk.workorder.approval.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/**
 * The multi-level approval listener of requests; they add nothing to the base one.
 */
public class RequestMLAListener extends MLAModuleListener
{
	private static final RequestMLAListener INSTANCE = new RequestMLAListener();

	public static RequestMLAListener getInstance()
	{
		return INSTANCE;
	}
}
