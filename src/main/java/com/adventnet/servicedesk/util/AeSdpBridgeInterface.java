/*
 * Declares what the asset side asks of, or changes on, the service desk side without depending on
 * its classes. This covers site and queue lookups, permissions, search-index documents, the
 * mobile-device setting, and the checks and moves run when a site is deleted. The implementation
 * is found by class name, so it must keep exactly these signatures.
 */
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

	/**
	 * Whether the current user may see the projects tab.
	 */
	boolean isUserAllowedToViewProjectsTab() throws Exception;

	/**
	 * Whether requesters may see solutions.
	 */
	boolean canRequesterAccessSolution() throws Exception;

	/** The search index documents of the requests, notes and archived notes of the ids. */
	org.json.JSONArray getWODataToIndex(java.util.ArrayList ids) throws Exception;

	/**
	 * The index documents of the conversation rows with these ids.
	 */
	org.json.JSONArray getConversationDataToIndex(java.util.ArrayList ids) throws Exception;

	/**
	 * Like getConversationDataToIndex, but for archived conversations.
	 */
	org.json.JSONArray getArcConversationDataToIndex(java.util.ArrayList ids) throws Exception;

	/** Whether the mobile-device integration uses the endpoint-management server's settings. */
	boolean isDCMDMPSame() throws Exception;

	/** Records that the mobile-device integration uses the endpoint-management server's settings. */
	void updateDCMDMPSameParam() throws Exception;

	// The service desk's uses of a site, asked when the site is deleted (see SiteUtil).

	/** Collects the sites (by id or name) a site's entry of update_site_referring_configurations names, under "ID_<key>_<site>" and "NAME_<key>_<site>". */
	void fetchSiteReferringConfigsSiteForValidation(org.json.JSONObject input, java.util.HashMap<String, Object> criteria, String siteId) throws Exception;

	/** Collects the site and department update_portal_user_criteria names; empty entries are dropped. */
	void validatePortalUserCriteria(org.json.JSONObject input, java.util.HashMap<String, Object> criteria) throws Exception;

	/** The deleted sites and departments the current portal's user criteria still use. */
	org.json.JSONObject inActiveEntityUsedInPortalCriteria() throws Exception;

	/**
	 * Whether any request template belongs to the site.
	 */
	boolean isRequestTemplateAssociated(Long siteId) throws Exception;

	/**
	 * Whether any PM task belongs to the site.
	 */
	boolean isPMTaskAssociated(Long siteId) throws Exception;

	/** The other sites referring to the site's configurations (holidays, tech_group_sla), with the site's name; empty when none does. */
	org.json.JSONObject siteReferringEntities(Long siteId) throws Exception;

	/** Moves what the key names (templates, scheduled tasks, sites referring to its configurations) from one site to the other. */
	void moveEntityToAnotherSite(String key, Long fromSiteId, Long toSiteId) throws Exception;

	/** Points the current portal's user criteria on deleted sites and departments at the given ones. */
	void updatePortalUserCriteria(org.json.JSONObject input) throws Exception;

	/**
	 * Whether the current portal's user criteria name the site.
	 */
	Boolean siteUsedInPortalCriteria(Long siteId) throws Exception;

	/** Whether another site refers to one of the site's configurations. */
	Boolean isConfigurationReferenced(Long siteId) throws Exception;

	/** The sites of getBaseSiteDOForDelete's result that a configuration may be referred to. */
	org.json.JSONObject getValidSiteForConfigEntity(com.adventnet.persistence.DataObject siteDO) throws Exception;

	/** Whether the record's approvals are run by a workflow (several levels at once). */
	boolean isWorkFlowApproval(String entity, Long entityId);

	/** Acts on the Microsoft 365 change subscriptions ("reupdate": renew them after users changed). */
	void msSubscriptionAction(String action) throws Exception;
}
