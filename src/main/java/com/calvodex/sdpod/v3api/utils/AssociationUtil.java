/*
 * Reads the ModuleRelationship row of an association module and builds a ModuleRelationship bean
 * from it. The bean holds the source module's id and name, looked up through SDModuleUtil, and the
 * display names of both sides.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * Association modules (ModuleRelationship rows): the two modules an association joins.
 */
public final class AssociationUtil
{
	private static final AssociationUtil INSTANCE = new AssociationUtil();

	private AssociationUtil()
	{
	}

	public static AssociationUtil getInstance()
	{
		return INSTANCE;
	}

	/** The association module's sides, or null when it is not an association. */
	public ModuleRelationship getModuleRelationshipBean(Long associationModuleId) throws Exception
	{
		// Looked up by the association module's own ENTITY_ID; a module with no row here is not an
		// association.
		DataObject dobj = DataAccessUtil.getInstance().get("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), associationModuleId, 0));
		if (dobj.isEmpty()) {
			return null;
		}
		// Only the first row is read, and the destination module is not looked up: only its
		// display name is carried.
		Row row = dobj.getFirstRow("ModuleRelationship");
		SDModule source = SDModuleUtil.getModuleDetails(row.getLong("SOURCE_ENTITY_ID"));
		return new ModuleRelationship(new JSONObject().put("id", source.getId()).put("name", source.getName()),
			row.getString("SOURCE_DISPLAY_NAME"), row.getString("DESTINATION_DISPLAY_NAME"));
	}
}
