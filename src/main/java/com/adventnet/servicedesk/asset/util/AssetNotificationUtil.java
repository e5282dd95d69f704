package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton helper that builds asset and software audit mails. The string constants are
 * notification names and map keys, so changing a value changes what is looked up or matched.
 */
public class AssetNotificationUtil {

    /**
     * Initialised once per instance, so it keeps the user id that is current when the singleton is
     * first created.
     */
    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    private Logger logger = null;
    private static AssetNotificationUtil assetNotUtilObj = null;
    private static final String ASSETNOTIFICATIONUTIL_ASSETNOTHASH = AssetNotificationUtil.class.getSimpleName() + "_ASSETNOTHASH";
    public final static String AUDIT_CHANGE_NOTIFICATION = "Notify_Audit_Changes";  // No I18N
    public final static String PROHIBITED_SOFTWARE_NOTIFICATION = "Notify_Prohibited_Software"; // No I18N
    public final static String SW_UNDER_COMPLIANCE_NOTIFICATION = "Notify_SW_Under_Compliance"; // No I18N
    public final static String ASSET_LEASE_EXPIRY_NOTIFICATION = "LoanExpiryNotification";
    public final static String ASSET_EXPIRY_NOTIFICATION = "Notify_Asset_Expiry"; // No I18N
    public final static String ASSET_WARRANTY_EXPIRY_NOTIFICATION = "Notify_Asset_Warranty_Expiry"; // No I18N
    public final static String WARN_PROHIBITED_SW_TO_USERS_NOTIFICATION = "notifyProhibitedSWToUsers"; // No I18N
    public final static String ASSIGN_OWNER_NOTIFICATION = "AssignOwnerNotification"; // No I18N
    public final static String DE_ASSIGN_OWNER_NOTIFICATION = "DeAssignOwnerNotification"; // No I18N
    public final static String NEW_LOAN_NOTIFICATION = "NewLoanNotification"; // No I18N
    public final static String RETURN_ASSET_NOTIFICATION = "ReturnAssetNotification"; // No I18N
    public final static String EXTEND_LOAN_NOTIFICATION = "ExtendLoanNotification"; // No I18N

    public final static String NOTIFY_BEFORE = "notifyBefore"; // No I18N
    public final static String NOTIFY_AFTER = "notifyAfter"; // No I18N
    public final static String NOTIFY_FREQUENCY = "notifyFrequency"; // No I18N
    public final static String ASSET_REPLENISHMENT_NOTIFICATION = "notifyThresholdCountCrossover"; // No I18N
    public final static String NEW_BOOKING_NOTIFICATION = "New_Booking_Notification";
    public final static String RESCHEDULE_BOOKING_NOTIFICATION = "Reschedule_Booking_Notification";
    public final static String CANCEL_BOOKING_NOTIFICATION = "Cancel_Booking_Notification";
    public final static String PICKUP_ASSET_NOTIFICATION = "Notify_Ready_For_Pickup_Asset";
    public final static String BOOKING_ALLOCATE_NOTIFICATION = "Booking_Allocate_Notification";
    public final static String NOTIFY_SCCM_FAILURE = "Notify_Sccm_Failure";
    public final static String NOTIFY_SOLARWINDS_FAILURE = "Notify_Solarwinds_Failure";

    private DBUtilities dbUtils;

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
    public static final String REMIND_ACKNOWLEDGEMENT = "AcknowledgementPendingReminder";
    public static final String RECEIVED_ACKNOWLEDGEMENT = "AcknowledgementReceivedNotification";
    public static final String NOT_RECEIVED_ACKNOWLEDGEMENT = "AcknowledgementNotReceivedNotification";

    private AssetNotificationUtil() throws Exception {
        logger = Logger.getLogger(AssetNotificationUtil.class.getName());
        init();
    }

    private void init() throws Exception {
        dbUtils = DBUtilities.getInstance();
    }

