package com.adventnet.servicedesk.asset.util;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationUtil {
	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	private Logger logger = null;
	/**
	 * Sends one reminder mail per user listing the given assets. The user's email must be present,
	 * or nothing is built or queued.
	 */
	public void notifyPendingAcknowledgementReminder(Long[] resourceIds, Long userId, DataObject dob) throws Exception {
		ArrayList<String> fields = new ArrayList<>();
		String assetDetails = "<table style=\" " +
				"border-collapse:collapse; " +
				"\" width=\"70%\" border=\"1\" cellpadding=\"10\" " +
				"cellspacing=\"0\" aria-label=\"PendingAcknowledgementReminder\"><tbody>$table</tbody></table>";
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
				// UDF columns use the stored display name as is and get a "udf_" field prefix.
				// Other display names are resource bundle keys.
				if (column.startsWith("UDF_")) {
					displayName = row.getString("DISPLAYNAME");
					field = "udf_"+field;
				}
				else {
					displayName = bnd.getString((String)row.get("DISPLAYNAME"));
				}
				fields.add(field);
				// Display names are HTML-encoded before they replace $field_name in the header
				// cell.
				populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, IAMEncoder.encodeHTML(displayName), "field_name"));
			}
			// All header cells share one row. Without template fields, both the header and the
			// field list stay empty.
			populateData = new StringBuilder("<tr>" + populateData + "</tr>");
		}
		JSONObject assetsJSON = null;
		JSONObject userJSON = null;
		try{
			// If this lookup fails, userJSON stays null and the method ends without sending
			// anything.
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
		if(userJSON != null && userJSON.has("email_id") && userJSON.optString("email_id") != null){
			// Each pass hands the markup built so far to populateData and keeps its result as the
			// new accumulation.
			for(long id : resourceIds){
				JSONObject assetAcknowledgementJO = null;
				try{
					Long entityId = AssetDOUtil.getInstance().getEntityID(id);
					String entityName = ProductTypeEntityUtil.getInstance().getApiName(entityId);
					assetsJSON = SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, false, null);
					// An asset without an "acknowledgement" object throws here. The catch logs it,
					// and the acknowledgement stays null for that asset.
					Long assetAcknowledgementId = assetsJSON.optJSONObject("acknowledgement").optLong("id");
					assetAcknowledgementJO = SDPAPIUtil.getJSONObjectForEntity("asset_acknowledgement", assetAcknowledgementId, EntityOperation.GET, null, null, false, null);
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while trying to get asset data for pending reminder notification", e);
				}
				// The acknowledgement status is handed on under "acknowledgement_status" rather
				// than "status".
				if(assetAcknowledgementJO != null && assetAcknowledgementJO.has("status")){
					Object statusValue=assetAcknowledgementJO.remove("status");
					assetAcknowledgementJO.put("acknowledgement_status",statusValue);
				}
				// Only the first pass finds "name". Later passes already have "userName", which is
				// read again below.
				if(userJSON.has("name")){
					Object nameValue=userJSON.remove("name");
					userJSON.put("userName",nameValue);
				}
				populateData = new StringBuilder(populateData(fields, populateData.toString(), assetsJSON, userJSON,assetAcknowledgementJO));
			}
			// Fills the $table placeholder of the outer table.
			assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails, populateData.toString(), "table");

			String mesgToUser = (String) assetNotificationRow.get("CONTENT");
			String subToUser =  (String) assetNotificationRow.get("SUBJECT");

			try{
				String user_mail = userJSON.optString("email_id");
				String user = IAMEncoder.encodeHTML(userJSON.optString("userName"));
				String dept = userJSON.optJSONObject("department") != null ? IAMEncoder.encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";
				// The message and the subject get the same substitutions, so either template may
				// use any of these variables.
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails, "Acknowledgment Assets");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");
				String assetBaseURL = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
				assetBaseURL =assetBaseURL+"/ui/myassets?mode=get&view=pending_acknowledgements" ;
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
					// Lists every requested id, including assets whose data could not be loaded
					// above.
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
					// The task class is looked up by name. Any failure to queue the task is only
					// logged, not rethrown.
					resUtil.getTaskEngine().forceExecuteTask(resUtil.getTaskClassName("AssetAcknowledgmentNotificationTemplate"), 10L, null, null, -1, notificationObject,"AssetNotification");
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while trying to send AcknowledgementPendingReminder notification for the asset ", e);
				}
			} catch (Exception fe) {
				logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify AcknowledgementPendingReminder notification {0}", new Object[]{fe.getMessage()});
			}
		}
	}

}
