package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationUtil
{

    private Logger logger = null;

    /**
     * Sends one "ExtendLoanNotification" message per loan, listing every asset in that loan. Null
     * entries and entries whose loaned_to email is empty are skipped. Each entry needs an
     * asset_loan object with a loaned_to object.
     */
    public void notifyAssetLoanExtendInfo(JSONArray resources) throws Exception
	{
    // Loads the notification content with its template fields, only the selected ones, in
    // ascending ORDER_BY order. The same result is handed to constructTRForAssetData to build the
    // asset rows.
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
		// If no content row matched, nothing is sent.
		if (dob.containsTable("NotificationContent"))
		{
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            // The flag is unboxed by the check below, so ISENABLED must not be null.
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if (isEnabled)
			{
                // Keyed by loan id, with the value being the array of resource objects on that
                // loan.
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
                                // optJSONArray returns the stored array itself, so appending to it
                                // and putting it back keeps earlier assets.
                                if(notifications.has(loanId)) {
                                    assets = notifications.optJSONArray(loanId);
                                }
                                assets.put(resLoanJSON);
                                notifications.put(loanId, assets);
                            }
                        }
                    }
                }    
                // org.json keeps keys in a hash map, so loans are notified in no guaranteed order.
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
                    // The content and subject are read fresh for each loan, so placeholders filled
                    // for one loan never carry into the next.
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    JSONArray assets = (JSONArray) notifications.optJSONArray(loanId); 
                    if (!assets.isEmpty()){
                        // Each pass overwrites user, address, times and custom id, so the last
                        // asset of the loan supplies them. The end time comes from the resource
                        // and the start time from the loan. getJSONObject throws if start_time is
                        // missing, which ends the whole call.
                        for (int i = 0; i < assets.length(); i++) {
                            JSONObject resLoanJSON = assets.optJSONObject(i);
                            assetIds.put(resLoanJSON.optLong("id"));
                            JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");                               
                            // The name is HTML-encoded because it is placed into an HTML message.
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
                        // "-" stands in when the user lookup fails or returns null, so the name
                        // placeholders are always filled.
                        String firstName = "-";
                        String lastName = "-";
                        String middleName = "-";
                        JSONObject userJSON = null;
                        // A failed lookup is logged and the message is still sent, with the
                        // defaults.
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
                        // A failure to queue is logged and does not stop the remaining loans.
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
                            // Delivery happens in the AssetNotificationTemplate task run
                            // asynchronously, not in this method.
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
     * Groups by the loaned-to display name rather than by loan, so one person with several loans
     * gets a single message listing every loan. Entries with equal names share one message.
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
                // Keyed by display name. Each value holds "assets" (resource objects) and "loans"
                // (custom loan ids).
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
                            // optLong yields 0 when the key is absent.
                            Long loanId = loanJSON.optLong("id");
                            Long customLoanId = loanJSON.optLong("custom_id");  
                            if (!emailId.isEmpty() && user != null)
                            {
                                JSONArray assets = new JSONArray();
                                JSONArray loans = new JSONArray();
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
                                // Keeps each custom loan id once per user while every asset is
                                // still listed. For example, three assets on loans 5, 5 and 7 give
                                // loans [5, 7] and three assets.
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
                                // Rebuilds the user entry around the same arrays, so earlier
                                // assets and loans are kept.
                                notifications.put(user,new JSONObject().put("assets",assets).put("loans",loans));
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
                    // As in the loop above, the last asset's name, address and times win. userName
                    // is reassigned to the HTML-encoded name, while the map key has already been
                    // read. Here both start and end come from the resource.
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

                    // Built from every asset this user holds across all their loans.
                    String populateData = constructTRForAssetData(assets, dob);
                    // Fill a fresh copy of the table template for each user
                    String loanedAssetsTable = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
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
     * Returns true when at least one NotificationContent row matches both the type criterion and
     * the FREQUENCY criterion, and false on an empty result.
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
     * Appends one table row to template, with one cell per field in list order. A value is looked
     * up in the first source that has it: udf_fields for "udf_" names, then data, then userData,
     * then assetAckData. A missing, null or empty value shows as "-". Every value is HTML-encoded
     * before it is inserted.
     */
    public String populateData(ArrayList<String> fields, String template,JSONObject data,JSONObject userData,JSONObject assetAckData) throws Exception{
        // Sub-key to read when a field's value is an object; any other field falls back to "name".
        // For example, department {"name":"IT"} gives "IT", and acquisition_date gives its
        // display_value.
        HashMap<String,String> field_map = new HashMap<>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");
        field_map.put("loan_end", "display_value");
        field_map.put("module", "display_name");
        field_map.put("acknowledged_on", "display_value");
        field_map.put("department", "name");

        // Opens a new row after whatever markup the caller passed in.
        template+= "<tr>";
        String value = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        
        try{
            StringBuilder templateBuilder = new StringBuilder(template);
            
            for(String field : fields){
                Object value1="-";
                if(field.startsWith("udf_")){
                    // UDF fields
                    if(data.has("udf_fields") && !data.isNull("udf_fields")){
                        JSONObject udf_fields = data.optJSONObject("udf_fields");
                        // Strips the four-character "udf_" prefix, so "udf_x" is looked up as "x".
                        field=field.substring(4);
                        if(udf_fields.has(field)){
                            Object val = udf_fields.get(field);
                            StringBuilder field_value = new StringBuilder();
                            
                            if(val == null){
                                field_value = new StringBuilder("-");
                            } else if(val instanceof String){
                                field_value = new StringBuilder((String)val);
                            } else if(val instanceof Boolean){
                                field_value = new StringBuilder(((Boolean) val).toString());
                            } else if(val instanceof JSONArray){
                                JSONArray array = (JSONArray) val; 
                                
                                // Each element must be an object with a name.
                                // [{"name":"A"},{"name":"B"}] gives "A, B". Any other element
                                // throws, and the whole row is then emptied.
                                for(int j=0;j<array.length();j++){
                                    JSONObject obj = array.getJSONObject(j);
                                    if(j!=0){
                                        field_value.append(", ");
                                    }
                                    field_value.append(obj.getString("name"));
                                }
                            } else if(val instanceof JSONObject){
                                JSONObject obj = (JSONObject) val;
                                // display_value is preferred. If neither key exists, getString
                                // throws.
                                String displayValue = obj.has("display_value") ? obj.getString("display_value"):obj.getString("name");
                                
                                field_value = new StringBuilder(displayValue);
                            }
                            // Values of other types, such as numbers, match no branch and leave
                            // the builder empty. The cell then shows blank rather than "-",
                            // because the check below only catches null or an empty String.
                            value1 = field_value;
                        }
                    }
                }else if(data.has(field) && !data.isNull(field)){
                    if(data.get(field) instanceof JSONObject){
                        JSONObject object_data = data.getJSONObject(field);
                        // get throws if the mapped sub-key is absent, which empties the row.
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
                    // Supplies display_id from the nested acknowledgement_id object when the
                    // acknowledgement data has no top-level display_id.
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
                            // A status object is read by its name, the same sub-key as the
                            // default.
                            field_map.put("status", "name");
                            value1 = object_data.get(field_map.getOrDefault(field, "name"));
                        } else {
                            value1 = assetAckData.get(field);
                        }
                    }else if("display_id".equals(field)){
                        value1 = displayId;
                    }

                }
                if(value1 == null || value1.equals("")){
                    value1="-";
                }
                // Each cell is a copy of the cell markup with $field_name replaced by the encoded
                // value.
                templateBuilder.append(StringUtil.getInstance().replaceNotificationVariable(value,IAMEncoder.encodeHTML(value1.toString()),"field_name"));

            }
            // The partial cells reach the result only when every field succeeds. Any exception in
            // the loop discards the builder, so the caller gets an empty row "<tr></tr>".
            template=templateBuilder.toString();
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception  populateData:", e);
        }
        // The closing tag is appended even after a failure, so the row markup stays balanced.
        template += "</tr>";
        return template;
    }
}
