package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset helpers shared by the asset pages.
 */
public final class CommonAssetUtil
{
	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	private CommonAssetUtil()
	{
	}

	public static CommonAssetUtil getInstance()
	{
		return INSTANCE;
	}

	/** The id of the asset state shown under that name ("In Use"), or null when there is none. */
	public Long getAssetStateId(String stateName) throws Exception
	{
		DataObject stateDO = DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), stateName, 0));
		return stateDO.isEmpty() ? null : (Long) stateDO.getFirstValue("ResourceState", "RESOURCESTATEID");
	}
}
