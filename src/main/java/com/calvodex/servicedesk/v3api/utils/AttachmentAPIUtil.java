/*
 * Keeps description HTML as numbered files in one folder under the data root, each file named by
 * an id stored in the record's attachment column. moveContentToFile picks a free id, writes the
 * new content, points the row at it and removes the old file. getAttachmentFile builds the path
 * that the delete and check methods rely on, and every path lookup creates the folder on demand.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * HTML descriptions kept as files (<data dir>/descriptions/<id>.html), the record holding the
 * file's id in the field's attachment column.
 */
public final class AttachmentAPIUtil
{
	private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

	private AttachmentAPIUtil()
	{
	}

	public static AttachmentAPIUtil getInstance()
	{
		return INSTANCE;
	}

	private static File folder()
	{
		File folder = new File(SDDataManager.getInstance().getRootDir(), "descriptions");
		// Runs on each lookup so the folder exists before any read or write; a failed creation is
		// not reported here.
		folder.mkdirs();
		return folder;
	}

	/** Deletes the description files. */
	public void deleteHTMLAttachment(ArrayList<Long> attachmentIds)
	{
		for (Long id : attachmentIds) {
			// The delete result is ignored, so a missing file is passed over without notice.
			getAttachmentFile(id).delete();
		}
	}

	/** Stores a changed description in a new file whose id goes into the record's row; the old file is deleted. */
	public synchronized void moveContentToFile(Entity entity, Field field, String oldValue, String newValue, DataObject dataObject, EntityOperation operation) throws Exception
	{
		// Nothing happens for a null new value, an unchanged value, or a DataObject without the
		// field's table.
		if (newValue == null || newValue.equals(oldValue) || !dataObject.containsTable(field.getTableName())) {
			return;
		}
		Row row = dataObject.getFirstRow(field.getTableName());
		Object oldId = row.get(field.getAttachmetColumnName());
		// Starts at the folder's entry count plus one and steps up past taken ids: with 1.html,
		// 2.html and 4.html present it tries 4, then takes 5. The method is synchronized, so two
		// calls on this instance cannot pick the same id.
		long id = folder().list().length + 1L;
		while (getAttachmentFile(id).exists()) {
			id++;
		}
		Files.write(getAttachmentFile(id).toPath(), newValue.getBytes(StandardCharsets.UTF_8));
		row.set(field.getAttachmetColumnName(), id);
		dataObject.updateRow(row);
		// The old file is removed only after the row points at the new one.
		if (oldId != null) {
			new File(folder(), oldId + ".html").delete();
		}
	}

	/**
	 * The attachments among the ids that can go with a record's mail: those whose stored file
	 * (descriptions/<id>.html) exists. The user, entity and flag do not narrow them further.
	 */
	public ArrayList<Long> checkAttachmentCriteria(ArrayList<Long> attachmentIds, Long userId, String entityName, boolean flag)
	{
		ArrayList<Long> allowed = new ArrayList<>();
		for (Long id : attachmentIds) {
			// isFile is used, so a directory of that name does not count.
			if (getAttachmentFile(id).isFile()) {
				allowed.add(id);
			}
		}
		return allowed;
	}

	/** The stored file of the attachment. */
	public File getAttachmentFile(Long attachmentId)
	{
		return new File(folder(), attachmentId + ".html");
	}
}
