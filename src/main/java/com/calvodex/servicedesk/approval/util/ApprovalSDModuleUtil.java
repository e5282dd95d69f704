package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * Approvals of (custom) modules: a module has approvals when it has a ModuleApprovalConfig row,
 * which names the table mapping its records to approval levels.
 */
public class ApprovalSDModuleUtil
{
	public static boolean isApprovalSupported(Long moduleId) throws Exception
	{
		return !DataAccessUtil.getInstance().get("ModuleApprovalConfig", new Criteria(Column.getColumn("ModuleApprovalConfig", "ENTITY_ID"), moduleId, 0)).isEmpty();
	}

	/** Whether the user may see the module: it asks no role to read, or the user holds one of those it asks. */
	public static boolean isModuleWithApprovalsAccessible(SDModule module) throws Exception
	{
		for (Object role : module.getRoles("get")) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole((String) role)) {
				return true;
			}
		}
		return module.getRoles("get").isEmpty();
	}
}
