package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds owner assignment and de-assignment emails from the stored notification template and hands
 * them to the task engine for sending. A missing or disabled template, or a user without an
 * email_id, means no mail is queued.
 */
public class AssetNotificationUtil {

    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    private Logger logger = null;
    /**
     * Notifies a user that one resource is no longer assigned to them. Only the template query can
     * throw out of this method. Failures while fetching the user or resource, or while queuing the
     * mail, are logged and the method returns normally.
     */
    public void notifyDeAssignOwnerInfo(Long resourceId, Long userId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "DeAssignOwnerNotification", 0);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        // Ascending ORDER_BY keeps the header cells and the fields list in the same order. Both
        // are filled in the same loop below, so each header lines up with its field.
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        // Only template fields marked as selected become table columns.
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
        // No matching NotificationContent row means nothing is sent.
        if (dob.containsTable("NotificationContent")) {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            // ISENABLED must be non-null, because unboxing a null Boolean throws.
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            if (isEnabled) {

                if (dob.containsTable("NotificationTemplateFields")) {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                        String displayName = "";
                        // A user-defined column adds the "udf_" prefix to its field name, and its
                        // DISPLAYNAME is shown as stored. Built-in columns use DISPLAYNAME as a
                        // resource bundle key and show the looked-up text.
                        if(column.startsWith("UDF_")){
                            field = "udf_"+field;
                            displayName = (String) row.get("DISPLAYNAME");
                        }
                        else {
                             displayName = bnd.getString ((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        // Each selected field adds one header cell, with $field_name replaced by
                        // its label. Three selected fields give three <td> cells.
                        populate_data.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"));
                    }
                    // Wraps the header cells in a single row. If no template field rows exist,
                    // populate_data stays empty.
                    populate_data = new StringBuilder("<tr>" + populate_data + "</tr>");
                }

                JSONObject assetJSON = null;
                JSONObject userJSON = null;
                // A failure here leaves userJSON or assetJSON null, which skips the mail below.
                // The error is logged and also written to the error log.
                try {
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
                // Mail is built only when both lookups succeeded and the user has a non-null
                // email_id.
                if (assetJSON != null && userJSON != null && userJSON.has("email_id") && !userJSON.isNull("email_id")) {
                    // populateData takes the header row and returns the text that replaces $table
                    // in the outer table template.
                    populate_data = new StringBuilder(populateData(fields, populate_data.toString(), assetJSON, null, null));
                    asset_details = StringUtil.getInstance().replaceNotificationVariable(asset_details, populate_data.toString(), "table");
                    String mesgToUser = assetNotificationRow.getString("CONTENT");
                    String subToUser = assetNotificationRow.getString("SUBJECT");
                    try {
                        String user_mail = userJSON.optString("email_id");
                        // Values taken from the user record are HTML-encoded before they go into
                        // the message. Missing keys give "" through optString.
                        String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name")); //NO I18N
                        String dept = userJSON.optJSONObject("department") != null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : ""; //NO I18N
                        // The same placeholders are filled in both the message and the subject. An
                        // added placeholder needs both replacements.
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, asset_details, "Assigned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, asset_details, "Assigned Assets");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept, "Department");
                        
                        // Missing name parts become "" through optString, so their placeholders
                        // are emptied, not left in place.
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
                            notificationObject.put("notification_name", "DeAssignOwnerNotification"); //No I18N
                            notificationObject.put("to", user_mail); //No I18N
                            notificationObject.put("subject", subToUser); //No I18N
                            notificationObject.put("message", mesgToUser); //No I18N
                            // ASSETID holds a single id here. The assign variant sends a JSON
                            // array instead.
                            notificationObject.put("ASSETID", resourceId); //No I18N
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId()); //No I18N
                            notificationObject.put("USERID", userId); //No I18N
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk()); //No I18N
                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            // The mail is sent later by the AssetNotification task. Errors raised
                            // during that send do not reach this method.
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
     * Sends one notification covering every resource in resourceIds. The user is fetched once and
     * each resource is fetched separately. resourceIds must not be null. An empty array gives a
     * table with only the header row, and the mail is still queued.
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
                    // A failed user lookup leaves userJSON null, so no resource is fetched and no
                    // mail is built.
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
                    // Each resource's data is added to the same table, giving one mail for all
                    // resources.
                    for (long id : resourceIds) {
                        try {
                            Long entityId = AssetDOUtil.getInstance().getEntityID(id);
                            String entityName = ProductTypeEntityUtil.getInstance().getApiName(entityId);
                            assetsJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, false, null);
                        } catch (Exception e) {
                            // A failed lookup for one resource is logged and does not stop the
                            // loop.
                            logger.log(Level.SEVERE, "Exception while trying to get asset data for assign owner notification", e);
                        }
                        // Each pass feeds the text built so far back into populateData, so every
                        // resource builds on the previous result.
                        populate_data = new StringBuilder(populateData(fields, populate_data.toString(), assetsJSON, null, null));
                    }
                    asset_details = StringUtil.getInstance().replaceNotificationVariable(asset_details, populate_data.toString(), "table");
                    // The template CONTENT and SUBJECT are read only after the table is complete.
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    try {
                        String user_mail = userJSON.optString("email_id");
                        String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));//NO I18N
                        String dept = userJSON.optJSONObject("department") != null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";//NO I18N
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, asset_details, "Assigned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");
                        // Link to the pending acknowledgements view of the user's assets, built
                        // from the configured scheme and web URL. It fills $AssetsLink in the
                        // message only, never in the subject.
                        String assetBaseURL=ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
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
                            JSONArray assetList = new JSONArray();
                            // ASSETID lists every requested id in input order, including ids whose
                            // lookup failed above.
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
                            // Queued the same way as the de-assign mail. Only the
                            // notification_name and the ASSETID type differ in the payload.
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
}
