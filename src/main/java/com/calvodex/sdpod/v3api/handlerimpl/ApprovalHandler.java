/*
 * Builds approval levels, approvals and clarifications on the generic handler's hooks.
 * handleOperation turns _total_count into a one-row list read that asks for the count.
 * isAuthorized borrows the roles of the outermost record in the path. The scoping and filter hooks
 * build criteria from MultiLevelApprovalUtil and each module's MLAModuleHandler mapping table.
 * convertToDO fills in a default status and, for a level, adds the mapping row that ties it to the
 * path's record. getPartialData reads one row instead of doing a full get.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

/**
 * The handler of the approval entities: the approval levels of a module's record (linked to it
 * through the module's mapping table), their approvals, the approvals of all modules (the user's
 * own, by filter) and the clarifications of approvals. Each counts its records (_total_count);
 * levels and approvals are read by those who may read the record and changed by those who may
 * change it. A new level or approval is To Be Sent.
 */
public class ApprovalHandler extends DefaultEntityHandler
{
	/**
	 * Matches my_pending_approvals, where group 1 is null, and my_<module>_pending_approvals,
	 * where group 1 is the module; my_purchase_pending_approvals gives group 1 purchase.
	 */
	private static final Pattern PENDING_FILTER = Pattern.compile("my(?:_(.+))?_pending_approvals");

