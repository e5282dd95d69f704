/*
 * Handles module definitions in EntityDefinition for one category, chosen from the entity name.
 * applyEntityScope limits lists to that category. convertToDO stamps the category and a default
 * parent on new rows. updateDOForEdit adds a column for each field named in the input.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The handler of the CI types (ci_type) and the asset modules (asset_module): the modules of the
 * category "cmdb" or "asset". A new one is of that category, below the module given as its parent
 * (cmdb, or asset_asset, when none is).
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
			// Merged with the query's current criteria; the category lookup's checked failure is
			// rethrown unchecked because this hook declares none.
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId(category()), 0)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		// The category is forced whatever the input gave.
		dobj.getFirstRow("EntityDefinition").set("CATEGORY_ID", CustomModuleUtil.getCategoryId(category()));
		// Only a missing parent gets the default.
		if (dobj.getFirstValue("EntityDefinition", "PARENT_ENTITY_ID") == null) {
			dobj.getFirstRow("EntityDefinition").set("PARENT_ENTITY_ID", com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getEntityID("asset".equals(category()) ? "asset_asset" : "cmdb"));
		}
		return dobj;
	}

	/** The additional fields given ("fields": [{"name"}]) are added to the module: each gets its column (UDFFieldHandler.addColumn). */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		// Runs after the base writes the row's values, and each column is added before update()
		// writes the DataObject. A fields entry without a name fails on getString.
		super.updateDOForEdit(apiRequest, dobj);
		JSONArray fields = apiRequest.inputData.getCurrentBeanObject().optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			UDFFieldHandler.addColumn(category(), fields.getJSONObject(i).getString("name"));
		}
	}

	/** The category of the handler's modules: "asset" for the asset modules, "cmdb" for the CI types. */
	private String category()
	{
		return "asset_module".equals(entity.getName()) ? "asset" : "cmdb";
	}
}
