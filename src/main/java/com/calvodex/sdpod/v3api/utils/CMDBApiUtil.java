/*
 * Singleton service that the CI handler and its custom operations call. Scoping methods build
 * criteria or checks from the current user's sites and roles. Link methods read and write
 * EntityInstanceAssociation, with the CI on the INSTANCE_ID/ENTITY_ID side and the linked record
 * on the ASSOCIATED_ side. Operation methods take an APIRequest and return an APIResult; changes
 * to other CIs go through internal add, update and delete API calls, and their failures are raised
 * as this request's failure. Nothing is kept between calls, and every method reads the database
 * afresh.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.CIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The CMDB's rules and operations on CIs: who sees which CI, the records a CI may be linked to
 * (one link per record, kept in EntityInstanceAssociation), CI types, copies, merges,
 * relationships (InstanceRelationship) and what hangs on a deleted CI.
 */
public final class CMDBApiUtil
{
	private static final CMDBApiUtil INSTANCE = new CMDBApiUtil();
	/** The modules a CI may be linked to, besides those of the asset category. */
	private static final List<String> LINKABLE_MODULES = Arrays.asList("user", "department", "support_group", "service_category", "software_installation");
	/**
	 * Table of CI links: INSTANCE_ID and ENTITY_ID name the CI and its CI type, while
	 * ASSOCIATED_INSTANCE_ID and ASSOCIATED_ENTITY_ID name the linked record and its module.
	 */
	private static final String ASSOCIATION = "EntityInstanceAssociation";

	private CMDBApiUtil()
	{
	}

	public static CMDBApiUtil getInstance()
	{
		return INSTANCE;
	}

	// ---------------------------------------------------------------- scope and authorization

