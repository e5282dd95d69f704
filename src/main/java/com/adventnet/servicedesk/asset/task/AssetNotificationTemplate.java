/*
 * Sends one queued asset mail, taking everything it needs from the task's JSON input. It switches
 * the thread to the input's helpdesk and acting user, sends the message as HTML through
 * NotificationFactory, and records it with the returned message id. Afterwards it puts back the
 * thread values it found rather than clearing them.
 */
package com.adventnet.servicedesk.asset.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The queued asset notification (owner, loan and acknowledgement notices): sends the mail its
 * input holds (notification_name, to, subject, message; USERID the recipient, TASKUSERID the user
 * who caused it, PORTALID the helpdesk) as HTML and records it as a Notification.
 */
public class AssetNotificationTemplate implements Task
{
	private static final Logger LOGGER = Logger.getLogger(AssetNotificationTemplate.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		JSONObject input = context.getTaskInput();
		// The current values are saved so the finally block can put them back; this task can run
		// on a thread that already has a context.
		Long oldHelpdesk = MDHThreadLocal.getHelpdesk();
		Long oldUser = MDHThreadLocal.getUserId();
		try {
			// A missing PORTALID or TASKUSERID sets the thread value to null rather than keeping
			// the caller's.
			MDHThreadLocal.setHelpdeskId(input.has("PORTALID") ? input.getLong("PORTALID") : null);
			MDHThreadLocal.setUserId(input.has("TASKUSERID") ? input.getLong("TASKUSERID") : null);
			// notification_name and to are required, since getString throws when a key is absent;
			// that failure is caught below and ends the task as failed before any mail is sent.
			String type = input.getString("notification_name");
			String to = input.getString("to");
			// The returned message id is passed on to the recorded Notification, tying the record
			// to the mail that was sent.
			String messageId = NotificationFactory.getInstance().sendMailNotification(to, input.optString("subject"), input.optString("message"), null, "text/html");
			// The recipient is USERID when present, otherwise null; the acting user is the
			// TASKUSERID set above.
			NotificationFactory.getInstance().populateNotificationTable(input.has("USERID") ? input.getLong("USERID") : null, MDHThreadLocal.getUserId(), input.optString("subject"),
				input.optString("message"), type, messageId, to, null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Asset notification not sent: " + input.optString("notification_name") + " to " + input.optString("to"), e);
			throw new TaskExecutionException();
		} finally {
			// Puts back the saved values instead of removing them, unlike the daily tasks, so the
			// caller's context survives both success and failure.
			MDHThreadLocal.setHelpdeskId(oldHelpdesk);
			MDHThreadLocal.setUserId(oldUser);
		}
	}

	@Override
	public void stopTask()
	{
	}
}
