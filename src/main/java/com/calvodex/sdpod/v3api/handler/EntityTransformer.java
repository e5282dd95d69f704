/*
 * Rewrites a record bean just before it is sent: each UDF holder field that the bean holds is
 * passed to the API interface implementation, which shapes its pick-list values for output.
 */
package com.calvodex.sdpod.v3api.handler;

import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

/**
 * Shapes a record for the response; the metadata may name a subclass for an entity. The base
 * turns the stored values of the entity's pick-list additional fields into {id, name}.
 */
public class EntityTransformer
{
	protected Entity entity;

	public EntityTransformer(Entity entity)
	{
		this.entity = entity;
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		for (Field holder : EntityFields.getUDFHolderFields(entity)) {
			// optJSONObject gives null when the bean lacks the holder or holds something other
			// than an object, so such holders are skipped.
			JSONObject values = entityJSON.optJSONObject(holder);
			if (values != null) {
				ApiInterfaceUtil.getApiInterfaceImpl().transformOutputUDFPickListValue(holder, values);
			}
		}
	}
}
