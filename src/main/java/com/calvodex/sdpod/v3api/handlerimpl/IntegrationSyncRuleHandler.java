/*
 * Narrows the records offered for a sync rule's two module fields. When the referring field is
 * source_module or destination_module, the base criteria are merged with criteria that
 * IntegrationDataSyncUtil builds from the request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The handler of the sync rules (integration_sync_rule): the device types a rule may sync from
 * are those of the request's service, and the modules it may sync into are those of the
 * service's sync target not yet used by another rule of the device type.
 */
public class IntegrationSyncRuleHandler extends DefaultEntityHandler
{
	public IntegrationSyncRuleHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		IntegrationDataSyncUtil util = IntegrationDataSyncUtil.getInstance();
		// The choice is made on the referring field's name alone. Any other field keeps the base
		// criteria as given, so only the module choices are narrowed.
		switch (referringField.getName()) {
			case "source_module":
				return SDPAPIUtil.mergeCriteria(baseCrit, util.getSourceModuleCriteriaForSyncRule(apiRequest));
			case "destination_module":
				return SDPAPIUtil.mergeCriteria(baseCrit, util.getDestinationModuleCriteriaForSyncRule(apiRequest));
			default:
				return baseCrit;
		}
	}
}
