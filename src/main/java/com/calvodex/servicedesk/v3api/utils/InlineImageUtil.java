/*
 * Deletes the stored inline images of one record from its own folder under the data root, through
 * one shared instance.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.File;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Images shown inside a record's HTML, kept under <data dir>/inlineimages/<entity>/<id>/.
 */
public final class InlineImageUtil
{
	private static final InlineImageUtil INSTANCE = new InlineImageUtil();

	private InlineImageUtil()
	{
	}

	public static InlineImageUtil getInstance()
	{
		return INSTANCE;
	}

	/** Deletes the record's inline images. */
	public void deleteHTMLContent(NavigationInfo navigationInfo, Entity entity, Long id)
	{
		// For entity x and id 5 the folder is <root>/inlineimages/x/5; navigationInfo is not used.
		File folder = new File(SDDataManager.getInstance().getRootDir(), "inlineimages" + File.separator + entity.getName() + File.separator + id);
		File[] files = folder.listFiles();
		// listFiles gives null when the folder is missing or not a directory, so a record without
		// images deletes nothing. File.delete removes a directory only when it is empty, which is
		// why the entries go first.
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		folder.delete();
	}
}
