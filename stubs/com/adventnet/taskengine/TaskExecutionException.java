package com.adventnet.taskengine;

/**
 * Stand-in for the task engine's failure of a task run.
 */
public class TaskExecutionException extends Exception
{
}
