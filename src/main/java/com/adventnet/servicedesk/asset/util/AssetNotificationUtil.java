package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single shared instance, created lazily by getInstance. The instance fields below are set once
 * when that instance is built and are then read by every method, so they hold nothing specific to
 * one request.
 */
public class AssetNotificationUtil {

    /**
     * Resource bundle used to translate stored display-name keys and status texts. The user id is
     * read once, when the singleton is first built, so every later caller reads labels through
     * that same bundle.
     */
    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    private Logger logger = null;
    /**
     * The one shared instance. getInstance creates it on first use, and nothing in this class
     * resets it.
     */
    private static AssetNotificationUtil assetNotUtilObj = null;
    /**
     * Key made from the simple class name plus a suffix, giving
     * AssetNotificationUtil_ASSETNOTHASH.
     */
    private static final String ASSETNOTIFICATIONUTIL_ASSETNOTHASH = AssetNotificationUtil.class.getSimpleName() + "_ASSETNOTHASH";
    /**
     * Notification type names as stored in NotificationContent.NOTIFICATIONTYPE. Several methods
     * pass the same text as string literals, so renaming a constant does not change those lookups.
     */
    public final static String AUDIT_CHANGE_NOTIFICATION = "Notify_Audit_Changes";  // No I18N
    public final static String PROHIBITED_SOFTWARE_NOTIFICATION = "Notify_Prohibited_Software"; // No I18N
    public final static String SW_UNDER_COMPLIANCE_NOTIFICATION = "Notify_SW_Under_Compliance"; // No I18N
    /**
     * Type name that checkAndSendLoanExpiryNotification queries, written there as a literal.
     */
    public final static String ASSET_LEASE_EXPIRY_NOTIFICATION = "LoanExpiryNotification";
    public final static String ASSET_EXPIRY_NOTIFICATION = "Notify_Asset_Expiry"; // No I18N
    public final static String ASSET_WARRANTY_EXPIRY_NOTIFICATION = "Notify_Asset_Warranty_Expiry"; // No I18N
    public final static String WARN_PROHIBITED_SW_TO_USERS_NOTIFICATION = "notifyProhibitedSWToUsers"; // No I18N
    public final static String ASSIGN_OWNER_NOTIFICATION = "AssignOwnerNotification"; // No I18N
    public final static String DE_ASSIGN_OWNER_NOTIFICATION = "DeAssignOwnerNotification"; // No I18N
    public final static String NEW_LOAN_NOTIFICATION = "NewLoanNotification"; // No I18N
    public final static String RETURN_ASSET_NOTIFICATION = "ReturnAssetNotification"; // No I18N
    public final static String EXTEND_LOAN_NOTIFICATION = "ExtendLoanNotification"; // No I18N

    /**
     * Selectors accepted case-insensitively by getExpiryDaysForNotificationType. They pick the
     * ESCALATEBEFORE, ESCALATEAFTER and FREQUENCY columns, in that order.
     */
    public final static String NOTIFY_BEFORE = "notifyBefore"; // No I18N
    public final static String NOTIFY_AFTER = "notifyAfter"; // No I18N
    public final static String NOTIFY_FREQUENCY = "notifyFrequency"; // No I18N
    /**
     * Type name for threshold crossover mails. sendReplenishmentNotifications uses the same text
     * for the config lookup, the recipient lookup and the notification record.
     */
    public final static String ASSET_REPLENISHMENT_NOTIFICATION = "notifyThresholdCountCrossover"; // No I18N
    /**
     * Type names for booking, pickup and scan-failure notifications. In this class only the two
     * scan-failure names are read, as literals in their notify methods.
     */
    public final static String NEW_BOOKING_NOTIFICATION = "New_Booking_Notification";
    public final static String RESCHEDULE_BOOKING_NOTIFICATION = "Reschedule_Booking_Notification";
    public final static String CANCEL_BOOKING_NOTIFICATION = "Cancel_Booking_Notification";
    public final static String PICKUP_ASSET_NOTIFICATION = "Notify_Ready_For_Pickup_Asset";
    public final static String BOOKING_ALLOCATE_NOTIFICATION = "Booking_Allocate_Notification";
    public final static String NOTIFY_SCCM_FAILURE = "Notify_Sccm_Failure";
    public final static String NOTIFY_SOLARWINDS_FAILURE = "Notify_Solarwinds_Failure";

    private DBUtilities dbUtils;

    /**
     * Keys of the JSON payload handed to the AssetNotificationTemplate task. The notify methods
     * below write the same key strings as literals.
     */
    public static final String NOTIFICATION_TO = "to"; //No I18N
    public static final String NOTIFICATION_SUBJECT = "subject"; //No I18N
    public static final String NOTIFICATION_MESSAGE = "message"; //No I18N
    public static final String NOTIFICATION_CC = "cc"; //No I18N
    public static final String NOTIFICATION_NAME = "notification_name"; //No I18N
    public static final String NOTIFICATION_PORTALID = "PORTALID"; //No I18N
    public static final String NOTIFICATION_ASSETID = "ASSETID"; //No I18N
    public static final String NOTIFICATION_TASKUSERID = "TASKUSERID"; //No I18N
    public static final String NOTIFICATION_USERID = "USERID"; //No I18N
    public static final String NOTIFICATION_MODULEID = "MODULEID"; //No I18N
    public static final String NOTIFICATION_MODULE = "MODULE"; //No I18N
    public static final String NOTIFICATION_CUSTOMID = "CUSTOMID"; //No I18N
    public static final String NOTIFICATION_ISDYNAMIC = "send_dynamic_notification"; //No I18N
    /**
     * Acknowledgement notification types. notifyAcknowledgementReceived takes its type as a
     * parameter and uses it both for the NotificationContent lookup and as the payload's
     * notification_name.
     */
    public static final String REMIND_ACKNOWLEDGEMENT = "AcknowledgementPendingReminder";
    public static final String RECEIVED_ACKNOWLEDGEMENT = "AcknowledgementReceivedNotification";
    public static final String NOT_RECEIVED_ACKNOWLEDGEMENT = "AcknowledgementNotReceivedNotification";

    /**
     * Private, so callers go through getInstance. If init throws, the exception reaches that
     * caller and the singleton field stays null, so the next call tries again.
     */
    private AssetNotificationUtil() throws Exception {
        logger = Logger.getLogger(AssetNotificationUtil.class.getName());
        init();
    }

