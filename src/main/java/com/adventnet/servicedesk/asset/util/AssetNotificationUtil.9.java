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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the borrower email for new and extended asset loans from the stored notification template
 * and queues it for asynchronous delivery.
 */
public class AssetNotificationUtil {

    private Logger logger = null;

    /**
     * Fills the NewLoanNotification template from the loan JSON and queues one email to the
     * borrower. Failures after the template lookup are logged, not thrown.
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
        // HTML wrapper whose $table placeholder is replaced by the asset rows. It is rebuilt on
        // every call, so earlier substitutions never carry over.
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        // When no enabled, selected-field row matches, the table is absent and the method does
        // nothing. Only the first content row is read, although the join repeats it once per
        // template field.
        if (dob.containsTable("NotificationContent")) {
            final Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            final Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            // Nothing is sent unless the template is enabled, a loan is given and the loan names a
            // "loaned_to" user. Any other case returns silently.
            if (isEnabled && loanJSON != null && loanJSON.has("loaned_to")) {
                final Long loanId = loanJSON.optLong("id");
                final Long customLoanId = loanJSON.optLong("custom_id");
                final String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
                // optString yields "" when email_id is absent, so a borrower without an email gets
                // no notification and nothing is logged.
                if (!emailId.isEmpty()) {

                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    try {
                        // The borrower name is HTML-encoded because it is placed into HTML message
                        // content. The first, middle and last names below are encoded the same
                        // way.
                        String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        final Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                        String from = loanJSON.optJSONObject("start_time").optString("display_value");
                        String to = loanJSON.optJSONObject("extended_to").optString("display_value");
                        JSONArray assetArray = loanJSON.optJSONArray("loaned_assets");
                        // The same DataObject goes in because it holds the selected template
                        // fields in ORDER_BY order. The returned rows fill the $table slot of the
                        // wrapper before the wrapper itself is substituted as "Loaned Assets".
                        String populateData = constructTRForAssetData(assetArray, dob);
                        assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
                        // custom_id is the number shown to the user. optLong gives 0 when it is
                        // absent, so the placeholder then reads 0.
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
                        // Builds the link to the borrower's pending-acknowledgement view from the
                        // configured scheme and web URL.
                        String assetBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
                        assetBaseURL = assetBaseURL + "/ui/myassets?mode=get&view=pending_acknowledgements";
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetBaseURL, "AssetsLink");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");
                        // Each name part defaults to "-" so its placeholder is still replaced when
                        // the user lookup fails or returns nothing.
                        String firstName = "-";
                        String lastName = "-";
                        String middleName = "-";
                        JSONObject userJSON = null;
                        try {
                            // A failed lookup is only logged. The notification still goes out with
                            // the "-" defaults.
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

                        // Queuing has its own catch, so a task-engine failure is logged apart from
                        // failures while building the content.
                        try {

                            final JSONObject notificationObject = new JSONObject();
                            notificationObject.put("notification_name", "NewLoanNotification");
                            notificationObject.put("to", emailId);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            // MODULEID carries the internal loan id, not the custom id used in the
                            // text. USERID is the borrower, while TASKUSERID and PORTALID come
                            // from the current thread's context.
                            notificationObject.put("MODULEID", loanId);
                            notificationObject.put("TASKUSERID", MDHThreadLocal.getUserId());
                            notificationObject.put("USERID", userId);
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());
                            final ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            // Delivery is handed to the task engine under "AssetNotification".
                            // This method only queues the message and does not send mail itself.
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
     * Same flow as notifyNewLoanInfo for ExtendLoanNotification, but it requires a loan id and
     * start time and skips loans with no assets.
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
                // getLong throws when "id" is missing, and this sits outside the try blocks, so
                // the exception leaves the method. The new-loan path uses optLong instead and
                // would carry 0 as MODULEID.
                final Long loanId = loanJSON.getLong("id");
                final Long customLoanId = loanJSON.optLong("custom_id");
                final String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
                if (!emailId.isEmpty()) {
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    try {
                        String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        final Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                        // For extensions the extended_to value fills "ExtendedTime" rather than
                        // "To". "To" is only replaced by the new-loan method.
                        String to = loanJSON.optJSONObject("extended_to").optString("display_value");
                        // Unlike the new-loan path, a missing start_time or display_value throws
                        // here. The outer catch logs it, and no extension notification is sent.
                        String from = loanJSON.getJSONObject("start_time").getString("display_value");
                        JSONArray assetArray = loanJSON.optJSONArray("loaned_assets");
                        // An extension notice is built only when loaned_assets is non-empty. With
                        // an empty array the method returns without queuing anything.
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

}
