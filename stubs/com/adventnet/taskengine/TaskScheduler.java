package com.adventnet.taskengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the task engine's scheduler, on a ScheduledExecutorService. The start reads
 * schedules.properties from the class path, then from the data directory when one is there (its
 * entries win). Each entry is "task class = period in seconds" or "= first delay, period"; without
 * a first delay the first run comes one period after the start, and a period of 0 runs the task
 * once. A task is created once, by name. A task can also be queued to run once, with an input
 * (executeAsynchronously).
 */
public final class TaskScheduler
{
	private static final Logger LOGGER = Logger.getLogger(TaskScheduler.class.getName());
	private static final TaskScheduler INSTANCE = new TaskScheduler();

	private final Map<String, Task> tasks = new LinkedHashMap<>();
	private ScheduledExecutorService executor;
	private final Map<String, ScheduledExecutorService> pools = new LinkedHashMap<>();

	private TaskScheduler()
	{
	}

	public static TaskScheduler getInstance()
	{
		return INSTANCE;
	}

	/** Schedules every task in the settings; a task already scheduled keeps its schedule. */
	public synchronized void start(File dataDir) throws Exception
	{
		Properties schedules = new Properties();
		try (InputStream in = TaskScheduler.class.getResourceAsStream("/schedules.properties")) {
			if (in != null) {
				schedules.load(in);
			}
		}
		File local = new File(dataDir, "schedules.properties");
		if (local.isFile()) {
			try (InputStream in = new FileInputStream(local)) {
				schedules.load(in);
			}
		}
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "TaskScheduler");
				thread.setDaemon(true);
				return thread;
			});
		}
		for (String className : schedules.stringPropertyNames()) {
			if (tasks.containsKey(className)) {
				continue;
			}
			String[] times = schedules.getProperty(className).split(",");
			long period = Long.parseLong(times[times.length - 1].trim());
			long delay = times.length > 1 ? Long.parseLong(times[0].trim()) : period;
			tasks.put(className, (Task) Class.forName(className).getDeclaredConstructor().newInstance());
			if (period > 0) {
				executor.scheduleAtFixedRate(() -> run(className), delay, period, TimeUnit.SECONDS);
			} else {
				executor.schedule(() -> run(className), delay, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Runs a task of that class once, on the named pool's thread after the delay (milliseconds),
	 * with the input in its context. The two values after the delay and the retry count the
	 * callers give are not used: a task runs once, and a failure is logged.
	 */
	public void executeAsynchronously(String className, long delay, Object unused1, Object unused2, int retries, org.json.JSONObject input, String pool) throws Exception
	{
		Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
		ScheduledExecutorService poolExecutor;
		synchronized (this) {
			poolExecutor = pools.computeIfAbsent(pool == null ? "default" : pool, name -> Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "TaskPool-" + name);
				thread.setDaemon(true);
				return thread;
			}));
		}
		poolExecutor.schedule(() -> {
			try {
				task.executeTask(new TaskContext(input));
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/** The same as executeAsynchronously: this stand-in queues every task it is given. */
	public void forceExecuteTask(String className, long delay, Object unused1, Object unused2, int retries, org.json.JSONObject input, String pool) throws Exception
	{
		executeAsynchronously(className, delay, unused1, unused2, retries, input, pool);
	}

	/** Runs the scheduled task of that class once, on the calling thread (never two runs of one task at once); false when it is not scheduled. */
	public boolean run(String className)
	{
		Task task;
		synchronized (this) {
			task = tasks.get(className);
		}
		if (task == null) {
			return false;
		}
		synchronized (task) {
			try {
				task.executeTask(new TaskContext());
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
			}
		}
		return true;
	}
}
