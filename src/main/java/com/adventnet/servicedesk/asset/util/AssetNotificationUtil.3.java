package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationUtil {
    /**
     * The bundle uses the user id current when this object is constructed.
     */
    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    private Logger logger = null;

    /**
     * Sends asset expiry or warranty expiry reminders to asset users (when notifyUser is set),
     * selected technicians and extra mail addresses, then flags the assets as notified.
     */
    public void checkAndSendNotification(String notifType, boolean notifyUser) throws Exception {
        // With the Assets module off, nothing is queried or sent.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            logger.log(Level.INFO, "Asset module not enabled,so skipping {0} Mail", new Object[]{notifType});
            return;
        }
        logger.log(Level.INFO, " inside checkAndSendNotification");
        ArrayList<String> fields = new ArrayList<String>();
        // assetData wraps rows at $table. The table cell template fills $field_name and serves for
        // both heading and data cells.
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        StringBuilder tableHeading = new StringBuilder();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        // Ascending ORDER_BY sets the column order. The same fields list drives both the heading
        // cells and every data row, so the cells line up.
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        // Only template fields marked as selected become columns.
        Criteria cri = new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0);
        String mesgToUser = "";
        String subToUser = "";
        String concernedColumn = "";
        String mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
        String subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
        // The type picks the user mail text and narrows the template query to that type's template
        // fields.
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
        // A failure here is logged and written to the error log, then the method returns quietly
        // because assetsList stays null. An empty list also ends the run, with no mail sent and no
        // status changed.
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
                    // UDF_ columns show their stored display name as is. Other columns treat
                    // DISPLAYNAME as a resource bundle key.
                    if (column.startsWith("UDF_")) {
                        displayName = row.getString("DISPLAYNAME");
                    } else {
                        displayName = this.bnd.getString(row.getString("DISPLAYNAME"));
                    }
                    fields.add(field);
                    tableHeading.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));
                }
                // The heading cells are wrapped in one row only after all of them are built. With
                // no template field rows, the heading stays empty.
                tableHeading = new StringBuilder("<tr>" + tableHeading + "</tr>");
            }
            String assetBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
            String contractBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ContractDef.do?contractMode=viewContract&contractID=";
            JSONObject emailJson = AssetNotificationUtil.getInstance().getSelectedTechniciansListForNotificationType(notifType);
            JSONArray technicianList = emailJson.getJSONArray("technicianList");
            String emailIds = emailJson.getString("emailIds");
            // Rows are keyed by resourceId, so a repeated id keeps only its last row.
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
                // Dates use the default locale's date format.
                DateFormat dateFormat = DateFormat.getDateInstance();
                String leaseEndDate = dateFormat.format(new Date(endTime));
                try {
                    // "-" stands for no user mail address. A failure mailing one user is logged
                    // and the loop carries on, so technician rows are still built.
                    if (notifyUser && !"-".equals(userMailId)) {
                        content = "Dear " + XSSEncoder.getInstance().encodeHTML(userName) + ",<br>&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; " + mesgToUser + "<b>" + XSSEncoder.getInstance().encodeHTML(resourceName) + "</b> expires on " + leaseEndDate + ".This is just a reminder, kindly do not reply to this mail. <br>Regards<br>IT Department";
                        String messageId = NotificationFactory.getInstance().sendMailNotification(userMailId, resourceName + subToUser, content, null, "text/html");
                        NotificationFactory.getInstance().populateNotificationTable(userId, null, resourceName + subToUser, content, notifType, messageId, userMailId, null);
                    }
                }
                catch (Exception e) {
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
                // The landline is used unless it is "-", otherwise the mobile number, which may
                // itself be "-".
                String contactNumber = !userLandLineNumber.equals("-") ? userLandLineNumber : userMobileNumber;
                StringBuilder contract = new StringBuilder();
                if (details.get("contractDetails") != null) {
                    JSONArray contractDetails = (JSONArray)details.get("contractDetails");
                    int numOfContracts = contractDetails.length();
                    // Contracts are numbered from 1 and split by <hr>, with none after the last.
                    // Two contracts give "1. link / date<hr>2. link / date".
                    for (int iterationVariable = 0; iterationVariable < numOfContracts; ++iterationVariable) {
                        JSONObject contractTemp = contractDetails.getJSONObject(iterationVariable);
                        String customContractID = contractTemp.get("contractCustomID").toString();
                        String contractExpiryDate = contractTemp.get("contractExpiryDate").toString();
                        Long contractID = contractTemp.getLong("contractID");
                        String contractweburl = contractBaseURL + contractID;
                        contract.append(iterationVariable + 1).append(". <a href = \"").append(contractweburl).append("\" rel=\"noopener noreferrer\" >").append(XSSEncoder.getInstance().encodeHTML(customContractID)).append(" </a> / ").append(contractExpiryDate);
                        if (iterationVariable >= numOfContracts - 1) continue;
                        contract.append("<hr>");
                    }
                } else {
                    contract.append("-");
                }
                long currentTime = System.currentTimeMillis();
                Date dateTest = new Date(currentTime);
                Date datTest1 = new Date(endTime);
                int daysDiff = AssetUtil.getInstance().printDiff(dateTest, datTest1, null, null);
                // 0 days maps to the "today" text and 1 to "tomorrow". A negative value maps to
                // the expired text with its absolute value, so -3 gives "3". Any other value gives
                // the exceededBy text with the day count.
                String status = daysDiff == 0 ? this.bnd.getString("sdp.asset.loan.expire.today") : (daysDiff == 1 ? this.bnd.getString("sdp.asset.loan.expire.tomorrow") : (daysDiff < 0 ? this.bnd.getString("sdp.asset.loan.status.expired.days", new String[]{String.valueOf(Math.abs(daysDiff))}) : this.bnd.getString("sdp.asset.loan.exceededBy") + " " + daysDiff + " " + this.bnd.getString("sdp.contract.addNew.day")));
                // The module name is HTML-encoded before it goes into the asset link.
                String ciweburl = assetBaseURL + "/ui/asset?module=" + XSSEncoder.getInstance().encodeHTML(moduleName) + "&entity_id=" + resourceId + "&mode=get";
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
                // A value from field_map wins over a raw details value with the same key. A
                // missing or null value renders as "-", so each row keeps one cell per heading.
                for (String field : fields) {
                    if (field_map.containsKey(field)) {
                        populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, field_map.get(field), "field_name"));
                        continue;
                    }
                    if (details.containsKey(field)) {
                        if (details.get(field) != null) {
                            populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, details.get(field), "field_name"));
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
            if (!technicianList.isEmpty()) {
                for (Object obj : technicianList) {
                    JSONObject technician = (JSONObject)obj;
                    Long techId = technician.getLong("techId");
                    String technicianMailId = technician.getString("emailId");
                    // Only the rows returned for this techId go into the mail. A null result means
                    // nothing applies to this technician, so no mail is sent and no status is
                    // changed for them.
                    String technicianAssetData = AssetNotificationUtil.getInstance().getAssetDataForTechnician(resourceRows, techId, assetData, tableHeading.toString());
                    if (technicianAssetData == null) continue;
                    // Subject and content are fetched again for each technician. The previous pass
                    // overwrote these variables with replaced text, so the "Expired Assets"
                    // placeholder would no longer be there to replace.
                    subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
                    mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
                    subToTechnician = StringUtil.getInstance().replaceNotificationVariable(subToTechnician, technicianAssetData, "Expired Assets");
                    mesgToTechnician = StringUtil.getInstance().replaceNotificationVariable(mesgToTechnician, technicianAssetData, "Expired Assets");
                    try {
                        String messageId = NotificationFactory.getInstance().sendMailNotification(technicianMailId, subToTechnician, mesgToTechnician, null, "text/html");
                        // Every asset in assetsList is flagged as notified after each technician
                        // send, not just the rows this technician received. This happens before
                        // messageId is checked, so a null messageId (mail not sent) still marks
                        // the assets.
                        this.modifyAssetNotificationStatus(assetsList, notifType);
                        if (messageId == null) {
                            logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sent{0}", new Object[]{notifType});
                            continue;
                        }
                        NotificationFactory.getInstance().populateNotificationTable(null, null, subToTechnician, mesgToTechnician, notifType, messageId, technicianMailId, null);
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to send {0} notify technicians", new Object[]{notifType});
                    }
                }
            }
            if (!emailIds.isEmpty()) {
                // The plain emailIds recipients get the rows for every asset, because no techId is
                // passed. assetData is overwritten here, so the empty wrapper template can't be
                // reused after this point.
                assetData = AssetNotificationUtil.getInstance().getAssetDataForTechnician(resourceRows, null, assetData, tableHeading.toString());
                subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "SUBJECT");
                mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType, "CONTENT");
                subToTechnician = StringUtil.getInstance().replaceNotificationVariable(subToTechnician, assetData, "Expired Assets");
                mesgToTechnician = StringUtil.getInstance().replaceNotificationVariable(mesgToTechnician, assetData, "Expired Assets");
                try {
                    String messageId = NotificationFactory.getInstance().sendMailNotification(emailIds, subToTechnician, mesgToTechnician, null, "text/html");
                    this.modifyAssetNotificationStatus(assetsList, notifType);
                    if (messageId != null) {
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
            logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify {0} notification. ", new Object[]{notifType});
        }
    }

    /**
     * Sets the given status column to true for resources that already have an
     * AssetNotificationsStatus row. Then it inserts a row with the column already true for each
     * resource in the batch that has none yet.
     */
    private void assetNotificationStatusBulkUpdation(ArrayList<Long> resourceIds, String column) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
        uq.setUpdateColumn(column, true);
        uq.setCriteria(new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), resourceIds.toArray(), 8));
        ResourcesUtil.getInstance().update(uq);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addJoin(new Join("Resources", "AssetNotificationsStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
        // A null status RESOURCEID marks a resource from the batch that has no status row yet.
        // Only these get inserted below, so existing rows are never added twice.
        Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus", "RESOURCEID"), null, 0);
        cr = cr.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds.toArray(), 8));
        sq.setCriteria(cr);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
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
            // Entries without a resourceId, or with a null one, are skipped and don't count toward
            // the batch of 50.
            if (assetMap.containsKey("resourceId")) {
                resId = (Long)assetMap.get("resourceId");
                if (resId != null) {
                    resourceIds.add(resId);
                    ++count;
                }
            }
            if (count != 50) continue;
            count = 0;
            this.assetNotificationStatusBulkUpdation(resourceIds, column);
            // The list is reused across batches, so it is cleared after each flush. With 120 ids,
            // this flushes 50 and 50, and the last 20 go out after the loop.
            resourceIds.clear();
        }
        // The leftover batch is sent only when non-empty, so an empty IN list never reaches the
        // query.
        if (resourceIds != null && resourceIds.size() != 0) {
            this.assetNotificationStatusBulkUpdation(resourceIds, column);
        }
    }
}
