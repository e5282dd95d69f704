/*
 * Keeps one instance of an MLAModuleListener subclass that overrides nothing. The instance is made
 * when the class loads, and getInstance always returns that same object.
 */
package com.calvodex.servicedesk.release.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/**
 * The multi-level approval listener of releases; they add nothing to the base one.
 */
public class ReleaseApprovalListener extends MLAModuleListener
{
	private static final ReleaseApprovalListener INSTANCE = new ReleaseApprovalListener();

	public static ReleaseApprovalListener getInstance()
	{
		return INSTANCE;
	}
}
