/*
 * Writes SystemLog rows, one per call, through DataAccessUtil. The overloads differ only in where
 * the user id comes from: the signed-in user via ServiceDeskUtil, or a given one. All of them end
 * in populateSystemLog, which builds the row, adds it and reads back the generated id.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Entries of the system log (SystemLog), with the user they concern.
 */
public final class ErrorLogUtil
{
	private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

	private ErrorLogUtil()
	{
	}

	public static ErrorLogUtil getInstance()
	{
		return INSTANCE;
	}

	/** Writes the entry of the signed-in user; returns its id. */
	public Long populateSystemLogRetID(String category, String module, String message, String description, int logType, int operationType) throws Exception
	{
		return populateSystemLog(category, module, message, description, logType, operationType, ServiceDeskUtil.getInstance().getUserId());
	}

	/** Writes an entry of the log common to all helpdesks (the one SystemLog here), by the signed-in user. */
	public void populateCommonSystemLog(String category, String module, String message, String description, int logType, int operationType) throws Exception
	{
		// The id of the new entry is dropped.
		populateCommonSystemLogRetID(category, module, message, description, logType, operationType);
	}

	/** As populateCommonSystemLog; returns the entry's id. */
	public Long populateCommonSystemLogRetID(String category, String module, String message, String description, int logType, int operationType) throws Exception
	{
		return populateSystemLogRetID(category, module, message, description, logType, operationType);
	}

	/** Writes the entry of the user; returns its id. */
	public Long populateSystemLogRetID(String category, String module, String message, String description, int logType, int operationType, Long userId) throws Exception
	{
		return populateSystemLog(category, module, message, description, logType, operationType, userId);
	}

	/** Writes the entry; returns its id. */
	public Long populateSystemLog(String category, String module, String message, String description, int logType, int operationType, Long userId) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SystemLog");
		row.set("CATEGORY", category);
		row.set("MODULE", module);
		row.set("MESSAGE", message);
		row.set("DESCRIPTION", description);
		row.set("LOGTYPE", logType);
		row.set("OPERATIONTYPE", operationType);
		// LOGTIME is the server clock in epoch milliseconds at the moment the row is built.
		row.set("LOGTIME", System.currentTimeMillis());
		// A null user id is stored as it is, which happens when the signed-in overloads run with
		// no signed-in user.
		row.set("USERID", userId);
		dataObject.addRow(row);
		// The add notifies like every DataAccessUtil write, so cached SystemLog entries are
		// dropped.
		DataAccessUtil.getInstance().add(dataObject);
		// The id is read from the Row object that was added, after the write, not from the
		// DataObject that add returns.
		return (Long) row.get("LOGID");
	}
}
