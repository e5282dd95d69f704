/*
 * Reads the service, user, helpdesk, rule and ids from the job input and puts the helpdesk and
 * user on MDHThreadLocal. It then picks which failures to replay through IntegrationDataSyncUtil.
 * Whatever the outcome, it then clears the service's in-progress flag, notifies the user and
 * removes the thread-local values.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The job INTEGRATION_SYNC_RUN_THROUGH (queued by sync_now and sync_all): replays the stored sync
 * failures of a service (those of the given ids, else those of the sync rule's device type, else
 * all), for the user who asked, marking the service's sync in progress meanwhile, and then tells
 * that user by a bell notification.
 */
public class IntegrationSyncRunThroughJob implements JobExecutor
{
	private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");

	@Override
	public void execute(JobInput jobInput) throws Exception
	{
		JSONObject input = jobInput.getInputJSON();
		Long serviceId = input.getLong("service");
		Long userId = input.isNull("user_id") ? null : input.getLong("user_id");
		// A missing rule_id becomes 0, which below means that no rule was chosen.
		Long ruleId = input.has("rule_id") ? input.getLong("rule_id") : 0L;
		MDHThreadLocal.setHelpdeskId(input.isNull("helpdeskid") ? null : input.getLong("helpdeskid"));
		MDHThreadLocal.setUserId(userId);
		IntegrationDataSyncUtil util = IntegrationDataSyncUtil.getInstance();
		// Stays resync_completed unless the replay throws, and the finally block sends whichever
		// status is set.
		String status = "resync_completed";
		// The flag is set before the try, so the finally block that clears it runs only after it
		// was set. The start time is recorded here and the end time there.
		util.updateSyncInProgress(serviceId, true, System.currentTimeMillis(), null, userId);
		try {
			Long[] ids = ids(input.opt("ids"));
			if (ids != null) {
				util.resyncDevices(ids, serviceId);
			} else if (ruleId != 0) {
				util.resyncDevices(ruleId, serviceId);
			} else {
				util.resyncDevices((Long[]) null, serviceId);
			}
		} catch (Exception e) {
			// The exception is logged but not rethrown, so the job itself ends normally and the
			// user learns of the failure from the notification.
			status = "resync_failed";
			LOGGER.log(Level.SEVERE, "Resync of service " + serviceId + " failed", e);
		} finally {
			util.updateSyncInProgress(serviceId, false, null, System.currentTimeMillis(), userId);
			util.sendBellNotification(serviceId, status, userId);
			// Clears the helpdesk and user set above, so they do not remain on this thread after
			// the job.
			MDHThreadLocal.remove();
		}
	}

	/** The failure ids of the input (an array, or its JSON form), or null when none are given. */
	private static Long[] ids(Object value)
	{
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof Long[]) {
			return (Long[]) value;
		}
		List<Long> ids = new ArrayList<>();
		// Any other value is read as JSON text, so "[12,34]" gives {12, 34]. An empty array gives
		// an empty Long[] rather than null, so the ids branch is still taken.
		new JSONArray(value.toString()).forEach(id -> ids.add(Long.valueOf(id.toString())));
		return ids.toArray(new Long[0]);
	}
}
