package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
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
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationUtil {
	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

	private Logger logger = null;

    /**
     * Builds the acknowledgement-received mail for the given assets and queues one notification
     * per recipient. Nothing is sent unless the content for notificationName exists and is
     * enabled. Each recipient gets a table with a header row of the selected template fields and
     * one row per asset they may see.
     */
    public void notifyAcknowledgementReceived(Long[] resourceIds, Long userId, String notificationName) throws Exception {
        StringBuilder populateData;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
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
        // Only fields marked as selected become table columns.
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), Boolean.valueOf(true), 0));
        sql.setCriteria(cri);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        ArrayList<String> fields = new ArrayList<String>();
        String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" aria-label=\"AcknowledgementReceivedNotification\"><tbody>$table</tbody></table>";
        String table = "<td class=\"tl block-highlighted\"><span class=\"sb\">$field_name</span><br></td>";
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
                        // Custom field columns keep their stored display name and get a "udf_"
                        // field prefix. Other display names are resource-bundle keys and are
                        // localized.
                        if (column.startsWith("UDF_")) {
                            displayName = row.getString("DISPLAYNAME");
                            field = "udf_" + field;
                        } else {
                            displayName = this.bnd.getString((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        // Display names are HTML-encoded because they go straight into the mail
                        // markup.
                        populateData2.append(StringUtil.getInstance().replaceNotificationVariable(table, IAMEncoder.encodeHTML(displayName), "field_name"));
                    }
                    // All header cells are wrapped in a single row. templateData keeps this row as
                    // the starting point for every recipient.
                    populateData2 = new StringBuilder("<tr>" + populateData2 + "</tr>");
                }
                templateData = populateData2;
                JSONObject assetsJSON = null;
                JSONObject userJSON = null;
                JSONObject techList = getInstance().getSelectedTechniciansListForNotificationType(notificationName);
                JSONArray acknowledgementReceivedTechListJA = techList.optJSONArray("technicianList");
                // A missing technicianList is treated as empty, so the owner-only path below still
                // runs.
                if (acknowledgementReceivedTechListJA == null) {
					acknowledgementReceivedTechListJA = new JSONArray();
				}
                int techListSize = acknowledgementReceivedTechListJA.length();
                boolean tempTechList = false;
                if (acknowledgementReceivedTechListJA.length() >= 0) {
					boolean userAddedInTechList = false;
					// With no technicians configured, a first pass collects the acknowledgement owner into the list
					if (techListSize == 0) {
						techListSize = 1;
						tempTechList = true;
					}
					// techListSize can grow inside the loop. When the first asset with an owned_by
					// is seen, that owner is appended to the list, so the owner gets one extra
					// pass after the configured technicians.
					for (int i = 0; i < techListSize; i++) {
						// With no technicians configured, the collecting pass ends with
						// techListSize 2 (1 plus the increment further down). i is then reset to 0
						// so the appended owner is processed as a normal entry. If no owner was
						// found, index 0 is out of range and every remaining pass is skipped.
						if (techListSize == 2 && tempTechList) {
							i = 0;
							tempTechList = false;
						}
						// Start each recipient from the header row only. The rows are rebuilt into
						// a new builder further down, so templateData itself is never appended to.
						populateData = templateData;
						// Restore the $table placeholder, since the previous recipient's pass
						// replaced it.
						assetDetails = templateAssetDetails;
						boolean isAssetOwner = false;
						if (!tempTechList) {
							if (i >= acknowledgementReceivedTechListJA.length()) {
								continue;
							}
							JSONObject acknowledgementReceivedTechListJO = acknowledgementReceivedTechListJA.getJSONObject(i);
							// Entries without techId, such as the owned_by object appended below,
							// count as the asset owner and receive every asset.
							isAssetOwner = !acknowledgementReceivedTechListJO.has("techId");
							// A non-zero techId takes precedence; otherwise the entry's own id is
							// used.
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
						// A recipient needs an email_id. The collecting pass has no recipient yet
						// and is let through so it can gather the owner.
						if (userJSON != null && userJSON.has("email_id") && userJSON.optString("email_id") != null || tempTechList) {
							Long[] allowedResourcesForTech = new Long[0];
							if (!isAssetOwner && !tempTechList) {
								// Technicians only see their allowed assets. If that set is empty,
								// users with the "Restrict site access" role are skipped and all
								// others get the full list.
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
									// Any failure in this chain leaves assetAcknowledgementJO
									// null. The asset is still rendered from whatever assetsJSON
									// holds.
									Long assetAcknowledgementId = assetsJSON.optJSONObject("acknowledgement").optLong("id");
									assetAcknowledgementJO = SDPAPIUtil.getJSONObjectForEntity("asset_acknowledgement", assetAcknowledgementId, EntityOperation.GET, null, null, false, null);
								} catch (Exception e2) {
									this.logger.log(Level.SEVERE, "Exception while trying to get asset data for {0} notification {1}", new Object[]{notificationName, e2.getMessage()});
								}
								if (assetAcknowledgementJO != null && assetAcknowledgementJO.has("status")) {
									// The acknowledgement's status is re-keyed as
									// acknowledgement_status before it is passed to populateData.
									Object statusValue = assetAcknowledgementJO.remove("status");
									assetAcknowledgementJO.put("acknowledgement_status", statusValue);
								}
								// Only the first owner found across all passes is added, which
								// keeps the list from growing on every asset.
								if (assetAcknowledgementJO != null && assetAcknowledgementJO.has("owned_by") && !userAddedInTechList) {
									userAddedInTechList = true;
									acknowledgementReceivedTechListJA.put(assetAcknowledgementJO.optJSONObject("owned_by"));
									techListSize = acknowledgementReceivedTechListJA.length();
								}
								// assetOwnerObj is overwritten for each asset, so User, Department
								// and the owner lookup below reflect the last asset's user.
								if (userJSON != null && userJSON.has("name")) {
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
								// Each call receives the rows built so far and returns them with
								// this asset's row added.
								populateData = new StringBuilder(populateData(fields, populateData.toString(), assetsJSON, assetOwnerObj, assetAcknowledgementJO));
							}
							if (tempTechList) {
								// In the collecting pass nothing is sent. The increment gives the
								// loop its second pass (see the check at the top of the loop).
								techListSize++;
							} else {
								// The accumulated header and asset rows fill the table's $table
								// placeholder.
								assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails, populateData.toString(), "table");
								String mesgToUser2 = (String) assetNotificationRow.get("CONTENT");
								String subToUser2 = (String) assetNotificationRow.get("SUBJECT");
								try {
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
									// The owner's first, middle and last names need a separate
									// user lookup. Each defaults to "-" when there is no owner id
									// or the lookup fails.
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
										// ASSETID lists only the assets this recipient was allowed
										// to see, not every asset passed in.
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
										// Sending is handed to the task engine as an
										// AssetNotification task. A failure here is only logged,
										// and the loop continues with the next recipient.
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

}
