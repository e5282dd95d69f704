package com.calvodex.common.util;

import java.util.Arrays;

/**
 * Stand-in for the maker's common library: the kinds of additional fields (by display type) and
 * of modules.
 */
public final class CustomModuleConstants
{
	private CustomModuleConstants()
	{
	}

	public enum CustomFieldType
	{
		SINGLE_LINE("Single Line", false), URL("URL", false), PICK_LIST("Pick List", true), RADIO("Radio", true),
		MULTI_SELECT("MultiSelect", true), CHECKBOX("CheckBox", true);

		private final String displayType;
		private final boolean selectable;

		CustomFieldType(String displayType, boolean selectable)
		{
			this.displayType = displayType;
			this.selectable = selectable;
		}

		/** The kind of a display type ("Pick List") or of a name ("pick_list"). */
		public static CustomFieldType getFieldType(String displayType)
		{
			return Arrays.stream(values()).filter(t -> t.displayType.equalsIgnoreCase(displayType) || t.name().equalsIgnoreCase(displayType)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown field type " + displayType));
		}

		/** Whether its values are chosen from options. */
		public boolean isSelectable()
		{
			return selectable;
		}
	}

	/** The kind of a module: a plain module, a sub-form of another, or an association of two. */
	public enum CustomEntityType
	{
		MODULE, SUB_FORM, ASSOCIATION
	}
}
