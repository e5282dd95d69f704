/*
 * Provides one shared multi-level approval transformer for changes, created when the class loads;
 * every behaviour comes unchanged from MLAModuleTransformer.
 */
package com.calvodex.servicedesk.changes.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/**
 * The multi-level approval transformer of changes; they add nothing to the base one.
 */
public class ChangeApprovalTransformer extends MLAModuleTransformer
{
	private static final ChangeApprovalTransformer INSTANCE = new ChangeApprovalTransformer();

	public static ChangeApprovalTransformer getInstance()
	{
		return INSTANCE;
	}
}