	/** Criteria on the CIs of the sites a restricted user may see (and of no site, with "Resources not in any site"). */
	private static Criteria siteScope(String table, String column) throws Exception
	{
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		// null means no site filter: with sites off or unrestricted access, callers add nothing.
		if (!util.isSiteEnabled() || !util.isRestrictedAccess()) {
			return null;
		}
		Criteria criteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(util.getUserId(), table, column);
		// The role adds records with no site, joined by OR with the user's sites.
		if (util.isUserContainsRole("Resources not in any site")) {
			Criteria noSite = new Criteria(Column.getColumn(table, column), null, 0);
			criteria = criteria == null ? noSite : criteria.or(noSite);
		}
		// When neither source gives criteria, a criteria on -1 is still returned, so a restricted
		// user always gets a filter; null comes back only from the check above.
		return criteria == null ? new Criteria(Column.getColumn(table, column), -1L, 0) : criteria;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity, APIRequest apiRequest) throws Exception
	{
		// The site scope is merged into whatever criteria the query already has.
		query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), siteScope("CI", "SITEID")));
	}

	/** CIs offered to another entity's CI field: the active ones the user's sites allow. */
	public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		// Inactive CIs are filtered out first, and the site scope is merged in after that.
		Criteria active = new Criteria(Column.getColumn("CI", "INACTIVE"), false, 0);
		return SDPAPIUtil.mergeCriteria(SDPAPIUtil.mergeCriteria(crit, active), siteScope("CI", "SITEID"));
	}

	public boolean isUserAllowedForCI(Long userId, Long ciid) throws Exception
	{
		// True only when the CI exists inside the current user's site scope; an unknown id gives
		// false.
		Criteria scope = siteScope("CI", "SITEID");
		Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"), ciid, 0);
		return !DataAccessUtil.getInstance().get("CI", scope == null ? criteria : criteria.and(scope)).isEmpty();
	}

	/** A user who may view only associated CIs sees the CIs linked to that user. */
	public boolean isAuthorizedToViewCI(Ci ci, CIHandler handler) throws Exception
	{
		// Looks for a link row from this CI to the current user's record in the user module.
		Criteria criteria = new Criteria(Column.getColumn(ASSOCIATION, "INSTANCE_ID"), ci.getId(), 0)
			.and(new Criteria(Column.getColumn(ASSOCIATION, "ASSOCIATED_ENTITY_ID"), SDModuleUtil.getEntityID("user"), 0))
			.and(new Criteria(Column.getColumn(ASSOCIATION, "ASSOCIATED_INSTANCE_ID"), ServiceDeskUtil.getInstance().getUserId(), 0));
		return !DataAccessUtil.getInstance().get(ASSOCIATION, criteria).isEmpty();
	}

	/** CIs looked up from another entity's field need ViewCI or ViewAssociatedCI; other checks pass. */
	public boolean isAuthorizedRefferEntity(AuthInfo info, Ci ci) throws Exception
	{
		// Only lookups through another entity's field are gated; direct access, calls with no
		// current request and internal calls pass here.
		if (info.referringField == null || APIContext.getAPIRequest() == null || APIContext.getAPIRequest().isInternalCall()) {
			return true;
		}
		return ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI");
	}

	// ---------------------------------------------------------------- linked records

	/** The ids of the modules a CI may be linked to: user, department, support group, service category, software installation, and the asset modules. */
	public Collection<Long> getAllowedEntityForMarkAsCI(Long userId, APIRequest apiRequest) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("EntityDefinition"));
		// A left join, so a module with no category can still be matched by its name.
		query.addJoin(new Join("EntityDefinition", "EntityCategory", new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		// A module qualifies by one of the listed names or by having the category "asset"; the ids
		// helper drops repeats.
		query.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "NAME"), LINKABLE_MODULES.toArray(), 8)
			.or(new Criteria(Column.getColumn("EntityCategory", "NAME"), "asset", 0)));
		return ids(DataAccessUtil.getInstance().get(query), "EntityDefinition", "ENTITY_ID");
	}

	/** The records of the module already linked to a CI, as a sub-query of their ids. */
	public Object getLinkedEntityCriteria(String moduleName) throws Exception
	{
		// The sub-query selects the linked record ids across every CI, so the caller can test a
		// record against it; the DerivedColumn is named SUBCOLUMN.
		SelectQuery query = new SelectQueryImpl(Table.getTable(ASSOCIATION));
		query.addSelectColumn(Column.getColumn(ASSOCIATION, "ASSOCIATED_INSTANCE_ID"));
		query.setCriteria(new Criteria(Column.getColumn(ASSOCIATION, "ASSOCIATED_ENTITY_ID"), SDModuleUtil.getEntityID(moduleName), 0));
		return new DerivedColumn("SUBCOLUMN", query);
	}

	/** Sets the CI's link in the DataObject: its association row is changed, or added when there is none. */
	public void updateEntityInstanceAssociationRow(DataObject dobj, Object instanceId, Object entityId, Object associatedInstanceId, Object associatedEntityId) throws Exception
	{
		// Only the first association row is changed, which keeps one link per CI. Nothing is saved
		// here; the caller must write the DataObject.
		Row row = dobj.containsTable(ASSOCIATION) ? dobj.getFirstRow(ASSOCIATION) : new Row(ASSOCIATION);
		row.set("INSTANCE_ID", instanceId);
		row.set("ENTITY_ID", entityId);
		row.set("ASSOCIATED_INSTANCE_ID", associatedInstanceId);
		row.set("ASSOCIATED_ENTITY_ID", associatedEntityId);
		if (dobj.containsTable(ASSOCIATION)) {
			dobj.updateRow(row);
		} else {
			dobj.addRow(row);
		}
	}

	/** Joins, on the left, the association rows of the table's records in the module or its child modules. */
	public void addEntityIntsanceAssociationJoinToBaseQuery(SelectQuery query, String module, String table, String column) throws Exception
	{
		// The ON criteria limit rows to the module and its children, so links of other modules add
		// no rows. The left join keeps records with no link, whose association columns are null.
		Criteria on = new Criteria(Column.getColumn(ASSOCIATION, "INSTANCE_ID"), Column.getColumn(table, column), 0)
			.and(new Criteria(Column.getColumn(ASSOCIATION, "ENTITY_ID"), moduleAndChildren(SDModuleUtil.getEntityID(module)).toArray(), 8));
		query.addJoin(new Join(table, ASSOCIATION, on, Join.LEFT_JOIN));
	}

	private static List<Long> moduleAndChildren(Long moduleId) throws Exception
	{
		// The child modules come first, and the module itself is added last.
		List<Long> modules = SDModuleUtil.getChildModules(moduleId);
		modules.add(moduleId);
		return modules;
	}

	/** The CI type (module) of the CI, or null when there is no such CI. */
	public Long getEntityIDForCIID(Long ciid) throws Exception
	{
		return (Long) DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciid, 0)).getFirstValue("CI", "ENTITY_ID");
	}

	/** The asset the CI is linked to (its linked record of an asset module), or null. */
	public Long getAssetIDForCIID(Long ciid) throws Exception
	{
		// The CI side may be any module in the cmdb tree and the linked side any module in the
		// asset_asset tree; with several links, the first row's record is returned.
		Criteria criteria = new Criteria(Column.getColumn(ASSOCIATION, "INSTANCE_ID"), ciid, 0)
			.and(new Criteria(Column.getColumn(ASSOCIATION, "ENTITY_ID"), moduleAndChildren(SDModuleUtil.getEntityID("cmdb")).toArray(), 8))
			.and(new Criteria(Column.getColumn(ASSOCIATION, "ASSOCIATED_ENTITY_ID"), moduleAndChildren(SDModuleUtil.getEntityID("asset_asset")).toArray(), 8));
		return (Long) DataAccessUtil.getInstance().get(ASSOCIATION, criteria).getFirstValue(ASSOCIATION, "ASSOCIATED_INSTANCE_ID");
	}

	/** Whether the list's search criteria name the linked record. */
	public boolean isLinkedEntityInInput(ListInfo listInfo)
	{
		JSONArray criteria = listInfo == null ? null : listInfo.getSearchCriteria();
		// Matched on the criteria's JSON text, so nested children count too.
		// "field":"linked_entity.id" and "linked_instance" match, while a field such as
		// "linked_entity_name" does not.
		return criteria != null && criteria.toString().matches(".*\"field\":\"linked_(entity|instance)(\\.id)?\".*");
	}

	/** Deletes the association rows of the records in the module (and its child modules when asked). */
	public void deleteEntityInstanceAssociation(Long[] ids, Long moduleId, boolean withChildModules) throws Exception
	{
		// List.of rejects null, so moduleId must not be null when child modules are not asked for.
		List<Long> modules = withChildModules ? moduleAndChildren(moduleId) : List.of(moduleId);
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(ASSOCIATION, "INSTANCE_ID"), ids, 8)
			.and(new Criteria(Column.getColumn(ASSOCIATION, "ENTITY_ID"), modules.toArray(), 8)));
	}

	/** The history diffs of the link: the linked module and record, by name, before and after. */
	public List<FieldDiff> getLinkedInstanceDiff(Ci oldBean, Ci newBean) throws Exception
	{
		List<FieldDiff> diffs = new ArrayList<>();
		for (String key : new String[] {"linked_entity", "linked_instance"}) {
			JSONObject before = oldBean == null ? null : oldBean.optJSONObject(key);
			JSONObject after = newBean == null ? null : newBean.optJSONObject(key);
			// Ids compare as text, so 5 and "5" count as the same record.
			String beforeId = before == null ? null : before.opt("id") == null ? null : before.get("id").toString();
			String afterId = after == null ? null : after.opt("id") == null ? null : after.get("id").toString();
			// A diff is recorded when the link is set to a new record or cleared; an unchanged id,
			// or no id both before and after, gives none.
			if (afterId != null && !afterId.equals(beforeId) || afterId == null && beforeId != null) {
				// The new side shows the new name, or the id when no name was given: before {id 3,
				// name "PC"} and after {id 4} give ("PC", "4").
				diffs.add(new FieldDiff(key, before == null ? null : before.opt("name"), after == null ? null : (after.has("name") ? after.opt("name") : afterId)));
			}
		}
		return diffs;
	}

	public Long getWorkstationIdForInstallation(Long installationId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), installationId, 0));
		// The RESOURCEID of the installation's SoftwareInfo row, or null when there is no such
		// row.
		return dobj.isEmpty() ? null : dobj.getFirstRow("SoftwareInfo").getLong("RESOURCEID");
	}

	/** Where a change comes from: the integration or import named by the request, an import, or an API client. */
	public String getOriginTypeFromAPIRequest(APIRequest apiRequest)
	{
		// Order matters: a data_from transient value wins even on an import, and a request with
		// neither that is not from an external client gives null.
		if (apiRequest.getTransientValue("data_from") != null) {
			return apiRequest.getTransientValue("data_from").toString();
		}
		if (apiRequest.requestPolicy.isImport) {
			return "Import";
		}
		return apiRequest.requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT ? "API" : null;
	}

	// ---------------------------------------------------------------- metainfo

	/** The fields a relationship may map: those a form can set, the link left out. */
	public JSONObject getMetaInfoFieldsForRelationship(JSONObject fields)
	{
		JSONObject kept = new JSONObject();
		for (String key : fields.keySet()) {
			JSONObject field = fields.getJSONObject(key);
			// optBoolean is false when form_field is missing, so such fields are dropped as well.
			if (field.optBoolean("form_field") && !key.startsWith("linked_")) {
				kept.put(key, field);
			}
		}
		return kept;
	}

	/** Requesters do not see who made or changed a CI, where from, nor its link. */
	public void removeRestrictedKeysForRequester(JSONObject fields)
	{
		// Removes the keys in place, so the caller's object loses them.
		for (String key : new String[] {"created_by", "last_updated_by", "created_from", "last_updated_from", "linked_entity", "linked_instance"}) {
			fields.remove(key);
		}
	}

	// ---------------------------------------------------------------- operations

	private static Long[] requestIds(APIRequest apiRequest)
	{
		Long[] ids = apiRequest.inputData.getEntityIDs();
		// Bulk ids win; otherwise the result is a one-element array holding the single id, which
		// may be null.
		return ids != null ? ids : new Long[] {apiRequest.inputData.getEntityId()};
	}

	/** The internal call's result; its failure is raised as this request's. */
	private static APIResult succeeded(APIRequest call) throws SDPAPIException
	{
		if (!SDPAPIUtil.isAPICallSuccessfull(call)) {
			// Only the first message of the first record is raised, so a failed call must carry at
			// least one such message.
			JSONObject message = call.er.getMessages().get(0).getMessages().get(0).getMessageJSON();
			throw new SDPAPIException(message.optString("message"), (Object[]) null, message.getInt("status_code"), message.optString("field", null));
		}
		return call.result;
	}

	private static HashMap<String, Object> transientValues(APIRequest apiRequest)
	{
		HashMap<String, Object> values = new HashMap<>();
		// Only data_from is carried into internal calls, so getOriginTypeFromAPIRequest sees the
		// same origin there.
		if (apiRequest.getTransientValue("data_from") != null) {
			values.put("data_from", apiRequest.getTransientValue("data_from"));
		}
		return values;
	}

	/** PUT /cis/<id>/_modify_ci_type {"ci_type": {"id"}}: the CIs (or "ids") become of that CI type; their links follow. */
	public APIResult modifyCIType(APIRequest apiRequest) throws Exception
	{
		JSONObject ciType = apiRequest.inputData.getInputJSON().optJSONObject("ci_type");
		if (ciType == null || ciType.isNull("id")) {
			throw new SDPAPIException(4012, "ci_type");
		}
		Long typeId = CommonUtil.getLong(ciType.get("id"));
		SDModule type = SDModuleUtil.getModuleDetails(typeId);
		// The type must exist, be in the cmdb category and not be the cmdb root module itself;
		// otherwise the result is 4001 on ci_type.
		if (type == null || !"cmdb".equals(type.getCategoryName()) || "cmdb".equals(type.getName())) {
			throw new SDPAPIException(4001, "ci_type");
		}
		JSONArray updated = new JSONArray();
		for (Long id : requestIds(apiRequest)) {
			JSONObject record = new JSONObject().put("module", new JSONObject().put("id", typeId));
			// Each CI is updated in turn through the internal update API; a failure stops the
			// loop, and CIs already done stay changed.
			APIResult result = succeeded(SDPAPIUtil.invokeUpdateAPI(apiRequest.entity.getName(), id, null, record, apiRequest.userId, false, false, false, false, transientValues(apiRequest), false, false));
			updated.put(result.getResultJSON(EntityOperation.UPDATE).get(apiRequest.entity.getName()));
			// A CI's link rows carry its type in ENTITY_ID, so they are rewritten to the new type
			// to stay in step with the CI.
			DataObject links = DataAccessUtil.getInstance().get(ASSOCIATION, new Criteria(Column.getColumn(ASSOCIATION, "INSTANCE_ID"), id, 0)
				.and(new Criteria(Column.getColumn(ASSOCIATION, "ENTITY_ID"), moduleAndChildren(SDModuleUtil.getEntityID("cmdb")).toArray(), 8)));
			if (!links.isEmpty()) {
				links.set(ASSOCIATION, "ENTITY_ID", typeId);
				DataAccessUtil.getInstance().update(links);
			}
		}
		// One CI gives a single object under the entity name; several give an array under the
		// plural name.
		return updated.length() == 1 ? DefaultEntityHandler.result(new EntityOrRelationshipResponse(apiRequest.entity.getName()), updated.get(0))
			: DefaultEntityHandler.result(new EntityOrRelationshipResponse(apiRequest.entity.getPluralName()), updated);
	}

	/** POST /cis/<id>/_copy: a new CI with the fields of the CI (not its link), the input's fields over them; named "Copy of <name>" unless a name is given. */
	public APIResult copyInstance(APIRequest apiRequest, EntityBeanObject source, Entity entity) throws Exception
	{
		JSONObject record = new JSONObject();
		for (String key : source.keySet()) {
			Field field = EntityFields.getFieldByName(entity, key);
			Object value = source.get(key);
			// Skipped here: unknown keys; internal, identifier and dummy fields, except
			// additional-field holders; the link; and JSON nulls.
			if (field == null || field.isInternal() || field.isIdentifier() || field.isDummyColumn() && !field.isUDFFieldHolder() || key.startsWith("linked_") || value == JSONObject.NULL) {
				continue;
			}
			// A referenced record is reduced to {"id": ...}.
			record.put(key, value instanceof EntityBeanObject ? new JSONObject().put("id", ((EntityBeanObject) value).getId()) : value);
		}
		// The copy name is set before the input is merged, so a name given in the input replaces
		// it.
		record.put("name", SDPAPIUtil.getI18NString("sdp.cmdb.ci.copy.name", new Object[] {source.optString("name")}));
		JSONObject given = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		if (given != null) {
			given.keySet().forEach(k -> record.put(k, given.get(k)));
		}
		return succeeded(SDPAPIUtil.invokeAddAPI(entity.getName(), null, record, apiRequest.userId, false, false, false, false, transientValues(apiRequest), false, false));
	}

	/** Every relationship reachable from the CI through other CIs' relationships. */
	public APIResult getAllCIRelationship(APIRequest apiRequest) throws Exception
	{
		// Breadth-first walk: seen holds the CIs already expanded, level holds this round's CIs,
		// and listed holds the relationship ids already output.
		Set<Long> seen = new LinkedHashSet<>();
		// The walk starts from the request's CI; List.of rejects a null id.
		List<Long> level = List.of(apiRequest.entityId);
		JSONArray relationships = new JSONArray();
		Set<Object> listed = new LinkedHashSet<>();
		while (!level.isEmpty()) {
			seen.addAll(level);
			List<Long> next = new ArrayList<>();
			for (Iterator<?> rows = relationships(level.toArray()).getRows("InstanceRelationship"); rows.hasNext();) {
				Row row = (Row) rows.next();
				// A relationship between two CIs comes up from both ends, so listed keeps one
				// entry per relationship id.
				if (listed.add(row.get("INSTANCE_ID"))) {
					relationships.put(relationshipJSON(row));
				}
				for (String column : new String[] {"SOURCE_INSTANCE_ID", "DESTINATION_INSTANCE_ID"}) {
					// A CI is queued once per round and never again after it has been expanded, so
					// cycles end.
					if (!seen.contains(row.getLong(column)) && !next.contains(row.getLong(column))) {
						next.add(row.getLong(column));
					}
				}
			}
			// The walk ends once a round finds no new CI. With A–B and B–C: round A outputs A–B
			// and finds B, round B adds B–C and finds C, and round C finds nothing.
			level = next;
		}
		return DefaultEntityHandler.result(new EntityOrRelationshipResponse("relationships"), relationships);
	}

	/** The InstanceRelationship rows with any of the CIs at either end. */
	public DataObject relationships(Object[] ids) throws Exception
	{
		// The ids are matched against both columns, so a relationship is found whichever end the
		// CI is on.
		Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), ids, 8)
			.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), ids, 8));
		return DataAccessUtil.getInstance().get("InstanceRelationship", criteria);
	}

	public JSONObject relationshipJSON(Row row) throws Exception
	{
		return new JSONObject().put("id", row.get("INSTANCE_ID")).put("source", ciPartial(row.getLong("SOURCE_INSTANCE_ID")))
			.put("destination", ciPartial(row.getLong("DESTINATION_INSTANCE_ID")));
	}

	private static Object ciPartial(Long id) throws Exception
	{
		JSONObject partial = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("ci"), id);
		// When no partial data comes back, the end is still shown as {"id": ...}.
		return partial == null ? new JSONObject().put("id", id) : partial;
	}

	/** What hangs on the CI: its relationships, attachments, linked record and the business views holding it. */
	public APIResult getCIAssociationsCount(APIRequest apiRequest) throws Exception
	{
		Long id = apiRequest.entityId;
		JSONObject counts = new JSONObject();
		counts.put("relationships", relationships(new Object[] {id}).size("InstanceRelationship"));
		counts.put("attachments", DataAccessUtil.getInstance().get("DocumentAttachments", new Criteria(Column.getColumn("DocumentAttachments", "CIID"), id, 0)).size("DocumentAttachments"));
		// Only link rows with the CI on the CI side, in the cmdb module tree, are counted.
		counts.put("linked_records", DataAccessUtil.getInstance().get(ASSOCIATION, new Criteria(Column.getColumn(ASSOCIATION, "INSTANCE_ID"), id, 0)
			.and(new Criteria(Column.getColumn(ASSOCIATION, "ENTITY_ID"), moduleAndChildren(SDModuleUtil.getEntityID("cmdb")).toArray(), 8))).size(ASSOCIATION));
		counts.put("business_views", DataAccessUtil.getInstance().get("BusinessViewMembers", new Criteria(Column.getColumn("BusinessViewMembers", "CIID"), id, 0)).size("BusinessViewMembers"));
		return DefaultEntityHandler.result(new EntityOrRelationshipResponse("ci_association_count"), counts);
	}

	/** The modules CIs are linked to, to filter CIs by. */
	public APIResult getCIInvokedEntitiesFilter(APIRequest apiRequest) throws Exception
	{
		DataObject links = DataAccessUtil.getInstance().get(ASSOCIATION, new Criteria(Column.getColumn(ASSOCIATION, "ENTITY_ID"), moduleAndChildren(SDModuleUtil.getEntityID("cmdb")).toArray(), 8));
		JSONArray modules = new JSONArray();
		// Each linked module appears once, in order of first appearance, however many CIs link to
		// it.
		for (Long moduleId : ids(links, ASSOCIATION, "ASSOCIATED_ENTITY_ID")) {
			SDModule module = SDModuleUtil.getModuleDetails(moduleId);
			modules.put(new JSONObject().put("id", moduleId).put("name", module.getName()).put("display_name", module.getDisplayValue()));
		}
		return DefaultEntityHandler.result(new EntityOrRelationshipResponse("association_filter"), modules);
	}

	public APIResult getProblemTemplatesWithCIField(APIRequest apiRequest) throws Exception
	{
		return templatesWithCIField("problem", "problem_templates");
	}

	public APIResult getRequestTemplatesWithCIField(APIRequest apiRequest) throws Exception
	{
		return templatesWithCIField("request", "request_templates");
	}

	/** The module's templates that have a field referring to CIs (TemplateField rows). */
	private static APIResult templatesWithCIField(String module, String name) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("TemplateField", new Criteria(Column.getColumn("TemplateField", "MODULE"), module, 0)
			.and(new Criteria(Column.getColumn("TemplateField", "REF_ENTITY"), "ci", 0)));
		JSONArray templates = new JSONArray();
		for (Iterator<?> rows = dobj.getRows("TemplateField"); rows.hasNext();) {
			Row row = (Row) rows.next();
			// There is one entry per TemplateField row, so a template with two CI fields is listed
			// twice.
			templates.put(new JSONObject().put("id", row.get("TEMPLATEID")).put("name", row.get("TEMPLATENAME")).put("field", row.get("FIELDNAME")));
		}
		return DefaultEntityHandler.result(new EntityOrRelationshipResponse(name), templates);
	}

	/** The device types integrations found that no sync rule maps to a CI type. */
	public APIResult getUnknownDevices(APIRequest apiRequest) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("IntegrationUnknownDeviceType"));
		// An inner join, so unknown types without an IntegrationDeviceType row are left out.
		query.addJoin(new Join("IntegrationUnknownDeviceType", "IntegrationDeviceType", new String[] {"TYPE_ID"}, new String[] {"TYPE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("IntegrationDeviceType", "*"));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		JSONArray devices = new JSONArray();
		for (Iterator<?> rows = dobj.getRows("IntegrationDeviceType"); rows.hasNext();) {
			Row row = (Row) rows.next();
			devices.put(new JSONObject().put("id", row.get("TYPE_ID")).put("name", row.get("NAME")).put("service", new JSONObject().put("id", row.get("SERVICE_ID"))));
		}
		return DefaultEntityHandler.result(new EntityOrRelationshipResponse("unknown_devices"), devices);
	}

	/**
	 * PUT /cis/<id>/_merge_record {"merge_record": {"ids": [...]}}: the other CIs' relationships and
	 * attachments move to this CI, the others are deleted, and this CI's history gets a ci_merge row.
	 */
	public APIResult handleMergeRecordOperation(APIRequest apiRequest) throws Exception
	{
		Long target = apiRequest.entityId;
		JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject("merge_record");
		JSONArray sources = input == null ? null : input.optJSONArray("ids");
		// A missing target, a missing merge_record or an empty ids list gives 4012 on ids.
		if (target == null || sources == null || sources.isEmpty()) {
			throw new SDPAPIException(4012, "ids");
		}
		List<String> names = new ArrayList<>();
		for (Object item : sources) {
			Long source = CommonUtil.getLong(item);
			// Merging a CI into itself is rejected with 4001, but sources earlier in the list have
			// been merged by then.
			if (source.equals(target)) {
				throw new SDPAPIException(4001, "ids");
			}
			EntityBeanObject merged = SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), source);
			// The name is read before the delete, so the history row can show it.
			names.add(merged.optString("name"));
			DataObject moved = relationships(new Object[] {source});
			for (Iterator<?> rows = moved.getRows("InstanceRelationship"); rows.hasNext();) {
				Row row = (Row) rows.next();
				for (String column : new String[] {"SOURCE_INSTANCE_ID", "DESTINATION_INSTANCE_ID"}) {
					// Only the ends equal to the source are moved; the other end stays as it is.
					if (source.equals(row.getLong(column))) {
						row.set(column, target);
					}
				}
				moved.updateRow(row);
			}
			DataAccessUtil.getInstance().update(moved);
			DataObject attachments = DataAccessUtil.getInstance().get("DocumentAttachments", new Criteria(Column.getColumn("DocumentAttachments", "CIID"), source, 0));
			if (!attachments.isEmpty()) {
				attachments.set("DocumentAttachments", "CIID", target);
				DataAccessUtil.getInstance().update(attachments);
			}
			// The source is deleted through the internal delete API only after its relationships
			// and attachments have moved, so they are not lost with it.
			succeeded(SDPAPIUtil.invokeDeleteAPI(apiRequest.entity.getName(), source, null, apiRequest.userId, false, false, false, transientValues(apiRequest)));
		}
		// Relationships that now run from the target to itself are removed. S–T becomes T–T, and
		// S1–S2 becomes T–S2 and later T–T.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), target, 0)
			.and(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), target, 0)));
		DataObject history = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("CMDBModuleHistory");
		row.set("CIID", target);
		row.set("OPERATION", "ci_merge");
		row.set("OPERATIONTIME", System.currentTimeMillis());
		row.set("OPERATIONOWNERID", apiRequest.userId);
		// The history row lists the merged CIs' names, comma-separated, in input order.
		row.set("DESCRIPTION", String.join(", ", names));
		history.addRow(row);
		DataAccessUtil.getInstance().add(history);
		// The target is read again, so the response shows its state after the merge.
		return DefaultEntityHandler.result(new EntityOrRelationshipResponse(apiRequest.entity.getName()), SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), target));
	}

	// ---------------------------------------------------------------- delete

	/** Deletes the additional-field values of the CIs. */
	public void deleteAllAdditionalFields(Long[] ids) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI_Fields", "CIID"), ids, 8));
	}

	/** Deletes the business views built on the CIs. */
	public void deleteBusinessViewWithBaseCI(Long[] ids) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("BusinessView", "BASECIID"), ids, 8));
	}

	// ---------------------------------------------------------------- helpers

	private static List<Long> ids(DataObject dobj, String table, String column) throws Exception
	{
		List<Long> ids = new ArrayList<>();
		for (Iterator<?> rows = dobj.getRows(table); rows.hasNext();) {
			Long id = ((Row) rows.next()).getLong(column);
			// Keeps the first appearance of each id and drops repeats.
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}
}
