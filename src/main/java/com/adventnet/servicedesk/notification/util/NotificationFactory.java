/*
 * Builds and sends SMTP mail through the JavaMail API and records each sent mail in the database.
 * Every sendMailNotification overload narrows to the fifteen-argument form. That form reads the
 * outgoing-mail settings on each call, makes a session, parses the addresses, builds a single or
 * multipart body and hands it to Transport. The template lookups fill a notification type's
 * subject and content. persistNotificationJSON chains decoding, sending and
 * populateNotificationTable, so a mail is recorded only after it went out. The instance holds no
 * fields besides constants, so the one singleton serves every caller.
 */
package com.adventnet.servicedesk.notification.util;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Outgoing mail and the notifications kept of it. Every mail of the program goes out here, by SMTP
 * to the server of the mail settings (GlobalConfig category OutgoingMail: SERVERNAME, PORT,
 * SENDERNAME, SENDERADDRESS); a sent mail is recorded as a Notification row with its description.
 */
public class NotificationFactory
{
	private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());
	/**
	 * Single shared instance; the constructor is protected, so a subclass can still create its
	 * own.
	 */
	private static final NotificationFactory INSTANCE = new NotificationFactory();
	/**
	 * Category passed to the global config lookup for every mail setting read by setting().
	 */
	public static final String MAIL_SETTINGS = "OutgoingMail";

	protected NotificationFactory()
	{
	}

	public static NotificationFactory getInstance()
	{
		return INSTANCE;
	}

	/** Sends the mail with no attachments; returns its message id. */
	public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType) throws ServiceDeskException
	{
		return sendMailNotification(toAddress, subject, content, ccAddress, contentType, null, null);
	}

	/**
	 * Sends the mail (content type text/html when none is given) to the comma-separated addresses,
	 * with the files given by name and content attached; returns its message id. Error codes:
	 * ER_OUTGOING_MAILSERVER_NAME (no server set), ER_GETTING_FROM_ADDRESS (no sender address),
	 * ER_WRONGLY_FORMATTED_ADDRESS (an address that does not parse, or no recipient),
	 * ER_SENDING_MAIL (the server refused or could not be reached).
	 */
	public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, List<String> attachmentNames, List<byte[]> attachments) throws ServiceDeskException
	{
		// A null sender means the settings' address is used; no blind copies are sent.
		return sendMailNotification(null, toAddress, subject, content, ccAddress, null, contentType, attachmentNames, attachments, null, null, null, null, null, false);
	}

	/** A plain-text mail to the comma-separated addresses; returns its message id. */
	public String sendMailNotification(String toAddress, String subject, String content) throws ServiceDeskException
	{
		// Forces text/plain; the null cc parses to an empty list further down.
		return sendMailNotification(toAddress, subject, content, null, "text/plain");
	}

	/** Sends the mail with copies and blind copies (content type text/html when none is given); returns its message id. */
	public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String bccAddress, String contentType) throws ServiceDeskException
	{
		return sendMailNotification(null, toAddress, subject, content, ccAddress, bccAddress, contentType, null, null, null, null, null, null, null, false);
	}

	/**
	 * The full form: the sender address (null: the settings' one), recipients, blind copies and
	 * attachments as above. The three values after the attachments, the module and record the
	 * mail is about and the last flag are the callers' and not used here: the caller records the
	 * sent mail (populateNotificationTable).
	 */
	public String sendMailNotification(String fromAddress, String toAddress, String subject, String content, String ccAddress, String bccAddress, String contentType,
		List<String> attachmentNames, List<byte[]> attachments, Object unused1, Object unused2, Object unused3, String module, Long moduleId, boolean flag) throws ServiceDeskException
	{
		// Settings are read on every send and not cached, so a change to the mail settings applies
		// to the next mail.
		String server = setting("SERVERNAME");
		if (server == null || server.trim().isEmpty()) {
			throw new ServiceDeskException("ER_OUTGOING_MAILSERVER_NAME", "No outgoing mail server is set", null);
		}
		// An explicit sender overrides the configured one; a blank explicit sender is not replaced
		// by the setting but fails the check below.
		String senderAddress = fromAddress != null ? fromAddress : setting("SENDERADDRESS");
		if (senderAddress == null || senderAddress.trim().isEmpty()) {
			throw new ServiceDeskException("ER_GETTING_FROM_ADDRESS", "No sender address is set", null);
		}
		// The port defaults to 25 when it is unset or blank.
		String port = setting("PORT");
		Properties properties = new Properties();
		properties.put("mail.smtp.host", server.trim());
		properties.put("mail.smtp.port", port == null || port.trim().isEmpty() ? "25" : port.trim());
		// Both timeouts are 30 seconds, given in milliseconds, so an unreachable server ends in
		// ER_SENDING_MAIL rather than holding the request.
		properties.put("mail.smtp.connectiontimeout", "30000");
		properties.put("mail.smtp.timeout", "30000");
		// A new Session for each mail, so nothing is shared between sends.
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		try {
			InternetAddress[] to = InternetAddress.parse(toAddress == null ? "" : toAddress, true);
			InternetAddress[] cc = InternetAddress.parse(ccAddress == null ? "" : ccAddress, true);
			// A mail with only blind copies is refused: it needs at least one to or cc address.
			if (to.length == 0 && cc.length == 0) {
				throw new AddressException("No recipient", toAddress);
			}
			String senderName = setting("SENDERNAME");
			// The sender name may be null, and then only the address shows. Encoding the name in
			// UTF-8 can throw UnsupportedEncodingException, which the general catch below reports
			// as ER_GETTING_FROM_ADDRESS.
			message.setFrom(new InternetAddress(senderAddress.trim(), senderName, "UTF-8"));
			message.setRecipients(Message.RecipientType.TO, to);
			message.setRecipients(Message.RecipientType.CC, cc);
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddress == null ? "" : bccAddress, true));
		} catch (AddressException e) {
			throw new ServiceDeskException("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted address: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new ServiceDeskException("ER_GETTING_FROM_ADDRESS", "Sender address not usable: " + senderAddress, e);
		}
		try {
			// The subject is encoded as UTF-8 so non-ASCII text survives in the header.
			message.setSubject(subject == null ? "" : subject, "UTF-8");
			message.setSentDate(new Date());
			// The charset is appended to the type: "text/plain" becomes "text/plain;
			// charset=UTF-8".
			String type = (contentType == null ? "text/html" : contentType) + "; charset=UTF-8";
			// Without attachments the message itself carries the body. With attachments, a
			// multipart holds the body as its first part and one file in each further part.
			if (attachments == null || attachments.isEmpty()) {
				message.setContent(content == null ? "" : content, type);
			} else {
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart body = new MimeBodyPart();
				body.setContent(content == null ? "" : content, type);
				multipart.addBodyPart(body);
				for (int i = 0; i < attachments.size(); i++) {
					MimeBodyPart part = new MimeBodyPart();
					// Names and contents are paired by index, so attachmentNames must have at
					// least as many entries as attachments.
					String name = attachmentNames.get(i);
					part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachments.get(i), mimeType(name))));
					part.setFileName(name);
					multipart.addBodyPart(part);
				}
				message.setContent(multipart);
			}
			// saveChanges updates the headers, Message-ID among them, so getMessageID below has a
			// value to return.
			message.saveChanges();
			Transport.send(message);
			return message.getMessageID();
		} catch (MessagingException e) {
			// Only send failures are logged here; setting and address errors are thrown without a
			// log entry.
			LOGGER.log(Level.WARNING, "Mail not sent to " + toAddress, e);
			throw new ServiceDeskException("ER_SENDING_MAIL", "Mail not sent: " + e.getMessage(), e);
		}
	}

	/**
	 * Chooses the attachment's MIME type from its extension, ignoring case. "Report.PDF" gives
	 * application/pdf, "a.htm" gives text/html with UTF-8, and anything else gives
	 * application/octet-stream.
	 */
	private static String mimeType(String fileName)
	{
		String lower = fileName.toLowerCase();
		return lower.endsWith(".html") || lower.endsWith(".htm") ? "text/html; charset=UTF-8" : lower.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
	}

	/**
	 * Reads one outgoing-mail setting. Any lookup failure is reported under the same code as a
	 * missing server, so callers see ER_OUTGOING_MAILSERVER_NAME for both.
	 */
	private static String setting(String parameter) throws ServiceDeskException
	{
		try {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, MAIL_SETTINGS);
		} catch (Exception e) {
			throw new ServiceDeskException("ER_OUTGOING_MAILSERVER_NAME", "Mail settings not readable", e);
		}
	}

	/** A column (SUBJECT, CONTENT) of the notification type's template (NotificationContent), or null when it has none. */
	public String getNotificationConfigEntry(String notificationType, String column) throws Exception
	{
		// One query per column, filtered on NOTIFICATIONTYPE; when several rows match, the first
		// row's value is used.
		DataObject dataObject = DataAccessUtil.getInstance().get("NotificationContent", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
		return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("NotificationContent", column);
	}

	/**
	 * The notification type's template (subject, content) with each $Name of the details replaced
	 * by its value; null when the type has no template.
	 */
	public String[] getNotificationContent(String notificationType, java.util.Map<String, ?> details) throws Exception
	{
		// The subject is read first, so a type with no template returns null before the content is
		// queried.
		String subject = getNotificationConfigEntry(notificationType, "SUBJECT");
		if (subject == null) {
			return null;
		}
		String content = getNotificationConfigEntry(notificationType, "CONTENT");
		com.adventnet.servicedesk.common.StringUtil strings = com.adventnet.servicedesk.common.StringUtil.getInstance();
		// details must not be null. Each entry is applied to the subject and then the content
		// through StringUtil.replaceNotificationVariable, in the map's iteration order.
		for (java.util.Map.Entry<String, ?> detail : details.entrySet()) {
			subject = strings.replaceNotificationVariable(subject, detail.getValue(), detail.getKey());
			content = strings.replaceNotificationVariable(content, detail.getValue(), detail.getKey());
		}
		return new String[] {subject, content};
	}

	/**
	 * Sends the notification {"notification": {title, description, db_description, to, cc}} of the
	 * module's record (title and descriptions URL-encoded; the addresses a list of texts or of
	 * {email_id}) and records it with its db_description (else its description); returns its
	 * messageId and notificationId.
	 */
	public java.util.Map<String, Object> persistNotificationJSON(org.json.JSONObject notificationObj, String module, Long moduleId) throws Exception
	{
		// A missing "notification" object throws JSONException. optString gives "" for a missing
		// title or description, and that decodes to "".
		org.json.JSONObject notification = notificationObj.getJSONObject("notification");
		String title = java.net.URLDecoder.decode(notification.optString("title"), "UTF-8");
		String description = java.net.URLDecoder.decode(notification.optString("description"), "UTF-8");
		// URL decoding turns "+" into a space. The recorded description falls back to the mailed
		// one when db_description is absent.
		String dbDescription = notification.has("db_description") ? java.net.URLDecoder.decode(notification.getString("db_description"), "UTF-8") : description;
		// A missing or empty list gives null, which the send treats as no address; with both to
		// and cc null the send fails with ER_WRONGLY_FORMATTED_ADDRESS.
		String to = addresses(notification.optJSONArray("to"));
		String cc = addresses(notification.optJSONArray("cc"));
		List<String> names = new java.util.ArrayList<>();
		List<byte[]> files = new java.util.ArrayList<>();
		org.json.JSONArray attachments = notificationObj.optJSONArray("attachments");
		// Attachments are read from the top-level object, not from "notification", and each file
		// is loaded whole into memory by its id.
		for (int i = 0; attachments != null && i < attachments.length(); i++) {
			long id = attachments.getJSONObject(i).getLong("id");
			names.add("attachment-" + id + ".html");
			files.add(java.nio.file.Files.readAllBytes(com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil.getInstance().getAttachmentFile(id).toPath()));
		}
		// Sent as HTML; if the send throws, nothing is recorded.
		String messageId = sendMailNotification(to, title, description, cc, "text/html", names, files);
		// Recorded with no recipient id, the system user as sender, and the module as both the
		// notification type and the module.
		Long notificationId = populateNotificationTable(null, com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser(), title, dbDescription, module, messageId, to, cc, null, null, module);
		java.util.Map<String, Object> result = new java.util.HashMap<>();
		result.put("messageId", messageId);
		result.put("notificationId", notificationId);
		return result;
	}

	private static String addresses(org.json.JSONArray list)
	{
		if (list == null || list.isEmpty()) {
			return null;
		}
		java.util.List<String> addresses = new java.util.ArrayList<>();
		for (Object address : list) {
			addresses.add(address instanceof org.json.JSONObject ? ((org.json.JSONObject) address).getString("email_id") : address.toString());
		}
		return String.join(",", addresses);
	}

	/** Records a sent mail with no blind copy or parent, under the module of its notification type. */
	public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String notificationType, String messageId, String toAddress, String ccAddress) throws Exception
	{
		// The module is derived from the notification type by
		// ServiceDeskUtil.getNotificationModule.
		return populateNotificationTable(recipientId, senderId, title, description, notificationType, messageId, toAddress, ccAddress, null, null, com.adventnet.servicedesk.utils.ServiceDeskUtil.getNotificationModule(notificationType));
	}

	/**
	 * Records a sent mail: a Notification row (recipient, sender, title, type, message id, the to
	 * and cc addresses and the module) with its description; returns the notification's id. The
	 * bcc address and the parent notification are not kept.
	 */
	public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String notificationType, String messageId, String toAddress, String ccAddress, String bccAddress, Long parentNotificationId, String module) throws ServiceDeskException
	{
		try {
			// Both rows go into one DataObject and one add, so the notification and its
			// description are written in the same call.
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row notification = new Row("Notification");
			notification.set("RECIPIENTID", recipientId);
			notification.set("SENDERID", senderId);
			notification.set("NOTIFICATIONTITLE", title);
			// The date is stored as epoch milliseconds at the moment of recording, not when the
			// mail was sent.
			notification.set("NOTIFICATIONDATE", System.currentTimeMillis());
			notification.set("NOTIFICATIONTYPE", notificationType);
			notification.set("MESSAGEID", messageId);
			notification.set("TOADDRESS", toAddress);
			notification.set("CCADDRESS", ccAddress);
			notification.set("MODULE", module);
			dataObject.addRow(notification);
			Row desc = new Row("NotificationToDesc");
			// The description row is linked through NOTIFICATIONID as the notification row holds
			// it before the add; the id returned below is read again after the add.
			desc.set("NOTIFICATIONID", notification.get("NOTIFICATIONID"));
			desc.set("DESCRIPTION", description);
			dataObject.addRow(desc);
			DataAccessUtil.getInstance().add(dataObject);
			return (Long) notification.get("NOTIFICATIONID");
		} catch (Exception e) {
			// Any failure, the add included, is rewrapped with the code ER_NOTIFICATION_NOT_SAVED.
			throw new ServiceDeskException("ER_NOTIFICATION_NOT_SAVED", "Notification not saved: " + e.getMessage(), e);
		}
	}
}
