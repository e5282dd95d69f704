/*
 * Unpacks the notification payload stored in the job input and hands it to MultiLevelApprovalUtil
 * to send at once.
 */
package com.calvodex.servicedesk.approval.util;

import org.json.JSONObject;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;

/**
 * The job APPROVAL_NOTIFICATION_JOB: sends an approval notification that
 * MultiLevelApprovalUtil.sendApprovalNotification queued, from what it stored under
 * APPROVAL_JOB_STORE (the notification, its module, record and helpdesk).
 */
public class ApprovalNotificationJob implements JobExecutor
{
	@Override
	public void execute(JobInput jobInput) throws Exception
	{
		JSONObject store = jobInput.getInputJSON().getJSONObject(MultiLevelApprovalUtil.APPROVAL_JOB_STORE);
		// Missing helpdeskId, moduleId or module become null. A missing store or data object
		// throws JSONException and fails the job.
		Long helpdeskId = store.has("helpdeskId") ? store.getLong("helpdeskId") : null;
		Long moduleId = store.has("moduleId") ? store.getLong("moduleId") : null;
		MultiLevelApprovalUtil.getInstance().sendApprovalNotificationImmediately(store.getJSONObject("data"), store.optString("module", null), moduleId, helpdeskId);
	}
}
