/*
 * Extends the default entity handling with a check of whether the entity can take extra fields,
 * which is true when it has at least one UDF holder field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;

/**
 * The handler of an entity whose fields can be extended with additional (user-defined) fields.
 */
public class DynamicEntityHandler extends DefaultEntityHandler
{
	public DynamicEntityHandler(Entity entity)
	{
		super(entity);
	}

	/** Whether the entity has a UDF holder to take additional fields. */
	public boolean canExtend()
	{
		return !EntityFields.getUDFHolderFields(entity).isEmpty();
	}
}
