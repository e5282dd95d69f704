/*
 * A singleton that loads, in one query, the EntityDefinition rows of every module whose category
 * is named asset. The inner join drops any definition that has no matching EntityCategory row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The component (product) types of assets: the modules of the asset category.
 */
public final class ComponentTypeDO
{
	private static final ComponentTypeDO INSTANCE = new ComponentTypeDO();

	private ComponentTypeDO()
	{
	}

	public static ComponentTypeDO getInstance()
	{
		return INSTANCE;
	}

	/** Every asset module's EntityDefinition row (ENTITY_ID, API_NAME, API_PLURAL_NAME, ...). */
	public DataObject getDataObjectWithAllRecords() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("EntityDefinition"));
		// Joining on CATEGORY_ID lets the criteria below filter by the category's name, while only
		// EntityDefinition columns are selected.
		query.addJoin(new Join("EntityDefinition", "EntityCategory", new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("EntityCategory", "NAME"), "asset", 0));
		// The result holds EntityDefinition rows only, and it holds none when no category is named
		// asset.
		return DataAccessUtil.getInstance().get(query);
	}
}
