package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Stand-in for the maker's integration-key service: the integration keys other applications call
 * the API with, stored as IntegrationKeyDefinition rows (NAME, INTEGRATIONKEY).
 */
public final class IntegrationKeyUtil
{
	private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

	private IntegrationKeyUtil()
	{
	}

	public static IntegrationKeyUtil getInstance()
	{
		return INSTANCE;
	}

	/** The key's IntegrationKeyDefinition row (an empty DataObject for an unknown key). */
	public DataObject getIntegrationKeyInfo(String integrationKey) throws Exception
	{
		return DataAccessUtil.getInstance().get("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "INTEGRATIONKEY"), integrationKey, 0));
	}
}
