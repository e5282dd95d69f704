/*
 * Reports the outcome of user operations to administrators in three ways: a bell notification row
 * with one recipient row per administrator, a mail of the system-log entry, and a CSV file of the
 * failed users next to the entry. updateUserOpNotify stores the notification rows, refreshes the
 * notification cache from what was stored and only then mails. addFailedUsersAsCSV runs on its own
 * and names its file after the same entry id.
 */
package com.adventnet.servicedesk.setup.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

/**
 * The outcome of user operations (directory imports and the like) for the administrators: a bell
 * notification about a system-log entry, and the users that failed, kept with the entry as CSV.
 */
public final class ADUtil
{
	private static final ADUtil INSTANCE = new ADUtil();

	private ADUtil()
	{
	}

	public static ADUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Notifies every administrator (SDAdmin) of the system-log entry: the notification (of that
	 * type, by the current user) opens the entry and shows the number given (the users counted,
	 * or the initiator). The record the operation was about (moduleId) is named in the entry.
	 */
	public void updateUserOpNotify(Long errLogId, Long moduleId, String type, int count) throws Exception
	{
		DataObject notification = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("DynamicNotifications");
		// MODULE and MODULEID together point the notification at the system-log entry.
		row.set("MODULEID", errLogId);
		row.set("MODULE", "SystemLog");
		row.set("NOTIFY_TIME", System.currentTimeMillis());
		row.set("NOTIFY_TYPE", type);
		row.set("OWNERID", MDHThreadLocal.getUserId());
		// The count travels in CUSTOMID, widened to long for the column.
		row.set("CUSTOMID", (long) count);
		notification.addRow(row);
		for (Long admin : ServiceDeskUtil.getInstance().getSDAdminListForITDesk()) {
			Row user = new Row("UserNotifications");
			// Linked to the notification row through its DYNAMICNOTIFICATIONID, and the
			// notification and all recipient rows go to add in one DataObject.
			user.set("DYNAMICNOTIFICATIONID", row.get("DYNAMICNOTIFICATIONID"));
			user.set("USERID", admin);
			notification.addRow(user);
		}
		// The cache is updated from the DataObject that add returns, not from the one built here.
		NotificationOperationHandler.getInstance().updateUserNotificationsCache(ResourcesUtil.getInstance().add(notification));
		mailAdmins(errLogId);
	}

	/**
	 * Mails the entry to the administrators that have a mail address: its description (else its
	 * message) as subject, its message as text. A mail that cannot go out is logged.
	 */
	private void mailAdmins(Long errLogId) throws Exception
	{
		// When no entry has the id the row is null, and no mail is sent below.
		Row entry = ResourcesUtil.getInstance().get("SystemLog", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SystemLog", "LOGID"), errLogId, 0)).getFirstRow("SystemLog");
		ArrayList<String> addresses = new ArrayList<>();
		for (Long admin : ServiceDeskUtil.getInstance().getSDAdminListForITDesk()) {
			String address = ServiceDeskUtil.getInstance().getUserEMailID(admin);
			// Administrators without an address are left out; if none remain, no mail is sent.
			if (address != null) {
				addresses.add(address);
			}
		}
		if (entry == null || addresses.isEmpty()) {
			return;
		}
		String message = entry.getString("MESSAGE");
		String description = entry.getString("DESCRIPTION");
		try {
			// All addresses go in one mail as a comma-separated list, e.g. two administrators give
			// two addresses joined by a comma.
			com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification(String.join(",", addresses),
				description == null || description.isEmpty() ? message : description, message);
		} catch (Exception e) {
			// A send failure is logged and swallowed, so the notification already stored stands
			// and the caller sees no error.
			java.util.logging.Logger.getLogger(ADUtil.class.getName()).log(java.util.logging.Level.WARNING, "The administrators were not mailed the system log entry " + errLogId, e);
		}
	}

	/**
	 * Writes the failed users (by domain controller, each a map of the headers to values already
	 * quoted where needed) under the headers, as the entry's CSV file: systemlog/<entry id>.csv in
	 * the root folder.
	 */
	public void addFailedUsersAsCSV(HashMap<String, List<HashMap<String, String>>> failedUsers, Long errLogId, ArrayList<String> headers) throws Exception
	{
		// The header line comes first; each later line follows the headers' order, e.g. headers
		// [Name, Mail] and a user with only Name=x give the line "x,".
		StringBuilder csv = new StringBuilder(String.join(",", headers)).append('\n');
		// The domain-controller keys only group the users; rows follow the map's iteration order,
		// which a HashMap does not fix.
		for (List<HashMap<String, String>> users : failedUsers.values()) {
			for (HashMap<String, String> user : users) {
				List<String> values = new ArrayList<>();
				headers.forEach(header -> values.add(user.getOrDefault(header, "")));
				csv.append(String.join(",", values)).append('\n');
			}
		}
		// The file is named after the entry id, e.g. entry 42 gives systemlog/42.csv under the
		// root folder, and Files.write overwrites an existing file of that name.
		File file = new File(SDDataManager.getInstance().getRootDir(), "systemlog" + File.separator + errLogId + ".csv");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
	}
}
