/*
 * Gives the integration entities a base handler whose methods accept everything, pass their input
 * through or do nothing, except two. getVariableMap flattens a settings array, and
 * addHistoryForOperation adds history rows to the DataObject being saved.
 * IntegrationUtil.getIntegrationHandler returns this class when a service names no handler.
 */
package com.calvodex.sdpod.v3api.integrations;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The hooks the integration entities (integration, global_variable, app_service_action) call on
 * the handler of the integration's service; a service's own handler overrides those it needs.
 * The defaults: every connection passes, every value is valid, the diffs are recorded as they
 * are in the service's history, and every operation is allowed.
 */
public class DefaultIntegrationHandler
{
	/** Whether the product's server can be reached with the settings being saved (ebo: the integration with its changes). */
	public boolean testConnection(APIRequest req, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception
	{
		return true;
	}

	/** Runs after the integration (output) was added or updated with the input. */
	public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject inp)
	{
	}

	/** The settings {name, value} as {<name>: value}. */
	public JSONObject getVariableMap(JSONArray variables, String name)
	{
		JSONObject map = new JSONObject();
		// Each element must be a JSON object with a name, else a cast error or JSONException is
		// thrown. A later duplicate name replaces the earlier one, so [{name: a, value: 1}, {name:
		// a, value: 2}] gives {a: 2}. A missing value leaves the name out, because org.json drops
		// a key put with null.
		for (Object variable : variables) {
			JSONObject one = (JSONObject) variable;
			map.put(one.getString("name"), one.opt("value"));
		}
		return map;
	}

	/** One entry of the service's history as shown. */
	public JSONObject modifyHistory(JSONObject history) throws Exception
	{
		return history;
	}

	/** Whether the record (an integration, a setting or an action) may be saved. */
	public boolean commonValidation(APIRequest apiRequest, EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception
	{
		return true;
	}

	/** The diffs of a change to one of the service's records, as the history shows them. */
	public List<FieldDiff> transFromDiff(EntityBeanObject inputBean, List<FieldDiff> fieldDiffs, DataObject olddo, DataObject newdo, String entityName)
	{
		return fieldDiffs;
	}

	/**
	 * Adds to newdo the service's history row for the operation (add, edit, delete) on the record
	 * of the entity, with a diff row for each field diff; nothing for an edit without diffs.
	 */
	public List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean, String entity, List<FieldDiff> fieldDiffs) throws Exception
	{
		// An edit with no diffs adds nothing, while an add or delete with no diffs still gets its
		// history row.
		if ("edit".equals(operation) && fieldDiffs.isEmpty()) {
			return fieldDiffs;
		}
		// The history belongs to the navigation info's parent when there is one, else to id
		// itself. The entity name is the description when none is given.
		Row row = IntegrationUtil.getInstance().newHistoryRow(info != null ? info.getParentId() : (Long) id, operation, desc != null ? desc : entity);
		newdo.addRow(row);
		for (FieldDiff diff : fieldDiffs) {
			Row diffRow = new Row("IntegrationHistoryDiff");
			// Each diff row points at the new history row through its HISTORYID. Values are kept
			// as strings, and null stays null.
			diffRow.set("HISTORYID", row.get("HISTORYID"));
			diffRow.set("COLUMNNAME", diff.getFieldOrColName());
			diffRow.set("PREVVALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
			diffRow.set("CURRENTVALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
			newdo.addRow(diffRow);
		}
		return fieldDiffs;
	}

	/** Whether deleting several settings at once is recorded in the history. */
	public boolean HistoryforVariablesBulkDelete()
	{
		return true;
	}

	/** Runs after several of the service's settings were deleted at once. */
	public void handleVariablesBulkDelete(String serviceName, boolean isSuccessfull)
	{
	}

	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) throws Exception
	{
		return true;
	}
}
