package com.calvodex.jobscheduler;

/**
 * Stand-in for the maker's job scheduler: runs one queued job. An executor class has a public
 * constructor without arguments.
 */
public interface JobExecutor
{
	void execute(JobInput jobInput) throws Exception;
}
