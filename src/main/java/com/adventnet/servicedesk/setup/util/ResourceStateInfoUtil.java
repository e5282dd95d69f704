/*
 * Reads every ResourceState row through one shared instance, sorted ascending by RESOURCESTATEID
 * so that callers always see the states in the same order.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The asset states (ResourceState).
 */
public final class ResourceStateInfoUtil
{
	/**
	 * Created eagerly; the private constructor makes getInstance the only way to reach it.
	 */
	private static final ResourceStateInfoUtil INSTANCE = new ResourceStateInfoUtil();

	private ResourceStateInfoUtil()
	{
	}

	public static ResourceStateInfoUtil getInstance()
	{
		return INSTANCE;
	}

	/** Every asset state, in id order. */
	public DataObject getAllResourceStateDO() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceState"));
		query.addSelectColumn(Column.getColumn("ResourceState", "*"));
		// The true flag sorts ascending, so the lowest id comes first.
		query.addSortColumn(new SortColumn(Column.getColumn("ResourceState", "RESOURCESTATEID"), true));
		return DataAccessUtil.getInstance().get(query);
	}
}
