package com.adventnet.taskengine;

/**
 * Stand-in for the task engine's run context, handed to Task.executeTask. The tasks read nothing from it.
 */
public class TaskContext
{
}
