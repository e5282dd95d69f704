/*
 * Provides one shared multi-level approval listener for changes, created when the class loads; all
 * behaviour is inherited from MLAModuleListener.
 */
package com.calvodex.servicedesk.changes.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/**
 * The multi-level approval listener of changes; they add nothing to the base one.
 */
public class ChangeApprovalListener extends MLAModuleListener
{
	private static final ChangeApprovalListener INSTANCE = new ChangeApprovalListener();

	public static ChangeApprovalListener getInstance()
	{
		return INSTANCE;
	}
}
