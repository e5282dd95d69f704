/*
 * Checks and prepares ci beans for create, where diff or oldBean is null, and for update. validate
 * refuses requests addressed to "cmdb", checks the linked entity and instance pair when it changes
 * or is fully given on create, and then hands off to the parent class. validateAndPreProcess fills
 * in values before the parent runs: a default site, linked_entity rewritten for asset links, a
 * site taken from the linked record on create, a site required for users restricted by site, and
 * the origin type. The nullable and unique checks are skipped for dynamic fields when the
 * request's transient skip_layout_validation flag is true.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

public class CIValidator extends DynamicEntityValidator {

	public CIValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

		// Requests addressed to the entity named "cmdb" are refused with code 4007 before any
		// field is looked at.
		if("cmdb".equals(apiRequest.entity.getName())) {
			throw new SDPAPIException(4007);
		}

		Ci bean = (Ci) currentBean;

		//is update and linked_entity or linked_instance in diff
		if((diff != null && (diff.containsKey("linked_entity") || diff.containsKey("linked_instance"))) ||
		//is create and both linked_entity and linked_instance in bean
				(diff == null && bean.getLinkedEntity() != null && bean.getLinkedInstance() != null)) {
			// On update, either key in the diff starts a check of both values taken from the
			// current bean, so changing only one still revalidates the pair.
			validateLinkedInstance(diff,currentBean,apiRequest);
		}

		return super.validate(diff, currentBean, apiRequest);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

		Ci ciBean  = (Ci) newBean;

		// The default site is used when site is missing or its id is -1; any other id is kept as
		// given.
		if((ciBean.getSite() != null && ciBean.getSite().has("id") && ciBean.getSite().optLong("id")==-1) || (ciBean.getSite()==null)) {
			EntityBeanObject siteBean=EntityBeanUtil.getTempObject("site",ServiceDeskUtil.getInstance().getDefaultSiteId());
			ciBean.setSiteID(siteBean);
		}

		Long linkedEntityId = null;
		if(ciBean.getLinkedEntity() != null && ciBean.getLinkedEntity().has("id")) {
			linkedEntityId = ciBean.getLinkedEntity().optLong("id");

			// The link is compared with the id of the asset_asset module; if that lookup gives
			// null, Long.equals is false and no rewrite happens.
			Long assetEntityId = SDModuleUtil.getEntityID("asset_asset");

			if(linkedEntityId.equals(assetEntityId)) {
				if(ciBean.getLinkedInstance() == null) {
					throw new SDPAPIException(4012, "linked_instance");
				}
				// optLong gives 0 when the instance has no id, and the product-type lookup then
				// decides whether the id is accepted.
				Long assetID = ciBean.getLinkedInstance().optLong("id");
				Long productTypeID = AssetDOUtil.getInstance().getEntityID(assetID);
				if(productTypeID == null) {
					throw new SDPAPIException(4001, "linked_instance");
				}
				EntityBeanObject tempBean= EntityBeanUtil.getTempObject(Entity.getByName("module"), productTypeID);
				// linked_entity is replaced by the asset's product-type module, so the later site
				// lookup and module details work with that module instead of the generic asset
				// entity.
				ciBean.put("linked_entity", tempBean);
			}
		}

		//is create and both linked_entity and linked_instance in bean
		if(oldBean == null && newBean != null && !newBean.isNull("linked_instance") && !newBean.isNull("linked_entity")) {
			fillSiteDetails(newBean);
		}

		// A site is required only for users who have "Restrict site access" but not "Resources not
		// in any site".
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
			if(ciBean.getSiteID() == null) {
				throw new SDPAPIException(4001, "site");
			}
		}

		// Origin type is filled in before the parent pre-processing, so the parent sees
		// created_from or last_updated_from already set.
		fillOriginType(oldBean,newBean);

		super.validateAndPreProcess(oldBean, newBean);
	}

	private void validateLinkedInstance(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

		Ci ciBean  = (Ci) currentBean;

		Long instanceId = null;
		Long entityId = null;

		// An id of 0 counts as missing, because optLong also gives 0 for an absent or non-numeric
		// id.
		if(ciBean.getLinkedInstance() != null && ciBean.getLinkedInstance().has("id") && ciBean.getLinkedInstance().optLong("id") != 0) {
			instanceId = ciBean.getLinkedInstance().optLong("id");
		}

		if(ciBean.getLinkedEntity() != null && ciBean.getLinkedEntity().has("id") && ciBean.getLinkedEntity().optLong("id") != 0) {
			entityId = ciBean.getLinkedEntity().optLong("id");
		}

		//skip validation when neither linked_entity nor linked_instance is given
		if(instanceId == null && entityId == null) {
			return;
		}

		// If only one of the two is given, code 4012 names the missing key.
		if(instanceId == null) {
			throw new SDPAPIException(4012, "linked_instance");
		}
		if(entityId == null) {
			throw new SDPAPIException(4012, "linked_entity");
		}

		SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityId);

		Field refField = null;

		// Picks the ci reference field whose allowed values the instance must match. Modules not
		// listed but in the "asset" category use "assets", and anything else is refused with 4001.
		switch (moduleDetail.getName()) {
			case "software_installation": refField = EntityFields.getFieldByName(entity, "software_installations"); 
				break;
			case "asset_sub_switch_port": refField = EntityFields.getFieldByName(entity, "switch"); 
				break; 
			case "user": refField = EntityFields.getFieldByName(entity, "user"); 
				break; 
			case "support_group": refField = EntityFields.getFieldByName(entity, "groups"); 
				break; 
			case "department": refField = EntityFields.getFieldByName(entity, "department"); 
				break;
			case "service_category": refField = EntityFields.getFieldByName(entity, "service_category");
				break;
			default: if("asset".equals(moduleDetail.getCategoryName())) {
				refField = EntityFields.getFieldByName(entity, "assets"); break;
			} else {
				throw new SDPAPIException(4001, "linked_entity");
			}
		}

		// The linked instance JSON becomes a bean of the module's own entity, and is then checked
		// against the chosen field's allowed values; a null id means the value is not allowed.
		EntityBeanObject linkedInstance = EntityBeanObject.getNewBeanObject(Entity.getByName(moduleDetail.getName()), ciBean.getLinkedInstance());
		Long id = APIFrameworkUtil.checkAllowedValueAndGetId(entity, refField, null, linkedInstance,null);
		if(id == null) {
			throw new SDPAPIException(4001, "linked_instance");
		}

	}

	private void fillSiteDetails(EntityBeanObject newBean) throws Exception {

		Ci ciBean  = (Ci) newBean;

		Long siteId = null;
		// getLong throws JSONException when the instance has no numeric id, whereas optLong for
		// the entity would fall back to 0.
		Long linkedEntityId = ciBean.getLinkedEntity().optLong("id");
		Long linkedInstanceId = ciBean.getLinkedInstance().getLong("id");
		SDModule moduleDetail = SDModuleUtil.getModuleDetails(linkedEntityId);

		// Each module finds its site through a different path. An installation goes through its
		// workstation, a user through their department, a support group through its queue, a
		// department directly and an asset category record directly; a module not listed and not
		// in the asset category is refused.
		switch (moduleDetail.getName()) {
		case "software_installation": {
			Long workStationId = CMDBApiUtil.getInstance().getWorkstationIdForInstallation(linkedInstanceId);
			if(workStationId != null) {
				siteId = AssetDOUtil.getInstance().getSiteId(workStationId);
			}
			break;
		}
		//modules without a site of their own must be listed here
		case "asset_sub_switch_port": 
		case "service_category":
			//no site
			break;
		case "user": {
			Long departmentId = UserAPIUtil.getInstance().getDeptIDForUser(linkedInstanceId);
			if(departmentId != null) {
				siteId = UserAPIUtil.getInstance().getSiteIDForDepartment(departmentId);
			}
			break;
		}
		case "support_group": {
			// The bridge is loaded by reflection and a new instance is made on each call.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			siteId = sdpBridge.getSiteIDForQueueID(linkedInstanceId);
			break;
		}
		case "department": siteId = UserAPIUtil.getInstance().getSiteIDForDepartment(linkedInstanceId);
			break;
		default: if("asset".equals(moduleDetail.getCategoryName())) {
			siteId = AssetDOUtil.getInstance().getSiteId(linkedInstanceId);
			break;
		} else {
			throw new SDPAPIException(4001, "linked_instance");
		}
		}

		// When no site is found, the site already on the bean, possibly the default, is left as it
		// was.
		if(siteId != null) {
			newBean.put("site", EntityBeanObject.getNewBeanObject(Entity.getByName("site")).put("id",siteId));
		}
	}

	@Override
	protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException{

		boolean isDynamicField=field.isDynamicField();
		APIRequest apiRequest=APIContext.getAPIRequest();
		// A missing transient value counts as false; a non-Boolean value would throw
		// ClassCastException.
		Boolean canSkipLayoutValidation=apiRequest.getTransientValue("skip_layout_validation")!=null?(Boolean)apiRequest.getTransientValue("skip_layout_validation"):false;

		// Returning true here skips the parent nullable check only for dynamic fields.
		if(isDynamicField&&canSkipLayoutValidation) {
			return true;
		}

		return super.doNullableCheck(field, oper, currentBean);
	}

	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception{

		boolean isDynamicField=field.isDynamicField();
		APIRequest apiRequest=APIContext.getAPIRequest();
		Boolean canSkipLayoutValidation=apiRequest.getTransientValue("skip_layout_validation")!=null?(Boolean)apiRequest.getTransientValue("skip_layout_validation"):false;

		// The same skip rule as the nullable check, here applied to the unique check.
		if(isDynamicField&&canSkipLayoutValidation) {
			return true;
		}

		return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}

	//To capture the origin type from which the CI is created or updated
	private void fillOriginType(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

		Ci ciBean = (Ci) newBean;
		APIRequest apiRequest = APIContext.getAPIRequest();

		String originType = CMDBApiUtil.getInstance().getOriginTypeFromAPIRequest(apiRequest);
		EntityBeanObject originTypeBean = EntityBeanObject.getNewBeanObject(Entity.getByName("ci_origin_type"));
		originTypeBean.put("name", originType);

		// On create, created_from is always set, even when originType is null; org.json's put with
		// a null value then leaves no name. On update, last_updated_from changes only when an
		// origin type was found.
		if(oldBean==null) {
			ciBean.setCreatedFrom(originTypeBean);
		} else {
			if(originType!=null) {
				ciBean.setLastUpdatedFrom(originTypeBean);
			}
		}
	}
}
