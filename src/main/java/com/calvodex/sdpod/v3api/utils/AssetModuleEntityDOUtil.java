/*
 * Finds an asset module's id from its display name with a single EntityDefinition query.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

/**
 * The asset modules (the modules of category "asset" in EntityDefinition).
 */
public final class AssetModuleEntityDOUtil
{
	private static final AssetModuleEntityDOUtil INSTANCE = new AssetModuleEntityDOUtil();

	private AssetModuleEntityDOUtil()
	{
	}

	public static AssetModuleEntityDOUtil getInstance()
	{
		return INSTANCE;
	}

	/** The id of the asset module shown under that name, or null. */
	public Long getIDFromDisplayName(String displayName) throws Exception
	{
		// The display name must match exactly, and the module must be in the category
		// CustomModuleUtil gives for "asset". A module of another category with the same display
		// name is therefore not found.
		Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), displayName, 0)
			.and(new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("asset"), 0));
		return (Long) DataAccessUtil.getInstance().get("EntityDefinition", criteria).getFirstValue("EntityDefinition", "ENTITY_ID");
	}
}
