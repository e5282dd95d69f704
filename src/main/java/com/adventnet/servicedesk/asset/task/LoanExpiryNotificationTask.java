/*
 * Runs the daily loan reminders on the calling thread. It sets the default helpdesk and the system
 * user in MDHThreadLocal, leaves the choice and sending of reminders to AssetNotificationUtil, and
 * always clears the thread's context at the end.
 */
package com.adventnet.servicedesk.asset.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The daily loan reminders (loans nearing or past their due date), in the default helpdesk as
 * the system user.
 */
public class LoanExpiryNotificationTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(LoanExpiryNotificationTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try {
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
			// Runs only after both thread values are set, so the reminders go out in the default
			// helpdesk as the system user.
			AssetNotificationUtil.getInstance().checkAndSendLoanExpiryNotification();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Loan reminders failed", e);
			// Only the log keeps the cause; the thrown exception carries none.
			throw new TaskExecutionException();
		} finally {
			// Clears the context even on failure, so a pooled thread starts its next task clean.
			MDHThreadLocal.remove();
		}
	}

	/**
	 * Empty, so a stop request does not interrupt a running check.
	 */
	@Override
	public void stopTask()
	{
	}
}
