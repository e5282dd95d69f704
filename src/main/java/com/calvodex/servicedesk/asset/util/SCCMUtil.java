package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Utility class for SCCM Tool. 
 *
 */
public class SCCMUtil {

	public static final Object SCCMWINDOWS = "Windows";
	public static final Object SCCMSQL = "sql";

	private static Logger logger = Logger.getLogger(SCCMUtil.class.getName());

	/**
	 * The cache key is built from the class name, giving "SCCMUTIL_VALIDATIONKEYS". Renaming the
	 * class changes the key and orphans keys already cached.
	 */
	private final static String SCCMUTIL_VALIDATIONKEYS = SCCMUtil.class.getSimpleName().toUpperCase() + "_VALIDATIONKEYS";

	/**
	 * Sets the validation keys to cache.
	 * @param validationKeys
	 */
	private static void setValidationKeys(ConcurrentHashMap<String, SCCMValidationWrapper> validationKeys) {
		SCCMUtil.validationKeys = validationKeys;
		ExternalCacheRepositoryImpl.getInstance().addToCache(SCCMUTIL_VALIDATIONKEYS, validationKeys);
	}

	/**
	 * Returns the current set of validation keys.
	 * @return the validation keys from the external cache, or the local copy if the cache has none
	 */
	private static ConcurrentHashMap<String, SCCMValidationWrapper> getValidationKeys() {
		// The external cache wins over the local field. When it holds a map, the local field is
		// replaced by it, and the local map is used only when the cache returns null.
		Object validationKeysObj = ExternalCacheRepositoryImpl.getInstance().getFromCache(SCCMUTIL_VALIDATIONKEYS);
		if(validationKeysObj != null) {
			validationKeys = (ConcurrentHashMap<String, SCCMValidationWrapper>) validationKeysObj;
		}
		return validationKeys;
	}

	/**
	 * Keeps a local cache of the validation keys generated for SCCM
	 */
	private static ConcurrentHashMap<String, SCCMValidationWrapper> validationKeys = new ConcurrentHashMap<String, SCCMValidationWrapper>();


