/*
 * Evicts cached notification lists so that each affected user's next read loads them again from
 * the tables. For each UserNotifications row of the DataObject, it removes the entry for that
 * row's USERID from the LRU cache named by CACHE_KEY.
 */
package com.calvodex.servicedesk.notification.util;

import java.util.Iterator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

/**
 * The users' bell notifications: each user's cached notifications (key USER_NOTIFICATIONS, by
 * user id) are dropped when new ones are added for the user, so they are read again.
 */
public final class NotificationOperationHandler
{
	/**
	 * Public so that other code can name the same cache as the one evicted here.
	 */
	public static final String CACHE_KEY = "USER_NOTIFICATIONS";
	private static final NotificationOperationHandler INSTANCE = new NotificationOperationHandler();

	private NotificationOperationHandler()
	{
	}

	public static NotificationOperationHandler getInstance()
	{
		return INSTANCE;
	}

	public void updateUserNotificationsCache(DataObject dataObject) throws Exception
	{
		for (Iterator<?> rows = dataObject.getRows("UserNotifications"); rows.hasNext();) {
			// A user with several new rows is removed once per row.
			CacheUtil.removeFromLRUCache(CACHE_KEY, ((Row) rows.next()).getLong("USERID"));
		}
	}
}
