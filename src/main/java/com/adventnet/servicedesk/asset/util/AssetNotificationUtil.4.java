package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects asset data and recipients for asset expiry and warranty expiry notifications.
 */
public class AssetNotificationUtil {

    private Logger logger = null;
   
    /**
     * Returns the assets due for notifType, each as a map of display values. The list is empty
     * when no NotificationContent row matches or the notification is disabled. notiFields supplies
     * the template fields, from which UDF fields are taken.
     */
    private ArrayList<HashMap<String, Object>> getAssetListForNotification(String notifType, DataObject notiFields) throws Exception {
        ArrayList<HashMap<String, Object>> assetList = new ArrayList<HashMap<String, Object>>();
        DataObject assetsDO = null;
        logger.log(Level.INFO, " Inside getAssetListForNotification for {0}", new Object[]{notifType});
        Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, 0); //No I18N
        DataObject assetNotificationDO = DataAccessUtil.getInstance().get("NotificationContent", assetNotificationCriteria); //No I18n
        if (assetNotificationDO.containsTable("NotificationContent")) { // No I18N
            // Only the first matching configuration row is used.
            Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent"); //No I18N
            Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE"); //No I18N
            Long escalateAfter = (Long) assetNotificationRow.get("ESCALATEAFTER"); //No I18N
            Long frequency = (Long) assetNotificationRow.get("FREQUENCY"); //No I18N
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED"); //No I18N
            if (isEnabled) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources")); //No I18N
                //Resource Join
                String[] columns = {"RESOURCEID"};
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
                // Sorting by resource name keeps each entity's batches in name order. The list
                // call also sorts by name.
                sq.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true)); // No I18N
                Column condCol = null;
                Criteria notificationStatus = null;

                if ("Notify_Asset_Expiry".equals(notifType)) { //No I18N
                    condCol = Column.getColumn("Resources", "EXPIRYDATE"); //No I18N
                    sq.addSelectColumn(condCol);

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

                Date now = new Date();
                // This sets today's local midnight through the deprecated Date setters. setSeconds
                // leaves the milliseconds in place, so the next step strips them. For example,
                // 86,400,123 becomes 86,400,000.
                now.setHours(0);
                now.setMinutes(0);
                now.setSeconds(0);
                long todaysTime = now.getTime();
                todaysTime = todaysTime - (todaysTime % 1000);
                long escalationPeriodAfter = todaysTime;
                // The upper bound is the start of the day after the last notice day. This way an
                // item expiring at any hour of that day is still caught. For example,
                // escalateBefore 7 sets the bound 8 days, or 691,200,000 ms, after today's
                // midnight.
                long escalationPeriodEndTime = todaysTime + ((long) (escalateBefore + 1) * 24 * 60 * 60 * 1000);
                if (escalateAfter != null) {
                    // escalateAfter reaches back into the past so already expired items keep
                    // showing up. For example, 3 moves the lower bound back 259,200,000 ms. When
                    // it is null, the window starts at today's midnight.
                    escalationPeriodAfter = todaysTime - ((long) escalateAfter * 24 * 60 * 60 * 1000);
                }

                Criteria criteria2 = new Criteria(condCol, escalationPeriodEndTime, 7);
                criteria2 = criteria2.and(new Criteria(condCol, escalationPeriodAfter, 4));
                if (!this.isNotifyPeriodically(notifType)) { // Filter out already notified assets only if its a one time notification.
                    criteria2 = criteria2.and(notificationStatus);
                }

                sq.setCriteria(criteria2);
                // These are the standard fields read below for every asset.
                JSONArray fields_required = new JSONArray(new String[]{"name", "org_serial_number", "asset_tag", "ip_addresses", "acquisition_date", "site", "location", "user", "department", "product", "barcode", "purchase_cost", "service_tag", "os_name", "expiry_date", "warranty_expiry"});
                HashSet<String> udf_fields = new HashSet<String>();
                if (notiFields.containsTable("NotificationTemplateFields")) {
                    Iterator itr = notiFields.getRows("NotificationTemplateFields");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String column = (String) row.get("COLUMNNAME");
                        // Only template fields backed by a UDF_ column are added, requested as
                        // "udf_fields.<field>". The bare field name goes into udf_fields, which
                        // later decides which returned UDF values are copied.
                        if (column.startsWith("UDF_")) {
                            udf_fields.add(field);
                            field = "udf_fields."+field;
                            fields_required.put(field);
                        }
                    }
                }
                // These request objects are reused for every batch and every entity. values and
                // row_count are overwritten before each call, so no stale ids carry over.
                JSONObject input_data = new JSONObject();
                JSONObject search_criteria = new JSONObject();
                search_criteria.put("field", "id");
                search_criteria.put("condition", "in");

                JSONObject list_info = new JSONObject();
                list_info.put("sort_field", "name");
                list_info.put("sort_order", "asc");
                list_info.put("fields_required", fields_required);
                assetsDO = DataAccessUtil.getInstance().get(sq);
                DataObject productTypeDO = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
                // The list API is called per entity, so the matched resources are grouped by the
                // ENTITY_ID of each entity definition.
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

                        search_criteria.put("values", resourceIds.toArray());
                        list_info.put("search_criteria", search_criteria);
                        list_info.put("row_count", resourceIds.size());
                        input_data.put("list_info", list_info);
                        // The call runs as the system user.
                        result = SDPAPIUtil.invokeListAPICall(entityName, input_data, null, null, null, MDHUsers.getInstance().getSystemUser(), true, true, null, null, null, true).result;
                        // The response holds the records under the entity's plural API name.
                        JSONArray list = result.getResultJSON(EntityOperation.GET).getJSONArray(entityPluralName);
                        for (int i = 0; i < list.length(); i++) {
                            long endTime = 0l;
                            // The default true means one-time notifications report every asset the
                            // query returned. Only periodic mode filters further by day.
                            boolean isAssetExpired = true;
                            JSONObject asset = list.getJSONObject(i);
                            
                            if ("Notify_Asset_Expiry".equals(notifType)) {
                                // The expiry used for periodic scheduling is read from the API
                                // result, in epoch milliseconds.
                                endTime = asset.getJSONObject("expiry_date").getLong("value");
                            } else if ("Notify_Asset_Warranty_Expiry".equals(notifType)) {
                                endTime = asset.getJSONObject("warranty_expiry").getLong("value");
                            }
                            if (this.isNotifyPeriodically(notifType)) {
                                isAssetExpired = false;
                                // Will notify only on the frequency days
                                long initial_notification = endTime - ((long) escalateBefore * 24 * 60 * 60 * 1000);
                                long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(initial_notification), null, null);
                                // Math.abs lets the same rule apply whichever sign printDiff
                                // returns for the two dates.
                                long check = Math.abs(daysDiff) % frequency;
                                if (check == 0) {
                                    isAssetExpired = true;
                                }
                            }
                            if (isAssetExpired) {
                                HashMap<String, Object> resourceDetails = new HashMap<String, Object>();
                                long resourceId = asset.getLong("id");
                                String resource_name = asset.getString("name");
                                // Missing optional values are shown as "-" in the notification.
                                String org_serial_number = !asset.isNull("org_serial_number") ? asset.getString("org_serial_number") : "-";
                                String asset_tag = !asset.isNull("asset_tag") ? asset.getString("asset_tag") : "-";
                                // ip_addresses may be absent from the response, so its presence is
                                // checked before its null state.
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
                                // product and its all_product_type are read without a check;
                                // getJSONObject throws JSONException when either is missing.
                                JSONObject product = asset.getJSONObject("product");
                                String product_name = product.getString("name");
                                String manufacturer_name = product.has("manufacturer") ? !product.isNull("manufacturer") ? product.getString("manufacturer") : "-" : "-";
                                String product_type = product.getJSONObject("all_product_type").getString("display_name");
                                String barcode = !asset.isNull("barcode") ? asset.getString("barcode") : "-";
                                String purchase_cost = !asset.isNull("purchase_cost") ? asset.getString("purchase_cost") : "-";
                                String service_tag = "";
                                // When the key is absent, service_tag stays empty and is left out
                                // of the map below. A key present with a null value becomes "-".
                                if(asset.has("service_tag")){
                                    service_tag = !asset.isNull("service_tag") ? asset.getString("service_tag") : "-";
                                }
                                String os_name = "";
                                // os_name follows the same rule as service_tag: absent means
                                // omitted, present with null means "-".
                                if(asset.has("os_name")){
                                    os_name = !asset.isNull("os_name") ? asset.getString("os_name") : "-";
                                }
                                JSONArray contractDetails = new JSONArray();
                                // Each contract id is added at most once per asset. A null id is
                                // tracked too, so at most one placeholder entry appears.
                                LinkedList<Long> toRemoveDuplicateContractDetails = new LinkedList<Long>();
                                Criteria contractDetailsCriteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), resourceId, 0); //No I18N
                                Iterator itr = assetsDO.getRows("ContractDetails",  contractDetailsCriteria);
                                while(itr.hasNext()){
                                    Row contractDetailsRow = (Row) itr.next();
                                    if (contractDetailsRow != null) {
                                        Long contractId = (Long) contractDetailsRow.get("CONTRACTID");
                                        if (!toRemoveDuplicateContractDetails.contains(contractId)) {
                                            JSONObject contractTemp = new JSONObject();
                                            if (contractId != null) {
                                                contractTemp.put("contractID", contractId);
                                                Criteria maintenanceContractCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, 0); //No I18N
                                                Row maintenanceContractRow = assetsDO.getRow("MaintenanceContract", maintenanceContractCriteria);
                                                String customcontractname = (String) maintenanceContractRow.get("CONTRACTNAME");
                                                contractTemp.put("contractName", customcontractname);
                                                Long contractExpiryDate = (Long) maintenanceContractRow.get("TODATE");
                                                if (contractExpiryDate != null) {
                                                    // The expiry is formatted as day, short month and
                                                    // year, in the default locale and time zone.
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
                                                contractTemp.put("customContractID", "-");
                                                contractTemp.put("contractExpiryDate", "-");
                                            }
                                            contractDetails.put(contractTemp);
                                            toRemoveDuplicateContractDetails.add(contractId);
                                        }
                                    }
                                }
                                // An asset without contracts gets null rather than an empty array.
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
                                resourceDetails.put("module", product_type);
                                resourceDetails.put("barcode", barcode);
                                resourceDetails.put("purchase_cost", purchase_cost);
                                // RecipientID is set only when the asset has a user.
                                if(recipient_id != null){
                                    resourceDetails.put("RecipientID", recipient_id);
                                }
                                if (!service_tag.isEmpty()) {
                                    resourceDetails.put("service_tag", service_tag);
                                }

                                if (!os_name.isEmpty()) {
                                    resourceDetails.put("operating_system", os_name);
                                }
                                JSONObject udfFieldObj = asset.has("udf_fields") ? asset.getJSONObject("udf_fields") : new JSONObject();
                                Iterator<String> keys = udfFieldObj.keys();
                                while(keys.hasNext()){
                                    String key = keys.next();
                                    // Only UDFs chosen in the notification template are copied,
                                    // keyed by their field name.
                                    if(!udf_fields.contains(key)){
                                        continue;
                                    }
                                    Object value = udfFieldObj.get(key);
                                    StringBuilder field_value = new StringBuilder();
                                    if(value == null){
                                        field_value = new StringBuilder("-");
                                    }else if (value instanceof String) {
                                        field_value = new StringBuilder((String) value);
                                    } else if (value instanceof Boolean) {
                                        field_value = new StringBuilder(((Boolean) value).toString());
                                    } else if (value instanceof JSONArray) {
                                        JSONArray array = (JSONArray) value;
                                        // Multi-value UDFs are joined by name, for example
                                        // [{name:A},{name:B}] gives "A, B".
                                        for (int j = 0; j < array.length(); j++) {
                                            JSONObject obj = array.getJSONObject(j);
                                            if (j != 0) {
                                                field_value.append(", ");
                                            }
                                            field_value.append(obj.getString("name"));

                                        }

                                    } else if (value instanceof JSONObject) {
                                        JSONObject obj = (JSONObject) value;
                                        // display_value is preferred over name when the object has
                                        // both.
                                        String val = obj.has("display_value") ? obj.getString("display_value") : obj.getString("name");
                                        field_value = new StringBuilder(val);
                                    }
                                    // A value of any other type, such as a number, is stored as an
                                    // empty string.
                                    resourceDetails.put(key, field_value.toString());
                                }
                                assetList.add(resourceDetails);
                            }
                        }
                        // A fresh list starts the next batch, so each call carries only its own
                        // ids.
                        resourceIds = new LinkedList<Long>();
                    }
                }
            }
        }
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
                // Only active users are returned, further limited by the MDH user criteria on
                // AaaUser.
                Criteria excludeResignedMembersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0); //No I18N
                searchCri = searchCri.and(excludeResignedMembersCriteria);
                searchCri = searchCri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
                sq.setCriteria(searchCri);
                DataObject useridNamesDO = DataAccessUtil.getInstance().get(sq); //No I18N
                JSONArray users = new JSONArray();
                // One entry is produced per AaaUser row, ordered by first name.
                if (useridNamesDO != null) {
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
        // The result stays empty when no configuration row matches or EMAILIDS is null.
        String resultString = "";
        Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),assetNotificationName, 2); //No I18N
        DataObject emailidsDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri); //No I18N
        if (!emailidsDO.isEmpty() && emailidsDO.containsTable("NotificationContent")) { //No I18N
            Row row = emailidsDO.getFirstRow("NotificationContent"); //No I18N
            if (row.get("EMAILIDS") != null) {
                resultString = (String) row.get("EMAILIDS"); //No I18N
                // A space is added after every comma, so "a@x,b@y" becomes "a@x, b@y". Already
                // spaced input gets two spaces.
                resultString = resultString.replaceAll(",", ", "); //No I18N 
            }
        }
        return resultString;

    }
}
