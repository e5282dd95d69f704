/*
 * Extends the generic hierarchical entity handler with behaviour for configuration items (CIs).
 * Convenience operations are sent to CMDB utility calls, and the inherited authorization gets
 * extra site, role and referral checks. The EntityInstanceAssociation row, which links a CI to a
 * record of another module, is kept in step on add, edit, soft delete and hard delete. Metadata
 * and allowed-value criteria are filtered by the request's context param. History is written with
 * an EDITMODE source, extra linked-instance rows and diffs of default fields on add, and each
 * entry's operation is reshaped into a labelled object when read back.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rulevalidator.CIRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIHandler extends HierarchicalEntityHandler
{
	/**
	 * Maps the keys used in history JSON to columns of the history table; the map is assigned
	 * after super(entity), so it replaces any map the parent built.
	 */
	public CIHandler(Entity entity)
	{
		super(entity);
		historyColumns=new HashMap<>();
		historyColumns.put("id", "HISTORYID");
		historyColumns.put("operation", "OPERATION");
		historyColumns.put("time", "OPERATIONTIME");
		historyColumns.put("by", "OPERATIONOWNERID");
		historyColumns.put("integration_key_entity", "INTEGRATIONKEYID");
		// EDITMODE is filled by fillHistoryRow and turned into readable text by
		// transformHistoryValue when history is read.
		historyColumns.put("editMode", "EDITMODE");
	}

	public Entity getModuleEntity()
	{
		return Entity.getByName("ci_type");
	}

	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception
	{
		// Takes the parent's history entries and rebuilds each one, turning the plain operation
		// string into an object with name and display_name for attachment, merge and
		// underscore-separated operations; any other operation string is kept as is.
		JSONArray historyJSON = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
		JSONArray toReturn= new JSONArray();

		for(int i=0;i<historyJSON.length();i++)
		{
			JSONObject jsonObject=historyJSON.getJSONObject(i);
			JSONArray diffArray= new JSONArray();
			String operation = jsonObject.getString("operation");
			for(Object diff:jsonObject.getJSONArray("diff"))
			{
				JSONObject diffJSON=(JSONObject)diff;
				// The linked_instance field gets a localized display name; diffs without a field
				// object are passed through unchanged.
				if(diffJSON.has("field") && "linked_instance".equals(diffJSON.optJSONObject("field").getString("name")))
				{
					diffJSON.optJSONObject("field").put("display_name", SDPAPIUtil.getI18NString("sdp.cmdb.linked.instance"));
				}
				diffArray.put(diffJSON);
			}

			if (operation.startsWith("attachment_")) {
				// The suffix after the last underscore picks the label: "attachment_add" gets the
				// added-by text, "attachment_delete" the deleted-by text, and any other suffix
				// gets only a name.
				String operationName = operation.substring(operation.lastIndexOf("_") + 1);
				JSONObject oper = new JSONObject();
				oper.put("name", jsonObject.getString("operation"));
				if (operationName.equals("add")) {
					oper.put("display_name", SDPAPIUtil.getI18NString("sdp.solutions.attachments.addedby"));
				} else if (operationName.equals("delete")) {
					oper.put("display_name", SDPAPIUtil.getI18NString("sdp.solutions.attachments.deletedby"));
				}
				jsonObject.put("operation", oper);
			} else if ("ci_merge".equals(operation)) {
				JSONObject oper = new JSONObject();
				oper.put("name", "edit");
				oper.put("display_name", SDPAPIUtil.getI18NString("cmdb.merge.ci.operation.name"));
				jsonObject.put("operation", oper);
			} else if (operation != null && operation.contains("_")){
				// Splitting at the last underscore keeps underscores inside the module name:
				// "asset_workstation_add" gives module "asset_workstation" and action "add".
				String entityName = operation.substring(0, operation.lastIndexOf("_"));
				String operationName = operation.substring(operation.lastIndexOf("_") + 1);
				SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
				// Falls back to the raw module name when no module details are found, then runs
				// the result through the i18n lookup.
				String displayName = moduleDetail != null ? moduleDetail.getDisplayValue():entityName;
				displayName = SDPAPIUtil.getI18NString(displayName);
				// For association modules the label depends on which side this CI's entity is on:
				// the source display name if this entity is the relationship's source module,
				// otherwise the destination display name.
				if(moduleDetail != null && ("Association").equals(moduleDetail.getEntityType())){
					ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleDetail.getId());
					if(entity.getName().equals(moduleRelationshipBean.getSourceModule().getString("name"))){
						displayName =moduleRelationshipBean.getSourceDisplayName();
					}
					else{
						displayName =moduleRelationshipBean.getDestinationDisplayName();
					}
				}

				JSONObject oper = new JSONObject();
				oper.put("name", jsonObject.getString("operation"));
				// Only "add" and "edit" have their own text; every other action, not only
				// "delete", gets the deleted message.
				if (operationName.equals("add")) {
					oper.put("display_name", SDPAPIUtil.getI18NString("association.history.added", new String[]{ displayName }));
				} else if (operationName.equals("edit")) {
					oper.put("display_name", SDPAPIUtil.getI18NString("association.history.updated", new String[]{ displayName }));
				} else {
					oper.put("display_name", SDPAPIUtil.getI18NString("association.history.deleted", new String[]{ displayName }));
				}
				jsonObject.put("operation", oper);
			}
			// The diff array is put back holding the same objects, including any relabelled
			// linked_instance fields.
			jsonObject.put("diff",diffArray);
			toReturn.put(jsonObject);
		}
		return toReturn;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		// The parent's scoping always applies; the CMDB-specific scoping is added only when a
		// request is present.
		super.applyScopingRulesForSelectQuery(query,apiRequest);
		if(apiRequest !=null) {
			CMDBApiUtil.getInstance().applyScopingRulesForSelectQuery(query,entity,apiRequest);
		}
	}

	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException
	{
		Criteria criteria=null;
		// Only a filter named "inactive" yields a criterion (CI.INACTIVE = true); any other
		// filter, a missing name or JSONObject.NULL returns null.
		if(JSONObject.NULL!=filterBy && filterBy.has("name") && "inactive".equals(filterBy.getString("name")))
		{
			criteria=new Criteria(Column.getColumn("CI", "INACTIVE"),true,QueryConstants.EQUAL);
		}
		return criteria;
	}

	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception
	{
		return CMDBApiUtil.getInstance().getBaseCriteriaForAllowedValues(crit,referringEntity,referringField,referringEntityId,thisEntityData,currentValueInDB,joins,apiRequest);
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// Every operation is denied on a remote server, before any role is checked.
		if (ServiceDeskUtil.getInstance().isRemoteServer()) {
			return false;
		}

		// Uploads always need ModifyCI, and also CreateCI when the "for" parameter's first value
		// is "import"; any roles passed in are appended after these.
		if("upload".equals(info.operationName))
		{
			JSONArray rolesNeeded=new JSONArray();
			if(apiRequest!=null && apiRequest.inputData!=null && apiRequest.inputData.getParams()!=null && apiRequest.inputData.getParams().get("for")!=null) {
				// Request parameters are stored as String arrays, so only the first value of "for"
				// is read.
				String operation = ((String[]) apiRequest.inputData.getParams().get("for"))[0];
				if(operation!=null && operation.equals("import")) {
					rolesNeeded.put("CreateCI");
				}
			}
			rolesNeeded.put("ModifyCI");

			definedRoles = definedRoles != null ? rolesNeeded.putAll(definedRoles) :rolesNeeded;
			// Uploads against an existing CI that is marked inactive are refused.
			if (info.oldBean != null && info.oldBean.optBoolean("inactive")) {
				return false;
			}
		}
		// The inherited role check runs first; the CI-specific checks below can only turn an
		// allowed result into a denial.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!isAuthorized) {
			return false;
		}
		// Prefers the stored bean of an existing record over the incoming bean, so checks run
		// against persisted values.
		Ci ciBean = info.oldBean != null ? (Ci) info.oldBean : (Ci) eob;

		// For restricted users, validate if they have access to the CI
		HashSet<String> opToCheckSiteScope = new HashSet<>(Arrays.asList("get_all_relationships", "ci_association_count", "modify_ci_type", "merge_record"));
		// With site restriction active, the per-CI check runs for the listed operations and for
		// any single-record request except a plain add; a copy is also checked because it reads an
		// existing CI. For example, a GET of one CI is checked, while a list request or a new CI
		// add is not.
		if (ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess() && (opToCheckSiteScope.contains(info.operationName) || (!info.isGetList && (!apiRequest.operation.equals(EntityOperation.ADD) || "copy".equals(info.operationName))))) {
			// When no bean is present, the parent id from navigation info is used; if neither is
			// available the site check is skipped.
			Long ciid = ciBean != null ? ciBean.getId() : (apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null);
			if (ciid != null && !CMDBApiUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciid)) {
				return false;
			}
		}

		// A user holding ViewAssociatedCI but not ViewCI may GET a CI only if isAuthorizedToViewCI
		// accepts it.
		if (EntityOperation.GET.equals(info.originalEntityOperation) && ciBean != null && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI")
				&& ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI"))
		{
			isAuthorized=CMDBApiUtil.getInstance().isAuthorizedToViewCI(ciBean,this);
			if(!isAuthorized)
			{
				return false;
			}
		}

		// The referral check decides the final result once all earlier checks have passed.
		isAuthorized=CMDBApiUtil.getInstance().isAuthorizedRefferEntity(info,ciBean);
		return isAuthorized;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		// For modify_ci_type, each target id is written into apiRequest.entityId in turn so the
		// shared auth check sees one CI at a time; any denial throws before modifyCIType runs.
		if("modify_ci_type".equals(apiRequest.convenienceOperationName))
		{
			// Bulk requests give several ids; otherwise the single entity id is wrapped in a
			// one-element array.
			Long[] ciids = apiRequest.inputData.getEntityIDs()!=null ? apiRequest.inputData.getEntityIDs() : new Long[]{apiRequest.inputData.getEntityId()};
			for(Long ciid:ciids) {
				apiRequest.entityId = ciid;
				checkAuthForConvenientOperation(apiRequest);
			}
			// Cleared so the last checked id does not remain on the request that modifyCIType
			// receives.
			apiRequest.entityId=null;
			APIResult apiResult = CMDBApiUtil.getInstance().modifyCIType(apiRequest);
			if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
				// For updates, the recent-items entries of each affected CI are removed for the
				// current user.
				Long[] ids = getIdEboPairs(apiRequest).stream().map(Map.Entry::getKey).toArray(Long[]::new);
				for (Long id : ids) {
					deleteRecentItems(id, entity);
				}
			}
			return apiResult;
		}
		else if("association_filter".equals(apiRequest.convenienceOperationName))
		{
			return CMDBApiUtil.getInstance().getCIInvokedEntitiesFilter(apiRequest);
		}

		else if(apiRequest.operation.equals(EntityOperation.ADD) && "copy".equals(apiRequest.convenienceOperationName))
		{
			// A copy loads the source CI by entityId and drops has_attachments from it before
			// using it as input for the new instance.
			checkAuthForConvenientOperation(apiRequest);
			EntityBeanObject inputData = get(apiRequest.entityId);
			inputData.remove("has_attachments");
			return CMDBApiUtil.getInstance().copyInstance(apiRequest, inputData, entity);
		}
		else if ("get_all_relationships".equals(apiRequest.convenienceOperationName))
 		{
			// This operation, like copy, ci_association_count and modify_ci_type, passes
			// checkAuthForConvenientOperation first; the other convenience operations here are
			// delegated without that call.
			checkAuthForConvenientOperation(apiRequest);
 			return CMDBApiUtil.getInstance().getAllCIRelationship(apiRequest);
		}
		else if ("ci_relationships".equals(apiRequest.convenienceOperationName))
		{
			// Relationship operations are handled as a whole by the relationship handler's shared
			// instance.
			return CiRelationshipHandler.getInstance().handleOperation(apiRequest);
		}
		else if("get_problem_templates_with_ci_field".equals(apiRequest.convenienceOperationName))
 		{
			return CMDBApiUtil.getInstance().getProblemTemplatesWithCIField(apiRequest);
		}
		else if("ci_association_count".equals(apiRequest.convenienceOperationName))
 		{
			checkAuthForConvenientOperation(apiRequest);
			return CMDBApiUtil.getInstance().getCIAssociationsCount(apiRequest);
		}
		else if("get_request_templates_with_ci_field".equals(apiRequest.convenienceOperationName))
 		{
			return CMDBApiUtil.getInstance().getRequestTemplatesWithCIField(apiRequest);
		}
		else if("get_unknown_devices".equals(apiRequest.convenienceOperationName)){
			return CMDBApiUtil.getInstance().getUnknownDevices(apiRequest);
		}
		else if("merge_record".equals(apiRequest.convenienceOperationName)){
			return CMDBApiUtil.getInstance().handleMergeRecordOperation(apiRequest);
		}
		// Requests that match no convenience name go through the standard flow.
		return super.handleOperation(apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// After the parent builds the DataObject, a CI that names both a linked entity and a
		// linked instance gets its association row written into the same DataObject, keyed by the
		// CIID and ENTITY_ID values that the CI row holds.
		DataObject dObj = super.convertToDO(apiRequest);
		Ci ciBean = (Ci) apiRequest.inputData.getCurrentBeanObject();
		if(ciBean.getLinkedEntity() != null && ciBean.getLinkedInstance() != null)
		{
			Object instanceId = dObj.getFirstValue("CI", "CIID");
			Object entityId = dObj.getFirstValue("CI", "ENTITY_ID");
			Object associatedInstanceId = ciBean.getLinkedInstance().getLong("id");
			Object associatedEntityId = ciBean.getLinkedEntity().getLong("id");
			CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dObj, instanceId, entityId, associatedInstanceId, associatedEntityId);
		}
				
		return dObj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		// The input's linked_instance key drives the association: present with either side null
		// means unlink, and both sides present means update.
		super.updateDOForEdit(apiRequest, dobj);
		Ci ciBean = (Ci) apiRequest.inputData.getCurrentBeanObject();
		// Unlinking deletes the association rows for this CI id and module id directly through
		// ResourcesUtil rather than through dobj.
		if(ciBean.has("linked_instance")  && (ciBean.getLinkedEntity() == null || ciBean.getLinkedInstance() == null))
		{
			Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), ciBean.getId(), QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"), ciBean.getModuleID(), QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(cri);
			
		}
		else if(ciBean.getLinkedEntity() != null && ciBean.getLinkedInstance() != null && dobj.containsTable("EntityInstanceAssociation"))
		{
			Object associatedInstanceId = ciBean.getLinkedInstance().getLong("id");
			Object associatedEntityId = ciBean.getLinkedEntity().getLong("id");
			Object instanceId = dobj.getFirstValue("CI", "CIID");
			Object entityId = dobj.getFirstValue("CI", "ENTITY_ID");
			CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dobj, instanceId, entityId, associatedInstanceId, associatedEntityId);
		}
		
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		Criteria cri=null;
		// Builds one extra restriction based on the referring field's name and ANDs it onto
		// baseCrit.
		if(Ci.CiField.LINKED_ENTITY.getName().equals(referringField.getName()))
		{
			// Linked entities are limited to the entity ids that getAllowedEntityForMarkAsCI
			// returns for this user.
			cri = new Criteria(Column.getColumn("EntityDefinition","ENTITY_ID"), CMDBApiUtil.getInstance().getAllowedEntityForMarkAsCI(apiRequest.userId, apiRequest).toArray(), QueryConstants.IN);
		}
		else if("user".equals(referringField.getName()))
		{
			// This and the similar NOT IN branches drop the ids that getLinkedEntityCriteria
			// returns for the named module.
			cri=new Criteria(Column.getColumn("SDUser", "USERID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("user"), QueryConstants.NOT_IN);
		}
		else if("department".equals(referringField.getName()))
		{
			cri=new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("department"), QueryConstants.NOT_IN);
		}
		else if("assets".equals(referringField.getName()))
		{
			// Subquery of entity ids in the asset category, narrowed by updateHelpdeskCriteria.
			SelectQuery entityDefQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
			entityDefQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
			entityDefQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("asset"), QueryConstants.EQUAL));
			MDHSettings.getInstance().updateHelpdeskCriteria(entityDefQuery);
			DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN",entityDefQuery);
			Criteria joinCri = new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"),subColumn,QueryConstants.IN);
			joinCri = joinCri.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"), QueryConstants.EQUAL));
			// The left join is added to the caller's join list, so the caller must apply those
			// joins for the criterion on the next lines to be valid.
			Join join = new Join("Resources","EntityInstanceAssociation",joinCri,Join.LEFT_JOIN);
			joins.add(join);
			// Keeps only resources for which the left join found no association row with an
			// asset-category entity.
			cri = new Criteria(Column.getColumn("EntityInstanceAssociation","INSTANCEMAPPINGID"),null,QueryConstants.EQUAL);
		}
		else if("groups".equals(referringField.getName()))
		{
			cri=new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("support_group"), QueryConstants.NOT_IN);
		}
		else if("service_category".equals(referringField.getName())){
			cri=new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("service_category"), QueryConstants.NOT_IN);
		}
		else if("software_installations".equals(referringField.getName())){
			cri=new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("software_installation"), QueryConstants.NOT_IN);
		}
		else if("site".equals(referringField.getName())){
			cri = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(MDHThreadLocal.getUserId(), "SiteDefinition", "SITEID");
		}
		else if ("module".equals(referringField.getName())) {
			String entityName = this.entity.getName();
			// The "ci" entity is looked up under the module name "cmdb".
			if ("ci".equals(entityName)) {
				entityName = "cmdb";
			}

			Long ciTypeId = SDModuleUtil.getEntityID(entityName);
			ArrayList<Long> childModules = SDModuleUtil.getChildModules(ciTypeId);
			// The module itself is added to its child modules, so the allowed set covers the whole
			// type tree.
			childModules.add(ciTypeId);
			int size = childModules.size();
			int limit = 100;
			int start = 0;
			int end = limit;

			// Split the module ids into chunks of at most 'limit' per IN criteria
			while (start < size) {
				List<Long> subList = childModules.subList(start, end > size ? size : end);
				cri = (cri == null) ? new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), subList.toArray(), QueryConstants.IN) : cri.or(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), subList.toArray(), QueryConstants.IN));
				start = end;
				end += limit;
			}

		}
		// When no field name matched, cri stays null, and a null baseCrit is returned as null.
		if(baseCrit==null)
		{
			baseCrit=cri;
		}
		else
		{
			baseCrit=baseCrit.and(cri);
		}
		return baseCrit;
	}

	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException
	{
		try
		{
			// The parent's delete runs first; then relationships where a CI is source or
			// destination, CMDB history and document attachments are removed by criteria over all
			// the ids.
			super.markAsDeleted(entity, ids,reqList);
			Criteria cri=new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), ids, QueryConstants.IN);
			cri = cri.or( new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), ids, QueryConstants.IN));
			ResourcesUtil.getInstance().delete(cri);
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CMDBModuleHistory", "CIID"), ids,QueryConstants.IN));
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DocumentAttachments", "CIID"), ids,QueryConstants.IN));
			CMDBApiUtil.getInstance().deleteAllAdditionalFields(ids);
			// Business views based on these CIs are deleted before the views that still contain
			// them are looked up and have their stats updated.
			CMDBApiUtil.getInstance().deleteBusinessViewWithBaseCI(ids);
			List<Long> businessViews = BusinessViewUtil.getInstance().getViewsContainingCIs(ids);
			BusinessViewUtil.getInstance().updateBusinessViewStats(businessViews.toArray(new Long[businessViews.size()]));
			for(Long id : ids){
				// A delete record is added for each id, with a null first argument and the
				// entity's name.
				ZRUDFHandler.getInstance().addDeleteRecord(null, id, entity.getName());
			}
			CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(ids, SDModuleUtil.getEntityID(entity.getName()),true);
		}
		catch (Exception ex)
		{
			// Any failure in these steps is logged and rethrown as API error 4004.
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4004);
		}
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject metainfo=super.getMetaInfoFor(apiRequest);
		JSONObject fields = metainfo.optJSONObject("fields");
		JSONObject updatedFields = new JSONObject();
		String contextParam = apiRequest.inputData.getContextParam();
		// For sync_rule, keeps only object-valued fields that are not flagged read_only, and
		// leaves out linked_entity and linked_instance.
		if(contextParam != null && "sync_rule".equals(contextParam))
		{
			for(String key : fields.keySet())
			{
				if(fields.optJSONObject(key) != null && !(fields.optJSONObject(key).opt("read_only") != null && fields.optJSONObject(key).optBoolean("read_only")))
				{
					if(!"linked_entity".equals(key) && !"linked_instance".equals(key))
					{
						updatedFields.put(key, fields.getJSONObject(key));
					}
				}
			}
			metainfo.put("fields", updatedFields);
		}
		else if(contextParam != null && "relationship".equals(contextParam)) {
			metainfo.put("fields", CMDBApiUtil.getInstance().getMetaInfoFieldsForRelationship(fields));
		}
		else if(contextParam!=null && "reports".equals(contextParam))
		{
			// For reports, these internal fields are kept along with any field whose form_field
			// flag is true or missing.
			List<String> internalFieldsForReport = new ArrayList<>(Arrays.asList("created_by", "created_time", "last_updated_by", "last_updated_time", "module", "id", "created_from", "last_updated_from"));
			for(String key : fields.keySet())
			{
				if(internalFieldsForReport.contains(key) || (fields.optJSONObject(key) != null && fields.optJSONObject(key).optBoolean("form_field", true)))
				{
					updatedFields.put(key, fields.getJSONObject(key));
				}
			}
			// In reports, linked_instance is shown as a lookup against the module's name.
			updatedFields.optJSONObject("linked_instance").put("lookup_entity","module");
			updatedFields.optJSONObject("linked_instance").put("lookup_field","name");
			updatedFields.optJSONObject("linked_instance").put("type","lookup");
			metainfo.put("fields", updatedFields);
		}
		
		// Requester users lose restricted keys from the fields, except on data sync requests and
		// in the reports context.
		if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !DataSyncUtil.getInstance().isReqFromDataSync(apiRequest) && !"reports".equals(contextParam)) {
			modifyMetaInfoForRequester(metainfo);
		}
		
		return metainfo;
	}
	
	private void modifyMetaInfoForRequester(JSONObject metaInfo) throws Exception {
		JSONObject fields = metaInfo.optJSONObject("fields");
		CMDBApiUtil.getInstance().removeRestrictedKeysForRequester(fields);
		metaInfo.put("fields", fields);
	}

	/**
	 * CIs are never moved to trash.
	 */
	protected boolean isTrashable()
	{
		return false;
	}

	/**
	 * Returns true for every module name.
	 */
	public boolean fetchFieldsFromDB(String module) {
		return true;
	}

	@Override
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj,Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// EDITMODE records where the change came from, in this priority: a transient "data_from"
		// value on the request, then import, then an external API client, else manual.
		super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj,entityIDMap,additionalInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.getTransientValue("data_from")!=null){
			// The value is stored as a key; transformHistoryValue translates it when history is
			// read.
			r.set("EDITMODE", apiRequest.getTransientValue("data_from"));
		}
		else if(apiRequest.requestPolicy.isImport)
		{
			r.set("EDITMODE", "sdp.common.import");
		}
		else if(APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT.equals(apiRequest.requestPolicy.requestSource)) {
			r.set("EDITMODE", "API");
		}
		else
		{
			r.set("EDITMODE", "sdp.history.manual");
		}

	}

	@Override
	protected String transformHistoryValue(String hisField, Object val) {
		// editMode values are looked up in the current user's resource bundle; if the lookup
		// throws, the call falls through to the parent's transform at the end.
		if("editMode".equals(hisField)){
			try {
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				return bnd.getString(val.toString());
			} catch (Exception e) {
				super.transformHistoryValue(hisField,val);
			}
		}
		return super.transformHistoryValue(hisField,val);
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
	{
		// Each context has its own exclusion list; identifier fields, internal fields and fields
		// whose name starts with "assoc_" are excluded in all four.
		if("advanced_filter".equals(inputData.getContextParam()) || "associations".equals(inputData.getContextParam()))
		{
			ArrayList<String> excludeFields = new ArrayList<>();
			excludeFields.add("linked_instance");
			if(field.isIdentifier() || field.isInternal() || field.getName().startsWith("assoc_") || excludeFields.contains(field.getName()))
			{
				return false;
			}
		}
		else if ("import".equals(inputData.getContextParam())) {
			ArrayList<String> excludeFields = new ArrayList<>();
			excludeFields.add("linked_instance");
			excludeFields.add("linked_entity");
			if (field.isIdentifier() || field.isInternal() || field.getName().startsWith("assoc_") || excludeFields.contains(field.getName())) {
				return false;
			}
		}
		else if ("sync_rule".equals(inputData.getContextParam())) {
			ArrayList<String> excludeFields = new ArrayList<>();
			excludeFields.add("linked_instance");
			excludeFields.add("linked_entity");
			excludeFields.add("module");
			excludeFields.add("created_by");
			if (field.isIdentifier() || field.isInternal() || field.getName().startsWith("assoc_") || excludeFields.contains(field.getName())) {
				return false;
			}
		} else if ("udf_refer_entity_fields".equals(inputData.getContextParam())) {
			List<String> excludeFields = new ArrayList<>(Arrays.asList("linked_instance", "linked_entity", "created_time",
					"last_updated_time", "last_updated_by", "attachments", "user", "department",
					"assets", "groups", "service_category", "software_installations"));
			if (field.isIdentifier() || field.isInternal() || field.getName().startsWith("assoc_") || excludeFields.contains(field.getName())) {
				return false;
			}
		}
		// attachments is left out of metadata in every context.
		if("attachments".equals(field.getName()))
		{
			return false;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo)throws Exception{
		Long id = apiRequest.entityId;
		String title = ebo.getString("name");
		String module = "CI";
		String image = null;
		// Builds the details URL from the module's api_plural_name and the CI id: CI 42 in a
		// module named "p" gives "ui/cmdb_module?ci_type=p&ciid=42&mode=details".
		String url = "ui/cmdb_module?ci_type="+ebo.getJSONObject("module").getString("api_plural_name")+"&ciid="+apiRequest.entityId.toString()+"&mode=details";
		// Uses the logged-in API user when one is set, otherwise the ServiceDeskUtil user.
		Long userId = APIContext.getLoggedInUserId()==null? ServiceDeskUtil.getInstance().getUserId(): APIContext.getLoggedInUserId(); 
		ServiceDeskUtil.getInstance().updateRecentItems2Call(id, module, userId, url, title, image);
	}
	
	public void deleteRecentItems(Long id, Entity entity)throws Exception{
		String module = "CI";
		// Removes the CI's recent-items entry for the user taken from the API context, under
		// module "CI".
		ServiceDeskUtil.getInstance().deleteRecentItems(id, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), module);
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,
													 EntityBeanObject newBean)throws Exception
	{
		// The parent writes the regular history. Linked instance changes, which getDiff removes
		// from that history, are then written as a row of their own.
		List<FieldDiff> historyDiffValues = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		List<FieldDiff> linkedEntityDiff = CMDBApiUtil.getInstance().getLinkedInstanceDiff((Ci) oldBean, (Ci) newBean);
		Long userId = APIContext.getLoggedInUserId();

		String historyTable = entity.getHistoryTable();
		String hisdiff = entity.getHistoryDiffTable();

		if(entity.isHistoryNeeded() && newdo != null)
		{
			Row row = null;
			Map<String,Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			// Only edits with a non-empty linked diff get the extra row; adds and deletes do not.
			if(operation.equals("edit") && !(linkedEntityDiff.isEmpty())){
				row = new Row(historyTable);
				fillHistoryRow(row,getOperationNameForHistory(entity,operation,entityIDMap), userId,desc,newdo,null,entityIDMap,null);
				// The row is tied to the CI through the history foreign key column and added to
				// newdo, so it is saved together with the change.
				row.set(entity.getHistoryFKCol(), id);
				newdo.addRow(row);
				if(hisdiff!=null) {
					fillHistoryDiffRow(entity,linkedEntityDiff,hisdiff,newdo,olddo,row);
				}
			}
		}
		// Only the parent's diffs are returned; the linked diff is written to the DataObject but
		// not added to this list.
		return historyDiffValues;
	}
	public RuleValidator getRuleValidatorInstance(Entity entityForRule,EntityBeanObject currentBean,Field field,String ruleContext) throws SDPAPIException {
		// Returns a new CIRuleValidator for the given entity, bean and rule context.
		return new CIRuleValidator(entityForRule, currentBean,ruleContext);
	}

	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		List listViewTables = new ArrayList<>();
		listViewTables.addAll(entity.getAllTablesForListView());
		// The association table is left out here; applyEntityScope adds that join only when the
		// list input names a linked entity.
		listViewTables.removeIf((table) -> "EntityInstanceAssociation".equals(table));
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		return query;
	}
	
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		Field field = EntityFields.getIdentifierField(this.entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();
		Criteria crit;
		// Filters on the identifier field's own table and column.
		crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
		SelectQuery query = null;
		List<String> allTables = new ArrayList<>();
		allTables.addAll(this.entity.getAllTablesForGetOperation());
		allTables.removeIf((table) -> "EntityInstanceAssociation".equals(table));
		APIContext.getAPIRequest();
		// Every table is left-joined, so a CI is still returned when a related table has no row.
		boolean[] isLeftJoins = new boolean[allTables.size()];
		Arrays.fill(isLeftJoins, true);
		query = QueryConstructor.get(allTables, isLeftJoins, crit);
		List<Field> fields = EntityFields.getUDFHolderFields(this.entity);
		
		for (Field udfField : fields) {
			// Tables that hold the user-defined fields are added to the query.
			UDFValueHandler.appendTableToQuery(query, udfField, true);
		}

		// The association table removed above is joined back on CI.CIID under the "cmdb" module,
		// and its mapping, associated instance and associated entity ids are selected.
		CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "cmdb", "CI","CIID");
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"));
			
		return query;
		
	}
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
	{
		List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		List<String> defaultFields = Arrays.asList("status","description","site");
		// For an add (no old DataObject), diffs are also built for status, description, site and
		// each dynamic user-defined field, so they show up as set in the first history entry.
		if(newdo != null && olddo == null) // checking for add operation
		{
			List<Field> fields= EntityFields.getFields(this.entity);
			for(Field field : fields)
			{
				if(defaultFields.contains(field.getName()))
				{
					addDiffForFieldInAddOperation(olddo, newdo, field, null, historyDiffValues);
				}
				else if(field.isUDFFieldHolder())
				{
					Map<String, Field> udfFields= UDFValueHandler.getDynamicFields(field);
					for(Map.Entry<String, Field> fieldEntry : udfFields.entrySet())
					{
						// This tests the holder field, not the dynamic field, so a holder's
						// dynamic fields either all get diffs or none do.
						if(!field.isHtml() && !field.isStandaloneCRUD())
						{
							addDiffForFieldInAddOperation(olddo, newdo, fieldEntry.getValue(), field, historyDiffValues);
						}
					}
				}

			}
		}
		List<FieldDiff> modifiedHistoryDiff = new ArrayList<>();
		for (FieldDiff diff : historyDiffValues) {
			// Linked instance, linked entity and last_updated_from diffs are removed from every
			// operation's list; addHistoryForOperation records linked changes separately.
			if (!"linked_instance".equals(diff.getFieldOrColName()) && !"linked_entity".equals(diff.getFieldOrColName()) && !"last_updated_from".equals(diff.getFieldOrColName())) {
				modifiedHistoryDiff.add(diff);
			}
		}
		return modifiedHistoryDiff;
	}
	private void addDiffForFieldInAddOperation(DataObject olddo, DataObject newdo, Field field, Field udfHolder, List<FieldDiff> historyDiffValues) throws Exception
	{
		String udfHolderName = udfHolder!=null?udfHolder.getName():null;
		// Scalar field: the old value is always null, and the new value is the first value in the
		// field's column, decrypted if the field is encrypted.
		if(!field.isCollection())
		{
			Object oldVal=null; // to handle add operation
			Object newVal=null;
			if(newdo.containsTable(field.getTableName()))
			{
				newVal = newdo.getFirstValue(field.getTableName(),field.getColumnName());
				if (field.isEncrypted()) {
					newVal = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(String.valueOf(newVal));
				}
			}
			// Double values are turned into their display form before comparison.
			if(FieldType.DOUBLE.equals(field.getFieldType()) && newVal instanceof Double)
			{
				newVal = SDPAPIUtil.getDisplayValue(field, newVal);
			}
			if(APIFrameworkUtil.valueDiffers(oldVal, newVal, field))
			{
				String fieldOrColName = getColumnNameForHistoryDiff(field);
				// Referred-entity ids are replaced by the record's name for display, unless the
				// value is JSONObject.NULL.
				if(!JSONObject.NULL.equals(newVal) && field.getRefEntityName()!=null) {
					newVal = getNameForReferEntity(newVal, field);
				}
				historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, oldVal, newVal));
			}
		}

		else
		{
			// Collection field: null column values are skipped and referred ids are replaced by
			// names.
			String tableName=field.getTableName();
			String columnName=field.getColumnName();
			ArrayList<Object> oldList = new ArrayList<>();
			ArrayList<Object> newList = new ArrayList<>();
			Iterator<Row> newIter=newdo.getRows(tableName);
			while(newIter.hasNext())
			{
				Row row=newIter.next();
				Object val=row.get(columnName);
				if(val==null)
				{
					continue;
				}
				if(field.getRefEntityName()!=null)
				{
					val = getNameForReferEntity(val, field);
				}
				newList.add(val);
			}

			String fieldOrColName= getColumnNameForHistoryDiff(field);
			List<Object> deleteList = new ArrayList<>();
			List<Object> addedList = new ArrayList<>();
			// oldList starts empty and is never filled, so only the added branch can fire: values
			// [5, null, 7] of a field with no referred entity give one diff with old null and new
			// [5, 7], and no values give no diff.
			for (Object temp : oldList) {
				if (!newList.contains(temp)) {
					deleteList.add(temp);
				}
			}
			for (Object temp : newList) {
				if (!oldList.contains(temp)) {
					addedList.add(temp);
				}
			}
			if (oldList.size() > 0 && newList.size() == 0) {
				historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, null, null));
			} else {
				if (deleteList.size() > 0) {
					historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, deleteList, null));
				}
				if (addedList.size() > 0) {
					historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, null, addedList));
				}
			}
		}
	}

	public void checkAuthForConvenientOperation(APIRequest apiRequest) throws Exception {
		// Builds auth info for the convenience operation and loads a temporary bean when the
		// request names an entity id.
		AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName,true);
		EntityBeanObject bean=null;
		if(apiRequest.entityId != null) {
			bean = EntityBeanUtil.getTempObject(apiRequest.entity,apiRequest.entityId);
		}
		// The check runs with no extra roles; a denial throws API error 4002.
		if(!isAuthorized(authInfo,null,bean,apiRequest)) {
			throw new SDPAPIException(4002);
		}
	}

	@Override
	public void applyEntityScope(SelectQuery query)
	{
		super.applyEntityScope(query);

		// Does nothing more unless the list view tables include the association table.
		if(entity.getAllTablesForListView().contains("EntityInstanceAssociation")){
			Field idField=entity.getIdentifierField();

			try {
				APIRequest apiRequest = APIContext.getAPIRequest();
				ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
				// The join is added only when the list input names a linked entity and the
				// requested entity is not an association custom entity.
				boolean isAssociationEntity = SDModuleUtil.getModuleDetails(apiRequest.entity.getName()).getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.ASSOCIATION);
				if (CMDBApiUtil.getInstance().isLinkedEntityInInput(input) && !isAssociationEntity) {
					CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, entity.getName(), idField.getTableName(),idField.getColumnName());
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
				}
			}
			catch (Exception ignored)
			{
			}

		}
	}

    @Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		// CMDB access needs the CMDBModule to be enabled, and the parent's own license check must
		// also pass.
		boolean isCMDBModuleEnabled = false;
		try {
			isCMDBModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
			// An internal call that is creating sample entries is allowed even when the module is
			// disabled.
			if (!isCMDBModuleEnabled && apiRequest != null && apiRequest.isInternalCall() && MDHThreadLocal.getAdditionalInfo("SAMPLE_ENTRIES") != null) {
				isCMDBModuleEnabled = true;
			}
		} catch (Exception e) {
			// A failure while checking is logged and treated as the module being disabled.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return super.isApiAllowedForCurrentLicense(apiRequest) && isCMDBModuleEnabled;
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		if("linked_entity".equals(field.getName()))
		{
			// A linked_entity value equal to the asset_asset entity id is widened to every entity
			// in the asset category, using IN over a subquery; in that case the comparator passed
			// in is not applied.
			if(val!=null) {
				try {
					Long entityId = Long.parseLong(val.toString());
					if (SDModuleUtil.getEntityID("asset_asset").equals(entityId)) {
						SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
						subQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
						subQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("asset"), QueryConstants.EQUAL));
						MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
						DerivedColumn derivedColumn = new DerivedColumn("SUBCOLUMN", subQuery);
						return new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), derivedColumn, QueryConstants.IN);
					}
				} catch (Exception e) {
					// A value that cannot be parsed as a number is logged, and the parent's
					// criterion is used instead.
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		return super.getCriteriaForField(field, val, comparator);
	}

	protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws Exception
	{
		// Soft delete only removes this CI's association rows; it does not call the parent's
		// implementation.
		CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(new Long[]{id}, SDModuleUtil.getEntityID(entity.getName()), true);
	}
}
