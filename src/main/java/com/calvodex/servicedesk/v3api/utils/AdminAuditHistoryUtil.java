/*
 * Records administrative changes in three steps. Callers build a parameter map with
 * getParamMapForAdminAudit. They then gather FieldDiff entries, either from plain table rows via
 * getFieldDiffForNonEntities or from every set column of added records. Last, they call
 * populateAdminAuditHistory, which stores one history row and its diff rows in a single add. The
 * history row takes the acting user from MDHThreadLocal and the client IP and user agent from
 * APIContext, so it must run on the thread serving the request. Values are stored as text, and the
 * helpdesk scoping of the diffs follows the isEsm and isCommonData flags.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * The admin audit trail: one AdminAuditHistory row per change of a configuration, with one
 * AdminAuditHistoryDiff row per changed field.
 */
public class AdminAuditHistoryUtil
{
	private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The parameters of an audit entry: the operation (add, edit, delete, ...), the entity and its
	 * id, its current and previous display values, and whether it is a directory-wide (ESM)
	 * configuration rather than one of the current helpdesk.
	 */
	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String entity, Long entityId, String currentValue, String previousValue, Boolean isEsm)
	{
		// populateAdminAuditHistory reads operation, entity, entityId and isEsm from this map; the
		// display values sit under currentValue and previousValue.
		HashMap<String, Object> params = new HashMap<>();
		params.put("operation", operation);
		params.put("entity", entity);
		params.put("entityId", entityId);
		params.put("currentValue", currentValue);
		params.put("previousValue", previousValue);
		params.put("isEsm", isEsm);
		return params;
	}

	/** The parameters of an entry about a helpdesk configuration shown by its name. */
	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String entity, Long entityId, String name)
	{
		// Always a helpdesk entry: no previous value, and isEsm false.
		return getParamMapForAdminAudit(operation, entity, entityId, name, null, false);
	}

	/**
	 * The changes of plain table rows (not API records) for an audit entry. The mapping gives per
	 * table a list of {identifiers: {column: value} naming the row, targets: {column: the name its
	 * change is audited under}}. A row missing on one side (as the old one of an add) has no
	 * values there; values equal as text are no change.
	 */
	public static ArrayList<FieldDiff> getFieldDiffForNonEntities(DataObject oldDO, DataObject newDO, JSONObject historyMapping) throws Exception
	{
		ArrayList<FieldDiff> diffs = new ArrayList<>();
		// Walks every table of the mapping and every identifiers/targets pair listed under it,
		// comparing the matching old and new rows column by column.
		for (String table : historyMapping.keySet()) {
			for (Object item : historyMapping.getJSONArray(table)) {
				JSONObject mapping = (JSONObject) item;
				Row oldRow = rowOf(oldDO, table, mapping.getJSONObject("identifiers"));
				Row newRow = rowOf(newDO, table, mapping.getJSONObject("identifiers"));
				JSONObject targets = mapping.getJSONObject("targets");
				for (String column : targets.keySet()) {
					Object oldValue = oldRow == null ? null : oldRow.get(column);
					Object newValue = newRow == null ? null : newRow.get(column);
					// Values are compared as text, so Long 5 and the string "5" are equal and give
					// no diff. Null against "x" gives a diff whose old value is null, which is how
					// adds and deletes show up.
					if (!Objects.equals(oldValue == null ? null : oldValue.toString(), newValue == null ? null : newValue.toString())) {
						// The diff carries the audit name from targets and the raw old and new
						// objects, not their text.
						diffs.add(new FieldDiff(targets.getString(column), oldValue, newValue));
					}
				}
			}
		}
		return diffs;
	}

	/** The table's row in the DataObject whose identifier columns hold the values (as text), or null. */
	private static Row rowOf(DataObject dataObject, String table, JSONObject identifiers) throws Exception
	{
		// A missing DataObject or table means no row, so every target compares as null on that
		// side.
		if (dataObject == null || !dataObject.containsTable(table)) {
			return null;
		}
		for (java.util.Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
			Row row = rows.next();
			// Every identifier column must match as text, through String.valueOf on the row value
			// and toString on the JSON value; the first matching row wins and later ones are
			// ignored.
			if (identifiers.keySet().stream().allMatch(column -> String.valueOf(row.get(column)).equals(identifiers.get(column).toString()))) {
				return row;
			}
		}
		return null;
	}

	/** Writes the entry of the parameters for records added: each of their set values is a field change. */
	public void populateAdminAuditHistory(DataObject added, Object entityObject, Map<String, Object> params) throws Exception
	{
		// Each non-null column of each row in each table becomes a diff named by the raw column
		// name, with an old value of null; null columns are skipped, so unset fields are not
		// logged.
		List<FieldDiff> fieldDiffs = new java.util.ArrayList<>();
		for (String table : added.getTableNames()) {
			for (java.util.Iterator<Row> rows = added.getRows(table); rows.hasNext();) {
				Row row = rows.next();
				for (String column : row.getColumns()) {
					if (row.get(column) != null) {
						fieldDiffs.add(new FieldDiff(column, null, row.get(column)));
					}
				}
			}
		}
		populateAdminAuditHistory(fieldDiffs, entityObject, params);
	}

	/**
	 * Writes the entry of the parameters with the field changes, by the current user. The entity is
	 * given as "entity" or "module". The diff rows of a helpdesk configuration carry the current
	 * helpdesk; those of a directory-wide one (isEsm) or of data common to all helpdesks
	 * (isCommonData) none.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entityObject, Map<String, Object> params) throws Exception
	{
		// History and diff rows go into one DataObject, so the single add at the end stores them
		// together.
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row("AdminAuditHistory");
		history.set("OPERATION", params.get("operation"));
		// containsKey wins even when the value is null, so a map from getParamMapForAdminAudit,
		// which always has "entity", never falls back to "module".
		history.set("ENTITY", params.containsKey("entity") ? params.get("entity") : params.get("module"));
		history.set("ENTITYID", params.get("entityId"));
		history.set("OPERATIONOWNERID", MDHThreadLocal.getUserId());
		history.set("IPADDRESS", APIContext.getClientIP());
		history.set("USERAGENT", APIContext.getUserAgent());
		// The time is in epoch milliseconds from the system clock.
		history.set("OPERATIONTIME", System.currentTimeMillis());
		dataObject.addRow(history);
		// Either flag set to TRUE drops the helpdesk; a missing or FALSE flag takes the helpdesk
		// on the thread.
		Long helpdeskId = Boolean.TRUE.equals(params.get("isEsm")) || Boolean.TRUE.equals(params.get("isCommonData")) ? null : MDHThreadLocal.getHelpdesk();
		// A null list stores the history row alone.
		if (fieldDiffs != null) {
			for (FieldDiff diff : fieldDiffs) {
				Row diffRow = new Row("AdminAuditHistoryDiff");
				// Links each diff row to its history row through HISTORYID.
				diffRow.set("HISTORYID", history.get("HISTORYID"));
				diffRow.set("COLUMNNAME", diff.getFieldOrColName());
				// Values are stored as String.valueOf text; null stays null rather than becoming
				// "null".
				diffRow.set("PREV_VALUE", diff.getOldValue() == null ? null : String.valueOf(diff.getOldValue()));
				diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : String.valueOf(diff.getNewValue()));
				diffRow.set("HELPDESKID", helpdeskId);
				dataObject.addRow(diffRow);
			}
		}
		DataAccessUtil.getInstance().add(dataObject);
	}
}
