/*
 * Decides how many options a field of one additional-field category may hold, reading the
 * category's max_options through AdditionalFieldUtil.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;

/**
 * The rules of one category of additional fields.
 */
public class AdditionalFieldAgent
{
	private final String category;

	public AdditionalFieldAgent(String category)
	{
		this.category = category;
	}

	/** How many options a field may take: one for single choices; for multiple choices the category's max_options (25 when not set). */
	public int getMaxOptionsAllowedToSelect(CustomFieldType fieldType)
	{
		if (fieldType != CustomFieldType.MULTI_SELECT && fieldType != CustomFieldType.CHECKBOX) {
			return 1;
		}
		Object configured = AdditionalFieldUtil.getConfig(category, "max_options");
		// The setting is read and parsed on every call; a stored "10" gives 10.
		return configured == null ? 25 : Integer.parseInt(configured.toString());
	}
}
