/*
 * Stores typed CI-to-CI relationships in InstanceRelationship. convertToDO sets the source and
 * destination from the path's CI and the is_inverse flag. Listing replaces the base parent
 * criterion with one that matches the CI at either end.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The handler of a CI's typed relationships (association_ci_relationship, under the CI:
 * /<CI type plural>/<ciid>/assoc_ci_relationships). A relationship {destination,
 * relationship_type} added under a CI has the CI as its source; with is_inverse the type is read
 * from the other side, so the CI is its destination. The list under a CI holds the relationships
 * at either end of it.
 */
public class AssociationCiRelationshipHandler extends DefaultEntityHandler
{
	public AssociationCiRelationshipHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// An add needs a parent CI in the path; without one the source is reported missing with
		// 4012.
		if (apiRequest.navigationInfo == null) {
			throw new SDPAPIException(4012, "source");
		}
		DataObject dobj = super.convertToDO(apiRequest);
		Row row = dobj.getFirstRow("InstanceRelationship");
		Long ciid = apiRequest.navigationInfo.getParentId();
		// Under CI 10 with destination 20, a plain add stores 10→20 and one with is_inverse stores
		// 20→10.
		if (apiRequest.inputData.getCurrentBeanObject().optBoolean("is_inverse")) {
			// The destination read here is the one the base filled from input, so it is copied
			// before it is overwritten.
			row.set("SOURCE_INSTANCE_ID", row.get("DESTINATION_INSTANCE_ID"));
			row.set("DESTINATION_INSTANCE_ID", ciid);
		} else {
			row.set("SOURCE_INSTANCE_ID", ciid);
		}
		return dobj;
	}

	/** The parent CI may stand at either end, so the scoping rule below selects the records under it. */
	@Override
	protected Criteria parentCriteria(NavigationInfo parent)
	{
		// Returning null keeps list() from adding a one-sided criterion. It also makes
		// isUnderParent treat every id as under the CI unless the path names a collection field.
		return null;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		if (apiRequest.navigationInfo != null) {
			Long ciid = apiRequest.navigationInfo.getParentId();
			// Comparator 0 is equality, as comparator() maps it; the OR is merged with whatever
			// criteria the query already has.
			Criteria ends = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), ciid, 0)
				.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), ciid, 0));
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), ends));
		}
	}
}
