/*
 * Runs as a scheduled task that undoes two asset changes made by scan. Assets that a scan moved
 * into the default site go back to the site recorded in their history. Assets whose
 * retain-user-site flag a scan turned from true to false get it set back to true. executeTask
 * switches the thread to the default helpdesk and portal, runs the site pass and then the flag
 * pass, and records Initiated, then Completed or Failed, in global config and the system log. Each
 * pass reads asset history in batches of up to 100, updates assets one at a time through the
 * update API as the system user, and repeats until a query returns nothing.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no instance state; every set that tracks progress is a local variable of a single run, so
 * nothing carries over from one run to the next.
 */
public class ScanBaseSiteMigrationTask implements Task{

	private static final Logger LOGGER = Logger.getLogger(ScanBaseSiteMigrationTask.class.getName());

	/**
	 * Global config key for the run status, written once before the work and again in the finally
	 * block, so a run that throws ends as Failed rather than staying Initiated.
	 */
	private static final String STATUS_PARAM = "ScanBaseSiteMigrationStatus";

	/**
	 * Upper bound on history rows fetched per query; both passes query again after each batch, so
	 * this value trades round trips against memory use.
	 */
	private static final int BATCH_SIZE = 100;

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		LOGGER.log(Level.INFO, "Executing ScanBaseSiteMigrationTask task in thread : {0}", new Object[] {Thread.currentThread().getName()});

		long timer = System.currentTimeMillis();
		
		// The caller's helpdesk and portal are captured here so the finally block can put them
		// back after the work switches to the default helpdesk.
		Long oldHelpdesk = MDHThreadLocal.getHelpdesk();
		String oldPortal = APIContext.getCurrentPortal();
		Long defaultHelpdesk = MDHSettings.getInstance().getDefaultHelpdeskId();
		String status = "Initiated";
		String desc = "";
		try {
			ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "ScanBaseSiteMigrationTask", "ScanBaseSiteMigrationTask schedule is initiated", null, 2, 2);
			// Marks the run as Initiated before any work starts; if this write throws, the catch
			// below still ends the run as Failed.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(STATUS_PARAM, "SCAN", status, desc, defaultHelpdesk);
			
			// Sets both the thread-local helpdesk and the API portal to the default helpdesk's id
			// before any query or update runs.
			MDHThreadLocal.setHelpdeskId(defaultHelpdesk);
			APIContext.storeCurrentPortal(defaultHelpdesk.toString());

