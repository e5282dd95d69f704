/*
 * Runs the daily asset reminders on the calling thread. It first sets the default helpdesk and the
 * system user in MDHThreadLocal, then asks AssetNotificationUtil to make the status rows and send
 * the two kinds of reminder, and it always clears the thread's context at the end.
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
 * The daily asset reminders, in the default helpdesk as the system user: the status rows of new
 * assets, then the expiry and the warranty-expiry reminders (to the assets' users too).
 */
public class AssetExpiryNotificationTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(AssetExpiryNotificationTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try {
			// Both thread values are set before the first util call, so every step below runs in
			// the default helpdesk as the system user.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
			AssetNotificationUtil util = AssetNotificationUtil.getInstance();
			// Runs before the two checks so that they see the status rows it makes.
			util.populateAssetNotificationsStatus();
			util.checkAndSendNotification(AssetNotificationUtil.ASSET_EXPIRY_NOTIFICATION, true);
			util.checkAndSendNotification(AssetNotificationUtil.ASSET_WARRANTY_EXPIRY_NOTIFICATION, true);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Asset expiry reminders failed", e);
			// The cause is only logged here, because the thrown TaskExecutionException is built
			// without it.
			throw new TaskExecutionException();
		} finally {
			// Clears the helpdesk and user even on failure, so a reused thread does not carry them
			// into its next task.
			MDHThreadLocal.remove();
		}
	}

	/**
	 * Left empty, so a stop request has no effect on a run already in progress.
	 */
	@Override
	public void stopTask()
	{
	}
}
