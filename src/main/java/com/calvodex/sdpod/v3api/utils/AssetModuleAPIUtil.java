/*
 * Decides from the name alone whether an entity is the asset entity or one of its kinds.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * The asset modules of the API: the entity "asset" and its kinds, named "asset_...".
 */
public final class AssetModuleAPIUtil
{
	private static final AssetModuleAPIUtil INSTANCE = new AssetModuleAPIUtil();

	private AssetModuleAPIUtil()
	{
	}

	public static AssetModuleAPIUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isAssetModuleEntity(String entityName)
	{
		// "asset" and "asset_printer" match, while "assets" and null do not.
		return entityName != null && (entityName.equals("asset") || entityName.startsWith("asset_"));
	}
}
