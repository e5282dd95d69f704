package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The record a request is nested under (/<parents>/<id>/<children>), and the one above that.
 */
public class NavigationInfo
{
	private final Entity parentEntity;
	private final Long parentId;
	private final NavigationInfo grandParentInfo;

	public NavigationInfo(Entity parentEntity, Long parentId, NavigationInfo grandParentInfo)
	{
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.grandParentInfo = grandParentInfo;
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