	public ApprovalHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * Levels differ from the other approval entities in their status column, their collection key
	 * and their mapping row, so several methods branch on this.
	 */
	private boolean isLevel()
	{
		return "ApprovalLevel".equals(entity.getTableName());
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		// Every operation other than total_count runs as in the base handler.
		if (!"total_count".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		// The input is copied by reparsing its text, so the list_info changes below do not touch
		// the request's original input object.
		JSONObject input = new JSONObject(apiRequest.inputData.getInputJSON().toString());
		// Fetches only one record because only list_info.total_count is read back; the count
		// covers every match whatever start_index says.
		input.put("list_info", input.optJSONObject("list_info", new JSONObject()).put("get_total_count", true).put("row_count", 1));
		apiRequest.inputData = new InputData(input, apiRequest.inputData.getParams(), null);
		// Clearing the name makes the base run a plain list; otherwise it would reject total_count
		// with 4007.
		apiRequest.convenienceOperationName = null;
		int total = super.handleOperation(apiRequest).er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getInt("total_count");
		// The count goes under the list's response name, which is the path field's name or the
		// entity's plural.
		return result(new EntityOrRelationshipResponse("_total_count"), new JSONObject().put(responseName(apiRequest, true), total));
	}

	/** Under a module's record, the roles of the record's entity: those to read it, or to change it for a change. */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// Climbs to the outermost path node, whose parent entity is the module record that owns
		// the approvals; for /<module>/5/approval_levels/2/approvals this is the <module> node.
		NavigationInfo record = info.parentInfo;
		while (record != null && record.getGrandParentInfo() != null) {
			record = record.getGrandParentInfo();
		}
		// Internal calls and requests outside a module record use the base rules.
		if (apiRequest == null || apiRequest.isInternalCall() || record == null) {
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		// A read checks the record entity's get roles and anything else checks its update roles;
		// definedRoles and this entity's own roles are not consulted here.
		JSONArray roles = record.getParentEntity().getRoles(info.originalEntityOperation == EntityOperation.GET ? "get" : "update");
		for (Object role : roles) {
			if (apiRequest.isUserInRole(role.toString())) {
				return true;
			}
		}
		// No role matched, so the user passes only when the record's entity lists no roles for
		// that operation.
		return roles.isEmpty();
	}

	/**
	 * The levels of the path's record; the clarifications "for" entity_clarifications: those of
	 * the approvals of the given record's levels (of its given approval_level only). Replies are
	 * listed only under their clarification (its "replies").
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		MultiLevelApprovalUtil mla = MultiLevelApprovalUtil.getInstance();
		NavigationInfo parent = apiRequest.navigationInfo;
		JSONObject input = apiRequest.inputData.getInputJSON();
		// A level listed under a path record is limited to the levels mapped to that record.
		if (isLevel() && parent != null) {
			// A parent entity without an approval module handler cannot own levels, so the path is
			// treated as not found.
			if (handler(parent.getParentEntity().getName()) == null) {
				throw new SDPAPIException(4007);
			}
			DerivedColumn levelIds = mla.getLevelIdsDerivedColumn(parent.getParentId(), parent.getParentEntity().getName(), (Long[]) null, null);
			mla.addCriteria(query, new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelIds, QueryConstants.IN));
		}
		// Lists only top-level clarifications, because replies carry a CLARIFICATIONID. The
		// exception is a listing under a clarification's replies field.
		if ("ApprovalClarification".equals(entity.getTableName()) && (parent == null || parent.getRefField() == null || !"replies".equals(parent.getRefField().getName()))) {
			mla.addCriteria(query, new Criteria(Column.getColumn("ApprovalClarification", "CLARIFICATIONID"), null, QueryConstants.EQUAL));
		}
		// The input {"for":"entity_clarifications","entity":{"<module>":{"id":7}}} takes the first
		// key as the module. It then keeps the clarifications of approvals that sit in the levels
		// of that module's record 7.
		if ("ApprovalClarification".equals(entity.getTableName()) && "entity_clarifications".equals(input.optString("for"))) {
			JSONObject record = input.getJSONObject("entity");
			String module = record.keys().next();
			// The inner join brings in the approval's level column for the criteria that follow.
			query.addJoin(new Join("ApprovalClarification", "ApprovalDetails", new String[] {"APPROVALID"}, new String[] {"APPROVALID"}, Join.INNER_JOIN));
			mla.addCriteria(query, new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), mla.getLevelIdsDerivedColumn(record.getJSONObject(module).getLong("id"), module, (Long[]) null, null), QueryConstants.IN));
			// An approval_level object narrows the result to that one level id, added as another
			// criterion next to the IN.
			if (input.has("approval_level")) {
				mla.addCriteria(query, new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), input.getJSONObject("approval_level").getLong("id"), QueryConstants.EQUAL));
			}
		}
	}

	/**
	 * The user's approvals: all_my_approvals (not deleted), my_pending_approvals (those waiting
	 * for the user) and my_&lt;module&gt;_pending_approvals (those of the module's records; "purchase":
	 * of purchase orders and requests).
	 */
	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException
	{
		// A missing or unknown name ends in null, which list() rejects with 4001 on filter_by.
		String name = filterBy.optString("name");
		// Every filter starts from the approvals assigned to the current request's user that are
		// not marked deleted.
		Criteria mine = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), APIContext.getAPIRequest().userId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL));
		Matcher pending = PENDING_FILTER.matcher(name);
		// all_my_approvals stops here; a name the pattern does not match gives null.
		if ("all_my_approvals".equals(name) || !pending.matches()) {
			return "all_my_approvals".equals(name) ? mine : null;
		}
		// Both pending forms also require the pending status.
		mine = mine.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, QueryConstants.EQUAL));
		if (pending.group(1) == null) {
			return mine;
		}
		Criteria modules = null;
		// purchase stands for two modules whose criteria are ORed; any other group is taken as one
		// module name.
		for (String approvalModule : "purchase".equals(pending.group(1)) ? new String[] {"purchase_order", "purchase_request"} : new String[] {pending.group(1)}) {
			MLAModuleHandler handler = handler(approvalModule);
			// One unknown module makes the whole filter unknown.
			if (handler == null) {
				return null;
			}
			// Subquery of the mapping column over the module's whole mapping table, so it covers
			// every level mapped to any record of that module.
			SelectQuery levels = new SelectQueryImpl(Table.getTable(handler.getModuleMappingTable()));
			levels.addSelectColumn(Column.getColumn(handler.getModuleMappingTable(), handler.getMappingColumnName()));
			Criteria ofModule = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), new DerivedColumn(handler.getMappingColumnName(), levels), QueryConstants.IN);
			modules = modules == null ? ofModule : modules.or(ofModule);
		}
		// For example, my_purchase_pending_approvals gives mine AND pending AND (level in the
		// purchase_order levels OR level in the purchase_request levels).
		return mine.and(modules);
	}

	private static MLAModuleHandler handler(String module)
	{
		// The lookup's checked failure is rethrown unchecked, so callers such as
		// getCriteriaForFilter, which may only throw SDPAPIException, can use it.
		try {
			return MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new level is mapped to the path's record (numbered after its levels when no number is given). */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		Row row = dobj.getFirstRow(entity.getTableName());
		// Levels name their status column STATUS_ID and the other approval entities name it
		// STATUSID.
		String status = isLevel() ? "STATUS_ID" : "STATUSID";
		// The default applies only when the input gave no status and the entity has a status
		// field.
		if (row.get(status) == null && entity.getFieldByName("status") != null) {
			row.set(status, MultiLevelApprovalUtil.to_be_sent);
		}
		NavigationInfo parent = apiRequest.navigationInfo;
		// The path's record must exist, checked through its handler's partial data; a missing one
		// gives 4007 before anything is written.
		if (parent != null && ((PreDefaultEntityHandler) parent.getParentEntity().getHandlerInstance()).getPartialData(parent.getParentId()) == null) {
			throw new SDPAPIException(4007);
		}
		if (isLevel()) {
			// A level can only be added under a module record whose entity has an approval module
			// handler.
			MLAModuleHandler handler = parent == null ? null : handler(parent.getParentEntity().getName());
			if (handler == null) {
				throw new SDPAPIException(4007);
			}
			String mappingTable = handler.getModuleMappingTable();
			if (row.get("LEVEL") == null) {
				// With no LEVEL given, the mapping rows already held for this parent are counted
				// and one is added, so a record with two mapped levels gets 3.
				row.set("LEVEL", DataAccessUtil.getInstance().get(mappingTable, new Criteria(Column.getColumn(mappingTable, handler.getParentColumnName()), parent.getParentId(), QueryConstants.EQUAL)).size(mappingTable) + 1L);
			}
			// The mapping row goes into the same DataObject, so it is written by the same add as
			// the level.
			Row mapping = new Row(mappingTable);
			mapping.set(handler.getParentColumnName(), parent.getParentId());
			mapping.set(handler.getMappingColumnName(), row.get("ID"));
			dobj.addRow(mapping);
		}
		return dobj;
	}

	/** The approvals of a level are those of its id; the replies of a clarification those of its id. */
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception
	{
		// Only a level's collections and the replies field differ from the base, which keys on the
		// owning entity's identifier column.
		if (!isLevel() && !"replies".equals(field.getName())) {
			return super.getSelectQueryForCollectionField(field, id);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
		query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
		// A level's collection rows carry APPROVAL_LEVEL_ID, and a reply carries its clarification
		// in CLARIFICATIONID.
		query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), isLevel() ? "APPROVAL_LEVEL_ID" : "CLARIFICATIONID"), id, QueryConstants.EQUAL));
		return query;
	}

	/** A clarification's reply_count is the number of its replies. */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		// Only beans that hold replies get a count, and the base fills collections only when the
		// bean has an id; three replies give reply_count 3.
		if (bean.has("replies")) {
			bean.put(entity.getFieldByName("reply_count"), bean.getJSONArray("replies").length());
		}
		return bean;
	}

	/** The partial fields from the record's own row, so that levels and their approvals refer to each other without end. */
	@Override
	public JSONObject getPartialData(Long id) throws Exception
	{
		Field idField = entity.getIdentifierField();
		// A single-table read by id; a missing record gives null, as the base does.
		DataObject dobj = DataAccessUtil.getInstance().get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL));
		if (dobj.isEmpty()) {
			return null;
		}
		JSONObject partial = new JSONObject();
		for (String key : entity.getPartialFields()) {
			Field field = entity.getFieldByName(key);
			// Values pass through outputValue with an empty raw map, so a field whose entity is
			// named by another field shows only {id}.
			partial.put(key, outputValue(field, dobj.getFirstValue(entity.getTableName(), field.getColumnName()), new HashMap<>()));
		}
		return partial;
	}
}
