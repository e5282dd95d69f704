package com.adventnet.servicedesk.util;

/**
 * Facts the asset side asks of the service desk side; the implementation is loaded by name
 * (com.adventnet.servicedesk.utils.AeSdpBridgeImpl).
 */
public interface AeSdpBridgeInterface
{
	/** The site of the support group (queue), or null. */
	Long getSiteIDForQueueID(Long queueId) throws Exception;

	/** The support groups (queues) of the technician: id to name. */
	java.util.Hashtable getQueuesOfTech(Long techId) throws Exception;

	boolean isUserAllowedToViewProjectsTab() throws Exception;

	boolean canRequesterAccessSolution() throws Exception;

	/** The search index documents of the requests, notes and archived notes of the ids. */
	org.json.JSONArray getWODataToIndex(java.util.ArrayList ids) throws Exception;

	org.json.JSONArray getConversationDataToIndex(java.util.ArrayList ids) throws Exception;

	org.json.JSONArray getArcConversationDataToIndex(java.util.ArrayList ids) throws Exception;
}
