/*
 * Supplies one shared multi-level approval validator for requests, built when the class loads,
 * with all behaviour inherited from MLAModuleValidator.
 */
package com.calvodex.servicedesk.workorder.approval.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/**
 * The multi-level approval validator of requests; they add nothing to the base one.
 */
public class RequestMLAValidator extends MLAModuleValidator
{
	private static final RequestMLAValidator INSTANCE = new RequestMLAValidator();

	public static RequestMLAValidator getInstance()
	{
		return INSTANCE;
	}
}
