package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's job scheduler: queues one-time jobs on the scheduler's thread
 * (JobScheduler), where they run in the order they were queued, one at a time.
 */
public final class JobQueue
{
	private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());

	private JobQueue()
	{
	}

	/**
	 * Queues the job, run by a new instance of the executor's class. The object store's entries
	 * reach the job only as far as the caller copied them into the JSON input; it may be null.
	 * Refused when the scheduler is not running.
	 */
	public static void addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum executor) throws Exception
	{
		JobExecutor job = (JobExecutor) Class.forName(executor.getExecutorClass()).getConstructor().newInstance();
		JobScheduler.submit(() -> {
			try {
				job.execute(jobInput);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Job " + executor + " failed", e);
			}
		});
	}
}