    /**
     * Stores the DBUtilities singleton on the instance.
     */
    private void init() throws Exception {
        dbUtils = DBUtilities.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances. Every later call
     * returns the cached object.
     */
    public static synchronized AssetNotificationUtil getInstance() throws Exception {
        if (assetNotUtilObj == null) {
            assetNotUtilObj = new AssetNotificationUtil();
        }
        return assetNotUtilObj;
    }

        /**
         * Maps an audit token to the RESOURCEID of each ScanToken row joined to the matching
         * AuditTokens row. Returns null for a null or blank token, and an empty list when no scan
         * matched, so callers must handle both.
         */
        public ArrayList<Long> fetchResourceIdsByAuditToken(String auditToken) throws Exception {

        
        if ((auditToken == null) || "".equals(auditToken.trim())) {
            logger.log(Level.INFO, "Audit Token  is empty");
            return null;
        }
        ArrayList<Long> workstationIdsList = new ArrayList<Long>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ScanToken"));
        sql.addSelectColumn(Column.getColumn("ScanToken", "SCANTOKENID"));
        sql.addSelectColumn(Column.getColumn("ScanToken", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ScanToken", "AUDITTOKENID"));
        sql.addSelectColumn(Column.getColumn("AuditTokens", "AUDITTOKEN"));

        // ScanToken.AUDITTOKENID is joined to AuditTokens.TOKENID. This lets the criterion test
        // the token text instead of its id.
        Join join = new Join("ScanToken", "AuditTokens", new String[]{"AUDITTOKENID"}, new String[]{"TOKENID"}, 1);
        sql.addJoin(join);

        Criteria criteria = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, 0);
        sql.setCriteria(criteria);

        DataObject scanTokenDO = DataAccessUtil.getInstance().get(sql);
        // The containsTable check covers an empty result; in that case the empty list is returned.
        if (scanTokenDO.containsTable("ScanToken")) {
            Iterator<Row> itr = scanTokenDO.getRows("ScanToken");
            while (itr.hasNext()) {

                Row row = itr.next();
                Long workstationId = row.getLong("RESOURCEID");
                workstationIdsList.add(workstationId);
            }
        }


        return workstationIdsList;
}

    
        /**
         * Adds to swMap the software of type Prohibited that is currently installed on the given
         * workstations, keyed by software name, and returns the same map. Each value is a list of
         * numbered workstation entries such as 1.WS-A. Entries for a name already in the map are
         * appended after the existing ones.
         */
        private HashMap<String,ArrayList<String>> getWSDetailsForProhibitedSW(HashMap<String,ArrayList<String>> swMap,ArrayList<Long> resourceIdList) throws Exception{
     
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));        
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));         
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));         
        
        sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));        
        sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));        
        
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));        
        sql.addSelectColumn(Column.getColumn( "SystemInfo", "WORKSTATIONNAME"));        

        String  baseIDs[]    = {"WORKSTATIONID"};
        String  derivedIDs[] = {"WORKSTATIONID"};  
        // SystemInfo joins SoftwareInfo on WORKSTATIONID, SoftwareInfo joins SoftwareList on
        // SOFTWAREID, and SoftwareList joins SoftwareType on SOFTWARETYPEID. Each installation row
        // thus carries its workstation name and its software type.
        Join swInfoJoin = new Join("SystemInfo","SoftwareInfo",baseIDs,derivedIDs,1);
        sql.addJoin(swInfoJoin);

        baseIDs    = new String[]{"SOFTWAREID"};
        derivedIDs = new String[]{"SOFTWAREID"};
        Join swJoin = new Join("SoftwareInfo","SoftwareList",baseIDs,derivedIDs,1);
        sql.addJoin(swJoin);
        
        baseIDs    = new String[]{"SOFTWARETYPEID"};
        derivedIDs = new String[]{"SOFTWARETYPEID"};
        Join swTypeJoin = new Join("SoftwareList","SoftwareType",baseIDs,derivedIDs,1);
        sql.addJoin(swTypeJoin);
        
        // The software type must be Prohibited and the workstation must be in resourceIdList. The
        // only caller returns early on an empty list, so the array passed here always has
        // elements.
        Criteria swCri = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"),"Prohibited",0);
        swCri = swCri.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceIdList.toArray(new Long[0]), 8));
        sql.setCriteria(swCri);
        
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // Both SystemInfo and SoftwareList must be present in the result; otherwise swMap is
        // returned unchanged.
        if(!dObj.isEmpty() && dObj.containsTable("SystemInfo") && dObj.containsTable("SoftwareList")){
            Iterator iter = dObj.getRows("SoftwareList");

            while (iter.hasNext()) {         
            // A fresh list is used for software not yet in swMap. For a name already present, the
            // existing list object is extended in place.
            ArrayList<String> wsArray = new ArrayList<String>(); 
            Row sRow = (Row) iter.next();
            
            String swName = (String) sRow.get("SOFTWARENAME");
            if (swMap.containsKey(swName)) {
                wsArray = swMap.get(swName);
            }
                // The SoftwareInfo rows that the DataObject links to this software row; each one
                // is a single installation.
                Iterator swInfoItr = dObj.getRows("SoftwareInfo", sRow); 
                
                // Continue numbering after the workstations already collected for this software
                int wsCount = wsArray.size() + 1;
                while (swInfoItr.hasNext()) {
                    Row swInfoRow = (Row) swInfoItr.next();
                    Row wsRow= dObj.getRow("SystemInfo",swInfoRow);
                    // An installation whose workstation row is missing adds no entry.
                    if(wsRow != null){
                    String wsName = (String) wsRow.get("WORKSTATIONNAME");
                    wsArray.add(wsCount + "." + wsName);
                    }
                    // The counter advances for every installation row, whether or not it matched a
                    // workstation. Example: a list already holding 2 entries starts at 3; if the
                    // second new row has no workstation, the entries read 3.X and then 5.Z.
                    wsCount++;
                }
                // Needed for new names. For an existing name it stores the same list object again.
                swMap.put(swName, wsArray);
            }
        }
        return swMap;
    }
        
    /**
     * Appends one block per software in swMap to description and returns the result. Blocks come
     * in HashMap iteration order, so their numbers follow no sort.
     */
    private String constructDescription(String description, HashMap<String,ArrayList<String>> swMap){
        
                    int count = 1;
          for (Map.Entry<String, ArrayList<String>> entry : swMap.entrySet()) {
            String swName = entry.getKey();

            ArrayList<String> wsNames = entry.getValue();

            // Block heading. Example: for a first software named Foo, description gains two
            // newlines, then 1.Foo:, then a newline.
            description = description + "\n\n" + count + "." + swName + ": \n";
            String line = "";
            // Underline of '=' characters, one per character of the name plus four more. Foo gives
            // seven.
            for (int i = 0; i < swName.length(); i++) {
                line = line + "=";
            }

            line = line + "====";
            description = description + line + "\n";

            // Workstation entries are already numbered by the methods that collect them, so here
            // they are only indented by five spaces.
            for (String wsName : wsNames) {
                description = description + "     " + wsName + "\n";
            }
            count++;
        }
        
        return description;
    }
        /**
     * This method is used to notify prohibited softwares to the concerned administrator.
     *
     *
     * @throws Exception
     */
    public void notifyProhibitedSoftware(ArrayList<Long> resourceIdList) throws Exception {
        // Map from software name to numbered workstation entries. It is filled first from the
        // audit history, then merged with the current installations.
        HashMap<String,ArrayList<String>> swMap = new HashMap<String,ArrayList<String>>();
        // Reused for each software. After a non-empty list is stored it is replaced by a new one,
        // so no two map entries share a list.
        ArrayList<String> wsArray = new ArrayList<String>();
        // Without workstations nothing is sent, and the method returns before any recipient lookup
        // or query.
        if ((resourceIdList == null) || resourceIdList.isEmpty()) {
            logger.log(Level.INFO, "Resource ID list for the current audit is empty");
            return;
        }
        /* Collect notification toAdderess */
         String toAddress = fetchEmailIdsToNotify(PROHIBITED_SOFTWARE_NOTIFICATION);
         // fetchEmailIdsToNotify returns an empty string when no active technician has an e-mail
         // and no ids are configured. No mail is built in that case.
         if("".equals(toAddress)){
            logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        // The title starts with the product name from SDDataManager.
        String title = SDDataManager.getInstance().getProductName()+" Alert - Prohibited Software Installations";
        String description = "Dear Administrator, \n\n Following prohibited software installations were identified during the recent audit.";
        
                // History query: SwInfoHistory rows for the audited workstations, filtered on
                // OPERATION against 1 and on a software type of Prohibited. Joins add the software
                // name and the workstation name.
                SelectQuery sq = new SelectQueryImpl(Table.getTable("SwInfoHistory"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "SWINFOHISTORYID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "SOFTWAREID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "OPERATION"));
                // The history criteria are limited by operation, software type and the
                // workstations in resourceIdList.
                Criteria c0 = new Criteria(Column.getColumn("SwInfoHistory", "OPERATION"), 1, 0);
                c0 = c0.and(new Criteria(Column.getColumn("SwInfoHistory", "WORKSTATIONID"), resourceIdList.toArray(new Long[0]), 8));

                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));
                // Join Software List
                String base[] = {"SOFTWAREID"};
                String derived[] = {"SOFTWAREID"};
                // SwInfoHistory joins SoftwareList on SOFTWAREID, which gives each history row its
                // software name and type id.
                Join j1 = new Join("SwInfoHistory", "SoftwareList", base, derived, 1);
                sq.addJoin(j1);
                sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
                sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));
                // Join Software Type
                base = new String[]{"SOFTWARETYPEID"};
                derived = new String[]{"SOFTWARETYPEID"};
                Join j0 = new Join("SoftwareList", "SoftwareType", base, derived, 2);
                sq.addJoin(j0);


                Criteria c2 = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Prohibited", 0);
                c0 = c0.and(c2);

                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
                // The sort on SystemInfo.WORKSTATIONID decides the order in which workstation
                // entries are numbered.
                sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), false));
                
                // Join Systeminfo
                base = new String[]{"WORKSTATIONID"};
                derived = new String[]{"WORKSTATIONID"};
                // SwInfoHistory joins SystemInfo, which supplies WORKSTATIONNAME for each history
                // row.
                Join j3 = new Join("SwInfoHistory", "SystemInfo", base, derived, 1);
                sq.addJoin(j3);

                // c0 now combines the OPERATION condition, the workstation list and the Prohibited
                // type.
                sq.setCriteria(c0);

                DataObject dObject = DataAccessUtil.getInstance().get(sq);
                // An empty result leaves swMap empty here; current installations can still fill it
                // afterwards.
                if(!dObject.isEmpty()){
                    
                    Iterator swRowsItr = dObject.getRows("SoftwareList");
                    while (swRowsItr.hasNext()) {
                        Row swRow = (Row) swRowsItr.next();
                        String swName = (String) swRow.get("SOFTWARENAME");

                        // History rows tied to this software. Each adds one workstation entry, and
                        // numbering restarts at 1 for each software.
                        Iterator swAuditRowsItr = dObject.getRows("SwInfoHistory", swRow);
                        int wsCount = 1;
                        while(swAuditRowsItr.hasNext()){
                            Row swAuditRow = (Row) swAuditRowsItr.next();
                            Row wsRow= dObject.getRow("SystemInfo",swAuditRow);
                            if(wsRow != null){
                            String wsName = (String) wsRow.get("WORKSTATIONNAME");
                            // A history row with no workstation row adds no entry, but the counter
                            // still advances.
                            wsArray.add(wsCount + "." + wsName);
                            }
                            wsCount++;
                        }
                        
                        // Software with no named workstation is left out of the map.
                        if(wsArray.size()>0){
                        swMap.put(swName, wsArray); 
                        wsArray = new ArrayList<String>();
                        }
                        
                }
                }
        // Merges current prohibited installations. They are appended to names already found in
        // history and numbered after the existing entries.
        swMap = getWSDetailsForProhibitedSW(swMap, resourceIdList);
        // No mail goes out when neither source found a prohibited installation; the body is only
        // built past this check.
        if(!swMap.isEmpty()){
            // constructDescription returns the whole body. It is held in a variable named subject
            // and passed as the mail message, while title is the subject line.
            String subject = constructDescription(description, swMap);
            NotificationFactory.getInstance().sendMailNotification(toAddress, title, subject);
        }
    }

    /**
     * This method is used to notify list of softwares which are under-compliant.
     *
     * @throws Exception
     */
    public void notifyUnderCompliantSoftware(ArrayList<Long> resourceIdList) throws Exception {
        
        // Returns without sending for a null or empty list. As in the prohibited-software mail,
        // the history query here is itself limited to these workstations.
        if ((resourceIdList == null) || resourceIdList.isEmpty()) {
            logger.log(Level.INFO, "Resource ID list for the current audit is empty");
            return;
        }

        /* Collect notification toAdderess */
         String toAddress = fetchEmailIdsToNotify(SW_UNDER_COMPLIANCE_NOTIFICATION);
        // Same recipient rule as the prohibited-software mail: an empty address string ends the
        // method without sending.
        if("".equals(toAddress)){
           logger.log(Level.INFO, "Mail ID list is empty");
           return;
        }
       
        // Query: SwInfoHistory for the audited workstations, joined to software, compliance
        // details, compliance type, software type and workstation.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SwInfoHistory"));

                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "SWINFOHISTORYID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "SOFTWAREID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "OPERATION"));
                // History rows are filtered on OPERATION against 1 and on the workstation list.
                Criteria criteria = new Criteria(Column.getColumn("SwInfoHistory", "OPERATION"), 1, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("SwInfoHistory", "WORKSTATIONID"), resourceIdList.toArray(new Long[0]), 8));

                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));

                String base[] = {"SOFTWAREID"};
                String derived[] = {"SOFTWAREID"};
                Join j0 = new Join("SwInfoHistory", "SoftwareList", base, derived, 1);
                sq.addJoin(j0);

                sq.addSelectColumn(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID"));
                sq.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"));
                // base still holds SOFTWAREID at this point, so SoftwareList joins
                // SWComplianceDetails on SOFTWAREID at both ends.
                Join j1 = new Join("SoftwareList", "SWComplianceDetails", base, base, 1);
                sq.addJoin(j1);

                base = new String[]{"SWCOMPLIANCETYPEID"};
                derived = new String[]{"SWCOMPLIANCETYPEID"};
                Join join2 = new  Join("SWComplianceDetails" , "SWComplianceType" , base , derived, 1);
                sq.addJoin(join2);

                // Keeps only software whose compliance type is Under Licensed.
                Criteria c1 = new Criteria(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"), "Under Licensed", 0);
                criteria = criteria.and(c1);

                sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
                sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));

                base = new String[]{"SOFTWARETYPEID"};
                derived = new String[]{"SOFTWARETYPEID"};
                Join j2 = new Join("SoftwareList", "SoftwareType", base, derived, 2);
                sq.addJoin(j2);

                // The software type must also be Managed.
                Criteria c2 = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", 0);
                criteria = criteria.and(c2);

                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
                // The sort on SystemInfo.WORKSTATIONNAME decides the order of workstation entries
                // within each software block.
                sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), false));
                base = new String[]{"WORKSTATIONID"};
                derived = new String[]{"WORKSTATIONID"};
                Join j4 = new Join("SwInfoHistory", "SystemInfo", base, derived, 1);
                sq.addJoin(j4);

                sq.setCriteria(criteria);
                DataObject dObject = DataAccessUtil.getInstance().get(sq);
                // Nothing is sent when no row matches. Unlike the prohibited mail, there is no
                // merge with current installations.
                if (!dObject.isEmpty()) {
                     String title = SDDataManager.getInstance().getProductName()+" Alert - Under Compliant Software Installations.";
        String description = "Dear Administrator, \n\n Following software installations were identified as under-compliant during the recent audit.";
                    int count = 1;
                    Iterator swRowsItr = dObject.getRows("SoftwareList");
                    while (swRowsItr.hasNext()) {
                        Row swRow = (Row) swRowsItr.next();
                        Long swId = (Long) swRow.get("SOFTWAREID");
                        String swName = (String) swRow.get("SOFTWARENAME");

                        // Headings here put a space after the number, for example 1 Foo:. The
                        // underline is again the name length plus four.
                        description = description + "\n\n" + count + " " + swName + ": \n";

                        String line = "";
                        for (int i = 0; i < swName.length(); i++) {
                            line = line + "=";
                        }

                        line = line + "====";
                        description = description + line + "\n";


                        // History rows tied to this software.
                        Iterator swAuditHistoryItr = dObject.getRows("SwInfoHistory", swRow);
                        int wsCount = 1;
                        while (swAuditHistoryItr.hasNext()) {
                            Row swAuditHistoryRow = (Row) swAuditHistoryItr.next();
                            // Each history row can give several SystemInfo rows, and every one is
                            // listed with its own number.
                            Iterator wsItr = dObject.getRows("SystemInfo", swAuditHistoryRow);
                            while (wsItr.hasNext()) {
                                Row wsRow = (Row) wsItr.next();
                                String wsName = (String) wsRow.get("WORKSTATIONNAME");

                                // Entries read like '     1. WS-A': five spaces of indent and a
                                // running number per software.
                                description = description + "     " + wsCount + ". " + wsName + "\n";
                                wsCount++;
                            }

                        }
                        count++;

                    }
                    // The plain-text body goes out through NotificationFactory with the title
                    // built above.
                    NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
                }
    }

    /**
     * Resets the per-resource notified flag in AssetNotificationsStatus for the two expiry types,
     * so that a later one-time run can remind again. For asset expiry it clears
     * ASSETEXPIRYNOTIFICATIONSTATUS on rows selected by the flag value true and by
     * Resources.EXPIRYDATE tested against null and against the current time. The warranty type
     * does the same with its flag and WARRANTYEXPIRY.
     */
    public static void updateAssetNotifStatus(String notificationName) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
        // The join to Resources lets the criteria read the date columns while only the status
        // table is updated.
        uq.addJoin(new Join("AssetNotificationsStatus", "Resources",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2));
        Criteria cr = null;
        // The current time in milliseconds, used as the comparison value for the date columns.
        Long presentDate = System.currentTimeMillis();
        if ("Notify_Asset_Expiry".equals(notificationName)) {
            cr = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), null, 1);
            cr = cr.and(new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), true, 0));
            cr = cr.and(new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, 5));
            uq.setCriteria(cr);
            uq.setUpdateColumn("ASSETEXPIRYNOTIFICATIONSTATUS", false);
        } else if ("Notify_Asset_Warranty_Expiry".equals(notificationName)) {
            cr = new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), null, 1);
            cr = cr.and(new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), true, 0));
            cr = cr.and(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, 5));
            uq.setCriteria(cr);
            uq.setUpdateColumn("WARRANTYEXPIRYNOTIFICATIONSTATUS", false);
        }
        // ResourcesUtil runs the update. For any other name, neither criteria nor an update column
        // was set on the query.
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Mails the audit change report for one audit token. A non-empty PDF goes out as an attachment
     * through ReportUtil; otherwise a plain note saying nothing changed is sent. A blank token or
     * an empty recipient string stops the method before the report is generated.
     */
    public void notifyAuditChanges(String auditToken) throws Exception {
        if (auditToken == null || "".equals(auditToken.trim())) {
            logger.log(Level.INFO, "Audit Token  is empty");
            return;
        }
        String toAddress = fetchEmailIdsToNotify("Notify_Audit_Changes");
        if ("".equals(toAddress)) {
            logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = generateReport(auditToken);
        String title = SDDataManager.getInstance().getProductName()+" Alert - Inventory Audit Changes.";
        // A random UUID names the attachment, so repeated reports never share a file name.
        String randomFileName = UUID.randomUUID().toString();
        String description = null;
        // A null stream and a zero-length stream are both treated as no changes.
        if (byteArrayOutputStream != null && byteArrayOutputStream.size() != 0) {
            description = "Dear Administrator, \n\n The Inventory changes identified during the recent audit is attached as pdf.";
            ReportUtil.getInstance().sendMailNotification(toAddress, title, description, "text/plain", new ArrayList<>(Arrays.asList(randomFileName)), new ArrayList<>(Arrays.asList(byteArrayOutputStream)), "pdf");
        }
        else {
            description = "Dear Administrator, \n\n No changes identified during the recent audit.";
            NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, null, null, null);
        }
    }

    /**
     * Same flow as notifyAuditChanges, for agent-based schedule scans. It differs in the title,
     * the wording and the attachment name, which here is the title text instead of a UUID.
     */
    public void notifyAuditChangesforUEMSched(String auditToken) throws Exception {
        if (auditToken == null || "".equals(auditToken.trim())) {
            logger.log(Level.INFO, "Audit Token  is empty");
            return;
        }
        String toAddress = fetchEmailIdsToNotify("Notify_Audit_Changes");
        if ("".equals(toAddress)) {
            logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = generateReport(auditToken);
        String title = SDDataManager.getInstance().getProductName()+" Alert - Inventory Audit Changes for UEM agent-based devices.";
        String description = null;
        if(byteArrayOutputStream != null && byteArrayOutputStream.size() != 0){
            description = "Dear Administrator, \n\n The Inventory changes identified during the recent UEM agent-based schedule scan are attached as pdf.";
            ReportUtil.getInstance().sendMailNotification(toAddress, title, description, "text/plain",new ArrayList<>(Arrays.asList(title)), new ArrayList<>(Arrays.asList(byteArrayOutputStream)), "pdf");
        }
        else{
            description = "Dear Administrator, \n\n No changes identified during the recent UEM agent-based schedule scan.";
            NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, null, null, null);
        }
    }

    /**
     * Builds the PDF audit report for one token as the system user. It looks up the report id by
     * name and sets the user, report id, PDF type, token and, when one exists, the company logo
     * path. It then calls AuditReportUtil.generateCompiledReport and clears the system user's
     * stored report properties afterwards.
     */
    private ByteArrayOutputStream  generateReport(String auditToken) throws Exception {
        Long reportId = (Long) DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME"), "sdp.folder.auditreport.byWS", 0, true), "REPORTID");
        Long userId = ServiceDeskUtil.getInstance().getSystemUser();
        String reportFormat = "PDF";
        Properties prop = new Properties();
        // Properties hold only strings, so the ids are concatenated onto an empty string.
        prop.setProperty("user_id", "" + userId);
        prop.setProperty("reportId", "" + reportId);
        prop.setProperty("report_type", reportFormat);
        prop.setProperty("auditToken", auditToken);
        // The logo entry is set only when a path is returned.
        String icon = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
        if (icon != null) {
            prop.setProperty("logo", icon);
        }
        AuditReportUtil autil = new AuditReportUtil(userId);
        // Every input travels in prop; the first argument is passed as null.
        ByteArrayOutputStream byteArrayOutputStream = autil.generateCompiledReport(null, prop);
        // Clears the system user's report properties, so the next run starts fresh.
        ReportUtil.getInstance().clearUserProperties(userId);
        return byteArrayOutputStream;
    }

    /**
     * Collects the comma-separated recipient list for one notification type. It adds the e-mail of
     * each active technician linked through EscalateToN, then the free-form EMAILIDS column of the
     * NotificationContent row. Example: technicians A and B with EMAILIDS C give A,B,C; with
     * EMAILIDS null the trailing comma is cut, giving A,B. Returns an empty string when there is
     * nothing, and callers test for that.
     */
    private String fetchEmailIdsToNotify(String notificationName) throws RemoteException, DataAccessException, Exception {
        String emailIds = "";
        // Form the select query
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));

        DataObject technicianContactInfoDO = null;

        String[] columns = new String[]{"ESCALATETOID"};
        // NotificationContent.ESCALATETOID links to the EscalateToN rows that list the selected
        // technicians.
        sq.addJoin(new Join("NotificationContent", "EscalateToN", columns, columns, 1));

        String[] sduserUserid = new String[]{"USERID"};
        String[] escalatetonUserid = new String[]{"USERID"};
        // EscalateToN.USERID joins SDUser.USERID.
        sq.addJoin(new Join("EscalateToN", "SDUser", escalatetonUserid, sduserUserid, 1));

        String[] portalUsersId = new String[]{"USERID"};
        sq.addJoin(new Join("SDUser", "PortalUsers", sduserUserid, portalUsersId, 2));

        String[] portalUsersPortalId = new String[]{"ID"};
        String[] portalTechniciansId = new String[]{"ID"};
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", portalUsersPortalId, portalTechniciansId, 2));

        MDHSettings.getInstance().updateHelpdeskCriteria(sq);

        // Constructing join for AAAUser and SDUser table with userkey as join field=UserId and UserId
        String[] aaauserUserid = new String[]{"USER_ID"};
        // The chain from SDUser through AaaUser and AaaUserContactInfo to AaaContactInfo brings
        // each technician's EMAILID into the same DataObject.
        sq.addJoin(new Join("SDUser", "AaaUser", sduserUserid, aaauserUserid, 1));

        // Constructing join for AAAUserContactInfo and AaaUser table with user_id=user_id and ContactInfo_id [Common in AaaContactInfo as well]
        String[] aaausercontactinfoUserid = new String[]{"USER_ID"};
        sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", aaauserUserid, aaausercontactinfoUserid, 1));
        String[] contactinfo_id = new String[]{"CONTACTINFO_ID"};
        // Constructing join for AaaUserContactInfo and AaaContactInfo with contactinfo_id ad joinfield=ContactInfo_id
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", contactinfo_id, contactinfo_id, 1));

        // Constructing criteria for NotificationContent table
        Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);

        // The only query criterion is the notification type. The activity filter and the MDH user
        // filter are applied to the fetched rows below.
        sq.setCriteria(criteria);

        // Constructing select column for AaaUserContactInfo and NotificationContent Tables
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));

        // Execute the query using dataaccess and retrieve the dataobject
        technicianContactInfoDO = DataAccessUtil.getInstance().get(sq);

        // Applied to the fetched SDUser rows, not to the query: ACTIVE status plus the MDHSettings
        // user criteria for SDUser.
        Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        activeUsersCriteria = activeUsersCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));

        // Iterate the dataobject to retrieve the Technican Mail ID values
        StringBuffer emailsBuff = new StringBuffer();

        // Each active user is traced from SDUser to AaaUserContactInfo by USER_ID, then to
        // AaaContactInfo by CONTACTINFO_ID. A missing link at any step skips that user.
        if (technicianContactInfoDO.containsTable("SDUser")) {
            Iterator activeSdUserRows = technicianContactInfoDO.getRows("SDUser", activeUsersCriteria);

            while (activeSdUserRows.hasNext()) {
                Row activeSdUserRow = (Row) activeSdUserRows.next();
                Long userId = (Long) activeSdUserRow.get("USERID");

                if (userId != null) {
                    if (technicianContactInfoDO.containsTable("AaaUserContactInfo")) {
                        //Taking a particular User from the dataObject.
                        Criteria aaaUserContactInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0);
                        Row aaaUserContactInfoRow = technicianContactInfoDO.getRow("AaaUserContactInfo", aaaUserContactInfoCriteria);

                        if (aaaUserContactInfoRow != null) {
                            Long aaaUserContactInfoID = (Long) aaaUserContactInfoRow.get("CONTACTINFO_ID");

                            if (aaaUserContactInfoID != null) {
                                if (technicianContactInfoDO.containsTable("AaaContactInfo")) {
                                    //Taking particular UserId's contact info from the dataObject.
                                    Criteria aaaContactInfoCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), aaaUserContactInfoID, 0);
                                    Row aaaContactInfoRow = technicianContactInfoDO.getRow("AaaContactInfo", aaaContactInfoCriteria);
                                    if (aaaContactInfoRow != null) {
                                        String emailID = (String) aaaContactInfoRow.get("EMAILID");
                                        // emailID is trimmed inside the test itself. Blank or
                                        // whitespace-only addresses are skipped, and the kept ones
                                        // carry no surrounding spaces.
                                        if (emailID != null && !"".equals(emailID = emailID.trim())) {
                                            emailsBuff.append(emailID);
                                            // Every technician address is followed by a comma. The
                                            // final one is removed after EMAILIDS is appended.
                                            emailsBuff.append(",");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The configured EMAILIDS text is appended as stored, after the technician addresses. Only
        // the first NotificationContent row is read.
        if (technicianContactInfoDO.containsTable("NotificationContent")) {
            Row row = technicianContactInfoDO.getFirstRow("NotificationContent");
            if ((String) row.get("EMAILIDS") != null) {
                emailsBuff.append((String) row.get("EMAILIDS"));
            }
        }

        emailIds = emailsBuff.toString();

        // Only a single trailing comma is removed. It is present whenever EMAILIDS was null and at
        // least one technician address was added.
        if (emailIds.length() > 0 && emailIds.endsWith(",")) {
            emailIds = emailIds.substring(0, emailIds.length() - 1);
        }

        return emailIds;
    }

    /**
     * Adds an AssetNotificationsStatus row, with only RESOURCEID set, for each resource the query
     * returns. Those are resources whose joined status RESOURCEID is tested against null and whose
     * EXPIRYDATE or WARRANTYEXPIRY is tested against the current time. New rows are written in
     * chunks rather than all in one DataObject.
     */
    public void populateAssetNotificationsStatus() throws Exception {
        Long presentDate = System.currentTimeMillis();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
        // The status-side null test is combined with either of the two date conditions.
        Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null, 0);
        Criteria cr2 = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, 4);
        cr2 = cr2.or(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, 4));
        sq.setCriteria(cr.and(cr2));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (dObj != null && dObj.containsTable("Resources")) {
            Iterator it = dObj.getRows("Resources");
            // Collecting DataObject for the next chunk of new status rows.
            DataObject statusObject = DataAccessUtil.getInstance().constructDataObject();
            int rowCount = 0;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long resId = (Long) row.get("RESOURCEID");
                Row statusRow = new Row("AssetNotificationsStatus");
                statusRow.set("RESOURCEID", resId);
                statusObject.addRow(statusRow);
                // The counter is checked after each row is added. When it reaches 500, the chunk
                // is written and both the DataObject and the counter start fresh.
                if (rowCount == 500) {
                    DataAccessUtil.getInstance().add(statusObject);
                    statusObject = DataAccessUtil.getInstance().constructDataObject();
                    rowCount = 0;
                } else {
                    rowCount++;
                }
            }
            // Writes what the last chunk holds. containsTable is false when a flush on the final
            // row left the object empty.
            if (statusObject != null && statusObject.containsTable("AssetNotificationsStatus")) {
                DataAccessUtil.getInstance().add(statusObject);
            }
        }
    }

    /**
     * Sends one HTML replenishment mail per configured recipient. replenishmentInfo maps a site id
     * to a list of maps from helpdesk portal id to pre-rendered table cells; repIds are the
     * AssetReplenishments ids this run covers. After a mail is sent, those rows are flagged
     * ISNOTIFICATIONSENT, with a site condition built from the sites the recipient could not view.
     */
    public void sendReplenishmentNotifications(HashMap<Long, ArrayList<HashMap<Long, String>>> replenishmentInfo, Object[] repIds) throws Exception {
        // Subject and content templates come from the notification config for the threshold
        // crossover type.
        String mailSubject = NotificationFactory.getInstance().getNotificationConfigEntry("notifyThresholdCountCrossover", "SUBJECT");
        String techMailIDs = fetchEmailIdsToNotify("notifyThresholdCountCrossover");
        String messageId = null;
        if (techMailIDs != null && !"".equals(techMailIDs)) {
            // Each address gets its own mail, its own site filtering and its own flag update.
            String[] mailIDs = techMailIDs.split(",");
            for (int ind = 0; ind < mailIDs.length; ind++) {
                // Sites skipped for this recipient for lack of site access. This list builds the
                // site condition used when flagging rows as sent.
                ArrayList<Long> restrictedSites = new ArrayList<>();
                String mailID = mailIDs[ind];
                String replenishmentStr = "";
                // Recipient resolved to a user id. When it is null, the portal check is skipped
                // and every site's rows are shown.
                Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailID);
                // The content template is reread for each recipient, because its variable is
                // filled per recipient.
                String mailContent = NotificationFactory.getInstance().getNotificationConfigEntry("notifyThresholdCountCrossover", "CONTENT");
                Iterator replenishmentItr = replenishmentInfo.keySet().iterator();
                try {
                    while (replenishmentItr.hasNext()) {
                        Long siteId = (Long) replenishmentItr.next();
                        ArrayList<HashMap<Long, String>> repData = replenishmentInfo.get(siteId);
                        String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                        // isFirstRow makes the site heading and table header appear once per site,
                        // and only when at least one row of that site is shown.
                        boolean isFirstRow = true;
                        // The serial number restarts at 1 for each site.
                        int rowCount = 1;
                        for (int index = 0; index < repData.size(); index++) {
                            HashMap<Long, String> repInfo = repData.get(index);
                            // Row cells are looked up by the current helpdesk portal from
                            // MDHThreadLocal.
                            Long portalId = MDHThreadLocal.getHelpdesk();
                            // In an MDH setup, a known user without access to the current portal
                            // gets no row for this entry.
                            if (MDHSettings.getInstance().isMDHSetup() && userId != null && !MDHSettings.getInstance().getAccessiblePortals(userId).containsKey(portalId)) {
                                continue;
                            }
                            // A row is shown when the user is unknown, holds the SDAdmin role, or
                            // has this site among their accessible Assets sites.
                            if (userId == null || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)
                             || TechSiteMappingUtil.getInstance().getAccessibleSites(userId, "Assets").contains(siteId)
                            ) {
                                // Pre-rendered cells for the current portal; the serial number
                                // cell is placed before them below.
                                String siteRepData = repInfo.get(portalId);
                                if (isFirstRow) {
                                    // Under an MSP licence, the heading names the account that
                                    // owns the site as well as the site itself.
                                    if (ServiceDeskUtil.isMSPLicense()) {
                                        Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
                                        String accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
                                        replenishmentStr += "<b>Site : " + IAMEncoder.encodeHTML(accountName) + ", " + (siteId != null ? IAMEncoder.encodeHTML(ServiceDeskUtil.getInstance().getSiteName(siteId)) : "-") + "</b><br><br>";
                                    } else {
                                        replenishmentStr += "<b>Site : " + IAMEncoder.encodeHTML(siteName) + "</b><br><br>";
                                    }
                                    replenishmentStr += "<table cellpadding=\"1\" cellspacing=\"0\" border=\"1\" style=\"width: 100%; font-family: &quot;PT Sans&quot;, Arial, Helvetica, sans-serif; color: #000000;\">"
                                            + "<tr><td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\"><b>S. No.</b></td>"
                                            + "<td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\"><b>Product Type</b></td>"
                                            + "<td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\"><b>Product</b></td>"
                                            + "<td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\"><b>Threshold Count</b></td>"
                                            + "<td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\"><b>Inventory Count</b></td></tr>";
                                    isFirstRow = false;
                                }
                                // rowCount++ yields the current number and then increments it, so
                                // the first row shows 1.
                                String serialNumber = "<td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\">" + rowCount++ + "</td>";
                                replenishmentStr += "<tr>" + serialNumber + siteRepData + "</tr>";
                            }
                            else if(!restrictedSites.contains(siteId)){
                                restrictedSites.add(siteId);
                            }
                        }
                        // A table is closed only if one was opened for this site.
                        if (!isFirstRow) {
                            replenishmentStr += "</table><br>";
                        }
                    }
                } catch (Exception ex) {
                    // A failure while building the tables is logged, and the mail still goes out
                    // with whatever HTML was built before it.
                    logger.log(Level.SEVERE, "Exception was thrown", ex);
                }
                // The ReplenishmentInfo variable of the content receives the HTML tables.
                mailContent = StringUtil.getInstance().replaceNotificationVariable(mailContent, replenishmentStr, "ReplenishmentInfo");
                try {
                    // A recipient who could see no site gets no mail.
                    if (!"".equals(replenishmentStr)) {
                        messageId = NotificationFactory.getInstance().sendMailNotification(mailID, mailSubject, mailContent, null, "text/html");
                        // A null message id counts as not sent: neither the notification record
                        // nor the sent flags are written.
                        if (messageId != null) {
                            NotificationFactory.getInstance().populateNotificationTable(null, null, mailSubject, mailContent, "notifyThresholdCountCrossover", messageId, mailID, null);
                            SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetReplenishments"));
                            sq.addSelectColumn(Column.getColumn("AssetReplenishments", "*"));
                            // Replenishment rows of this run, matched against repIds.
                            Criteria c = new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), repIds, 8);
                            // With restricted sites, a site condition over that list is added.
                            // Unless null is among them, it is widened with a null-SITEID
                            // alternative.
                            if(restrictedSites != null && restrictedSites.size() > 0){
                                Criteria siteCri = new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), restrictedSites.toArray(), 9);
                                if(!restrictedSites.contains(null)){
                                    siteCri = siteCri.or(new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), null, 0));
                                }
                                c = c.and(siteCri);
                            }
                            sq.setCriteria(c);
                            SortColumn sc = new SortColumn(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), true);
                            // Pages of 100 rows sorted by ASSETREPLENISHMENTID. The range stays on
                            // sq for every later requery.
                            DataAccessUtil.setRangeWithSort(sq, new Range(0, 100), new SortColumn[]{sc});
                            DataObject notifSuccessDO = DataAccessUtil.getInstance().get(sq);

                            // Mark the notified replenishments in batches until none are left
                            while (notifSuccessDO.containsTable("AssetReplenishments")) {

                                // Each returned row is flagged and written back. The requery then
                                // adds a sent-flag-false condition, so flagged rows drop out and
                                // the loop ends once none remain.
                                Iterator it = notifSuccessDO.getRows("AssetReplenishments");
                                while (it.hasNext()) {
                                    Row assetRepRow = (Row) it.next();
                                    assetRepRow.set("ISNOTIFICATIONSENT", true);
                                    notifSuccessDO.updateRow(assetRepRow);
                                }
                                ResourcesUtil.getInstance().update(notifSuccessDO);
                                // Same id and site conditions as the first query, plus the sent
                                // flag being false, so each pass sees only rows not yet flagged.
                                Criteria cri = new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"), false, 0);
                                cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), repIds, 8));
                                if(restrictedSites != null && restrictedSites.size() > 0){
                                    Criteria siteCri = new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), restrictedSites.toArray(), 9);
                                    if(!restrictedSites.contains(null)){
                                        siteCri = siteCri.or(new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), null, 0));
                                    }
                                    cri = cri.and(siteCri);
                                }
                                sq.setCriteria(cri);

                                notifSuccessDO = DataAccessUtil.getInstance().get(sq);
                            }
                        } else {
                            logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent{0}", new Object[]{"notifyThresholdCountCrossover"});
                        }
                    }
                } catch (Exception e) {
                    // A send or update failure for one recipient is logged, and the loop moves on
                    // to the next address.
                    logger.log(Level.SEVERE, "Exception while trying to send {0} notify technicians", new Object[]{"notifyThresholdCountCrossover"});
                }
            }
        }
    }

    /**
     * Sends the asset expiry or warranty expiry reminder for notifType. It can first send plain
     * reminders to each asset's user, then one HTML table per configured technician (narrowed by
     * site for restricted technicians), then one mail with every row to the configured EMAILIDS.
     * After each successful technician or EMAILIDS mail, the assets covered are marked notified in
     * AssetNotificationsStatus.
     */
    public void checkAndSendNotification(String notifType, boolean notifyUser) throws Exception {
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            logger.log(Level.INFO, "Asset module not enabled,so skipping {0} Mail", new Object[]{notifType});
            return;
        }
        logger.log(Level.INFO, " inside checkAndSendNotification");
        ArrayList<String> fields = new ArrayList<String>();
        // Outer table template. Its table variable receives the header row and the per-asset rows.
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        // Cell template shared by header and data cells. Its field_name variable receives the cell
        // text.
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        StringBuilder tableHeading = new StringBuilder();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        // Only selected template fields become columns, in ORDER_BY order.
        Criteria cri = new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0);
        String mesgToUser = "";
        String subToUser = "";
        String concernedColumn = "";
        // Initial technician subject and content. They are reread before every technician mail, so
        // each mail starts from the unfilled template.
        String mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
        String subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
        // Each of the two types sets the user-facing wording and adds its NOTIFICATIONTYPE filter
        // to the template query.
        if ("Notify_Asset_Expiry".equals(notifType)) {
            mesgToUser = "The asset ";
            subToUser = " expiry reminder";
            concernedColumn = "Expiry Date";
            cri = cri.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Notify_Asset_Expiry", 0));
        } else if ("Notify_Asset_Warranty_Expiry".equals(notifType)) {
            subToUser = " warranty expiry reminder";
            mesgToUser = "Warranty for the asset ";
            concernedColumn = "Warranty Expiry";
            cri = cri.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Notify_Asset_Warranty_Expiry", 0));
        }
        sql.setCriteria(cri);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        ArrayList<HashMap<String, Object>> assetsList = null;
        // A failure while collecting assets is logged and written to the error log. It leaves
        // assetsList null, so the method returns below without sending.
        try {
            assetsList = getAssetListForNotification(notifType, dob);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to get asset list for " + notifType, e);
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "Asset Notification failed.");
            }
            catch (Exception se) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, on failing to send notification " + notifType, se);
            }
        }
        if (assetsList == null || assetsList.isEmpty()) {
            return;
        }
        try {
            if (dob.containsTable("NotificationTemplateFields")) {
                Iterator itr = dob.getRows("NotificationTemplateFields");
                while (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    String field = (String)row.get("FIELDNAME");
                    String column = (String)row.get("COLUMNNAME");
                    String displayName = "";
                    // UDF columns show their stored DISPLAYNAME. Other columns store a bundle key,
                    // which bnd translates.
                    if (column.startsWith("UDF_")) {
                        displayName = row.getString("DISPLAYNAME");
                    } else {
                        displayName = this.bnd.getString(row.getString("DISPLAYNAME"));
                    }
                    // fields keeps FIELDNAME values in header order. Every data row is built in
                    // the same order, so cells line up with their headings.
                    fields.add(field);
                    tableHeading.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));
                }
                // The header cells are wrapped in one row. With no template fields, the heading
                // stays empty.
                tableHeading = new StringBuilder("<tr>" + tableHeading + "</tr>");
            }
            // Base URL from the scheme and web URL; both the asset link and the contract links are
            // built from it.
            String assetBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
            String contractBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ContractDef.do?contractMode=viewContract&contractID=";
            // Gives the configured technicians as techId and emailId pairs, plus the configured
            // EMAILIDS string.
            JSONObject emailJson = AssetNotificationUtil.getInstance().getSelectedTechniciansListForNotificationType(notifType);
            JSONArray technicianList = emailJson.getJSONArray("technicianList");
            String emailIds = emailJson.getString("emailIds");
            // One rendered row per resource id. Being a HashMap, the row order in a mail follows
            // map iteration, not the order of the asset list.
            HashMap<Long, String> resourceRows = new HashMap<Long, String>();
            for (HashMap<String, Object> details : assetsList) {
                String content;
                StringBuilder populateData = new StringBuilder();
                String resourceName = (String)details.get("resourceName");
                String moduleName = (String)details.get("moduleName");
                Long resourceId = (Long)details.get("resourceId");
                Long endTime = (Long)details.get("endTime");
                String userName = (String)details.get("userName");
                Long userId = (Long)details.get("RecipientID");
                String userMailId = (String)details.get("userMailId");
                // Dates are formatted with the JVM's default locale and date style.
                DateFormat dateFormat = DateFormat.getDateInstance();
                String leaseEndDate = dateFormat.format(new Date(endTime));
                try {
                    // A user reminder goes out only when notifyUser is set and the asset has a
                    // user e-mail. '-' is the placeholder getAssetListForNotification stores when
                    // there is none.
                    if (notifyUser && !"-".equals(userMailId)) {
                        content = "Dear " + XSSEncoder.getInstance().encodeHTML(userName) + ",<br>&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; " + mesgToUser + "<b>" + XSSEncoder.getInstance().encodeHTML(resourceName) + "</b> expires on " + leaseEndDate + ".This is just a reminder, kindly do not reply to this mail. <br>Regards<br>IT Department";
                        String messageId = NotificationFactory.getInstance().sendMailNotification(userMailId, resourceName + subToUser, content, null, "text/html");
                        NotificationFactory.getInstance().populateNotificationTable(userId, null, resourceName + subToUser, content, notifType, messageId, userMailId, null);
                    }
                }
                catch (Exception e) {
                    // A failed user reminder is logged and recorded, and the asset's table row is
                    // still built.
                    logger.log(Level.SEVERE, "Exception while trying to send {0} notification.", new Object[]{notifType});
                    try {
                        ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
                    }
                    catch (Exception se) {
                        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog on failing to send {0} notificatoin.", new Object[]{notifType});
                    }
                }
                String userLandLineNumber = (String)details.get("userLandLineNumber");
                String userMobileNumber = (String)details.get("userMobileNumber");
                // The landline is preferred. The mobile number is used when the landline holds the
                // '-' placeholder.
                String contactNumber = !userLandLineNumber.equals("-") ? userLandLineNumber : userMobileNumber;
                StringBuilder contract = new StringBuilder();
                // Contracts arrive as the JSON array built by getAssetListForNotification, or as
                // null when the asset has none.
                if (details.get("contractDetails") != null) {
                    JSONArray contractDetails = (JSONArray)details.get("contractDetails");
                    int numOfContracts = contractDetails.length();
                    for (int iterationVariable = 0; iterationVariable < numOfContracts; ++iterationVariable) {
                        JSONObject contractTemp = contractDetails.getJSONObject(iterationVariable);
                        String customContractID = contractTemp.get("contractCustomID").toString();
                        String contractExpiryDate = contractTemp.get("contractExpiryDate").toString();
                        Long contractID = contractTemp.getLong("contractID");
                        String contractweburl = contractBaseURL + contractID;
                        // Each contract becomes a numbered link to its contract page, followed by
                        // a slash and its expiry date.
                        contract.append(iterationVariable + 1).append(". <a href = \"").append(contractweburl).append("\" rel=\"noopener noreferrer\" >").append(XSSEncoder.getInstance().encodeHTML(customContractID)).append(" </a> / ").append(contractExpiryDate);
                        // A horizontal rule separates contracts; none follows the last.
                        if (iterationVariable >= numOfContracts - 1) continue;
                        contract.append("<hr>");
                    }
                } else {
                    contract.append("-");
                }
                long currentTime = System.currentTimeMillis();
                Date dateTest = new Date(currentTime);
                Date datTest1 = new Date(endTime);
                // Day difference between now and the end date, as computed by AssetUtil.printDiff.
                int daysDiff = AssetUtil.getInstance().printDiff(dateTest, datTest1, null, null);
                // Status text by day difference: 0 gives the expires-today text and 1 the tomorrow
                // text. A negative value gives the expired-days text with its absolute value, so
                // -4 shows 4. Any other value gives the exceeded-by text, then the number, then
                // the day word.
                String status = daysDiff == 0 ? this.bnd.getString("sdp.asset.loan.expire.today") : (daysDiff == 1 ? this.bnd.getString("sdp.asset.loan.expire.tomorrow") : (daysDiff < 0 ? this.bnd.getString("sdp.asset.loan.status.expired.days", new String[]{String.valueOf(Math.abs(daysDiff))}) : this.bnd.getString("sdp.asset.loan.exceededBy") + " " + daysDiff + " " + this.bnd.getString("sdp.contract.addNew.day")));
                // The asset link uses the module's plural API name and the resource id.
                String ciweburl = assetBaseURL + "/ui/asset?module=" + XSSEncoder.getInstance().encodeHTML(moduleName) + "&entity_id=" + resourceId + "&mode=get";
                // Computed cells. A template field found here takes priority over the same key in
                // details.
                HashMap<String, String> field_map = new HashMap<String, String>();
                String leaseStartDate = "-";
                if (details.get("acquisition_date") != null) {
                    leaseStartDate = dateFormat.format(new Date((Long)details.get("acquisition_date")));
                }
                field_map.put("endTime", leaseEndDate);
                field_map.put("contract", contract.toString());
                field_map.put("status", status);
                field_map.put("name", "<a href = \"" + ciweburl + "\" rel=\"noopener noreferrer\" >" + XSSEncoder.getInstance().encodeHTML(resourceName) + " </a>");
                field_map.put("acquisition_date", leaseStartDate);
                field_map.put("contactNumber", contactNumber);
                populateData.append("<tr>");
                // One cell per template field, in header order. A computed value is used first,
                // then the HTML-encoded detail value; otherwise '-' is shown. A key present with a
                // null value also shows '-'.
                for (String field : fields) {
                    if (field_map.containsKey(field)) {
                        populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, field_map.get(field), "field_name"));
                        continue;
                    }
                    if (details.containsKey(field)) {
                        if (details.get(field) != null) {
                            populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, XSSEncoder.getInstance().encodeHTML(String.valueOf(details.get(field))), "field_name"));
                            continue;
                        }
                        populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, "-", "field_name"));
                        continue;
                    }
                    populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, "-", "field_name"));
                }
                populateData.append("</tr>");
                resourceRows.put(resourceId, populateData.toString());
            }
            // Each technician gets a separate mail, so they see only the rows their site access
            // allows.
            if (!technicianList.isEmpty()) {
                for (Object obj : technicianList) {
                    JSONObject technician = (JSONObject)obj;
                    Long techId = technician.getLong("techId");
                    String technicianMailId = technician.getString("emailId");
                    // Null means no row was visible to this technician, who is then skipped.
                    String technicianAssetData = AssetNotificationUtil.getInstance().getAssetDataForTechnician(resourceRows, techId, assetData, tableHeading.toString());
                    if (technicianAssetData == null) continue;
                    subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
                    mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
                    // The filled table goes into the Expired Assets variable of both subject and
                    // body.
                    subToTechnician = StringUtil.getInstance().replaceNotificationVariable(subToTechnician, technicianAssetData, "Expired Assets");
                    mesgToTechnician = StringUtil.getInstance().replaceNotificationVariable(mesgToTechnician, technicianAssetData, "Expired Assets");
                    try {
                        String messageId = NotificationFactory.getInstance().sendMailNotification(technicianMailId, subToTechnician, mesgToTechnician, null, "text/html");
                        // A null message id counts as not sent: the technician is skipped and no
                        // status is changed.
                        if (messageId == null) {
                            logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent{0}", new Object[]{notifType});
                            continue;
                        }
                        // Only the assets whose rows this technician received are flagged as
                        // notified, and only after the mail was sent.
                        ArrayList<HashMap<String, Object>> sentAssets = assetsList;
                        // For a site-restricted technician, only the assets in their sites are
                        // marked, using the same site check that chose the rows they were sent.
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techId)) {
                            HashSet<Long> allowedResIds = getAllowedResourcesForTechnician(resourceRows.keySet().toArray(), techId);
                            sentAssets = new ArrayList<HashMap<String, Object>>();
                            for (HashMap<String, Object> sentAsset : assetsList) {
                                if (allowedResIds.contains(sentAsset.get("resourceId"))) {
                                    sentAssets.add(sentAsset);
                                }
                            }
                        }
                        this.modifyAssetNotificationStatus(sentAssets, notifType);
                        NotificationFactory.getInstance().populateNotificationTable(null, null, subToTechnician, mesgToTechnician, notifType, messageId, technicianMailId, null);
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to send {0} notify technicians", new Object[]{notifType});
                    }
                }
            }
            // The configured EMAILIDS get a single mail with every row, built by
            // getAssetDataForTechnician with no technician id.
            if (!emailIds.isEmpty()) {
                // assetData is replaced by the filled table only here, after every technician mail
                // has used the unfilled template.
                assetData = AssetNotificationUtil.getInstance().getAssetDataForTechnician(resourceRows, null, assetData, tableHeading.toString());
                subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
                mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
                subToTechnician = StringUtil.getInstance().replaceNotificationVariable(subToTechnician, assetData, "Expired Assets");
                mesgToTechnician = StringUtil.getInstance().replaceNotificationVariable(mesgToTechnician, assetData, "Expired Assets");
                try {
                    String messageId = NotificationFactory.getInstance().sendMailNotification(emailIds, subToTechnician, mesgToTechnician, null, "text/html");
                    if (messageId != null) {
                        // A successful send marks every listed asset as notified.
                        this.modifyAssetNotificationStatus(assetsList, notifType);
                        NotificationFactory.getInstance().populateNotificationTable(null, null, subToTechnician, mesgToTechnician, notifType, messageId, emailIds, null);
                    } else {
                        logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent" + notifType);
                    }
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to send " + notifType + " notify technicians", e);
                }
            }
        }
        catch (Exception fe) {
            // Errors while preparing or sending the technician mails end the method with only this
            // log line.
            logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify {0} notification. ", new Object[]{notifType});
        }
    }

    /**
     * Sets the given flag column to true for the listed resources. It first updates existing
     * AssetNotificationsStatus rows, then adds a row with the flag set for each listed resource
     * that the follow-up query returns with a null status RESOURCEID.
     */
    private void assetNotificationStatusBulkUpdation(ArrayList<Long> resourceIds, String column) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
        uq.setUpdateColumn(column, true);
        uq.setCriteria(new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), resourceIds.toArray(), 8));
        ResourcesUtil.getInstance().update(uq);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
        Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null, 0);
        cr = cr.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds.toArray(), 8));
        sq.setCriteria(cr);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        // Nothing to add when the query finds no such resource.
        if (dObj == null || !dObj.containsTable("Resources")) {
            return;
        }
        Iterator it = dObj.getRows("Resources");
        DataObject statusObject = DataAccessUtil.getInstance().constructDataObject();
        while (it.hasNext()) {
            Row row = (Row)it.next();
            Long resourceId = (Long)row.get("RESOURCEID");
            Row statusRow = new Row("AssetNotificationsStatus");
            statusRow.set("RESOURCEID", resourceId);
            statusRow.set(column, Boolean.valueOf(true));
            statusObject.addRow(statusRow);
        }
        if (statusObject != null && statusObject.containsTable("AssetNotificationsStatus")) {
            DataAccessUtil.getInstance().add(statusObject);
        }
    }

    /**
     * Marks the given assets notified for notifType, passing their resource ids to
     * assetNotificationStatusBulkUpdation in groups of 50. Example: 120 assets with ids give
     * groups of 50, 50 and 20. For a type other than the two expiry types, the column name stays
     * empty.
     */
    private void modifyAssetNotificationStatus(ArrayList<HashMap<String, Object>> assetsList, String notifType) throws Exception {
        ArrayList<Long> resourceIds = new ArrayList<Long>();
        int count = 0;
        String column = "";
        if ("Notify_Asset_Expiry".equals(notifType)) {
            column = "ASSETEXPIRYNOTIFICATIONSTATUS";
        } else if ("Notify_Asset_Warranty_Expiry".equals(notifType)) {
            column = "WARRANTYEXPIRYNOTIFICATIONSTATUS";
        }
        // Status updates are flushed in batches of 50 resources
        for (int i = 0; i < assetsList.size(); ++i) {
            HashMap<String, Object> assetMap = assetsList.get(i);
            Long resId = null;
            // Entries without a resourceId, or with a null one, are skipped and do not count
            // toward the group size.
            if (assetMap.containsKey("resourceId")) {
                resId = (Long)assetMap.get("resourceId");
                if (resId != null) {
                    resourceIds.add(resId);
                    ++count;
                }
            }
            // Once 50 ids are gathered, they are written and the list is cleared for the next
            // group.
            if (count != 50) continue;
            count = 0;
            this.assetNotificationStatusBulkUpdation(resourceIds, column);
            resourceIds.clear();
        }
        // Writes the last, partial group.
        if (resourceIds != null && resourceIds.size() != 0) {
            this.assetNotificationStatusBulkUpdation(resourceIds, column);
        }
    }

   
    /**
     * Returns one detail map per asset due for notifType, in the shape checkAndSendNotification
     * reads. The window comes from the NotificationContent row: from today minus ESCALATEAFTER
     * days up to today plus ESCALATEBEFORE + 1 days on the expiry or warranty column. One-time
     * mode also drops assets already flagged as notified; periodic mode keeps only assets on their
     * frequency days. Asset data is read through the list API, per asset entity, in batches of
     * 100.
     */
    private ArrayList<HashMap<String, Object>> getAssetListForNotification(String notifType, DataObject notiFields) throws Exception {
        ArrayList<HashMap<String, Object>> assetList = new ArrayList<HashMap<String, Object>>();
        DataObject assetsDO = null;
        logger.log(Level.INFO, " Inside getAssetListForNotification for {0}", new Object[]{notifType});
        Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, 0); //No I18N
        DataObject assetNotificationDO = DataAccessUtil.getInstance().get("NotificationContent", assetNotificationCriteria); //No I18n
        if (assetNotificationDO.containsTable("NotificationContent")) { // No I18N
            Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent"); //No I18N
            Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE"); //No I18N
            Long escalateAfter = (Long) assetNotificationRow.get("ESCALATEAFTER"); //No I18N
            Long frequency = (Long) assetNotificationRow.get("FREQUENCY"); //No I18N
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED"); //No I18N
            // A disabled notification gives an empty list. ISENABLED is read as a Boolean and
            // unboxed here.
            if (isEnabled) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources")); //No I18N
                //Resource Join
                String[] columns = {"RESOURCEID"};
                // The contract and status joins put contract rows, maintenance contract rows and
                // notified flags into the same DataObject. Contract rows are read per asset
                // further down.
                sq.addJoin(new Join("Resources", "ContractDetails", columns, columns, 1)); //No I18N
                String[] contractid = {"CONTRACTID"};
                sq.addJoin(new Join("ContractDetails", "MaintenanceContract", contractid, contractid, 1)); //No I18N
                sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1)); //No I18N
                sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID")); //No I18N
                sq.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID")); //No I18N
                sq.addSelectColumn(Column.getColumn("ContractDetails", "CDID"));
                sq.addSelectColumn(Column.getColumn("ContractDetails", "CONTRACTID"));
                sq.addSelectColumn(Column.getColumn("ContractDetails", "RESOURCEID")); //No I18N
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"));
                sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE"));
                sq.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true)); // No I18N
                Column condCol = null;
                Criteria notificationStatus = null;

                if ("Notify_Asset_Expiry".equals(notifType)) { //No I18N
                    condCol = Column.getColumn("Resources", "EXPIRYDATE"); //No I18N
                    sq.addSelectColumn(condCol);

                    // In one-time mode, only assets whose flag is false or null are kept. Each
                    // asset is then reminded once, until updateAssetNotifStatus resets its flag.
                    if (!this.isNotifyPeriodically(notifType)) {
                        notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), false, 0); //No I18N
                        notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "ASSETEXPIRYNOTIFICATIONSTATUS"), null, 0)); //No I18N
                    }

                } else if ("Notify_Asset_Warranty_Expiry".equals(notifType)) { //No I18N
                    condCol = Column.getColumn("Resources", "WARRANTYEXPIRY"); //No I18N
                    sq.addSelectColumn(condCol);

                    if (!this.isNotifyPeriodically(notifType)) {
                        notificationStatus = new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), false, 0); //No I18N
                        notificationStatus = notificationStatus.or(new Criteria(Column.getColumn("AssetNotificationsStatus", "WARRANTYEXPIRYNOTIFICATIONSTATUS"), null, 0)); //No I18N
                    }
                }

                // Midnight today in the JVM time zone. Hours, minutes and seconds are zeroed here,
                // and the leftover milliseconds are removed next. Example: 10:15:30.250 becomes
                // 00:00:00.250, and then 250 ms is subtracted.
                Date now = new Date();
                now.setHours(0);
                now.setMinutes(0);
                now.setSeconds(0);
                long todaysTime = now.getTime();
                todaysTime = todaysTime - (todaysTime % 1000);
                long escalationPeriodAfter = todaysTime;
                // Upper bound: midnight plus escalateBefore + 1 days. With escalateBefore 3, that
                // is 4 x 86,400,000 = 345,600,000 ms after midnight.
                long escalationPeriodEndTime = todaysTime + ((escalateBefore + 1) * 24 * 60 * 60 * 1000);
                if (escalateAfter != null) {
                    // Lower bound: with escalateAfter 2, midnight minus 172,800,000 ms. Without
                    // escalateAfter it stays at midnight today.
                    escalationPeriodAfter = todaysTime - ((long) escalateAfter * 24 * 60 * 60 * 1000);
                }

                // The date column is tested against the upper bound and then against the lower
                // bound.
                Criteria criteria2 = new Criteria(condCol, escalationPeriodEndTime, 7);
                criteria2 = criteria2.and(new Criteria(condCol, escalationPeriodAfter, 4));
                if (!this.isNotifyPeriodically(notifType)) { // Filter out already notified assets only if its a one time notification.
                    criteria2 = criteria2.and(notificationStatus);
                }

                sq.setCriteria(criteria2);
                // Base fields requested from the list API. Selected UDF fields are appended below
                // as udf_fields.<name>.
                JSONArray fields_required = new JSONArray(new String[]{"name", "org_serial_number", "asset_tag", "ip_addresses", "acquisition_date", "site", "location", "user", "department", "product", "barcode", "purchase_cost", "service_tag", "os_name", "expiry_date", "warranty_expiry"});
                HashSet<String> udf_fields = new HashSet<String>();
                if (notiFields.containsTable("NotificationTemplateFields")) {
                    Iterator itr = notiFields.getRows("NotificationTemplateFields");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                        // Only UDF columns are collected here. Their names go to udf_fields for
                        // later filtering, and their prefixed names go to fields_required for the
                        // request.
                        if (column.startsWith("UDF_")) {
                            udf_fields.add(field);
                            field = "udf_fields."+field;
                            fields_required.put(field);
                        }
                    }
                }
                // Request objects are reused: values, row_count and list_info are overwritten for
                // each batch.
                JSONObject input_data = new JSONObject();
                JSONObject search_criteria = new JSONObject();
                search_criteria.put("field", "id");
                search_criteria.put("condition", "in");

                JSONObject list_info = new JSONObject();
                list_info.put("sort_field", "name");
                list_info.put("sort_order", "asc");
                list_info.put("fields_required", fields_required);
                assetsDO = DataAccessUtil.getInstance().get(sq);
                // Every asset entity definition. The queried resources are split by ENTITY_ID, so
                // each list call uses the matching entity's API name.
                DataObject productTypeDO = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
                Iterator entDef = productTypeDO.getRows("EntityDefinition");
                while (entDef.hasNext()) {
                    APIResult result = null;
                    Row entityDefROw = (Row) entDef.next();
                    String entityName = entityDefROw.getString("API_NAME");
                    String entityPluralName = entityDefROw.getString("API_PLURAL_NAME");
                    Criteria cri = new Criteria(Column.getColumn("Resources","ENTITY_ID"), entityDefROw.get("ENTITY_ID"), 0);
                    Iterator resourceItr = assetsDO.getRows("Resources",  cri);
                    LinkedList<Long> resourceIds = new LinkedList<Long>();
                    while (resourceItr.hasNext()) {
                        Row resourceRow = (Row) resourceItr.next();
                        Long resId = (Long) resourceRow.get("RESOURCEID");
                        resourceIds.add(resId);
                        // Fetch the assets in batches of 100
                        if(resourceIds.size() !=100 && resourceItr.hasNext()){
                            continue;
                        }

                        // A batch goes out when 100 ids are gathered or the entity's last row is
                        // reached. Example: 250 resources give calls with 100, 100 and 50 ids.
                        search_criteria.put("values", resourceIds.toArray());
                        list_info.put("search_criteria", search_criteria);
                        // row_count equals the batch size, so one call returns the whole batch.
                        list_info.put("row_count", resourceIds.size());
                        input_data.put("list_info", list_info);
                        // The list call runs as the MDH system user. The result list sits under
                        // the entity's plural API name.
                        result = SDPAPIUtil.invokeListAPICall(entityName, input_data, null, null, null, MDHUsers.getInstance().getSystemUser(), true, true, null, null, null, true).result;
                        JSONArray list = result.getResultJSON(EntityOperation.GET).getJSONArray(entityPluralName);
                        for (int i = 0; i < list.length(); i++) {
                            long endTime = 0l;
                            boolean isAssetExpired = true;
                            JSONObject asset = list.getJSONObject(i);
                            
                            // The end date is the value of the asset's expiry_date or
                            // warranty_expiry object.
                            if ("Notify_Asset_Expiry".equals(notifType)) {
                                endTime = asset.getJSONObject("expiry_date").getLong("value");
                            } else if ("Notify_Asset_Warranty_Expiry".equals(notifType)) {
                                endTime = asset.getJSONObject("warranty_expiry").getLong("value");
                            }
                            // Periodic mode: the first reminder day is escalateBefore days before
                            // the end date, and later reminders fall every frequency days after
                            // it. Example: with frequency 3, differences of 0, 3 and 6 give check
                            // 0 and include the asset, while 4 does not.
                            if (this.isNotifyPeriodically(notifType)) {
                                isAssetExpired = false;
                                // Will notify only on the frequency days
                                long initial_notification = endTime - ((long) escalateBefore * 24 * 60 * 60 * 1000);
                                long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(initial_notification), null, null);
                                long check = Math.abs(daysDiff) % frequency;
                                if (check == 0) {
                                    isAssetExpired = true;
                                }
                            }
                            if (isAssetExpired) {
                                HashMap<String, Object> resourceDetails = new HashMap<String, Object>();
                                // Values fall back to '-' when null, so the table never shows
                                // null. acquisition_date stays null instead, and the caller
                                // renders it as '-'.
                                long resourceId = asset.getLong("id");
                                String resource_name = asset.getString("name");
                                String org_serial_number = !asset.isNull("org_serial_number") ? asset.getString("org_serial_number") : "-";
                                String asset_tag = !asset.isNull("asset_tag") ? asset.getString("asset_tag") : "-";
                                // ip_addresses may be absent from the response as well as null.
                                String ip_addresses = asset.has("ip_addresses") ? !asset.isNull("ip_addresses") ? asset.getString("ip_addresses") : "-" : "-";
                                Long acquisition_date = !asset.isNull("acquisition_date") ? Long.valueOf(asset.getJSONObject("acquisition_date").getLong("value")) : null;
                                String site_name = !asset.isNull("site") ? asset.getJSONObject("site").getString("name") : "-";
                                String location = !asset.isNull("location") ? asset.getString("location") : "-";
                                Long recipient_id = null;
                                String user_name = "-";
                                String user_mail_id = "-";
                                String user_land_line_number = "-";
                                String user_mobile_number ="-";
                                String dept_name = "-";
                                JSONObject user = !asset.isNull("user") ? asset.getJSONObject("user") : null;
                                JSONObject department = !asset.isNull("department") ? asset.getJSONObject("department") : null;
                                // User contact values default to '-'. A userMailId of '-' tells
                                // checkAndSendNotification not to mail the user.
                                if (user != null) {
                                    recipient_id = user.getLong("id");
                                    user_name = user.getString("name");
                                    user_mail_id = !user.isNull("email_id") ? user.getString("email_id") : "-";
                                    user_land_line_number = !user.isNull("phone") ? user.getString("phone") : "-";
                                    user_mobile_number = !user.isNull("mobile") ? user.getString("mobile") : "-";
                                }

                                if (department != null) {
                                    dept_name = department.getString("name");
                                }
                                // product and its all_product_type are read without a check:
                                // the API takes no asset without a product (api-entities.json).
                                JSONObject product = asset.getJSONObject("product");
                                String product_name = product.getString("name");
                                String manufacturer_name = product.has("manufacturer") ? !product.isNull("manufacturer") ? product.getString("manufacturer") : "-" : "-";
                                String product_type = product.getJSONObject("all_product_type").getString("display_name");
                                String barcode = !asset.isNull("barcode") ? asset.getString("barcode") : "-";
                                String purchase_cost = !asset.isNull("purchase_cost") ? asset.getString("purchase_cost") : "-";
                                // service_tag and os_name stay empty when the entity has no such
                                // field, and empty values are not stored in the map.
                                String service_tag = "";
                                if(asset.has("service_tag")){
                                    service_tag = !asset.isNull("service_tag") ? asset.getString("service_tag") : "-";
                                }
                                String os_name = "";
                                if(asset.has("os_name")){
                                    os_name = !asset.isNull("os_name") ? asset.getString("os_name") : "-";
                                }
                                JSONArray contractDetails = new JSONArray();
                                // Contract ids already added for this asset, so a contract joined
                                // more than once appears only once.
                                LinkedList<Long> toRemoveDuplicateContractDetails = new LinkedList<Long>();
                                // This asset's contract rows, taken from the DataObject of the
                                // main query.
                                Criteria contractDetailsCriteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), resourceId, 0); //No I18N
                                Iterator itr = assetsDO.getRows("ContractDetails",  contractDetailsCriteria);
                                while(itr.hasNext()){
                                    Row contractDetailsRow = (Row) itr.next();
                                    if (contractDetailsRow != null) {
                                        Long contractId = (Long) contractDetailsRow.get("CONTRACTID");
                                        if (!toRemoveDuplicateContractDetails.contains(contractId)) {
                                            JSONObject contractTemp = new JSONObject();
                                            // A contract row without a CONTRACTID produces a
                                            // placeholder entry with id 0 and '-' for every text.
                                            if (contractId != null) {
                                                contractTemp.put("contractID", contractId);
                                                Criteria maintenanceContractCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, 0); //No I18N
                                                Row maintenanceContractRow = assetsDO.getRow("MaintenanceContract", maintenanceContractCriteria);
                                                String customcontractname = (String) maintenanceContractRow.get("CONTRACTNAME");
                                                contractTemp.put("contractName", customcontractname);
                                                Long contractExpiryDate = (Long) maintenanceContractRow.get("TODATE");
                                                if (contractExpiryDate != null) {
                                                    // The contract end date is shown as day, short month
                                                    // name and year.
                                                    String datedisplayedFormat = new SimpleDateFormat("dd MMM yyyy").format(new Date(contractExpiryDate));
                                                    contractTemp.put("contractExpiryDate", datedisplayedFormat);
                                                } else {
                                                    contractTemp.put("contractExpiryDate", "-");
                                                }
                                                String customContractID = (String) maintenanceContractRow.get("CUSTOMCONTRACTID");
                                                if (customContractID != null && !customContractID.isEmpty()) {
                                                    contractTemp.put("contractCustomID", customContractID);
                                                } else {
                                                    contractTemp.put("contractCustomID", "-");
                                                }
                                            } else {
                                                contractTemp.put("contractID", 0L);
                                                contractTemp.put("contractName", "-");
                                                contractTemp.put("contractCustomID", "-");
                                                contractTemp.put("contractExpiryDate", "-");
                                            }
                                            contractDetails.put(contractTemp);
                                            toRemoveDuplicateContractDetails.add(contractId);
                                        }
                                    }
                                }
                                // An asset with no contract stores null, which
                                // checkAndSendNotification renders as '-'.
                                resourceDetails.put("contractDetails", !contractDetails.isEmpty() ? contractDetails : null); //No I18N
                                
                                resourceDetails.put("resourceName", resource_name);
                                resourceDetails.put("moduleName", entityPluralName);
                                resourceDetails.put("resourceId", resourceId);
                                resourceDetails.put("org_serial_number", org_serial_number);
                                resourceDetails.put("asset_tag", asset_tag);
                                resourceDetails.put("ip_addresses", ip_addresses);
                                resourceDetails.put("acquisition_date", acquisition_date);
                                resourceDetails.put("endTime", endTime);
                                resourceDetails.put("siteName", site_name);
                                resourceDetails.put("location", location);
                                resourceDetails.put("userName", user_name);
                                resourceDetails.put("userMailId", user_mail_id);
                                resourceDetails.put("userLandLineNumber", user_land_line_number);
                                resourceDetails.put("userMobileNumber", user_mobile_number);
                                resourceDetails.put("deptName", dept_name);
                                resourceDetails.put("product", product_name);
                                resourceDetails.put("manufacturer", manufacturer_name);
                                // The product type's display name is stored under the key module.
                                resourceDetails.put("module", product_type);
                                resourceDetails.put("barcode", barcode);
                                resourceDetails.put("purchase_cost", purchase_cost);
                                // RecipientID is set only for assets that have a user.
                                if(recipient_id != null){
                                    resourceDetails.put("RecipientID", recipient_id);
                                }
                                if (!service_tag.isEmpty()) {
                                    resourceDetails.put("service_tag", service_tag);
                                }

                                if (!os_name.isEmpty()) {
                                    resourceDetails.put("operating_system", os_name);
                                }
                                // UDF values are copied only for UDF fields selected in the
                                // template, and each is converted to text.
                                JSONObject udfFieldObj = asset.has("udf_fields") ? asset.getJSONObject("udf_fields") : new JSONObject();
                                Iterator<String> keys = udfFieldObj.keys();
                                while(keys.hasNext()){
                                    String key = keys.next();
                                    if(!udf_fields.contains(key)){
                                        continue;
                                    }
                                    Object value = udfFieldObj.get(key);
                                    StringBuilder field_value = new StringBuilder();
                                    // Conversion: strings are kept as they are, booleans become
                                    // true or false, arrays become their names joined with ', ',
                                    // and objects give display_value, or name when it is absent.
                                    // Any other type leaves the text empty.
                                    if(value == null){
                                        field_value = new StringBuilder("-");
                                    }else if (value instanceof String) {
                                        field_value = new StringBuilder((String) value);
                                    } else if (value instanceof Boolean) {
                                        field_value = new StringBuilder(((Boolean) value).toString());
                                    } else if (value instanceof JSONArray) {
                                        JSONArray array = (JSONArray) value;
                                        for (int j = 0; j < array.length(); j++) {
                                            JSONObject obj = array.getJSONObject(j);
                                            if (j != 0) {
                                                field_value.append(", ");
                                            }
                                            field_value.append(obj.getString("name"));

                                        }

                                    } else if (value instanceof JSONObject) {
                                        JSONObject obj = (JSONObject) value;
                                        String val = obj.has("display_value") ? obj.getString("display_value") : obj.getString("name");
                                        field_value = new StringBuilder(val);
                                    }
                                    resourceDetails.put(key, field_value.toString());
                                }
                                assetList.add(resourceDetails);
                            }
                        }
                        // A fresh list for the next batch; the previous list has already been
                        // turned into an array for the request.
                        resourceIds = new LinkedList<Long>();
                    }
                }
            }
        }
        // Empty when the notification row is missing or disabled, or when no asset is due.
        return assetList;
    }
    /**
     * Return the list of active users selected for the given asset notification type.
     * @param assetNotificationName the notification type
     * @return the users as objects with id and name
     * @throws RemoteException
     * @throws Exception
     */
    
    public JSONArray getSelectedTechniciansForNotificationType(String assetNotificationName) throws RemoteException, Exception {
        // Builds the list by joining NotificationContent through EscalateToN to SDUser and
        // AaaUser, sorted by first name. Only ACTIVE users that also match the MDHSettings user
        // criteria for AaaUser are kept.
        String joinCol1[] = new String[]{"ESCALATETOID"};
                String joinCol2[] = new String[]{"ESCALATETOID"};
                SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
                sq.addJoin(new Join("NotificationContent", "EscalateToN", joinCol1, joinCol2, 1));
                String joinCol4[] = new String[]{"USERID"};
                String joinCol3[] = new String[]{"USERID"};
                sq.addJoin(new Join("EscalateToN", "SDUser", joinCol4, joinCol3, 1));
                String joinCol5[] = new String[]{"USER_ID"};
                sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
                sq.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
                sq.addJoin(new Join("SDUser", "AaaUser", joinCol3, joinCol5, 1));
                sq.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
                sq.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
                sq.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));
                sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true)); // No I18N
                Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 2); //No I18N
                Criteria excludeResignedMembersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0); //No I18N
                searchCri = searchCri.and(excludeResignedMembersCriteria);
                searchCri = searchCri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
                sq.setCriteria(searchCri);
                DataObject useridNamesDO = DataAccessUtil.getInstance().get(sq); //No I18N
                JSONArray users = new JSONArray();
                if (useridNamesDO != null) {
                    // Each AaaUser row gives an object with USER_ID as id and FIRST_NAME as name.
                    Iterator usernamesitr = useridNamesDO.getRows("AaaUser"); //No I18N
                    while (usernamesitr.hasNext()) {
                        Row row = (Row) usernamesitr.next();
                        String firstname = (String) row.get("FIRST_NAME"); //No I18N
                        users.put(new JSONObject().put("id", (Long) row.get("USER_ID")).put("name", firstname));
                    }
                }
                return users;
    }
    
    /**
     * Return the list of Email IDs which are updated for the asset notification.
     * @param assetNotificationName the notification type
     * @return the comma separated e-mail IDs, or an empty string
     * @throws RemoteException
     * @throws DataAccessException
     * @throws Exception
     */
    public String getSelectedEmailIDsForNotificationType(String assetNotificationName) throws RemoteException, DataAccessException, Exception {
        // Empty string when the type has no row or the row has no EMAILIDS.
        String resultString = "";
        Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),assetNotificationName, 2); //No I18N
        DataObject emailidsDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri); //No I18N
        if (!emailidsDO.isEmpty() && emailidsDO.containsTable("NotificationContent")) { //No I18N
            Row row = emailidsDO.getFirstRow("NotificationContent"); //No I18N
            if (row.get("EMAILIDS") != null) {
                resultString = (String) row.get("EMAILIDS"); //No I18N
                // A space is added after each comma for display, so A,B becomes A, B.
                resultString = resultString.replaceAll(",", ", "); //No I18N 
            }
        }
        return resultString;

    }

    /**
     * Returns the escalate-before days, escalate-after days or frequency configured
     * for the given notification type, depending on notifyColumn.
     * @return the configured value, or null if the notification type is not found
     */
    public Long getExpiryDaysForNotificationType(String assetNotificationName, String notifyColumn) throws RemoteException, DataAccessException, Exception {

        // notifyColumn picks the column case-insensitively: notifyBefore gives ESCALATEBEFORE,
        // notifyAfter gives ESCALATEAFTER and notifyFrequency gives FREQUENCY. Any other value
        // returns null.
        Long result = null;

        Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 2);
        DataObject expiryDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri);

        if (!expiryDO.isEmpty() && expiryDO.containsTable("NotificationContent")) {
            Row row = expiryDO.getFirstRow("NotificationContent");
            if (notifyColumn.equalsIgnoreCase("notifyBefore")) {
                result = (Long) row.get("ESCALATEBEFORE");
            }
            if (notifyColumn.equalsIgnoreCase("notifyAfter")) {
                result = (Long) row.get("ESCALATEAFTER");
            }
            if (notifyColumn.equalsIgnoreCase("notifyFrequency")) {
                result = (Long) row.get("FREQUENCY");
            }
        }
        return result;
    }

    /**
     * Returns ESCALATEAFTER from the first NotificationContent row for the type, or null when
     * there is no row.
     */
    public Long getAssetAckPendingDaysAfter(String assetNotificationName, String notifyColumn) throws RemoteException, DataAccessException, Exception {

        Long result = null;

        Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 2);
        DataObject expiryDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri);

        if (!expiryDO.isEmpty() && expiryDO.containsTable("NotificationContent")) {
            Row row = expiryDO.getFirstRow("NotificationContent");
            result = (Long) row.get("ESCALATEAFTER");
        }
        return result;
    }

    /**
     * Loan expiry run. It collects open loans due for a reminder, then their unreturned assets,
     * and sends one HTML mail per loan to the borrower and loan creator, copying the configured
     * addresses and technicians. On success it records the notification, the loan's notification
     * history and an in-app notification for creator and borrower. Loans and loaned assets are
     * read in pages of 100 through AssetLoanUtil.
     */
    public void checkAndSendLoanExpiryNotification() throws Exception {
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            logger.log(Level.INFO, "Asset module not enabled,so skipping Asset Loan Expiry Notification Mail");
            return;
        }

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "LoanExpiryNotification", 0);

        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));

        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));

        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        // Only selected template fields, ordered by ORDER_BY, feed the asset table that
        // constructTRForAssetData builds.
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));

        sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("NotificationContent")) {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
            Long escalateAfter = (Long) assetNotificationRow.get("ESCALATEAFTER");
            Long frequency = (Long) assetNotificationRow.get("FREQUENCY");
            // A disabled notification stops the run before any API call.
            if (!isEnabled) {
                return;
            }
            try {
                // Configured technicians and EMAILIDS for loan expiry. EMAILIDS starts every
                // loan's copy list.
                JSONObject techList = getInstance().getSelectedTechniciansListForNotificationType("LoanExpiryNotification");
                JSONArray leaseExpiryTechsList = techList.getJSONArray("technicianList");
                // Same midnight-today computation as getAssetListForNotification.
                Date now = new Date();
                now.setHours(0);
                now.setMinutes(0);
                now.setSeconds(0);
                long todaysTime = now.getTime();
                todaysTime = todaysTime - (todaysTime % 1000);
                long escalationPeriodAfter = todaysTime;
                // Window: up to escalateBefore + 1 days after midnight and, when escalateAfter is
                // set, back escalateAfter days. Example: escalateBefore 2 gives midnight +
                // 259,200,000 ms.
                long escalationPeriodEndTime = todaysTime + ((escalateBefore + 1) * 24 * 60 * 60 * 1000);
                if (escalateAfter != null) {
                    escalationPeriodAfter = todaysTime - (escalateAfter * 24 * 60 * 60 * 1000);
                }

                int start_index = 0;
                boolean has_more_rows = true;

                JSONArray assetLoanIds = new JSONArray();
                JSONArray loans = new JSONArray();

                JSONObject list_info = new JSONObject();
                list_info.put("get_total_count", true);
                list_info.put("row_count", 100);
                list_info.put("sort_field", "id");
                list_info.put("sort_order", "asc");

                // Base loan filter: status On Loan. In one-time mode, child criteria add not yet
                // escalated and extended_to within the window.
                JSONObject search_cri = new JSONObject().put("field", "status").put("condition", "=").put("values", "On Loan").put("logical_operator", "AND");

                if (!isNotifyPeriodically("LoanExpiryNotification")) {

                    JSONArray child_cri = new JSONArray();

                    child_cri.put(new JSONObject().put("field", "is_escalated").put("condition", "=").put("values", "false").put("logical_operator", "AND"));
                    child_cri.put(new JSONObject().put("field", "extended_to").put("condition", "lte").put("values", new JSONArray().put(escalationPeriodEndTime)).put("logical_operator", "AND"));
                    child_cri.put(new JSONObject().put("field", "extended_to").put("condition", "gte").put("values", new JSONArray().put(escalationPeriodAfter)).put("logical_operator", "AND"));

                    search_cri.put("children", child_cri);
                }

                // Requests pages of 100 by start_index until the response reports no more rows or
                // carries no asset_loans array.
                while (has_more_rows) {

                    list_info.put("start_index", start_index);

                    JSONObject resultJSON = AssetLoanUtil.getInstance().getAssetLoans(search_cri, list_info);

                    JSONArray loansJSON = resultJSON.optJSONArray("asset_loans");
                    if (loansJSON != null) {
                        for (int i = 0; i < loansJSON.length(); i++) {
                            JSONObject assetLoan = loansJSON.optJSONObject(i);
                            Long loanId = assetLoan.getLong("id");
                            assetLoanIds.put(loanId);
                            loans.put(assetLoan);
                        }

                        JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                        // has_more_rows in the page's list_info decides whether another request
                        // follows; start_index moves forward by 100.
                        has_more_rows = resultListJSON.optBoolean("has_more_rows");
                        start_index = start_index + 100;
                    } else {
                        has_more_rows = false;
                    }
                }

                JSONObject asset_list = new JSONObject();

                JSONArray loanResourceIds = new JSONArray();

                // Assets are looked up only when at least one loan matched. Otherwise asset_list
                // stays empty and no mail is sent.
                if (!assetLoanIds.isEmpty()) {

                    JSONObject res_list_info = new JSONObject();
                    res_list_info.put("get_total_count", true);
                    res_list_info.put("row_count", 100);
                    res_list_info.put("sort_field", "id");
                    res_list_info.put("sort_order", "asc");

                    // Loaned assets not yet returned that belong to the collected loans. One-time
                    // mode adds not escalated and an end_time up to the window end.
                    JSONObject res_search_cri = new JSONObject().put("field", "is_returned").put("condition", "=").put("value", false).put("logical_operator", "AND");

                    JSONArray res_child_cri = new JSONArray();

                    if (!isNotifyPeriodically("LoanExpiryNotification")) {

                        res_child_cri.put(new JSONObject().put("field", "is_escalated").put("condition", "=").put("value", false).put("logical_operator", "AND"));
                        res_child_cri.put(new JSONObject().put("field", "end_time").put("condition", "lte").put("values", new JSONArray().put(escalationPeriodEndTime)).put("logical_operator", "AND"));

                    }
                    res_child_cri.put(new JSONObject().put("field", "asset_loan.id").put("condition", "=").put("values", assetLoanIds).put("logical_operator", "AND"));

                    res_search_cri.put("children", res_child_cri);

                    start_index = 0;

                    has_more_rows = true;

                    while (has_more_rows) {

                        res_list_info.put("start_index", start_index);
                        JSONObject resultJSON = AssetLoanUtil.getInstance().getLoanedAssets(res_search_cri, res_list_info);

                        // A null response ends the paging.
                        if (resultJSON != null) {

                            JSONArray assetArray = resultJSON.optJSONArray("loaned_assets");
                            for (int i = 0; i < assetArray.length(); i++) {
                                JSONObject assetLoan = assetArray.optJSONObject(i);
                                Long assetId = assetLoan.optLong("id");
                                boolean isAssetExpired = true;
                                // For periodic notifications, only notify on days matching the configured frequency
                                if (isNotifyPeriodically("LoanExpiryNotification")) {
                                    Long endTime = assetLoan.optJSONObject("end_time").optLong("value");
                                    Long startTime = assetLoan.optJSONObject("start_time").optLong("value");
                                    isAssetExpired = false;
                                    // Day difference from midnight today to the asset's end date;
                                    // a positive value means the end is still ahead.
                                    long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(endTime), null, null);

                                    // Before the end, an asset qualifies only when its end is at
                                    // most escalateBefore days ahead and the loan lasts at least
                                    // escalateBefore days. After that it repeats every frequency
                                    // days from the first reminder day. Example: escalateBefore 7,
                                    // frequency 2: five days ahead gives 7 - 5 = 2 and 2 % 2 = 0,
                                    // so it qualifies; four days ahead gives 3, so it does not.
                                    if (daysDiff > 0 && daysDiff <= escalateBefore) {
                                        long totalLoanDays = AssetUtil.getInstance().printDiff(new Date(startTime), new Date(endTime), null, null);
                                        if (totalLoanDays >= escalateBefore) {
                                            long daysBeforeAnchor = escalateBefore - daysDiff;
                                            if ((daysBeforeAnchor % frequency == 0) || frequency == 1) {
                                                isAssetExpired = true;
                                            }
                                        }
                                    } else if (daysDiff == 0) {
                                        isAssetExpired = true;
                                    } else if (daysDiff < 0 && escalateAfter != null) {
                                        long absDiff = Math.abs(daysDiff);
                                        if (absDiff <= escalateAfter) {
                                            if (absDiff == escalateAfter) {
                                                isAssetExpired = true;
                                            }
                                        } else {
                                            long daysAfterEscalate = absDiff - escalateAfter;
                                            if ((daysAfterEscalate % frequency == 0) || frequency == 1) {
                                                isAssetExpired = true;
                                            }
                                        }
                                    }
                                }
                                // Qualifying assets are grouped under their loan id. Every id also
                                // goes into loanResourceIds, the list passed to each loan's
                                // history update.
                                if (isAssetExpired) {
                                    loanResourceIds.put(assetId);
                                    String loanId = assetLoan.optJSONObject("asset_loan").optString("id");
                                    JSONArray assets = new JSONArray();
                                    if (asset_list.has(loanId)) {
                                        assets = asset_list.optJSONArray(loanId);
                                    }
                                    assets.put(assetLoan);
                                    asset_list.put(loanId, assets);
                                }
                            }

                            JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                            has_more_rows = resultListJSON.optBoolean("has_more_rows");
                            start_index = start_index + 100;
                        } else {
                            has_more_rows = false;
                        }
                    }
                }

                // One mail per collected loan; loans without a qualifying asset are skipped below.
                // An error for one loan is logged and the next loan is tried.
                for (int i = 0; i < loans.length(); i++) {
                    try {
                        // The copy list starts with the configured EMAILIDS, and technicians are
                        // appended with commas.
                        StringBuilder leaseExpiryTechs = new StringBuilder(techList.getString("emailIds"));
                        JSONObject loanJSON = loans.optJSONObject(i);
                        String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        Long createdBy = loanJSON.optJSONObject("created_by").optLong("id");
                        Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                        String techMailID = loanJSON.optJSONObject("created_by").optString("email_id");
                        String userMailID = loanJSON.optJSONObject("loaned_to").optString("email_id");
                        String loanId = loanJSON.optString("id");
                        Long customLoanId = loanJSON.optLong("custom_id");
                        String from = loanJSON.getJSONObject("start_time").getString("display_value");
                        String to = loanJSON.getJSONObject("extended_to").getString("display_value");
                        String mailTo = "";
                        // To holds the borrower plus the creator when both have addresses, or
                        // whichever one has an address. With neither, the copy list is used as the
                        // To list.
                        if (!"".equals(userMailID)) {
                            mailTo = userMailID;
                            if (!"".equals(techMailID)) {
                                mailTo = mailTo.concat(",").concat(techMailID);
                            }
                        } else if (!"".equals(techMailID)) {
                            mailTo = techMailID;
                        }
                        if ("".equals(mailTo)) {
                            mailTo = leaseExpiryTechs.toString();
                        }

                        JSONArray assetArray = asset_list.optJSONArray(loanId);
                        if (assetArray != null && !assetArray.isEmpty()) {
                            String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >"
                                    + "<tbody>$table</tbody></table>";

                            ArrayList<Long> assetIds = new ArrayList<>();

                            // Header row plus one row per asset, fetched through the list API by
                            // constructTRForAssetData.
                            String populateLoanData = constructTRForAssetData(assetArray, dob);

                            // Asset ids of this loan, used for the site check on restricted
                            // technicians.
                            for (int j = 0; j < assetArray.length(); j++) {
                                JSONObject asset = assetArray.optJSONObject(j);
                                JSONObject assetJO = asset.optJSONObject("asset");
                                Long assetId = assetJO.optLong("id");
                                assetIds.add(assetId);
                            }

                            if (!leaseExpiryTechsList.isEmpty()) {
                                for (Object obj : leaseExpiryTechsList) {
                                    JSONObject technician = (JSONObject) obj;
                                    Long techId = technician.getLong("techId");
                                    String technicianMailId = technician.getString("emailId");
                                    // Site-restricted technicians are copied only if they can access every asset of the loan
                                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techId)) {
                                        HashSet<Long> assetIdsForTechnician = getAllowedResourcesForTechnician(assetIds.toArray(), techId);
                                        // A restricted technician is copied only if every asset of
                                        // the loan is in their sites, so the allowed set must be
                                        // as large as the loan's asset list.
                                        if (assetIds.size() == assetIdsForTechnician.size()) {
                                            leaseExpiryTechs.append(",").append(technicianMailId);
                                        }
                                    } else {
                                        leaseExpiryTechs.append(",").append(technicianMailId);
                                    }
                                }
                            }

                            // The outer table is filled for this loan only; assetData is declared
                            // inside the loop.
                            assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateLoanData, "table");

                            // Templates are read again per loan, so variables filled for one loan
                            // never carry over to the next.
                            String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "CONTENT");
                            String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "SUBJECT");

                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loan Expired Assets");
                            // Loan receives the custom loan id; User, From and To receive the
                            // borrower and the start and extended-end display values.
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");

                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loan Expired Assets");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");

                            String firstName = "-";
                            String lastName = "-";
                            String middleName = "-";

                            JSONObject userJSON = null;

                            // Name parts come from the user entity. If the lookup fails, they stay
                            // '-'.
                            try {
                                userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while trying to get user details for :{0}", new Object[]{userId});
                            }

                            if (userJSON != null) {
                                firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                                middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                                lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                            }

                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");

                            try {
                                // Sent with module Loan and the loan id. A null message id means
                                // the mail was not sent.
                                String message = NotificationFactory.getInstance().sendMailNotification(null, mailTo, subToUser, mesgToUser, leaseExpiryTechs.toString(), null, "text/html", null, null, null, null, null, "Loan", new Long(loanId), true);
                                if (message != null) {
                                    Long notificationId = NotificationFactory.getInstance().populateNotificationTable(null, null, subToUser, mesgToUser, "LoanExpiryNotification", message, mailTo, leaseExpiryTechs.toString(), null, null, "Loan");

                                    // Loan history entry for this notification, carrying the
                                    // notification id from the record above.
                                    AssetLoanUtil.getInstance().updateNotificationHistory("LoanExpiryNotification", new Long(loanId), loanResourceIds, true, notificationId);

                                    // In-app notification: one DynamicNotifications row owned by
                                    // the system user, an unread UserNotifications row for the
                                    // creator, and another for the borrower when the two differ.
                                    DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
                                    Row notifyRow = new Row("DynamicNotifications");
                                    notifyRow.set("MODULEID", loanId);
                                    notifyRow.set("CUSTOMID", customLoanId);
                                    notifyRow.set("MODULE", "Loan");
                                    notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
                                    notifyRow.set("NOTIFY_TYPE", "Loan-Expired");
                                    notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                                    notifDO.addRow(notifyRow);
                                    Row users_notifyRow = new Row("UserNotifications");
                                    // Child rows take DYNAMICNOTIFICATIONID from the parent row
                                    // before the parent is added.
                                    users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
                                    users_notifyRow.set("USERID", createdBy);
                                    users_notifyRow.set("ISREAD", false);
                                    notifDO.addRow(users_notifyRow);
                                    // No second row when the creator is the borrower, so one user
                                    // never gets two rows.
                                    if (!createdBy.equals(userId)) {
                                        users_notifyRow = new Row("UserNotifications");
                                        users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
                                        users_notifyRow.set("USERID", userId);
                                        users_notifyRow.set("ISREAD", false);
                                        notifDO.addRow(users_notifyRow);
                                    }

                                    // The saved DataObject is pushed through
                                    // NotificationActionInvoker and, when it holds the
                                    // notification, used to update the user notifications cache.
                                    DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
                                    NotificationActionInvoker.getInstance().pushNotification(addedDO);
                                    if (addedDO.containsTable("DynamicNotifications")) {
                                        NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
                                    }
                                } else {
                                    logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
                                }
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while trying to send Loan Expiry Notification to users", e);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to fecth loan and asset details", e);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to send Loan Expiry Notification to users", e);
            }
        }
    }

    /**
     * Queues a de-assign mail to the former owner of one asset. It reads the enabled
     * DeAssignOwnerNotification template and its selected fields, and fetches the user and the
     * asset through the API. It renders a header plus one asset row with populateData, fills the
     * template variables and hands the result to the AssetNotificationTemplate task. Nothing is
     * queued when the notification is disabled, a lookup fails, or the user has no e-mail.
     */
    public void notifyDeAssignOwnerInfo(Long resourceId, Long userId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "DeAssignOwnerNotification", 0);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
        sql.setCriteria(cri);
        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList<String> fields = new ArrayList<>();
        String asset_details = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        StringBuilder populate_data = new StringBuilder();
        HashMap<String, String> field_map = new HashMap<>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");
        field_map.put("module", "display_name");
        if (dob.containsTable("NotificationContent")) {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            if (isEnabled) {

                if (dob.containsTable("NotificationTemplateFields")) {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                        String displayName = "";
                        // UDF fields get a udf_ prefix so that populateData reads them from
                        // udf_fields. Their header is the stored DISPLAYNAME; other headers are
                        // translated through bnd.
                        if(column.startsWith("UDF_")){
                            field = "udf_"+field;
                            displayName = (String) row.get("DISPLAYNAME");
                        }
                        else {
                             displayName = bnd.getString ((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        populate_data.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));
                    }
                    populate_data = new StringBuilder("<tr>" + populate_data + "</tr>");
                }

                JSONObject assetJSON = null;
                JSONObject userJSON = null;
                try {
                    // A failure in either lookup leaves assetJSON or userJSON null, and no mail is
                    // queued.
                    userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null); //No I18N
                    Long entityId = AssetDOUtil.getInstance().getEntityID(resourceId);
                    String entityName = ProductTypeEntityUtil.getInstance().getApiName(entityId);
                    assetJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, resourceId, EntityOperation.GET, null, null, false, null);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification", e);
                    try {
                        ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
                    } catch (Exception se) {
                        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan", se);
                    }
                }
                // The user must have a non-null email_id.
                if (assetJSON != null && userJSON != null && userJSON.has("email_id") && !userJSON.isNull("email_id")) {
                    // populateData appends the single asset row after the header row.
                    populate_data = new StringBuilder(populateData(fields, populate_data.toString(), assetJSON, null, null));
                    asset_details = StringUtil.getInstance().replaceNotificationVariable(asset_details, populate_data.toString(), "table");
                    String mesgToUser = assetNotificationRow.getString("CONTENT");
                    String subToUser = assetNotificationRow.getString("SUBJECT");
                    try {
                        String user_mail = userJSON.optString("email_id");
                        String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name")); //NO I18N
                        String dept = userJSON.optJSONObject("department") != null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : ""; //NO I18N
                        // The Assigned Assets, User and Department variables are filled in both
                        // body and subject. Department is empty when the user has none.
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, asset_details, "Assigned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, asset_details, "Assigned Assets");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept, "Department");
                        
                        String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name")); //NO I18N
                        String middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name")); //NO I18N
                        String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name")); //NO I18N
                        
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
                        
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
                        
                        try {

                            // Payload for the AssetNotificationTemplate task, which carries out
                            // the send.
                            JSONObject notificationObject = new JSONObject();
                            notificationObject.put("notification_name", "DeAssignOwnerNotification"); //No I18N
                            notificationObject.put("to", user_mail); //No I18N
                            notificationObject.put("subject", subToUser); //No I18N
                            notificationObject.put("message", mesgToUser); //No I18N
                            notificationObject.put("ASSETID", resourceId); //No I18N
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId()); //No I18N
                            notificationObject.put("USERID", userId); //No I18N
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk()); //No I18N
                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            // Queued through the task engine under the AssetNotification group,
                            // with the value 10 and -1 as passed.
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), (long) 10, null, null, -1, notificationObject, "AssetNotification");    //No I18N

                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while trying to send notification for the assetDeAssignOwnerNotification", e);
                        }

                    } catch (Exception fe) {
                        logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ", fe);
                    }
                }

            }
        }

    }
    /**
     * Queues one assign mail to the new owner of several assets, with one table row per asset and
     * a link to the user's pending acknowledgements page. The flow and skip conditions match
     * notifyDeAssignOwnerInfo, except that the user is checked before any asset is fetched.
     */
    public void notifyAssignOwnerInfo(Long[] resourceIds, Long userId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "AssignOwnerNotification", 0);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
        sql.setCriteria(cri);
        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList<String> fields = new ArrayList<>();
        String asset_details = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        StringBuilder populate_data = new StringBuilder();
        HashMap<String, String> field_map = new HashMap<>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");
        field_map.put("module", "display_name");
        if (dob.containsTable("NotificationContent")) {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            if (isEnabled) {

                if (dob.containsTable("NotificationTemplateFields")) {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                       String displayName = "";
                        if(column.startsWith("UDF_")){
                            displayName = row.getString("DISPLAYNAME");
                            field = "udf_"+field;
                        }
                        else{
                             displayName = bnd.getString((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        populate_data.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));
                    }
                    populate_data = new StringBuilder("<tr>" + populate_data + "</tr>");
                }

                JSONObject assetsJSON = null;
                JSONObject userJSON = null;
                try {
                    userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null); //No I18N
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification", e);
                    try {
                        ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
                    } catch (Exception se) {
                        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan", se);
                    }
                }
                if ((userJSON != null) && userJSON.has("email_id") && !userJSON.isNull("email_id")) {
                    // Each asset is fetched and appended as one row; a failed fetch is only
                    // logged.
                    for (long id : resourceIds) {
                        try {
                            Long entityId = AssetDOUtil.getInstance().getEntityID(id);
                            String entityName = ProductTypeEntityUtil.getInstance().getApiName(entityId);
                            assetsJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, false, null);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while trying to get asset data for assign owner notification", e);
                        }
                        populate_data = new StringBuilder(populateData(fields, populate_data.toString(), assetsJSON, null, null));
                    }
                    asset_details = StringUtil.getInstance().replaceNotificationVariable(asset_details, populate_data.toString(), "table");
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    try {
                        String user_mail = userJSON.optString("email_id");
                        String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));//NO I18N
                        String dept = userJSON.optJSONObject("department") != null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";//NO I18N
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, asset_details, "Assigned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");
                        String assetBaseURL=ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
                        // The AssetsLink variable receives the pending acknowledgements page URL.
                        assetBaseURL+="/ui/myassets?mode=get&view=pending_acknowledgements";//NO i18N
                        mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,assetBaseURL,"AssetsLink");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, asset_details, "Assigned Assets");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept, "Department");
                        
                        String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name")); //NO I18N
                        String middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name")); //NO I18N
                        String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name")); //NO I18N
                        
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
                        
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
                        

                        try {

                            JSONObject notificationObject = new JSONObject();
                            // ASSETID carries every asset id as a JSON array, not a single id.
                            JSONArray assetList = new JSONArray();
                            for(Long resourceId :resourceIds){
                                assetList.put(resourceId);
                            }
                            notificationObject.put("notification_name", "AssignOwnerNotification"); //No I18N
                            notificationObject.put("to", user_mail); //No I18N
                            notificationObject.put("subject", subToUser); //No I18N
                            notificationObject.put("message", mesgToUser); //No I18N
                            notificationObject.put("ASSETID", assetList); //No I18N
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk()); //No I18N
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId()); //No I18N
                            notificationObject.put("USERID", userId); //No I18N
                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), (long) 10, null, null, -1, notificationObject, "AssetNotification");    //No I18N

                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while trying to send notification for the assetAssignOwnerNotification", e);
                        }

                    } catch (Exception fe) {
                        logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ", fe);
                    }
                }

            }
        }

    }

	/**
	 * Queues a pending-acknowledgement reminder to one user covering several assets. Unlike the
	 * other notify methods, it takes the template DataObject from the caller; that object must
	 * hold the NotificationContent row, because CONTENT and SUBJECT are read from it without a
	 * null check. Each asset row combines asset, user and acknowledgement data through
	 * populateData, and the task is started with forceExecuteTask.
	 */
	public void notifyPendingAcknowledgementReminder(Long[] resourceIds, Long userId, DataObject dob) throws Exception {
		ArrayList<String> fields = new ArrayList<>();
		String assetDetails = "<table style=\" " +
				"border-collapse:collapse; " +
				"\" width=\"70%\" border=\"1\" cellpadding=\"10\" " +
				"cellspacing=\"0\" aria-label=\"PendingAcknowledgementReminder\"><tbody>$table</tbody></table>";
		// Cells use class names instead of the inline styles used elsewhere.
		String table = "<td class=\"tl block-highlighted\"><span class=\"sb\">$field_name</span><br></td>";
		StringBuilder populateData = new StringBuilder();

		Row assetNotificationRow = null;
		if(dob.containsTable("NotificationContent")) {
			assetNotificationRow = dob.getFirstRow("NotificationContent");
		}
		if(dob.containsTable("NotificationTemplateFields")) {
			Iterator itr = dob.getRows("NotificationTemplateFields");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				String field = (String) row.get("FIELDNAME");
				String column = (String) row.get("COLUMNNAME");
				String displayName = "";
				if (column.startsWith("UDF_")) {
					displayName = row.getString("DISPLAYNAME");
					field = "udf_"+field;
				}
				else {
					displayName = bnd.getString((String)row.get("DISPLAYNAME"));
				}
				fields.add(field);
				// Header text is HTML-encoded before it enters the cell.
				populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, IAMEncoder.encodeHTML(displayName), "field_name"));
			}
			populateData = new StringBuilder("<tr>" + populateData + "</tr>");
		}
		JSONObject assetsJSON = null;
		JSONObject userJSON = null;
		try{
			userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
		} catch(Exception e){
			logger.log(Level.SEVERE, "Exception while trying to get asset list for acknowledgement pending reminder notification", e);
			try{
				ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
			}
			catch(Exception se){
				logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, on failing to send notification acknowledgement pending reminder {0}", new Object[]{se.getMessage()});
			}
		}
		// A user without an email_id key gets no reminder.
		if(userJSON != null && userJSON.has("email_id") && userJSON.optString("email_id") != null){
			for(long id : resourceIds){
				JSONObject assetAcknowledgementJO = null;
				try{
					Long entityId = AssetDOUtil.getInstance().getEntityID(id);
					String entityName = ProductTypeEntityUtil.getInstance().getApiName(entityId);
					assetsJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, false, null);
					// The asset's acknowledgement id leads to the asset_acknowledgement entity.
					Long assetAcknowledgementId = assetsJSON.optJSONObject("acknowledgement").optLong("id");
					assetAcknowledgementJO = SDPAPIUtil.getJSONObjectForEntity("asset_acknowledgement", assetAcknowledgementId, EntityOperation.GET, null, null, false, null);
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while trying to get asset data for pending reminder notification", e);
				}
				// status is renamed acknowledgement_status so that the template field of that name
				// finds it.
				if(assetAcknowledgementJO != null && assetAcknowledgementJO.has("status")){
					Object statusValue=assetAcknowledgementJO.remove("status");
					assetAcknowledgementJO.put("acknowledgement_status",statusValue);
				}
				// name is renamed userName for the same reason. This happens once, on the first
				// asset, because later passes no longer see name.
				if(userJSON.has("name")){
					Object nameValue=userJSON.remove("name");
					userJSON.put("userName",nameValue);
				}
				// Rows are appended in resourceIds order.
				populateData = new StringBuilder(populateData(fields, populateData.toString(), assetsJSON, userJSON,assetAcknowledgementJO));
			}
			assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails, populateData.toString(), "table");

			String mesgToUser = (String) assetNotificationRow.get("CONTENT");
			String subToUser =  (String) assetNotificationRow.get("SUBJECT");

			try{
				String user_mail = userJSON.optString("email_id");
				String user = IAMEncoder.encodeHTML(userJSON.optString("userName"));
				String dept = userJSON.optJSONObject("department") != null ? IAMEncoder.encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails, "Acknowledgment Assets");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");
				String assetBaseURL = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
				assetBaseURL =assetBaseURL+"/ui/myassets?mode=get&view=pending_acknowledgements" ;
				// The acknowledgment link variable is set in both body and subject.
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetBaseURL, "AcknowledgmentLink");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,assetBaseURL,"AcknowledgmentLink");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,user,"User");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetDetails, "Acknowledgment Assets");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept, "Department");
				String firstName = IAMEncoder.encodeHTML(userJSON.optString("first_name"));
				String middleName = IAMEncoder.encodeHTML(userJSON.optString("middle_name"));
				String lastName = IAMEncoder.encodeHTML(userJSON.optString("last_name"));
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
				try{
					JSONObject notificationObject = new JSONObject();
					JSONArray assetList = new JSONArray();
					for(Long resourceId : resourceIds){
						assetList.put(resourceId);
					}
					notificationObject.put("notification_name", "AcknowledgementPendingReminder");
					notificationObject.put("to",user_mail);
					notificationObject.put("subject",subToUser);
					notificationObject.put("message",mesgToUser);
					notificationObject.put("ASSETID",assetList);
					notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
					notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
					notificationObject.put("USERID",userId);
					ResourcesUtil resUtil = ResourcesUtil.getInstance();
					// Started with forceExecuteTask on the AssetAcknowledgmentNotificationTemplate
					// task class.
					resUtil.getTaskEngine().forceExecuteTask(resUtil.getTaskClassName("AssetAcknowledgmentNotificationTemplate"), 10L, null, null, -1, notificationObject,"AssetNotification");
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while trying to send AcknowledgementPendingReminder notification for the asset ", e);
				}
			} catch (Exception fe) {
				logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify AcknowledgementPendingReminder notification {0}", new Object[]{fe.getMessage()});
			}
		}
	}

    /**
     * Sends the acknowledgement notification named by notificationName to the configured
     * technicians and to the acknowledgement owner, one task per recipient. Each recipient gets a
     * table of the assets they may see, with asset, owner and acknowledgement data. The owner is
     * taken from the first acknowledgement that has owned_by and is appended to the recipient
     * list, so the loop over that list reaches them as well.
     */
    public void notifyAcknowledgementReceived(Long[] resourceIds, Long userId, String notificationName) throws Exception {
        StringBuilder populateData;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        // Columns are listed one by one. CONTENT, SUBJECT and ISENABLED are all that is needed
        // from the content row.
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "TEMPLATEID"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ISSELECTED"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "CONTENT"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "SUBJECT"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), Boolean.valueOf(true), 0));
        sql.setCriteria(cri);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        ArrayList<String> fields = new ArrayList<String>();
        String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" aria-label=\"AcknowledgementReceivedNotification\"><tbody>$table</tbody></table>";
        String table = "<td class=\"tl block-highlighted\"><span class=\"sb\">$field_name</span><br></td>";
        // The unfilled outer table, restored before each recipient.
        String templateAssetDetails = assetDetails;
        StringBuilder populateData2 = new StringBuilder();
        StringBuilder templateData = new StringBuilder();
        if (dob.containsTable("NotificationContent")) {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            if (isEnabled) {
                if (dob.containsTable("NotificationTemplateFields")) {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                        String displayName = "";
                        if (column.startsWith("UDF_")) {
                            displayName = row.getString("DISPLAYNAME");
                            field = "udf_" + field;
                        } else {
                            displayName = this.bnd.getString((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        populateData2.append(StringUtil.getInstance().replaceNotificationVariable(table, IAMEncoder.encodeHTML(displayName), "field_name"));
                    }
                    populateData2 = new StringBuilder("<tr>" + populateData2 + "</tr>");
                }
                // The header row, kept as the starting point for every recipient.
                templateData = populateData2;
                JSONObject assetsJSON = null;
                JSONObject userJSON = null;
                JSONObject techList = getInstance().getSelectedTechniciansListForNotificationType(notificationName);
                JSONArray acknowledgementReceivedTechListJA = techList.optJSONArray("technicianList");
                // A missing technicianList is treated as an empty list.
                if (acknowledgementReceivedTechListJA == null) {
					acknowledgementReceivedTechListJA = new JSONArray();
				}
                // techListSize bounds the loop below, and the loop can raise it while it runs.
                int techListSize = acknowledgementReceivedTechListJA.length();
                boolean tempTechList = false;
                if (acknowledgementReceivedTechListJA.length() >= 0) {
					boolean userAddedInTechList = false;
					// With no technicians configured, a first pass collects the acknowledgement owner into the list
					if (techListSize == 0) {
						techListSize = 1;
						tempTechList = true;
					}
					// Trace with no technicians: at i = 0 in collect mode the assets are fetched,
					// the owner from owned_by is appended, and techListSize becomes 2. At i = 1
					// the reset sets i back to 0 and leaves collect mode, so the owner is
					// processed as entry 0 and i = 1 is skipped. If no owner was found, both
					// remaining indexes lie past the list end and nothing is sent.
					for (int i = 0; i < techListSize; i++) {
						// Leaves collect mode exactly once and restarts at the first list entry.
						if (techListSize == 2 && tempTechList) {
							i = 0;
							tempTechList = false;
						}
						// Reset for each recipient, so rows built for the previous recipient are
						// not carried over.
						populateData = templateData;
						assetDetails = templateAssetDetails;
						boolean isAssetOwner = false;
						// Collect mode skips the user lookup; it only gathers the owner.
						if (!tempTechList) {
							// An index past the list end can occur after the bound was raised; it
							// is skipped.
							if (i >= acknowledgementReceivedTechListJA.length()) {
								continue;
							}
							JSONObject acknowledgementReceivedTechListJO = acknowledgementReceivedTechListJA.getJSONObject(i);
							// Entries without techId are owner objects added from owned_by. They
							// use their id and see every asset.
							isAssetOwner = !acknowledgementReceivedTechListJO.has("techId");
							userId = acknowledgementReceivedTechListJO.has("techId") && acknowledgementReceivedTechListJO.optLong("techId") != 0L ? acknowledgementReceivedTechListJO.optLong("techId") : acknowledgementReceivedTechListJO.optLong("id");
							try {
								userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
							} catch (Exception e) {
								this.logger.log(Level.SEVERE, "Exception while trying to get asset list for {0} notification {1}", new Object[]{notificationName, e.getMessage()});
								try {
									ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
								} catch (Exception se) {
									this.logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, on failing to send notification " + notificationName + " ", se);
								}
							}
						}
						// Read with && binding tighter than ||: a user with an email_id key, or
						// collect mode.
						if (userJSON != null && userJSON.has("email_id") && userJSON.optString("email_id") != null || tempTechList) {
							Long[] allowedResourcesForTech = new Long[0];
							// A technician gets the assets in their sites. When none of the assets
							// is in their sites, a site-restricted technician is skipped and any
							// other technician gets every asset.
							if (!isAssetOwner && !tempTechList) {
								HashSet<Long> assetIdsForTechnician = getAllowedResourcesForTechnician(resourceIds, userId);
								if (assetIdsForTechnician.size() > 0) {
									allowedResourcesForTech = assetIdsForTechnician.toArray(new Long[0]);
								} else {
									if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userId)) {
										continue;
									}
									allowedResourcesForTech = resourceIds;
								}
							} else {
								allowedResourcesForTech = resourceIds;
							}
							JSONObject assetOwnerObj = new JSONObject();
							for (Long l : allowedResourcesForTech) {
								long id = l;
								JSONObject assetAcknowledgementJO = null;
								try {
									Long entityId = AssetDOUtil.getInstance().getEntityID(id);
									String entityName = ProductTypeEntityUtil.getInstance().getApiName(entityId);
									assetsJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, false, null);
									Long assetAcknowledgementId = assetsJSON.optJSONObject("acknowledgement").optLong("id");
									assetAcknowledgementJO = SDPAPIUtil.getJSONObjectForEntity("asset_acknowledgement", assetAcknowledgementId, EntityOperation.GET, null, null, false, null);
								} catch (Exception e2) {
									this.logger.log(Level.SEVERE, "Exception while trying to get asset data for {0} notification {1}", new Object[]{notificationName, e2.getMessage()});
								}
								if (assetAcknowledgementJO != null && assetAcknowledgementJO.has("status")) {
									Object statusValue = assetAcknowledgementJO.remove("status");
									assetAcknowledgementJO.put("acknowledgement_status", statusValue);
								}
								// Only the first owned_by found is added, so a single owner is
								// notified even when there are many assets.
								if (assetAcknowledgementJO != null && assetAcknowledgementJO.has("owned_by") && !userAddedInTechList) {
									userAddedInTechList = true;
									acknowledgementReceivedTechListJA.put(assetAcknowledgementJO.optJSONObject("owned_by"));
									techListSize = acknowledgementReceivedTechListJA.length();
								}
								// The owner block is built from the asset's user object and
								// rebuilt for each asset, so the last asset's user is the one
								// kept.
								if (userJSON != null && userJSON.has("name") && assetsJSON != null && assetsJSON.optJSONObject("user") != null) {
									Object nameValue = assetsJSON.optJSONObject("user").optString("name");
									assetOwnerObj.put("userName", nameValue);
									Object deptValue = assetsJSON.optJSONObject("user").optJSONObject("department");
									assetOwnerObj.put("department", deptValue);
									Object emailValue = assetsJSON.optJSONObject("user").optString("email_id");
									assetOwnerObj.put("email_id", emailValue);
									Object idValue = assetsJSON.optJSONObject("user").opt("id");
									assetOwnerObj.put("id", idValue);
									Object mobileValue = assetsJSON.optJSONObject("user").opt("mobile");
									assetOwnerObj.put("mobile", mobileValue);
								}
								populateData = new StringBuilder(populateData(fields, populateData.toString(), assetsJSON, assetOwnerObj, assetAcknowledgementJO));
							}
							// In collect mode no mail is built. The bound grows by one so that the
							// reset branch can run.
							if (tempTechList) {
								techListSize++;
							} else {
								assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails, populateData.toString(), "table");
								String mesgToUser2 = (String) assetNotificationRow.get("CONTENT");
								String subToUser2 = (String) assetNotificationRow.get("SUBJECT");
								try {
									// User and Department describe the asset owner; ToUser is the
									// recipient's name.
									String user = IAMEncoder.encodeHTML(assetOwnerObj.optString("userName"));
									JSONObject deptObj = assetOwnerObj.optJSONObject("department");
									String dept = deptObj != null ? IAMEncoder.encodeHTML(deptObj.optString("name")) : "";
									String toUserName = IAMEncoder.encodeHTML(userJSON.optString("name"));
									String toUserMailId = userJSON.optString("email_id");
									mesgToUser2 = StringUtil.getInstance().replaceNotificationVariable(mesgToUser2, assetDetails, "Acknowledged Assets");
									mesgToUser2 = StringUtil.getInstance().replaceNotificationVariable(mesgToUser2, user, "User");
									mesgToUser2 = StringUtil.getInstance().replaceNotificationVariable(mesgToUser2, dept, "Department");
									mesgToUser2 = StringUtil.getInstance().replaceNotificationVariable(mesgToUser2, toUserName, "ToUser");
									subToUser2 = StringUtil.getInstance().replaceNotificationVariable(subToUser2, user, "User");
									subToUser2 = StringUtil.getInstance().replaceNotificationVariable(subToUser2, assetDetails, "Acknowledged Assets");
									subToUser2 = StringUtil.getInstance().replaceNotificationVariable(subToUser2, dept, "Department");
									subToUser2 = StringUtil.getInstance().replaceNotificationVariable(subToUser2, toUserName, "ToUser");
									JSONObject ownerUserJSON = null;
									// Name parts come from the owner's user entity. Without an
									// owner id, or if the lookup fails, they stay '-'.
									Long ownerId = assetOwnerObj.has("id") ? Long.valueOf(assetOwnerObj.optLong("id")) : null;
									if (ownerId != null) {
										try {
											ownerUserJSON = SDPAPIUtil.getJSONObjectForEntity("user", ownerId, EntityOperation.GET, null, null, true, null);
										} catch (Exception e3) {
											this.logger.log(Level.SEVERE, "Exception while trying to get owner user details for FirstName/MiddleName/LastName: {0}", new Object[]{e3.getMessage()});
										}
									}
									String firstName = "-";
									String middleName = "-";
									String lastName = "-";
									if (ownerUserJSON != null) {
										firstName = IAMEncoder.encodeHTML(ownerUserJSON.optString("first_name"));
										middleName = IAMEncoder.encodeHTML(ownerUserJSON.optString("middle_name"));
										lastName = IAMEncoder.encodeHTML(ownerUserJSON.optString("last_name"));
									}
									mesgToUser2 = StringUtil.getInstance().replaceNotificationVariable(mesgToUser2, firstName, "FirstName");
									mesgToUser2 = StringUtil.getInstance().replaceNotificationVariable(mesgToUser2, middleName, "MiddleName");
									mesgToUser2 = StringUtil.getInstance().replaceNotificationVariable(mesgToUser2, lastName, "LastName");
									subToUser2 = StringUtil.getInstance().replaceNotificationVariable(subToUser2, firstName, "FirstName");
									subToUser2 = StringUtil.getInstance().replaceNotificationVariable(subToUser2, middleName, "MiddleName");
									subToUser2 = StringUtil.getInstance().replaceNotificationVariable(subToUser2, lastName, "LastName");
									try {
										JSONObject notificationObject = new JSONObject();
										JSONArray assetList = new JSONArray();
										// ASSETID lists only the assets shown to this recipient.
										for (Long resourceId : allowedResourcesForTech) {
											assetList.put(resourceId);
										}
										notificationObject.put("notification_name", notificationName);
										notificationObject.put("to", toUserMailId);
										notificationObject.put("subject", subToUser2);
										notificationObject.put("message", mesgToUser2);
										notificationObject.put("ASSETID", assetList);
										notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
										notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
										notificationObject.put("USERID", userId);
										ResourcesUtil resUtil = ResourcesUtil.getInstance();
										resUtil.getTaskEngine().forceExecuteTask(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
									} catch (Exception e4) {
										this.logger.log(Level.SEVERE, "Exception while trying to send notification for the asset {0}", new Object[]{e4.getMessage()});
									}
								} catch (Exception fe) {
									this.logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify {0}", new Object[]{fe.getMessage()});
								}
							}
						}
					}
				}
            }
        }
    }

    /**
     * Queues a new-loan mail to the borrower. It needs the enabled NewLoanNotification template
     * and a loan JSON with loaned_to and a non-empty borrower e-mail. The loaned assets are
     * rendered by constructTRForAssetData, and the task receives the loan id as MODULEID.
     */
    public void notifyNewLoanInfo(JSONObject loanJSON) throws Exception {
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "NewLoanNotification", 0);
        // Join through the template to its selected fields, sorted by ORDER_BY
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
        sql.setCriteria(cri);
        final DataObject dob = DataAccessUtil.getInstance().get(sql);
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        if (dob.containsTable("NotificationContent")) {
            final Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            final Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            // loanJSON is checked for null and for loaned_to before any field is read.
            if (isEnabled && loanJSON != null && loanJSON.has("loaned_to")) {
                final Long loanId = loanJSON.optLong("id");
                final Long customLoanId = loanJSON.optLong("custom_id");
                // optString gives an empty string when email_id is absent, so the isEmpty test
                // covers both the absent and the empty case.
                final String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
                if (!emailId.isEmpty()) {

                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    try {
                        String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        final Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                        // From and To are the display values of the start time and the extended
                        // end.
                        String from = loanJSON.optJSONObject("start_time").optString("display_value");
                        String to = loanJSON.optJSONObject("extended_to").optString("display_value");
                        JSONArray assetArray = loanJSON.optJSONArray("loaned_assets");
                        String populateData = constructTRForAssetData(assetArray, dob);
                        assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
                        String assetBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
                        // AssetsLink receives the pending acknowledgements page, as in the assign
                        // mail.
                        assetBaseURL = assetBaseURL + "/ui/myassets?mode=get&view=pending_acknowledgements";
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetBaseURL, "AssetsLink");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");
                        String firstName = "-";
                        String lastName = "-";
                        String middleName = "-";
                        JSONObject userJSON = null;
                        try {
                            userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while trying to get user details for :{0}", new Object[]{userId});
                        }

                        if (userJSON != null) {
                            firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                            middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                            lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                        }
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");

                        try {

                            final JSONObject notificationObject = new JSONObject();
                            notificationObject.put("notification_name", "NewLoanNotification");
                            notificationObject.put("to", emailId);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            notificationObject.put("MODULEID", loanId);
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                            notificationObject.put("USERID", userId);
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
                            final ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while trying to send Notify_AssetLoan notify users", e);
                        }
                    } catch (Exception fe) {
                        logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_AssetLoan notification. ", fe);
                    }
                }
            }
        }
    }

    /**
     * Queues an extend-loan mail to the borrower for one loan using the ExtendLoanNotification
     * template. It differs from notifyNewLoanInfo in filling ExtendedTime instead of To, and in
     * sending nothing when loaned_assets is empty.
     */
    public void notifyExtendLoanInfo(JSONObject loanJSON) throws Exception {
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ExtendLoanNotification", 0);
        // Join through the template to its selected fields, sorted by ORDER_BY
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
        sql.setCriteria(cri);
        final DataObject dob = DataAccessUtil.getInstance().get(sql);
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        if (dob.containsTable("NotificationContent")) {
            final Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            final Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            if (isEnabled && loanJSON != null && loanJSON.has("loaned_to")) {
                // getLong throws when the loan has no id. That call sits outside the inner try, so
                // the exception reaches the caller.
                final Long loanId = loanJSON.getLong("id");
                final Long customLoanId = loanJSON.optLong("custom_id");
                final String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
                if (!emailId.isEmpty()) {
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    try {
                        String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        final Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                        String to = loanJSON.optJSONObject("extended_to").optString("display_value");
                        String from = loanJSON.getJSONObject("start_time").getString("display_value");
                        JSONArray assetArray = loanJSON.optJSONArray("loaned_assets");
                        // With an empty asset list, no variables are filled and no task is queued.
                        if (!assetArray.isEmpty()) {
                            String populateData = constructTRForAssetData(assetArray, dob);
                            assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "ExtendedTime");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "ExtendedTime");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                            String firstName = "-";
                            String lastName = "-";
                            String middleName = "-";
                            JSONObject userJSON = null;
                            try {
                                userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while trying to get user details for :{0}", new Object[]{userId});
                            }
                            if (userJSON != null) {
                                firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                                middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                                lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                            }
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
                            try {
                                final JSONObject notificationObject = new JSONObject();
                                notificationObject.put("notification_name", "ExtendLoanNotification");
                                notificationObject.put("to", emailId);
                                notificationObject.put("subject", subToUser);
                                notificationObject.put("message", mesgToUser);
                                notificationObject.put("MODULEID", loanId);
                                notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                                notificationObject.put("USERID", userId);
                                notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
                                final ResourcesUtil resUtil = ResourcesUtil.getInstance();
                                resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while trying to send Notify_Extend_Loan notify users", e);
                            }
                        }
                    } catch (Exception fe) {
                        logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ", fe);
                    }
                }
            }
        }
    }

    /**
     * Queues extend-loan mails for resources extended individually. The entries in resources are
     * grouped by their asset_loan id, and each loan gets one mail listing its assets, with ASSETID
     * set to their ids. ExtendedTime takes the end_time of the group's last entry.
     */
    public void notifyAssetLoanExtendInfo(JSONArray resources) throws Exception
	{
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
         Criteria cri  = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ExtendLoanNotification", 0);
         sql.addJoin(new Join("NotificationContent", "NotificationTemplate",  new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
         sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields",  new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
         sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
         sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
         sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
         cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
	    sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		if (dob.containsTable("NotificationContent"))
		{
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if (isEnabled)
			{
                JSONObject notifications = new JSONObject();
				if (!resources.isEmpty())
				{
					for (int i = 0; i < resources.length(); i++)
					{
                        JSONObject resLoanJSON = resources.optJSONObject(i);
                        if(resLoanJSON != null && resLoanJSON.optJSONObject("asset_loan").optJSONObject("loaned_to").optString("email_id") != null) {
                            JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
                            String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");  
                            String loanId = loanJSON.optString("id");
                            if (!emailId.isEmpty() && loanId !=null)
                            {
                                JSONArray assets = new JSONArray();
                                // Groups by loan id string inside a JSONObject, so the order of
                                // loans follows its key iteration.
                                if(notifications.has(loanId)) {
                                    assets = notifications.optJSONArray(loanId);
                                }
                                assets.put(resLoanJSON);
                                notifications.put(loanId, assets);
                            }
                        }
                    }
                }    
                Iterator itr = notifications.keys();
                while (itr.hasNext())
				{
                    String loanId=(String) itr.next();
                    String toAddress=null;
                    Long userId=null;
                    String to=null;
                    String user=null;
                    Long customLoanId=null;
                    String from=null;
                    JSONArray assetIds = new JSONArray();
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    JSONArray assets = notifications.optJSONArray(loanId); 
                    if (!assets.isEmpty()){
                        // Loan-level values are taken from each entry in turn, so the values of
                        // the last entry are the ones used.
                        for (int i = 0; i < assets.length(); i++) {
                            JSONObject resLoanJSON = assets.optJSONObject(i);
                            assetIds.put(resLoanJSON.optLong("id"));
                            JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");                               
                            user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                            toAddress = loanJSON.optJSONObject("loaned_to").optString("email_id");
                            userId=loanJSON.optJSONObject("loaned_to").optLong("id");
                            to = resLoanJSON.optJSONObject("end_time").optString("display_value");
                            from = loanJSON.getJSONObject("start_time").getString("display_value");
                            customLoanId = loanJSON.optLong("custom_id");
                        }
                        String populateData = constructTRForAssetData(assets, dob);
                        // Fill a fresh copy of the table template for each loan
                        String loanedAssetsTable = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loanedAssetsTable, "Loaned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "ExtendedTime");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loanedAssetsTable, "Loaned Assets");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "ExtendedTime");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                        String firstName = "-";
                        String lastName = "-";
                        String middleName = "-";
                        JSONObject userJSON = null;
                        try
                        {
                            userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId,EntityOperation.GET,null,null,true,null);
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE,"Exception while trying to get user details for :{0}",new Object[]{userId});
                        }
                        if(userJSON != null)
                        {
                            firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                            middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                            lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                        }
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,firstName ,"FirstName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,middleName ,"MiddleName");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,lastName ,"LastName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,firstName ,"FirstName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,middleName ,"MiddleName");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,lastName ,"LastName");
                        try
                        {
                            JSONObject notificationObject = new JSONObject();
                            notificationObject.put("notification_name","ExtendLoanNotification");
                            notificationObject.put("to",toAddress);
                            notificationObject.put("subject",subToUser);
                            notificationObject.put("message",mesgToUser);
                            notificationObject.put("MODULEID",loanId);
                            notificationObject.put("ASSETID",assetIds);
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                            notificationObject.put("USERID",userId);
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10l, null, null, -1, notificationObject, "AssetNotification");
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE, "Exception while trying to send Notify_AssetLoan notify users", e);
                        }

                    } 
                }
            }
        }
    }
    /**
     * Queues return-asset mails, one per borrower name. Returned resources are grouped by
     * loaned_to name, together with their entries and the distinct custom loan ids. Loan receives
     * the list of custom ids, while From and To receive the start and end of the borrower's last
     * entry.
     */
    public void notifyReturnAssets(JSONArray resources) throws Exception
	{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
         Criteria cri  = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ReturnAssetNotification", 0);
         sql.addJoin(new Join("NotificationContent", "NotificationTemplate",  new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
         sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields",  new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
         sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
         sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
         sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
         cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
	    sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        if (dob.containsTable("NotificationContent")) { 
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if (isEnabled)
			{
                JSONObject notifications = new JSONObject();
                ArrayList<Long> loanIds = new ArrayList<>();
				if (!resources.isEmpty())
				{
					for (int i = 0; i < resources.length(); i++)
					{
                        JSONObject resLoanJSON = resources.optJSONObject(i);
                        if(resLoanJSON != null && resLoanJSON.optJSONObject("asset_loan").optJSONObject("loaned_to").optString("email_id") != null) {
                            JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
                            String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
                            String user = loanJSON.optJSONObject("loaned_to").optString("name");
                            Long loanId = loanJSON.optLong("id");
                            Long customLoanId = loanJSON.optLong("custom_id");  
                            // An entry needs a non-empty borrower e-mail.
                            if (!emailId.isEmpty() && user != null)
                            {
                                JSONArray assets = new JSONArray();
                                JSONArray loans = new JSONArray();
                                // An existing group is extended; the put below replaces the group
                                // object with the grown arrays.
                                if(notifications.has(user)) {
                                    if(notifications.optJSONObject(user).has("assets")){
                                        assets = notifications.optJSONObject(user).optJSONArray("assets");
                                    }
                                    if(notifications.optJSONObject(user).has("loans")){
                                        loans = notifications.optJSONObject(user).optJSONArray("loans");
                                    }
                                }
                                assets.put(resLoanJSON);
                                boolean isAddLoan = true;
                                // Each custom loan id is added once per borrower. Example: three
                                // returns from loans 5, 5 and 7 give loans [5, 7].
                                for (int j = 0; j < loans.length() ; j++)
                                {
                                    if(customLoanId.equals(loans.optLong(j)))
                                    {
                                        isAddLoan = false;
                                    }
                                }
                                if(isAddLoan)
                                {
                                    loans.put(customLoanId);
                                }
                                notifications.put(user,new JSONObject().put("assets",assets).put("loans",loans));
                                // loanIds collects the distinct internal loan ids.
                                if(!loanIds.contains(loanId))
                                {
                                    loanIds.add(loanId);
                                }
                            }
                        }
                    }
                }

                Iterator itr = notifications.keys();
                while (itr.hasNext()){
                    String userName=(String) itr.next();
                    String toAddress=null;
                    Long userId=null;
                    String from=null;
                    String to=null;
                    JSONArray assetIds = new JSONArray();
                    String mesgToUser=(String) assetNotificationRow.get("CONTENT");
                    String subToUser=(String) assetNotificationRow.get("SUBJECT");
                    JSONArray assets = notifications.optJSONObject(userName).optJSONArray("assets"); 
                    JSONArray loans = notifications.optJSONObject(userName).optJSONArray("loans"); 
                    // userName is reassigned to each entry's HTML-encoded name, and the last one
                    // fills the User variable.
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject resLoanJSON = assets.optJSONObject(i);
                        assetIds.put(resLoanJSON.optLong("id"));
                        JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");                        
                        userName = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        toAddress = loanJSON.optJSONObject("loaned_to").optString("email_id");
                        userId=loanJSON.optJSONObject("loaned_to").optLong("id");
                        from = resLoanJSON.optJSONObject("start_time").optString("display_value");
                        to = resLoanJSON.optJSONObject("end_time").optString("display_value");
                    }

                    String populateData = constructTRForAssetData(assets, dob);
                    // Fill a fresh copy of the table template for each user
                    String loanedAssetsTable = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
                    // The Loan variable receives the JSONArray of custom loan ids.
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loans, "Loan");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loanedAssetsTable, "Loaned Assets");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, userName, "User");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");

                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loans, "Loan");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, userName, "User");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loanedAssetsTable, "Loaned Assets");

                    String firstName = "-";
                    String lastName = "-";
                    String middleName = "-";
                    JSONObject userJSON = null;
                    try
                    {
                        userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId,EntityOperation.GET,null,null,true,null);
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE,"Exception while trying to get user details for :{0}",new Object[]{userId});
                    }
                    if(userJSON != null)
                    {
                        firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
                        middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
                        lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
                    }
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,firstName ,"FirstName");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,middleName ,"MiddleName");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser,lastName ,"LastName");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,firstName ,"FirstName");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,middleName ,"MiddleName");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser,lastName ,"LastName");
                    try
                    {
                        JSONObject notificationObject = new JSONObject();
                        notificationObject.put("notification_name","ReturnAssetNotification");
                        notificationObject.put("to",toAddress);
                        notificationObject.put("subject",subToUser);
                        notificationObject.put("message",mesgToUser);
                        notificationObject.put("ASSETID",assetIds);
                        notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                        notificationObject.put("USERID",userId);
                        notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
                        ResourcesUtil resUtil = ResourcesUtil.getInstance();
                        resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetNotificationTemplate"), 10l, null, null, -1, notificationObject, "AssetNotification");
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE, "Exception while trying to send Notify_AssetLoan notify users", e);
                    }
                }
            }
        }
    }

    /**
     * Reports whether the type runs in periodic mode. It is true when any NotificationContent row
     * matches the type together with the FREQUENCY condition against null, and false otherwise.
     * Callers use it to choose between frequency-day filtering and one-time flags.
     */
    public Boolean isNotifyPeriodically(String notifyType) throws Exception{
        DataObject dObj = null;
        Criteria crit = new Criteria(new Column("NotificationContent", "NOTIFICATIONTYPE"), notifyType, 2, false);
        crit = crit.and(new Criteria(new Column("NotificationContent", "FREQUENCY"), null, 1));
        dObj = DataAccessUtil.getInstance().get("NotificationContent", crit);
        if(dObj.isEmpty()){
            return false;
        }
        return true;
    }
    /**
     * Appends one HTML table row to template, with one cell per entry of fields, and returns the
     * result. Each field is looked up in order: UDF fields (prefix udf_) inside data's udf_fields,
     * then data, then userData, then assetAckData. The first source holding a non-null value wins,
     * and a null or empty-string value shows '-'. Every value is HTML-encoded before it enters its
     * cell.
     */
    public String populateData(ArrayList<String> fields, String template,JSONObject data,JSONObject userData,JSONObject assetAckData) throws Exception{
        // Key read from object values, per field; unlisted fields read name. Example: an
        // acquisition_date object with value and display_value shows display_value, and module
        // shows display_name.
        HashMap<String,String> field_map = new HashMap<>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");
        field_map.put("loan_end", "display_value");
        field_map.put("module", "display_name");
        field_map.put("acknowledged_on", "display_value");
        field_map.put("department", "name");

        template+= "<tr>";
        String value = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        
        try{
            StringBuilder templateBuilder = new StringBuilder(template);
            
            for(String field : fields){
                Object value1="-";
                // The udf_ prefix selects only the UDF branch. A UDF missing from data stays '-'
                // without the other sources being tried.
                if(field.startsWith("udf_")){
                    // UDF fields
                    if(data.has("udf_fields") && !data.isNull("udf_fields")){
                        JSONObject udf_fields = data.optJSONObject("udf_fields");
                        // Strips udf_ to get the key used inside udf_fields.
                        field=field.substring(4);
                        if(udf_fields.has(field)){
                            Object val = udf_fields.get(field);
                            StringBuilder field_value = new StringBuilder();
                            
                            // Same conversion as for UDF values in getAssetListForNotification.
                            if(val == null){
                                field_value = new StringBuilder("-");
                            } else if(val instanceof String){
                                field_value = new StringBuilder((String)val);
                            } else if(val instanceof Boolean){
                                field_value = new StringBuilder(((Boolean) val).toString());
                            } else if(val instanceof JSONArray){
                                JSONArray array = (JSONArray) val; 
                                
                                for(int j=0;j<array.length();j++){
                                    JSONObject obj = array.getJSONObject(j);
                                    if(j!=0){
                                        field_value.append(", ");
                                    }
                                    field_value.append(obj.getString("name"));
                                }
                            } else if(val instanceof JSONObject){
                                JSONObject obj = (JSONObject) val;
                                String displayValue = obj.has("display_value") ? obj.getString("display_value"):obj.getString("name");
                                
                                field_value = new StringBuilder(displayValue);
                            }
                            value1 = field_value;
                        }
                    }
                }else if(data.has(field) && !data.isNull(field)){
                    if(data.get(field) instanceof JSONObject){
                        JSONObject object_data = data.getJSONObject(field);
                        // Object values are read by their field_map key, or by name when the field
                        // is not listed.
                        value1 = object_data.get(field_map.getOrDefault(field,"name"));
                    }
                    else{
                        value1 = data.get(field);
                    }
                }else if(userData!=null && userData.has(field) && !userData.isNull(field)){
                    if(userData.get(field) instanceof JSONObject){
                        JSONObject object_data = userData.getJSONObject(field);
                        value1 = object_data.get(field_map.getOrDefault(field,"name"));
                    }
                    else{
                        value1 = userData.get(field);
                    }
                }else if(assetAckData != null) {
                    String displayId = null;    // ack_id

                    if (assetAckData.has("acknowledgement_id") && !assetAckData.isNull("acknowledgement_id")) {
                        Object ackObj = assetAckData.get("acknowledgement_id");
                        if (ackObj instanceof JSONObject) {
                            displayId = ((JSONObject) ackObj).optString("display_id", null);
                        }
                    }
                    if (assetAckData.has(field) && !assetAckData.isNull(field)) {
                        if (assetAckData.get(field) instanceof JSONObject) {
                            JSONObject object_data = assetAckData.getJSONObject(field);
                            field_map.put("status", "name");
                            value1 = object_data.get(field_map.getOrDefault(field, "name"));
                        } else {
                            value1 = assetAckData.get(field);
                        }
                    }else if("display_id".equals(field)){
                        value1 = displayId;
                    }

                }
                // Null or empty-string values show '-'.
                if(value1 == null || value1.equals("")){
                    value1="-";
                }
                templateBuilder.append(StringUtil.getInstance().replaceNotificationVariable(value,IAMEncoder.encodeHTML(value1.toString()),"field_name"));

            }
            template=templateBuilder.toString();
        }
        catch(Exception e){
            // Any failure drops every cell built in this call, leaving the original template
            // followed by an empty row.
            logger.log(Level.SEVERE, "Exception  populateData:", e);
        }
        // The row is always closed, whether or not the cells were built.
        template += "</tr>";
        return template;
    }

	/**
	 * Keeps the template fields in line with the UDF columns of tableName. It deletes the fields
	 * of removed columns, then goes through each column alias: Multi Line fields are deleted, and
	 * the rest get DISPLAYNAME refreshed from ALIASNAME. The changes are then written.
	 */
	public void updateUdfFields(String tableName, ArrayList removedColumns) throws Exception
	{
		//for removed columns
		if(removedColumns.size()>0)
		{
			// The delete runs only for a non-empty removedColumns, so no criterion over an empty
			// array is built.
			Criteria cr = new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName, 0); 
			cr = cr.and(new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), removedColumns.toArray(), 8)); 
			ResourcesUtil.getInstance().delete(cr);		 
		}
		
		//sync template fields with the current column aliases
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));	        
		query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));        
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));                
		DataObject dobject = DataAccessUtil.getInstance().get(query);		   
		 
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("NotificationTemplateFields"));
		sq.setCriteria(new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName, 0));        
		sq.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		
		if(dobject.containsTable("ColumnAliases"))
		{
			Iterator udfItr = dobject.getRows("ColumnAliases");
			while(udfItr.hasNext())
			{
				Row row = (Row)udfItr.next();
				String columnName = row.getString("COLUMNNAME");
				String field_type = row.getString("FIELD_TYPE");
				// Multi Line UDFs are removed from the template fields.
				if(field_type.equalsIgnoreCase("Multi Line"))
				{
					dob.deleteRows("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName, 0));
				}else{
					// Other field types take their current alias as display name. dob.set only
					// changes rows present in the fetched DataObject.
					dob.set("NotificationTemplateFields", "DISPLAYNAME", row.getString("ALIASNAME"), new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName, 0));
				}
			}	 
		}		
		// Writes every deletion and rename made on dob in a single update.
		ResourcesUtil.getInstance().update(dob);
	}	
	
	/**
	 * Returns a JSON object with two entries. technicianList holds a techId and emailId object for
	 * each active technician with a non-blank e-mail linked to the type. emailIds holds the
	 * configured EMAILIDS string without a trailing comma. The lookup follows the same joins and
	 * in-memory filters as fetchEmailIdsToNotify, without the portal joins.
	 */
	public JSONObject getSelectedTechniciansListForNotificationType(String notificationName) throws Exception {
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
		
		String[] columns = {"ESCALATETOID"};
		sq.addJoin(new Join("NotificationContent", "EscalateToN", columns, columns, 1));
		
		String[] sduserUserid = {"USERID"};
		String[] escalatetonUserid = {"USERID"};
		sq.addJoin(new Join("EscalateToN", "SDUser", escalatetonUserid, sduserUserid, 1));
		
		String[] aaauserUserid = {"USER_ID"};
		sq.addJoin(new Join("SDUser", "AaaUser", sduserUserid, aaauserUserid, 1));
		
		String[] aaausercontactinfoUserid = {"USER_ID"};
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", aaauserUserid, aaausercontactinfoUserid, 1));
		
		String[] contactinfo_id = {"CONTACTINFO_ID"};
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", contactinfo_id, contactinfo_id, 1));
		
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
		sq.setCriteria(criteria);
		
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        
        DataObject technicianContactInfoDO = DataAccessUtil.getInstance().get(sq);
		//Only "Active" technicians should be included
        Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        activeUsersCriteria = activeUsersCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser")); 
        JSONArray technicianList = new JSONArray();
		//As first filter criteria is on SDUser, we have to run the loop 
		if(technicianContactInfoDO.containsTable("SDUser"))
		{
			Iterator activeSdUserRows = technicianContactInfoDO.getRows("SDUser", activeUsersCriteria);
			while(activeSdUserRows.hasNext())
			{
				Row activeSdUserRow = (Row)activeSdUserRows.next();
				Long userId = (Long)activeSdUserRow.get("USERID");
				if(userId != null && technicianContactInfoDO.containsTable("AaaUserContactInfo"))
				{  
					Criteria aaaUserContactInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0);
					Row aaaUserContactInfoRow = technicianContactInfoDO.getRow("AaaUserContactInfo", aaaUserContactInfoCriteria);
					if(aaaUserContactInfoRow != null)
					{
						Long aaaUserContactInfoID = (Long)aaaUserContactInfoRow.get("CONTACTINFO_ID");
						if(aaaUserContactInfoID != null && technicianContactInfoDO.containsTable("AaaContactInfo"))
						{
							Criteria aaaContactInfoCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), aaaUserContactInfoID, 0);
							Row aaaContactInfoRow = technicianContactInfoDO.getRow("AaaContactInfo", aaaContactInfoCriteria);
							if(aaaContactInfoRow != null)
							{
								String emailID = (String)aaaContactInfoRow.get("EMAILID");
								// Blank addresses are dropped after trimming, so a technician
								// without a usable e-mail is left out of the list.
								if(emailID != null)
								{
									emailID = emailID.trim();
									if(!emailID.isEmpty())
									{
										JSONObject technician = new JSONObject();
										technician.put("techId", userId);
										technician.put("emailId", emailID);
										technicianList.put(technician);
									}
								}								
							}							
						}					
					}
				}
			}
		}
		
		StringBuilder emailIds = new StringBuilder();
		if(technicianContactInfoDO.containsTable("NotificationContent"))
		{	
			Row row = technicianContactInfoDO.getFirstRow("NotificationContent");
			if(row.get("EMAILIDS") != null)
			{
				emailIds.append((String)row.get("EMAILIDS"));
			}
		}	
		
		// Only one trailing comma is removed: A,B, becomes A,B.
		if(emailIds.length()>0 && emailIds.toString().endsWith(","))
		{
			emailIds = new StringBuilder(emailIds.substring(0, emailIds.length()-1));
		}	
		
		JSONObject emailIdsJson = new JSONObject();
		emailIdsJson.put("emailIds", emailIds.toString());
		emailIdsJson.put("technicianList", technicianList);
		
		return emailIdsJson;
	}
	
	/**
	 * Fills assetData's table variable with headingRow plus the rows of resRows the technician may
	 * see, and returns it; returns null when no row was added. A technician with the Restrict site
	 * access role gets only resources in their sites, and anyone else gets every row.
	 */
	private String getAssetDataForTechnician(HashMap<Long,String> resRows, Long techId, String assetData, String headingRow) throws Exception
	{
		 StringBuilder populateData = new StringBuilder(headingRow);
		 boolean populateDataAction = false;
		 if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techId)) 
		 {
			 HashSet<Long> allowedResIds = getAllowedResourcesForTechnician(resRows.keySet().toArray(), techId);
			 for(Map.Entry<Long,String> data:resRows.entrySet())
			 {
				 Long resId = data.getKey();
				 if(allowedResIds.contains(resId))
				 {
					 populateData.append(data.getValue());
					 populateDataAction = true;
				 }
			 }
			 assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData.toString(), "table");
		 }
		 else
		 {
			 for(String resRow:resRows.values())
			 {
				 populateData.append(resRow);
				 populateDataAction = true;
			 }
			 assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData.toString(), "table");
		 }
		 
		if(populateDataAction)
		{
			return assetData;
		}
	 
		 return null;
	}
	
	/**
	 * Returns those of resourceIds whose Resources.SITEID is among the technician's associated
	 * sites. The set is empty when none qualifies.
	 */
	public HashSet<Long> getAllowedResourcesForTechnician(Object[] resourceIds, Long techId) throws Exception
	{
		HashSet<Long> allowedResIds = new HashSet<>();
		ArrayList<Long> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedSites(techId);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds, 8);
		cri = cri.and(new Criteria(Column.getColumn("Resources", "SITEID"), technicianSites.toArray(), 8));
		sq.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		if(dob.containsTable("Resources"))
		{
			Iterator itr = dob.getRows("Resources");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				allowedResIds.add(row.getLong("RESOURCEID"));
			}
		}
		
		return allowedResIds;
	}
	
	/**
	 * Returns those of userIds whose department's site is among the technician's sites.
	 */
	public HashSet<Long> getAllowedUsersForTechnician(Object[] userIds, Long techId) throws Exception
	{
		HashSet<Long> allowedUserIds = new HashSet<>();
		ArrayList<Long> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedSites(techId);
		// For a technician with the Resources not in any site role, null is added to the site list
		// used by the criterion.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", techId)) {
			 technicianSites.add(null);
		 }
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 1));
		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		Criteria cri = new Criteria(Column.getColumn("SDUser", "USERID"), userIds, 8);
		cri = cri.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), technicianSites.toArray(), 8));
		sq.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		if(dob.containsTable("SDUser"))
		{
			Iterator itr = dob.getRows("SDUser");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				allowedUserIds.add(row.getLong("USERID"));
			}
		}
		
		return allowedUserIds;
	}
	
	/**
	 * Renders the header row and one row per loaned asset for the loan mails. Assets are grouped
	 * by module (entity) id, and each group is fetched with one list call using the template's
	 * fields. Every returned asset gets its loan end_time display value before populateData
	 * renders it, so rows follow group order and, within a group, name order.
	 */
	public String constructTRForAssetData(JSONArray assetArray, DataObject dObj) throws Exception
	{
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span>" + 
				"<br></td>";
		ArrayList<String> fields = new ArrayList<>();
		ArrayList<String> fields_required = new ArrayList<>();
		
		StringBuilder populateData = new StringBuilder();
		if(dObj.containsTable("NotificationTemplateFields"))
		{	
			Iterator itr = dObj.getRows("NotificationTemplateFields");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next(); 
				String field = (String)row.get("FIELDNAME");
				String column = (String)row.get("COLUMNNAME");
				// fieldReq is the name sent to the API: udf_fields.<name> for UDFs. field instead
				// uses udf_<name>, the form populateData expects.
				String fieldReq = (String)row.get("FIELDNAME");
				String displayName = "";
				if(column.startsWith("UDF_"))
				{
					displayName = (String)row.get("DISPLAYNAME");
					fieldReq = "udf_fields."+field;
					field = "udf_"+field;
				}else{
					displayName = bnd.getString((String)row.get("DISPLAYNAME"));
				}	
				fields.add(field);
				fields_required.add(fieldReq);
				populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name")); 
			}
			populateData = new StringBuilder("<tr>"+populateData+"</tr>");
		}		
		
		JSONObject input_data = new JSONObject();
		JSONObject search_criteria = new JSONObject();
		search_criteria.put("field", "id");
		search_criteria.put("condition", "in");
		
		DataObject productTypeDO = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
		HashMap<Long,ArrayList<Long>> productTypeToResourceMap = new HashMap<>();
		HashMap<Long,String> resourceToEndTimeMap = new HashMap<>(); 
		String populateLoanData = populateData.toString();
		// Each loaned asset entry supplies its end time display value, its module id and its asset
		// id.
		for (int asset = 0; asset < assetArray.length(); asset++) {
			JSONObject resourceDetails = assetArray.optJSONObject(asset);
			String end_time = resourceDetails.optJSONObject("end_time").optString("display_value");
			Long entityId = resourceDetails.optJSONObject("asset").optJSONObject("module").optLong("id"); 
			Long assetId = resourceDetails.optJSONObject("asset").optLong("id");
			// getOrDefault followed by put creates a group's list the first time its module is
			// seen; the next line adds the asset.
			productTypeToResourceMap.put(entityId, productTypeToResourceMap.getOrDefault(entityId,new ArrayList<>()));
			productTypeToResourceMap.get(entityId).add(assetId);
			resourceToEndTimeMap.put(assetId, end_time);	
		}
		
		for(Map.Entry<Long, ArrayList<Long>> resource :productTypeToResourceMap.entrySet())
		{
			Long entityId = resource.getKey();
			ArrayList<Long> resourceIds = resource.getValue();
			
			Row productType = productTypeDO.getRow("EntityDefinition",new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityId, 0)); 
			String entityName = productType.getString("API_NAME");
			String entityPluralName = productType.getString("API_PLURAL_NAME");
			
			search_criteria.put("values", resourceIds.toArray());
			JSONObject list_info = new JSONObject();
			// Each group is fetched in one call returning up to 100 rows.
			list_info.put("row_count", 100);
			list_info.put("sort_field", "name");
			list_info.put("sort_order", "asc");
			list_info.put("fields_required", fields_required);
			list_info.put("search_criteria", search_criteria);
			input_data.put("list_info", list_info);			
			APIResult result = SDPAPIUtil.invokeListAPICall(entityName, 
					input_data, 
					null, 
					null, 
					null, 
					MDHUsers.getInstance().getSystemUser(), 
					Boolean.valueOf(true), 
					Boolean.valueOf(true), 
					null, 
					null, 
					null, 
					Boolean.valueOf(true)
					  ).result;
			JSONArray list = result.getResultJSON(EntityOperation.GET).getJSONArray(entityPluralName);
			for(int i=0;i<list.length();i++)
			{
				JSONObject assetJSON = list.getJSONObject(i);
				Long assetId = assetJSON.getLong("id");
				String end_time = resourceToEndTimeMap.get(assetId); 
				// end_time is replaced with the loan's end display value, so a template field
				// named end_time shows it.
				assetJSON.put("end_time", end_time);
				populateLoanData = populateData(fields, populateLoanData, assetJSON, null, null);
			}
		}
		
		return populateLoanData;
	}
	
	/**
	 * Mails a scan-failure notice naming the given configuration to the recipients of its failure
	 * type, but only when outgoing mail is configured. Every exception is caught and logged, so
	 * callers never see a failure.
	 */
	public void notifySccmScheduleFailure(String sccmName)
	{
		try
		{
			String toAddress=fetchEmailIdsToNotify("Notify_Sccm_Failure");
			String mailSubject="SCCM Scan failed for the SCCM configuration: "+sccmName;
			String mailDescription="SCCM Scan failed as the connection to the SCCM could not be established.";
			if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured())
			{
				logger.log(Level.INFO,"Sending: SCCM failure notification");
				NotificationFactory.getInstance().sendMailNotification(toAddress,mailSubject,mailDescription);
			}
			else
			{
				logger.log(Level.SEVERE,"Note: Outgoing mail server settings is not configured, so not sending the mail");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Note: Exception occurred while attempting to send the mail");
		}
	}


	/**
	 * Same flow as the previous method for the second scan-failure type, with the caller's message
	 * as the mail body.
	 */
	public void notifySolarwindsScheduleFailure(String descMsg)
	{
		try
		{
			String toAddress=fetchEmailIdsToNotify("Notify_Solarwinds_Failure");
			String mailSubject="Solarwinds Scan failed";
			if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured())
			{
				logger.log(Level.INFO,"Sending: Solarwinds failure notification");
				NotificationFactory.getInstance().sendMailNotification(toAddress,mailSubject,descMsg);
			}
			else
			{
				logger.log(Level.SEVERE,"Note: Outgoing mail server settings is not configured, so not sending the mail");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Note: Exception occurred while attempting to send the mail");
		}
	}
}