	/**
	 * Gets the details for SCCM Configurations for a given SCCMID
	 * @param sccmId The SCCMID to search for
	 * @return DataObject Set of matching details
	 * @throws Exception
	 */
	public static DataObject getSCCMConfigurationsDO(long sccmId) throws Exception {
		SelectQuery sccmQuery = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
		sccmQuery.addSelectColumn(Column.getColumn("SCCMConfigInfo", "*"));
		Criteria c = new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, QueryConstants.EQUAL);
		sccmQuery.setCriteria(c);
		return DataAccessUtil.getInstance().get(sccmQuery);
	}

	/**
	 * Gets Additional details for a given SCCM ID including DB Auth ID and PWD ID.
	 * @param sccmId The SCCMID to search for
	 * @return DataObject Set of matching data objects
	 * @throws Exception
	 */
	public static DataObject getSCCMDetailsDO(long sccmId) throws Exception {
		SelectQuery sccmDetails = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
		Join credJoinSccm = new Join("Credentials", "SCCMCredentials", new String[] {"CREDENTIALID"}, new String[] {"CREDENTIALID"}, Join.LEFT_JOIN);
		Join credJoinPwd = new Join("Credentials", "PasswordInfo", new String[] {"PASSWORDID"}, new String[] {"PASSWORDID"}, Join.LEFT_JOIN);
		// This join is added first because the other two joins start from Credentials. All joins
		// are left joins, so a config without credentials is still returned.
		Join SccmJoinCred = new Join ("SCCMConfigInfo", "Credentials", new String[] {"CREDENTIALID"}, new String[] {"CREDENTIALID"}, Join.LEFT_JOIN);
		sccmDetails.addJoin(SccmJoinCred);
		sccmDetails.addJoin(credJoinSccm);
		sccmDetails.addJoin(credJoinPwd);
		sccmDetails.addSelectColumn(Column.getColumn("SCCMConfigInfo", "*"));
		sccmDetails.addSelectColumn(Column.getColumn("Credentials", "*"));
		sccmDetails.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
		sccmDetails.addSelectColumn(Column.getColumn("SCCMCredentials", "*"));
		Criteria c = new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, QueryConstants.EQUAL);
		sccmDetails.setCriteria(c);
		return ResourcesUtil.getInstance().get(sccmDetails);
	}

	/**
	 * Adds New SCCM Settings and Schedules Scan for the same.
	 * @param newSettings Mandatory params - name, description, sccmHostName, port, dbName, credId, sccmStartDate, repeatFreq, siteId
	 * @return DataObject Constructed with the newly inserted SCCMConfigInfo and SCCMLastScanMap rows
	 * @throws Exception
	 */
	public static DataObject addSCCMSettings(JSONObject newSettings) throws Exception {
		DataObject sccmDO = DataAccessUtil.getInstance().constructDataObject();
		String name = newSettings.getString("name");
		String description = newSettings.getString("description");
		String hostName = newSettings.getString("sccmHostName");
		String port = newSettings.getString("port");
		String dbName = newSettings.getString("dbName");
		String credId = newSettings.getString("credId");
		String date = newSettings.getString("sccmStartDate");
		String repeatFreq = newSettings.getString("repeatFreq");
		String siteId = newSettings.getString("siteId");
		long sccmSiteId = Long.parseLong(siteId);
		Row sccmConfigRow = new Row("SCCMConfigInfo");
		sccmConfigRow.set("NAME", name);
		sccmConfigRow.set("DESCRIPTION", description);
		sccmConfigRow.set("HOSTNAME", hostName);
		sccmConfigRow.set("PORT", Long.parseLong(port));
		sccmConfigRow.set("DBNAME", dbName);
		// A siteId of -1 means no site, and the column is left unset on insert.
		if(sccmSiteId!=-1) {
			sccmConfigRow.set("ASSOCIATEDTOSITE", sccmSiteId);
		}
		// An empty credId means no credentials are stored. A null CREDENTIALID makes
		// getSCCMConnectionDetails and getSCCMDetailsAsJSON report dbAuth "true".
		if(!"".equals(credId))
			sccmConfigRow.set("CREDENTIALID", Long.parseLong(credId));
		else{
			sccmConfigRow.set("CREDENTIALID",null);
		}
		sccmDO.addRow(sccmConfigRow);
		// The config row is stored first so the generated SCCMID is available. The schedule name
		// is built from it, and the SCHEDULE_ID is then written back by a second update.
		sccmDO = ResourcesUtil.getInstance().add(sccmDO);
		sccmConfigRow = sccmDO.getFirstRow("SCCMConfigInfo");
		Long sccmId = (Long)sccmConfigRow.get("SCCMID");
		DataObject schDO = scheduleSCCM(sccmId, date, repeatFreq);
		if(schDO.containsTable("Task_Input")) {
			long schId = (Long)schDO.getFirstValue("Task_Input", "SCHEDULE_ID");
			sccmConfigRow.set("SCHEDULE_ID", schId);
		}
		// Every config gets a last-scan row keyed by SCCMID. updateSCCMScanStartAudit only updates
		// this row, so without it the last scan would never be linked.
		Row sccmLastScanRow = new Row("SCCMLastScanMap");
		sccmLastScanRow.set("SCCMID", sccmId);
		sccmDO.addRow(sccmLastScanRow);
		sccmDO.updateRow(sccmConfigRow);
		sccmDO = ResourcesUtil.getInstance().update(sccmDO);
		// A null result from the update is logged as a failure. The null is still returned to the
		// caller.
		if(sccmDO!=null){
			ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "SCCM: "+name+" has been added successfully.", "INFO", 2, 1);
		}
		else{
			ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "SCCM: "+name+" could not be added successfully. Internal error occured.", "INFO", 2, 1);
		}
		return sccmDO;
	}

	/**
	 * updates the SCCM Settings and Schedules Scan for the same.
	 * @param updatedSettings
	 * @return DataObject Constructed with the updated SCCMConfigInfo row
	 * @throws Exception
	 */
	public static DataObject updateSCCMSettings(JSONObject updatedSettings) throws Exception {
		String name = updatedSettings.getString("name");
		String description = updatedSettings.getString("description");
		String hostName = updatedSettings.getString("sccmHostName");
		String port = updatedSettings.getString("port");
		String dbName = updatedSettings.getString("dbName");
		String credId = updatedSettings.getString("credId");
		String date = updatedSettings.getString("sccmStartDate");
		String repeatFreq = updatedSettings.getString("repeatFreq");
		String siteId = updatedSettings.getString("siteId");
		String siteName = (siteId !=null && !siteId.equals("-1")) ? ServiceDeskUtil.getInstance().getSiteName(Long.parseLong(siteId)) : "-";
		String sccmId = updatedSettings.getString("sccmId");
		long sccmSiteId = Long.parseLong(siteId);
		DataObject sccmDO = SCCMUtil.getSCCMConfigurationsDO(Long.parseLong(sccmId));
		Row oldConfigRow = sccmDO.getRow("SCCMConfigInfo");
		Long oldSiteId = oldConfigRow.getLong("ASSOCIATEDTOSITE");
		logger.log(Level.INFO, "SCCMUtil.updateSCCMSettings(): oldSiteId from DB - "+oldSiteId);
		// A missing or -1 site on either side shows as "-". The log message mentions the site only
		// when the old and new names differ.
		String oldSiteName = (oldSiteId != null && !oldSiteId.equals(-1l)) ? ServiceDeskUtil.getInstance().getSiteName(oldSiteId) : "-";
		String SuccessMsg = "SCCM: "+name+" has been updated successfully. ";
		if(!siteName.equals(oldSiteName)){
			String siteDiff = "Site updated from "+oldSiteName+" to "+siteName;
			SuccessMsg = SuccessMsg + siteDiff;
		}
		// The old schedule is deleted by the same name scheduleSCCM builds, "SCCM" + id +
		// "Schedule". This keeps the new schedule added below from sitting beside the old one.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "SCCM"+ sccmId.toString()+"Schedule",QueryConstants.EQUAL));
		Row sccmConfigRow = sccmDO.getRow("SCCMConfigInfo");
		sccmConfigRow.set("NAME", name);
		sccmConfigRow.set("DESCRIPTION", description);
		sccmConfigRow.set("HOSTNAME", hostName);
		sccmConfigRow.set("PORT", Long.parseLong(port));
		sccmConfigRow.set("DBNAME", dbName);
		if(sccmSiteId!=-1) {
			sccmConfigRow.set("ASSOCIATEDTOSITE", sccmSiteId);
		}else{
			sccmConfigRow.set("ASSOCIATEDTOSITE", null);
		}
		if(!"".equals(credId))
			sccmConfigRow.set("CREDENTIALID", Long.parseLong(credId));
		else{
			sccmConfigRow.set("CREDENTIALID",null);
		}
		sccmDO.updateRow(sccmConfigRow);
		sccmDO = ResourcesUtil.getInstance().update(sccmDO);
		DataObject schDO = scheduleSCCM(Long.parseLong(sccmId), date, repeatFreq);
		if(schDO.containsTable("Task_Input")) {
			long schId = (Long)schDO.getFirstValue("Task_Input", "SCHEDULE_ID");
			sccmConfigRow.set("SCHEDULE_ID", schId);
		}
		sccmDO.updateRow(sccmConfigRow);
		sccmDO = ResourcesUtil.getInstance().update(sccmDO);
		if(sccmDO!=null){
			ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", SuccessMsg, "INFO", 2, 2);
		}
		else{
			ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "SCCM: "+name+" has not been updated successfully. Internal error occured.", "INFO", 2, 2);
		}
		return sccmDO;
	}

	/** 
	 * Schedules SCCM scan.
	 * @param sccmId
	 * @param date
	 * @param repeatFreq repeat interval in days
	 * @return DataObject of the added schedule
	 */
	public static DataObject scheduleSCCM(Long sccmId, String date, String repeatFreq) {
		CalendarScheduler scheduler = new CalendarScheduler();
		String scheduleName = "SCCM"+ sccmId.toString()+"Schedule"; 
		Properties prop = new Properties();
		prop.setProperty("scheduleName", scheduleName);
		prop.setProperty("workflowName", "SccmScheduleTemplate");
		Long repeatHrs = Long.parseLong(repeatFreq);
		// The interval is given in days but scheduled hourly, so it is converted to hours; 7 days
		// gives a timePeriod of 168. A non-numeric repeatFreq throws NumberFormatException.
		repeatHrs = repeatHrs *24;
		prop.setProperty("scheduleType", "Hourly");
		prop.setProperty("startDate", date);
		prop.setProperty("timePeriod", repeatHrs.toString());
		DataObject schDO = scheduler.addSchedule(prop);
		return schDO;
	}

	/**
	 * Gets the details for all SCCM Configurations added so far in DB
	 * @return DataObject Set of matching details
	 * @throws Exception
	 */
	public static DataObject getAllSCCMDO() throws Exception {
		SelectQuery sccmDetails = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
		// Left joins keep configurations that have never been scanned or have no schedule. Their
		// scan and schedule columns come back empty.
		Join sccmJoinlsmap = new Join("SCCMConfigInfo", "SCCMLastScanMap", new String[] {"SCCMID"}, new String[] {"SCCMID"}, Join.LEFT_JOIN);
		Join lsmapJoinAudit = new Join("SCCMLastScanMap", "SCCMScanAudit", new String[] {"AUDITID"}, new String[] {"AUDITID"}, Join.LEFT_JOIN);
		Join sccmJoinTaskInput = new Join("SCCMConfigInfo", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN);
		sccmDetails.addJoin(sccmJoinlsmap);
		sccmDetails.addJoin(lsmapJoinAudit);
		sccmDetails.addJoin(sccmJoinTaskInput);
		sccmDetails.addSelectColumn(Column.getColumn("SCCMConfigInfo", "*"));
		sccmDetails.addSelectColumn(Column.getColumn("SCCMLastScanMap", "*"));
		sccmDetails.addSelectColumn(Column.getColumn("SCCMScanAudit", "*"));
		sccmDetails.addSelectColumn(Column.getColumn("Task_Input", "*"));

		return ResourcesUtil.getInstance().get(sccmDetails);
	}

	/**
	 * returns whether or not the SCCM given was previously successfully scanned at least once.
	 * @param sccmId
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean hasHadASuccessfulScan(Long sccmId) throws Exception {
		SelectQuery successQuery = new SelectQueryImpl(new Table("SCCMScanAudit"));
		successQuery.addSelectColumn(Column.getColumn("SCCMScanAudit", "AUDITID"));
		Criteria c1 = new Criteria(Column.getColumn("SCCMScanAudit", "SCCMID"), sccmId, QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("SCCMScanAudit", "SCANSTATUS"), true, QueryConstants.EQUAL);
		c1 = c1.and(c2);
		successQuery.setCriteria(c1);
		DataObject sDO = ResourcesUtil.getInstance().get(successQuery);
		// The result contains the table only when at least one audit with SCANSTATUS true exists
		// for this SCCM.
		if(sDO.containsTable("SCCMScanAudit")) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Given a scan ID i.e, sccmID, this method returns the appropriate properties object to connect to the correspondng server
	 * @param sccmId
	 * @return Properties object containing hostname, username, dbname, port, auth mode, domain name and password (if required)
	 * @throws Exception
	 */
	public static Properties getSCCMConnectionDetails(long sccmId) throws Exception {
		Properties prop = new Properties();
		SelectQuery sccmConfig = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
		sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "SCCMID"));
		sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "HOSTNAME"));
		sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "DBNAME"));
		sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "CREDENTIALID"));
		sccmConfig.addSelectColumn(Column.getColumn("SCCMConfigInfo", "PORT"));
		Criteria c = new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, QueryConstants.EQUAL);
		sccmConfig.setCriteria(c);
		DataObject sccmTaskIdDO = DataAccessUtil.getInstance().get(sccmConfig);
		Row sccmConfigRow = sccmTaskIdDO.getFirstRow("SCCMConfigInfo");
		prop.setProperty("hostName", (String)sccmConfigRow.get("HOSTNAME"));
		prop.setProperty("databaseName", (String)sccmConfigRow.get("DBNAME"));
		prop.setProperty("port", ((Long)sccmConfigRow.get("PORT")).toString());
		Long credId = (Long)sccmConfigRow.get("CREDENTIALID");
		String dbAuth = "true";
		if(credId != null) {
			SelectQuery sccmCredsQuery = new SelectQueryImpl(Table.getTable("Credentials"));
			String[] credIdCol = {"CREDENTIALID"};
			String[] pwdIdCol = {"PASSWORDID"};
			Join credJoinSccm = new Join("Credentials", "SCCMCredentials", credIdCol, credIdCol, Join.LEFT_JOIN);
			sccmCredsQuery.addJoin(credJoinSccm);
			Join credJoinPwd = new Join("Credentials", "PasswordInfo", pwdIdCol, pwdIdCol, Join.LEFT_JOIN);
			sccmCredsQuery.addJoin(credJoinPwd);
			sccmCredsQuery.addSelectColumn(Column.getColumn("Credentials", "*"));
			sccmCredsQuery.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
			sccmCredsQuery.addSelectColumn(Column.getColumn("SCCMCredentials", "*"));
			Criteria cri = new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), credId, QueryConstants.EQUAL);
			sccmCredsQuery.setCriteria(cri);
			DataObject sccmCredDO = DataAccessUtil.getInstance().get(sccmCredsQuery);
			prop.setProperty("username", (String)sccmCredDO.getFirstValue("Credentials", "USERNAME"));
			prop.setProperty("domain", (String)sccmCredDO.getFirstValue("SCCMCredentials", "DOMAIN"));
			String dbPassword = (String)sccmCredDO.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
			// The stored password is decoded with Encoder.convertFromBase before it is handed out
			// as a connection property.
			prop.setProperty("password", Encoder.convertFromBase(dbPassword));
			dbAuth = "false";
		}
		// dbAuth is "true" only when the config has no credential. Username, domain and password
		// are set only in the "false" case.
		prop.setProperty("dbAuth", dbAuth);
		return prop;
	}

	/**
	 * Verifies whether or not the audit can be updated by the requester based on the token received.
	 * @param sccmId
	 * @param pass
	 * @return boolean True if the audit token matches the running scan token, else false
	 * @throws Exception
	 */
	public static boolean verifyAuditUpdate(Long sccmId, String pass) throws Exception {
		SelectQuery auditQuery = new SelectQueryImpl(Table.getTable("SCCMScanAudit"));
		auditQuery.addSelectColumn(Column.getColumn("SCCMScanAudit", "AUDITID"));
		auditQuery.addSelectColumn(Column.getColumn("SCCMScanAudit", "AUDITTOKEN"));
		Criteria c = new Criteria(Column.getColumn("SCCMScanAudit", "SCCMID"), sccmId, QueryConstants.EQUAL);
		// Only audits still marked running are considered. If none is running, no token can match
		// and the update is refused.
		c = c.and(new Criteria(Column.getColumn("SCCMScanAudit", "ISRUNNING"), true, QueryConstants.EQUAL));
		auditQuery.setCriteria(c);
		DataObject auditDO = ResourcesUtil.getInstance().get(auditQuery);
		if(!auditDO.containsTable("SCCMScanAudit")) {
			return false;
		}
		String auditToken = (String)auditDO.getFirstValue("SCCMScanAudit", "AUDITTOKEN");
		// The token must match exactly; a null pass never matches.
		if(auditToken.equals(pass)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Adds a running audit row for a starting scan and links it as the last scan of the SCCM.
	 * @param audit
	 * @return DataObject containing the added audit row
	 * @throws Exception
	 */
	public static DataObject updateSCCMScanStartAudit(Map<String, Object> audit) throws Exception {
		Long sccmId = (Long) audit.get("sccmId");
		String sccmName = (String) audit.get("sccmName");
		String auditToken = (String) audit.get("auditToken");
		java.sql.Timestamp startTime = (java.sql.Timestamp) audit.get("startTime");
		DataObject addAuditDO = ResourcesUtil.getInstance().constructDataObject();
		Row auditRow = new Row("SCCMScanAudit");
		auditRow.set("SCCMID", sccmId);
		auditRow.set("SCCMNAME", sccmName);
		auditRow.set("AUDITTOKEN", auditToken);
		auditRow.set("ISRUNNING", true);
		auditRow.set("STARTTIME", startTime);
		addAuditDO.addRow(auditRow);
		// The audit row is stored first to get its generated AUDITID. The SCCM's last-scan map
		// entry is then pointed at this new audit.
		addAuditDO = ResourcesUtil.getInstance().add(addAuditDO);
		Long auditId = (Long) addAuditDO.getFirstValue("SCCMScanAudit", "AUDITID");
		UpdateQuery lastScanUpd = new UpdateQueryImpl("SCCMLastScanMap");
		lastScanUpd.setUpdateColumn("AUDITID", auditId);
		Criteria c = new Criteria(Column.getColumn("SCCMLastScanMap", "SCCMID"), sccmId, QueryConstants.EQUAL);
		lastScanUpd.setCriteria(c);
		ResourcesUtil.getInstance().update(lastScanUpd);
		return addAuditDO;
	}
	
	/**
	 * Updates the audit row of a finished scan with its results.
	 * @param audits
	 * @throws Exception
	 */
	public static void updateSCCMScanEndAudit(Map<String, Object> audits) throws Exception {
		java.sql.Timestamp endTime = (java.sql.Timestamp) audits.get("endTime");
		Boolean scanStatus = (Boolean) audits.get("scanStatus");
		// Each count must be present in the map, since unboxing a missing Integer throws
		// NullPointerException.
		int newlyAdded = (Integer) audits.get("addedCount");
		int totalDeleted = (Integer) audits.get("deletedCount");
		int totalScanned = (Integer) audits.get("totalScanned");
		int totalSuccess = (Integer) audits.get("totalSuccess");
		String addedList = (String) audits.get("addedList");
		String removedList = (String) audits.get("removedList");
		String comment = (String) audits.get("comment");
		Long sccmId = (Long) audits.get("sccmId");
		String auditToken = (String) audits.get("auditToken");
		UpdateQuery updAuditQuery = new UpdateQueryImpl("SCCMScanAudit");
		updAuditQuery.setUpdateColumn("SCANSTATUS", scanStatus);
		updAuditQuery.setUpdateColumn("STOPTIME", endTime);
		updAuditQuery.setUpdateColumn("DEVICESCANNEDCOUNT", totalScanned);
		updAuditQuery.setUpdateColumn("DEVICESUCCESSCOUNT", totalSuccess);
		updAuditQuery.setUpdateColumn("NEWDEVICECOUNT", newlyAdded);
		updAuditQuery.setUpdateColumn("REMOVEDDEVICECOUNT", totalDeleted);
		updAuditQuery.setUpdateColumn("LASTSCANADDED", addedList);
		updAuditQuery.setUpdateColumn("LASTSCANREMOVED", removedList);
		updAuditQuery.setUpdateColumn("COMMENT", comment);
		updAuditQuery.setUpdateColumn("ISRUNNING", false);
		// Matching on both SCCMID and the audit token limits the update to the audit row of this
		// scan. Other audits of the same SCCM are left untouched.
		Criteria c = new Criteria(Column.getColumn("SCCMScanAudit", "SCCMID"), sccmId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("SCCMScanAudit", "AUDITTOKEN"), auditToken, QueryConstants.EQUAL));
		// This check must run before the update below sets SCANSTATUS, so the current scan never
		// counts itself. A successful first scan is then still marked ISFIRSTSCAN true. Moving it
		// after the update would mark that scan false.
		boolean isOldScan = SCCMUtil.hasHadASuccessfulScan(sccmId);
		if(isOldScan) {
			updAuditQuery.setUpdateColumn("ISFIRSTSCAN", false);
		}
		else {
			updAuditQuery.setUpdateColumn("ISFIRSTSCAN", true);
		}
		updAuditQuery.setCriteria(c);
		ResourcesUtil.getInstance().update(updAuditQuery);
	}

	/**
	 * Returns all currently running SCCM scans
	 * @return DataObject containing scans whose state is running 
	 * @throws Exception
	 */
	public static DataObject getAllRunningScans() throws Exception {
		SelectQuery auditQuery = new SelectQueryImpl(Table.getTable("SCCMScanAudit"));
		auditQuery.addSelectColumn(Column.getColumn("SCCMScanAudit", "*"));
		auditQuery.setCriteria(new Criteria(Column.getColumn("SCCMScanAudit", "ISRUNNING"), true, QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().get(auditQuery);
	}

	/**
	 * Returns SCCM Audit details for the given value of the column, returns all columns of the audit(s) with the given value
	 * @param value
	 * @param columnName
	 * @return DataObject containing the row(s) 
	 * @throws Exception
	 */
	public static DataObject getSCCMAuditRow(Object value, String columnName) throws Exception {
		SelectQuery sccmAuditQuery = new SelectQueryImpl(Table.getTable("SCCMScanAudit"));
		sccmAuditQuery.addSelectColumn(Column.getColumn("SCCMScanAudit", "*"));
		Criteria c = new Criteria(Column.getColumn("SCCMScanAudit", columnName), value, QueryConstants.EQUAL);
		sccmAuditQuery.setCriteria(c);
		return ResourcesUtil.getInstance().get(sccmAuditQuery);
	}
	
	/**
	 * This method deletes the SCCM configuration from DB as well as the schedule and the conf file for last scan history.
	 * @param sccmId Primary key of the SCCM for which configuration is to be deleted
	 * @throws Exception
	 */
	public static void deleteSCCMConfiguration(Long sccmId) throws Exception {
		DataObject sccmConfigDO = getSCCMConfigurationsDO(sccmId);
		// Casting to the primitive long requires the config to have a SCHEDULE_ID; a null value
		// throws NullPointerException.
		long schId = (long) sccmConfigDO.getFirstValue("SCCMConfigInfo", "SCHEDULE_ID");
		String sccmName = (String) sccmConfigDO.getFirstValue("SCCMConfigInfo", "NAME");
		SelectQuery mapQuery = new SelectQueryImpl(Table.getTable("OtherApp_SCCMConfigMap"));
		mapQuery.addSelectColumn(Column.getColumn("OtherApp_SCCMConfigMap", "*"));
		mapQuery.setCriteria(new Criteria(Column.getColumn("OtherApp_SCCMConfigMap", "SCCMID"), sccmId, QueryConstants.EQUAL));
		DataObject mapDO = ResourcesUtil.getInstance().get(mapQuery);
		// Mapping IDs are collected before anything is deleted. The Resources_OtherAppsMap rows
		// are found through OtherApp_SCCMConfigMap, which is keyed by SCCMID.
		Iterator<Row> mapRows = mapDO.getRows("OtherApp_SCCMConfigMap");
		ArrayList<Long> appIds = new ArrayList<Long>();
		while(mapRows.hasNext()) {
			Row mapRow = mapRows.next();
			appIds.add((Long)mapRow.get("MAPPINGID"));
		}
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resources_OtherAppsMap", "MAPPINGID"), appIds.toArray(), QueryConstants.IN));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schId, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), sccmId, QueryConstants.EQUAL));
		// The history file path is relative to the working directory. The file is removed only if
		// present, and the deletion result is not checked.
		File historyFile = new File("..//conf//SCCMAudit//sccminternal//SCCM_"+sccmId.toString()+"_history.txt");
		if(historyFile.exists()) {
			historyFile.delete();
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "SCCM: "+sccmName+" has been deleted successfully.", "INFO", 2, 3);
	}
	
	/**
	 * This method generates a validation key for the given SCCM, stores it in the cache and returns it.
	 * @param sccmId
	 * @return the generated validation key
	 */
	public static String generateValidationKeyForSCCM(Long sccmId) {
		String key = UUID.randomUUID().toString().toUpperCase();
		SCCMValidationWrapper validationWrapper = new SCCMValidationWrapper(sccmId);
		ConcurrentHashMap<String, SCCMValidationWrapper> validationKeys = getValidationKeys();
		validationKeys.put(key, validationWrapper);
		// The changed map is written back on every change so the external cache and the local
		// field both hold it. Later reads prefer the cached copy.
		setValidationKeys(validationKeys);
		cleanUpOldValidationKeys();
		return key;
	}

	/**
	 * Deletes the validation keys generated more than five minutes ago.
	 */
	private static void cleanUpOldValidationKeys() {
		// The whole map is scanned on every key generation. Entries are removed during iteration,
		// which the ConcurrentHashMap enumeration allows.
		ConcurrentHashMap<String, SCCMValidationWrapper> validationKeys = getValidationKeys();
		Enumeration<String> keys = validationKeys.keys();
		Long cT = System.currentTimeMillis();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			SCCMValidationWrapper value = validationKeys.get(key);
			// 300000 ms is five minutes. A key generated at time t is dropped once the current
			// time passes t + 300000.
			if(value.getGeneratedTime()+300000 < cT) {
				validationKeys.remove(key);
			}
		}
		setValidationKeys(validationKeys);
	}

	/**
	 * Authenticates the validation key passed and returns the corresponding SCCMValidationWrapper instance for the same if validation succeeds
	 * @param key
	 * @return instance of SCCMValidationWrapper containing various validation details
	 */
	public static SCCMValidationWrapper authenticateValidationKeyForSCCM(String key) {
		// A null key is rejected before the cache is read.
		if(key==null) {
			return null;
		}
		ConcurrentHashMap<String, SCCMValidationWrapper> validationKeys = getValidationKeys();
		if(validationKeys.containsKey(key)) {
			SCCMValidationWrapper value = validationKeys.get(key);
			// A key is single use. It is removed as soon as it is authenticated, so a second call
			// with the same key returns null.
			validationKeys.remove(key);
			setValidationKeys(validationKeys);
			return value;
		}
		return null;
	}

	/**
	 * Returns all details of SCCM given to the SCCM Tool while validating.
	 * @param sccmId Primary key of the SCCM for which info is needed
	 * @return JSONObject containing details
	 * @throws Exception
	 */
	public static JSONObject getSCCMDetailsAsJSON(Long sccmId) throws Exception {
		JSONObject detailsJSON = new JSONObject();
		DataObject sccmDO = SCCMUtil.getSCCMDetailsDO(sccmId);
		long sccmPort = (long) sccmDO.getFirstValue("SCCMConfigInfo", "PORT");
		String sccmPortNum = Long.toString(sccmPort);
		String sccmDbName = (String) sccmDO.getFirstValue("SCCMConfigInfo", "DBNAME");
		String sccmHostName = (String) sccmDO.getFirstValue("SCCMConfigInfo", "HOSTNAME");
		Long sccmSiteId = new Long("-1");
		// ASSOCIATEDTOSITE counts as set only when it is neither null nor the string "null".
		// Otherwise the site id is reported as -1, the same "no site" value the settings methods
		// use.
		if((sccmDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE") != null) && (!"null".equals(sccmDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE")))) {
			sccmSiteId = (long) sccmDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE");
		} 
		detailsJSON.put("status", "success");
		detailsJSON.put("port", sccmPortNum);
		detailsJSON.put("dbname", sccmDbName);
		detailsJSON.put("hostname", sccmHostName);
		detailsJSON.put("siteid", sccmSiteId.toString());
		detailsJSON.put("sccmid", sccmId);
		
		Long credId = (Long)sccmDO.getFirstValue("SCCMConfigInfo", "CREDENTIALID");
		String dbAuth = "true";
		if(credId != null) {
			// Unlike getSCCMConnectionDetails, the password is put into the JSON as stored,
			// without Encoder.convertFromBase.
			String sccmPassword = (String) sccmDO.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
			String sccmDomain = (String)sccmDO.getFirstValue("SCCMCredentials", "DOMAIN");
			String sccmAuthMode = (String) sccmDO.getFirstValue("SCCMCredentials", "AUTHMODE");
			// For SQL authentication the domain is reported as "-" because no domain applies.
			if(SCCMSQL.equals(sccmAuthMode)){
				sccmDomain = "-";
			}
			String sccmUserName = (String) sccmDO.getFirstValue("Credentials", "USERNAME");
			detailsJSON.put("username", sccmUserName);
			detailsJSON.put("password", sccmPassword);
			detailsJSON.put("domain", sccmDomain);
			dbAuth = "false";
		}
		detailsJSON.put("dbAuth", dbAuth);
		return detailsJSON;
	}
}
