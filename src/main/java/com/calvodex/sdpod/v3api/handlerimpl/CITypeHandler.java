package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The handler of the CI types (ci_type): the modules of the category "cmdb". A new one is of
 * that category, below the module given as its parent (cmdb when none is).
 */
public class CITypeHandler extends DefaultEntityHandler
{
	public CITypeHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public void applyEntityScope(SelectQuery query)
	{
		try {
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("cmdb"), 0)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		dobj.getFirstRow("EntityDefinition").set("CATEGORY_ID", CustomModuleUtil.getCategoryId("cmdb"));
		if (dobj.getFirstValue("EntityDefinition", "PARENT_ENTITY_ID") == null) {
			dobj.getFirstRow("EntityDefinition").set("PARENT_ENTITY_ID", com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getEntityID("cmdb"));
		}
		return dobj;
	}
}
