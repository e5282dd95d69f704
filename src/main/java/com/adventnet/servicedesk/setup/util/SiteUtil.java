package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteUtil 
{
    
	private static Logger logger = Logger.getLogger(SiteUtil.class.getName());
	/**
	 * Obtained once in the constructor and used for the deletes and updates in
	 * skipQueryInterceptorAndPerformOperation, markSiteAsDeleted and deleteEntityContactInfo, and
	 * for adding UserSiteMapping rows.
	 */
	private ResourcesUtil persistenceRemote = null;

    /**
     * SETTINGDETAIL values this class writes: custom rows always carry the site's own id in
     * REFER_TO_SITE_ID, while refer rows carry the site they point at, which falls back to the
     * default site when none is given (see getReferenceSiteId).
     */
    public static final String REFER_STRING_CONSTANT = "refer";
	public static final String COPY_STRING_CONSTANT = "copy";
	public static final String CUSTOM_STRING_CONSTANT = "custom";
	/**
	 * Names of the per-configuration objects in site settings JSON; SETTINGSMAP and
	 * getConfigIdForName tie technicians, holidays, departments, groups and sla each to its
	 * CONFIGID.
	 */
	public static final String TECHNICIANS = "technicians";
    public static final String OPERATIONAL_HOURS = "operational_hours";
    public static final String HOLIDAYS = "holidays";
    public static final String DEPARTMENTS = "departments";
    public static final String GROUPS = "groups";
    public static final String SLA = "sla";
	/**
	 * Key of the mode string inside each configuration object; read by getReferenceSiteId and the
	 * edit builder, written by constructConfigurationModeJSON.
	 */
	public static final String MODE_KEY = "mode";
	/**
	 * CONFIGID to settings key: 2 holidays, 3 departments, 4 groups, 6 sla, 7 technicians. The add
	 * and edit builders iterate this map, so these five ids are the configurations they write;
	 * being a HashMap, its iteration order is not fixed.
	 */
	public static final HashMap<Integer, String> SETTINGSMAP;
	public static final String SETTINGS_CONSTANT = "settings";
	public static final String SITE_ENTITY_CONSTANTS = "site";
	/**
	 * Maps an API entity name to the site module string that getUserSites takes, e.g. printer to
	 * Assets; filled once in the static block and public, so any caller can read or add entries.
	 */
	public static Map<String, String> entityVsSiteModule = new HashMap<String, String>();
	public static final long NOT_ASSOCIATED_TO_ANY_SITE_ZERO_CONSTANT = 0;
	public static final long NOT_ASSOCIATED_TO_ANY_SITE_NEGATIVE_ONE_CONSTANT = -1;


	static {
		// Filled in a local map and assigned once, so the final field is set in a single step at
		// class load.
		HashMap<Integer, String> tempMap = new HashMap<Integer, String>();
		tempMap.put(2, HOLIDAYS);
		tempMap.put(7, TECHNICIANS);
		tempMap.put(4, GROUPS);
		tempMap.put(3, DEPARTMENTS);
		tempMap.put(6, SLA);
		SETTINGSMAP = tempMap;
		
		// Request-side entities, including drafts, projects, notes and worklog timers, share the
		// SDP_REQUEST module; the asset types below share Assets.
		entityVsSiteModule.put("request", "SDP_REQUEST");
		entityVsSiteModule.put("requestsold", "SDP_REQUEST");
		entityVsSiteModule.put("draft", "SDP_REQUEST");
		entityVsSiteModule.put("sticky_note", "SDP_REQUEST");
		entityVsSiteModule.put("project", "SDP_REQUEST");
		entityVsSiteModule.put("project_template", "SDP_REQUEST");
		entityVsSiteModule.put("lifecycle", "SDP_REQUEST");
		entityVsSiteModule.put("worklog_timer", "SDP_REQUEST");
		entityVsSiteModule.put("request_note", "SDP_REQUEST");
		entityVsSiteModule.put("asset", "Assets");
		entityVsSiteModule.put("printer", "Assets");
		entityVsSiteModule.put("switch", "Assets");
		entityVsSiteModule.put("workstation", "Assets");
		entityVsSiteModule.put("router", "Assets");
	}

	/**
	 * volatile pairs with the double-checked lock in getInstance, so a thread that sees a non-null
	 * value also sees the finished constructor's persistenceRemote.
	 */
	private static volatile SiteUtil siteUtil = null;
	/**
	 * Builds the shared instance lazily; the second null check inside the class lock stops two
	 * threads that both passed the first check from creating two instances. If the constructor
	 * throws, the field stays null and the next call tries again.
	 */
	public static SiteUtil getInstance() throws Exception 
	{
		if (siteUtil == null) {
			synchronized (SiteUtil.class) {
				if(siteUtil == null)
				{
					siteUtil = new SiteUtil();
				}
			}
		}
		return siteUtil;
	}

	/**
	 * Protected, so instances come from getInstance, this package or subclasses; a failure from
	 * ResourcesUtil.getInstance propagates out of getInstance.
	 */
	protected SiteUtil() throws Exception
	{
		persistenceRemote = ResourcesUtil.getInstance();
	}
    
    /**
     * Method to add department
     * @param deptName
     */
    private Long addDept(String deptName, Long siteId) throws Exception{
    	logger.log(Level.INFO, "Entering addDept method with deptName: {0} and siteId: {1}", new Object[] {deptName, siteId});
    	Long deptId = null;
    	try{
    	     
    		// Resolves the department id through CSVAssetUtil's import lookup for the name within
    		// a site given by its name: the named site when siteId is set, otherwise the default
    		// site. updateUserSite calls this when the target site lacks a department of the same
    		// name; any failure is logged and rethrown, which stops that move.
    		deptId = CSVAssetUtil.getInstance().getDeptIdForImport(deptName, siteId != null ? ServiceDeskUtil.getInstance().getSiteName(siteId) : ServiceDeskUtil.getInstance().getDefaultSiteName());
        }
        catch(Exception e) {
        	logger.severe("Exception occurred while adding department. Name:"+deptName);
            e.printStackTrace();
            throw e;
        }
    	logger.log(Level.INFO, "Exiting addDept method with deptId: {0}", deptId);
    	return deptId;
    }
        
    /**
     * Reads DEPTID of a department by name within one site, with the name criterion built with its
     * case flag false; returns the first matching id, or null when no row matches. siteId arrives
     * as a String and goes straight into the SITEID criterion.
     */
    public Long getDepartmentID(String deptName, String siteId) throws Exception {
    	
    	SelectQueryImpl deptQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
    	deptQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
    	
    	Criteria deptSelCri = new Criteria(new Column("DepartmentDefinition", "DEPTNAME"), deptName, 0, false);
    	deptSelCri = deptSelCri.and(new Criteria(new Column("DepartmentDefinition", "SITEID"), siteId , 0));
    	deptQuery.setCriteria(deptSelCri);
    	
    	DataObject depDO = DataAccessUtil.getInstance().get(deptQuery);
    	if(depDO.containsTable("DepartmentDefinition")){
    		return new Long(depDO.getFirstValue("DepartmentDefinition", "DEPTID").toString());
    	}
    	return null;
    	
    }
   
    /**
     * Moves every license of a deleted site: for each license it gathers the license plus its
     * downgraded licenses, deallocates them all, then allocates them to the new site. A null
     * newSiteId is replaced with -2 before allocation, and the replacement stays for later
     * iterations. Example: license 10 with downgrades 11 and 12 is handled as the list [11, 12,
     * 10]. A null list from getSiteLicenses skips everything.
     */
    private void updateSiteChangeForLicenses(Long deletedSiteId, Long newSiteId) throws Exception
    {
        List<Long> licenses = CommonAssetUtil.getInstance().getSiteLicenses(deletedSiteId);
        if(licenses != null)
        {
            DataObject downgradeLicensesDO = CommonAssetUtil.getInstance().getDowngradeLicenses(licenses);
            for(Long licenseId : licenses)
            {
                List<Long> downgradeLicenses = extractDowngradeLicenses(downgradeLicensesDO, licenseId);
                downgradeLicenses.add(licenseId);
                CommonAssetUtil.getInstance().deAllocateLicenses(downgradeLicenses);
                newSiteId =  newSiteId == null ? -2 : newSiteId;
                CommonAssetUtil.getInstance().allocateLicenseToSite(downgradeLicenses, newSiteId, true);
            }
        }
            
    }
    
    /**
     * Filters, in memory, the DowngradeLicenses rows fetched once for all licenses by
     * BASELICENSEID, so no query runs per license. The result is a new ArrayList, which lets the
     * caller append the base license id.
     */
    private List<Long> extractDowngradeLicenses(DataObject downgradeLicensesDO, Long baseLicenseId) throws Exception
    {
        List downgradeLicenseIds = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), baseLicenseId, 0);
        Iterator it = downgradeLicensesDO.getRows("DowngradeLicenses", criteria);
        while(it.hasNext())
        {
            downgradeLicenseIds.add((Long)((Row)it.next()).get("DOWNGRADEDLICENSEID"));
        }
        return downgradeLicenseIds;
    }
    
    /**
     * Collects the non-deleted departments of the site and removes them with one bulk department
     * delete through the API; no call is made when the site has none. A failed call throws, so
     * callers see the failure (deleteChildEntity catches it).
     */
    public void deleteSiteDepartments(Long siteID) throws Exception {
        logger.log(Level.INFO, "Deleting the departments for site ID {0}", siteID);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        Criteria cr = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 0);
        cr = cr.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0));
        subQuery.setCriteria(cr);
        DataObject dObj = DataAccessUtil.getInstance().get(subQuery);
        ArrayList<Long> deptIds = new ArrayList<>();
        for (Iterator it = dObj.getRows("DepartmentDefinition"); it.hasNext();) {
        	Row row = (Row) it.next();
            if(row != null) {
            	deptIds.add(row.getLong("DEPTID"));
            }
        }
        if(!deptIds.isEmpty()) {
        	APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("department", deptIds.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getUserId(), false,  false, false, null, false);
        	if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
        		logger.log(Level.SEVERE, "Deletion/Marking as Inactive of the Departments during site edit failed for Site ID {0}", siteID);
        		throw new Exception("Error in API call while deleting the Departments.");
        	}
        }
        logger.log(Level.INFO, "Exiting the deleteSiteDepartments method");
    }
	
	/**
	 * Returns the smallest site id among the keys of getAllSite; Collections.min throws
	 * NoSuchElementException when the map is empty. Example: sites 1, 5 and 9 give 1.
	 */
	public Long getDefaultSiteId() throws Exception {
		logger.info("getDefaultSiteId() - Entering");
		Map sites = ServiceDeskUtil.getInstance().getAllSite();
		return (Long) Collections.min(sites.keySet());
	}
	
	/**
	 * The siteIds array, when given, replaces the single siteID criterion. SLAs are first marked
	 * ISDELETED in one update, then each is deleted with the thread's helpdesk and user cleared; a
	 * failed delete is only logged, so that SLA stays marked deleted and the loop goes on.
	 */
	public void deleteSLASites(Long siteID, String[] siteIds) throws Exception{
		logger.info("deleteSLASites() - Entering");
		Criteria sitecrt = null;
		if (siteID != null) {
			sitecrt = new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID,
					0);
		}

		if (siteIds != null) {
			sitecrt = new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteIds,
					8);
		}

		// getAllHelpdeskData reads across every helpdesk, not just the thread's, so the site's
		// SLAs in all portals are affected.
		DataObject sladob = MDHSettings.getInstance().getAllHelpdeskData("SLADefinition", sitecrt);
		sladob.set("SLADefinition", "ISDELETED", true);
		MDHSettings.getInstance().updateAllHelpdeskData(sladob);
		
		Iterator slaIter = sladob.getRows("SLADefinition");
		while (slaIter.hasNext()) {
			Row slaRow = (Row) slaIter.next();
			Long slaId = new Long(slaRow.get("SLAID").toString());
			try {
				skipQueryInterceptorAndDeleteData(new Criteria(Column.getColumn("SLADefinition", "SLAID"), new Long(slaId), 0));
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception occurred while making SLA ISDELETED true.", e);
			}
		}
		logger.info("deleteSLASites() - Exiting");
	}
	
	/**
	 * Deletes each support group of the site or sites, read across all helpdesks, through the
	 * support_group delete API one at a time. In an MDH setup the thread's helpdesk is set to the
	 * group's HELPDESKID so the call runs in the owning portal, and the saved helpdesk is put back
	 * after each group. Failures are logged and never stop the loop.
	 */
	public void deleteGroupSite(Long siteID, String[] siteIds) throws Exception{
		logger.info("deleteGroupSite() - Entering");
		Criteria sitecrt = null;
		if (siteID != null) {
			sitecrt = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID,
					0);
		}

		if (siteIds != null) {
			sitecrt = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteIds,
					8);
		}

		DataObject gpdob = MDHSettings.getInstance().getAllHelpdeskData("QueueDefinition", sitecrt);

		/* Removing group based on gpId */
		Iterator gpIter = gpdob.getRows("QueueDefinition");
		// Saved before the loop because each iteration may switch the helpdesk.
		Long oldHelpDeskId = MDHThreadLocal.getHelpdesk();
		while (gpIter.hasNext()) {
			Row gpRow = (Row) gpIter.next();
			Long gpId = new Long(gpRow.get("QUEUEID").toString());
			if (MDHSettings.getInstance().isMDHSetup()) {
				MDHThreadLocal.setHelpdeskId(gpRow.getLong("HELPDESKID"));
			}
			try {
				APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("support_group", gpId, null,
						MDHThreadLocal.getUserId(), false, false, false, null);
				if (!SDPAPIUtil.isAPICallSuccessfull(delRequest)) {
					logger.log(Level.SEVERE,
							"Deletion/Marking as Inactive of the Support Groups during site edit failed Group ID {0}",
							gpId);
				}
			} catch (Exception r) {
				r.printStackTrace();
				logger.severe("Exception occurred while deleting the Support Groups. Group ID:" + gpId);
			} finally {
				if (MDHSettings.getInstance().isMDHSetup()) {
					MDHThreadLocal.setHelpdeskId(oldHelpDeskId);
				}
			}
		}
		logger.info("deleteGroupSite() - Exiting");
	}
	
	/**
	 * Public entry to handleBRDeletion, which does nothing in asset builds.
	 */
	public void deleteBRforTheGivenSite(Long siteID) throws Exception{
		handleBRDeletion(siteID);
	}
	
	/**
	 * Reactivates a site that was marked deleted: it loads the site with a criterion on CONFIGID 3
	 * (departments in SETTINGSMAP) of its SiteConfigSettings rows, and when ISDELETED is true sets
	 * SETTINGDETAIL to refer and ISDELETED to false in the loaded DataObject and saves it. A null
	 * siteID, a site not found, or a site not marked deleted leaves everything unchanged.
	 */
	public void autoActivateSite(Long siteID) throws Exception{
		if(siteID != null){
			Criteria crt = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),siteID, 0);
			crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(3), 1));
			DataObject sitedaob = DataAccessUtil.getInstance().get(AdminSelectQueryUtil.getInstance().getSiteList(crt));
			if(sitedaob.containsTable("SiteDefinition")){
				Boolean siteisDeleted = (Boolean)sitedaob.getFirstValue("SiteDefinition", "ISDELETED");
				if(siteisDeleted){
					sitedaob.set("SiteConfigSettings", "SETTINGDETAIL", REFER_STRING_CONSTANT);
					sitedaob.set("SiteDefinition", "ISDELETED", false);
					ResourcesUtil.getInstance().update(sitedaob);
				}
			}
		}
	}
	
    /**
     * Loads sites through AdminSelectQueryUtil's site list query, limited by a criterion over the
     * given id array and to rows with ISDELETED false, sorted on the organisation NAME.
     */
    public DataObject getNotDeletedSites(String[] sites) throws Exception
    {
    	Criteria sitecrt = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites, 9);
    	sitecrt = sitecrt.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0));
		SelectQuery sq = AdminSelectQueryUtil.getInstance().getSiteList(sitecrt);
		SortColumn sc = new SortColumn(Column.getColumn("SDOrganization", "NAME"), true);
		sq.addSortColumn(sc);
		DataObject daob = DataAccessUtil.getInstance().get(sq);
		return daob;
    }
    
    /**
     * Returns SITEIDs from SiteConfigSettings rows of non-deleted sites for one configuration. The
     * unfiltered result per configID is cached under SITECONFIGSETTINGSCONFIG plus the id and
     * registered against SiteConfigSettings and SiteDefinition, so repeat calls only filter cached
     * rows in memory. A siteReference of -1 returns every cached row's site; any other value
     * narrows rows by SETTINGDETAIL against siteType and REFER_TO_SITE_ID against siteReference,
     * e.g. configID 2 with refer and 5 narrows the holiday rows by those two values.
     */
    public ArrayList getSitesForConfig (Integer configID, String siteType, Long siteReference) throws Exception
    {
        ArrayList sitesList = new ArrayList();
        DataObject siteConfSettingDO = (DataObject) CacheUtil.getFromCache("SITECONFIGSETTINGSCONFIG"+configID); 
        if(siteConfSettingDO == null)
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            // The join brings each site together with its settings rows in one query; only rows
            // for configID of non-deleted sites are kept.
            sq.addJoin(new Join("SiteDefinition","SiteConfigSettings", new String[] {"SITEID"}, new String[] {"SITEID"}, 1));
            sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
            sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
            
            Criteria crt = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0);
    		crt = crt.and(new Criteria (Column.getColumn("SiteConfigSettings","CONFIGID"), configID, 0));
            
    		sq.setCriteria(crt);
            siteConfSettingDO = DataAccessUtil.getInstance().get(sq);
            
            ArrayList tableNames = new ArrayList();
            tableNames.add("SiteConfigSettings");
            tableNames.add("SiteDefinition");
            CacheUtil.addToCache("SITECONFIGSETTINGSCONFIG"+configID, siteConfSettingDO, tableNames);
        }
        
        Criteria cri = null;
        Long showAllSites = -1L;
        // Long.equals is used, so a null siteReference does not take the show-all path and is put
        // into the filter as given.
        if(!showAllSites.equals(siteReference))
        {
            cri = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), siteType, 0);
            cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteReference, 0));
        }
        
        Iterator itr = siteConfSettingDO.getRows("SiteConfigSettings",cri);
        while(itr.hasNext())
        {
            Row r = (Row) itr.next();
            sitesList.add(r.get("SITEID"));
        }
        
        return sitesList;
    }

	/**
	 * Builds, once per cache lifetime, a JSON map from site id string to REFER_TO_SITE_ID for
	 * config 7 (technicians in SETTINGSMAP) rows whose SETTINGDETAIL is refer and that meet a
	 * REFER_TO_SITE_ID criterion against null. Example: a row with SITEID 3 and REFER_TO_SITE_ID 1
	 * adds "3": 1. The cache is checked again inside the class lock so concurrent callers that
	 * missed it build the map once; the result is cached against SiteConfigSettings.
	 */
	public JSONObject getSiteReferModel() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("SiteConfigSettings");
		JSONObject siteReferJSON = null;
		siteReferJSON = (JSONObject) CacheUtil.getFromCache("SITE_REFER_MODEL", tableNames, true);
		if (siteReferJSON == null) {
			synchronized (SiteUtil.class) {
				siteReferJSON = (JSONObject) CacheUtil.getFromCache("SITE_REFER_MODEL", tableNames, true);
				if (siteReferJSON == null) {

					SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
					siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
					siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
					siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
					siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"));
					siteSQL.addSelectColumn(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"));

					Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7,
							0);
					crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer",
							0));
					crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null,
							1));
					siteSQL.setCriteria(crit);

					DataObject siteDO = DataAccessUtil.getInstance().get(siteSQL);
					siteReferJSON = new JSONObject();
					Iterator siteIter = siteDO.getRows("SiteConfigSettings");
					Row siteRow = null;
					while (siteIter.hasNext()) {
						siteRow = (Row) siteIter.next();
						Long siteID = (Long) siteRow.get("SITEID");
						Long siteReference = (Long) siteRow.get("REFER_TO_SITE_ID");
						siteReferJSON.put(siteID.toString(), siteReference);
					}
					CacheUtil.addToCache("SITE_REFER_MODEL", siteReferJSON, tableNames);

				}
			}

		}
		return siteReferJSON;
	}
    
	/**
	 * @param userId 
	 * @param module site module, e.g. SDP_REQUEST or Assets
	 */
	public Map getUserSites(Long userId, String module) throws Exception {
		// Delegates to ServiceDeskUtil for the sites the user may use in the given module;
		// validateAndGetSiteIdForAPI reads the map as site id to site name.
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Map userSites = sdUtil.getUserSites(userId, module);
		return userSites;
	}

	/**
	 * Resolves a site from API input to an id the user may use, or null. An id, read with -1 as
	 * the absent default, wins over a name. An id equal to currentSiteId is accepted at once;
	 * technicians, and account managers under an MSP license, need it among getUserSites; other
	 * users need it to equal their requester site. A name is matched ignoring case the same way,
	 * then against the current site's name.
	 */
	public Long validateAndGetSiteIdForAPI(JSONObject siteJSON, Long currentSiteId, Long userId, String siteModule)
			throws Exception {
		long siteId = siteJSON.optLong("id", -1);
		String siteName = siteJSON.optString("name", null);
		Long siteIdToReturn = null;
		if (siteId != -1) {
			if (currentSiteId != null && currentSiteId.equals(siteId)) {
				// The site is the current site of the user, so no permission check is done.
				siteIdToReturn = siteId;
			} else {
				if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)
						|| (ServiceDeskUtil.isMSPLicense()
								&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId))) {
					Map<Long, String> userPermittedSites = getUserSites(userId, siteModule);
					if (userPermittedSites.containsKey(siteId)) {
						siteIdToReturn = siteId;
					}
				} else {
					// Requesters are limited to their own site. Example: requester site -1 with
					// input id 0 returns 0; requester site 4 with input id 7 returns null.
					long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
					if (reqSiteId == siteId || (reqSiteId == -1 && siteId == 0)) {
						siteIdToReturn = siteId;
					}
				}
			}
		} else if (siteName != null) {
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)
					|| (ServiceDeskUtil.isMSPLicense()
							&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId))) {
				Map<Long, String> userPermittedSites = getUserSites(userId, siteModule);
				// The first permitted site whose name equals siteName ignoring case wins; when
				// names repeat, which one comes first depends on the map's iteration order.
				for (Map.Entry<Long, String> entry : userPermittedSites.entrySet()) {
					if (siteName.equalsIgnoreCase(entry.getValue())) {
						siteIdToReturn = entry.getKey();
						break;
					}
				}
			} else {
				// Requesters can only name their own site, and only while it is in
				// getAllActiveSites. Example: requester site 4 named HQ accepts the name hq and
				// returns 4.
				long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
				Map<Long, String> activeSites = ServiceDeskUtil.getInstance().getAllActiveSites();
				if (activeSites.get(reqSiteId) != null && activeSites.get(reqSiteId).equalsIgnoreCase(siteName)) {
					siteIdToReturn = reqSiteId;
				}
			}
			// Runs for both user kinds after the permission lookups find nothing; a null name from
			// getAllSite never matches, since equalsIgnoreCase returns false for null.
			if (siteIdToReturn == null && currentSiteId != null) {
				// Fall back to the current site when its name matches.
				Map allSites = ServiceDeskUtil.getInstance().getAllSite();
				String currentSiteName = (String) allSites.get(currentSiteId);
				if (siteName.equalsIgnoreCase(currentSiteName)) {
					siteIdToReturn = currentSiteId;
				}
			}
		}
		return siteIdToReturn;
	}
	
	/**
	 * Returns {id, name} for a site present in getAllSite called with !selectAll (isActiveSite
	 * passes true to the same method), or null when siteId is null or not in that map.
	 */
	public JSONObject getTrimmedSiteForAPI(Long siteId, Boolean selectAll) throws Exception{
		JSONObject siteJSON = null;
		if(siteId != null){
			Map sites = ServiceDeskUtil.getInstance().getAllSite(!selectAll);
			if(sites.containsKey(siteId)){
				siteJSON = new JSONObject()
						.put("id",siteId)
						.put("name", sites.get(siteId));
			}
		}
		return siteJSON;
	}

	/*Start: Sites relations entities handling*/

	public JSONObject getAllActiveSitesAsJson() throws Exception {

		// Wraps every active site as {id, name} in an array under Sites, in the map's iteration
		// order; with no active sites the array is empty.
		Map siteList = ServiceDeskUtil.getInstance().getAllActiveSites();
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		for (Object key : siteList.keySet()) {
			Object value = siteList.get(key);
			JSONObject item = new JSONObject();
			item.put("id", key);
			item.put("name", value);
			ja.put(item);
		}
		jo.put("Sites", ja);
		return jo;
	}


	

	/**
	 * Only in an MDH setup: for each helpdesk from getAllHelpdeskNames it loads that helpdesk into
	 * MDHThreadLocal with user validation skipped and adds SiteConfigSettings rows for the new
	 * site. Afterwards the caller's helpdesk is reloaded and validation skipping is turned off, on
	 * success or failure; an exception is printed and rethrown.
	 */
	public void addNewSiteToOtherPortals(Long siteId) throws Exception {
		logger.info("Adding new site to other portals");
		if (MDHSettings.getInstance().isMDHSetup()) {
			Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
			Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
			try {
				MDHThreadLocal.setUserSkipValidation(true);
				for (Object keyObj : helpdeskDetails.keySet()) {
					Long HelpDeskID = (Long) keyObj;
					MDHThreadLocal.loadHelpdeskDetails(HelpDeskID);

					Row rowObj = null;
					DataObject dObjectNew = DataAccessUtil.getInstance().constructDataObject();
					// SiteConfigSettings
					for (int i = 2; i <= 8; i++) {
						if (i != 5) {
							rowObj = new Row("SiteConfigSettings");
							rowObj.set("SITEID", siteId);
							rowObj.set("CONFIGID", i);
							if (3 == i) {
								rowObj.set("SETTINGDETAIL", SiteUtil.CUSTOM_STRING_CONSTANT);
								rowObj.set("REFER_TO_SITE_ID", siteId);
							} else {
								rowObj.set("SETTINGDETAIL", SiteUtil.REFER_STRING_CONSTANT);
								rowObj.set("REFER_TO_SITE_ID", ServiceDeskUtil.getInstance().getDefaultSiteId());
							}

							dObjectNew.addRow(rowObj);
						}
					}
					ResourcesUtil.getInstance().add(dObjectNew);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
				MDHThreadLocal.setUserSkipValidation(false);
			}
		}
		logger.info("Adding new site to other portals completed");
	}

	/*End: Sites relations entities handling*/
	
    private Boolean usersPresentInGivenSites(Long siteID) throws Exception
    {
    	/*Checking whether any user belongs to the given site*/
        Criteria crt = new Criteria(Column.getColumn("SDUser","SITEID"), siteID, 0);
        
        // Existence check for users on the site: the one-row range sorted by USERID keeps the
        // query to at most one SDUser row, and any row present means true.
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
        sqImpl.setCriteria(crt);
        
        // Set the Range
        Range r = new Range(0, 1);
        SortColumn sc = new SortColumn("SDUser","USERID", true);
        DataAccessUtil.setRangeWithSort(sqImpl, r, new SortColumn[]{sc});

        sqImpl.addSelectColumn(new Column("SDUser","USERID"));
        DataObject usersDO = DataAccessUtil.getInstance().get(sqImpl);
        if(usersDO.containsTable("SDUser"))
        {
            return true;
        }
        return false;
    }
    
    private Boolean isAssetAssociated(Long siteID) throws Exception
    {
        // Same one-row existence check as usersPresentInGivenSites, against Resources rows with
        // this SITEID.
        Criteria crt = new Criteria(Column.getColumn("Resources","SITEID"), siteID, 0);
        
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        sqImpl.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
        sqImpl.setCriteria(crt);
        
        // Set the Range
        Range range = new Range(0, 1);
        SortColumn sc = new SortColumn("Resources","RESOURCEID", true);
        DataAccessUtil.setRangeWithSort(sqImpl, range, new SortColumn[]{sc});

        DataObject assetDO = DataAccessUtil.getInstance().get(sqImpl);
        if(assetDO.containsTable("Resources"))
        {
            return true;
        }
        return false;
    }

    
    private void updateUserSite(Long fromSiteID, Long toSiteID) throws Exception{
    		
    	// Moves users from fromSiteID to toSiteID in two passes through the bulk update API, as
    	// orguser in an MDH setup and user otherwise. First, for each department of the source
    	// site, its users move to the target site's department of the same name, made with addDept
    	// when absent. Then every SDUser still holding the source SITEID gets the target site,
    	// flagged isSiteDeleteFlow in the transient map. Each API response goes through
    	// checkAPIResponse, which throws at the first failed record.
    	logger.info("Updating user department and site started");
    	Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), fromSiteID, 0);
    	DataObject usersDO = DataAccessUtil.getInstance().get(AdminSelectQueryUtil.getInstance().getUserSiteAssociation(crt));
    	Criteria chgcrt = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), toSiteID, 0);
    	DataObject chgusersDO = DataAccessUtil.getInstance().get("DepartmentDefinition", chgcrt);
    	Iterator prevdeptIter = usersDO.getRows("DepartmentDefinition");
    	while(prevdeptIter.hasNext()){
    		Row prevdept = (Row) prevdeptIter.next();
    		// Names are compared with the criterion's case flag false, and the match is looked up
    		// among the target site's rows already loaded in chgusersDO, without a new query.
    		Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),prevdept.get("DEPTNAME").toString(),0,false);
    		Long prevdeptId = (Long) prevdept.get("DEPTID");
			Row currdeptRow = chgusersDO.getRow("DepartmentDefinition", deptCrit);	
			Long deptId;
			if(currdeptRow == null ) {
				logger.info("Department not found in the target site, creating a new department");
				deptId = addDept(prevdept.get("DEPTNAME").toString(), toSiteID);
			}
			else {
				deptId = new Long(currdeptRow.get("DEPTID").toString());
			}
			// UserDepartment rows come from the same DataObject as the departments, filtered here
			// by the old DEPTID. Example: department IT with id 10 and users 1 and 2, where the
			// target has IT with id 20, sends users 1 and 2 in one bulk update with department id
			// 20.
			Iterator userDeptItr = usersDO.getRows("UserDepartment", new Criteria(Column.getColumn("UserDepartment","DEPTID"), prevdeptId, 0));
			ArrayList<Long> userList = new ArrayList<Long>();
			while(userDeptItr.hasNext()) {
				Row userDeptRow = (Row) userDeptItr.next();
				userList.add((Long)userDeptRow.get("USERID"));
			}
			if (userList.size() !=0) {
				JSONObject inputData = new JSONObject();
				inputData.put("department", new JSONObject().put("id", deptId));
				String entityName = MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user";
				APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(entityName, userList.toArray(new Long[userList.size()]), null, inputData, MDHThreadLocal.getUserId(), true,  true, true, false, null, false, false);
				checkAPIResponse(apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status"));
			}
    	}
    	
		// Reloads by SDUser.SITEID, apart from the department pass, so users on the source site
		// are moved even when they belong to no department there.
		usersDO  = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "SITEID"), fromSiteID, 0));
		Iterator userIter = usersDO.getRows("SDUser");
		ArrayList<Long> userSiteList = new ArrayList<Long>();
		while (userIter.hasNext()) {
			Row userRow = (Row) userIter.next();
			userSiteList.add((Long) userRow.get("USERID"));
		}

		if (userSiteList.size() != 0) {
			HashMap transientObj = new HashMap();
			transientObj.put("isSiteDeleteFlow", "true");
			JSONObject inputData = new JSONObject();
			inputData.put("site", new JSONObject().put("id", toSiteID));
			String entityName = MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user";
			APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(entityName, userSiteList.toArray(new Long[userSiteList.size()]), null, inputData,
					MDHThreadLocal.getUserId(), true, false, true, false, transientObj, false, false);

			checkAPIResponse(apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status"));
		}
		logger.info("Updating user site completed");
    }

    
    /**
     * First moves the assets of the given sites to newSiteId through AssetApiUtil, then, only in
     * an IT helpdesk, for each site moves its licenses and its SiteIPMapping. The first mapping
     * row of the source site is deleted through the API; when newSiteId is set, its IP text is
     * appended with a comma to the target site's first mapping, or becomes a new mapping for the
     * target. Example: source x and target y give target text x,y.
     */
    private void updateAssetSite(String[] siteIds, Long newSiteId) throws Exception {
		logger.info("Updating asset site started");
		logger.info("Modifyingsite association for asset started");
		AssetApiUtil.getInstance().modifySiteAssociation(siteIds, newSiteId);	
		logger.info("Modifyingsite association for asset completed");
    	for(int i=0;i<siteIds.length;i++){
    		if(MDHSettings.getInstance().isITHelpdesk()){
    			logger.info("updateSiteChangeForLicenses started");
    			// A failure here propagates, unlike the SiteIPMapping steps below, whose own try
    			// only logs failures.
    			updateSiteChangeForLicenses(Long.valueOf(siteIds[i]), newSiteId);
    			logger.info("updateSiteChangeForLicenses completed");
    			
    			/*When asset site is DELETED, handle the corresponding site_ip_mapping*/
                try{                	 
                	SelectQuery autoSiteQ= new SelectQueryImpl(Table.getTable("SiteIPMapping"));
            		autoSiteQ.addSelectColumn(Column.getColumn("SiteIPMapping","ID"));
            		autoSiteQ.addSelectColumn(Column.getColumn("SiteIPMapping","SITEID"));
            		autoSiteQ.addSelectColumn(Column.getColumn("SiteIPMapping","IPADDRESS"));
            		Criteria autoSiteC = new Criteria(Column.getColumn("SiteIPMapping","SITEID"), Long.parseLong(siteIds[i]) , 0);
            		autoSiteQ.setCriteria(autoSiteC);
                	DataObject dobCheck = DataAccessUtil.getInstance().get(autoSiteQ);
                	if(dobCheck != null && dobCheck.containsTable("SiteIPMapping")){
                		Row autoSiteR = dobCheck.getFirstRow("SiteIPMapping");
                		Long oldId = Long.parseLong(autoSiteR.get("ID").toString());
                		String oldIP = autoSiteR.get("IPADDRESS").toString();
                		
                		APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("site_ip_mapping", oldId, null, MDHThreadLocal.getUserId(), true,  true, false, null);
                        JSONObject delResponse = delRequest.er.getResultJSON(EntityOperation.DELETE) ;
                        if(delResponse != null && delResponse.has("response_status"))
                        {
                            JSONObject rs = delResponse.optJSONObject("response_status");
                            if(rs != null && rs.has("status") && "success".equals(rs.optString("status"))){
                            	logger.log(Level.INFO, "site_ip_mapping removed for the site being deleted");
                            }
                            else
                            	logger.log(Level.INFO, "unable to remove site_ip_mapping for the site being deleted");
                        }
                    	
    	            	if (newSiteId != null){
    		            	APIRequest upRequest = null;
    		            	JSONObject upResponse = null;
    		            	JSONObject siteip = new JSONObject();
    		            	SelectQuery autoSiteQ2= new SelectQueryImpl(Table.getTable("SiteIPMapping"));
    		        		autoSiteQ2.addSelectColumn(Column.getColumn("SiteIPMapping","ID"));
    		        		autoSiteQ2.addSelectColumn(Column.getColumn("SiteIPMapping","SITEID"));
    		        		autoSiteQ2.addSelectColumn(Column.getColumn("SiteIPMapping","IPADDRESS"));
    		        		Criteria autoSiteC2 = new Criteria(Column.getColumn("SiteIPMapping","SITEID"), newSiteId , 0);
    		        		autoSiteQ2.setCriteria(autoSiteC2);
    		            	DataObject dobCheck2 = DataAccessUtil.getInstance().get(autoSiteQ2);
    		            	if(dobCheck2 != null && dobCheck2.containsTable("SiteIPMapping")){
    		            		Row autoSiteR2 = dobCheck2.getFirstRow("SiteIPMapping");
    		            		Long oldId2 = Long.parseLong(autoSiteR2.get("ID").toString());
    		            		String oldIP2 = autoSiteR2.get("IPADDRESS").toString();
    		            		siteip.put("ipaddress", oldIP + "," + oldIP2);
    		            		siteip.put("id", oldId2);
    		            		upRequest = SDPAPIUtil.invokeUpdateAPI("site_ip_mapping",oldId2, null, siteip, MDHThreadLocal.getUserId(), true, true, true, false, null, false, false);
    		            	}
    		            	else{
    		            		siteip.put("ipaddress", oldIP);
    		            		JSONObject site = new JSONObject();
    		            		site.put("id", newSiteId);
    		            		// accumulate adds the site object to the new mapping, so the moved
    		            		// address is created under newSiteId.
    		            		siteip.accumulate("site", site);
    		            		upRequest = SDPAPIUtil.invokeAddAPI("site_ip_mapping", null, siteip, MDHThreadLocal.getUserId(), true, true, true, false, null, false, false);
    		            	}
    		            	if(!SDPAPIUtil.isAPICallSuccessfull(upRequest))
    		                {
    		                   logger.log(Level.SEVERE,"Failed to add/update site_ip_mapping for the newly associated site");
    		                }
    		            	else
    		            		logger.info("site_ip_mapping added/updated for the newly associated site");
                        }
                	}else{
                		logger.log(Level.INFO, "site_ip_mapping is not present for the site being deleted");
                	}
                }catch(Exception e){
                	logger.log(Level.SEVERE, "Failed to Hanlde site_ip_mapping entity migration during Site delete", e);
                }
    		}
    	}
		logger.info("Updating asset site completed");
    }
    /**
     * Walks the response_status array and advances only past entries whose status is success; the
     * first other entry throws, carrying its first message when it has messages. An empty array
     * passes. Example: [success, {messages:[m]}] throws with m.
     */
    private void checkAPIResponse(JSONArray response) throws Exception
    {
    	for(int i=0; i<response.length();)
    	{
    		JSONObject temp = response.getJSONObject(i);
    		if(temp.has("status") && temp.getString("status").equals("success"))
    		{
    			i++;
    			continue;
    		}
    		else if(temp.has("messages"))
    		{
    			logger.severe("Failed during updating user's department"+temp.getJSONArray("messages").get(0).toString());
    			throw new Exception(temp.getJSONArray("messages").get(0).toString());
    		}
    		logger.severe("Failed during updating user's department");
    		throw new Exception("Failed during updating user's department");
    	}    	
    }
    
    
	/**
	 * Validates site-delete input once for all ids and returns it keyed for preprocessSiteDelete:
	 * each site id string maps to its referring-configuration object, while
	 * update_site_related_entities and, when non-empty, update_portal_user_criteria map to their
	 * shared objects. While reading, it fills convertedJSONInputToCriteria with ID_ and NAME_
	 * prefixed sets of target sites, which validateInput checks against the database in one query.
	 * Referring configurations and portal criteria are read only outside asset builds.
	 */
	public HashMap<String, Object> validateAndModifyInputToEntityMovementHashMap(JSONObject inputJSON, Long ids[])throws Exception 
	{
		logger.log(Level.INFO, "validateAndModifyInputToEntityMovementHashMap started for {0} site(s)", ids.length);
		HashMap<String, Object> convertedJSONInputToCriteria = new HashMap<>();
		HashMap<String, Object> inputMap = new HashMap<>();
		if (inputJSON != null)
		{
			if(inputJSON.has("update_site_referring_configurations") && !ServiceDeskUtil.getInstance().isAssetBuild())
			{
				int site_id_count = 0;
				JSONArray configMovement = inputJSON.getJSONArray("update_site_referring_configurations");
				for (int i = 0 ;  i < configMovement.length(); i++)
				{
					JSONObject site_referring_configurations = (JSONObject) configMovement.get(i);
					boolean hasSiteIDInInput = site_referring_configurations.has("id");
					// An entry names its site with id, which is then removed so only movement keys
					// remain; otherwise it is paired by position with ids[i]. Example: ids [5, 6]
					// and two entries without id give keys 5 and 6.
					String inputSiteID = hasSiteIDInInput
					                         ? site_referring_configurations.get("id").toString()
					                         : ids[i].toString();
					if (hasSiteIDInInput)
					{
						site_id_count++;
						site_referring_configurations.remove("id");
					}
					genarateInputValidatorHashMap("update_site_referring_configurations",site_referring_configurations,convertedJSONInputToCriteria, inputSiteID);
					inputMap.put(inputSiteID, site_referring_configurations);
				}
				// With more than one site, either every entry carries id, or none does and then
				// the entry count must equal the number of ids. Example: ids [5, 6] with entries
				// [{id:5}, {}] counts 1 id against 2 entries and throws 4001. A single id skips
				// this check.
				if (ids.length !=1 && ((site_id_count != 0 && site_id_count != configMovement.length()) || ((site_id_count == 0 && configMovement.length() != ids.length)))) 
				{
					throw new SDPAPIException(4001,
							new JSONObject().put("INVALID_INPUT",
									site_id_count == 0 ? "number of site and size of move_site_referring_configurations is not same" : "site id should be mentioned in all the move_site_referring_configurations json"));
				}
			}
			if (inputJSON.has("update_site_related_entities"))
			{
                JSONObject site_related_entities = inputJSON.getJSONObject("update_site_related_entities");
                genarateInputValidatorHashMap("update_site_related_entities",site_related_entities,convertedJSONInputToCriteria, null);
                inputMap.put("update_site_related_entities", site_related_entities);
            }
			if (inputJSON.has("update_portal_user_criteria") && !ServiceDeskUtil.getInstance().isAssetBuild())
			{
                JSONObject portalUserCriteria = inputJSON.getJSONObject("update_portal_user_criteria");
                genarateInputValidatorHashMap("update_portal_user_criteria",portalUserCriteria,convertedJSONInputToCriteria, null);
				if (portalUserCriteria.length() != 0)
				{
					inputMap.put("update_portal_user_criteria", portalUserCriteria);
				}
			}
		}
		if (convertedJSONInputToCriteria.size()!=0)
		{
			// Skipped when no input named a target site, so a delete without movement input needs
			// no query here.
			validateInput(convertedJSONInputToCriteria,ids);
		}
		logger.info("validateAndModifyInputToEntityMovementHashMap completed");
		return inputMap;
	}
	
	/**
	 * Loads in one query every site named by any ID_ or NAME_ set, combined with the base criteria
	 * built from the ids being deleted, then checks each set against that result.
	 */
	private void validateInput(HashMap<String, Object> convertedJSONInputToCriteria,Long ids[]) throws Exception
	{
		Criteria idAttributeCriteria = getInputSiteIDs(convertedJSONInputToCriteria);
		Criteria nameAttributeCriteria = getInputSiteNames(convertedJSONInputToCriteria);
		DataObject siteDO = getBaseSiteDOForDelete(ids,idAttributeCriteria.or(nameAttributeCriteria));
		validateAttributes(siteDO,convertedJSONInputToCriteria);
	}

	/**
	 * handleSpecialCases runs first, so department ids are checked although their key fits no
	 * branch below. The refer-prefixed checks come before the plain ID_ and NAME_ ones because
	 * those keys also start with ID_ or NAME_. A plain set passes only when siteDO holds exactly
	 * as many matching SDOrganization rows as the set has members. Example: ID_ set {3, 9} with
	 * only site 3 loaded gives 1 against 2 and throws 4001 naming the key.
	 */
	private void validateAttributes(DataObject siteDO, HashMap<String, Object> convertedJSONInputToCriteria)throws Exception 
	{
		handleSpecialCases(convertedJSONInputToCriteria);
		for (String key : convertedJSONInputToCriteria.keySet())
		{
			if (key.startsWith("ID_refer"))
			{
				HashSet<Long> setID = (HashSet<Long>) convertedJSONInputToCriteria.get(key);
				validateReferringInputID(siteDO, key, setID);
			}
			else if (key.startsWith("NAME_refer"))
			{
				validateReferringInputName(siteDO,key,convertedJSONInputToCriteria);
			}
			else if (key.startsWith("ID_"))
			{
				HashSet<Long> setID = (HashSet<Long>) convertedJSONInputToCriteria.get(key);
				if (siteDO.getDataObject("SDOrganization",getInputIDCriteria(setID)).size("SDOrganization")!=setID.size())
				{
					throw new SDPAPIException(4001,key);
				}
			}
			else if (key.startsWith("NAME_"))
			{
				HashSet<String> setName = (HashSet<String>) convertedJSONInputToCriteria.get(key);
				if (siteDO.getDataObject("SDOrganization",getInputNameCriteria(setName)).size("SDOrganization")!=setName.size())
				{
					throw new SDPAPIException(4001,key);
				}
			}
		}
	}

	/**
	 * Resolves the names to ORG_IDs from siteDO, needing one organisation per name, then runs
	 * validateReferringInputID as ids are collected, each time with the set gathered so far. Names
	 * were lowercased on collection, and the name criterion is built with its case flag false.
	 */
	private void validateReferringInputName(DataObject siteDO, String key, HashMap<String, Object> convertedJSONInputToCriteria) throws Exception {
		HashSet<String> setName = (HashSet<String>) convertedJSONInputToCriteria.get(key);
        DataObject tempDO = siteDO.getDataObject("SDOrganization",getInputNameCriteria(setName));
        if (tempDO.size("SDOrganization")==setName.size())
        {
        	HashSet<Long> setID = new HashSet<>();
            for (Iterator itr = tempDO.getRows("SDOrganization") ; itr.hasNext() ;)
        	{
        		setID.add( (Long) ((Row) itr.next()).get("ORG_ID"));
        		validateReferringInputID(siteDO, key, setID);
        	}
        }
  		else
  		{
  			throw new SDPAPIException(4001,key);
  		}

	}

	/**
	 * Checks that each target site has a SiteConfigSettings row in siteDO for config 2 (holidays)
	 * when the key mentions holiday, and config 4 (groups) otherwise. Those rows are present only
	 * when getBaseSiteDOForDelete joined them, under its SETTINGDETAIL criterion on refer and the
	 * current helpdesk. Example: holiday targets {3, 4} need two config 2 rows, else 4001 with the
	 * key.
	 */
	private void validateReferringInputID(DataObject siteDO, String key, HashSet<Long> setID) throws Exception {
		Long siteIDs[] = new Long[setID.size()];
		setID.toArray(siteIDs);
		
		Criteria baseCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"),siteIDs , 8);
		Object configID = 4;
		if (key.toLowerCase().contains("holiday"))
		{
			configID = 2;
		}
		
		baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"),configID , 0));
		DataObject siteconfigDO = siteDO.getDataObject("SiteConfigSettings", baseCriteria);
		if (siteconfigDO.size("SiteConfigSettings")!=siteIDs.length)
		{
			throw new SDPAPIException(4001,key);
		}
	}

	/**
	 * For DeptID_updatePortalUserCriteria, one COUNT query finds how many of the given departments
	 * exist and are not deleted; the count column is renamed DEPTID under the table alias so
	 * getFirstValue can read it as DepartmentDefinition.DEPTID. Example: ids {10, 11} where 11 is
	 * deleted count 1 against 2 and throw 4001.
	 */
	@SuppressWarnings("unchecked")
	private void handleSpecialCases(HashMap<String, Object> convertedJSONInputToCriteria)throws Exception 
	{
		HashSet<Long> deptSetID = (HashSet<Long>) convertedJSONInputToCriteria.get("DeptID_updatePortalUserCriteria");
		if (deptSetID!=null)
		{
			Long deptIDs[]=new Long[deptSetID.size()];
			deptSetID.toArray(deptIDs);
			Criteria deptIDCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptIDs, 8);
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			Column countColumn = Column.getColumn("DepartmentDefinition", "DEPTID").count();
			countColumn.setColumnName("DEPTID");
			countColumn.setTableAlias("DepartmentDefinition");
	        sqImpl.addSelectColumn(countColumn);
	        sqImpl.setCriteria(deptIDCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0)));
			DataObject deptDO = DataAccessUtil.getInstance().get(sqImpl);
			Object count = deptDO.getFirstValue("DepartmentDefinition","DEPTID");
			if ((Integer) count!= deptIDs.length)
			{
				throw new SDPAPIException(4001, "DeptID_updatePortalUserCriteria");
			}
		}
	}


	/**
	 * Unites every ID_ set, including ID_refer ones, into one criterion on SDOrganization.ORG_ID
	 * so validateInput needs one query.
	 */
	private Criteria getInputSiteIDs(HashMap<String, Object> convertedJSONInputToCriteria) {
		HashSet<Long> setID = new HashSet<>();
		for (String key : convertedJSONInputToCriteria.keySet())
		{
			if (key.startsWith("ID_"))
			{
				setID.addAll((HashSet<Long>) convertedJSONInputToCriteria.get(key));
			}
		}
		return getInputIDCriteria(setID);
	}


	/**
	 * Unites every NAME_ set into one name criterion, or returns null when there are none.
	 */
	private Criteria getInputSiteNames(HashMap<String, Object> convertedJSONInputToCriteria)
	{
		HashSet<String> setName = new HashSet<>();
		for (String key : convertedJSONInputToCriteria.keySet()) 
		{
			if (key.startsWith("NAME_"))
			{
				setName.addAll((HashSet<String>) convertedJSONInputToCriteria.get(key));
			}
		}
		if (setName.size()!=0)
		{
			return getInputNameCriteria(setName);
		}
		return null;
	}
	
	/**
	 * Non-deleted sites combined with a criterion over the ids being deleted;
	 * getBaseSiteDOForDelete adds the caller's criteria to it.
	 */
	private Criteria getBaseCriteriaForSiteDelete(Long ids[]) throws Exception
	{
		Criteria baseCriteria = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false , 0);
		baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), ids, 9));
		return baseCriteria;
	}

	/**
	 * The AeSdpBridgeImpl bridge is created by reflection only outside asset builds. Portal
	 * criteria and referring configurations arrive here only from the branches of
	 * validateAndModifyInputToEntityMovementHashMap guarded by the same check, so the bridge
	 * exists whenever they use it; related entities are collected locally and work in every build.
	 */
	private void genarateInputValidatorHashMap(String inputName,JSONObject inputJSON,HashMap<String, Object> convertedJSONInputToCriteria,String inputSiteID) throws Exception 
	{
		AeSdpBridgeInterface aeSdpBridgeInterface = null;
		if (!ServiceDeskUtil.getInstance().isAssetBuild())
		{
			aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();  
		}
		if (inputName.equals("update_portal_user_criteria"))
		{
			aeSdpBridgeInterface.validatePortalUserCriteria(inputJSON,convertedJSONInputToCriteria);
		}
		else if (inputName.equals("update_site_referring_configurations"))
		{
			aeSdpBridgeInterface.fetchSiteReferringConfigsSiteForValidation(inputJSON,convertedJSONInputToCriteria,inputSiteID);
		}
		else if (inputName.equals("update_site_related_entities"))
		{
			fetchSiteRelatedEntitesSiteForValidation(inputJSON,convertedJSONInputToCriteria);
		}
	}

	/**
	 * Turns the set into an array for a criterion on ORG_ID; an empty set gives an empty array.
	 */
	private Criteria getInputIDCriteria(HashSet<Long> setID) 
	{
		Long siteIDs[] = new Long[setID.size()];
		setID.toArray(siteIDs);
		return new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteIDs, 8);
	}
	/**
	 * Name criterion built with its case flag false; the names were lowercased by
	 * updateNameAndIDFromSiteObject.
	 */
	private Criteria getInputNameCriteria(HashSet<String> setName) 
	{
		String siteNames[] = new String[setName.size()];
	    setName.toArray(siteNames);
	    return new Criteria(Column.getColumn("SDOrganization", "NAME"), siteNames, 8, false);
	}

	/**
	 * Adds a target site to one of the two sets: a non-zero id goes to setID unless it is -1,
	 * which performEntityMovement later maps to the default site and is not checked here; an
	 * absent id reads as 0 and lets a non-empty name go, lowercased, to setName. Example: {id:7}
	 * adds 7, {name:HQ} adds hq, {id:-1} adds nothing.
	 */
	public void updateNameAndIDFromSiteObject(HashSet<Long> setID, HashSet<String> setName, JSONObject siteObject)
	{
		Long siteID = siteObject.optLong("id");
		String siteName = siteObject.optString("name");
		if (siteID !=0)
		{
			if (siteID != -1)
			{
				setID.add(siteID);
			}
		}
		else if (!siteName.equals(""))
		{
			setName.add(siteName.toLowerCase());
		}
	}

	/**
	 * Each value under update_site_related_entities, such as move_asset_to, is a site object;
	 * empty objects are skipped. The collected sets go under the plain ID_ and NAME_ prefixes, so
	 * validateAttributes only checks that those sites are among the sites validateInput loaded.
	 */
	private void fetchSiteRelatedEntitesSiteForValidation(JSONObject inputJSON, HashMap<String, Object> convertedJSONInputToCriteria) throws Exception 
	{
		Iterator keys = inputJSON.keys();
		HashSet<Long> setID = new HashSet<>();
		HashSet<String> setName = new HashSet<>();
		while (keys.hasNext()) 
		{
			JSONObject siteObject = (JSONObject) inputJSON.get((String) keys.next());
			if (siteObject.length() != 0)
			{
				updateNameAndIDFromSiteObject(setID,setName,siteObject);
			}
		}
		if (setID.size()!=0)
		{
			convertedJSONInputToCriteria.put("ID_"+"validateSiteRelatedEntities",setID);
		}
		if (setName.size()!=0)
		{
			convertedJSONInputToCriteria.put("NAME_"+"validateSiteRelatedEntities",setName);
		}
	}
    
    /**
     * Runs before deleting one site: merges this site's share of the validated input, then inside
     * one transaction checks that every dependency of the site has movement input and moves those
     * dependencies. After a commit, the portal user criteria update and, in an MDH setup for
     * SDAdmin, removal of this site's SiteAssociation rows run in the finally block, outside the
     * transaction. On failure only endTxn runs on the uncommitted transaction and the exception is
     * rethrown; validation rejections are logged at INFO, other errors at SEVERE.
     */
    public void preprocessSiteDelete(APIRequest apiRequest,HashMap<String, Object> entityMovementHashMap) throws Exception
	{
		logger.info("preprocessSiteDelete started");
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		JSONObject entityMovement = getSiteSpecificInput(entityMovementHashMap,siteID);
		boolean success = false;
		try	 
		{
			apiRequest.beginTxn();
			validateSiteForDeletionAndSanitizeInput(siteID,entityMovement);
			performEntityMovement(siteID,entityMovement);
			apiRequest.commitTxn();
			success = true;
		} 
		catch (Exception e) 
		{
			if(e instanceof SDPAPIException)
			{
				logger.log(Level.INFO, "preprocessSiteDelete: validation rejected for site id {0}: {1}", 
					new Object[]{siteID, e.getMessage()});
			}
			else
			{
				logger.log(Level.SEVERE, "Exception in preprocessSiteDelete for site id " + siteID, e);
			}
			// Rethrow to the caller
			throw e;
		} 
		finally
		{
			if (success)
			{
				if(entityMovement.has("update_portal_user_criteria"))
				{
					updatePortalUserCriteria(entityMovement.get("update_portal_user_criteria"));
				}
			 	if(MDHSettings.getInstance().isMDHSetup() && MDHUsers.getInstance().isUserContainsRole("SDAdmin")) 
			 	{
			 		removeEntityFromSiteAssociation(siteID);
			 	}
			}
			else
			{
				apiRequest.endTxn();
			}
		}
		logger.info("preprocessSiteDelete completed");
	}

	/**
	 * Merges three parts into one object: the shared related-entity moves, then this site's
	 * referring-configuration moves, which replace any key they share, then the shared portal
	 * criteria. Other sites' entries are ignored. Example: shared move_asset_to plus entry 5
	 * holding refer_referring_holidays_from give both keys for site 5.
	 */
	private JSONObject getSiteSpecificInput(HashMap<String, Object> entityMovementHashMap,Long siteID) throws Exception 
	{
		JSONObject entityMovement = new JSONObject();
		if (entityMovementHashMap.containsKey("update_site_related_entities"))
		{
			JSONObject tempEntityMovement = (JSONObject) entityMovementHashMap.get("update_site_related_entities");
			Iterator<String> keys = tempEntityMovement.keys();
			while (keys.hasNext()) 
			{
				String key = keys.next();
				entityMovement.put(key, tempEntityMovement.get(key));
			}
		}
		if (entityMovementHashMap.containsKey(siteID.toString()))
		{
			JSONObject configMovement = (JSONObject) entityMovementHashMap.get(siteID.toString());
			Iterator<String> keys = configMovement.keys();
			while (keys.hasNext()) 
			{
				String key = keys.next();
				entityMovement.put(key, configMovement.get(key));
			}
		}
		if (entityMovementHashMap.containsKey("update_portal_user_criteria"))
		{
			entityMovement.put("update_portal_user_criteria",entityMovementHashMap.get("update_portal_user_criteria"));
		}
		return entityMovement;
	}

	/**
	 * Lists what blocks deleting the site, namely associated entity types, configuration names
	 * other sites refer to (skipping the name key) and portal_user_criteria, and requires a
	 * non-empty input key for each through getSiteAssociation_keyMapping. A missing one throws
	 * 4012 carrying the full dependency JSON, so the caller sees everything needed. Input keys no
	 * dependency asked for are then removed, so performEntityMovement only moves what exists.
	 * Example: associations [asset] with input move_asset_to and move_user_to keep move_asset_to
	 * only.
	 */
	private void validateSiteForDeletionAndSanitizeInput(Long siteID,JSONObject entityMovement) throws Exception
	{
		logger.info("validateSiteForDeletionAndSanitizeInput started");
		JSONObject siteReferringAndAssociatedEntities = getSiteReferringAndAssociatedEntities(siteID);
		JSONArray associatedEntities = siteReferringAndAssociatedEntities.has("associated_entities")
				? siteReferringAndAssociatedEntities.getJSONArray("associated_entities")
				: new JSONArray();
		JSONObject referringConfigs = siteReferringAndAssociatedEntities
				.has("configurations_being_referred_by_other_sites")
						? siteReferringAndAssociatedEntities.getJSONObject("configurations_being_referred_by_other_sites")
						: new JSONObject();
		// A copy, so appending configuration names does not change the array inside
		// siteReferringAndAssociatedEntities that the exception reports.
		JSONArray tempAssociatedEntities = new JSONArray(associatedEntities.toString());
		Iterator<String> keys = referringConfigs.keys();
		while (keys.hasNext())
		{
			Object configName = keys.next();
			if (!configName.equals("name"))
			{
				tempAssociatedEntities.put(configName);
			}
		}
		if (siteReferringAndAssociatedEntities.has("portal_user_criteria"))
		{
			tempAssociatedEntities.put("portal_user_criteria");
		}
		Map<String, String> SITEASSOCIATION_KEYMAPPING = getSiteAssociation_keyMapping();
		List<String>list =  new ArrayList<String>();
		keys = entityMovement.keys();
		while (keys.hasNext())
		{
			list.add(keys.next());
		}
		for (int i = 0; i < tempAssociatedEntities.length(); i++)
		{
			String entityMovementName = SITEASSOCIATION_KEYMAPPING.get(tempAssociatedEntities.get(i));
			if(!entityMovement.has(entityMovementName) || entityMovement.getJSONObject(entityMovementName).length()==0)
			{
				logger.info("Exception in validateSiteForDeletionAndSanitizeInput: "+ entityMovementName + " is not present in the input");
				throw new SDPAPIException(4012,siteReferringAndAssociatedEntities);
			}
			// Each key some dependency needs leaves the list; whatever is left afterwards is
			// stripped from the input.
			list.remove(entityMovementName);
		}
		keys = list.iterator();
		while (keys.hasNext())
		{
			entityMovement.remove(keys.next());
		}

		logger.info("validateSiteForDeletionAndSanitizeInput completed");
	}
	
	/**
	 * Chooses the checks by role: in an MDH setup an SDOrgAdmin only learns whether users sit on
	 * the site; an SDAdmin, or an SDAccountAdmin under an MSP license, gets associated entities,
	 * configurations other sites refer to and, in an MDH setup, the bridge's portal criteria
	 * result; anyone else gets 4002. The SDOrgAdmin test comes first, so in MDH a user holding
	 * both roles gets the user check only.
	 */
	private JSONObject getSiteReferringAndAssociatedEntities(Long siteID) throws Exception {
		logger.info("getSiteReferringAndAssociatedEntities started");
		AeSdpBridgeInterface aeSdpBridgeInterface = null;
		if(!ServiceDeskUtil.getInstance().isAssetBuild())
		{
			aeSdpBridgeInterface  = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}

		JSONArray associatedEntity = new JSONArray();
		JSONObject referringEntity = null;
		JSONObject portalUserCriteria = null;
		
		if(MDHSettings.getInstance().isMDHSetup() && MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin"))
		{
			if (usersPresentInGivenSites(siteID))
			{
				associatedEntity.put("users");
			}
		}
		else if (MDHUsers.getInstance().isUserContainsRole("SDAdmin")
				|| (ServiceDeskUtil.isMSPLicense()
						&& MDHUsers.getInstance().isUserContainsRole("SDAccountAdmin")))
		{
			if (aeSdpBridgeInterface!=null && MDHSettings.getInstance().isMDHSetup())
			{
				portalUserCriteria = aeSdpBridgeInterface.inActiveEntityUsedInPortalCriteria();
			}
			associatedEntity = getSiteAssociatedEntities(siteID,aeSdpBridgeInterface);
			referringEntity = getSiteReferringEntities(siteID,aeSdpBridgeInterface);
		}
		else
		{
			throw new SDPAPIException(4002);
		}
		logger.info("getSiteReferringAndAssociatedEntities completed");
		return getFinalJSON(associatedEntity,referringEntity,portalUserCriteria);
	}

	/**
	 * Builds dependency names that getSiteAssociation_keyMapping knows: asset when assets or IP
	 * mappings use the site, request_template and pm_task from the bridge, which is absent in
	 * asset builds, and users only outside an MDH setup.
	 */
	private JSONArray getSiteAssociatedEntities(Long siteID,AeSdpBridgeInterface aeSdpBridgeInterface) throws Exception 
	{
		JSONArray associatedEntity = new JSONArray();
		if (isAssetAssociated(siteID) || isSiteIpMapped(siteID))
		{
			associatedEntity.put("asset");
		}
		if (aeSdpBridgeInterface != null)
		{
			if (aeSdpBridgeInterface.isRequestTemplateAssociated(siteID)) 
			{
				associatedEntity.put("request_template");
			}
			if (aeSdpBridgeInterface.isPMTaskAssociated(siteID))
			{
				associatedEntity.put("pm_task");
			}
		}
		if (MDHSettings.getInstance().isMDHSetup() == false && usersPresentInGivenSites(siteID))
		{
			associatedEntity.put("users");
		}
		return associatedEntity;
	}

	/**
	 * Null in asset builds, where there is no bridge; getFinalJSON and
	 * checkSiteAssociationInAllPortals both handle null.
	 */
	private JSONObject getSiteReferringEntities(Long siteID,AeSdpBridgeInterface aeSdpBridgeInterface) throws Exception 
	{
		if (aeSdpBridgeInterface!=null)
		{
			return aeSdpBridgeInterface.siteReferringEntities(siteID);
		}
		return null;
	}

	/**
	 * Adds each part only when non-empty, so callers can test presence with has(); an empty result
	 * means the site has no dependencies.
	 */
	private JSONObject getFinalJSON(JSONArray associatedEntity,JSONObject referringEntity,JSONObject portalUserCriteria) throws Exception 
	{
		JSONObject finalJSON = new JSONObject();
		if (associatedEntity.length()!=0)
		{
			finalJSON.put("associated_entities", associatedEntity);	
		}
		if (referringEntity!=null && referringEntity.length()!=0)
		{
			finalJSON.put("configurations_being_referred_by_other_sites", referringEntity);
		}
		if (portalUserCriteria!=null && portalUserCriteria.length()!=0)
		{
			finalJSON.put("portal_user_criteria", portalUserCriteria);
		}
		return finalJSON;
	}

	/**
	 * Dependency name to the input key that must move it; validateSiteForDeletionAndSanitizeInput
	 * requires the key for each name found. A new map is built per call.
	 */
	private Map<String, String> getSiteAssociation_keyMapping() throws Exception 
	{
		Map<String, String> SITEASSOCIATION_KEYMAPPING = new HashMap<>();
		SITEASSOCIATION_KEYMAPPING.put("users", "move_user_to");
		SITEASSOCIATION_KEYMAPPING.put("asset", "move_asset_to");
		SITEASSOCIATION_KEYMAPPING.put("request_template", "move_template_to");
		SITEASSOCIATION_KEYMAPPING.put("pm_task", "move_pm_task_to");
		SITEASSOCIATION_KEYMAPPING.put("holidays", "refer_referring_holidays_from");
		SITEASSOCIATION_KEYMAPPING.put("tech_group_sla", "refer_referring_tech_group_sla_from");
		SITEASSOCIATION_KEYMAPPING.put("portal_user_criteria", "update_portal_user_criteria");
		return SITEASSOCIATION_KEYMAPPING;
	}

	/**
	 * Runs one movement per input key in the JSON's key order. API errors pass through unchanged;
	 * any other exception becomes SDPAPIException 4004 with its message, so callers of
	 * preprocessSiteDelete always receive an API error.
	 */
	private void performEntityMovement(Long siteID,JSONObject entities) throws Exception 
	{
		try 
		{
			Iterator<String> keys = entities.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				performEntityMovement(key,entities.get(key),siteID);
			}
		}
		catch (SDPAPIException e)
		{
			logger.severe("Exception in performEntityMovement: "+e.getMessage());
			throw e;	
		}
		catch (Exception e) 
		{
			throw new SDPAPIException(4004, "Failed to perform entity Movement. Exception:"+e.getMessage());
		}
	}
	
	/**
	 * Removes every SiteAssociation row naming the site, the rows notifyPortalAdmins writes, once
	 * its dependencies have been moved.
	 */
	private void removeEntityFromSiteAssociation(Long siteID) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"), siteID, 0));
	}

	/**
	 * Resolves the target site and moves one kind of entity. update_portal_user_criteria is
	 * skipped because preprocessSiteDelete applies it after commit. An absent id reads as 0 and
	 * triggers a name lookup that throws when unknown, -1 means the default site, and any other id
	 * is used as given. Assets and users are moved here; other keys go to the bridge's
	 * moveEntityToAnotherSite, and asset builds reject them.
	 */
	private void performEntityMovement(String entityMovementKey,Object entityMovementValue,Long fromSiteID) throws Exception 
	{
		logger.info("performEntityMovement started");
		if (entityMovementKey.equals("update_portal_user_criteria"))
		{
			return;
		}
		Long toSiteID = ((JSONObject) entityMovementValue).optLong("id");
		String siteName = ((JSONObject) entityMovementValue).optString("name");
		if (toSiteID == 0)
		{
			if (siteName!=null)
			{
				toSiteID = ServiceDeskUtil.getInstance().getSiteId(siteName);
				if (toSiteID==null)
				{
					throw new Exception("Given Site is not Present in the Application");
				}
			}
		}
		else if (toSiteID==-1)
		{
			toSiteID= ServiceDeskUtil.getInstance().getDefaultSiteId();
		}
		if (entityMovementKey.equals("move_asset_to"))
		{
			updateAssetSite(new String[]{fromSiteID.toString()}, toSiteID);
		}
		else if (entityMovementKey.equals("move_user_to"))
		{
			updateUserSite(fromSiteID, toSiteID);
		}
		else
		{
			if (ServiceDeskUtil.getInstance().isAssetBuild())
			{
				logger.severe("Exception in performEntityMovement");
				throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");
			}
			else
			{
				AeSdpBridgeInterface aeSdpBridgeInterface  = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				logger.info("moveEntityToAnotherSite started");
				aeSdpBridgeInterface.moveEntityToAnotherSite(entityMovementKey,fromSiteID,toSiteID);
				logger.info("moveEntityToAnotherSite completed");
			}
		}
		logger.info("performEntityMovement completed");
	}

	/**
	 * Applies the validated portal criteria through the bridge after commit; asset builds throw,
	 * since they have no bridge.
	 */
	private void updatePortalUserCriteria(Object entityMovementValue) throws Exception 
	{
		logger.severe("updatePortalUserCriteria started.");
		if (!ServiceDeskUtil.getInstance().isAssetBuild())
		{
			AeSdpBridgeInterface aeSdpBridgeInterface  = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			aeSdpBridgeInterface.updatePortalUserCriteria((JSONObject) entityMovementValue);
			logger.info("updatePortalUserCriteria completed.");
		}
		else
		{
			logger.severe("Exception in updatePortalUserCriteria");
			throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");
		}
	}
    
	/**
	 * Hard delete runs in its own transaction. When it fails with a DataAccessException for error
	 * code 1016, or a message containing "foreign", the transaction is ended and the site is
	 * soft-deleted through markSiteAsDeleted. An INFO message 4005 is then returned instead of an
	 * error. Other failures, outside the MDH SDAdmin portal flow, propagate after the finally block.
	 */
	public void handleSiteDelete(APIRequest apiRequest,EntityMessages messages) throws Exception 
	{
		logger.info("handleSiteDelete started");
		Boolean isESMSetUp = MDHSettings.getInstance().isMDHSetup();
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		logger.log(Level.INFO, "handleSiteDelete - siteID: {0}, isESMSetUp: {1}", new Object[]{siteID, isESMSetUp});
		
		Boolean canProceedForDeletion = true;
		if (isESMSetUp)
		{
			// In an MDH setup the association checks decide whether a hard delete may run; outside
			// it one always runs.
			canProceedForDeletion = handlePendingAssociation(apiRequest,siteID,messages);
			logger.log(Level.INFO, "handleSiteDelete - canProceedForDeletion after handlePendingAssociation: {0}", canProceedForDeletion);
		}
		
		if (canProceedForDeletion)
		{
			logger.log(Level.INFO, "handleSiteDelete - proceeding with deletion for site id: {0}", siteID);
			try 
			{
				// deleteSite runs in its own transaction; endTxn in the finally block runs after
				// the commit or after the catch, so the transaction is closed on every path.
				apiRequest.beginTxn();
				deleteSite(siteID);
				apiRequest.commitTxn();
				logger.log(Level.INFO, "handleSiteDelete - site id {0} deleted successfully", siteID);
			} 
			catch (DataAccessException daex) 
			{
				apiRequest.endTxn();
				logger.log(Level.WARNING, "handleSiteDelete - DataAccessException for site id: {0}, errorCode: {1}, tableName: {2}, message: {3}", 
					new Object[]{siteID, daex.getErrorCode(), daex.getTableName(), daex.getMessage()});
				if (daex.getCause() != null) {
					logger.log(Level.WARNING, "handleSiteDelete - Root cause for site id {0}: {1}", 
						new Object[]{siteID, daex.getCause().getMessage()});
				}
				if (daex.getColumnNames() != null) {
					logger.log(Level.WARNING, "handleSiteDelete - Columns involved for site id {0}: {1}", 
						new Object[]{siteID, Arrays.toString(daex.getColumnNames())});
				}
				
				if (MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup()) 
				{
					// Nothing further is done for the SDAdmin portal flow
				}
				else
				{
					if (daex.getErrorCode() == 1016 || daex.getMessage().toLowerCase().contains("foreign"))
					{
						logger.log(Level.INFO, "handleSiteDelete - Foreign key constraint detected for site id: {0}, marking as deleted (soft delete)", siteID);
						markSiteAsDeleted(siteID);
						JSONObject returnJSON = new JSONObject();
						returnJSON.put("message",
								SDResourceBundle.getI18nMsg("sdp.admin.site.deletesite.failure.referenced"));
						returnJSON.put("name",
								ServiceDeskUtil.getInstance().getSiteName(siteID));
						messages.addMessageObject(MessageType.INFO, 4005,
								SDResourceBundle.getI18nMsg("sdp.admin.site.deletesite.failure.referenced"),
								returnJSON);
					}
					else
					{
						logger.log(Level.SEVERE, "handleSiteDelete - Non-FK DataAccessException during site deletion for site id: {0}, errorCode: {1}", 
							new Object[]{siteID, daex.getErrorCode()});
						throw daex;
					}
				}
			} 
			finally 
			{
				apiRequest.endTxn();
			}
		}
		else
		{
			// When associations block the delete, an SDOrgAdmin in an MDH setup still marks the
			// site deleted, while other users leave it untouched; the portals are told afterwards
			// by postprocessSiteDelete.
			if (isESMSetUp && (MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin")))
			{
				logger.log(Level.INFO, "handleSiteDelete - ESM OrgAdmin flow, marking site id {0} as deleted", siteID);
				markSiteAsDeleted(siteID);
			}
			else
			{
				logger.log(Level.INFO, "handleSiteDelete - site id {0} cannot proceed for deletion", siteID);
			}
		}
		
		logger.info("handleSiteDelete completed");
	}
	
	/**
	 * Decides whether a hard delete may run in an MDH setup, the only case handleSiteDelete calls
	 * it for. An SDAdmin may proceed only when no SiteAssociation row across helpdesks still names
	 * the site; users with neither role get 4002; otherwise, which from handleSiteDelete means an
	 * SDOrgAdmin, checkSiteAssociationInAllPortals decides.
	 */
	private Boolean handlePendingAssociation(APIRequest apiRequest,Long siteID, EntityMessages messages) throws Exception
	{
		logger.log(Level.INFO, "handlePendingAssociation started for site id: {0}", siteID);
		if (MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup()) 
		{
			Boolean siteAssociationPresent = doesSiteAssociationPresentInOtherPortals(siteID);
			logger.log(Level.INFO, "handlePendingAssociation - SDAdmin portal check: siteAssociationPresent={0} for site id: {1}", 
				new Object[]{siteAssociationPresent, siteID});
			if (siteAssociationPresent)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else if (!MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup())
		{
			logger.severe("handlePendingAssociation - unauthorized user role for site delete");
			throw new SDPAPIException(4002);
		}
		else  
		{   
			logger.info("handlePendingAssociation - checking site association in all portals");
			return checkSiteAssociationInAllPortals(apiRequest,siteID,messages);
		}
	}

	/**
	 * Reads SiteAssociation rows for the site across every helpdesk; any row means true.
	 */
	private Boolean doesSiteAssociationPresentInOtherPortals(Long siteID) throws Exception
	{
		logger.log(Level.INFO, "doesSiteAssociationPresentInOtherPortals started for site id: {0}", siteID);
		DataObject dob = MDHSettings.getInstance().getAllHelpdeskData("SiteAssociation", new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"), siteID, 0));
		boolean isPresent = dob.containsTable("SiteAssociation");
		logger.log(Level.INFO, "doesSiteAssociationPresentInOtherPortals - site id: {0}, associationPresent: {1}", 
			new Object[]{siteID, isPresent});
		return isPresent;
	}

	/**
	 * Visits each helpdesk in HelpDeskDetails with user validation skipped and collects, per
	 * portal, the site's associated entities, Portal User Criteria when the bridge reports the
	 * site there, and the names of configurations other sites refer to. Portals with any finding
	 * go into a map keyed by helpdesk id string, e.g. {"2": ["asset", "holidays"]}. A non-empty
	 * map is stored in MDHThreadLocal for postprocessSiteDelete, an INFO 4005 message is added and
	 * false is returned; the caller's helpdesk is reloaded in finally.
	 */
	private Boolean checkSiteAssociationInAllPortals(APIRequest apiRequest,Long siteID,EntityMessages messages) throws Exception 
	{
		logger.log(Level.INFO, "checkSiteAssociationInAllPortals started for site id: {0}", siteID);
		AeSdpBridgeInterface aeSdpBridgeInterface = null;
		if(!ServiceDeskUtil.getInstance().isAssetBuild())
		{
			aeSdpBridgeInterface  = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		
		JSONObject siteAssociationHashMap = new JSONObject() ;
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		JSONArray associatedEntity = null;
		JSONObject referringConfigs = null;
		Boolean UsedInPortalUserCriteria = Boolean.FALSE;
		try{
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			MDHThreadLocal.setUserSkipValidation(true);
			while (itr.hasNext())
			{
				Row row = (Row) itr.next();
				Long helpDeskID = (Long) row.get("ID");
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				associatedEntity = getInstance().getSiteAssociatedEntities(siteID,aeSdpBridgeInterface);
				referringConfigs = getInstance().getSiteReferringEntities(siteID,aeSdpBridgeInterface);
				if (referringConfigs == null)
				{
					referringConfigs = new JSONObject();
				}
				// Reset for each portal so one portal's result does not carry into the next.
				UsedInPortalUserCriteria = Boolean.FALSE;

				if (aeSdpBridgeInterface!=null && MDHSettings.getInstance().isMDHSetup() ){
					UsedInPortalUserCriteria = aeSdpBridgeInterface.siteUsedInPortalCriteria(siteID);
					if(UsedInPortalUserCriteria == Boolean.TRUE){
						associatedEntity.put("Portal User Criteria");
					}
				}
				// Drop the site name key so only config names remain
				referringConfigs.remove("name");
				for (Iterator<String> keys = referringConfigs.keys(); keys.hasNext();)
				{
					associatedEntity.put(keys.next());
				}
				if (associatedEntity.length() != 0)
				{
					siteAssociationHashMap.put(helpDeskID.toString(), associatedEntity);
				}
			}
		}
		finally {
			MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);
			MDHThreadLocal.setUserSkipValidation(false);
		}
		if (siteAssociationHashMap.length()!=0)
		{
			logger.log(Level.INFO, "checkSiteAssociationInAllPortals - site id {0} has associations in other portals, cannot proceed for deletion", siteID);
			MDHThreadLocal.setAdditionalInfo("PortalSpecificAssociatedInfo", siteAssociationHashMap);
			JSONObject returnJSON = new JSONObject();
			returnJSON.put("message",
					SDResourceBundle.getI18nMsg("site.esm.delete.site.added.to.nffusage"));
			returnJSON.put("name",
					ServiceDeskUtil.getInstance().getSiteName(siteID));
			messages.addMessageObject(MessageType.INFO, 4005,
					SDResourceBundle.getI18nMsg("site.esm.delete.site.added.to.nffusage"), returnJSON);
			return false;
		}
		logger.log(Level.INFO, "checkSiteAssociationInAllPortals completed - site id {0} has no associations, can proceed for deletion", siteID);
		return true;
	}

	/**
	 * Picks the audit owner by role: SDAdmin in an MDH setup deletes with a null user, which
	 * deleteSite records as user 1 with an explanatory comment; an SDOrgAdmin, or anyone outside
	 * an MDH setup, deletes as the current user; anyone else gets 4002.
	 */
	private void deleteSite(Long siteID) throws Exception
	{
		logger.log(Level.INFO, "deleteSite started for site id: {0}", siteID);
		Long userID = MDHThreadLocal.getUserId();
		if (MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup()) 
		{
			logger.log(Level.INFO, "deleteSite - SDAdmin portal flow, deleting site id {0} as system", siteID);
			deleteSite(siteID, null);
		}
		else if (MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") || MDHSettings.getInstance().isMDHSetup() == false)
		{
			logger.log(Level.INFO, "deleteSite - ESM-Directory/Non-ESM flow, deleting site id {0} as user id {1}", 
				new Object[]{siteID, userID});
			deleteSite(siteID, userID);
		}
		else 
		{
			logger.log(Level.SEVERE, "deleteSite - unauthorized role for site id: {0}", siteID);
			throw new SDPAPIException(4002);
		}
		logger.log(Level.INFO, "deleteSite completed for site id: {0}", siteID);
	}

	/**
	 * Soft-deletes a site in its own transaction, taken from APIContext's current request: it sets
	 * ISDELETED and, in service desk builds, moves templates to the default site and repairs
	 * technician site mappings. Site preferences and site roles are removed, purchase addresses
	 * naming the site move to the default site, and for an SDOrgAdmin an edit audit with
	 * REFERENCE_EXISTS is written across helpdesks. endTxn always runs last.
	 */
	private void markSiteAsDeleted(Long siteID) throws Exception {
		logger.info("markSiteAsDeleted started");
		APIRequest apiRequest = APIContext.getAPIRequest();
		try{
			apiRequest.beginTxn();
			UpdateQuery updateQuery = new UpdateQueryImpl("SiteDefinition");
			updateQuery.setUpdateColumn("ISDELETED", true);
			updateQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteID, 0));
			persistenceRemote.update(updateQuery);
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				updateDefaultSiteInOnDeleteRestrictAreas(siteID);
				// Removes the site's UserSiteMapping rows with helpdesk and user cleared, before
				// handleUserSiteMappingForSiteDelete gives technicians left without a row a
				// default-site mapping.
				skipQueryInterceptorAndDeleteData(new Criteria(new Column("UserSiteMapping","SITEID"), siteID, 0));
				handleUserSiteMappingForSiteDelete();
			}
			removeUserPreferenceInALLThePortal("ADMIN_SITEPREFERENCE", siteID);
			removeUserPreferenceInALLThePortal("ADMIN_USERSITEPREFERENCE", siteID);
			removeUserPreferenceInALLThePortal("support_groups_site", siteID);
			RoleUtils.getInstance().deleteSiteRoles(siteID);
			handlePurchaseDefaultSiteForDelete(siteID);
				if (MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin")){
					Row historyRow = new Row("AdminAuditHistory");
					historyRow.set("OPERATION", "edit");
					historyRow.set("ENTITY", "site");
					historyRow.set("COMMENT", "REFERENCE_EXISTS");
					historyRow.set("OPERATIONOWNERID", MDHThreadLocal.getUserId());
					historyRow.set("IPADDRESS", APIContext.getClientIP());
					historyRow.set("USERAGENT", APIContext.getUserAgent());
					historyRow.set("ENTITYID" , siteID);
					historyRow.set("OPERATIONTIME",System.currentTimeMillis());
					
					Row historyDiffRow = new Row("AdminAuditHistoryDiff");
					// The diff row takes its HISTORYID from the history row before either is
					// added, and both go into one DataObject so they are added together.
					historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
					historyDiffRow.set("COLUMNNAME", "deleted");
					historyDiffRow.set("PREV_VALUE", false);
					historyDiffRow.set("CURRENT_VALUE", true);
					historyDiffRow.set("HELPDESKID", null);
					DataObject dataObject = new WritableDataObject();
					dataObject.addRow(historyRow);
					dataObject.addRow(historyDiffRow);
					MDHSettings.getInstance().addAllHelpdeskData(dataObject);
					
				}
			apiRequest.commitTxn();
			// Runs after the commit, so child clean-up, whose failures it swallows anyway, cannot
			// undo the soft delete.
			deleteChildEntity(siteID);
		}
		finally{
			apiRequest.endTxn();
		}
		logger.info("markSiteAsDeleted completed");
	}

	/**
	 * Loads every PurchaseConfigValue row across helpdesks and points SHIPADDRESS and BILLADDRESS
	 * values that name the site at the default site. Every row is marked updated, changed or not,
	 * and written with one DataAccess.update; with no rows nothing is written.
	 */
	private void handlePurchaseDefaultSiteForDelete(Long siteID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseConfigValue"));
		sql.addSelectColumn(Column.getColumn("PurchaseConfigValue", "*"));
		DataObject dob = MDHSettings.getInstance().getAllHelpdeskData(sql);
		if(!dob.isEmpty() && dob.containsTable("PurchaseConfigValue")){
			for (Iterator itr = dob.getRows("PurchaseConfigValue"); itr.hasNext();) {
				Row purchaseRow = (Row) itr.next();
				if (purchaseRow != null) {
					Long shipAddress = (Long) purchaseRow.get("SHIPADDRESS");
					Long billAddress = (Long) purchaseRow.get("BILLADDRESS");
					if (shipAddress != null && shipAddress.equals(siteID)) {
						purchaseRow.set("SHIPADDRESS", ServiceDeskUtil.getInstance().getDefaultSiteId());
					}
					if (billAddress != null && billAddress.equals(siteID)) {
						purchaseRow.set("BILLADDRESS", ServiceDeskUtil.getInstance().getDefaultSiteId());
					}
					dob.updateRow(purchaseRow);
				}
			}
			DataAccess.update(dob);
		}
	}

	/**
	 * Removes what the soft-deleted site still owns: departments always, and SLAs, support groups
	 * and business rules only outside asset builds and when isConfigurationReferenced is false.
	 * Each step has its own empty catch, so one failure does not stop the rest.
	 */
	private void deleteChildEntity(Long siteID) throws Exception 
	{
		logger.log(Level.INFO, "deleteChildEntity started for site id: {0}", siteID);
		try
		{
			deleteSiteDepartments(siteID);
		}
		catch(Exception e){}
		if (!ServiceDeskUtil.getInstance().isAssetBuild() && !isConfigurationReferenced(siteID))
		{
			try
			{
				deleteSLASites(siteID, null);
			}
			catch(Exception e){}
			try
			{
				deleteGroupSite(siteID, null);
			}
			catch(Exception e){}
			try
			{
				deleteBRforTheGivenSite(siteID);
			}
			catch(Exception e){}
		}
		logger.log(Level.INFO, "deleteChildEntity completed for site id: {0}", siteID);
	}
	
	/**
	 * Reached only outside asset builds, because of the short-circuit in deleteChildEntity, so the
	 * reflectively created bridge is available.
	 */
	private Boolean isConfigurationReferenced(Long siteID) throws Exception
	{
    	AeSdpBridgeInterface aeSdpBridgeInterface  = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
    	return aeSdpBridgeInterface.isConfigurationReferenced(siteID);
	}
	
    /**
     * Delete with the thread's helpdesk and user cleared; see
     * skipQueryInterceptorAndPerformOperation.
     */
    private void skipQueryInterceptorAndDeleteData(Criteria deleteCriteria) throws Exception
    {
    	skipQueryInterceptorAndPerformOperation(deleteCriteria,null);
    }
    
    /**
     * Update with the thread's helpdesk and user cleared; see
     * skipQueryInterceptorAndPerformOperation.
     */
    private void skipQueryInterceptorAndUpdateData(UpdateQuery updateQuery) throws Exception
    {
    	skipQueryInterceptorAndPerformOperation(null,updateQuery);
    }
    
    /**
     * Clears the helpdesk and user from MDHThreadLocal for the one operation and puts both back in
     * finally, so a failing operation still leaves the thread as it was. A delete criterion wins
     * when both are given; with neither, nothing runs.
     */
    private void skipQueryInterceptorAndPerformOperation(Criteria deleteCriteria,UpdateQuery updateQuery) throws Exception
    {
        Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
        Long oldUserID = MDHThreadLocal.getUserId();
        try 
        {
            MDHThreadLocal.removeHelpdesk();
            MDHThreadLocal.removeUser();
            if (deleteCriteria!=null)
            {
            	persistenceRemote.delete(deleteCriteria);
            }
            else if (updateQuery!=null)
            {
            	persistenceRemote.update(updateQuery);
            }
        } 
        finally
        {
            MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
            MDHThreadLocal.setUserId(oldUserID);
        }
    }  
    
    /**
     * Deletes workflow groups tied to the site, outside asset builds. The subquery lists distinct
     * GROUPIDs of mappings that meet comparator 1 on SITEID against this site or sit on the
     * default site; the outer query keeps this site's mappings whose GROUPID meets comparator 9
     * against that list and joins their WFGroup rows across helpdesks. Failures are logged and
     * rethrown.
     */
    private void handleBRDeletion(Long siteId) throws Exception{
        logger.info("handleBRDeletion started for siteId: "+siteId);
    	if(!ServiceDeskUtil.getInstance().isAssetBuild())
    	{	
            try {
                    SelectQuery sqi =  new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping"));
                    sqi.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SGMAPPINGID"));
                    Criteria cri = new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"), siteId, 0);
                    
                    SelectQueryImpl distictGroupIDSQL = new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping"));
                    Criteria distictGroupIDCrit = new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"), siteId, 1).or(new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"), ServiceDeskUtil.getInstance().getDefaultSiteId(), 0));
                    distictGroupIDSQL.setCriteria(distictGroupIDCrit);
                    distictGroupIDSQL.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID").distinct());
                    Column distictGroupIDColumn = new DerivedColumn("GROUPID", distictGroupIDSQL);
                    
                    cri = cri.and(new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"), distictGroupIDColumn, 9));
                    sqi.setCriteria(cri);
                    Join join = new Join("WFRuleSiteToGroupMapping", "WFGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 1);
                    sqi.addJoin(join);
                    sqi.addSelectColumn(Column.getColumn("WFGroup", "ID"));	
                    DataObject groupObj = MDHSettings.getInstance().getAllHelpdeskData(sqi);
                    if(!groupObj.isEmpty() && groupObj.containsTable("WFGroup"))
                    {
                        // First pass: for each group, every rule's actions are deleted through a
                        // subquery on WFRule_Action_Map, with helpdesk and user cleared.
                        for (Iterator itr = groupObj.getRows("WFGroup"); itr.hasNext();)
                        {
                            Row groupRow = (Row) itr.next();
                            Long groupId = groupRow.getLong("ID");
                                SelectQueryImpl ruleActionSQL1;
                                Criteria ruleActionCrit1,actionCrit1;
                                Column derivedColumn1;        
                                Criteria ruleCrit = new Criteria(Column.getColumn("WFRule", "GROUPID"), groupId, 0);
                                DataObject ruleDO = MDHSettings.getInstance().getAllHelpdeskData("WFRule", ruleCrit);        
                                
                                if(!ruleDO.isEmpty() && ruleDO.containsTable("WFRule"))
                                {
                                    for (Iterator ruleItr = ruleDO.getRows("WFRule"); ruleItr.hasNext();)
                                    {
                                        Row ruleRow = (Row) ruleItr.next();
                                        Long ruleId = ruleRow.getLong("RULEID");
                                                ruleActionSQL1 = new SelectQueryImpl(Table.getTable("WFRule_Action_Map")); 
                                                ruleActionCrit1 = new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, 0);
                                                ruleActionSQL1.setCriteria(ruleActionCrit1);
                                                ruleActionSQL1.addSelectColumn(Column.getColumn("WFRule_Action_Map", "ACTIONID"));	
                                                derivedColumn1 = new DerivedColumn("ACTIONID", ruleActionSQL1);		

                                                actionCrit1 = new Criteria(Column.getColumn("WFAction", "ACTIONID"), derivedColumn1 , 8);									
                                                skipQueryInterceptorAndDeleteData(actionCrit1);  
                                    }
                                }
                                
                        }
                        // Second pass deletes the groups, after the action lookups through WFRule
                        // have all run while the groups were still present.
                        for (Iterator itr = groupObj.getRows("WFGroup"); itr.hasNext();)
                        {
                            Row groupRow = (Row) itr.next();
                            Long groupId = groupRow.getLong("ID");
                                Criteria groupCrit = new Criteria(Column.getColumn("WFGROUP", "ID"), groupId, 0);
                                skipQueryInterceptorAndDeleteData(groupCrit);
                        
                            
                        }
                    }
            } catch(Exception e) {
                logger.severe("Exception in handleBRDeletion: "+e.getMessage());
                e.printStackTrace();
                throw e;
            }
    	}
        logger.info("handleBRDeletion completed");
    }

	/**
	 * Deletes rows of contactInfoTableName whose contactInfoColumnName meets a criterion against a
	 * subquery listing mappingColumnName for the entity. Example: SDOrgContactInfo, CONTACTINFO_ID
	 * and ORG_ID for site 5 delete the AaaContactInfo rows that site 5 links to. This delete keeps
	 * the thread's helpdesk and user.
	 */
	public void deleteEntityContactInfo(String mappingTableName, String mappingColumnName, String criteriaColumnName,String contactInfoTableName, String contactInfoColumnName,Long entityID) throws Exception
	{
  
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable(mappingTableName));
		subQuery.addSelectColumn(Column.getColumn(mappingTableName, mappingColumnName));
	    subQuery.setCriteria(new Criteria(Column.getColumn(mappingTableName, criteriaColumnName), entityID,0));

	    DerivedColumn entityAssociatedContactID = new DerivedColumn(mappingColumnName, subQuery);
	    persistenceRemote.delete(new Criteria(new Column(contactInfoTableName, contactInfoColumnName), entityAssociatedContactID, 8));
	}
	// Delete the site
	private void deleteSite(Long siteID, Long userID) throws Exception
	{
		// Hard-deletes the site. The name is read first because the audit diff needs it once the
		// organisation row is gone. Templates (in service desk builds) move to the default site
		// and business rules are removed before the SDOrganization row is deleted with helpdesk
		// and user cleared; unmapped technicians then get the default site, site preferences are
		// cleared in every portal, and one delete audit is written across helpdesks, owned by user
		// 1 with a comment when userID is null.
		logger.info("Deleting site with ID: " + siteID + " and initiated by userID: " + userID);
		String siteName = ServiceDeskUtil.getInstance().getSiteName(siteID);
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
			updateDefaultSiteInOnDeleteRestrictAreas(siteID);
		}
		handleBRDeletion(siteID);
				// Deleting contact infomation before org details
		deleteEntityContactInfo("SDOrgContactInfo", "CONTACTINFO_ID", "ORG_ID", "AaaContactInfo", "CONTACTINFO_ID", siteID);
		deleteEntityContactInfo("SDOrgPostalAddr", "POSTALADDR_ID", "ORG_ID", "AaaPostalAddress", "POSTALADDR_ID", siteID);
		if (ServiceDeskUtil.isMSPLicense()) {
			// Under an MSP license, deleteMappingDetailsToDC runs for the account that owns the
			// site and for the site itself.
			DCCommonUtil.getInstance().deleteMappingDetailsToDC(MSPFactory.getAccountUtil().getAccountForSite(siteID), siteID);
		}
		skipQueryInterceptorAndDeleteData(new Criteria(new Column("SDOrganization", "ORG_ID"), siteID, 0));
		handleUserSiteMappingForSiteDelete();
		removeUserPreferenceInALLThePortal("ADMIN_SITEPREFERENCE", siteID);
		removeUserPreferenceInALLThePortal("ADMIN_USERSITEPREFERENCE", siteID);
		removeUserPreferenceInALLThePortal("support_groups_site", siteID);
		Row historyRow = new Row("AdminAuditHistory");
		historyRow.set("OPERATION", "delete");
		historyRow.set("ENTITY", "site");
		historyRow.set("COMMENT", userID == null ? "Associated entity movement completed. Hence deleting the site permanently." : null);
		historyRow.set("OPERATIONOWNERID", Long.valueOf(userID == null ? 1L : userID.longValue()));
		historyRow.set("IPADDRESS", APIContext.getClientIP());
		historyRow.set("USERAGENT", APIContext.getUserAgent());
		historyRow.set("ENTITYID" , siteID);
		historyRow.set("OPERATIONTIME",System.currentTimeMillis());
		
		Row historyDiffRow = new Row("AdminAuditHistoryDiff");
		historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		historyDiffRow.set("COLUMNNAME", "site");
		historyDiffRow.set("PREV_VALUE", siteName);
		historyDiffRow.set("CURRENT_VALUE", null);
		historyDiffRow.set("HELPDESKID", null);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(historyRow);
		dataObject.addRow(historyDiffRow);
		MDHSettings.getInstance().addAllHelpdeskData(dataObject);	
		logger.info("Deleting site with ID: " + siteID + " and initiated by userID: " + userID + " completed");
	}

	/**
	 * For each helpdesk, finds PortalTechnicians whose joined UserSiteMapping id is null and adds
	 * a mapping to the default site for each through TechSiteMappingUtil. The saved helpdesk and
	 * the saved skip-validation flag are put back after every helpdesk; an exception stops the
	 * loop and propagates.
	 */
	protected void handleUserSiteMappingForSiteDelete() throws Exception {
		logger.info("handleUserSiteMappingForSiteDelete started");
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		Boolean oldUserSkipValidation = MDHThreadLocal.skipUserValidation();
		DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		for (Iterator itr = helpDeskDO.getRows("HelpDeskDetails"); itr.hasNext();) {
			Row row = (Row) itr.next();
			Long helpDeskID = (Long) row.get("ID");
			try {
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				MDHThreadLocal.setUserSkipValidation(true);
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));

				Join userJoin = new Join("PortalTechnicians", "UserSiteMapping",
						new String[] { "USERID" }, new String[] { "USERID" }, 1);
				selectQuery.addJoin(userJoin);

				Criteria nullCriteria = new Criteria(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"), null,0);
				selectQuery.setCriteria(nullCriteria);
				selectQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
				selectQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));

				DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
				Iterator iterator = dataObject.getRows("PortalTechnicians");
				DataObject userSiteMappingDO = new WritableDataObject();
				while (iterator.hasNext()) {
					Row portalTechnicianRow = (Row) iterator.next();
					Long technicianID = portalTechnicianRow.getLong("USERID");
						Row userSiteMappingRow = TechSiteMappingUtil.getInstance().setAndReturnUserSitemappingRow(
							technicianID,ServiceDeskUtil.getInstance().getDefaultSiteId(),null);
						
						userSiteMappingDO.addRow(userSiteMappingRow);
					}
					if (userSiteMappingDO.containsTable("UserSiteMapping")) {
						persistenceRemote.add(userSiteMappingDO);
					}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
				MDHThreadLocal.setUserSkipValidation(oldUserSkipValidation);
			}
		}
		logger.info("handleUserSiteMappingForSiteDelete completed");
	}
	
	/**
	 * Points ChangeTplt_DefaultValues and ProjectTemplate rows from the site to the default site,
	 * each update run with helpdesk and user cleared.
	 */
	private void updateDefaultSiteInOnDeleteRestrictAreas(Long siteID) throws Exception{
		UpdateQueryImpl changeTpltQuery = new UpdateQueryImpl("ChangeTplt_DefaultValues");
		changeTpltQuery.setUpdateColumn("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
		changeTpltQuery.setCriteria(new Criteria(Column.getColumn("ChangeTplt_DefaultValues","SITEID"), siteID, 0));
		skipQueryInterceptorAndUpdateData(changeTpltQuery);
		UpdateQueryImpl projectTpltQuery = new UpdateQueryImpl("ProjectTemplate");
		projectTpltQuery.setUpdateColumn("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
		projectTpltQuery.setCriteria(new Criteria(Column.getColumn("ProjectTemplate","SITEID"), siteID, 0));
		skipQueryInterceptorAndUpdateData(projectTpltQuery);
	}
	
	/**
	 * Same technician repair as one iteration of handleUserSiteMappingForSiteDelete, run in
	 * whatever helpdesk the thread holds.
	 */
	public void addRowToUserSiteMapping() throws Exception{
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));

		Join userJoin = new Join("PortalTechnicians", "UserSiteMapping",
				new String[] { "USERID" }, new String[] { "USERID" }, 1);
		selectQuery.addJoin(userJoin);

		Criteria nullCriteria = new Criteria(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"), null,0);
		selectQuery.setCriteria(nullCriteria);
		selectQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		selectQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		Iterator iterator = dataObject.getRows("PortalTechnicians");
		DataObject userSiteMappingDO = new WritableDataObject();
		while (iterator.hasNext()) {
			Row portalTechnicianRow = (Row) iterator.next();
			Long technicianID = portalTechnicianRow.getLong("USERID");
				Row userSiteMappingRow = TechSiteMappingUtil.getInstance().setAndReturnUserSitemappingRow(
					technicianID,ServiceDeskUtil.getInstance().getDefaultSiteId(),null);
				
				userSiteMappingDO.addRow(userSiteMappingRow);
			}
			if (userSiteMappingDO.containsTable("UserSiteMapping")) {
				persistenceRemote.add(userSiteMappingDO);
			}
	}
	
	/**
	 * Clears a site preference: removeUserPreference runs in each helpdesk with validation
	 * skipped, then one delete across helpdesks removes UserPersonalize rows whose PERSONALIZEKEY
	 * meets comparator 10 against preferenceName and whose data holds the site. For
	 * support_groups_site the data is tested with comparator 22 against the fragment "id":"5",
	 * otherwise with comparator 0 against the whole {"id":"5"} (site 5). The caller's helpdesk is
	 * reloaded and skipping turned off even on failure.
	 */
	private void removeUserPreferenceInALLThePortal(String preferenceName,Long siteID) throws Exception
	{
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try
		{
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			MDHThreadLocal.setUserSkipValidation(true);
			while (itr.hasNext())
			{
				Row row = (Row) itr.next();
				Long helpDeskID = (Long) row.get("ID");
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				ServiceDeskUtil.getInstance().removeUserPreference(preferenceName, siteID.toString());
			}
			Criteria userPersonalizedCriteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), preferenceName,10);
			if(preferenceName.startsWith("support_groups_site")){
				userPersonalizedCriteria = userPersonalizedCriteria.and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"), "\"id\":\""+siteID+"\"", 22));
			}else{
				userPersonalizedCriteria = userPersonalizedCriteria.and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"), "{\"id\":\""+siteID+"\"}", 0));
			}
			MDHSettings.getInstance().deleteAllHelpdeskData(userPersonalizedCriteria);
		}
		finally
		{
			MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);
			MDHThreadLocal.setUserSkipValidation(false);
		}
	}
    /**
     * Reads and always removes the PortalSpecificAssociatedInfo that
     * checkSiteAssociationInAllPortals stored, so it cannot reach a later request on the same
     * thread; portals are notified only when it was set.
     */
    public void postprocessSiteDelete(APIRequest apiRequest) throws Exception
	{
		logger.info("postprocessSiteDelete started");
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		JSONObject siteAssociationHashMap = (JSONObject) MDHThreadLocal.getAdditionalInfo("PortalSpecificAssociatedInfo");
        MDHThreadLocal.removeAdditionalInfo("PortalSpecificAssociatedInfo");
		if (siteAssociationHashMap != null) 
		{
			logger.log(Level.INFO, "postprocessSiteDelete - notifying portal admins for site id: {0}", siteID);
			notifyPortalAdmins(siteID,siteAssociationHashMap, ServiceDeskUtil.getInstance().getSiteName(siteID));
		}
		logger.info("postprocessSiteDelete completed");
	}
	/**
	 * Rebuilds the site's SiteAssociation rows: existing ones are deleted first with helpdesk and
	 * user cleared, then for each portal a system log lists the blocking entities and that
	 * portal's admins are notified. A row is added for a portal unless its only entry is Portal
	 * User Criteria, and all rows go in one add across helpdesks at the end. Example: [asset] adds
	 * a row, [Portal User Criteria] only notifies. These rows stop handlePendingAssociation from
	 * letting an SDAdmin hard-delete the site.
	 */
	private void notifyPortalAdmins(Long siteID,JSONObject siteAssociationHashMap, String siteName) throws Exception 
	{
		logger.log(Level.INFO, "notifyPortalAdmins started for site id: {0}", siteID);
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		skipQueryInterceptorAndDeleteData(new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"), siteID, 0));
		DataObject siteAssociationDO = DataAccessUtil.getInstance().constructDataObject();
		HashMap<String, String> i18NEntityNameHashMap = geti18NHashMapOfEntityName();
		
		for (Object helpdeskid : siteAssociationHashMap.keySet()) 
		{
			try 
			{
				// Keys were written as helpdesk id strings by checkSiteAssociationInAllPortals and
				// are parsed back here.
				MDHThreadLocal.setHelpdeskId(Long.parseLong((String) helpdeskid));
				MDHThreadLocal.setUserSkipValidation(true);
				StringBuffer message = new StringBuffer();
				message.append(SDResourceBundle.getI18nMsg("sdp.site.delete.errorlog.message", new Object[]{siteName, ServiceDeskUtil.getInstance().getUserName()}));
				JSONArray siteAssociation = (JSONArray) siteAssociationHashMap.get((String) helpdeskid);
				if (siteAssociation.length()!=0)
				{
					for (int i=0; i < siteAssociation.length();i++)
					{
						String entityName = siteAssociation.getString(i);
						// Each entity becomes a new dash-prefixed line, using its resource key
						// from geti18NHashMapOfEntityName.
						message.append("\n-").append(SDResourceBundle.getI18nMsg(i18NEntityNameHashMap.get(entityName)));
					}
					if (siteAssociation.length()!=1 || !(siteAssociation.getString(0).equals("Portal User Criteria")))
					{
						siteAssociationDO.addRow(addSiteToNotForFurtherUsageList(siteID, true, helpdeskid));
					}
				}
				Long initiator = ServiceDeskUtil.getInstance().getUserId();
				// The returned log id is what the notification sent next refers to.
				Long errorLogId = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin","Site",message.toString(),"Unable to delete "+siteName+" since its being used inside the portal",2,3,initiator);
				sendNotificationToPortalAdmins(errorLogId, "site-association",initiator.intValue());
			} 
			finally 
			{
				MDHThreadLocal.setUserSkipValidation(false);
				MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
			}
		}
		if (siteAssociationDO.containsTable("SiteAssociation"))
		{
			MDHSettings.getInstance().addAllHelpdeskData(siteAssociationDO);
		}
		logger.log(Level.INFO, "notifyPortalAdmins completed for site id: {0}", siteID);
	}
	
	/**
	 * Delegates to ADUtil.updateUserOpNotify with a null second argument.
	 */
	public void sendNotificationToPortalAdmins(Long errorLogId, String notificationType,int initiator) throws Exception
	{
		ADUtil.getInstance().updateUserOpNotify(errorLogId, null, notificationType, initiator);
	}

	/**
	 * Dependency name to resource key for the notification message; the keys match names produced
	 * by getSiteAssociatedEntities and checkSiteAssociationInAllPortals, except users.
	 */
	private HashMap<String, String> geti18NHashMapOfEntityName() throws Exception
	{
		HashMap<String, String> i18NEntityNameHashMap = new HashMap<>();
		i18NEntityNameHashMap.put("asset","sdp.inventory.wsDetailView.tabHeader.assets");
		i18NEntityNameHashMap.put("request_template","sdp.admin.requesttemplate");
		i18NEntityNameHashMap.put("pm_task","sdp.admin.srequest.title");
		i18NEntityNameHashMap.put("holidays","sdp.admin.leftpanel.helpdesk.holidays");
		i18NEntityNameHashMap.put("tech_group_sla","sdp.admin.site.refer.list.label");
		i18NEntityNameHashMap.put("Portal User Criteria","esm.user.importcriteria");
		return i18NEntityNameHashMap;
	}
	
	/**
	 * Builds the SiteAssociation row for one portal; helpdeskid is stored as the map key string it
	 * was given.
	 */
	private Row addSiteToNotForFurtherUsageList(Long siteID, Boolean entityName,Object helpdeskid) throws Exception {
		Row siteAssociation = new Row("SiteAssociation");
		siteAssociation.set("ASSOCIATED_SITEID", siteID);
		siteAssociation.set("HELPDESKID", helpdeskid);
		return siteAssociation;
	}

	/**
	 * Loads candidate sites across helpdesks: SDOrganization joined to SiteDefinition, limited by
	 * getBaseCriteriaForSiteDelete and the caller's criteria, sorted on NAME. Outside asset
	 * builds, and unless the user is an SDOrgAdmin in an MDH setup, it also joins
	 * SiteConfigSettings rows for configs 4 and 2 under a SETTINGDETAIL criterion on refer and a
	 * HELPDESKID criterion on the thread's helpdesk; validateReferringInputID counts those rows.
	 */
	public DataObject getBaseSiteDOForDelete(Long ids[], Criteria criteria) throws Exception
	{
	    SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SDOrganization"));
	    sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
	    sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
	    sqImpl.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2));
		if (!ServiceDeskUtil.getInstance().isAssetBuild() && !(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))
		{
			Criteria joinCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Object[]{4, 2}, 8);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer",1, false));
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), Column.getColumn("SiteConfigSettings", "SITEID"),0));
		    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
			sqImpl.addJoin(new Join("SDOrganization", "SiteConfigSettings", joinCriteria, 1));
			sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
			sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
			sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
		}
	    Criteria baseCriteria = getBaseCriteriaForSiteDelete(ids);
	    sqImpl.setCriteria(baseCriteria.and(criteria));
	    sqImpl.addSortColumn(new SortColumn("SDOrganization", "NAME", true));
	    return MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
		
	}
	
	/**
	 * Lists each SDOrganization row as {id, name} in the DataObject's row order, which is name
	 * order for results of getBaseSiteDOForDelete.
	 */
	public JSONArray getValidSiteForAssociatedEntity(DataObject siteDO)throws Exception
	{
		Iterator validSites = siteDO.getRows("SDOrganization");
		JSONArray validSiteJSON = new JSONArray();
		JSONObject siteObject = new JSONObject();

		while (validSites.hasNext())
		{
			Row r = (Row) validSites.next();
			siteObject = new JSONObject();
			siteObject.put("id", r.get("ORG_ID"));
			siteObject.put("name", r.get("NAME"));
			validSiteJSON.put(siteObject);
		}
		return validSiteJSON;
	}
	/**
	 * Asks the bridge outside asset builds; asset builds get an empty object.
	 */
	public JSONObject getValidSiteForConfigEntity(DataObject siteDO)throws Exception
	{
		JSONObject validSiteJSON = new JSONObject();
		if(!ServiceDeskUtil.getInstance().isAssetBuild())
		{
			AeSdpBridgeInterface aeSdpBridgeInterface  = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			validSiteJSON = aeSdpBridgeInterface.getValidSiteForConfigEntity(siteDO);
			return validSiteJSON;
		}
		return validSiteJSON;
	}
	
	/**
	 * Inverse of SETTINGSMAP by name; an unknown name gives 0. Example: groups gives 4.
	 */
	public int getConfigIdForName(String configName)throws Exception{
		int configId = 0;
		if(configName.equals(SLA))
			configId = 6;
		else if(configName.equals(GROUPS))
			configId = 4;
		else if(configName.equals(TECHNICIANS))
			configId = 7;
		else if(configName.equals(HOLIDAYS))
			configId = 2;
		else if(configName.equals(DEPARTMENTS))
			configId = 3;
		return configId;
	}
	
	/**
	 * True only when the current API request's input has a non-empty for value among the three
	 * request rule and trigger names; a missing request, input or key gives false.
	 */
	public Boolean isSupportedForParamForRequestRules(){
		Boolean isSupported = Boolean.FALSE;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null){
			InputData inputData = apiRequest.inputData;
			if(inputData != null){
				JSONObject inputJson = inputData.getInputJSON();
				if(!JSONObject.NULL.equals(inputJson) && inputJson.has("for")){
					String forParam = inputJson.optString("for");
					if(forParam != null && !"".equals(forParam)){
						ArrayList<String> allowedParams = new ArrayList<String>();
						allowedParams.add("incident_request_business_rule");
						allowedParams.add("service_request_business_rule");
						allowedParams.add("request_custom_trigger");						
						if(allowedParams.contains(forParam)){
							isSupported = Boolean.TRUE;
						}
					}
				}
			}
		}
		return isSupported;
	}

	
	/**
	 * Returns null for a null or empty mode; otherwise {mode}, plus site {id as a string, name}
	 * when mode is refer and referringSite is set. Example: refer and 3 give {mode: refer, site:
	 * {id: "3", name: ...}}.
	 */
	public JSONObject constructConfigurationModeJSON(String mode, Long referringSite) throws Exception {
		JSONObject modeJSON = null;
		if (mode != null && !mode.isEmpty()) {
			modeJSON = new JSONObject();
			modeJSON.put(SiteUtil.MODE_KEY, mode);
		}
		if (SiteUtil.REFER_STRING_CONSTANT.equals(mode) && referringSite != null) {
			JSONObject siteDetailsJSON = new JSONObject();
			siteDetailsJSON.put("id", referringSite.toString());
			siteDetailsJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(referringSite));
			modeJSON.put("site", siteDetailsJSON);
		}
		return modeJSON;
	}

	/**
	 * Builds new configuration rows for a site. In an MDH setup with no settings, every
	 * SETTINGSMAP config gets a row, departments custom and the rest referring to the default
	 * site. Outside MDH, settingsObj must hold every SETTINGSMAP key with a mode, since
	 * getJSONObject and getString throw otherwise, and rows get the default helpdesk id when the
	 * thread holds none. In an MDH setup with settings given, the DataObject stays empty.
	 */
	public DataObject getSiteRelatedSettingsDOForAddOperation(JSONObject settingsObj, Object siteID) throws Exception {

		DataObject dataObject = new WritableDataObject();
		Set<Integer> configKeysSet = SETTINGSMAP.keySet();

		if (settingsObj == null && MDHSettings.getInstance().isMDHSetup()) {

			for (Integer key : configKeysSet) {
				dataObject.addRow(getSiteConfigSettingsRow(siteID, key,
						key.equals(Integer.valueOf(3)) ? SiteUtil.CUSTOM_STRING_CONSTANT : SiteUtil.REFER_STRING_CONSTANT,
						ServiceDeskUtil.getInstance().getDefaultSiteId()));
			}
		} else if (MDHSettings.getInstance().isMDHSetup() == false) {
			for (Integer key : configKeysSet) {

				JSONObject configModeData = settingsObj.getJSONObject(SETTINGSMAP.get(key));
				String mode = configModeData.getString("mode");

				Long refer_site = getReferenceSiteId(configModeData);
				if (MDHThreadLocal.getHelpdesk() == null) {
					dataObject.addRow(getSiteConfigSettingsRow(siteID, key, mode, refer_site, MDHSettings.getInstance().getDefaultHelpdeskId()));
				} else {
					dataObject.addRow(getSiteConfigSettingsRow(siteID, key, mode, refer_site));
				}
			}
		}

		return dataObject;
	}

	/**
	 * Edits the site's existing SiteConfigSettings rows for just the configurations present in
	 * settingsObj; each needs a mode, and custom forces the site's own id as the reference.
	 * Example: groups {mode: refer, site: {id: 3}} sets the group row to refer with
	 * REFER_TO_SITE_ID 3. A row for each edited config must already exist, and siteID must be a
	 * Long for the custom cast.
	 */
	public DataObject getSiteRelatedSettingsDOForEditOperation(JSONObject settingsObj, Object siteID) throws Exception {

		Criteria siteIDCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID,
				0);
		DataObject dataObject = DataAccessUtil.getInstance().get("SiteConfigSettings", siteIDCriteria);

		Iterator iterator = SETTINGSMAP.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			int configID = (Integer) entry.getKey();
			String configName = (String) entry.getValue();
			if (settingsObj.has(configName)) {
				JSONObject relatedSettings = settingsObj.getJSONObject(configName);
				// mode is required for each setting; the default site is used when no site is given
				String newMode = relatedSettings.getString(SiteUtil.MODE_KEY);
				Long refer_site = getReferenceSiteId(relatedSettings);

				if (newMode.equalsIgnoreCase(SiteUtil.CUSTOM_STRING_CONSTANT)) {
					refer_site = (Long) siteID;
				}
				
				Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configID,
						0);
				Row relatedSettingRow = dataObject.getRow("SiteConfigSettings", criteria);

				relatedSettingRow.set("REFER_TO_SITE_ID", refer_site);
				relatedSettingRow.set("SETTINGDETAIL", newMode);
				dataObject.updateRow(relatedSettingRow);
			}
		}

		return dataObject;
	}

	/**
	 * Same row without a HELPDESKID.
	 */
	private Row getSiteConfigSettingsRow(Object siteID, Integer configId, String mode,
			Object referringSite) {
		return getSiteConfigSettingsRow(siteID, configId, mode, referringSite, null);

	}

	/**
	 * Custom, compared ignoring case, always refers to the site itself whatever referringSite
	 * holds; HELPDESKID is set only when given.
	 */
	private Row getSiteConfigSettingsRow(Object siteID, Integer configId, String mode, Object referringSite,
			Long helpdeskid) {
		Row siteConfigSettingsRow = new Row("SiteConfigSettings");
		siteConfigSettingsRow.set("SITEID", siteID);
		siteConfigSettingsRow.set("CONFIGID", configId);
		if (mode.equalsIgnoreCase(SiteUtil.CUSTOM_STRING_CONSTANT)) {
			siteConfigSettingsRow.set("REFER_TO_SITE_ID", siteID);
		} else {
			siteConfigSettingsRow.set("REFER_TO_SITE_ID", referringSite);
		}
		siteConfigSettingsRow.set("SETTINGDETAIL", mode);
		if (helpdeskid != null) {
			siteConfigSettingsRow.set("HELPDESKID", helpdeskid);
		}
		return siteConfigSettingsRow;

	}

    public Long getReferenceSiteId(JSONObject obj) throws Exception
    {
        String mode = obj.optString(MODE_KEY,"");
        Long defaultSiteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        
        //Any mode other than refer uses the default site reference
        if(REFER_STRING_CONSTANT.equals(mode))
        {
            // For refer with a site object, a non-zero id is returned as given, -1 included; id 0
            // or missing makes it look the name up and throw a localized not-exist message, with
            // the name HTML-attribute encoded, when unknown. Refer without a site object also
            // yields the default site. Example: {mode: refer, site: {name: HQ}} returns HQ's id.
            Object site = obj.opt("site");
            if(site != null && site instanceof JSONObject)
            {
			Long siteID = ((JSONObject) site).optLong("id");
			String siteName = ((JSONObject) site).optString("name");
                if(siteID == 0 && siteName!=null)
                {
                    siteID = ServiceDeskUtil.getInstance().getSiteId(siteName);
                    if(siteID == null)
                    {
						throw new Exception(SDResourceBundle.getI18nMsg("mdh.data.not.exist",
								new Object[] { XSSEncoder.getInstance().encodeHTMLAttribute(siteName) }));
                    }
                }
                return siteID;
            }
        }
        return defaultSiteId;
    }
	
	/**
	 * Adds the SDOrgContactInfo and SDOrgPostalAddr link rows for the site only when the
	 * DataObject holds the info row and no link row yet, so a repeated call adds nothing; the
	 * first info row's id is linked.
	 */
	public void updateDOForContactAndPostalMappingTable(DataObject dataObject, Object siteID) throws Exception {
		if (dataObject.containsTable("AaaContactInfo") && !dataObject.containsTable("SDOrgContactInfo")) {
			Row row = new Row("SDOrgContactInfo");
			row.set("ORG_ID", siteID);
			row.set("CONTACTINFO_ID", dataObject.getFirstRow("AaaContactInfo").get("CONTACTINFO_ID"));
			dataObject.addRow(row);
		}
		if (dataObject.containsTable("AaaPostalAddress") && !dataObject.containsTable("SDOrgPostalAddr")) {
			Row row = new Row("SDOrgPostalAddr");
			row.set("ORG_ID", siteID);
			row.set("POSTALADDR_ID", dataObject.getFirstRow("AaaPostalAddress").get("POSTALADDR_ID"));
			dataObject.addRow(row);
		}
	}
	
    /**
     * One-row existence check on SiteIPMapping for the site, as isAssetAssociated does for assets.
     */
    private Boolean isSiteIpMapped(Long siteID) throws Exception
    {
        Criteria crt = new Criteria(Column.getColumn("SiteIPMapping","SITEID"), siteID, 0);
        
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
        sqImpl.addSelectColumn(Column.getColumn("SiteIPMapping","ID"));
        sqImpl.addSelectColumn(Column.getColumn("SiteIPMapping","SITEID"));
        sqImpl.setCriteria(crt);
        
        // Set the Range
        Range range = new Range(0, 1);
        SortColumn sc = new SortColumn("SiteIPMapping","ID", true);
        DataAccessUtil.setRangeWithSort(sqImpl, range, new SortColumn[]{sc});

        DataObject assetDO = DataAccessUtil.getInstance().get(sqImpl);
        if(assetDO.containsTable("SiteIPMapping"))
        {
            return true;
        }
        return false;
    }
    
	/**
	 * Returns null in this class.
	 */
	public DataObject getSiteDOForDeleteForMSP(Long[] ids, Criteria criteria) throws Exception {
		return null;
	}
	
	/**
	 * API specific handling to check Dependencies for site deletion
     * */
	public boolean checkDeletionForMSP(APIRequest apiRequest, EntityMessages messages) throws Exception {
		// Returns true unconditionally in this class.
		return true;
	}
	
	/**
	 * Deletes each non-deleted support group of the site through the API, one at a time, in the
	 * thread's current helpdesk; a failure is logged and the next group is still tried, so no
	 * single group failure reaches the caller.
	 */
	public void deleteCustomSiteSupportGroups(Long siteId) throws Exception {
		logger.log(Level.INFO, "Entering deleteCustomSiteSupportGroups for Site ID {0}", new Object[]{ siteId });
		Criteria c1 = new Criteria(Column.getColumn("QueueDefinition", "SITEID") , siteId , 0) ;
		c1 = c1.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.valueOf(false),0));
		DataObject dataObject = ResourcesUtil.getInstance().get("QueueDefinition" , c1);
		ArrayList<Long> groupIds = new ArrayList<>();
		Iterator it = dataObject.getRows("QueueDefinition");
		while (it.hasNext()) {			
			Row r = (Row) it.next();
			groupIds.add(r.getLong("QUEUEID"));
		}
		if(!groupIds.isEmpty()) {
			logger.log(Level.INFO, "Deleting {0} support group(s) for Site ID {1}. Group IDs: {2}",
					new Object[]{groupIds.size(), siteId, groupIds});
			for (Long groupId : groupIds) {
				try {
					APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("support_group", groupId, null, MDHThreadLocal.getUserId(), false, false, false, null);
					if(!SDPAPIUtil.isAPICallSuccessfull(delRequest)) {
						logger.log(Level.SEVERE, "Deletion/Marking as Inactive of the Support Groups during site edit failed Group ID {0}", groupId);
					} else {
						logger.log(Level.INFO, "Successfully deleted support group ID {0} for Site ID {1}", 
								new Object[]{groupId, siteId});
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occurred while deleting Support Group ID {0} for Site ID {1}",
							new Object[]{groupId, siteId});
					logger.log(Level.SEVERE, "Exception details: ", e);
				}
			}
		} else {
			logger.log(Level.INFO, "No support groups found to delete for Site ID {0}", siteId);
		}
		logger.log(Level.INFO, "Exiting deleteCustomSiteSupportGroups for Site ID {0}", siteId);
	}
	
	/**
	 * Collects every HolidayDefinition row of the site, with no ISDELETED filter, and removes them
	 * in one bulk holiday delete; failures are only logged.
	 */
	public void deleteCustomSiteHolidays(Long siteId) throws Exception {
		logger.log(Level.INFO, "Entering deleteCustomSiteHolidays for Site ID {0}", new Object[]{ siteId });
		Criteria c1 = new Criteria(Column.getColumn("HolidayDefinition", "SITEID") , siteId , 0) ;
		DataObject dataObject = ResourcesUtil.getInstance().get("HolidayDefinition" , c1);
		ArrayList<Long> holidayIds = new ArrayList<>();
		Iterator it = dataObject.getRows("HolidayDefinition");
		while (it.hasNext()) {			
			Row r = (Row) it.next();
			holidayIds.add(r.getLong("HOLIDAYDEFINITIONID"));
		}
		if(!holidayIds.isEmpty()) {
			logger.log(Level.INFO, "Deleting {0} holidays for Site ID {1}. Holiday IDs: {2}",
					new Object[]{holidayIds.size(), siteId, holidayIds});
			try {
				APIRequest delRequest = SDPAPIUtil.invokeBulkDelete("holiday", holidayIds.toArray(new Long[0]), null, MDHThreadLocal.getUserId(), false, false, false, null, false);
				if(!SDPAPIUtil.isAPICallSuccessfull(delRequest)) {
					logger.log(Level.SEVERE, "Deletion of the Holidays during site edit failed for Site ID {0}", siteId);
				} else {
					logger.log(Level.INFO, "Successfully deleted holidays for Site ID {0}", siteId);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while deleting Holidays for Site ID {0}", siteId);
				logger.log(Level.SEVERE, "Exception details: ", e);
			}
		} else {
			logger.log(Level.INFO, "No holidays found to delete for Site ID {0}", siteId);
		}
		logger.log(Level.INFO, "Exiting deleteCustomSiteHolidays for Site ID {0}", siteId);
	}
	
	/**
	 * Starts as true, so if the site lookup throws the site counts as valid; otherwise the result
	 * is whether getAllSite holds the id.
	 */
	public boolean isValidSite(Long siteID) {
		boolean isValidSite = true;
		try {
			isValidSite = ServiceDeskUtil.getInstance().getAllSite().containsKey(siteID) ? true : false;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occured while checking Given site id is valid or not : {0} ........{1}",
					new Object[] { siteID, ex });
		}
		return isValidSite;
	}

	/**
	 * Same pattern with getAllSite(true): a lookup failure reports the site as active.
	 */
	public boolean isActiveSite(Long siteId) {
		boolean isActiveSite = true;
		try {
			isActiveSite = ServiceDeskUtil.getInstance().getAllSite(true).containsKey(siteId) ? true : false;
		} catch (Exception ex) {
			logger.log(Level.INFO,
					"Exception occured while checking Given site id is Active or inactive site : {0} ........{1}",
					new Object[] { siteId, ex });
		}
		return isActiveSite;
	}
	
	/**
	 * Formats epoch milliseconds with the user's date pattern in UTC and the US locale, so the
	 * text does not depend on the server's zone or locale. Example: time 0 gives the epoch's UTC
	 * day written in the user's pattern.
	 */
	public String getDateAsString(Long userId, Long time) throws Exception {
		TimeZone stm = TimeZone.getTimeZone("UTC");
		GregorianCalendar gC = new GregorianCalendar(stm);
		gC.setTime(new Date(time));
		SimpleDateFormat format = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(userId), Locale.US);
		format.setTimeZone(stm);
		return format.format(gC.getTime());
	}
    
}
