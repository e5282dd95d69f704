/*
 * Runs one indexing pass through LuceneIndexUtil.executeIndexing when the task engine fires. A
 * failure is logged rather than thrown. stopTask does nothing, so a running pass always finishes.
 */
package com.calvodex.servicedesk.lucene.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

/**
 * The periodic indexing pass (scheduled in schedules.properties): hands the queued record
 * changes of the search modules to the search index.
 */
public class LuceneIndexTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(LuceneIndexTask.class.getName());

	@Override
	public void executeTask(TaskContext context)
	{
		try {
			LuceneIndexUtil.getInstance().executeIndexing();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Indexing pass failed", e);
		}
	}

	@Override
	public void stopTask()
	{
	}
}
