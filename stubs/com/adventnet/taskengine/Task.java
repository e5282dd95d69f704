package com.adventnet.taskengine;

/**
 * Stand-in for the task engine's task: a unit of periodic work that the scheduler
 * (TaskScheduler) creates by its class name and runs.
 */
public interface Task
{
	void executeTask(TaskContext context) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
