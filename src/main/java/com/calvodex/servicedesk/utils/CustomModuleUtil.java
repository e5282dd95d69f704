/*
 * Static helpers for custom modules: the module switch, a display name copied from the module
 * details into a JSON object, and a category id looked up by name.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Custom modules (modules an administrator defines).
 */
public class CustomModuleUtil
{
	/** The module switch CustomModule. */
	public static boolean isCustomModuleEnabled() throws Exception
	{
		return ServiceDeskUtil.getInstance().isModuleEnabled("CustomModule");
	}

	/** Sets the custom module's display name (the module's, else its name) as the object's display_value; the object names it as entity_name. */
	public static void setModuleNamesInModuleObj(Long helpdeskId, org.json.JSONObject moduleObj)
	{
		// getString throws a JSONException when entity_name is absent, so the object must carry
		// that key.
		String name = moduleObj.getString("entity_name");
		com.calvodex.servicedesk.v3api.entity.SDModule module = com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(name);
		// Falls back to entity_name both when no module is found and when the module's display
		// value is null, so display_value is always set.
		moduleObj.put("display_value", module != null && module.getDisplayValue() != null ? module.getDisplayValue() : name);
	}

	/** The id of the module category of that name (EntityCategory), or null. */
	public static Long getCategoryId(String category) throws Exception
	{
		// Only the first matching row's CATEGORY_ID is returned, so with duplicate names one of
		// the rows is picked.
		return (Long) com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("EntityCategory", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("EntityCategory", "NAME"), category, 0))
			.getFirstValue("EntityCategory", "CATEGORY_ID");
	}
}
