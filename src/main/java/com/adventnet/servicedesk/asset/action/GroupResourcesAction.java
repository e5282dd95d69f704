/*
 * Serves the pages that create resource groups, rename them, add or remove the assets of a static
 * group, and save the rule of a dynamic group. execute checks permissions, then tests the mode
 * parameter and form flags in a fixed order, runs the first branch that matches and forwards to a
 * named view; a request that no branch returns from ends on the create page. A dynamic rule
 * travels as up to twenty form rows: getGroupSelectQuery folds them into one Criteria through
 * getRuleCriteria, and setGroupResourcesFormValues turns a stored Criteria back into rows through
 * getCriteriaContents and setRowValues. Branches given an existing group id call
 * isGroupAllowedForUser first.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.GroupResourcesForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request handler for the group pages. Its fields hold only the logger and helper singletons;
 * execute keeps no per-call state in fields, so the request, the form and the database carry
 * everything between steps.
 */
public class GroupResourcesAction    
{
	private Logger logger = Logger.getLogger(GroupResourcesAction.class.getName());                 
	/**
	 * Used only inside the dynamic-group catch blocks, where handleException turns a
	 * DataAccessException error code into a user message using the table of code-to-text entries
	 * built there.
	 */
	private ServiceDeskUtil sdUtil =  null;
	/**
	 * Supplies makeString, makeSeparatedString and makeVector, which build and split the
	 * kind-prefixed, comma-separated row values exchanged with the dynamic group form.
	 */
	private StringUtil strUtil = new StringUtil();
	private AssetUtil assetUtil=null;
	
