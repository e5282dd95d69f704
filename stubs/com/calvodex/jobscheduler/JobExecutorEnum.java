package com.calvodex.jobscheduler;

/**
 * Stand-in for the maker's job scheduler: the kinds of one-time jobs, each with the class (a
 * JobExecutor) that runs it.
 */
public enum JobExecutorEnum
{
	INTEGRATION_SYNC_RUN_THROUGH("com.calvodex.sdpod.v3api.utils.IntegrationSyncRunThroughJob"),
	AUDIT_LOG_EXPORT_JOB("com.calvodex.servicedesk.v3api.utils.AuditLogExportJob"),
	APPROVAL_NOTIFICATION_JOB("com.calvodex.servicedesk.approval.util.ApprovalNotificationJob");

	private final String executorClass;

	JobExecutorEnum(String executorClass)
	{
		this.executorClass = executorClass;
	}

	public String getExecutorClass()
	{
		return executorClass;
	}
}
