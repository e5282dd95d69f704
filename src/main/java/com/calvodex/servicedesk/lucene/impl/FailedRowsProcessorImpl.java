/*
 * Requeues the search agent's failed index changes through LuceneIndexUtil.handleIndexRecord so
 * the next indexing pass retries them. Each change is handled on its own, so one bad entry is
 * logged and the rest still go through.
 */
package com.calvodex.servicedesk.lucene.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.zoho.agent.FailedRowsProcessor;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

/**
 * Takes the index changes the search agent could not apply and queues their records again, so
 * that the next indexing pass retries them: a failed delete as a delete, anything else as an
 * update. ENTITY_ID is "<record id>_<search module id>".
 */
public class FailedRowsProcessorImpl implements FailedRowsProcessor
{
	private static final Logger LOGGER = Logger.getLogger(FailedRowsProcessorImpl.class.getName());

	@Override
	public void processFailedRows(JSONArray changes)
	{
		for (int i = 0; i < changes.length(); i++) {
			JSONObject change = changes.getJSONObject(i);
			try {
				// The ENTITY_ID is split on KEYSEPARATOR. key[1] is passed first as the module id
				// and key[0] as the record id, so an id without the separator throws here and only
				// that change is logged.
				String[] key = change.getString("ENTITY_ID").split(LuceneIndexUtil.KEYSEPARATOR);
				// String.valueOf makes a CHANGE_TYPE of the number 3 and of the text "3" both
				// count as a delete.
				Long operation = "3".equals(String.valueOf(change.get("CHANGE_TYPE"))) ? LuceneIndexUtil.OPERATION_DELETE : LuceneIndexUtil.OPERATION_UPDATE;
				LuceneIndexUtil.getInstance().handleIndexRecord(Long.valueOf(key[1]), Long.valueOf(key[0]), operation);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Could not queue the failed index change " + change, e);
			}
		}
	}
}
