/*
 * Static queries over ModuleApprovalConfig. They tell whether a module has a config row, list the
 * modules that have one, and read the mapping table a row names. They also check whether the
 * current user's roles let them read such a module.
 */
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
		// Any row for the ENTITY_ID counts; its contents are not inspected.
		return !DataAccessUtil.getInstance().get("ModuleApprovalConfig", new Criteria(Column.getColumn("ModuleApprovalConfig", "ENTITY_ID"), moduleId, 0)).isEmpty();
	}

	/** The modules that have approvals of their own (a ModuleApprovalConfig row each). */
	public static java.util.List<SDModule> getModulesWithApprovals()
	{
		java.util.List<SDModule> modules = new java.util.ArrayList<>();
		try {
			// Null criteria fetches every config row; each ENTITY_ID is resolved to module
			// details, and ids without details are skipped.
			for (java.util.Iterator<?> rows = DataAccessUtil.getInstance().get("ModuleApprovalConfig", (Criteria) null).getRows("ModuleApprovalConfig"); rows.hasNext();) {
				SDModule module = com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(((com.adventnet.persistence.Row) rows.next()).getLong("ENTITY_ID"));
				if (module != null) {
					modules.add(module);
				}
			}
		} catch (Exception e) {
			// Any failure aborts the whole list instead of returning part of it.
			throw new IllegalStateException(e);
		}
		return modules;
	}

	/** The table mapping the module's records to their approval levels, or null. */
	public static String getApprovalMappingTable(Long moduleId) throws Exception
	{
		return (String) DataAccessUtil.getInstance().get("ModuleApprovalConfig", new Criteria(Column.getColumn("ModuleApprovalConfig", "ENTITY_ID"), moduleId, 0)).getFirstValue("ModuleApprovalConfig", "MAPPING_TABLE");
	}

	/** Whether the user may see the module: it asks no role to read, or the user holds one of those it asks. */
	public static boolean isModuleWithApprovalsAccessible(SDModule module) throws Exception
	{
		for (Object role : module.getRoles("get")) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole((String) role)) {
				return true;
			}
		}
		// Reached only when no listed role matched: a module with roles gives false, one with none
		// gives true.
		return module.getRoles("get").isEmpty();
	}
}
