/*
 * Logs one line for each UserNotifications row of the DataObject it is handed, naming the row's
 * DYNAMICNOTIFICATIONID and USERID. Nothing else is sent, so the stored rows stay the only record
 * users read. The class keeps no state besides its logger and its single instance, so calls need
 * no order.
 */
package com.calvodex.servicedesk.notification.plugin;

import java.util.Iterator;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Pushes new bell notifications to their users. This program has no live channel to the users'
 * browsers, so a push is written to the log; the users read the notifications from the tables.
 */
public final class NotificationActionInvoker
{
	private static final Logger LOGGER = Logger.getLogger(NotificationActionInvoker.class.getName());
	/**
	 * The only instance; the private constructor means every caller shares this object through
	 * getInstance.
	 */
	private static final NotificationActionInvoker INSTANCE = new NotificationActionInvoker();

	private NotificationActionInvoker()
	{
	}

	public static NotificationActionInvoker getInstance()
	{
		return INSTANCE;
	}

	/** Pushes each notification (UserNotifications row) of the DataObject to its user. */
	public void pushNotification(DataObject dataObject) throws Exception
	{
		// A DataObject without UserNotifications rows logs nothing.
		for (Iterator<?> rows = dataObject.getRows("UserNotifications"); rows.hasNext();) {
			Row row = (Row) rows.next();
			LOGGER.info("Bell notification " + row.get("DYNAMICNOTIFICATIONID") + " for user " + row.get("USERID"));
		}
	}
}
