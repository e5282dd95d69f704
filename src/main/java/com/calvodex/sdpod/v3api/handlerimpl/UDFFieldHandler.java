package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.List;

import org.json.JSONObject;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
 * a new field's name gets the prefix "udf_" and a column of its own (UDF_CHARn) in the table of
 * the category's additional fields, when its records have one.
 */
public class UDFFieldHandler extends DefaultEntityHandler
{
	public UDFFieldHandler(Entity entity)
	{
		super(entity);
	}

	private static Long categoryId(JSONObject holder) throws Exception
	{
		JSONObject category = holder == null ? null : holder.optJSONObject("category");
		return category == null ? null : CustomModuleUtil.getCategoryId(category.optString("name"));
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		Long categoryId = categoryId(apiRequest.inputData.getInputJSON());
		if (categoryId != null) {
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, 0)));
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		Long categoryId = categoryId(apiRequest.inputData.getCurrentBeanObject());
		if (categoryId == null) {
			throw new SDPAPIException(4012, "category");
		}
		Row row = dobj.getFirstRow("ColumnAliases");
		row.set("CATEGORY_ID", categoryId);
		row.set("API_NAME", "udf_" + row.get("API_NAME"));
		// the new field gets a column of its own in the table of the category's additional fields
		Entity base = Entity.getByName(apiRequest.inputData.getCurrentBeanObject().getJSONObject("category").getString("name"));
		List<Field> holders = base == null ? List.of() : EntityFields.getUDFHolderFields(base);
		if (!holders.isEmpty()) {
			String table = holders.get(0).getTableName();
			int n = 1;
			while (MetaDataUtil.getTableDefinitionByName(table).getColumnDefinitionByName("UDF_CHAR" + n) != null) {
				n++;
			}
			DynamicMetaDataUtil.addDynamicColumn(table, "UDF_CHAR" + n, "CHAR", 250, null, true);
			row.set("TABLENAME", table);
			row.set("COLUMNNAME", "UDF_CHAR" + n);
		}
		return dobj;
	}
}
