package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's job scheduler: one-time jobs run in the order they were queued, one at
 * a time, on a background thread of this process.
 */
public final class JobQueue
{
	private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "JobQueue");
		thread.setDaemon(true);
		return thread;
	});

	private JobQueue()
	{
	}

	/** Queues the job; objectStore holds objects handed to the job beside its JSON input (may be null). */
	public static void addOneTimeJobToQueue(JobInput jobInput, Object objectStore, JobExecutorEnum executor) throws Exception
	{
		JobExecutor job = (JobExecutor) Class.forName(executor.getExecutorClass()).getConstructor().newInstance();
		EXECUTOR.submit(() -> {
			try {
				job.execute(jobInput);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Job " + executor + " failed", e);
			}
		});
	}
}
