/*
 * An immutable chain that describes a nested request path. Each node holds a parent entity and its
 * record id, the field that leads to the children, and the node for the level above.
 * getEntityIdInPath walks the chain upward from the nearest parent.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The record a request is nested under (/<parents>/<id>/<children>), and the one above that.
 */
public class NavigationInfo
{
	private final Entity parentEntity;
	private final Long parentId;
	private final NavigationInfo grandParentInfo;
	private final Field refField;

	/** refField: the parent's field that holds the records below it (named by the path), or null. */
	public NavigationInfo(Entity parentEntity, Long parentId, NavigationInfo grandParentInfo, Field refField)
	{
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.grandParentInfo = grandParentInfo;
		this.refField = refField;
	}

	public Field getRefField()
	{
		return refField;
	}

	/** The id of the record of that entity among the records above, or null. */
	public Long getEntityIdInPath(String entityName)
	{
		// Walks from this node out to the outermost one, so the nearest match wins; for /a/1/b/2/c
		// the chain is b(2) then a(1), so asking for a gives 1.
		for (NavigationInfo info = this; info != null; info = info.grandParentInfo) {
			if (info.parentEntity.getName().equals(entityName)) {
				return info.parentId;
			}
		}
		return null;
	}

	public Entity getParentEntity()
	{
		return parentEntity;
	}

	public Long getParentId()
	{
		return parentId;
	}

	public NavigationInfo getGrandParentInfo()
	{
		return grandParentInfo;
	}
}
