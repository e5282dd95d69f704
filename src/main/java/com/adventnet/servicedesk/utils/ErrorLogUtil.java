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

	public void populateSystemLog(String category, String module, String message, String description, int logType, int operationType, Long userId) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SystemLog");
		row.set("CATEGORY", category);
		row.set("MODULE", module);
		row.set("MESSAGE", message);
		row.set("DESCRIPTION", description);
		row.set("LOGTYPE", logType);
		row.set("OPERATIONTYPE", operationType);
		row.set("LOGTIME", System.currentTimeMillis());
		row.set("USERID", userId);
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}
}
