package com.calvodex.zrmeinteg.sdputils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stand-in for the maker's additional-field sync integration (an outside reporting host that no
 * registry serves): the deletes it is to be told of are queued, in the order made, for it to
 * fetch.
 */
public final class ZRUDFHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZRUDFHandler.class.getName());
	private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();

	private final List<JSONObject> deleteRecords = new CopyOnWriteArrayList<>();

	private ZRUDFHandler()
	{
	}

	public static ZRUDFHandler getInstance()
	{
		return INSTANCE;
	}

	/** Queues the delete of the record of that id and module. */
	public void addDeleteRecord(Object details, Long id, String module)
	{
		deleteRecords.add(new JSONObject().put("id", id).put("module", module).putOpt("details", details));
		LOGGER.info("Queued delete of " + module + " " + id + " for the additional-field sync");
	}
}
