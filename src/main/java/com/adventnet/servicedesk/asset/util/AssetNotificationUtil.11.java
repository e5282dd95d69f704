package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDO;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationUtil
{
	/**
	 * The bundle is built for the user current when this object is created, and later display
	 * names use that user's language.
	 */
	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	private Logger logger=null;
	
	public void updateUdfFields(String tableName, ArrayList removedColumns) throws Exception
	{
		//for removed columns
		if(removedColumns.size()>0)
		{
			Criteria cr = new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName, 0); 
			cr = cr.and(new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), removedColumns.toArray(), 8)); 
			ResourcesUtil.getInstance().delete(cr);		 
		}
		
		//sync template fields with the current column aliases
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));	        
		query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));        
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));                
		DataObject dobject = DataAccessUtil.getInstance().get(query);		   
		 
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("NotificationTemplateFields"));
		sq.setCriteria(new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName, 0));        
		sq.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		
		if(dobject.containsTable("ColumnAliases"))
		{
			Iterator udfItr = dobject.getRows("ColumnAliases");
			while(udfItr.hasNext())
			{
				Row row = (Row)udfItr.next();
				String columnName = row.getString("COLUMNNAME");
				String field_type = row.getString("FIELD_TYPE");
				// Multi Line fields are dropped from the template fields instead of being renamed.
				if(field_type.equalsIgnoreCase("Multi Line"))
				{
					dob.deleteRows("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName, 0));
				}else{
					// Only existing template rows whose column matches are renamed to the current
					// alias. An alias with no template row adds nothing.
					dob.set("NotificationTemplateFields", "DISPLAYNAME", row.getString("ALIASNAME"), new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName, 0));
				}
			}	 
		}		
		// One update saves both the deletions and the renames made on dob.
		ResourcesUtil.getInstance().update(dob);
	}	
	
	/**
	 * The result has the keys "emailIds", the comma-separated extra addresses, and
	 * "technicianList", with techId and emailId per active technician.
	 */
	public JSONObject getSelectedTechniciansListForNotificationType(String notificationName) throws Exception {
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
		
		String[] columns = {"ESCALATETOID"};
		sq.addJoin(new Join("NotificationContent", "EscalateToN", columns, columns, 1));
		
		String[] sduserUserid = {"USERID"};
		String[] escalatetonUserid = {"USERID"};
		sq.addJoin(new Join("EscalateToN", "SDUser", escalatetonUserid, sduserUserid, 1));
		
		String[] aaauserUserid = {"USER_ID"};
		sq.addJoin(new Join("SDUser", "AaaUser", sduserUserid, aaauserUserid, 1));
		
		String[] aaausercontactinfoUserid = {"USER_ID"};
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", aaauserUserid, aaausercontactinfoUserid, 1));
		
		String[] contactinfo_id = {"CONTACTINFO_ID"};
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", contactinfo_id, contactinfo_id, 1));
		
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
		sq.setCriteria(criteria);
		
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        
        DataObject technicianContactInfoDO = DataAccessUtil.getInstance().get(sq);
		//Only "Active" technicians should be included
        Criteria activeUsersCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        // The active-status filter and the MDH user criteria are applied in memory to the fetched
        // data, not in the query.
        activeUsersCriteria = activeUsersCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser")); 
        JSONArray technicianList = new JSONArray();
		//As first filter criteria is on SDUser, we have to run the loop 
		if(technicianContactInfoDO.containsTable("SDUser"))
		{
			Iterator activeSdUserRows = technicianContactInfoDO.getRows("SDUser", activeUsersCriteria);
			while(activeSdUserRows.hasNext())
			{
				Row activeSdUserRow = (Row)activeSdUserRows.next();
				Long userId = (Long)activeSdUserRow.get("USERID");
				// A technician is listed only if the chain SDUser, AaaUserContactInfo,
				// AaaContactInfo resolves to an email that is non-blank after trimming. Anyone
				// else is skipped silently.
				if(userId != null && technicianContactInfoDO.containsTable("AaaUserContactInfo"))
				{  
					Criteria aaaUserContactInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0);
					Row aaaUserContactInfoRow = technicianContactInfoDO.getRow("AaaUserContactInfo", aaaUserContactInfoCriteria);
					if(aaaUserContactInfoRow != null)
					{
						Long aaaUserContactInfoID = (Long)aaaUserContactInfoRow.get("CONTACTINFO_ID");
						if(aaaUserContactInfoID != null && technicianContactInfoDO.containsTable("AaaContactInfo"))
						{
							Criteria aaaContactInfoCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), aaaUserContactInfoID, 0);
							Row aaaContactInfoRow = technicianContactInfoDO.getRow("AaaContactInfo", aaaContactInfoCriteria);
							if(aaaContactInfoRow != null)
							{
								String emailID = (String)aaaContactInfoRow.get("EMAILID");
								if(emailID != null)
								{
									emailID = emailID.trim();
									if(!emailID.isEmpty())
									{
										JSONObject technician = new JSONObject();
										technician.put("techId", userId);
										technician.put("emailId", emailID);
										technicianList.put(technician);
									}
								}								
							}							
						}					
					}
				}
			}
		}
		
		StringBuilder emailIds = new StringBuilder();
		if(technicianContactInfoDO.containsTable("NotificationContent"))
		{	
			// Only the first NotificationContent row supplies the extra email ids.
			Row row = technicianContactInfoDO.getFirstRow("NotificationContent");
			if(row.get("EMAILIDS") != null)
			{
				emailIds.append((String)row.get("EMAILIDS"));
			}
		}	
		
		if(emailIds.length()>0 && emailIds.toString().endsWith(","))
		{
			emailIds = new StringBuilder(emailIds.substring(0, emailIds.length()-1));
		}	
		
		JSONObject emailIdsJson = new JSONObject();
		emailIdsJson.put("emailIds", emailIds.toString());
		emailIdsJson.put("technicianList", technicianList);
		
		return emailIdsJson;
	}
	
	/**
	 * This returns null when no resource row was appended, so the heading alone never counts as
	 * data. Technicians with "Restrict site access" only see resources in their own sites.
	 */
	private String getAssetDataForTechnician(HashMap<Long,String> resRows, Long techId, String assetData, String headingRow) throws Exception
	{
		 StringBuilder populateData = new StringBuilder(headingRow);
		 boolean populateDataAction = false;
		 if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techId)) 
		 {
			 HashSet<Long> allowedResIds = getAllowedResourcesForTechnician(resRows.keySet().toArray(), techId);
			 for(Map.Entry<Long,String> data:resRows.entrySet())
			 {
				 Long resId = data.getKey();
				 if(allowedResIds.contains(resId))
				 {
					 populateData.append(data.getValue());
					 populateDataAction = true;
				 }
			 }
			 assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData.toString(), "table");
		 }
		 else
		 {
			 for(String resRow:resRows.values())
			 {
				 populateData.append(resRow);
				 populateDataAction = true;
			 }
			 assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData.toString(), "table");
		 }
		 
		if(populateDataAction)
		{
			return assetData;
		}
	 
		 return null;
	}
	
	/**
	 * A resource is returned only if its id is in resourceIds and its SITEID is one of the
	 * technician's associated sites.
	 */
	public HashSet<Long> getAllowedResourcesForTechnician(Object[] resourceIds, Long techId) throws Exception
	{
		HashSet<Long> allowedResIds = new HashSet<>();
		ArrayList<Long> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedSites(techId);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds, 8);
		cri = cri.and(new Criteria(Column.getColumn("Resources", "SITEID"), technicianSites.toArray(), 8));
		sq.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		if(dob.containsTable("Resources"))
		{
			Iterator itr = dob.getRows("Resources");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				allowedResIds.add(row.getLong("RESOURCEID"));
			}
		}
		
		return allowedResIds;
	}
	
	public HashSet<Long> getAllowedUsersForTechnician(Object[] userIds, Long techId) throws Exception
	{
		HashSet<Long> allowedUserIds = new HashSet<>();
		ArrayList<Long> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedSites(techId);
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", techId)) {
			 // A technician with the "Resources not in any site" role gets null added to the site
			 // list, so the site check below also admits users whose department has no site.
			 technicianSites.add(null);
		 }
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 1));
		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		Criteria cri = new Criteria(Column.getColumn("SDUser", "USERID"), userIds, 8);
		cri = cri.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), technicianSites.toArray(), 8));
		sq.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		if(dob.containsTable("SDUser"))
		{
			Iterator itr = dob.getRows("SDUser");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				allowedUserIds.add(row.getLong("USERID"));
			}
		}
		
		return allowedUserIds;
	}
	
	public String constructTRForAssetData(JSONArray assetArray, DataObject dObj) throws Exception
	{
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span>" + 
				"<br></td>";
		ArrayList<String> fields = new ArrayList<>();
		ArrayList<String> fields_required = new ArrayList<>();
		
		StringBuilder populateData = new StringBuilder();
		if(dObj.containsTable("NotificationTemplateFields"))
		{	
			Iterator itr = dObj.getRows("NotificationTemplateFields");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next(); 
				String field = (String)row.get("FIELDNAME");
				String column = (String)row.get("COLUMNNAME");
				String fieldReq = (String)row.get("FIELDNAME");
				String displayName = "";
				// UDF columns are requested as "udf_fields.<field>" and read back as
				// "udf_<field>". For example, FIELDNAME "cost" gives "udf_fields.cost" and
				// "udf_cost". UDF display names are used as stored, while other display names are
				// looked up in the resource bundle.
				if(column.startsWith("UDF_"))
				{
					displayName = (String)row.get("DISPLAYNAME");
					fieldReq = "udf_fields."+field;
					field = "udf_"+field;
				}else{
					displayName = bnd.getString((String)row.get("DISPLAYNAME"));
				}	
				fields.add(field);
				fields_required.add(fieldReq);
				populateData.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name")); 
			}
			// All header cells go into one <tr>. With no template fields, the header stays empty.
			populateData = new StringBuilder("<tr>"+populateData+"</tr>");
		}		
		
		JSONObject input_data = new JSONObject();
		JSONObject search_criteria = new JSONObject();
		search_criteria.put("field", "id");
		search_criteria.put("condition", "in");
		
		DataObject productTypeDO = ComponentTypeDO.getInstance().getDataObjectWithAllRecords();
		HashMap<Long,ArrayList<Long>> productTypeToResourceMap = new HashMap<>();
		HashMap<Long,String> resourceToEndTimeMap = new HashMap<>(); 
		String populateLoanData = populateData.toString();
		for (int asset = 0; asset < assetArray.length(); asset++) {
			JSONObject resourceDetails = assetArray.optJSONObject(asset);
			String end_time = resourceDetails.optJSONObject("end_time").optString("display_value");
			Long entityId = resourceDetails.optJSONObject("asset").optJSONObject("module").optLong("id"); 
			Long assetId = resourceDetails.optJSONObject("asset").optLong("id");
			// Assets are grouped by module id so the list API is called once per module rather
			// than once per asset.
			productTypeToResourceMap.put(entityId, productTypeToResourceMap.getOrDefault(entityId,new ArrayList<>()));
			productTypeToResourceMap.get(entityId).add(assetId);
			// End times are keyed by asset id. If the same id appears twice in assetArray, the
			// later end time wins.
			resourceToEndTimeMap.put(assetId, end_time);	
		}
		
		for(Map.Entry<Long, ArrayList<Long>> resource :productTypeToResourceMap.entrySet())
		{
			Long entityId = resource.getKey();
			ArrayList<Long> resourceIds = resource.getValue();
			
			// The module id must match an ENTITY_ID row in the full EntityDefinition data. Its API
			// names pick the list endpoint and the plural key of the result.
			Row productType = productTypeDO.getRow("EntityDefinition",new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityId, 0)); 
			String entityName = productType.getString("API_NAME");
			String entityPluralName = productType.getString("API_PLURAL_NAME");
			
			// search_criteria, list_info and input_data are reused on every pass. The values and
			// list_info are overwritten each time, so each call carries only this module's asset
			// ids.
			search_criteria.put("values", resourceIds.toArray());
			JSONObject list_info = new JSONObject();
			// Each module's call requests at most 100 rows, sorted by name.
			list_info.put("row_count", 100);
			list_info.put("sort_field", "name");
			list_info.put("sort_order", "asc");
			list_info.put("fields_required", fields_required);
			list_info.put("search_criteria", search_criteria);
			input_data.put("list_info", list_info);			
			APIResult result = SDPAPIUtil.invokeListAPICall(entityName, 
					input_data, 
					null, 
					null, 
					null, 
					MDHUsers.getInstance().getSystemUser(), 
					Boolean.valueOf(true), 
					Boolean.valueOf(true), 
					null, 
					null, 
					null, 
					Boolean.valueOf(true)
					  ).result;
			JSONArray list = result.getResultJSON(EntityOperation.GET).getJSONArray(entityPluralName);
			for(int i=0;i<list.length();i++)
			{
				JSONObject assetJSON = list.getJSONObject(i);
				Long assetId = assetJSON.getLong("id");
				// The end time comes from the input array, not the API result, and is put onto
				// each returned asset before its row is built.
				String end_time = resourceToEndTimeMap.get(assetId); 
				assetJSON.put("end_time", end_time);
				// populateLoanData starts as the header row, and each call's result is passed into
				// the next call.
				populateLoanData = populateData(fields, populateLoanData, assetJSON, null, null);
			}
		}
		
		return populateLoanData;
	}
	
	/**
	 * All exceptions are caught and logged, so a failed notification never reaches the caller.
	 * Mail is sent only when outgoing mail is configured.
	 */
	public void notifySccmScheduleFailure(String sccmName)
	{
		try
		{
			String toAddress=fetchEmailIdsToNotify("Notify_Sccm_Failure");
			String mailSubject="SCCM Scan failed for the SCCM configuration: "+sccmName;
			String mailDescription="SCCM Scan failed as the connection to the SCCM could not be established.";
			if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured())
			{
				logger.log(Level.INFO,"Sending: SCCM failure notification");
				NotificationFactory.getInstance().sendMailNotification(toAddress,mailSubject,mailDescription);
			}
			else
			{
				logger.log(Level.SEVERE,"Note: Outgoing mail server settings is not configured, so not sending the mail");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Note: Exception occurred while attempting to send the mail");
		}
	}


	/**
	 * descMsg is sent as the mail body unchanged. Failures are logged and not rethrown, as in the
	 * SCCM variant.
	 */
	public void notifySolarwindsScheduleFailure(String descMsg)
	{
		try
		{
			String toAddress=fetchEmailIdsToNotify("Notify_Solarwinds_Failure");
			String mailSubject="Solarwinds Scan failed";
			if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured())
			{
				logger.log(Level.INFO,"Sending: Solarwinds failure notification");
				NotificationFactory.getInstance().sendMailNotification(toAddress,mailSubject,descMsg);
			}
			else
			{
				logger.log(Level.SEVERE,"Note: Outgoing mail server settings is not configured, so not sending the mail");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Note: Exception occurred while attempting to send the mail");
		}
	}
}
