/*
 * Keeps each user's report settings in one shared map and turns in-memory report streams into mail
 * attachments for the notification sender. The single instance holds a ConcurrentHashMap keyed by
 * user id, so request threads can call getUserProperties and clearUserProperties at the same time.
 * sendMailNotification copies each report's bytes and builds each file name before handing both
 * lists on.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.servicedesk.notification.util.NotificationFactory;

/**
 * Report helpers: each user's report properties (the settings of the report the user is running)
 * and mailing generated reports.
 */
public final class ReportUtil
{
	private static final ReportUtil INSTANCE = new ReportUtil();

	/**
	 * Keyed by user id; a null id makes ConcurrentHashMap throw NullPointerException.
	 */
	private final Map<Long, Properties> userProperties = new ConcurrentHashMap<>();

	private ReportUtil()
	{
	}

	public static ReportUtil getInstance()
	{
		return INSTANCE;
	}

	/** The user's report properties (empty at first). */
	public Properties getUserProperties(Long userId)
	{
		// computeIfAbsent creates the Properties atomically, so two threads asking for a new user
		// get the same object and their settings land in one place.
		return userProperties.computeIfAbsent(userId, id -> new Properties());
	}

	/** Drops the user's report properties, so the next report run starts afresh. */
	public void clearUserProperties(Long userId)
	{
		userProperties.remove(userId);
	}

	/** Mails the reports as attachments named name.extension; returns the message id. */
	public String sendMailNotification(String toAddress, String subject, String content, String contentType, ArrayList<String> names, ArrayList<ByteArrayOutputStream> reports, String extension) throws Exception
	{
		List<String> fileNames = new ArrayList<>();
		List<byte[]> files = new ArrayList<>();
		// Runs over reports, so names needs at least as many entries; the i-th name goes with the
		// i-th report, e.g. "summary" with extension "pdf" gives summary.pdf.
		for (int i = 0; i < reports.size(); i++) {
			fileNames.add(names.get(i) + "." + extension);
			files.add(reports.get(i).toByteArray());
		}
		return NotificationFactory.getInstance().sendMailNotification(toAddress, subject, content, null, contentType, fileNames, files);
	}
}
