/*
 * Works with attachment files on disk: copies stored attachments under free ids, picks a
 * sanitized, collision-free name in a folder, looks up the text of an upload error, and reads a
 * stored HTML description. File locations come from AttachmentAPIUtil and SDDataManager, and the
 * class keeps no state.
 */
package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ResourceBundle;

import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Helpers for stored attachments: safe, unique file names in a folder and the text of an upload
 * error.
 */
public final class AttachmentUtil
{
	private static final AttachmentUtil INSTANCE = new AttachmentUtil();

	private AttachmentUtil()
	{
	}

	public static AttachmentUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Copies the stored attachments for a record of the entity (a notification): each file gets a
	 * copy under a new id. The result's data is an array of the copies ({id, copied_from}); an
	 * attachment with no stored file fails the result.
	 */
	public com.calvodex.sdpod.v3api.APIResult handleAttachments(java.util.ArrayList<Long> attachmentIds, com.calvodex.sdpod.v3api.handler.NavigationInfo navigationInfo,
		com.calvodex.sdpod.v3api.entity.Entity entity, Object input, Long userId, String fieldName, String module) throws IOException
	{
		com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil attachments = com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil.getInstance();
		java.util.List<org.json.JSONObject> copies = new java.util.ArrayList<>();
		com.calvodex.sdpod.v3api.message.EntityMessages messages = new com.calvodex.sdpod.v3api.message.EntityMessages();
		for (Long id : attachmentIds) {
			// A missing file is reported for the field in the messages and then skipped, so it
			// does not stop the other attachments from being copied.
			File file = attachments.getAttachmentFile(id);
			if (!file.isFile()) {
				messages.addMessage(new com.calvodex.sdpod.v3api.SDPAPIException(4001, fieldName).toMessage());
				continue;
			}
			// The copy takes the first id above the original that has no file; for example,
			// original 10, with files for 11 and 12 already present, gets copy 13.
			long copyId = id + 1;
			while (attachments.getAttachmentFile(copyId).exists()) {
				copyId++;
			}
			// Files.copy without options refuses an existing target, so an IOException ends the
			// call, and copies already made remain.
			Files.copy(file.toPath(), attachments.getAttachmentFile(copyId).toPath());
			copies.add(new org.json.JSONObject().put("id", copyId).put("copied_from", id));
		}
		com.calvodex.sdpod.v3api.EntityOrRelationshipResponse response = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse(fieldName);
		// The response carries both the copies made and any messages, so a partial copy is visible
		// to the caller.
		response.setData(copies.toArray());
		response.addMessages(messages);
		return new com.calvodex.sdpod.v3api.APIResult(response);
	}

	/** The message for an upload error code (key sdp.attachment.error.<code>), or the code itself. */
	public String getErrorMessage(String errorCode)
	{
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(null);
		// For example, code "size" is looked up as sdp.attachment.error.size.
		String key = "sdp.attachment.error." + errorCode;
		return bundle.containsKey(key) ? bundle.getString(key) : errorCode;
	}

	/**
	 * The file name reduced to its last path part and to safe characters, made unique in the folder
	 * by a "_n" before the extension: "a.xls" becomes "a_1.xls" when "a.xls" is there already.
	 */
	public static String checkAndUpdateFileName(String dir, String fileName)
	{
		String name = fileName == null ? "" : fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		// Characters other than letters, digits, dot, underscore, space and hyphen become "_", and
		// leading dots are dropped, so "../.hidden" gives "hidden" and "a?.txt" gives "a_.txt".
		name = name.replaceAll("[^A-Za-z0-9._ -]", "_").replaceAll("^\\.+", "");
		if (name.isEmpty()) {
			name = "file";
		}
		int dot = name.lastIndexOf('.');
		// Only a dot after the first character splits off an extension, so "x.tar.gz" is numbered
		// as "x.tar_1.gz" and "README" as "README_1".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		// Each try rebuilds the name from base, so the suffix goes 1, 2, 3 rather than piling up
		// as "a_1_2".
		for (int i = 1; new File(dir, name).exists(); i++) {
			name = base + "_" + i + extension;
		}
		return name;
	}

	/** The HTML description stored as attachment id (<data dir>/descriptions/<id>.html). */
	public String readDescriptionAsAttachment(Long attachmentId) throws IOException
	{
		// The whole file is read at once as UTF-8; a missing description throws
		// NoSuchFileException.
		return new String(Files.readAllBytes(new File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir() + "descriptions", attachmentId + ".html").toPath()), StandardCharsets.UTF_8);
	}
}
