package com.adventnet.taskengine;

/**
 * Stand-in for the task engine's run context, handed to Task.executeTask: the input a queued
 * task was given (none for a scheduled one).
 */
public class TaskContext
{
	private final org.json.JSONObject taskInput;

	public TaskContext()
	{
		this(null);
	}

	public TaskContext(org.json.JSONObject taskInput)
	{
		this.taskInput = taskInput;
	}

	public org.json.JSONObject getTaskInput()
	{
		return taskInput;
	}
}
