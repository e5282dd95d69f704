/*
 * Runs as a scheduled task-engine job. When the integration is enabled, it syncs technician roles
 * both ways with the endpoint-management server, and it always purges old log archives afterwards.
 * Any failure is logged and rethrown, so the engine records the run as failed.
 */
package com.calvodex.servicedesk.asset.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * The periodic work of the endpoint-management integration: the two-way technician role sync,
 * while the integration is set up and switched on, and the purge of old UEM log archives.
 */
public class UEMTechnicianSyncTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(UEMTechnicianSyncTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try {
			DCCommonUtil util = DCCommonUtil.getInstance();
			if (util.isDCSeverAndPluginEnabled()) {
				util.handleTwoWaySync();
			}
			// Runs even when the integration check is false, so archives are cleared whether or
			// not the sync ran.
			util.deleteOldLogFiles();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "UEM technician sync failed", e);
			// The thrown exception carries no cause, so the stack trace exists only in the SEVERE
			// log entry above.
			throw new TaskExecutionException();
		}
	}

	@Override
	public void stopTask()
	{
	}
}
