/*
 * Gives releases one shared instance of an MLAModuleTransformer subclass that overrides nothing.
 * The instance is made when the class loads and getInstance always returns it.
 */
package com.calvodex.servicedesk.release.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/**
 * The multi-level approval transformer of releases; they add nothing to the base one.
 */
public class ReleaseApprovalTransformer extends MLAModuleTransformer
{
	private static final ReleaseApprovalTransformer INSTANCE = new ReleaseApprovalTransformer();

	public static ReleaseApprovalTransformer getInstance()
	{
		return INSTANCE;
	}
}