			// The site pass runs before the flag pass, and an exception from the first means the
			// second is never attempted; updateAsset catches its own errors, so only errors raised
			// outside it reach the catch.
			moveAssetsFromBaseSiteToPreviousSite();
			restoreRetainUserSite();
			status = "Completed";
		}
		catch (Exception e)
		{
			status = "Failed";
			// The exception message becomes the status description stored in global config and the
			// system log.
			desc = e.getMessage();
			LOGGER.log(Level.SEVERE, "Exception in ScanBaseSiteMigrationTask", e);
		}
		finally {
			MDHThreadLocal.setHelpdeskId(oldHelpdesk);
			APIContext.storeCurrentPortal(oldPortal);
			// Status writing has its own try, so a failure here is only logged and does not stop
			// the timing log below.
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "ScanBaseSiteMigrationTask", "ScanBaseSiteMigrationTask schedule is "+status, desc, 2, 2);
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(STATUS_PARAM, "SCAN", status, desc, defaultHelpdesk);
			}
			catch(Exception e) 
			{
				LOGGER.log(Level.INFO,"Error while updating in globalconfig for ScanBaseSiteMigrationTask", e);
			}
		}
		LOGGER.log(Level.INFO, "Executing ScanBaseSiteMigrationTask : Time Taken : {0}", new Object[] {(System.currentTimeMillis() - timer)});
	}

	private void moveAssetsFromBaseSiteToPreviousSite() throws Exception
	{
		//Move assets from Base Site to their Previous Site if the change is done by scan and if a site other than My ORG Inc and Base Site exist
		LOGGER.log(Level.INFO, "Inside moveAssetsFromBaseSiteToPreviousSite");
		// Only the existence of one such organization matters, so the range with a sort on ORG_ID
		// limits the result to the first matching row.
		SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("SDOrganization"));
		siteQuery.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		siteQuery.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"),new String[]{"My Org Inc", "Base Site"}, 9));
		DataAccessUtil.setRangeWithSort(siteQuery, new Range(0, 1), new SortColumn[]{new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"),true)});
		DataObject siteDO = DataAccessUtil.getInstance().get(siteQuery);
		// The pass goes ahead only when the result holds an SDOrganization row.
		if (siteDO != null && siteDO.containsTable("SDOrganization")) 
		{
			Long baseSiteId = getDefaultSiteId();
			if(baseSiteId == null)
			{
				LOGGER.log(Level.INFO, "Base Site not found, skipping moveAssetsFromBaseSiteToPreviousSite");
				return;
			}
			// skippedAssetIds holds assets not to retry: an unusable previous site, a failed
			// update, or an asset that came back in the Base Site after a successful update.
			// validSiteIds caches previous sites already confirmed, so each site is looked up in
			// SiteDefinition once. movedAssetIds marks assets updated in this run.
			Set<Long> skippedAssetIds = new HashSet<>();
			Set<Long> validSiteIds = new HashSet<>();
			Set<Long> movedAssetIds = new HashSet<>();
			long assetsMoved = 0;
			// Each round fetches the next batch of up to 100 assets. The loop ends only when a
			// round returns none, and that relies on the query leaving out skipped assets. Every
			// returned asset is either skipped or moved, and a moved asset that shows up again is
			// skipped, so each asset appears at most twice.
			while(true)
			{
				Map<Long, String> resourceIdVsPrevValue = getScanAffectedAssets(baseSiteId, skippedAssetIds);
				if(resourceIdVsPrevValue.isEmpty())
				{
					break;
				}
				for(Map.Entry<Long, String> entry : resourceIdVsPrevValue.entrySet())
				{
					Long resourceId = entry.getKey();
					//If the asset is still in Base Site after the update, the update was unsuccessful
					if(movedAssetIds.contains(resourceId))
					{
						LOGGER.log(Level.INFO, "Asset {0} is still in Base Site after the update, skipping", resourceId);
						skippedAssetIds.add(resourceId);
						continue;
					}
					// Example: the entry 501 -> " 7 " trims and parses to 7. If site 7 exists and
					// is not deleted, 7 is returned; otherwise the asset is skipped and never
					// fetched again.
					Long previousSiteId = getValidPreviousSiteId(resourceId, entry.getValue(), validSiteIds);
					if(previousSiteId == null)
					{
						//Previous site might be deleted or the previous site value might be invalid
						skippedAssetIds.add(resourceId);
						continue;
					}
					// The request body carries only the site id and a history description, for
					// example {"site":{"id":7},"history_description":...}.
					JSONObject input = new JSONObject();
					JSONObject site = new JSONObject()
							.put("id", previousSiteId);
					input.put("site", site);
					input.put("history_description", "Site is restored to the previous site, as it was changed to the Base Site by scan.");
					// A successful call only records the asset as moved. Whether it really left
					// the Base Site shows up when it does or does not reappear in a later batch.
					if(updateAsset(resourceId, input))
					{
						movedAssetIds.add(resourceId);
						assetsMoved++;
					}
					else
					{
						skippedAssetIds.add(resourceId);
					}
				}
			}
			LOGGER.log(Level.INFO, "Completed moveAssetsFromBaseSiteToPreviousSite. Total assets moved: {0}, skipped: {1}", new Object[]{assetsMoved, skippedAssetIds.size()});
		}
		else
		{
			LOGGER.log(Level.INFO, "No site other than My Org Inc and Base Site exists, skipping moveAssetsFromBaseSiteToPreviousSite");
		}
	}

	private void restoreRetainUserSite() throws Exception
	{
		//Restore retain user site value as true if this value is turned off by scan
		LOGGER.log(Level.INFO, "Inside restoreRetainUserSite");
		// Same bookkeeping as the site pass: skipped assets are never retried, and
		// restoredAssetIds marks assets already updated in this run.
		Set<Long> skippedAssetIds = new HashSet<>();
		Set<Long> restoredAssetIds = new HashSet<>();
		long assetsRestored = 0;
		// Same loop as the site pass. Termination depends on skipped assets being left out of the
		// next query, and an asset returned again after a successful restore is skipped on its
		// second appearance.
		while(true)
		{
			List<Long> updateAssetIds = getAssetsWithRetainUserSiteTurnedOffByScan(skippedAssetIds);
			if(updateAssetIds.isEmpty())
			{
				break;
			}
			for(Long resourceId : updateAssetIds)
			{
				//If the asset still has retain_user_site as false after the update, the update was unsuccessful
				if(restoredAssetIds.contains(resourceId))
				{
					LOGGER.log(Level.INFO, "Asset {0} still has retain_user_site false after the update, skipping", resourceId);
					skippedAssetIds.add(resourceId);
					continue;
				}
				JSONObject input = new JSONObject();
				input.put("retain_user_site", true);
				input.put("history_description", "Retain user site as asset site option is restored, as it was changed by scan.");
				if(updateAsset(resourceId, input))
				{
					restoredAssetIds.add(resourceId);
					assetsRestored++;
				}
				else
				{
					skippedAssetIds.add(resourceId);
				}
			}
		}
		LOGGER.log(Level.INFO, "Completed restoreRetainUserSite. Total assets updated: {0}, skipped: {1}", new Object[]{assetsRestored, skippedAssetIds.size()});
	}

	/**
	 * Sends the partial update through the asset update API as the system user, passing the
	 * boolean flags through unchanged. Returns true only when isAPICallSuccessfull accepts the
	 * response. An unsuccessful response or any exception is logged and becomes false, so one bad
	 * asset never aborts a pass.
	 */
	private boolean updateAsset(Long resourceId, JSONObject input)
	{
		try
		{
			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("asset_asset", resourceId, null, input,
					ServiceDeskUtil.getInstance().getSystemUser(), true, true, true, false, null, false, false);
			if(SDPAPIUtil.isAPICallSuccessfull(apiRequest))
			{
				return true;
			}
			LOGGER.log(Level.INFO, "Update API failed for asset {0}, input : {1}", new Object[]{resourceId, input});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while updating asset {0}", new Object[]{resourceId});
			LOGGER.log(Level.SEVERE, "Exception trace", e);
		}
		return false;
	}

	/**
	 * Turns the stored history text into a site id and confirms that the site exists and is not
	 * marked deleted. A null prevValue becomes the text "null" through String.valueOf, fails
	 * parsing and is skipped like any other non-numeric value. Only confirmed ids go into
	 * validSiteIds, so a missing site is queried again each time another asset names it.
	 */
	private Long getValidPreviousSiteId(Long resourceId, String prevValue, Set<Long> validSiteIds) throws Exception
	{
		Long previousSiteId = null;
		try
		{
			previousSiteId = Long.valueOf(String.valueOf(prevValue).trim());
		}
		catch (NumberFormatException nfe)
		{
			LOGGER.log(Level.INFO, "Invalid previous site value {0} for asset {1}, skipping", new Object[]{prevValue, resourceId});
			return null;
		}
		if (validSiteIds.contains(previousSiteId))
		{
			return previousSiteId;
		}
		Criteria siteCri = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), previousSiteId, 0).and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0));
		DataObject previousSiteDO = DataAccessUtil.getInstance().get("SiteDefinition", siteCri);
		if(previousSiteDO != null && previousSiteDO.containsTable("SiteDefinition"))
		{
			validSiteIds.add(previousSiteId);
			return previousSiteId;
		}
		LOGGER.log(Level.INFO, "Previous site {0} of asset {1} is deleted or not available, skipping", new Object[]{previousSiteId, resourceId});
		return null;
	}

	/**
	 * Returns the SITEID of a SiteDefinition row flagged ISDEFAULTSITE, or null when there is
	 * none; the caller treats this id as the Base Site. If several rows carry the flag, the result
	 * is whichever row the DataObject gives first.
	 */
	private Long getDefaultSiteId() throws Exception
	{
		SelectQuery sq2 = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sq2.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		Criteria cri = new Criteria(Column.getColumn("SiteDefinition", "ISDEFAULTSITE"), true, 0);
		sq2.setCriteria(cri);

		DataObject dobj = DataAccessUtil.getInstance().get(sq2);
		Row row=null;
		if(dobj !=null)
		{
			row = dobj.getRow("SiteDefinition");
		}
		return row != null ? row.getLong("SITEID") : null;
	}

	/**
	 * Builds a two-level query. The inner query groups the site-column diffs of assets now in
	 * baseSiteId by resource and takes the highest DIFFID, which is the latest site change of
	 * each. The outer query keeps that diff only when its source is named SCAN, its new value is
	 * the base site id and its previous value is neither that id nor null. Example: base site 3,
	 * and asset 501 has diffs 10 (site 2 to 7) and 25 (site 7 to 3, by scan); the result is 501 ->
	 * "7".
	 */
	private Map<Long, String> getScanAffectedAssets(Long baseSiteId, Set<Long> skippedAssetIds) throws Exception
	{
		SelectQuery sq1 = new SelectQueryImpl(Table.getTable("Resources"));
		sq1.addJoin(new Join("Resources", "AssetHistoryGroup", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2));
		sq1.addJoin(new Join("AssetHistoryGroup", "AssetHistoryDiff", new String[]{"HISTORYID"},new String[]{"GROUP_ID"}, 2));
		//Select the latest diff of site column, for assets currently in the Base Site
		Criteria cri = new Criteria(Column.getColumn("Resources", "SITEID"), baseSiteId, 0);
		cri = cri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_NAME"), "Resources", 0, false));
		cri = cri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_COLUMN_NAME"), "SITEID", 0, false));
		// Skipped assets are left out of the grouping so they stop coming back. The criterion is
		// added only when the set has members.
		if(!skippedAssetIds.isEmpty())
		{
			cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), skippedAssetIds.toArray(), 9));
		}
		sq1.setCriteria(cri);
		sq1.addSelectColumn(Column.getColumn("AssetHistoryDiff", "DIFFID").maximum());
		sq1.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
		DerivedColumn derivedColumn = new DerivedColumn("DIFFID", sq1);

		//Keep only those latest diffs where scan moved the asset to the Base Site from another site
		SelectQuery sq2 = new SelectQueryImpl(Table.getTable("AssetHistoryDiff"));
		sq2.addJoin(new Join("AssetHistoryDiff", "AssetHistoryGroup", new String[]{"GROUP_ID"}, new String[]{"HISTORYID"}, 2));
		sq2.addJoin(new Join("AssetHistoryGroup", "OperationSource",  new String[]{"SOURCE"}, new String[]{"SOURCEID"},2));
		sq2.addSelectColumn(Column.getColumn("AssetHistoryDiff", "DIFFID"));
		sq2.addSelectColumn(Column.getColumn("AssetHistoryDiff", "GROUP_ID"));
		sq2.addSelectColumn(Column.getColumn("AssetHistoryDiff", "PREV_VALUE"));
		sq2.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
		sq2.addSelectColumn(Column.getColumn("AssetHistoryGroup", "RESOURCEID"));
		Criteria latestScanSiteMovedCri = new Criteria(Column.getColumn("AssetHistoryDiff", "DIFFID"), derivedColumn, 8);
		latestScanSiteMovedCri = latestScanSiteMovedCri.and(new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", 0));
		latestScanSiteMovedCri = latestScanSiteMovedCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "CURRENT_VALUE"), String.valueOf(baseSiteId), 0));
		latestScanSiteMovedCri = latestScanSiteMovedCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "PREV_VALUE"), String.valueOf(baseSiteId), 1));
		latestScanSiteMovedCri = latestScanSiteMovedCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "PREV_VALUE"), null, 1));
		sq2.setCriteria(latestScanSiteMovedCri);
		// Sorted by RESOURCEID and capped at BATCH_SIZE, so each call returns the lowest-numbered
		// assets still waiting.
		DataAccessUtil.setRangeWithSort(sq2, new Range(0, BATCH_SIZE), new SortColumn[]{new SortColumn(Column.getColumn("AssetHistoryGroup", "RESOURCEID"),true)});
		// A LinkedHashMap keeps that resource order for the caller's loop.
		Map<Long, String> resourceIdVsPrevValueMap = new LinkedHashMap<>();
		DataObject dataObject = DataAccessUtil.getInstance().get(sq2);
		if (dataObject != null && dataObject.containsTable("AssetHistoryDiff"))
		{
			// Diff rows carry only GROUP_ID, so the group rows are indexed by HISTORYID first to
			// map each diff back to its RESOURCEID.
			Map<Long, Long> groupIdVsResourceIdMap = new HashMap<>();
			Iterator<Row> groups = dataObject.getRows("AssetHistoryGroup");
			while(groups.hasNext())
			{
				Row row = groups.next();
				groupIdVsResourceIdMap.put(row.getLong("HISTORYID"), row.getLong("RESOURCEID"));
			}
			Iterator<Row> diffs = dataObject.getRows("AssetHistoryDiff");
			while(diffs.hasNext())
			{
				Row row = diffs.next();
				Long resourceId = groupIdVsResourceIdMap.get(row.getLong("GROUP_ID"));
				resourceIdVsPrevValueMap.put(resourceId, row.getString("PREV_VALUE"));
			}
		}
		return resourceIdVsPrevValueMap;
	}

	/**
	 * Same two-level query as getScanAffectedAssets, applied to the RETAINUSERSITE column. The
	 * inner query finds the latest such diff for assets whose flag is now false. The outer query
	 * keeps that diff only when a source named SCAN changed the value from "true" to "false".
	 * Returns up to BATCH_SIZE resource ids in ascending order, so an asset whose latest change
	 * came from another source is not returned.
	 */
	private List<Long> getAssetsWithRetainUserSiteTurnedOffByScan(Set<Long> skippedAssetIds) throws Exception
	{
		SelectQuery sq1 = new SelectQueryImpl(Table.getTable("Resources"));
		sq1.addJoin(new Join("Resources", "AssetHistoryGroup", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2));
		sq1.addJoin(new Join("AssetHistoryGroup", "AssetHistoryDiff", new String[]{"HISTORYID"},new String[]{"GROUP_ID"}, 2));
		//Select the latest diff of retain_user_site column, for assets that currently have it turned off
		Criteria cri = new Criteria(Column.getColumn("Resources", "RETAINUSERSITE"), false, 0);
		cri = cri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_NAME"), "Resources", 0, false));
		cri = cri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "TABLE_COLUMN_NAME"), "RETAINUSERSITE", 0, false));
		if(!skippedAssetIds.isEmpty())
		{
			cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), skippedAssetIds.toArray(), 9));
		}
		sq1.setCriteria(cri);
		sq1.addSelectColumn(Column.getColumn("AssetHistoryDiff", "DIFFID").maximum());
		sq1.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
		DerivedColumn derivedColumn = new DerivedColumn("DIFFID", sq1);

		SelectQuery sq2 = new SelectQueryImpl(Table.getTable("AssetHistoryDiff"));
		sq2.addJoin(new Join("AssetHistoryDiff", "AssetHistoryGroup", new String[]{"GROUP_ID"}, new String[]{"HISTORYID"}, 2));
		sq2.addJoin(new Join("AssetHistoryGroup", "OperationSource",  new String[]{"SOURCE"}, new String[]{"SOURCEID"},2));
		sq2.addSelectColumn(Column.getColumn("AssetHistoryDiff", "DIFFID"));
		sq2.addSelectColumn(Column.getColumn("AssetHistoryDiff", "GROUP_ID"));
		sq2.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
		sq2.addSelectColumn(Column.getColumn("AssetHistoryGroup", "RESOURCEID"));
		Criteria latestScanSiteChangeCri = new Criteria(Column.getColumn("AssetHistoryDiff", "DIFFID"), derivedColumn, 8);
		latestScanSiteChangeCri = latestScanSiteChangeCri.and(new Criteria(Column.getColumn("OperationSource", "NAME"), "SCAN", 0));
		latestScanSiteChangeCri = latestScanSiteChangeCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "PREV_VALUE"), "true", 0, false));
		latestScanSiteChangeCri = latestScanSiteChangeCri.and(new Criteria(Column.getColumn("AssetHistoryDiff", "CURRENT_VALUE"), "false", 0, false));
		sq2.setCriteria(latestScanSiteChangeCri);
		DataAccessUtil.setRangeWithSort(sq2, new Range(0, BATCH_SIZE), new SortColumn[]{new SortColumn(Column.getColumn("AssetHistoryGroup", "RESOURCEID"),true)});
		List<Long> resourceIds = new ArrayList<>();
		DataObject dataObject = DataAccessUtil.getInstance().get(sq2);
		if (dataObject != null && dataObject.containsTable("AssetHistoryGroup"))
		{
			// Resource ids are read from the group rows; once the criteria have matched, the diff
			// rows are not needed.
			Iterator<Row> groups = dataObject.getRows("AssetHistoryGroup");
			while(groups.hasNext())
			{
				Row row = groups.next();
				resourceIds.add(row.getLong("RESOURCEID"));
			}
		}
		return resourceIds;
	}

	/**
	 * Does nothing, so a call here does not interrupt a run that is in progress.
	 */
	public void stopTask() throws TaskExecutionException {

	}
}
