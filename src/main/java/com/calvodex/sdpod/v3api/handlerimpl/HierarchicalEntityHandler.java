/*
 * Handles an entity whose records are typed by a module hierarchy, and adds nothing to the
 * inherited default operations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of an entity whose records are typed by a module hierarchy (such as CIs and their
 * CI types). The generic operations are those of DefaultEntityHandler.
 */
public class HierarchicalEntityHandler extends DefaultEntityHandler
{
	public HierarchicalEntityHandler(Entity entity)
	{
		super(entity);
	}
}
