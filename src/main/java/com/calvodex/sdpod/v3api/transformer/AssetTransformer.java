/*
 * Runs the default shaping first and then, when listInfo is given, tops up the asset with the keys
 * of its full record.
 */
package com.calvodex.sdpod.v3api.transformer;

import java.util.Map;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Shapes an asset: a listed asset also gets the fields of the asset's other tables (its user and
 * department, its acknowledgement), as a single asset has them.
 */
public class AssetTransformer extends EntityTransformer
{
	public AssetTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// A null listInfo or a record without an id is left as the default shaped it; otherwise
		// each asset costs one more full get through the entity's handler, which must be a
		// DefaultEntityHandler.
		if (listInfo != null && entityJSON.getId() != null) {
			EntityBeanObject asset = ((DefaultEntityHandler) entity.getHandlerInstance()).get(entityJSON.getId());
			for (String key : asset.keySet()) {
				// Keys already in the listed JSON win, so only missing keys are copied from the
				// full record.
				if (!entityJSON.has(key)) {
					entityJSON.put(key, asset.get(key));
				}
			}
		}
	}
}
