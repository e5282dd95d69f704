/*
 * Reads and writes GlobalConfig settings, each identified by a (category, parameter) pair, through
 * DataAccessUtil. Reads fetch the matching rows and take the first value. Writes fetch the same
 * rows, then either add a new row or mark the existing one updated. They set the value and
 * description and save with update, which also drops cached GlobalConfig entries.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The global settings: GlobalConfig rows keyed by category and parameter.
 */
public final class GlobalConfigUtil
{
	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	private GlobalConfigUtil()
	{
	}

	public static GlobalConfigUtil getInstance()
	{
		return INSTANCE;
	}

	/** The PARAMVALUE of the setting, or null when it is not set. */
	public String getGlobalConfigValue(String parameter, String category) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)
			.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
		DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
		// When two rows share the pair, the first one read wins.
		return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("GlobalConfig", "PARAMVALUE");
	}

	/** The setting's value as a number; 0 when it is not set. */
	public int getGlobalConfigValueAsInt(String parameter, String category) throws Exception
	{
		String value = getGlobalConfigValue(parameter, category);
		// Surrounding spaces are trimmed: " 30 " gives 30, while "abc" throws
		// NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/** Sets the setting's value (its description left empty), adding its row when there is none. */
	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception
	{
		addOrUpdateGlobalConfig(parameter, category, value, null, null);
	}

	/** Sets the setting's value and description, adding its row when there is none. The settings are shared by the helpdesks. */
	public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description, Long helpdeskId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)
			.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
		DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
		// getRow gives the first row, or null when the pair is not stored yet.
		Row row = dataObject.getRow("GlobalConfig");
		if (row == null) {
			row = new Row("GlobalConfig");
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			dataObject.addRow(row);
		} else {
			// The row is marked as updated here; its new values are set below on the same object.
			dataObject.updateRow(row);
		}
		row.set("PARAMVALUE", value);
		// The description is always overwritten, so the three-argument overload clears an existing
		// description.
		row.set("DESCRIPTION", description);
		DataAccessUtil.getInstance().update(dataObject);
	}
}
