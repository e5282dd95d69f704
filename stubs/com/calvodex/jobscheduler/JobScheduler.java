package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's job scheduler: one background thread of this process, started with the
 * program, on which queued one-time jobs (JobQueue) run in order, one at a time.
 */
public final class JobScheduler
{
	private static ExecutorService executor;

	private JobScheduler()
	{
	}

	/** Starts the scheduler's thread; a scheduler already running is left as it is. */
	public static synchronized void start()
	{
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(r -> {
				Thread thread = new Thread(r, "JobScheduler");
				thread.setDaemon(true);
				return thread;
			});
		}
	}

	public static synchronized boolean isJobSchedulerRunning()
	{
		return executor != null;
	}

	static synchronized void submit(Runnable job)
	{
		if (executor == null) {
			throw new IllegalStateException("The job scheduler is not running");
		}
		executor.submit(job);
	}
}
