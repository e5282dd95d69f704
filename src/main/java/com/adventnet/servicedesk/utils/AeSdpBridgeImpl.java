/*
 * Answers the bridge's questions from this service desk's own tables, through DataAccessUtil,
 * GlobalConfigUtil, ServiceDeskUtil and SiteUtil. Lookups read single tables by criteria, and the
 * index methods turn rows into JSON documents. The site-delete methods share REFERRED_CONFIGS and
 * the referring criteria, so checking, listing and moving site references all select the same
 * SiteConfigSettings rows. Portal user criteria are always read for the current thread's helpdesk,
 * so those calls need that thread context to be set.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The service desk side of the bridge, over its tables.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
	@Override
	public Long getSiteIDForQueueID(Long queueId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0));
		// An unknown queue yields null instead of an exception.
		return dobj.isEmpty() ? null : dobj.getFirstRow("QueueDefinition").getLong("SITEID");
	}

	@Override
	public java.util.Hashtable getQueuesOfTech(Long techId) throws Exception
	{
		java.util.Hashtable<Long, String> queues = new java.util.Hashtable<>();
		// The membership rows give the queue ids, and each queue's name is then read with its own
		// query, one query per membership.
		DataObject members = DataAccessUtil.getInstance().get("QueueTechnician", new Criteria(Column.getColumn("QueueTechnician", "TECHNICIANID"), techId, 0));
		for (java.util.Iterator<com.adventnet.persistence.Row> rows = members.getRows("QueueTechnician"); rows.hasNext();) {
			Long queueId = rows.next().getLong("QUEUEID");
			DataObject queue = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0));
			// String.valueOf turns a missing name into the text "null" instead of a null value,
			// which Hashtable would reject.
			queues.put(queueId, String.valueOf(queue.getFirstValue("QueueDefinition", "QUEUENAME")));
		}
		return queues;
	}

	/** Projects are shown to holders of the ViewProjects role. */
	@Override
	public boolean isUserAllowedToViewProjectsTab() throws Exception
	{
		// The answer comes from the current user's roles as ServiceDeskUtil reports them.
		return ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects");
	}

	/** Requesters see solutions when the global setting (Solution, RequesterAccess) is true. */
	@Override
	public boolean canRequesterAccessSolution() throws Exception
	{
		// The constant comes first, so a missing setting counts as false; true in any case counts
		// as true.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterAccess", "Solution"));
	}

	@Override
	public org.json.JSONArray getWODataToIndex(java.util.ArrayList ids) throws Exception
	{
		return documents("WorkOrder", "WORKORDERID", ids);
	}

	@Override
	public org.json.JSONArray getConversationDataToIndex(java.util.ArrayList ids) throws Exception
	{
		// Conversations are RequestNotification rows keyed by NOTIFICATIONID; archived ones use
		// Arc_Notification with the same key.
		return documents("RequestNotification", "NOTIFICATIONID", ids);
	}

	@Override
	public org.json.JSONArray getArcConversationDataToIndex(java.util.ArrayList ids) throws Exception
	{
		return documents("Arc_Notification", "NOTIFICATIONID", ids);
	}

	/** One document a row: "id" and every other non-empty column, named in lower case. */
	private static org.json.JSONArray documents(String table, String idColumn, java.util.ArrayList ids) throws Exception
	{
		org.json.JSONArray documents = new org.json.JSONArray();
		// Comparison 8 with an array of ids selects the rows whose id is one of them; for example,
		// ids [5, 9] fetch rows 5 and 9 in one query.
		DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, idColumn), ids.toArray(), 8));
		for (java.util.Iterator<com.adventnet.persistence.Row> rows = dobj.getRows(table); rows.hasNext();) {
			com.adventnet.persistence.Row row = rows.next();
			// The id is stored as text under "id" and skipped in the column loop, so it appears
			// only once in the document.
			org.json.JSONObject document = new org.json.JSONObject().put("id", row.getString(idColumn));
			// Columns come from the table's metadata definition, so every defined column is
			// checked, not only those set on the row.
			for (String column : com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(table).getColumnNames()) {
				String value = row.getString(column);
				// Null and empty values are left out; for example, a row with SUBJECT "Printer"
				// and an empty DESCRIPTION gives {"id":"7","subject":"Printer"}.
				if (!column.equalsIgnoreCase(idColumn) && value != null && !value.isEmpty()) {
					// Column names are lower-cased with the default locale.
					document.put(column.toLowerCase(), value);
				}
			}
			documents.put(document);
		}
		return documents;
	}

	/** The setting MOBILEDEVICEMANAGERPLUS / IS_DC_MDMP_SAME. */
	@Override
	public boolean isDCMDMPSame() throws Exception
	{
		// An exact, case-sensitive match on true, unlike the requester-access check.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DC_MDMP_SAME", "MOBILEDEVICEMANAGERPLUS"));
	}

	/** Approvals go level by level: this program runs no workflow that sends several levels at once. */
	@Override
	public boolean isWorkFlowApproval(String entity, Long entityId)
	{
		return false;
	}

	/** This program keeps no Microsoft 365 subscriptions, so there is none to act on. */
	@Override
	public void msSubscriptionAction(String action)
	{
	}

	@Override
	public void updateDCMDMPSameParam() throws Exception
	{
		// This only ever sets true; nothing in this class sets it back.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME", "MOBILEDEVICEMANAGERPLUS", "true");
	}

	// ---------------------------------------------------------------- the uses of a site

	/** The configurations (CONFIGIDs) other sites refer to, under the names the site delete gives them. */
	private static final java.util.Map<String, Object[]> REFERRED_CONFIGS = java.util.Map.of("holidays", new Object[] {2}, "tech_group_sla", new Object[] {4, 6, 7});

	/** The settings rows of other sites that refer to the site for the configurations (any when null). */
	private static Criteria referring(Long siteId, Object[] configIds)
	{
		// Three conditions: the row points at the site, it belongs to another site (comparison 1
		// leaves out the site's own row), and its SETTINGDETAIL is SiteUtil's refer marker. For
		// example, for site 3 it matches the rows of sites 5 and 8 that refer to site 3.
		Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteId, 0)
			.and(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, 1))
			.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), com.adventnet.servicedesk.setup.util.SiteUtil.REFER_STRING_CONSTANT, 0));
		// A null configIds drops the CONFIGID condition, so a reference to any configuration
		// matches.
		return configIds == null ? criteria : criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configIds, 8));
	}

	@Override
	public void fetchSiteReferringConfigsSiteForValidation(org.json.JSONObject input, java.util.HashMap<String, Object> criteria, String siteId) throws Exception
	{
		// Each input key is one configuration entry, and SiteUtil reads that entry's object for
		// site ids and names.
		for (String key : input.keySet()) {
			java.util.HashSet<Long> ids = new java.util.HashSet<>();
			java.util.HashSet<String> names = new java.util.HashSet<>();
			com.adventnet.servicedesk.setup.util.SiteUtil.getInstance().updateNameAndIDFromSiteObject(ids, names, input.getJSONObject(key));
			// Empty sets are not stored, so the map holds only keys with something to validate.
			// The siteId in the key keeps the entries of different sites apart, for example
			// ID_holidays_12.
			if (!ids.isEmpty()) {
				criteria.put("ID_" + key + "_" + siteId, ids);
			}
			if (!names.isEmpty()) {
				criteria.put("NAME_" + key + "_" + siteId, names);
			}
		}
	}

	/** The input's "site" ({id} or {name}) and "department" ({id}). */
	@Override
	@SuppressWarnings("unchecked")
	public void validatePortalUserCriteria(org.json.JSONObject input, java.util.HashMap<String, Object> criteria) throws Exception
	{
		// Loops over a copy of the keys because empty entries are removed from the input during
		// the loop.
		for (String key : new java.util.ArrayList<>(input.keySet())) {
			org.json.JSONObject value = input.optJSONObject(key);
			// optJSONObject gives null for a missing or non-object value, so such keys are dropped
			// along with empty objects.
			if (value == null || value.isEmpty()) {
				input.remove(key);
			} else if ("department".equals(key)) {
				((java.util.HashSet<Long>) criteria.computeIfAbsent("DeptID_updatePortalUserCriteria", k -> new java.util.HashSet<Long>())).add(value.getLong("id"));
			} else if ("site".equals(key)) {
				java.util.HashSet<Long> ids = new java.util.HashSet<>();
				java.util.HashSet<String> names = new java.util.HashSet<>();
				com.adventnet.servicedesk.setup.util.SiteUtil.getInstance().updateNameAndIDFromSiteObject(ids, names, value);
				// Departments add to one shared set, but site ids and names replace any earlier
				// values under their keys.
				if (!ids.isEmpty()) {
					criteria.put("ID_updatePortalUserCriteria", ids);
				}
				if (!names.isEmpty()) {
					criteria.put("NAME_updatePortalUserCriteria", names);
				}
			}
		}
	}

	/** The current portal's user criteria. */
	private static DataObject portalUserCriteria() throws Exception
	{
		// Scoped by HELPDESKID to the helpdesk that MDHThreadLocal holds for the current thread.
		return DataAccessUtil.getInstance().get("PortalUserCriteria", new Criteria(Column.getColumn("PortalUserCriteria", "HELPDESKID"), com.calvodex.mdh.MDHThreadLocal.getHelpdesk(), 0));
	}

	private static boolean isInactiveDepartment(Long deptId) throws Exception
	{
		DataObject dept = DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
		// A department with no row counts as inactive, as does one flagged ISDELETED.
		// Boolean.TRUE.equals treats a null flag as active.
		return dept.isEmpty() || Boolean.TRUE.equals(dept.getFirstValue("DepartmentDefinition", "ISDELETED"));
	}

	@Override
	public org.json.JSONObject inActiveEntityUsedInPortalCriteria() throws Exception
	{
		// A site counts as inactive when it is missing from the active-site map, which is read
		// once for the whole loop.
		java.util.Map<Long, String> activeSites = ServiceDeskUtil.getInstance().getAllActiveSites();
		org.json.JSONArray sites = new org.json.JSONArray();
		org.json.JSONArray departments = new org.json.JSONArray();
		for (java.util.Iterator<com.adventnet.persistence.Row> rows = portalUserCriteria().getRows("PortalUserCriteria"); rows.hasNext();) {
			com.adventnet.persistence.Row row = rows.next();
			// Rows without a site or department are skipped. An id is added once for each row that
			// names it, so the arrays can hold repeats.
			if (row.getLong("SITEID") != null && !activeSites.containsKey(row.getLong("SITEID"))) {
				sites.put(row.getLong("SITEID"));
			}
			if (row.getLong("DEPTID") != null && isInactiveDepartment(row.getLong("DEPTID"))) {
				departments.put(row.getLong("DEPTID"));
			}
		}
		org.json.JSONObject inactive = new org.json.JSONObject();
		// putOpt with null leaves the key out, so when nothing is inactive the result is an empty
		// object rather than empty arrays.
		return inactive.putOpt("sites", sites.isEmpty() ? null : sites).putOpt("departments", departments.isEmpty() ? null : departments);
	}

	@Override
	public void updatePortalUserCriteria(org.json.JSONObject input) throws Exception
	{
		org.json.JSONObject site = input.optJSONObject("site");
		// The site is taken by id when a non-zero id is given, otherwise it is looked up by name.
		// optLong returns 0 for a missing id, so an id of 0 always falls back to the name.
		Long siteId = site == null ? null : site.optLong("id") != 0 ? Long.valueOf(site.optLong("id")) : ServiceDeskUtil.getInstance().getSiteId(site.optString("name"));
		org.json.JSONObject department = input.optJSONObject("department");
		java.util.Map<Long, String> activeSites = ServiceDeskUtil.getInstance().getAllActiveSites();
		DataObject criteria = portalUserCriteria();
		for (java.util.Iterator<com.adventnet.persistence.Row> rows = criteria.getRows("PortalUserCriteria"); rows.hasNext();) {
			com.adventnet.persistence.Row row = rows.next();
			// Only rows whose current site is inactive are repointed; a row with an active site
			// keeps it.
			if (siteId != null && row.getLong("SITEID") != null && !activeSites.containsKey(row.getLong("SITEID"))) {
				row.set("SITEID", siteId);
				// The changed row is marked in the DataObject; the single update after the loop
				// stores it.
				criteria.updateRow(row);
			}
			if (department != null && row.getLong("DEPTID") != null && isInactiveDepartment(row.getLong("DEPTID"))) {
				// org.json's getLong throws when the department object has no id.
				row.set("DEPTID", department.getLong("id"));
				criteria.updateRow(row);
			}
		}
		// One call writes every marked row.
		DataAccessUtil.getInstance().update(criteria);
	}

	@Override
	public Boolean siteUsedInPortalCriteria(Long siteId) throws Exception
	{
		// Filters the portal rows already read, in memory, instead of querying again. getRow
		// returns null when no row names the site.
		return Boolean.valueOf(portalUserCriteria().getRow("PortalUserCriteria", new Criteria(Column.getColumn("PortalUserCriteria", "SITEID"), siteId, 0)) != null);
	}

	private static boolean hasSiteRows(String table, Long siteId) throws Exception
	{
		// Any row of the table with the site's SITEID counts; the same check serves both templates
		// and PM tasks.
		return !DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "SITEID"), siteId, 0)).isEmpty();
	}

	@Override
	public boolean isRequestTemplateAssociated(Long siteId) throws Exception
	{
		return hasSiteRows("RequestTemplate", siteId);
	}

	@Override
	public boolean isPMTaskAssociated(Long siteId) throws Exception
	{
		return hasSiteRows("PMTask", siteId);
	}

	/** Under each configuration name, the active sites of the current portal that refer to it: [{id, name}]. */
	@Override
	public org.json.JSONObject siteReferringEntities(Long siteId) throws Exception
	{
		org.json.JSONObject referring = new org.json.JSONObject();
		// A row with a null HELPDESKID, or a thread with no helpdesk, matches every helpdesk.
		Long helpdeskId = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
		java.util.Map<Long, String> activeSites = ServiceDeskUtil.getInstance().getAllActiveSites();
		for (java.util.Map.Entry<String, Object[]> config : REFERRED_CONFIGS.entrySet()) {
			java.util.Set<Long> siteIds = new java.util.LinkedHashSet<>();
			// referring leaves out the site's own row, so only other sites are collected.
			DataAccessUtil.getInstance().get("SiteConfigSettings", referring(siteId, config.getValue())).getRows("SiteConfigSettings").forEachRemaining(row -> {
				Object helpdesk = row.get("HELPDESKID");
				// Sites that are no longer active are skipped. The LinkedHashSet keeps first-seen
				// order and removes a site found through several CONFIGIDs.
				if (activeSites.containsKey(row.getLong("SITEID")) && (helpdesk == null || helpdeskId == null || helpdesk.equals(helpdeskId))) {
					siteIds.add(row.getLong("SITEID"));
				}
			});
			org.json.JSONArray sites = new org.json.JSONArray();
			// Each entry pairs the id with its name from the active-site map, for example
			// {"id":5,"name":"North"}.
			siteIds.forEach(id -> sites.put(new org.json.JSONObject().put("id", id).put("name", activeSites.get(id))));
			if (!sites.isEmpty()) {
				referring.put(config.getKey(), sites);
			}
		}
		// The name is added only when something refers to the site, so an empty object means no
		// other site refers to it. For example:
		// {"holidays":[{"id":5,"name":"North"}],"name":"South"}.
		return referring.isEmpty() ? referring : referring.put("name", ServiceDeskUtil.getInstance().getSiteName(siteId));
	}

	@Override
	public void moveEntityToAnotherSite(String key, Long fromSiteId, Long toSiteId) throws Exception
	{
		com.adventnet.ds.query.UpdateQuery query;
		// Template and PM task moves change SITEID on every row of the old site.
		if ("move_template_to".equals(key) || "move_pm_task_to".equals(key)) {
			String table = "move_template_to".equals(key) ? "RequestTemplate" : "PMTask";
			query = new com.adventnet.ds.query.UpdateQueryImpl(table);
			query.setUpdateColumn("SITEID", toSiteId);
			query.setCriteria(new Criteria(Column.getColumn(table, "SITEID"), fromSiteId, 0));
		} else if ("refer_referring_holidays_from".equals(key) || "refer_referring_tech_group_sla_from".equals(key)) {
			query = new com.adventnet.ds.query.UpdateQueryImpl("SiteConfigSettings");
			query.setUpdateColumn("REFER_TO_SITE_ID", toSiteId);
			query.setCriteria(referring(fromSiteId, REFERRED_CONFIGS.get(key.contains("holidays") ? "holidays" : "tech_group_sla")));
		} else {
			// Any other key is rejected before a query runs.
			throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");
		}
		// One bulk update; the rows are not read first.
		DataAccessUtil.getInstance().update(query);
	}

	@Override
	public Boolean isConfigurationReferenced(Long siteId) throws Exception
	{
		// Any configuration counts, because the null configIds drops the CONFIGID condition.
		return Boolean.valueOf(!DataAccessUtil.getInstance().get("SiteConfigSettings", referring(siteId, null)).isEmpty());
	}

	/** Under each configuration name, the sites whose own configuration (CONFIGID 2 holidays, 4 groups) the DataObject holds. */
	@Override
	public org.json.JSONObject getValidSiteForConfigEntity(DataObject siteDO) throws Exception
	{
		org.json.JSONObject valid = new org.json.JSONObject();
		for (String config : REFERRED_CONFIGS.keySet()) {
			java.util.List<Object> siteIds = new java.util.ArrayList<>();
			// holidays selects CONFIGID 2 and every other name selects 4. The rows come from the
			// given DataObject, not from the database.
			siteDO.getRows("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), "holidays".equals(config) ? 2 : 4, 0))
				.forEachRemaining(row -> siteIds.add(row.get("SITEID")));
			// SDOrganization rows whose ORG_ID is one of the collected site ids are taken from the
			// same DataObject. SiteUtil's result for them is stored under the configuration name.
			valid.put(config, com.adventnet.servicedesk.setup.util.SiteUtil.getInstance().getValidSiteForAssociatedEntity(
				siteDO.getDataObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteIds.toArray(), 8))));
		}
		return valid;
	}
}
