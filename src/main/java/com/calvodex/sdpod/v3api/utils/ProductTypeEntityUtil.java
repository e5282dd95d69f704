/*
 * Looks up a module's API name through one shared instance, fetching the EntityDefinition rows
 * whose ENTITY_ID matches and reading API_NAME.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The product types of assets: the modules (EntityDefinition rows) their assets belong to.
 */
public final class ProductTypeEntityUtil
{
	private static final ProductTypeEntityUtil INSTANCE = new ProductTypeEntityUtil();

	private ProductTypeEntityUtil()
	{
	}

	public static ProductTypeEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/** The API name (the entity the API serves its assets under) of the module, or null. */
	public String getApiName(Long entityId) throws Exception
	{
		// Only the first matching row's API_NAME is read; any other columns of the fetched rows
		// are ignored.
		return (String) DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityId, 0))
			.getFirstValue("EntityDefinition", "API_NAME");
	}
}
