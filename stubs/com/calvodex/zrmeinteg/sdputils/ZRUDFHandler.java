package com.calvodex.zrmeinteg.sdputils;

import java.util.logging.Logger;

/**
 * Stand-in for the maker's additional-field sync integration (an outside reporting host that no
 * registry serves): no such host is reached here, so the deletes it is to be told of are logged.
 */
public final class ZRUDFHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZRUDFHandler.class.getName());
	private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();

	private ZRUDFHandler()
	{
	}

	public static ZRUDFHandler getInstance()
	{
		return INSTANCE;
	}

	/** Logs the delete of the record of that id and module. */
	public void addDeleteRecord(Object details, Long id, String module)
	{
		LOGGER.info("Delete of " + module + " " + id + " for the additional-field sync");
	}
}
