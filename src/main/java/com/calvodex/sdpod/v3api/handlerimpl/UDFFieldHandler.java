/*
 * Scopes, completes and extends additional-field definitions kept as ColumnAliases rows. Listing
 * filters by the category named in the input, and adding stamps the category id and prefixes the
 * API name. addColumn later gives a defined field its own dynamic column.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.List;

import org.json.JSONObject;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The handler of the additional fields of a module category (udf_field, ColumnAliases rows): the
 * category is given by name ({"category": {"name"}}, in the record or beside the list_info), and
 * a new field's name gets the prefix "udf_".
 */
public class UDFFieldHandler extends DefaultEntityHandler
{
	public UDFFieldHandler(Entity entity)
	{
		super(entity);
	}

	private static Long categoryId(JSONObject holder) throws Exception
	{
		// A null holder, or one without a category object, yields null, which both callers treat
		// as no category.
		JSONObject category = holder == null ? null : holder.optJSONObject("category");
		return category == null ? null : CustomModuleUtil.getCategoryId(category.optString("name"));
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		Long categoryId = categoryId(apiRequest.inputData.getInputJSON());
		// Without a category in the input the list is not filtered, so fields of every category
		// come back.
		if (categoryId != null) {
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, 0)));
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		Long categoryId = categoryId(apiRequest.inputData.getCurrentBeanObject());
		// A new field must name a category; without one the add fails with error 4012 on
		// "category".
		if (categoryId == null) {
			throw new SDPAPIException(4012, "category");
		}
		Row row = dobj.getFirstRow("ColumnAliases");
		row.set("CATEGORY_ID", categoryId);
		// The prefix goes before the name the base already set, so "cost" is stored as "udf_cost".
		row.set("API_NAME", "udf_" + row.get("API_NAME"));
		return dobj;
	}

	/**
	 * Gives the category's field, when it is added to a module of the category, a column of its own
	 * (UDF_CHARn) in the table of the category's additional fields (that of the category's entity,
	 * when it has one); from then on it is one of that table's additional fields.
	 */
	static void addColumn(String category, String apiName) throws Exception
	{
		Entity base = Entity.getByName(category);
		List<Field> holders = base == null ? List.of() : EntityFields.getUDFHolderFields(base);
		DataObject dobj = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId(category), 0)
			.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiName, 0)));
		// Returns without change when the category has no entity or holder field, when no matching
		// alias row exists, or when the row already has a column. Repeated calls therefore add no
		// second column.
		if (holders.isEmpty() || dobj.isEmpty() || dobj.getFirstValue("ColumnAliases", "COLUMNNAME") != null) {
			return;
		}
		String table = holders.get(0).getTableName();
		int n = 1;
		// Takes the lowest free number: with UDF_CHAR1 and UDF_CHAR3 defined, n stops at 2.
		while (MetaDataUtil.getTableDefinitionByName(table).getColumnDefinitionByName("UDF_CHAR" + n) != null) {
			n++;
		}
		DynamicMetaDataUtil.addDynamicColumn(table, "UDF_CHAR" + n, "CHAR", 250, null, true);
		Row row = dobj.getFirstRow("ColumnAliases");
		// The alias row records the holder table and the new column, so the field's values go to
		// that column.
		row.set("TABLENAME", table);
		row.set("COLUMNNAME", "UDF_CHAR" + n);
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}
}
