package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and sends loan expiry notifications, and reads the day counts configured for a
 * notification type.
 */
public class AssetNotificationUtil {
    private Logger logger = null;

    /**
     * Returns the escalate-before days, escalate-after days or frequency configured
     * for the given notification type, depending on notifyColumn.
     * @return the configured value, or null if the notification type is not found
     */
    public Long getExpiryDaysForNotificationType(String assetNotificationName, String notifyColumn) throws RemoteException, DataAccessException, Exception {

        Long result = null;

        Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 2);
        DataObject expiryDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri);

        // An empty result leaves the result null, so callers must handle a missing configuration.
        if (!expiryDO.isEmpty() && expiryDO.containsTable("NotificationContent")) {
            Row row = expiryDO.getFirstRow("NotificationContent");
            // notifyColumn must be non-null. A value matching none of the three names also returns
            // null.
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
     * Reads ESCALATEAFTER for the given type whatever notifyColumn holds. Returns null when the
     * type has no NotificationContent row.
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
     * Mails each on-loan loan whose assets fall in the configured notify window. It also records
     * history and in-app notifications for every mail that was sent. It does nothing when the
     * Assets module or this notification type is disabled.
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

        // The template fields are ordered by ORDER_BY and limited to selected ones; this same data
        // object is later passed to constructTRForAssetData.
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));

        sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("NotificationContent")) {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
            Long escalateAfter = (Long) assetNotificationRow.get("ESCALATEAFTER");
            Long frequency = (Long) assetNotificationRow.get("FREQUENCY");
            // Returning here skips all loan queries when the notification is switched off.
            if (!isEnabled) {
                return;
            }
            try {
                JSONObject techList = getInstance().getSelectedTechniciansListForNotificationType("LoanExpiryNotification");
                JSONArray leaseExpiryTechsList = techList.getJSONArray("technicianList");
                Date now = new Date();
                // Only hours, minutes and seconds are reset, so milliseconds remain until the next
                // step.
                now.setHours(0);
                now.setMinutes(0);
                now.setSeconds(0);
                long todaysTime = now.getTime();
                // Drops the leftover milliseconds so todaysTime is exactly local midnight, e.g.
                // 00:00:00.345 becomes 00:00:00.000.
                todaysTime = todaysTime - (todaysTime % 1000);
                long escalationPeriodAfter = todaysTime;
                // The window ends escalateBefore + 1 days after midnight, so the whole last day
                // counts. For example, escalateBefore = 3 gives todaysTime + 4 * 86,400,000 =
                // todaysTime + 345,600,000 ms. The arithmetic is done in long because the Long
                // operand is unboxed.
                long escalationPeriodEndTime = todaysTime + ((escalateBefore + 1) * 24 * 60 * 60 * 1000);
                if (escalateAfter != null) {
                    // Without escalateAfter the window starts today, so loans already past their
                    // end date are not fetched in non-periodic mode.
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

                JSONObject search_cri = new JSONObject().put("field", "status").put("condition", "=").put("values", "On Loan").put("logical_operator", "AND");

                // In non-periodic mode the server filters to unescalated loans ending inside the
                // window. In periodic mode all on-loan loans are fetched and filtered per asset by
                // day counts below.
                if (!isNotifyPeriodically("LoanExpiryNotification")) {

                    JSONArray child_cri = new JSONArray();

                    child_cri.put(new JSONObject().put("field", "is_escalated").put("condition", "=").put("values", "false").put("logical_operator", "AND"));
                    child_cri.put(new JSONObject().put("field", "extended_to").put("condition", "lte").put("values", new JSONArray().put(escalationPeriodEndTime)).put("logical_operator", "AND"));
                    child_cri.put(new JSONObject().put("field", "extended_to").put("condition", "gte").put("values", new JSONArray().put(escalationPeriodAfter)).put("logical_operator", "AND"));

                    search_cri.put("children", child_cri);
                }

                // Pages of 100 match row_count. Paging stops when has_more_rows is absent or
                // false, or when a page has no asset_loans array.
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
                        has_more_rows = resultListJSON.optBoolean("has_more_rows");
                        start_index = start_index + 100;
                    } else {
                        has_more_rows = false;
                    }
                }

                JSONObject asset_list = new JSONObject();

                JSONArray loanResourceIds = new JSONArray();

                // With no loans, asset_list stays empty and the send loop below mails nothing.
                if (!assetLoanIds.isEmpty()) {

                    JSONObject res_list_info = new JSONObject();
                    res_list_info.put("get_total_count", true);
                    res_list_info.put("row_count", 100);
                    res_list_info.put("sort_field", "id");
                    res_list_info.put("sort_order", "asc");

                    JSONObject res_search_cri = new JSONObject().put("field", "is_returned").put("condition", "=").put("value", false).put("logical_operator", "AND");

                    JSONArray res_child_cri = new JSONArray();

                    if (!isNotifyPeriodically("LoanExpiryNotification")) {

                        res_child_cri.put(new JSONObject().put("field", "is_escalated").put("condition", "=").put("value", false).put("logical_operator", "AND"));
                        res_child_cri.put(new JSONObject().put("field", "end_time").put("condition", "lte").put("values", new JSONArray().put(escalationPeriodEndTime)).put("logical_operator", "AND"));

                    }
                    // Restricts loaned assets to the loans collected above.
                    res_child_cri.put(new JSONObject().put("field", "asset_loan.id").put("condition", "=").put("values", assetLoanIds).put("logical_operator", "AND"));

                    res_search_cri.put("children", res_child_cri);

                    // Paging restarts for the loaned-asset query.
                    start_index = 0;

                    has_more_rows = true;

                    while (has_more_rows) {

                        res_list_info.put("start_index", start_index);
                        JSONObject resultJSON = AssetLoanUtil.getInstance().getLoanedAssets(res_search_cri, res_list_info);

                        if (resultJSON != null) {

                            JSONArray assetArray = resultJSON.optJSONArray("loaned_assets");
                            for (int i = 0; i < assetArray.length(); i++) {
                                JSONObject assetLoan = assetArray.optJSONObject(i);
                                Long assetId = assetLoan.optLong("id");
                                boolean isAssetExpired = true;
                                // For periodic notifications, only notify on days matching the configured frequency
                                if (isNotifyPeriodically("LoanExpiryNotification")) {
                                    // In periodic mode each asset is dropped unless today is a
                                    // notify day for it.
                                    Long endTime = assetLoan.optJSONObject("end_time").optLong("value");
                                    Long startTime = assetLoan.optJSONObject("start_time").optLong("value");
                                    isAssetExpired = false;
                                    // The branches below treat a positive daysDiff as the end
                                    // still ahead, zero as the end day, and negative as days
                                    // overdue.
                                    long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(endTime), null, null);

                                    // Before the end, a notice goes out only when the loan spans
                                    // at least escalateBefore days. It is then repeated every
                                    // frequency days, counted from the first notify day.
                                    if (daysDiff > 0 && daysDiff <= escalateBefore) {
                                        long totalLoanDays = AssetUtil.getInstance().printDiff(new Date(startTime), new Date(endTime), null, null);
                                        if (totalLoanDays >= escalateBefore) {
                                            long daysBeforeAnchor = escalateBefore - daysDiff;
                                            // Example: escalateBefore = 7 and frequency = 3 notify
                                            // at daysDiff 7, 4 and 1, because the anchor values 0,
                                            // 3 and 6 are multiples of 3.
                                            if ((daysBeforeAnchor % frequency == 0) || frequency == 1) {
                                                isAssetExpired = true;
                                            }
                                        }
                                    } else if (daysDiff == 0) {
                                        // The end day itself always notifies.
                                        isAssetExpired = true;
                                    } else if (daysDiff < 0 && escalateAfter != null) {
                                        long absDiff = Math.abs(daysDiff);
                                        // Inside the after-period only the day exactly
                                        // escalateAfter days overdue notifies. Past it, notices
                                        // repeat every frequency days.
                                        if (absDiff <= escalateAfter) {
                                            if (absDiff == escalateAfter) {
                                                isAssetExpired = true;
                                            }
                                        } else {
                                            long daysAfterEscalate = absDiff - escalateAfter;
                                            // Example: escalateAfter = 2 and frequency = 3 notify
                                            // when 2, 5 and 8 days overdue.
                                            if ((daysAfterEscalate % frequency == 0) || frequency == 1) {
                                                isAssetExpired = true;
                                            }
                                        }
                                    }
                                }
                                if (isAssetExpired) {
                                    // loanResourceIds gathers matched assets across all loans. The
                                    // same list is passed to updateNotificationHistory for every
                                    // loan.
                                    loanResourceIds.put(assetId);
                                    String loanId = assetLoan.optJSONObject("asset_loan").optString("id");
                                    JSONArray assets = new JSONArray();
                                    // Assets are grouped under the loan id as a string key. That
                                    // is the same form as loanId read in the send loop.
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

                // One mail per loan, sent only when at least one of its assets matched above.
                for (int i = 0; i < loans.length(); i++) {
                    // A failure on one loan is logged and the remaining loans still get processed.
                    try {
                        // Rebuilt for every loan from the configured addresses, so technicians
                        // appended for one loan do not carry over to the next.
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
                        // The To list is the borrower plus the loan creator, or whichever of them
                        // has an address. When neither has one, it falls back to the configured
                        // technician addresses.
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

                            String populateLoanData = constructTRForAssetData(assetArray, dob);

                            for (int j = 0; j < assetArray.length(); j++) {
                                JSONObject asset = assetArray.optJSONObject(j);
                                JSONObject assetJO = asset.optJSONObject("asset");
                                Long assetId = assetJO.optLong("id");
                                assetIds.add(assetId);
                            }

                            // Site-restricted technicians are added only when they can access
                            // every asset of the loan. This is checked by comparing the allowed
                            // set's size with the asset count.
                            if (!leaseExpiryTechsList.isEmpty()) {
                                for (Object obj : leaseExpiryTechsList) {
                                    JSONObject technician = (JSONObject) obj;
                                    Long techId = technician.getLong("techId");
                                    String technicianMailId = technician.getString("emailId");
                                    // Site-restricted technicians are copied only if they can access every asset of the loan
                                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techId)) {
                                        HashSet<Long> assetIdsForTechnician = getAllowedResourcesForTechnician(assetIds.toArray(), techId);
                                        if (assetIds.size() == assetIdsForTechnician.size()) {
                                            leaseExpiryTechs.append(",").append(technicianMailId);
                                        }
                                    } else {
                                        leaseExpiryTechs.append(",").append(technicianMailId);
                                    }
                                }
                            }

                            // The asset rows fill the $table placeholder of the wrapper table
                            // before it is substituted into the mail.
                            assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateLoanData, "table");

                            String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "CONTENT");
                            String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "SUBJECT");

                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loan Expired Assets");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                            mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");

                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loan Expired Assets");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                            subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");

                            // "-" stays in the mail when the user lookup fails or returns nothing.
                            String firstName = "-";
                            String lastName = "-";
                            String middleName = "-";

                            JSONObject userJSON = null;

                            // A failed user lookup is logged only, and the mail is still sent with
                            // the default names.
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
                                String message = NotificationFactory.getInstance().sendMailNotification(null, mailTo, subToUser, mesgToUser, leaseExpiryTechs.toString(), null, "text/html", null, null, null, null, null, "Loan", new Long(loanId), true);
                                // A null message means the mail was not sent. History and in-app
                                // notifications are then skipped for this loan.
                                if (message != null) {
                                    Long notificationId = NotificationFactory.getInstance().populateNotificationTable(null, null, subToUser, mesgToUser, "LoanExpiryNotification", message, mailTo, leaseExpiryTechs.toString(), null, null, "Loan");

                                    AssetLoanUtil.getInstance().updateNotificationHistory("LoanExpiryNotification", new Long(loanId), loanResourceIds, true, notificationId);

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
                                    // Each UserNotifications row takes its DYNAMICNOTIFICATIONID
                                    // from the DynamicNotifications row in the same data object.
                                    users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
                                    users_notifyRow.set("USERID", createdBy);
                                    users_notifyRow.set("ISREAD", false);
                                    notifDO.addRow(users_notifyRow);
                                    // The loan creator always gets an in-app notification. The
                                    // borrower gets a separate row only when they are a different
                                    // user, so one user never gets two rows.
                                    if (!createdBy.equals(userId)) {
                                        users_notifyRow = new Row("UserNotifications");
                                        users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
                                        users_notifyRow.set("USERID", userId);
                                        users_notifyRow.set("ISREAD", false);
                                        notifDO.addRow(users_notifyRow);
                                    }

                                    DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
                                    NotificationActionInvoker.getInstance().pushNotification(addedDO);
                                    // The cache is updated only when the add returned a
                                    // DynamicNotifications table.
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
                // Any failure while fetching loans or assets ends this run after being logged, and
                // no mails are sent.
                logger.log(Level.SEVERE, "Exception while trying to send Loan Expiry Notification to users", e);
            }
        }
    }
}