	/**
	 * Fetches the helper singletons once; a failure in either getInstance call propagates, so the
	 * action is not created at all.
	 */
	public GroupResourcesAction()throws Exception 
	{
    		assetUtil=AssetUtil.getInstance();    
		sdUtil =  ServiceDeskUtil.getInstance();
	}                                                                                    
	/**
	 * Branch order matters: the first matching mode and form flag wins, so a form carrying several
	 * flags is handled by the earliest branch below. The type/state-change and search branches
	 * need no mode value, so any request setting those flags reaches them unless an earlier branch
	 * already returned. Both saveDynamicGroup branches can fall through after an error and then
	 * end at viewCreateGroup.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,                 
			HttpServletRequest request, HttpServletResponse response) throws Exception 
	{                                         
		
        // Either permission is enough; only a user lacking both is sent to AuthError, before the
        // form is even read.
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")
        		&& !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS")) {
			return mapping.findForward("AuthError");
        }
		
		// The mapping must bind a GroupResourcesForm to this action, otherwise the cast throws
		// before any branch runs.
		GroupResourcesForm mrf = (GroupResourcesForm)form;                                   
		CVTableModelImpl model = null;  

		String createGroup=mrf.getCreateGroup();
		String mode=request.getParameter("mode");  
		// Create flow: needs mode add and the createGroup flag. A group that already has this name
		// is reused rather than duplicated, and the user then goes on to the asset picker or the
		// rule editor.
		if("add".equals(mode)&&createGroup!=null)
		{
			String groupName=mrf.getGroupName();                                         
			if(groupName!=null)                                                          
			{                                                                            
				mrf.setGroupName(groupName);                                             
			}	

			String groupDesc=mrf.getGroupDescription();                                  
			if(groupDesc!=null)                                                          
			{                                                                            
				mrf.setGroupDescription(groupDesc);  
			}
			else{
				// Only the form shows a dash for a missing description; the local groupDesc stays
				// null, so addNewGroup stores no GROUPDESCRIPTION and puts its own dash on the
				// request.
				mrf.setGroupDescription("-");
			}
		
			String groupType=mrf.getGroupType();                                  
			if(groupType!=null)                                                          
			{                                                                            
				mrf.setGroupType(groupType);  
			}
		
			// Exact-name lookup; when a group exists, its id, name, description, type label and,
			// for a dynamic group, its stored rule rows are put on the request and form, and
			// addNewGroup is skipped.
			Long groupId=fetchGroupIdIfPresent(groupName,request,mrf);

			if(groupId==null)
			{
				// Reached only when no group has this name; returns the generated GROUPID, or null
				// when the add result holds no ResourceGroup row.
				groupId=addNewGroup(groupName,groupDesc,groupType,request); 
			}
				
			// The id goes on both the form and the request so the next page can post it back to
			// the branches that check access by id.
			mrf.setGroupId(groupId.toString());	
			request.setAttribute("groupId",groupId.toString());

			// Picker defaults: type 1 is the first entry built by setResourceTypes, and the state
			// is whatever id getAssetStateId returns for In Use. Both are mirrored on the form and
			// the request, as the delete branch does too.
			Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
			request.setAttribute("resourceType","1");
			request.setAttribute("resourceState",inUseStateId.toString());
			mrf.setResourceType("1");
			mrf.setResourceState(inUseStateId.toString());
			// These fill resourceTypeList and resourceStateList on the request; every forward to a
			// picker page in execute is preceded by both calls.
			setResourceTypes(request);
			setResourceStates(request);

			// The forward follows the submitted type, not the stored one, so when an existing
			// group was found by name the page chosen still depends on what the user picked.
			if(groupType.equals("DynamicGroup"))
			{
				return mapping.findForward("dynamicGroup");
			}
			else
			{                                                                                           
				return mapping.findForward("pickResources");
			}
		}

		String isEdit=request.getParameter("isEdit");
		// Edit entry point: needs mode showeditpage and isEdit exactly true. The id comes from the
		// query string and is parsed before the access check, so a missing or non-numeric id
		// throws NumberFormatException rather than reaching AuthError.
		if("showeditpage".equals(mode)&&isEdit != null&&isEdit.equals("true"))
		{
			String groupId= request.getParameter("groupId");
			mrf.setGroupId(groupId);	
			if(!this.isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			request.setAttribute("groupId",groupId);
			request.setAttribute("isEdit","true");
			// isStaticGroup also answers false when no group has this id, so an unknown id goes
			// down the dynamic path, where setGroupResourcesFormValues records a failure message.
			boolean isStaticGroup=isStaticGroup(groupId);
			if(isStaticGroup)
			{
				Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
				request.setAttribute("resourceType","1");
				request.setAttribute("resourceState",inUseStateId.toString());
				mrf.setResourceType("1");
				mrf.setResourceState(inUseStateId.toString());
				setResourceTypes(request);
				setResourceStates(request);
				setGroupDetails(request,groupId);
				return mapping.findForward("pickResources");
			}
			else
			{
				// Rebuilds the form rows from the stored rule so the rule editor opens with the
				// saved conditions.
				setGroupResourcesFormValues(new Long(groupId),mrf,request);
				setGroupDetails(request,groupId);
				return mapping.findForward("dynamicGroup");
			}
		}

		String editGroup=mrf.getEditGroup();
		// Rename flow: needs mode updateGroup and the editGroup flag; only name and description
		// change, the group type and its members are left as they are.
		if("updateGroup".equals(mode)&&editGroup !=null)
		{
			// Here the id comes from the posted form rather than a request parameter, and access
			// is checked before anything is written.
			String groupId=mrf.getGroupId();
			mrf.setGroupId(groupId);	
			if(!this.isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			request.setAttribute("groupId",groupId);  
			request.setAttribute("isEdit","true");		
			String groupName=mrf.getGroupName();
			if(groupName!=null)
			{
				mrf.setGroupName(groupName);
			}
			String groupDesc=mrf.getGroupDescription();
			if(groupDesc!=null)
			{
				mrf.setGroupDescription(groupDesc);
			}
			// editGroupDetails turns its own exceptions into a failure message instead of
			// throwing, so a failed update does not stop this branch from reloading the details
			// and forwarding to pickResources2.
			editGroupDetails(groupName,groupDesc,groupId,request);
			setGroupDetails(request,groupId);
			return mapping.findForward("pickResources2");			
		}

		String handleTypeOrStateChange=mrf.getHandleTypeOrStateChange();
		// Runs whenever the form carries handleTypeOrStateChange true, whatever the mode. The
		// chosen type and state are copied to the request, the search string is dropped so the
		// type and state filter stands alone, and the flag is cleared on the form.
		if(handleTypeOrStateChange!=null&&handleTypeOrStateChange.equals("true"))
		{
			String groupId=mrf.getGroupId();	
			if(!this.isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			String resourceType=mrf.getResourceType();
			String resourceState=mrf.getResourceState();  
			mrf.setGroupId(groupId);
			request.setAttribute("groupId",groupId);
			mrf.setResourceType(resourceType);
			mrf.setResourceState(resourceState);
			request.setAttribute("resourceType",resourceType);
			request.setAttribute("resourceState",resourceState);
			setResourceTypes(request);
			setResourceStates(request);
			setGroupDetails(request,groupId);
			mrf.setSearchString(null);
			mrf.setHandleTypeOrStateChange(null);
			request.setAttribute("action","handleTypeOrStateChange");  
			return mapping.findForward("pickResources1");			
		}
       	
		String addResources=mrf.getAddResources();
		// Add-members flow: needs mode saveOrSearch and the addResources flag. With an empty
		// search string the type and state filters go on the request; otherwise only the search
		// string does, so just one of the two filters is passed on.
		if("saveOrSearch".equals(mode)&&addResources!=null) 
		{
			String groupId=mrf.getGroupId(); 	
			if(!this.isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			String resourceType=mrf.getResourceType();
			String resourceState=mrf.getResourceState();
			String searchString = mrf.getSearchString();
			mrf.setGroupId(groupId); 
			request.setAttribute("groupId",groupId);                           
     		mrf.setResourceType(resourceType);
			mrf.setResourceState(resourceState);
			if(searchString==null||searchString.equals(""))        				{
				request.setAttribute("resourceType",resourceType);
				request.setAttribute("resourceState",resourceState);
			}                                                         	
			else                                                                         
			{                                                                            
				request.setAttribute("searchString",searchString);  
			}
			setResourceTypes(request); 
			setResourceStates(request);	
			// The count is the number of selections the user may act on, including resources
			// already in the group, because addResourcesToGroup skips those without lowering its
			// total.
			int resourcesAdded = addResourcesToGroup(mrf,groupId); 
			request.setAttribute("resourcesAdded",String.valueOf(resourcesAdded));
			setGroupDetails(request,groupId);
			request.setAttribute("action","addResources");
			return mapping.findForward("pickResources1");
		}

		String deleteResources=mrf.getDeleteResources();
		// Remove-members flow: needs mode delete and the deleteResources flag. Unlike the add
		// flow, an empty search string resets type and state to the picker defaults instead of
		// keeping the submitted choices.
		if("delete".equals(mode)&&deleteResources!=null) 
		{
			String groupId=mrf.getGroupId(); 	
			if(!this.isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			String searchString = mrf.getSearchString();
			mrf.setGroupId(groupId); 
			request.setAttribute("groupId",groupId);                           
			if(searchString==null||searchString.equals(""))        				{
				Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
				request.setAttribute("resourceType","1");
				request.setAttribute("resourceState",inUseStateId.toString());
				mrf.setResourceType("1");
				mrf.setResourceState(inUseStateId.toString());
			}                                                         	
			else                                                                         
			{                                                                            
				request.setAttribute("searchString",searchString);  
			}
			setResourceTypes(request); 
			setResourceStates(request);	
			// The reported count is the number of permitted selections, whether or not each one
			// was actually a member.
			int resourcesDeleted = deleteResourcesFromGroup(mrf,groupId);
			request.setAttribute("resourcesDeleted",String.valueOf(resourcesDeleted));
			setGroupDetails(request,groupId);
			request.setAttribute("action","deleteResources"); 
			return mapping.findForward("pickResources1");
		}	

		String search=mrf.getSearch();
		// Plain search: any non-null search flag qualifies, with no mode check, so it runs only
		// when none of the add, delete or type-change branches above returned. It does not change
		// membership.
		if(search != null)
		{                                                              
			String groupId=mrf.getGroupId(); 	
			if(!this.isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			mrf.setGroupId(groupId);                                                                 
			request.setAttribute("groupId",groupId);                           
			String searchString = mrf.getSearchString();                                        	
			request.setAttribute("searchString",searchString); 
			setResourceTypes(request); 
			setResourceStates(request);	
			setGroupDetails(request,groupId);
			request.setAttribute("action","search");                           
			return mapping.findForward("pickResources1");
		} 

		String addDynamicGroup=mrf.getAddDynamicGroup();
		// Add-rule flow: needs mode saveDynamicGroup and the addDynamicGroup flag. When no form
		// row yields a condition, getGroupSelectQuery returns null, nothing is stored, and the
		// success message is still added.
		if("saveDynamicGroup".equals(mode)&&addDynamicGroup!=null)
		{
			String groupId=mrf.getGroupId(); 	
			if(!this.isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			mrf.setGroupId(groupId);
			request.setAttribute("groupId",groupId);
			try
			{
				// The rule is built before any write, so a row value that fails number parsing in
				// getRuleCriteria throws into the generic catch below before anything is stored.
				SelectQueryImpl sqi = getGroupSelectQuery(mrf);
				DataObject groupDO = ResourcesUtil.getInstance().constructDataObject();

				if(sqi!=null){
					DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
					// Stores the built query and reads QUERYID from its row after the add; the
					// DynamicGroup row is then pointed at that id. This add runs before the
					// transaction below is begun, and that transaction wraps only the DynamicGroup
					// write.
					Row row = QueryUtil.addSelectQueryIntoDO(sqi,dataobject);
					ResourcesUtil.getInstance().add(dataobject);
					Long queryID = (Long)row.get("QUERYID");

					SelectQueryImpl sqiRule=createGroupSelectQuery(new Long(groupId));
					DataObject gDO=DataAccessUtil.getInstance().get(sqiRule);

					// The lookup joins ResourceGroup to DynamicGroup, so the DynamicGroup table is
					// present only when a rule row exists. An existing row gets its QUERYID
					// repointed; otherwise a new row links the group to the query.
					if(gDO.containsTable("DynamicGroup"))
					{
						Row dynamicGroupRow=gDO.getFirstRow("DynamicGroup");
						dynamicGroupRow.set("QUERYID",queryID);		
						gDO.updateRow(dynamicGroupRow);
						ResourcesUtil.getInstance().getUserTransaction().begin();
						ResourcesUtil.getInstance().update(gDO);
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}
					else
					{
						Row dynamicGroupRow=new Row("DynamicGroup");
						dynamicGroupRow.set("GROUPID",new Long(groupId));
						dynamicGroupRow.set("QUERYID",queryID);
						groupDO.addRow(dynamicGroupRow);
						ResourcesUtil.getInstance().getUserTransaction().begin();
						ResourcesUtil.getInstance().add(groupDO);
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}
				}									
				ServiceDeskUtil.addSuccessMessage(request,"Dynamic Group addition successful");	 
				setGroupResourcesFormValues(new Long(groupId),mrf,request);
				return mapping.findForward("dynamicGroup1");
			}
			catch(DataAccessException dae)
			{
				// Rolls back, then lets handleException choose a message for the error code from
				// this table. No forward is returned here, so execution continues through the
				// later checks and normally ends at viewCreateGroup.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Dynamic Group.");
				logger.log(Level.SEVERE,new StringBuffer().append(" Excpetion while trying to add new Dynamic Group.").toString() , dae);     
				Hashtable ht = new Hashtable();     
				ht.put("ER_DUP_ENTRY","Dynamic Group with same name already exists.  Please provide different value for Dynamic Group Name.");     
				ht.put("ER_NO_REFERENCED_ROW","One of the value with which the Dynamic Group is added depends on another Object which does not exist.  Hence cannot add this Dynamic Group.");     
				ht.put("ER_BAD_NULL_ERROR","One of the value for the Dynamic Group which is mandatory is set as NULL.  Hence cannot add this Dynamic Group.");     
				ht.put("Default_Message","Database exception while trying to add Dynamic Group.");     
				sdUtil.handleException(dae.getErrorCode(),request, ht);     
			}
			catch(Exception dae)
			{
				// Any other failure also rolls back and adds a generic failure message; as with
				// the catch above, control then falls through instead of returning.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Dynamic Group.");               
				String message="Excpetion while trying to add new Dynamic Group.";
				logger.log(Level.SEVERE,message, dae);
				ServiceDeskUtil.addFailureMessage(request,message,true);	 
			}
		}	

		String editDynamicGroup=mrf.getEditDynamicGroup();
		// Edit-rule flow: same mode as the add flow but keyed on editDynamicGroup. It is tested
		// after the add flow, so a form carrying both flags runs the add flow first and reaches
		// this one only if that did not return.
		if("saveDynamicGroup".equals(mode)&&editDynamicGroup!=null)
		{
			String groupId=mrf.getGroupId(); 	
			if(!this.isGroupAllowedForUser(ServiceDeskUtil.getInstance().getLoggedInUserID(request),Long.parseLong(groupId))){
				return mapping.findForward("AuthError");
			}
			mrf.setGroupId(groupId);
			request.setAttribute("groupId",groupId);
			try
			{
				SelectQueryImpl sqiRule=createGroupSelectQuery(new Long(groupId));
				DataObject groupDO=DataAccessUtil.getInstance().get(sqiRule);

				// ResourceGroup is present only when the group id exists; otherwise a failure
				// message is recorded and control falls through to viewCreateGroup.
				if(groupDO.containsTable("ResourceGroup"))
				{
					// Here the transaction is begun before the new query is stored, so the query
					// add and the DynamicGroup change sit between the same begin and commit.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					
					SelectQueryImpl sqi = getGroupSelectQuery(mrf);

					Long queryID = null;
					if(sqi!=null){
						DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
						Row row = QueryUtil.addSelectQueryIntoDO(sqi,dataobject);
						ResourcesUtil.getInstance().add(dataobject);
						queryID = (Long)row.get("QUERYID");
					}									
					Row dynamicGroupRow=null;

					// Four outcomes: an existing rule row with a new query gets QUERYID updated;
					// an existing row with no conditions is deleted, leaving the group with no
					// rule; no row with a query adds one; no row and no query changes nothing.
					if(groupDO.containsTable("DynamicGroup"))
					{
						dynamicGroupRow=groupDO.getFirstRow("DynamicGroup");
						if(queryID!=null)
						{
							dynamicGroupRow.set("QUERYID",queryID);		
							groupDO.updateRow(dynamicGroupRow);		
						}
						else
						{
							groupDO.deleteRow(dynamicGroupRow);
						}
					}
					else
					{
						if(queryID!=null)
						{
							dynamicGroupRow=new Row("DynamicGroup");
							dynamicGroupRow.set("GROUPID",new Long(groupId));
							dynamicGroupRow.set("QUERYID",queryID);
							groupDO.addRow(dynamicGroupRow);
						}
					}

					// One update call writes whichever row change was made to groupDO above.
					ResourcesUtil.getInstance().update(groupDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();

					ServiceDeskUtil.addSuccessMessage(request,"Dynamic Group modification successful");	 
					setGroupResourcesFormValues(new Long(groupId),mrf,request);
					return mapping.findForward("dynamicGroup1");
				}
				else
				{
					String msg = "Problem while retrieving Dynamic Group configuration details. Dynamic Group being updated is not available in the system.";
					logger.log(Level.SEVERE,msg);
					ServiceDeskUtil.addFailureMessage(request,msg,false);
				}
			}
			catch(DataAccessException dae)
			{ 
				dae.printStackTrace();
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update Dynamic Group.");
				Hashtable ht = new Hashtable();                                        
				ht.put("ER_NO_DATA_EXISTS","Dynamic Group does not exists in the system. Probably it could have been deleted. Click on Save, if you wish to add the Dynamic Group again.");        
				ht.put("ER_DUP_ENTRY","Dynamic Group with same name already exists.  Please provide different value for Dynamic Group Name.");        
				ht.put("ER_NO_REFERENCED_ROW","One of the value with which the Dynamic Group is updated depends on another Object which does not exist.  Hence cannot update this Dynamic Group.");        
				ht.put("ER_BAD_NULL_ERROR","One of the value for the Dynamic Group which is mandatory is set as NULL.  Hence cannot update this Dynamic Group.");        
				ht.put("Default_Message","Database exception while trying to update Dynamic Group.");        
				sdUtil.handleException(dae.getErrorCode(),request, ht);        
			}
			catch(Exception dae)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, update Dynamic Group.");               
				String message="Excpetion while trying to update Dynamic Group.";
				logger.log(Level.SEVERE,message, dae);
				ServiceDeskUtil.addFailureMessage(request,message,true);	 
			}
		}	

		// Fallback for every request that no branch returned from, including failed dynamic-group
		// saves: the create page opens with the form's group type set to StaticGroup.
		mrf.setGroupType("StaticGroup");
		return mapping.findForward("viewCreateGroup");	
	}
	
	/**
	 * Adds the checked resources to a static group and returns how many selections the user was
	 * allowed to act on. Existing memberships are loaded first so a resource already in the group
	 * is not inserted twice, and all new rows go to the database in one add call.
	 */
	private int addResourcesToGroup(GroupResourcesForm f,String groupId) throws Exception 
	{
		Long groupID = new Long(groupId);                                                         
        // Loads the group's current memberships once; findRow below checks each new group and
        // resource pair against this snapshot.
        Criteria criteria = new Criteria(Column.getColumn("StaticGroup","GROUPID"), groupID, 0);    
        DataObject staticGroupDO = DataAccessUtil.getInstance().get("StaticGroup",criteria);
		// Checkbox values are resource ids as strings; each is parsed with new Long before the add
		// call, so a non-numeric value throws NumberFormatException and nothing is added.
		String[] selectedList = f.getCheckbox();
		DataObject groupDO = ResourcesUtil.getInstance().constructDataObject();	
		// Under restricted access each id is kept only if isUserAllowed accepts it for the current
		// user; the survivors are copied back into selectedList so the insert loop and the
		// returned count see only them. Example: three checked and one refused gives at most two
		// rows and a count of 2.
		if(selectedList != null && selectedList.length != 0){
		Vector v = new Vector();
		for(int i =0 ; i< selectedList.length; i++){
			boolean isUserAllowedToViewAsset = true;	
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				isUserAllowedToViewAsset = com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(selectedList[i]));
			}
			if(isUserAllowedToViewAsset){
				v.add(selectedList[i]);
			}
		}
		selectedList = new String[v.size()];
		for(int i =0; i< v.size(); i++){
			selectedList[i] = (String)v.get(i);
		}
	}
		for(int i=0;i<selectedList.length;i++)
		{
			Row staticGroupRow = new Row("StaticGroup");	
			staticGroupRow.set("GROUPID",groupID);
			staticGroupRow.set("RESOURCEID",new Long(selectedList[i]));

			// A pair already stored is skipped here but still counted in the return value.
			if (staticGroupDO.findRow(staticGroupRow) == null) {
				groupDO.addRow(staticGroupRow);
			}		
		}

		// A single add call writes all new rows; when every selection was already a member,
		// groupDO holds no rows.
		ResourcesUtil.getInstance().add(groupDO);
			
		return selectedList.length;	
	}

	/**
	 * Removes the checked resources from a static group after the same restricted-access filter
	 * that addResourcesToGroup applies. Each membership row is removed by its own delete call
	 * built from the group id and resource id.
	 */
	private int deleteResourcesFromGroup(GroupResourcesForm f,String groupId) throws Exception 	
	{
		Long groupID = new Long(groupId);                                                         
		String[] selectedList = f.getCheckbox();
		if(selectedList != null && selectedList.length != 0){
		Vector v = new Vector();
		for(int i =0 ; i< selectedList.length; i++){
			boolean isUserAllowedToViewAsset = true;	
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				isUserAllowedToViewAsset = com.calvodex.sdpod.v3api.utils.AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(selectedList[i]));
			}
			if(isUserAllowedToViewAsset){
				v.add(selectedList[i]);
			}
		}
		selectedList = new String[v.size()];
		for(int i =0; i< v.size(); i++){
			selectedList[i] = (String)v.get(i);
		}
	}
		for(int i=0;i<selectedList.length;i++)
		{
			Row staticGroupRow = new Row("StaticGroup");	
			staticGroupRow.set("GROUPID",groupID);
			staticGroupRow.set("RESOURCEID", new Long(selectedList[i]));				
			ResourcesUtil.getInstance().delete(staticGroupRow);	
		}
		// Returns the number of permitted selections, not the number of membership rows that
		// existed.
		return selectedList.length;	
	}

	/**
	 * Looks up a group by exact name, of either type. When found it puts the group's id, name,
	 * description and type label on the request and form and returns the id, so the create flow
	 * reuses the group; otherwise it returns null and sets nothing.
	 */
	private Long fetchGroupIdIfPresent(String groupName,HttpServletRequest request,GroupResourcesForm grf) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceGroup"));                 
		sq.addSelectColumn(Column.getColumn("ResourceGroup", "*"));                             
		sq.addSelectColumn(Column.getColumn("StaticGroup", "*"));

		// StaticGroup is joined on GROUPID and selected too, although only the ResourceGroup row
		// is read below.
		sq.addJoin(new Join("ResourceGroup", "StaticGroup", new String[] {"GROUPID"}, new String[] {"GROUPID"}, 1));
		sq.setCriteria(new Criteria(Column.getColumn("ResourceGroup", "GROUPNAME"), groupName, 0));

		DataObject dObj = DataAccessUtil.getInstance().get(sq);                                
		if (dObj != null && dObj.containsTable("ResourceGroup"))
		{
			// The type labels here come from a bundle built for the current user id, whereas the
			// other methods use the bundle from the request.
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()); 
			Row groupRow = dObj.getFirstRow("ResourceGroup");
			Long grpId = (Long)groupRow.get("GROUPID");
			String grpName = (String)groupRow.get("GROUPNAME");
			String grpDesc = (String)groupRow.get("GROUPDESCRIPTION");
			boolean isStaticGroup = (Boolean)groupRow.get("ISSTATICGROUP");
			request.setAttribute("groupId",grpId.toString());
			request.setAttribute("isEdit","true");
			grf.setGroupId(grpId.toString());
			// A static group found this way always gets displayGroup, even with no members, unlike
			// setGroupDetails, which sets it only when membership rows exist. A dynamic group
			// instead has its stored rule loaded into the form rows.
			if(isStaticGroup)
			{
				request.setAttribute("displayGroup","true");
			}
			else 
			{
				this.setGroupResourcesFormValues(new Long(grpId.longValue()),grf,request);
			}			             
			request.setAttribute("groupName",grpName);
			if(grpDesc==null)
			{
				request.setAttribute("groupDescription","-");
			}
			else
			{
				request.setAttribute("groupDescription",grpDesc);
			}
			if(isStaticGroup)
			{
				request.setAttribute("groupType",bnd.getString("sdp.inventory.creategroups.staticgroup"));
			}
			else
			{
				request.setAttribute("groupType",bnd.getString("sdp.inventory.creategroups.dynamicgroup"));
			}

			return grpId;

		}
		return null;
	}

	/**
	 * Inserts a ResourceGroup row owned by the logged-in user and puts its name, description and
	 * localized type label on the request. CREATEDBY is the column isGroupAllowedForUser later
	 * matches under restricted access.
	 */
	private Long addNewGroup(String groupName, String groupDescription, String groupType,HttpServletRequest request)throws Exception
	{
		Long groupId=null;
		String grType = "";
		ResourceBundle bnd = null;
		try{
        		bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        	}
		catch(Exception ex)
		{
                	logger.log(Level.SEVERE,"Exception while getResourceBundle.",ex);
        	}
		DataObject newGroupDO = ResourcesUtil.getInstance().constructDataObject();
		Row newGroupRow = new Row("ResourceGroup");
		newGroupRow.set("GROUPNAME",groupName);
		newGroupRow.set("CREATEDBY",ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		if(groupDescription != null)
		{
			newGroupRow.set("GROUPDESCRIPTION",groupDescription);
		}	
		// Any value other than StaticGroup, including DynamicGroup, is stored with ISSTATICGROUP
		// false.
		if(groupType.equals("StaticGroup"))
		{
			grType=bnd.getString("sdp.inventory.creategroups.staticgroup");
			newGroupRow.set("ISSTATICGROUP",new Boolean(true));
		}
		else
		{
			grType=bnd.getString("sdp.inventory.creategroups.dynamicgroup");
			newGroupRow.set("ISSTATICGROUP",new Boolean(false));
		}
		newGroupDO.addRow(newGroupRow);
		// The returned DataObject replaces the local one because the GROUPID read next is taken
		// from the result of the add.
		newGroupDO = ResourcesUtil.getInstance().add(newGroupDO);
		if(newGroupDO.containsTable("ResourceGroup"))
		{	
			Row groupRow = newGroupDO.getFirstRow("ResourceGroup");
			groupId=(Long)groupRow.get("GROUPID");			
		}                                                            

		request.setAttribute("groupName",groupName);
		if(groupDescription==null)
		{
			request.setAttribute("groupDescription","-");
		}
		else
		{
			request.setAttribute("groupDescription",groupDescription);
		}
		request.setAttribute("groupType",grType);
		return groupId;
	}   
	
	/**
	 * Puts the group's name, description (a dash when null) and localized type label on the
	 * request. displayGroup is set only when the StaticGroup join returned rows, that is when the
	 * group has at least one member.
	 */
	private void setGroupDetails(HttpServletRequest request,String groupId)throws Exception
	{                                         
		ResourceBundle bnd = null;
		try
		{               
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		}                                                                                    
		catch(Exception ex)                                                                  
		{                                                                                    
			logger.log(Level.SEVERE,"Exception while getResourceBundle.",ex);                
		}
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceGroup"));
		String[] gId= {"GROUPID"};

		Join join = new Join("ResourceGroup", "StaticGroup", gId, gId, 1);
		sqImpl.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), new Long(groupId), 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
		sqImpl.addSelectColumn(Column.getColumn("StaticGroup", "*"));

		DataObject resourceGroupDO = DataAccessUtil.getInstance().get(sqImpl);

		// An unknown id leaves the request without name, description or type.
		if(resourceGroupDO.containsTable("ResourceGroup"))
		{
			Row resourceGroupRow = resourceGroupDO.getFirstRow("ResourceGroup");

			String groupName=(String)resourceGroupRow.get("GROUPNAME"); 
			String groupDescription=(String)resourceGroupRow.get("GROUPDESCRIPTION");
			Boolean isStaticCategory=(Boolean)resourceGroupRow.get("ISSTATICGROUP");
			request.setAttribute("groupName",groupName);
			if(groupDescription==null)
			{
				request.setAttribute("groupDescription","-");
			}
			else
			{
				request.setAttribute("groupDescription",groupDescription);
			}
			if(isStaticCategory)
			{
				request.setAttribute("groupType",bnd.getString("sdp.inventory.creategroups.staticgroup"));
			}
			else
			{
				request.setAttribute("groupType",bnd.getString("sdp.inventory.creategroups.dynamicgroup"));
			}
		}

		if(resourceGroupDO.containsTable("StaticGroup"))
		{
			request.setAttribute("displayGroup","true");
		}	

	}

	/**
	 * Builds the two resource-type choices: id 1 with the all-assets label, which the picker
	 * defaults in execute use, and id 2 with the all-components label.
	 */
	private void setResourceTypes(HttpServletRequest request) throws Exception
	{ 
		ResourceBundle bnd = null;
		try
		{
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception while getResourceBundle.",ex); 
		}
		
		ArrayList list = new ArrayList(3);
		CommonListForm clf = new CommonListForm();
		clf = new CommonListForm();                               
		clf.setId("1");                                             
		clf.setName(bnd.getString("sdp.inventory.assets.all"));                             
		list.add(clf);
		
		clf = new CommonListForm();                               
		clf.setId("2");                                             
		clf.setName(bnd.getString("sdp.assets.group.allassetcomponents"));                             
		list.add(clf);
		request.setAttribute("resourceTypeList",list);
	}

	/**
	 * Builds the state choices: an All States entry with id 0 first, then one entry per
	 * ResourceState row with its id and display text, in the order getAllResourceStateDO returns
	 * them. With no states the list holds only the first entry.
	 */
	private void setResourceStates(HttpServletRequest request) throws Exception
	{ 
		ArrayList list = new ArrayList(3);
                DataObject resourceStateDO = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
                CommonListForm clf = new CommonListForm();
                clf.setId("0");
                clf.setName("All States");
                list.add(clf);
		if(resourceStateDO.containsTable("ResourceState"))
		{
                        Iterator resourceStateRows = resourceStateDO.getRows("ResourceState");

			while(resourceStateRows.hasNext())
			{
				Row resourceStateRow = (Row)resourceStateRows.next();
				Long resourceStateId = (Long)resourceStateRow.get("RESOURCESTATEID");
				String state =(String)resourceStateRow.get("DISPLAYSTATE");

				clf = new CommonListForm();                               
				clf.setId(resourceStateId.toString());                                             
				clf.setName(state);                             
				list.add(clf);
			}

		}
		request.setAttribute("resourceStateList",list);
	}

	/**
	 * Renames the group and replaces the description only when one is given, so a null description
	 * keeps the stored one. Nothing is written when the id matches no row. Any exception is
	 * printed and turned into a localized failure message rather than thrown, so execute carries
	 * on.
	 */
	private void editGroupDetails(String groupName,String groupDesc,String groupId,HttpServletRequest request)throws Exception
	{                                         

		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ResourceGroup","GROUPID"), new Long(groupId), 0);    
			DataObject groupDO = DataAccessUtil.getInstance().get("ResourceGroup",criteria);
			if(groupDO.containsTable("ResourceGroup"))
			{
				Row groupRow = groupDO.getFirstRow("ResourceGroup");
				groupRow.set("GROUPNAME",groupName);
				if(groupDesc != null)
				{
					groupRow.set("GROUPDESCRIPTION",groupDesc);
				}
				groupDO.updateRow(groupRow);
				ResourcesUtil.getInstance().update(groupDO);
			}
		}

		catch(Exception e)
		{
			e.printStackTrace();
			String message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.group.update.exception");
			ServiceDeskUtil.addFailureMessage(request,message,true);	
		}
	}

	/**
	 * Accumulator filled by getCriteriaContents while walking a stored rule. Each criterion kind
	 * has a vector of the values seen and an int holding the comparator of the last leaf seen for
	 * that kind, so a kind is taken to use one comparator; -1 means no leaf of that kind was
	 * found. logicalOper turns true once any AND node is met.
	 */
	private class GroupResourcesFormValues     
	{
		Vector userVec = new Vector();
		Vector deptVec = new Vector();
		Vector componentTypeVec = new Vector();
		Vector componentVec = new Vector();
		Vector vendorVec = new Vector();
		Vector stateVec = new Vector();
		Vector regionVec = new Vector();
		Vector siteVec = new Vector();
		Vector modelVec = new Vector();
		Vector domainVec = new Vector();
		Vector ramVec = new Vector();
		Vector osVec = new Vector();
		Vector cpuVec = new Vector();
		Vector cpuSpeedVec = new Vector();
		Vector monitorVec = new Vector();
		Vector mouseVec = new Vector();
		Vector keyboardVec = new Vector();
		Vector manufacturerVec = new Vector();
		Vector ipaddress = new Vector();
	
		Boolean logicalOper = false;
		int userOper = -1;
		int deptOper = -1;
		int componentTypeOper = -1;
		int componentOper = -1;
		int vendorOper = -1;
		int stateOper = -1;
		int regionOper = -1;
		int siteOper = -1;
		int modelOper = -1;
		int domainOper = -1;
		int ramOper = -1;
		int osOper = -1;
		int cpuOper = -1;
		int cpuSpeedOper = -1;
		int monitorOper = -1;
		int mouseOper = -1;
		int keyboardOper = -1;
		int manufacturerOper = -1;
		int ipaddressOper = -1;
	}                                        
	/**
	 * Loads a group's stored rule and writes it into the form rows, one row per criterion kind
	 * present, plus andor on the request. Returns true whenever the group exists, with or without
	 * a rule, and false after a missing group or any exception, each of which adds a failure
	 * message; execute ignores the result. The groupID attribute here is a Long, separate from the
	 * string groupId that execute sets.
	 */
	private boolean setGroupResourcesFormValues(Long groupID,GroupResourcesForm f,HttpServletRequest request) throws Exception
	{
		request.setAttribute("groupID",groupID); 
		GroupResourcesFormValues groupResourcesFormValues =  new GroupResourcesFormValues();

		try
		{
			SelectQueryImpl sqiRule=createGroupSelectQuery(groupID);                              
			DataObject groupDO=DataAccessUtil.getInstance().get(sqiRule);

			if(groupDO.containsTable("ResourceGroup"))
			{
				Row groupRow = groupDO.getFirstRow("ResourceGroup");	
				String groupName=(String)groupRow.get("GROUPNAME");
				String groupDesc=(String)groupRow.get("GROUPDESCRIPTION");
				if(groupDesc==null)
				{
					groupDesc="";
				}
				f.setGroupName(groupName);
				f.setGroupDescription(groupDesc);  
				f.setGroupId(groupID.toString());
				request.setAttribute("groupName",groupName);

				if(groupDO.containsTable("DynamicGroup"))
				{
					// The DynamicGroup row holds only the id of a stored SelectQuery; its Criteria
					// is the tree that getGroupSelectQuery built when the rule was saved.
					Long queryID = (Long)groupDO.getFirstValue("DynamicGroup", "QUERYID");
					SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                       			Criteria queryCriteria = sq.getCriteria();  

					if (queryCriteria != null)                                                           
					{                                                                                    
						getCriteriaContents(queryCriteria,groupResourcesFormValues);   
						// andor reflects whether an AND appeared anywhere in the tree, not only
						// between rows.
						if(groupResourcesFormValues.logicalOper)
						{
							request.setAttribute("andor","on");
						}
						else
						{
							request.setAttribute("andor","off");
						}

						// Rows are packed in fixed kind order 1 to 19, not the order the user
						// entered them, because only kinds present increment rowCount. Example: a
						// rule with a site row and a state row comes back with state in row 1 and
						// site in row 2.
						int rowCount = 1;
						String componentTypeStr = null;
						if(groupResourcesFormValues.componentTypeVec.size() > 0)
						{
							componentTypeStr = strUtil.makeString(groupResourcesFormValues.componentTypeVec);        
							// The kind number and a comma are put in front so getRuleCriteria,
							// which splits on commas and takes the first element as the kind,
							// reads this string back to the same column.
							componentTypeStr = "1,"+componentTypeStr; 	
							Vector componentTypeName = DBUtilities.getInstance().getResultVector("ComponentType",null,"COMPONENTTYPEID","COMPONENTTYPENAME",groupResourcesFormValues.componentTypeVec);      
							// Ids are turned into display names and joined with a localized or set
							// between quotes; replaceAll turns the &#39; entity into an
							// apostrophe. With names A and B the text after the wrapping on the
							// next line reads "A" or "B".
							String componentTypeNameStr = strUtil.makeSeparatedString(componentTypeName,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							componentTypeNameStr = "\""+componentTypeNameStr+"\"";
							setRowValues(rowCount++,1,componentTypeStr,componentTypeNameStr,groupResourcesFormValues.componentTypeOper,f,request);	
						}
						String componentStr = null;
						if(groupResourcesFormValues.componentVec.size() > 0)
						{
							componentStr = strUtil.makeString(groupResourcesFormValues.componentVec);        
							componentStr = "2,"+componentStr; 	
							Vector componentName = DBUtilities.getInstance().getResultVector("ComponentDefinition",null,"COMPONENTID","COMPONENTNAME",groupResourcesFormValues.componentVec);      
							String componentNameStr = strUtil.makeSeparatedString(componentName,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							componentNameStr = "\""+componentNameStr+"\"";
							setRowValues(rowCount++,2,componentStr,componentNameStr,groupResourcesFormValues.componentOper,f,request);	
						}
						String vendorStr = null;
						if(groupResourcesFormValues.vendorVec.size() > 0)
						{
							vendorStr = strUtil.makeString(groupResourcesFormValues.vendorVec);        
							vendorStr = "3,"+vendorStr; 	
							// Vendor names come from VendorUtil rather than a table lookup; the
							// vector is copied into an ArrayList for that call.
							Vector vendorName = new Vector(VendorUtil.getInstance().getVendorNames(new ArrayList(groupResourcesFormValues.vendorVec)));
							String vendorNameStr = strUtil.makeSeparatedString(vendorName,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							vendorNameStr = "\""+vendorNameStr+"\"";
							setRowValues(rowCount++,3,vendorStr,vendorNameStr,groupResourcesFormValues.vendorOper,f,request);	
						}
						String stateStr = null;
						if(groupResourcesFormValues.stateVec.size() > 0)
						{
							stateStr = strUtil.makeString(groupResourcesFormValues.stateVec);        
							stateStr = "4,"+stateStr; 	
							Vector stateName = DBUtilities.getInstance().getResultVector("ResourceState",null,"RESOURCESTATEID","DISPLAYSTATE",groupResourcesFormValues.stateVec);      
							String stateNameStr = strUtil.makeSeparatedString(stateName,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							stateNameStr = "\""+stateNameStr+"\"";
							setRowValues(rowCount++,4,stateStr,stateNameStr,groupResourcesFormValues.stateOper,f,request);
						}
						String regionStr = null;
						if(groupResourcesFormValues.regionVec.size() > 0)
						{
							regionStr = strUtil.makeString(groupResourcesFormValues.regionVec);        
							regionStr = "5,"+regionStr; 	
							Vector regionName = DBUtilities.getInstance().getResultVector("RegionDefinition",null,"REGIONID","REGIONNAME",groupResourcesFormValues.regionVec);      
							String regionNameStr = strUtil.makeSeparatedString(regionName,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							regionNameStr = "\""+regionNameStr+"\"";
							setRowValues(rowCount++,5,regionStr,regionNameStr,groupResourcesFormValues.regionOper,f,request);
						}
						String siteStr = null;
						if(groupResourcesFormValues.siteVec.size() > 0)
						{
							// Site ids are joined with AssetUtil.makeString instead of strUtil.
							siteStr = AssetUtil.getInstance().makeString(groupResourcesFormValues.siteVec);        
							siteStr = "6,"+siteStr; 	
							Vector siteName = DBUtilities.getInstance().getResultVector("SDOrganization",null,"ORG_ID","NAME",groupResourcesFormValues.siteVec);      
							// Under isMSPLicense both the ids and the names are rebuilt from the
							// map that getSiteNames returns, so siteVec and siteName follow the
							// same key order.
							if(ServiceDeskUtil.isMSPLicense())
							{
								Long[] siteIds = StringUtil.getAsLongArray(groupResourcesFormValues.siteVec);
								Map sitesMap = MSPFactory.getAccountUtil().getSiteNames(siteIds,true);
								groupResourcesFormValues.siteVec.removeAllElements();
								groupResourcesFormValues.siteVec.addAll(sitesMap.keySet());
								siteName = new Vector(sitesMap.values());
							}
							// A null entry stands for a site criterion with no value, as recorded
							// by getCriteriaContents. For siteOper 1 the None choice is added only
							// when nulls outnumber real ids, e.g. two nulls and one id; for other
							// comparators it is added when exactly one null is present. -1 is the
							// value getRuleCriteria treats as empty for int kinds.
							if(groupResourcesFormValues.siteVec.contains(null))
							{
								int nullValueCount = 0;
								int ValueCount = 0;
								for(int i=0;i<groupResourcesFormValues.siteVec.size();i++)
								{
									if(groupResourcesFormValues.siteVec.get(i) == null)
									{
										nullValueCount++;
									}
									else
									{
										ValueCount++;
									}
								}
								if(groupResourcesFormValues.siteOper == 1)
								{
									if(nullValueCount > ValueCount)
									{
										siteStr = siteStr + "-1";
										siteName.add("None");
									}
								}
								else
								{
									if(nullValueCount == 1)
									{
										siteStr = siteStr + "-1";
										siteName.add("None");
									}
								}
							}
							String siteNameStr = strUtil.makeSeparatedString(siteName,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							siteNameStr = "\""+siteNameStr+"\"";
							setRowValues(rowCount++,6,siteStr,siteNameStr,groupResourcesFormValues.siteOper,f,request);
						}
						String userStr = null;
						if(groupResourcesFormValues.userVec.size() > 0)
						{
							userStr = strUtil.makeString(groupResourcesFormValues.userVec);        
							userStr = "7,"+userStr; 	
							Vector userName = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME",groupResourcesFormValues.userVec);      
							String userNameStr = strUtil.makeSeparatedString(userName,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							userNameStr = "\""+userNameStr+"\"";
							setRowValues(rowCount++,7,userStr,userNameStr,groupResourcesFormValues.userOper,f,request);
						}
						String deptStr = null;
						if(groupResourcesFormValues.deptVec.size() > 0)
						{
							deptStr = strUtil.makeString(groupResourcesFormValues.deptVec);        
							deptStr = "8,"+deptStr; 	
							Vector deptName = DBUtilities.getInstance().getResultVector("DepartmentDefinition",null,"DEPTID","DEPTNAME",groupResourcesFormValues.deptVec);      
							String deptNameStr = strUtil.makeSeparatedString(deptName,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							deptNameStr = "\""+deptNameStr+"\"";
							setRowValues(rowCount++,8,deptStr,deptNameStr,groupResourcesFormValues.deptOper,f,request);
						}
						String modelStr = null;
						if(groupResourcesFormValues.modelVec.size() > 0)
						{
							modelStr = strUtil.makeString(groupResourcesFormValues.modelVec);        
							modelStr = "9,"+modelStr; 	
							// Model, memory, OS, CPU, speed, monitor, mouse, keyboard,
							// manufacturer and IP values are shown as stored, with no name lookup,
							// so the values double as display names.
							String modelNameStr = strUtil.makeSeparatedString(groupResourcesFormValues.modelVec,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							modelNameStr = "\""+modelNameStr+"\"";
							setRowValues(rowCount++,9,modelStr,modelNameStr,groupResourcesFormValues.modelOper,f,request);
						}
						String domainStr = null;
						if(groupResourcesFormValues.domainVec.size() > 0)
						{
							domainStr = strUtil.makeString(groupResourcesFormValues.domainVec);        
							domainStr = "10,"+domainStr; 	
							Vector domainName = DBUtilities.getInstance().getResultVector("DomainInfo",null,"DOMAINID","DOMAINNAME",groupResourcesFormValues.domainVec);      
							String domainNameStr = strUtil.makeSeparatedString(domainName,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							domainNameStr = "\""+domainNameStr+"\"";
							setRowValues(rowCount++,10,domainStr,domainNameStr,groupResourcesFormValues.domainOper,f,request);
						}
						String ramStr = null;
						if(groupResourcesFormValues.ramVec.size() > 0)
						{
							ramStr = strUtil.makeString(groupResourcesFormValues.ramVec);        
							ramStr = "11,"+ramStr; 	
							String ramNameStr = strUtil.makeSeparatedString(groupResourcesFormValues.ramVec,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							ramNameStr = "\""+ramNameStr+"\"";
							setRowValues(rowCount++,11,ramStr,ramNameStr,groupResourcesFormValues.ramOper,f,request);
						}
						String osStr = null;
						if(groupResourcesFormValues.osVec.size() > 0)
						{
							osStr = strUtil.makeString(groupResourcesFormValues.osVec);        
							osStr = "12,"+osStr; 	
							String osNameStr = strUtil.makeSeparatedString(groupResourcesFormValues.osVec,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							osNameStr = "\""+osNameStr+"\"";
							setRowValues(rowCount++,12,osStr,osNameStr,groupResourcesFormValues.osOper,f,request);
						}
						String cpuStr = null;
						if(groupResourcesFormValues.cpuVec.size() > 0)
						{
							cpuStr = strUtil.makeString(groupResourcesFormValues.cpuVec);        
							cpuStr = "13,"+cpuStr; 	
							String cpuNameStr = strUtil.makeSeparatedString(groupResourcesFormValues.cpuVec,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							cpuNameStr = "\""+cpuNameStr+"\"";
							setRowValues(rowCount++,13,cpuStr,cpuNameStr,groupResourcesFormValues.cpuOper,f,request);
						}
						String cpuSpeedStr = null;
						if(groupResourcesFormValues.cpuSpeedVec.size() > 0)
						{
							cpuSpeedStr = strUtil.makeString(groupResourcesFormValues.cpuSpeedVec);        
							cpuSpeedStr = "14,"+cpuSpeedStr; 	
							String cpuSpStr = strUtil.makeSeparatedString(groupResourcesFormValues.cpuSpeedVec,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							cpuSpStr = "\""+cpuSpStr+"\"";
							setRowValues(rowCount++,14,cpuSpeedStr,cpuSpStr,groupResourcesFormValues.cpuSpeedOper,f,request);
						}
						String monitorStr = null;
						if(groupResourcesFormValues.monitorVec.size() > 0)
						{
							monitorStr = strUtil.makeString(groupResourcesFormValues.monitorVec);        
							monitorStr = "15,"+monitorStr; 	
							String moniStr = strUtil.makeSeparatedString(groupResourcesFormValues.monitorVec,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							moniStr = "\""+moniStr+"\"";
							setRowValues(rowCount++,15,monitorStr,moniStr,groupResourcesFormValues.monitorOper,f,request);
						}
						String mouseStr = null;
						if(groupResourcesFormValues.mouseVec.size() > 0)
						{
							mouseStr = strUtil.makeString(groupResourcesFormValues.mouseVec);        
							mouseStr = "16,"+mouseStr; 	
							String moStr = strUtil.makeSeparatedString(groupResourcesFormValues.mouseVec,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							moStr = "\""+moStr+"\"";
							setRowValues(rowCount++,16,mouseStr,moStr,groupResourcesFormValues.mouseOper,f,request);
						}
						String keyboardStr = null;
						if(groupResourcesFormValues.keyboardVec.size() > 0)
						{
							keyboardStr = strUtil.makeString(groupResourcesFormValues.keyboardVec);        
							keyboardStr = "17,"+keyboardStr; 	
							String keyStr = strUtil.makeSeparatedString(groupResourcesFormValues.keyboardVec,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							keyStr = "\""+keyStr+"\"";
							setRowValues(rowCount++,17,keyboardStr,keyStr,groupResourcesFormValues.keyboardOper,f,request);
						}
						String manufacturerStr = null;
						if(groupResourcesFormValues.manufacturerVec.size() > 0)
						{
							manufacturerStr = strUtil.makeString(groupResourcesFormValues.manufacturerVec);        
							manufacturerStr = "18,"+manufacturerStr; 	
							String manuStr = strUtil.makeSeparatedString(groupResourcesFormValues.manufacturerVec,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							manuStr = "\""+manuStr+"\"";
							setRowValues(rowCount++,18,manufacturerStr,manuStr,groupResourcesFormValues.manufacturerOper,f,request);
						}
						String ipaddressStr = null;
						if(groupResourcesFormValues.ipaddress.size() > 0)
						{
							ipaddressStr = strUtil.makeString(groupResourcesFormValues.ipaddress);        
							ipaddressStr = "19,"+ipaddressStr; 	
							String manuStr = strUtil.makeSeparatedString(groupResourcesFormValues.ipaddress,"\" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;","'")+" \"");           
							manuStr = "\""+manuStr+"\"";
							setRowValues(rowCount++,19,ipaddressStr,manuStr,groupResourcesFormValues.ipaddressOper,f,request);
						}
					}
					// A found group returns true whether or not it has a rule; without one the
					// form rows stay as they already were.
					return true;
				}
				return true;	
			}
			// Reached only when the id matches no ResourceGroup row.
			String msg = "Problem while retrieving Dynamic Group configuration details. Dynamic Group being viewed is not available in the system.";
			logger.log(Level.SEVERE,msg);
			ServiceDeskUtil.addFailureMessage(request,msg,false);
		}
		catch(Exception e)
		{
			String message="Exception while trying to retrieve data for Dynamic Group : "+groupID.toString();
			logger.log(Level.SEVERE,message, e);
			ServiceDeskUtil.addFailureMessage(request,message,true);	
		}

		return false;
	}

	/**
	 * Walks a Criteria tree depth first, left before right. A node with no children is a leaf: its
	 * column name picks the bucket, its value is added as a string and its comparator is recorded.
	 * Leaves with a null value are ignored except on SITEID, and leaves on columns not listed here
	 * are skipped.
	 */
	private void getCriteriaContents(Criteria custom_view_criteria,GroupResourcesFormValues groupResourcesFormValues)
	{

		Criteria right_criteria = custom_view_criteria.getRightCriteria();
		Criteria left_criteria = custom_view_criteria.getLeftCriteria();

		if(left_criteria == null && right_criteria == null)
		{
			String name = custom_view_criteria.getColumn().getColumnName();
			String value = null;
			if(custom_view_criteria.getValue()!=null) 		value = custom_view_criteria.getValue().toString();

			if(value!=null)
			{
				// The column names match the ones getRuleCriteria uses for each kind, so each
				// bucket corresponds to one kind number in setGroupResourcesFormValues.
				if(name.equals("COMPONENTTYPEID"))
				{
					groupResourcesFormValues.componentTypeOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.componentTypeVec.add(value);	
				}
				else if(name.equals("COMPONENTID"))
				{                                                                                               
					groupResourcesFormValues.componentOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.componentVec.add(value);	
				}
				else if(name.equals("VENDORID"))
				{                                                                                       
					groupResourcesFormValues.vendorOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.vendorVec.add(value);	
				}      
				else if(name.equals("RESOURCESTATEID"))
				{                                                                                       
					groupResourcesFormValues.stateOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.stateVec.add(value);	
				}      
				else if(name.equals("REGIONID"))
				{                                                                                       
					groupResourcesFormValues.regionOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.regionVec.add(value);	
				}      
				else if(name.equals("SITEID"))
				{                                                                                       
					groupResourcesFormValues.siteOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.siteVec.add(value);	
				}      
				else if(name.equals("USER_ID"))
				{                                                                                       
					groupResourcesFormValues.userOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.userVec.add(value);	
				}      
				else if(name.equals("DEPTID"))
				{                                                                                       
					groupResourcesFormValues.deptOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.deptVec.add(value);	
				}      
				else if(name.equals("MODEL"))
				{                                                                                       
					groupResourcesFormValues.modelOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.modelVec.add(value);	
				}      
				else if(name.equals("DOMAINID"))
				{                                                                                       
					groupResourcesFormValues.domainOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.domainVec.add(value);	
				}      
				else if(name.equals("TOTALMEMORY"))
				{                                                                                       
					groupResourcesFormValues.ramOper = custom_view_criteria.getComparator();                       
					// stored in bytes, shown in MB
					long valueLong = new Long(value).longValue(); 		
					// Integer division, e.g. 2147483648 bytes gives 2048, the figure
					// getRuleCriteria multiplies back; any remainder under one MB is dropped.
					valueLong/=(1024*1024);				
					value = String.valueOf(valueLong);			
					groupResourcesFormValues.ramVec.add(value);	
				}      
				else if(name.equals("OSNAME"))
				{     
					groupResourcesFormValues.osOper = custom_view_criteria.getComparator();                 
					groupResourcesFormValues.osVec.add(value);	
				}      
				else if(name.equals("CPUNAME"))
				{                                                                                       
					groupResourcesFormValues.cpuOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.cpuVec.add(value);	
				}      
				else if(name.equals("MONITORTYPE"))
				{                                                                                       
					groupResourcesFormValues.monitorOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.monitorVec.add(value);	
				}      
				else if(name.equals("MOUSETYPE"))
				{                                                                                       
					groupResourcesFormValues.mouseOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.mouseVec.add(value);	
				}      
				else if(name.equals("KEYBOARDTYPE"))
				{                                                                                       
					groupResourcesFormValues.keyboardOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.keyboardVec.add(value);	
				}      
				else if(name.equals("MANUFACTURER"))
				{                                                                                       
					groupResourcesFormValues.manufacturerOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.manufacturerVec.add(value);	
				}  
				else if(name.equals("IPADDRESS"))
				{                                                                                       
					groupResourcesFormValues.ipaddressOper = custom_view_criteria.getComparator();                       
					groupResourcesFormValues.ipaddress.add(value);	
				}    
				else if(name.equals("SPEED"))
				{                                                        
					groupResourcesFormValues.cpuSpeedOper = custom_view_criteria.getComparator();                               
					// Undoes the multiplication by 1000 in getRuleCriteria, e.g. a stored 2400.0
					// becomes 2.4 for the form.
					double valueDouble = new Double(value).doubleValue();                                   
					valueDouble/=(1000);                                                                    
					value = String.valueOf(valueDouble);                                                
					groupResourcesFormValues.cpuSpeedVec.add(value);	
				}      
			}
			else if(value == null && name.equals("SITEID"))
			{                                                                                       
				// A SITEID leaf with no value is kept as a null entry so
				// setGroupResourcesFormValues can restore the empty-site choice. For every other
				// column a null leaf is skipped, which keeps the empty-value alternative that
				// getRuleCriteria ORs into int is-not conditions out of the rows.
				groupResourcesFormValues.siteOper = custom_view_criteria.getComparator();                       
				groupResourcesFormValues.siteVec.add(value);	
			}                                                              
		}
		else if(left_criteria != null)
		{
			// Inner nodes descend left first, so values of one kind are collected in the order
			// they were combined.
			getCriteriaContents(left_criteria,groupResourcesFormValues);
		}

		if(left_criteria != null && right_criteria != null)
		{
			Column left_column = left_criteria.getColumn();
			Column right_column = right_criteria.getColumn();

			if(left_column != null && right_column != null)
			{
				String left_name = left_column.getColumnName();
				String left_value = null;
				if(left_criteria.getValue()!=null) 
					left_value = left_criteria.getValue().toString();

				String right_name = right_column.getColumnName();
				String right_value = null;
				if(right_criteria.getValue()!=null) 
					right_value = right_criteria.getValue().toString();

			}
		}

		if(right_criteria != null)
		{
			// The first AND found anywhere sets the flag and no later OR clears it, so a tree
			// mixing both reads back as AND. getOperator is read only on nodes with a right child
			// and only until the flag is set.
			if(!groupResourcesFormValues.logicalOper)
			{
				String logical_operator = custom_view_criteria.getOperator().trim();
				if(logical_operator.equals("AND"))		groupResourcesFormValues.logicalOper = true;
			}

			getCriteriaContents(right_criteria,groupResourcesFormValues);
		}

	}

	/**
	 * Reads a group together with its DynamicGroup row by joining on GROUPID; in the result the
	 * DynamicGroup table is present only when the group has a rule. With a null id no filter is
	 * set and every group is selected.
	 */
	private SelectQueryImpl createGroupSelectQuery(Long groupID)
	{
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ResourceGroup"));

		Criteria criteria= new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), groupID, 0);                             
	
		String[] joinCol11 = {"GROUPID"};                                               
		Join join1 = new Join("ResourceGroup", "DynamicGroup", joinCol11, joinCol11, 1);  
		sqi.addJoin(join1);              

		sqi.addSelectColumn(Column.getColumn("ResourceGroup", "*")); 
		sqi.addSelectColumn(Column.getColumn("DynamicGroup", "*"));

		if (groupID != null && criteria != null) {
			sqi.setCriteria(criteria);		
		}

		return sqi;
	}

	/**
	 * Turns the twenty form rows into one Criteria over the base query from createDynamicGroupSQL.
	 * andor equal to and joins rows with AND; any other value, including null, joins them with OR.
	 * Returns null when no row yields a condition, which the callers take as no rule.
	 */
	private SelectQueryImpl getGroupSelectQuery(GroupResourcesForm f)throws Exception
	{
		Criteria queryCriteria = null;
		String comp = f.getAndor();
		boolean isAnd = false;

		if (comp != null && comp.equals("and"))
		{                                                          
			isAnd = true;                                               
		}

		String val1 = f.getRowVal1();
		String val2 = f.getRowVal2();
		String val3 = f.getRowVal3();
		String val4 = f.getRowVal4();
		String val5 = f.getRowVal5();
		String val6 = f.getRowVal6();
		String val7 = f.getRowVal7();
		String val8 = f.getRowVal8();
		String val9 = f.getRowVal9();
		String val10 = f.getRowVal10();
		String val11 = f.getRowVal11();
		String val12 = f.getRowVal12();
		String val13 = f.getRowVal13();
		String val14 = f.getRowVal14();
		String val15 = f.getRowVal15();
		String val16 = f.getRowVal16();
		String val17 = f.getRowVal17();
		String val18 = f.getRowVal18();
		String val19 = f.getRowVal19();
		String val20 = f.getRowVal20();

		String condVal1 = f.getRowCondVal1();
		String condVal2 = f.getRowCondVal2();
		String condVal3 = f.getRowCondVal3();
		String condVal4 = f.getRowCondVal4();	
		String condVal5 = f.getRowCondVal5();
		String condVal6 = f.getRowCondVal6();
		String condVal7 = f.getRowCondVal7();
		String condVal8 = f.getRowCondVal8();
		String condVal9 = f.getRowCondVal9();
		String condVal10 = f.getRowCondVal10();
		String condVal11 = f.getRowCondVal11();
		String condVal12 = f.getRowCondVal12();
		String condVal13 = f.getRowCondVal13();
		String condVal14 = f.getRowCondVal14();	
		String condVal15 = f.getRowCondVal15();
		String condVal16 = f.getRowCondVal16();
		String condVal17 = f.getRowCondVal17();
		String condVal18 = f.getRowCondVal18();
		String condVal19 = f.getRowCondVal19();
		String condVal20 = f.getRowCondVal20();

		// Rows are folded in order, each call combining the result so far with one row, so three
		// rows under AND give ((r1 AND r2) AND r3); empty or null rows pass the criteria through
		// unchanged.
		queryCriteria=getRuleCriteria(val1,queryCriteria,isAnd,condVal1);		
		queryCriteria=getRuleCriteria(val2,queryCriteria,isAnd,condVal2);		
		queryCriteria=getRuleCriteria(val3,queryCriteria,isAnd,condVal3);		
		queryCriteria=getRuleCriteria(val4,queryCriteria,isAnd,condVal4);		
		queryCriteria=getRuleCriteria(val5,queryCriteria,isAnd,condVal5);		
		queryCriteria=getRuleCriteria(val6,queryCriteria,isAnd,condVal6);		
		queryCriteria=getRuleCriteria(val7,queryCriteria,isAnd,condVal7);		
		queryCriteria=getRuleCriteria(val8,queryCriteria,isAnd,condVal8);		
		queryCriteria=getRuleCriteria(val9,queryCriteria,isAnd,condVal9);		
		queryCriteria=getRuleCriteria(val10,queryCriteria,isAnd,condVal10);		
		queryCriteria=getRuleCriteria(val11,queryCriteria,isAnd,condVal11);		
		queryCriteria=getRuleCriteria(val12,queryCriteria,isAnd,condVal12);		
		queryCriteria=getRuleCriteria(val13,queryCriteria,isAnd,condVal13);		
		queryCriteria=getRuleCriteria(val14,queryCriteria,isAnd,condVal14);		
		queryCriteria=getRuleCriteria(val15,queryCriteria,isAnd,condVal15);		
		queryCriteria=getRuleCriteria(val16,queryCriteria,isAnd,condVal16);		
		queryCriteria=getRuleCriteria(val17,queryCriteria,isAnd,condVal17);		
		queryCriteria=getRuleCriteria(val18,queryCriteria,isAnd,condVal18);		
		queryCriteria=getRuleCriteria(val19,queryCriteria,isAnd,condVal19);		
		queryCriteria=getRuleCriteria(val20,queryCriteria,isAnd,condVal20);

		if (queryCriteria == null)		return null;		
		SelectQueryImpl sqi = AssetUtil.getInstance().createDynamicGroupSQL();
		sqi.setCriteria(queryCriteria);		
		return sqi;
	}

	/**
	 * Parses one row value of the form kind,value,value, builds the condition for that kind and
	 * operator, and joins it to the incoming criteria by isAnd. Example: "4,2,3" with condVal 3
	 * gives state is 2 or state is 3. Returns the incoming criteria unchanged when the row is
	 * empty, has fewer than two elements, names an unknown kind or uses an operator its value type
	 * does not handle.
	 */
	private Criteria getRuleCriteria(String str,Criteria criteria,boolean isAnd,String condVal)
	{                                       
		logger.log(Level.INFO," inside getRuleCriteria ");                         
		logger.log(Level.INFO," criteria {0}", criteria);                          
		logger.log(Level.INFO," isAnd {0}", new Boolean(isAnd));                     
		logger.log(Level.INFO," condVal {0}", condVal);                         
		Vector vec = new Vector();                        
		int prop=-1;	
		Criteria c= null;                            
		Criteria locCriteria = null;     
		Criteria addCriteria=null;    
		Column column = null;
		if (str != null && !str.equals("") && !str.equals("null"))
		{                                      
			// first entry is the criteria kind, the rest are the values
			vec = strUtil.makeVector(str,",");    

			// A lone token such as "4" leaves prop at -1, so no condition is built for it.
			if(vec.size()>1)
			{
				// The kind is parsed with new Long, so a non-numeric first element throws
				// NumberFormatException to the caller.
				prop = new Long((String)vec.get(0)).intValue();	
				vec.remove(0);		
			}

			if(prop > 0 && vec.size()>0)
			{
				String type = "long";

				// Picks the column and the value type that decides how values are parsed and which
				// operators apply. An unknown kind leaves column null and the row is ignored.
				switch(prop)
				{
					case 1 : column = Column.getColumn("ComponentType","COMPONENTTYPEID");      
						type = "int";			
						break;
					case 2 : column = Column.getColumn("ComponentDefinition","COMPONENTID");
						type = "int";			
						break;
					case 3 : column = Column.getColumn("VendorDefinition","VENDORID");
						type = "long";			
						break;
					case 4 : column = Column.getColumn("ResourceState","RESOURCESTATEID");
						type = "int";					
						break;
					case 5 : column = Column.getColumn("RegionDefinition","REGIONID");
						type = "int"; 			
						break;
					case 6 : column = Column.getColumn("SiteDefinition","SITEID");
						type = "int";			
						break;
					case 7 : column = Column.getColumn("AaaUser","USER_ID");
						type = "long";			
						break;
					case 8 : column = Column.getColumn("DepartmentDefinition","DEPTID");
						type = "int";   		
						break;
					case 9 : column = Column.getColumn("SystemInfo","MODEL");
						type = "str";			
						break;
					case 10 : column = Column.getColumn("DomainInfo","DOMAINID");
						type = "int";  			
						break;
					case 11 : column = Column.getColumn("MemoryInfo","TOTALMEMORY");
						// Converts the MB figures from the form to bytes, e.g. 2048 becomes
						// 2147483648; getCriteriaContents divides back for display.
						for(int j=0;j<vec.size();j++){
						long value =new Long((String)vec.get(j)).longValue();	
						value=value*1024*1024;		
						vec.setElementAt(String.valueOf(value),j);	
						}
						type = "long";		 	
						break;
					case 12 : column = Column.getColumn("OsInfo","OSNAME");
						type = "str";     		
						break;
					case 13 : column = Column.getColumn("ProcessorInfo","CPUNAME");
						type = "str";      		
						break;
					case 14 : column = Column.getColumn("ProcessorInfo","SPEED");
						// Scales the form figure by 1000 before comparing, e.g. 2.4 becomes
						// 2400.0; getCriteriaContents divides it back.
						for(int j=0;j<vec.size();j++){
						double valueDouble = new Double((String)vec.get(j)).doubleValue();
						valueDouble*=1000;		
						vec.setElementAt(String.valueOf(valueDouble),j);	
						}
						type = "double";           	
						break;
					case 15 : column = Column.getColumn("MonitorInfo","MONITORTYPE");
						type = "str";      		
						break;
					case 16 : column = Column.getColumn("MouseInfo","MOUSETYPE");
						type = "str";          	
						break;
					case 17 : column = Column.getColumn("KeyboardInfo","KEYBOARDTYPE");
						type = "str";      		
						break;
					case 18 : column = Column.getColumn("SystemInfo","MANUFACTURER");
						type = "str";     		
						break;
					case 19 : column = Column.getColumn("NetworkInfo","IPADDRESS");
						type = "str";     		
						break;	
					default : break;
				} 

				logger.log(Level.INFO," type {0}", type);                         
				logger.log(Level.INFO," prop {0}", new Long(prop));                         
				logger.log(Level.INFO," column {0}", column);                         
				logger.log(Level.INFO," vec {0}", vec);                         

				if(column!=null)
				{
					for(int i=0;i<vec.size();i++)
					{
 				    			 c = null;
						// Numeric values take equality for condVal 1, 3, 5 and 6, so contains,
						// begins and ends all reduce to an exact match. condVal 7 and 8 use
						// comparators 5 and 7, which setRowValues maps back to 7 and 8, and
						// condVal 2 and 4 use comparator 1. Any other condVal leaves c null and
						// the value is skipped.
						if(type.equals("long"))
						{
							if(condVal!=null && (condVal.equals("1") || condVal.equals("3") || condVal.equals("5")
							|| condVal.equals("6")))		c = new Criteria(column ,new Long((String)vec.get(i)), 0);
							else if(condVal!=null && condVal.equals("7"))
							{              
								c = new Criteria(column ,new Long((String)vec.get(i)), 5);            
							}            
							else if(condVal!=null && condVal.equals("8"))
							{              
								c = new Criteria(column ,new Long((String)vec.get(i)), 7);            
							}              
							else if(condVal!=null && (condVal.equals("2") || condVal.equals("4")))       
								{
									c = new Criteria(column ,new Long((String)vec.get(i)), 1);
								}	
						}
						else if(type.equals("double"))
						{
							if(condVal!=null && (condVal.equals("1") || condVal.equals("3") || condVal.equals("5")
							|| condVal.equals("6")))		c = new Criteria(column ,new Double((String)vec.get(i)), 0);
							else if(condVal!=null && condVal.equals("7"))
							{              
								c = new Criteria(column ,new Double((String)vec.get(i)), 5);            
							}            
							else if(condVal!=null && condVal.equals("8"))
							{              
								c = new Criteria(column ,new Double((String)vec.get(i)), 7);            
							}              
							else if(condVal!=null && (condVal.equals("2") || condVal.equals("4")))		c = new Criteria(column ,new Double((String)vec.get(i)), 1);
						}
						else if(type.equals("int"))
						{
							// Int kinds follow the same equality rule, but a -1 value becomes a
							// test against null instead of a number.
							if(condVal!=null && (condVal.equals("1") || condVal.equals("3") || condVal.equals("5")
							|| condVal.equals("6")))		
							{
								//-1 stands for an empty value
								if((vec.get(i) != null) && (new Long((String)vec.get(i)).longValue() != -1)){
									c = new Criteria(column ,new Long((String)vec.get(i)), 0);
								}
								else{
									c = new Criteria(column ,null, 0);
								}
							}
							else if(condVal!=null && (condVal.equals("2") || condVal.equals("4")))		
							{
								//-1 stands for an empty value
								if((vec.get(i) != null) && (new Long((String)vec.get(i)).longValue() != -1)){
									c = new Criteria(column ,new Long((String)vec.get(i)), 1);
									// For is-not on every int kind outside the SiteDefinition
									// table, the condition becomes empty OR not equal, so
									// resources with no value also match. Example: state is not 2
									// yields RESOURCESTATEID null OR RESOURCESTATEID not 2.
									if(!"SiteDefinition".equals(column.getTableAlias())){
										Criteria c1 = new Criteria(column,null,0);
										c = c1.or(c);
									}
								}
								else{
									c = new Criteria(column ,null, 1);
								}
							}
						}
						else if(type.equals("str"))
						{
							// Text kinds keep the value as typed and let getNewCriteria add the
							// wildcards for the operator.
							c = getNewCriteria(column,(String)vec.get(i),condVal);
						}

						if(c!=null)
						{
							// Values in one row are joined with AND for the negative operators 2
							// and 4, so every value must be excluded, and with OR otherwise, so
							// any value may match. Example: is not A, B gives not A AND not B.
							if(locCriteria==null)		locCriteria = c;
							else if(condVal!=null && (condVal.equals("2") || condVal.equals("4")))		locCriteria = locCriteria.and(c);
							else				locCriteria = locCriteria.or(c);
						}	
						if(locCriteria!=null && addCriteria!=null) locCriteria = locCriteria.and(addCriteria);		
					}	
				}	
			}	
			// Joins this row to the rows before it with AND when isAnd is set, otherwise OR; the
			// first row that yields a condition becomes the starting criteria.
			if(locCriteria!=null)		
			{
				if(criteria!=null)		
				{
					if(isAnd)		criteria = criteria.and(locCriteria);
					else	criteria = criteria.or(locCriteria);
				}
				else		criteria = locCriteria;
			}
		}
		return criteria;
	}

	/**
	 * Builds a text condition from the operator code; setRowValues reads the asterisk placement to
	 * restore the code. 1 wraps the value as *v* with comparator 2, 2 wraps it the same way with
	 * comparator 3, 3 and 4 compare the bare value with comparators 0 and 1, 5 and 6 add a
	 * trailing or leading asterisk, and 7 and 8 use comparators 5 and 7. A null, empty or unknown
	 * code gives null and the value is skipped.
	 */
	private Criteria getNewCriteria(Column column,String val,String cond)
	{ 
		if(cond!=null && !cond.equals(""))
		{
			if(cond.equals("1"))		return new Criteria(column ,"*"+val+"*", 2,false);
			else if(cond.equals("2")) return new Criteria(column ,"*"+val+"*", 3,false);
			else if(cond.equals("3")) return new Criteria(column ,val, 0,false);
			else if(cond.equals("4")) return new Criteria(column ,val, 1,false);
			else if(cond.equals("5")) return new Criteria(column ,val+"*", 2,false);
			else if(cond.equals("6")) return new Criteria(column ,"*"+val, 2,false);
			else if(cond.equals("7")) return new Criteria(column ,val, 5,false);
			else if(cond.equals("8")) return new Criteria(column ,val, 7,false);
		}

		return (Criteria)null;
	}

	/**
	 * Maps a kind number to its localized label for the row's condition text; kind 14 uses fixed
	 * English text and kinds outside 1 to 19 give null.
	 */
	private String getCriteriaName(int criteria,HttpServletRequest request) throws Exception
	{                             
		String criteriaName = null;
		switch(criteria)
		{
			case 1:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.viewAssets.listView.prodType");
				break;
			case 2:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.Aproduct");
				break;
			case 3:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor");
				break;
			case 4:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.detailAsset.state");
				break;
			case 5:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.listview.region");
				break;
			case 6:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.listview.site");
				break;
			case 7:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.user");
				break;
			case 8:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept");
				break;
			case 9:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.listview.model");
				break;
			case 10:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.WSDomain");
				break;
			case 11:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.detailWS.ram");
				break;
			case 12:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.WSOS");
				break;
			case 13:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.dynamicgroups.processortype");
				break;
			case 14:criteriaName="Processor Speed (in GHz)";
				break;
			case 15:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsDetailView.hw.monitorType");
				break;
			case 16:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsDetailView.hw.mouseType");
				break;
			case 17:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsDetailView.hw.kbType");
				break;
			case 18:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.GreportInventoryLeft.WSmanufact");
				break;
			case 19:criteriaName=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.asset.routerinfo.ipaddress");
				break;
			default : break;
		} 	
		return criteriaName;
	}

	/**
	 * Writes one rule row into the form: values keeps the kind prefix, names is the display text,
	 * and the operator code and label are worked out from the comparator and any asterisks in
	 * names. names arrives wrapped in double quotes, which is why the asterisk positions below are
	 * tested one character in from each end.
	 */
	private void setRowValues(int row,int criteria,String values,String names,int oper,GroupResourcesForm f,HttpServletRequest request) throws Exception
	{
		String condVal = null;   
		String condName = null;	 
		String criteriaName = getCriteriaName(criteria,request);
		int firstPerInd = names.indexOf("*");                 
		int lastPerInd = names.lastIndexOf("*");              
		int valLength = names.length();                       
		// Two distinct asterisks mean a contains or does-not-contain test. Example: "*abc*" with
		// its quotes has asterisks at 1 and 5, and substring(2,5) leaves abc without quotes.
		if((firstPerInd != -1 && lastPerInd != -1) && (firstPerInd != lastPerInd))       
		{                                                     
			if(oper == 2)                           
			{                                               
				condVal = "1";                          
				condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.contains").replaceAll("&#39;","'");    
			}                                               
			else if(oper == 3)                              
			{                                               
				condVal = "2";                          
				condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.dncontain").replaceAll("&#39;","'");             
			}                                               
			names = names.substring((firstPerInd+1),lastPerInd);                 
		}                                                     
	        else if((firstPerInd == -1 && lastPerInd == -1))      
		{                                                     
			// No asterisk means an exact is or is-not test; names keeps its quotes.
			if(oper == 0)                                 
			{                                               
				condVal = "3";                          
				condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is").replaceAll("&#39;","'");            
			}                                               
			else if(oper == 1)                              
			{                                               
				condVal = "4";                          
				condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.isnot").replaceAll("&#39;","'");         
			}                                               	
		}
		else if(firstPerInd == (valLength-2) && oper == 2 && firstPerInd == lastPerInd)      
		{                                                     
			// One asterisk just before the closing quote is a begins-with test. Example: "abc*"
			// with quotes is 6 long with the asterisk at 4, and substring(1,4) gives abc.
			condVal = "5";                   
			condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.begins").replaceAll("&#39;","'");     
			names = names.substring(1,firstPerInd);               
		}  
		else if(firstPerInd == 1 && oper == 2 && firstPerInd == lastPerInd)   
		{                                                     
			// One asterisk right after the opening quote is an ends-with test. Example: "*abc"
			// with quotes is 6 long with the asterisk at 1, and substring(2,5) gives abc.
			condVal = "6";                   
			condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.ends").replaceAll("&#39;","'");       
			names = names.substring(2,valLength-1);               
		}   

		// When the stored values carry wildcards, everything after the kind prefix is replaced by
		// the stripped names, e.g. 9,*abc* becomes 9,abc, so getNewCriteria can add the asterisks
		// again for the same code on save.
		if(values.indexOf("*") != -1)
		{
			values = values.substring(0,values.indexOf(",")+1) + names;
		}

		// Greater and less than apply only when no asterisk rule already chose a code; these are
		// the condVal 7 and 8 that getRuleCriteria turns back into comparators 5 and 7.
		if(condVal == null && oper == 5)    
		{                                                  
			condVal = "7";                   
			condName = "Greater than";	
                } 	

		if(condVal == null && oper == 7)    
		{                                                  
			condVal = "8";                   
			condName = "Less than";	
                } 	

		condName = criteriaName+" "+condName;

		// The row number picks which setters are used; setGroupResourcesFormValues passes at most
		// 19, so row 20 is never filled here, and numbers outside 1 to 20 are ignored.
		switch(row)                                           
		{                                                     
			case 1 : f.setRowVal1(values);                                        
				f.setRowName1(names);                                         
				f.setRowCond1(condName);                                      
				f.setRowCondVal1(condVal);                                    
				break;                                        
			case 2 : f.setRowVal2(values);                                        
				f.setRowName2(names);                                         
				f.setRowCond2(condName);                                      
				f.setRowCondVal2(condVal);                                    
				break;                                        
			case 3 : f.setRowVal3(values);                                        
				f.setRowName3(names);                                         
				f.setRowCond3(condName);                                      
				f.setRowCondVal3(condVal);                                    
				break;                                        
			case 4 : f.setRowVal4(values);                                        
				f.setRowName4(names);                                         
				f.setRowCond4(condName);                                      
				f.setRowCondVal4(condVal);                                    
				break;                                        
			case 5 : f.setRowVal5(values);                                        
				f.setRowName5(names);                                         
				f.setRowCond5(condName);                                      
				f.setRowCondVal5(condVal);                                    
				break;                                        
			case 6 : f.setRowVal6(values);                                        
				f.setRowName6(names);                                         
				f.setRowCond6(condName);                                      
				f.setRowCondVal6(condVal);                                    
				break;                                        
			case 7 : f.setRowVal7(values);                                       
				f.setRowName7(names);                                         
				f.setRowCond7(condName);                                      
				f.setRowCondVal7(condVal);                                    
				break;                                        
			case 8 : f.setRowVal8(values);                                        
				f.setRowName8(names);                                         
				f.setRowCond8(condName);                                      
				f.setRowCondVal8(condVal);                                    
				break;                                        
			case 9 : f.setRowVal9(values);                                              
				f.setRowName9(names);                                         
				f.setRowCond9(condName);                                      
				f.setRowCondVal9(condVal);                                    
				break;                                        
			case 10 : f.setRowVal10(values);       		                          
				f.setRowName10(names);                                        
				f.setRowCond10(condName);                                     
				f.setRowCondVal10(condVal);                                   
				break;                                        
			case 11 : f.setRowVal11(values);                                      
				f.setRowName11(names);                                        
				f.setRowCond11(condName);                                     
				f.setRowCondVal11(condVal);                                   
				break;                                        
			case 12 : f.setRowVal12(values);                                      
				f.setRowName12(names);                                        
				f.setRowCond12(condName);                                     
				f.setRowCondVal12(condVal);                                   
				break;                                        
			case 13 : f.setRowVal13(values);                                      
				f.setRowName13(names);                                        
				f.setRowCond13(condName);                                     
				f.setRowCondVal13(condVal);                                   
				break;                                        
			case 14 : f.setRowVal14(values);                                      
				f.setRowName14(names);                                        
				f.setRowCond14(condName);                                     
				f.setRowCondVal14(condVal);                                   
				break;                                        
			case 15 : f.setRowVal15(values);                                      
				f.setRowName15(names);                                        
				f.setRowCond15(condName);                                     
				f.setRowCondVal15(condVal);                                   
				break;                                        
			case 16 : f.setRowVal16(values);                                      
				f.setRowName16(names);                                        
				f.setRowCond16(condName);                                     
				f.setRowCondVal16(condVal);                                   
				break;                                        
			case 17 : f.setRowVal17(values);                                      
				f.setRowName17(names);                                        
				f.setRowCond17(condName);                                     
				f.setRowCondVal17(condVal);                                   
				break;                                        
			case 18 : f.setRowVal18(values);                                      
				f.setRowName18(names);                                        
				f.setRowCond18(condName);                                     
				f.setRowCondVal18(condVal);                                   
				break;                                        
			case 19 : f.setRowVal19(values);                                      
				f.setRowName19(names);                                        
				f.setRowCond19(condName);                                     
				f.setRowCondVal19(condVal);                                   
				break;                                        
			case 20 : f.setRowVal20(values);                                      
				f.setRowName20(names);                                        
				f.setRowCond20(condName);                                     
				f.setRowCondVal20(condVal);                                   
				break;                                        
			default : break;                                      
		}
	}
	/**
	 * Under restricted access with a known user, the group must have the given id and match the
	 * CREATEDBY test for that user as merged by SDPAPIUtil.mergeCriteria with the criteria
	 * TechSiteMappingUtil builds; no matching row means not allowed. Without restricted access, or
	 * with no user id, every group is allowed.
	 */
	private Boolean isGroupAllowedForUser(Long loggedUser,Long groupId)throws Exception{
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()  && (loggedUser!= null)){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
			sql.addSelectColumn(Column.getColumn("ResourceGroup", "GROUPID"));
			Criteria cri = new Criteria(Column.getColumn("ResourceGroup", "CREATEDBY"),loggedUser, 0);
            cri = SDPAPIUtil.mergeCriteria(cri,
					TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(loggedUser, "ResourceGroup", "CREATEDBY",true),
					false);	
			cri = cri.and(new Criteria(Column.getColumn("ResourceGroup", "GROUPID"),groupId, 0));
			sql.setCriteria(cri);
			DataObject groupDO=DataAccessUtil.getInstance().get(sql);
			if(!groupDO.containsTable("ResourceGroup")){
				return false;
			}
		}
		return true;
	}
	/**
	 * A missing group and a false ISSTATICGROUP both give false, so callers cannot tell an unknown
	 * id from a dynamic group. The id is passed to the criteria as a string.
	 */
	private boolean isStaticGroup(String groupId)throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"),groupId, 0);
		DataObject resourceGroupDO = DataAccessUtil.getInstance().get("ResourceGroup",criteria);
		if(resourceGroupDO.containsTable("ResourceGroup"))
		{
			Row resourceGroupRow = resourceGroupDO.getFirstRow("ResourceGroup");
			Boolean isStaticGroup=(Boolean)resourceGroupRow.get("ISSTATICGROUP");
			if(isStaticGroup)
			{
				return true;
			}
		}
		return false;
	}
}
