/*
 * Supplies one shared multi-level approval transformer for requests, built when the class loads,
 * with all behaviour inherited from MLAModuleTransformer.
 */
package com.calvodex.servicedesk.workorder.approval.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/**
 * The multi-level approval transformer of requests; they add nothing to the base one.
 */
public class RequestMLATransformer extends MLAModuleTransformer
{
	private static final RequestMLATransformer INSTANCE = new RequestMLATransformer();

	public static RequestMLATransformer getInstance()
	{
		return INSTANCE;
	}
}
