/*
 * Represents one configured module as an Entity, built from its name and the columns of its
 * EntityDefinition row. The id, display name, category and entity type are held from construction.
 * Helpdesk, active, draft and creator are read from the database on every call through
 * definitionRow, each getter running its own query by id. The custom-module checks rest only on
 * the "cm_" name prefix, and feature switches are read from the global configuration keyed by the
 * module name.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A module of the installation (a row of EntityDefinition): CMDB and its CI types, the modules a
 * CI can be linked to, associations. As an entity it has the API definition of the entity of its
 * name, when there is one.
 */
public class SDModule extends Entity
{
	private final Long id;
	private final String displayName;
	private final String categoryName;
	private final String entityType;

	public SDModule(String name, Long id, String displayName, String categoryName, String entityType)
	{
		// The definition passed to Entity comes from getDefinition for this name, before the
		// fields below are set.
		super(name, getDefinition(name));
		this.id = id;
		this.displayName = displayName;
		this.categoryName = categoryName;
		this.entityType = entityType;
	}

	public Long getId()
	{
		return id;
	}

	@Override
	public String getDisplayValue()
	{
		return displayName;
	}

	/** The module's display name, as the plural the lists show (modules keep one display name). */
	public String getDisplayPluralName()
	{
		return displayName;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	/** The path token of the module's records (its entity's plural: for a CI type its API_PLURAL_NAME). */
	public String getApiPluralName()
	{
		return getPluralName();
	}

	/** The id of the module's icon, when its metadata names one. */
	public Long getIcon()
	{
		// Reads the inherited definition JSON; a definition without "icon" gives null rather than
		// an exception.
		return definition.has("icon") ? definition.getLong("icon") : null;
	}

	/** A module an administrator made (named "cm_..."). */
	public boolean isCustomModule()
	{
		// Example: "cm_assets" is custom, "assets" is not.
		return getName().startsWith("cm_");
	}

	/** Whether the feature (e.g. "lucene") is switched on for the module: the global setting of the module's name as category, the feature as parameter, is true. */
	public boolean isFeatureEnabled(String feature) throws Exception
	{
		// Any value other than "true", in any letter case, counts as off, and a null value counts
		// as off too.
		return "true".equalsIgnoreCase(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue(feature, getName()));
	}

	public java.util.Collection<com.calvodex.sdpod.v3api.entity.Field> getFields()
	{
		return getFieldMap().values();
	}

	/** The module's EntityDefinition row. */
	private com.adventnet.persistence.Row definitionRow() throws Exception
	{
		// Queries EntityDefinition by this module's id each time with no caching, so a caller
		// reading several of these values makes several queries.
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("EntityDefinition",
			new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("EntityDefinition", "ENTITY_ID"), id, 0)).getFirstRow("EntityDefinition");
	}

	/** The helpdesk the module belongs to (null for the installation's own modules). */
	public Long getHelpdeskId() throws Exception
	{
		return definitionRow().getLong("HELPDESKID");
	}

	/** Whether the module is in use (an administrator's module may be switched off). */
	public boolean isActive() throws Exception
	{
		// Only an explicit FALSE counts as inactive; a null ISACTIVE is treated as active.
		return !Boolean.FALSE.equals(definitionRow().getBoolean("ISACTIVE"));
	}

	/** Whether the module is still being made (not yet published). */
	public boolean isDraft() throws Exception
	{
		// Only an explicit TRUE counts as a draft; a null ISDRAFT counts as not a draft.
		return Boolean.TRUE.equals(definitionRow().getBoolean("ISDRAFT"));
	}

	/** The user who made the module (null for the installation's own modules). */
	public Long getCreatedBy() throws Exception
	{
		return definitionRow().getLong("CREATEDBY");
	}

	/** A module whose definition is made at run time: an administrator's module. */
	public boolean isDynamicEntity()
	{
		return isCustomModule();
	}

	/** "Association", "SubForm" or "Module". */
	public String getEntityType()
	{
		return entityType;
	}

	public CustomEntityType getCustomEntityType()
	{
		// Any value other than "Association" or "SubForm", null included, maps to MODULE.
		return "Association".equals(entityType) ? CustomEntityType.ASSOCIATION : ("SubForm".equals(entityType) ? CustomEntityType.SUB_FORM : CustomEntityType.MODULE);
	}
}
