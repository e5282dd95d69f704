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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mail notifications for asset management operations.
 */
public class AssetNotificationUtil {
    private Logger logger = null;

    /**
     * Clears the "notification sent" flag for assets whose expiry or warranty date is set and
     * compares with the current time against the criteria, so the notification can go out again.
     * The join exists so the criteria can reach columns in Resources.
     */
    public static void updateAssetNotifStatus(String notificationName) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
        uq.addJoin(new Join("AssetNotificationsStatus", "Resources",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2));
        Criteria cr = null;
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
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Mails the inventory audit report for the given token to the addresses configured for
     * Notify_Audit_Changes. It returns quietly if the token is blank or no address is configured.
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
        // A random name keeps attachment names distinct across runs.
        String randomFileName = UUID.randomUUID().toString();
        String description = null;
        // Without report content, a plain text mail is sent with no attachment.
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
     * Same flow as notifyAuditChanges, with UEM wording in the subject and body.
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
            description = "Dear Administrator, \n\n The Inventory changes identified during the recent UEM " +" is attached as pdf.";
            // Here the attachment is named after the mail title.
            ReportUtil.getInstance().sendMailNotification(toAddress, title, description, "text/plain",new ArrayList<>(Arrays.asList(title)), new ArrayList<>(Arrays.asList(byteArrayOutputStream)), "pdf");
        }
        else{
            description = "Dear Administrator, \n\n No changes identified during the recent UEM agent-based schedule scan.";
            NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, null, null, null);
        }
    }

    /**
     * Builds the audit report as a PDF in memory, run as the system user and looked up by its
     * report name. An empty or null result means there were no changes to report.
     */
    private ByteArrayOutputStream  generateReport(String auditToken) throws Exception {
        Long reportId = (Long) DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME"), "sdp.folder.auditreport.byWS", 0, true), "REPORTID");
        Long userId = ServiceDeskUtil.getInstance().getSystemUser();
        String reportFormat = "PDF";
        Properties prop = new Properties();
        prop.setProperty("user_id", "" + userId);
        prop.setProperty("reportId", "" + reportId);
        prop.setProperty("report_type", reportFormat);
        prop.setProperty("auditToken", auditToken);
        String icon = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
        prop.setProperty("logo", icon);
        AuditReportUtil autil = new AuditReportUtil(userId);
        ByteArrayOutputStream byteArrayOutputStream = autil.generateCompiledReport(null, prop);
        // Clears the properties the report run left under the system user, so the next run starts
        // fresh.
        ReportUtil.getInstance().clearUserProperties(userId);
        return byteArrayOutputStream;
    }

    /**
     * Builds a comma-separated address list for one notification type. It holds the emails of the
     * technicians it is escalated to and the extra EMAILIDS stored on the notification.
     */
    private String fetchEmailIdsToNotify(String notificationName) throws RemoteException, DataAccessException, Exception {
        String emailIds = "";
        // Form the select query
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));

        DataObject technicianContactInfoDO = null;

        String[] columns = new String[]{"ESCALATETOID"};
        sq.addJoin(new Join("NotificationContent", "EscalateToN", columns, columns, 1));

        String[] sduserUserid = new String[]{"USERID"};
        String[] escalatetonUserid = new String[]{"USERID"};
        sq.addJoin(new Join("EscalateToN", "SDUser", escalatetonUserid, sduserUserid, 1));

        String[] portalUsersId = new String[]{"USERID"};
        sq.addJoin(new Join("SDUser", "PortalUsers", sduserUserid, portalUsersId, 2));

        String[] portalUsersPortalId = new String[]{"ID"};
        String[] portalTechniciansId = new String[]{"ID"};
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", portalUsersPortalId, portalTechniciansId, 2));

        // The helpdesk criteria is applied after the PortalUsers and PortalTechnicians joins and
        // before the AaaUser joins.
        MDHSettings.getInstance().updateHelpdeskCriteria(sq);

        // Constructing join for AAAUser and SDUser table with userkey as join field=UserId and UserId
        String[] aaauserUserid = new String[]{"USER_ID"};
        sq.addJoin(new Join("SDUser", "AaaUser", sduserUserid, aaauserUserid, 1));

        // Constructing join for AAAUserContactInfo and AaaUser table with user_id=user_id and ContactInfo_id [Common in AaaContactInfo as well]
        String[] aaausercontactinfoUserid = new String[]{"USER_ID"};
        sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", aaauserUserid, aaausercontactinfoUserid, 1));
        String[] contactinfo_id = new String[]{"CONTACTINFO_ID"};
        // Constructing join for AaaUserContactInfo and AaaContactInfo with contactinfo_id ad joinfield=ContactInfo_id
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", contactinfo_id, contactinfo_id, 1));

        // Constructing criteria for NotificationContent table
        Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);

        sq.setCriteria(criteria);

        // Constructing select column for AaaUserContactInfo and NotificationContent Tables
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));

        // Execute the query using dataaccess and retrieve the dataobject
        technicianContactInfoDO = DataAccessUtil.getInstance().get(sq);

        // Status and helpdesk user filtering is applied to the fetched rows, not to the query. The
        // left joins bring back inactive users too.
        Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        activeUsersCriteria = activeUsersCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));

        // Iterate the dataobject to retrieve the Technican Mail ID values
        StringBuffer emailsBuff = new StringBuffer();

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
                                        // The address is trimmed before the emptiness check, so
                                        // blank entries add no stray comma.
                                        if (emailID != null && !"".equals(emailID = emailID.trim())) {
                                            emailsBuff.append(emailID);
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

        // Only the first NotificationContent row's EMAILIDS is used. It is appended after the
        // technician addresses, without a trailing comma.
        if (technicianContactInfoDO.containsTable("NotificationContent")) {
            Row row = technicianContactInfoDO.getFirstRow("NotificationContent");
            if ((String) row.get("EMAILIDS") != null) {
                emailsBuff.append((String) row.get("EMAILIDS"));
            }
        }

        emailIds = emailsBuff.toString();

        // The trailing comma is left by the last technician address, which happens only when
        // EMAILIDS was null. For example "a@x,b@x," becomes "a@x,b@x". Returns "" when nothing was
        // found, and callers check for "".
        if (emailIds.length() > 0 && emailIds.endsWith(",")) {
            emailIds = emailIds.substring(0, emailIds.length() - 1);
        }

        return emailIds;
    }

    /**
     * Creates the status rows that the expiry notifications track. This covers resources with an
     * expiry or warranty date compared against now.
     */
    public void populateAssetNotificationsStatus() throws Exception {
        Long presentDate = System.currentTimeMillis();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
        // The left join plus the null RESOURCEID on AssetNotificationsStatus picks only resources
        // that have no status row yet. This keeps reruns from inserting a second row for the same
        // resource.
        Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null, 0);
        Criteria cr2 = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), presentDate, 4);
        cr2 = cr2.or(new Criteria(Column.getColumn("Resources", "WARRANTYEXPIRY"), presentDate, 4));
        sq.setCriteria(cr.and(cr2));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (dObj != null && dObj.containsTable("Resources")) {
            Iterator it = dObj.getRows("Resources");
            DataObject statusObject = DataAccessUtil.getInstance().constructDataObject();
            int rowCount = 0;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long resId = (Long) row.get("RESOURCEID");
                Row statusRow = new Row("AssetNotificationsStatus");
                statusRow.set("RESOURCEID", resId);
                statusObject.addRow(statusRow);
                // The row is added before the check and the counter reaches 500 only after 500
                // earlier rows. So each flushed batch holds 501 rows, for example rows 1 to 501,
                // then 502 to 1002.
                if (rowCount == 500) {
                    DataAccessUtil.getInstance().add(statusObject);
                    statusObject = DataAccessUtil.getInstance().constructDataObject();
                    rowCount = 0;
                } else {
                    rowCount++;
                }
            }
            // Adds the rows left after the last full batch. The check skips the add when that last
            // batch is empty, as after exactly 501 rows.
            if (statusObject != null && statusObject.containsTable("AssetNotificationsStatus")) {
                DataAccessUtil.getInstance().add(statusObject);
            }
        }
    }

    /**
     * Sends one threshold-crossing mail per recipient, limited to the sites and helpdesks that
     * recipient can see. After a successful send, it marks the listed replenishments as notified.
     */
    public void sendReplenishmentNotifications(HashMap<Long, ArrayList<HashMap<Long, String>>> replenishmentInfo, Object[] repIds) throws Exception {
        String mailSubject = NotificationFactory.getInstance().getNotificationConfigEntry("notifyThresholdCountCrossover", "SUBJECT");
        String techMailIDs = fetchEmailIdsToNotify("notifyThresholdCountCrossover");
        String messageId = null;
        if (techMailIDs != null && !"".equals(techMailIDs)) {
            // Each address is handled on its own, so one failed send does not stop the rest.
            String[] mailIDs = techMailIDs.split(",");
            for (int ind = 0; ind < mailIDs.length; ind++) {
                ArrayList<Long> restrictedSites = new ArrayList<>();
                String mailID = mailIDs[ind];
                String replenishmentStr = "";
                Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(mailID);
                String mailContent = NotificationFactory.getInstance().getNotificationConfigEntry("notifyThresholdCountCrossover", "CONTENT");
                Iterator replenishmentItr = replenishmentInfo.keySet().iterator();
                try {
                    while (replenishmentItr.hasNext()) {
                        Long siteId = (Long) replenishmentItr.next();
                        ArrayList<HashMap<Long, String>> repData = replenishmentInfo.get(siteId);
                        String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                        boolean isFirstRow = true;
                        int rowCount = 1;
                        for (int index = 0; index < repData.size(); index++) {
                            HashMap<Long, String> repInfo = repData.get(index);
                            Long portalId = MDHThreadLocal.getHelpdesk();
                            // On an MDH setup, rows are skipped for a mapped user who cannot reach
                            // the current helpdesk. A null userId bypasses this check.
                            if (MDHSettings.getInstance().isMDHSetup() && userId != null && !MDHSettings.getInstance().getAccessiblePortals(userId).containsKey(portalId)) {
                                continue;
                            }
                            // An address with no matching user, such as one from the configured
                            // EMAILIDS, gets every site, the same as an SDAdmin. Other users get
                            // only the sites mapped to them for Assets.
                            if (userId == null || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)
                             || TechSiteMappingUtil.getInstance().getAccessibleSites(userId, "Assets").contains(siteId)
                            ) {
                                // Each entry maps a portal id to ready-made table cells. Only the
                                // cells for the current helpdesk are used, and they are appended
                                // as they are.
                                String siteRepData = repInfo.get(portalId);
                                if (isFirstRow) {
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
                                // Serial numbers restart at 1 for each site and count only the
                                // rows shown to this recipient.
                                String serialNumber = "<td style=\"border-bottom:solid 1px #eeeeee;vertical-align: top;\">" + rowCount++ + "</td>";
                                replenishmentStr += "<tr>" + serialNumber + siteRepData + "</tr>";
                            }
                            else if(!restrictedSites.contains(siteId)){
                                restrictedSites.add(siteId);
                            }
                        }
                        if (!isFirstRow) {
                            replenishmentStr += "</table><br>";
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception was thrown", ex);
                }
                mailContent = StringUtil.getInstance().replaceNotificationVariable(mailContent, replenishmentStr, "ReplenishmentInfo");
                try {
                    // Nothing is sent and nothing is marked when the recipient could see no rows.
                    if (!"".equals(replenishmentStr)) {
                        messageId = NotificationFactory.getInstance().sendMailNotification(mailID, mailSubject, mailContent, null, "text/html");
                        // A null message id means the mail was not sent. The replenishments then
                        // stay unmarked.
                        if (messageId != null) {
                            NotificationFactory.getInstance().populateNotificationTable(null, null, mailSubject, mailContent, "notifyThresholdCountCrossover", messageId, mailID, null);
                            SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetReplenishments"));
                            sq.addSelectColumn(Column.getColumn("AssetReplenishments", "*"));
                            Criteria c = new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), repIds, 8);
                            // Sites this recipient could not see are kept out of the marking, so
                            // their replenishments stay unsent for other recipients. Rows with no
                            // site are added explicitly unless a null site was itself withheld.
                            if(restrictedSites != null && restrictedSites.size() > 0){
                                Criteria siteCri = new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), restrictedSites.toArray(), 9);
                                if(!restrictedSites.contains(null)){
                                    siteCri = siteCri.or(new Criteria(Column.getColumn("AssetReplenishments", "SITEID"), null, 0));
                                }
                                c = c.and(siteCri);
                            }
                            sq.setCriteria(c);
                            SortColumn sc = new SortColumn(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), true);
                            // Pages of 100 rows, ordered by ASSETREPLENISHMENTID. This first read
                            // has no ISNOTIFICATIONSENT filter, so rows already marked can be
                            // re-marked.
                            DataAccessUtil.setRangeWithSort(sq, new Range(0, 100), new SortColumn[]{sc});
                            DataObject notifSuccessDO = DataAccessUtil.getInstance().get(sq);

                            // Mark the notified replenishments in batches until none are left
                            while (notifSuccessDO.containsTable("AssetReplenishments")) {

                                Iterator it = notifSuccessDO.getRows("AssetReplenishments");
                                while (it.hasNext()) {
                                    Row assetRepRow = (Row) it.next();
                                    assetRepRow.set("ISNOTIFICATIONSENT", true);
                                    notifSuccessDO.updateRow(assetRepRow);
                                }
                                ResourcesUtil.getInstance().update(notifSuccessDO);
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
                    logger.log(Level.SEVERE, "Exception while trying to send {0} notify technicians", new Object[]{"notifyThresholdCountCrossover"});
                }
            }
        }
    }
}
