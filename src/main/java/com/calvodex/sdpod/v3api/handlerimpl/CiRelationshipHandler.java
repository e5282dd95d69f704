/*
 * A singleton that serves a CI's direct relationships by operation: a list, an add or a delete. It
 * writes InstanceRelationship rows itself instead of going through an entity handler. Every branch
 * first looks up the path's CI. The response is named ci_relationships, or ci_relationship for an
 * add, and is filled with relationship JSON from CMDBApiUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The direct relationships of a CI (/cis/<id>/ci_relationships): GET lists them, POST
 * {"ci_relationship": {"destination": {"id"}}} relates the CI to another, DELETE
 * /cis/<id>/ci_relationships/<relationship id> removes one.
 */
public final class CiRelationshipHandler
{
	private static final CiRelationshipHandler INSTANCE = new CiRelationshipHandler();

	private CiRelationshipHandler()
	{
	}

	public static CiRelationshipHandler getInstance()
	{
		return INSTANCE;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		Long ciid = apiRequest.entityId;
		if (ciid == null) {
			throw new SDPAPIException(4007);
		}
		// The path's CI is looked up before any branch; the returned bean is not used.
		SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), ciid);
		CMDBApiUtil cmdb = CMDBApiUtil.getInstance();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("ci_relationships");
		switch (apiRequest.operation) {
			case ADD:
				JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject("ci_relationship");
				JSONObject destination = input == null ? null : input.optJSONObject("destination");
				// A missing ci_relationship object, destination or destination id all give 4012 on
				// destination.
				if (destination == null || destination.isNull("id")) {
					throw new SDPAPIException(4012, "destination");
				}
				Long destinationId = CommonUtil.getLong(destination.get("id"));
				// A CI cannot be related to itself.
				if (destinationId.equals(ciid)) {
					throw new SDPAPIException(4001, "destination");
				}
				// The destination is looked up as a record of the same entity as the path's CI.
				SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), destinationId);
				DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("InstanceRelationship");
				// The path's CI is always stored as the source here; this handler has no inverse
				// form.
				row.set("SOURCE_INSTANCE_ID", ciid);
				row.set("DESTINATION_INSTANCE_ID", destinationId);
				dobj.addRow(row);
				DataAccessUtil.getInstance().add(dobj);
				response = new EntityOrRelationshipResponse("ci_relationship");
				response.setData(cmdb.relationshipJSON(row));
				break;
			case DELETE:
				// The relationship id comes from the convenience parameter. It is deleted only
				// when the CI is at one of its ends, so relationship 5 under CI 10 goes only if 10
				// is its source or destination.
				Long relationshipId = apiRequest.convenienceOperationParam == null ? null : CommonUtil.getLong(apiRequest.convenienceOperationParam);
				Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "INSTANCE_ID"), relationshipId, 0)
					.and(new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), ciid, 0)
						.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), ciid, 0)));
				// A missing id and zero deleted rows both give 4007.
				if (relationshipId == null || DataAccessUtil.getInstance().delete(criteria) == 0) {
					throw new SDPAPIException(4007);
				}
				break;
			default:
				JSONArray relationships = new JSONArray();
				// Any other operation lists the rows CMDBApiUtil returns for this CI.
				for (Iterator<?> rows = cmdb.relationships(new Object[] {ciid}).getRows("InstanceRelationship"); rows.hasNext();) {
					relationships.put(cmdb.relationshipJSON((Row) rows.next()));
				}
				response.setData(relationships);
		}
		response.addMessages(new com.calvodex.sdpod.v3api.message.EntityMessages());
		return new APIResult(response);
	}
}
