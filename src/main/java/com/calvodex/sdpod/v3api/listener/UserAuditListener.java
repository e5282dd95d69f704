package com.calvodex.sdpod.v3api.listener;

/**
 * Marks an entity whose API reads are audited even when they come from the web client or from
 * inside the program (UserAuditUtil.isUserAduitAllowed).
 */
public class UserAuditListener implements EntityListener
{
}