    /**
     * Synchronized lazy creation. If the constructor throws, the field stays null and the next
     * call tries again.
     */
    public static synchronized AssetNotificationUtil getInstance() throws Exception {
        if (assetNotUtilObj == null) {
            assetNotUtilObj = new AssetNotificationUtil();
        }
        return assetNotUtilObj;
    }

        /**
         * Returns null for a null or blank token. Returns an empty list when no ScanToken row
         * matches the token exactly.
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

        Join join = new Join("ScanToken", "AuditTokens", new String[]{"AUDITTOKENID"}, new String[]{"TOKENID"}, 1);
        sql.addJoin(join);

        Criteria criteria = new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, 0);
        sql.setCriteria(criteria);

        DataObject scanTokenDO = DataAccessUtil.getInstance().get(sql);
        // With no match the DataObject lacks the table, and the caller gets an empty list rather
        // than null.
        if (scanTokenDO.containsTable("ScanToken")) {
            Iterator<Row> itr = scanTokenDO.getRows("ScanToken");
            while (itr.hasNext()) {

                Row row = itr.next();
                Long workstationId = (Long) row.getLong("RESOURCEID");
                workstationIdsList.add(workstationId);
            }
        }


        return workstationIdsList;
}

    
        /**
         * Adds workstations that currently have prohibited software to swMap. It changes the
         * passed map and returns that same map. Only workstations in resourceIdList are
         * considered, and a null list fails at toArray.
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
        
        Criteria swCri = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"),"Prohibited",0);
        swCri = swCri.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceIdList.toArray(new Long[0]), 8));
        sql.setCriteria(swCri);
        
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(!dObj.isEmpty() && dObj.containsTable("SystemInfo") && dObj.containsTable("SoftwareList")){
            Iterator iter = dObj.getRows("SoftwareList");

            while (iter.hasNext()) {         
            // A new list is used only when the software is not yet in the map. Otherwise the
            // existing list is extended in place.
            ArrayList<String> wsArray = new ArrayList<String>(); 
            Row sRow = (Row) iter.next();
            
            String swName = (String) sRow.get("SOFTWARENAME");
            if (swMap.containsKey(swName)) {
                wsArray = swMap.get(swName);
            }
                Iterator swInfoItr = dObj.getRows("SoftwareInfo", sRow); 
                
                // Continue numbering after the workstations already collected for this software
                int wsCount = wsArray.size() + 1;
                while (swInfoItr.hasNext()) {
                    Row swInfoRow = (Row) swInfoItr.next();
                    Row wsRow= dObj.getRow("SystemInfo",swInfoRow);
                    if(wsRow != null){
                    String wsName = (String) wsRow.get("WORKSTATIONNAME");
                    wsArray.add(wsCount + "." + wsName);
                    }
                    // Counts even when no SystemInfo row is found. For example, with 2 existing
                    // entries and a missing second row, the entries are numbered 3 and 5.
                    wsCount++;
                }
                swMap.put(swName, wsArray);
            }
        }
        return swMap;
    }
        
    /**
     * Appends one section per software: a numbered header, a line of '=' and an indented
     * workstation list. Sections follow HashMap iteration order, so their order is not stable
     * between runs.
     */
    private String constructDescription(String description, HashMap<String,ArrayList<String>> swMap){
        
                    int count = 1;
          for (Map.Entry<String, ArrayList<String>> entry : swMap.entrySet()) {
            String swName = entry.getKey();

            ArrayList<String> wsNames = entry.getValue();

            // Reassigning the parameter only changes this method's local copy of the string. The
            // caller's string is untouched.
            description = description + "\n\n" + count + "." + swName + ": \n";
            String line = "";
            for (int i = 0; i < swName.length(); i++) {
                line = line + "=";
            }

            // The underline is the name length plus 4. For example, "Foo" gets 7 '=' characters,
            // enough to cover "1.Foo: " for a single-digit count.
            line = line + "====";
            description = description + line + "\n";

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
        // One list is reused for all software rows and replaced only after it has been stored in
        // the map. Software with no named workstation therefore leaves it empty for the next row.
        HashMap<String,ArrayList<String>> swMap = new HashMap<String,ArrayList<String>>();
        ArrayList<String> wsArray = new ArrayList<String>();
        if ((resourceIdList == null) || resourceIdList.isEmpty()) {
            logger.log(Level.INFO, "Resource ID list for the current audit is empty");
            return;
        }
        /* Collect notification toAdderess */
         String toAddress = fetchEmailIdsToNotify(PROHIBITED_SOFTWARE_NOTIFICATION);
         // Stops without querying when the configured recipient list is empty.
         if("".equals(toAddress)){
            logger.log(Level.INFO, "Mail ID list is empty");
            return;
        }
        String title = SDDataManager.getInstance().getProductName()+" Alert - Prohibited Software Installations";
        String description = "Dear Administrator, \n\n Following prohibited software installations were identified during the recent audit.";
        
                SelectQuery sq = new SelectQueryImpl(Table.getTable("SwInfoHistory"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "SWINFOHISTORYID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "SOFTWAREID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "OPERATION"));
                // The history criteria are limited only by operation and software type, not by
                // resourceIdList. The workstation filter applies only in
                // getWSDetailsForProhibitedSW.
                Criteria c0 = new Criteria(Column.getColumn("SwInfoHistory", "OPERATION"), 1, 0);

                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));
                // Join Software List
                String base[] = {"SOFTWAREID"};
                String derived[] = {"SOFTWAREID"};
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
                sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), false));
                
                // Join Systeminfo
                base = new String[]{"WORKSTATIONID"};
                derived = new String[]{"WORKSTATIONID"};
                Join j3 = new Join("SwInfoHistory", "SystemInfo", base, derived, 1);
                sq.addJoin(j3);

                sq.setCriteria(c0);

                DataObject dObject = DataAccessUtil.getInstance().get(sq);
                if(!dObject.isEmpty()){
                    
                    Iterator swRowsItr = dObject.getRows("SoftwareList");
                    while (swRowsItr.hasNext()) {
                        Row swRow = (Row) swRowsItr.next();
                        String swName = (String) swRow.get("SOFTWARENAME");

                        Iterator swAuditRowsItr = dObject.getRows("SwInfoHistory", swRow);
                        // Numbering restarts at 1 for each software. It advances even when the
                        // SystemInfo row is missing, which leaves gaps.
                        int wsCount = 1;
                        while(swAuditRowsItr.hasNext()){
                            Row swAuditRow = (Row) swAuditRowsItr.next();
                            Row wsRow= dObject.getRow("SystemInfo",swAuditRow);
                            if(wsRow != null){
                            String wsName = (String) wsRow.get("WORKSTATIONNAME");
                            wsArray.add(wsCount + "." + wsName);
                            }
                            wsCount++;
                        }
                        
                        // Only software with at least one workstation name enters the map. That
                        // keeps empty sections out of the mail.
                        if(wsArray.size()>0){
                        swMap.put(swName, wsArray); 
                        wsArray = new ArrayList<String>();
                        }
                        
                }
                }
        // Runs after the history scan, so history entries come first under each name. Current
        // installs are numbered after them.
        swMap = getWSDetailsForProhibitedSW(swMap, resourceIdList);
        // No mail is sent when neither query found a prohibited installation.
        if(!swMap.isEmpty()){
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
        
        // Returns without sending for a null or empty list. Unlike the prohibited-software mail,
        // the history query here is itself limited to these workstations.
        if ((resourceIdList == null) || resourceIdList.isEmpty()) {
            logger.log(Level.INFO, "Resource ID list for the current audit is empty");
            return;
        }

        /* Collect notification toAdderess */
         String toAddress = fetchEmailIdsToNotify(SW_UNDER_COMPLIANCE_NOTIFICATION);
        if("".equals(toAddress)){
           logger.log(Level.INFO, "Mail ID list is empty");
           return;
        }
       
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SwInfoHistory"));

                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "SWINFOHISTORYID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "SOFTWAREID"));
                sq.addSelectColumn(Column.getColumn("SwInfoHistory", "OPERATION"));
                Criteria criteria = new Criteria(Column.getColumn("SwInfoHistory", "OPERATION"), 1, 0);
                // Limits history rows to the workstations of the current audit.
                criteria = criteria.and(new Criteria(Column.getColumn("SwInfoHistory", "WORKSTATIONID"), resourceIdList.toArray(new Long[0]), 8));

                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
                sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));

                String base[] = {"SOFTWAREID"};
                String derived[] = {"SOFTWAREID"};
                Join j0 = new Join("SwInfoHistory", "SoftwareList", base, derived, 1);
                sq.addJoin(j0);

                sq.addSelectColumn(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID"));
                sq.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"));
                // Still joins on SOFTWAREID. This must come before base is reassigned below,
                // because both sides use the current value of base.
                Join j1 = new Join("SoftwareList", "SWComplianceDetails", base, base, 1);
                sq.addJoin(j1);

                base = new String[]{"SWCOMPLIANCETYPEID"};
                derived = new String[]{"SWCOMPLIANCETYPEID"};
                Join join2 = new  Join("SWComplianceDetails" , "SWComplianceType" , base , derived, 1);
                sq.addJoin(join2);

                // Both this and the Managed type criterion are ANDed. A software must be under
                // licensed and of the Managed type to be listed.
                Criteria c1 = new Criteria(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"), "Under Licensed", 0);
                criteria = criteria.and(c1);

                sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
                sq.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));

                base = new String[]{"SOFTWARETYPEID"};
                derived = new String[]{"SOFTWARETYPEID"};
                Join j2 = new Join("SoftwareList", "SoftwareType", base, derived, 2);
                sq.addJoin(j2);

                Criteria c2 = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", 0);
                criteria = criteria.and(c2);

                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
                // Sorts by workstation name, unlike the prohibited query, which sorts by
                // WORKSTATIONID.
                sq.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), false));
                base = new String[]{"WORKSTATIONID"};
                derived = new String[]{"WORKSTATIONID"};
                Join j4 = new Join("SwInfoHistory", "SystemInfo", base, derived, 1);
                sq.addJoin(j4);

                sq.setCriteria(criteria);
                DataObject dObject = DataAccessUtil.getInstance().get(sq);
                if (!dObject.isEmpty()) {
                     // Title and text are built only when rows exist, so an empty result sends
                     // nothing.
                     String title = SDDataManager.getInstance().getProductName()+" Alert - Under Compliant Software Installations.";
        String description = "Dear Administrator, \n\n Following software installations were identified as under-compliant during the recent audit.";
                    int count = 1;
                    Iterator swRowsItr = dObject.getRows("SoftwareList");
                    while (swRowsItr.hasNext()) {
                        Row swRow = (Row) swRowsItr.next();
                        Long swId = (Long) swRow.get("SOFTWAREID");
                        String swName = (String) swRow.get("SOFTWARENAME");

                        // The header uses "count name:" with a space. constructDescription uses
                        // "count.name:" instead.
                        description = description + "\n\n" + count + " " + swName + ": \n";

                        String line = "";
                        for (int i = 0; i < swName.length(); i++) {
                            line = line + "=";
                        }

                        line = line + "====";
                        description = description + line + "\n";


                        // Each history row can lead to several SystemInfo rows. wsCount runs
                        // across all of them for this software, so numbering has no gaps here.
                        Iterator swAuditHistoryItr = dObject.getRows("SwInfoHistory", swRow);
                        int wsCount = 1;
                        while (swAuditHistoryItr.hasNext()) {
                            Row swAuditHistoryRow = (Row) swAuditHistoryItr.next();
                            Iterator wsItr = dObject.getRows("SystemInfo", swAuditHistoryRow);
                            while (wsItr.hasNext()) {
                                Row wsRow = (Row) wsItr.next();
                                String wsName = (String) wsRow.get("WORKSTATIONNAME");

                                description = description + "     " + wsCount + ". " + wsName + "\n";
                                wsCount++;
                            }

                        }
                        count++;

                    }
                    // One mail covers every under-compliant software found in this run.
                    NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
                }
    }

}
