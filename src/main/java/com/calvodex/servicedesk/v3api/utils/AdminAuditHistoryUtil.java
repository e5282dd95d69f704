package com.calvodex.servicedesk.v3api.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
		HashMap<String, Object> params = new HashMap<>();
		params.put("operation", operation);
		params.put("entity", entity);
		params.put("entityId", entityId);
		params.put("currentValue", currentValue);
		params.put("previousValue", previousValue);
		params.put("isEsm", isEsm);
		return params;
	}

	/**
	 * Writes the entry of the parameters with the field changes, by the current user. The diff rows
	 * of a helpdesk configuration carry the current helpdesk; those of a directory-wide one none.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entityObject, Map<String, Object> params) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row("AdminAuditHistory");
		history.set("OPERATION", params.get("operation"));
		history.set("ENTITY", params.get("entity"));
		history.set("ENTITYID", params.get("entityId"));
		history.set("OPERATIONOWNERID", MDHThreadLocal.getUserId());
		history.set("IPADDRESS", APIContext.getClientIP());
		history.set("USERAGENT", APIContext.getUserAgent());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		dataObject.addRow(history);
		Long helpdeskId = Boolean.TRUE.equals(params.get("isEsm")) ? null : MDHThreadLocal.getHelpdesk();
		if (fieldDiffs != null) {
			for (FieldDiff diff : fieldDiffs) {
				Row diffRow = new Row("AdminAuditHistoryDiff");
				diffRow.set("HISTORYID", history.get("HISTORYID"));
				diffRow.set("COLUMNNAME", diff.getFieldOrColName());
				diffRow.set("PREV_VALUE", diff.getOldValue() == null ? null : String.valueOf(diff.getOldValue()));
				diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : String.valueOf(diff.getNewValue()));
				diffRow.set("HELPDESKID", helpdeskId);
				dataObject.addRow(diffRow);
			}
		}
		DataAccessUtil.getInstance().add(dataObject);
	}
}
