/*
 * Handles every purchase order request for the web client: a "module" request parameter picks one
 * branch of a long if/else chain inside execute, and nothing runs unless the Purchase module and
 * the purchase order module are both enabled. Branches either write a JSON, XML or HTML reply
 * straight to the response and return null, or fill request attributes and end in a forward whose
 * name is the module value, which some branches rewrite first. The loggedUser field is set at the
 * start of each call and read by the add, update, view and new-order branches. setRequestDetails
 * is called only from the new-order branch to pre-fill the order from selected purchase requests.
 */
package com.adventnet.servicedesk.purchase.action;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AggregateColumn;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Keeps one ServiceDeskUtil reference from construction and the id of the user from the latest
 * execute call; every other value is a local of execute or of setRequestDetails.
 */
public class PurchaseOrderAction {

	private static Logger logger = Logger.getLogger(PurchaseOrderAction.class.getName());
	/**
	 * Set once in the constructor and used for module checks, the logged-in user, organization
	 * details and the default currency.
	 */
	private ServiceDeskUtil sdUtil = null;
    
    /**
     * Overwritten at the start of each execute call once both modules are enabled, then read by
     * later branches of the same call as the owner, requester or recent-items user. Because it is
     * an instance field, it holds the value from the most recent call on this object.
     */
    private Long loggedUser = null;
    
    /**
     * Only fetches the shared ServiceDeskUtil; whatever getInstance throws escapes from the
     * constructor.
     */
    public PurchaseOrderAction() throws Exception {
    	sdUtil = ServiceDeskUtil.getInstance();
    }
    /**
     * Returns null when a branch has written the reply itself, and a forward named after the
     * module otherwise. Returns null without writing anything when either module check fails.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {

    	// A new POUtil per call; almost every branch routes its lookups and updates through it.
    	POUtil putil = new POUtil();
    	// Kept as the raw string; branches that need a number parse it with Long.valueOf, which
    	// throws on a missing or non-numeric value and ends in the outer catch.
    	String purchaseOrderId = req.getParameter("poID");

    	// Localized messages for the requester's locale; used for every error and status text
    	// below.
    	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(req);
        // Both the Purchase module flag and the PO module flag must be true; otherwise execute
        // skips straight to returning null.
        if (this.sdUtil.isModuleEnabled("Purchase") && this.sdUtil.isPOModuleEnabled()) {
            logger.log(Level.INFO," Inside PurchaseOrderAction ");
            this.loggedUser = this.sdUtil.getLoggedInUserID(req);
            req.setAttribute("searchModule", "Purchase");
            String module = null;
            module = req.getParameter("module");
            // Interning makes the module string the same object as the equal string literal, which
            // all the == comparisons below depend on. A missing module stays null, so none of the
            // == tests match and the chain reaches its final else.
            if (module != null) {
                module = module.intern();
            }

            
        	try
        	{
        		
     	        // The four permission flags are read once and reused by the branch conditions;
     	        // branches that need an extra permission ask sdAuthUtil again inline.
     	        SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
     	       
     	        Boolean canView = sdAuthUtil.isUserPermitted(req,"ViewPurchaseOrder");
     	        Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreatePurchaseOrder");
     	        Boolean canModify = sdAuthUtil.isUserPermitted(req,"ModifyPurchaseOrder");
     	        Boolean canDelete = sdAuthUtil.isUserPermitted(req,"DeletePurchaseOrder");
     	        MDHSettings.getInstance().isOrganizationAdmin();
     			      	       
     	        // The cast requires the mapped form to be a PurchaseOrderForm; only the add/update
     	        // and new-order branches read from it.
     	        PurchaseOrderForm f = (PurchaseOrderForm)form;
         		// The list view skips the whole dispatcher and reaches the final forward directly,
         		// after tabName is set.
         		if("purchaseOrderListView" != module)
         		{
                	// Replies with the vendor's component information as UTF-8 JSON. vendorID is
                	// required: a missing or non-numeric value throws in Long.valueOf before any
                	// output and falls into the outer catch.
                	if("get_component_details" == module)
           	        {
                		String componentName=null;
                		if(req.getParameter("componentName")!=null)
                		{
                			componentName=req.getParameter("componentName");
                		}
                		Long componentId=null;
                		// componentId is optional and stays null when the parameter is absent.
                		if(req.getParameter("componentId")!=null)
                		{
                			componentId=Long.valueOf(req.getParameter("componentId"));
                		}
               	    	JSONObject jObj=putil.getVendorComponentInfo(Long.valueOf(req.getParameter("vendorID")), req.getParameter("componentName"), componentId);
               	    	res.setContentType("application/json");
               	    	res.setCharacterEncoding("UTF-8");
               	    	PrintWriter out = res.getWriter();
               	    	out.print(jObj);
               	    	out.close();
               	    	return null;
           	        }
                  	// The service counterpart of the component branch; same JSON reply, with
                  	// serviceId optional and vendorID required.
                  	if("get_service_details" == module)
               	    {
                  		String serviceName=null;
                  		if(req.getParameter("serviceName")!=null)
                		{
                			serviceName=req.getParameter("serviceName");
                		}
                		Long serviceId=null;
                		if(req.getParameter("serviceId")!=null)
                		{
                			serviceId=Long.valueOf(req.getParameter("serviceId"));
                		}
                  		JSONObject jObj = putil.getVendorServiceInfo(Long.valueOf(req.getParameter("vendorID")), req.getParameter("serviceName"), serviceId);
               	    	res.setContentType("application/json");
               	    	res.setCharacterEncoding("UTF-8");
               	    	PrintWriter out = res.getWriter();
               	    	out.print(jObj);
               	    	out.close();
               	    	return null;
                  	}
                  	else if("show_add_new_product_page" == module && sdAuthUtil.isUserPermitted(req,"AddingNewProduct"))
    	            {
        		        req.setAttribute("index",req.getParameter("index"));
        		        req.setAttribute("vendorId",req.getParameter("vendorId"));
        		        req.setAttribute("componentTypeId",req.getParameter("componentTypeId"));
        		        req.setAttribute("componentType",req.getParameter("componentType"));
        		        	
        		       	 try 
      		        	{
      		        		// Currency failure does not stop the popup: the error is printed and
      		        		// "$" is shown instead.
      		        		CurrencyUtil cutil = new CurrencyUtil();
      		        		req.setAttribute("currency", cutil.getVendorCurrencySymbol(Long.valueOf(req.getParameter("vendorId"))));
      		        	}
      		        	catch(Exception e) 
      		        	{
      		        		e.printStackTrace();
      		        		req.setAttribute("currency", "$");
            	        }
               	       	 	try
               	   	       {
               	       		// The component types go in as the componentTypeArrayList attribute;
               	       		// failure adds a failure message and still shows the popup.
               	       		ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllComponentType(), req, "componentTypeArrayList");	
               	   	       }
               	   	       catch(Exception ex)
               	   	       {
               	   	    	   ex.printStackTrace();
               	   	    	   ServiceDeskUtil.addFailureMessage(req, bnd.getString("sdp.purchase.producttype.errmsg"), true);
               	   	       }
        		        	 
        		             try
 		        	    	 {
 		        	    		// The software list is built only in the IT helpdesk setting;
 		        	    		// otherwise softwareList is never set.
 		        	    		if(MDHSettings.getInstance().isITHelpdesk()){
 		        	    		HashMap softwarelist = new SoftwareUtil().getAllManagedSoftwares();
 		        	    		SelectQuery query1 = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
 		        	    		query1.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
 		        	    		query1.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
 		        	    		// Collects every SOFTWAREID already linked in
 		        	    		// ComponentDefinitionSoftware, so those softwares can be dropped
 		        	    		// from the choices.
 		        	    		ArrayList excludedIDs = new ArrayList();
 		        	    		DataObject dObj1 = DataAccessUtil.getInstance().get(query1);
 		        	    		Row row1=null;
 		        	    		Iterator<Row> itr = dObj1.getRows("ComponentDefinitionSoftware");
 		        	    		while(itr.hasNext()) {
 		        	    			row1=itr.next();
 		        	    			Long compId = (Long) row1.get("SOFTWAREID");
 		        	    			excludedIDs.add(compId);
 		        	    		}
 		        	    		// Removes the linked ids from the map's keys, which removes their
 		        	    		// entries. Example: managed softwares keyed 1, 2 and 3 with a row
 		        	    		// holding SOFTWAREID 2 leave 1 and 3 in softwareList.
 		        	    		softwarelist.keySet().removeAll(excludedIDs);
 		        	    		ServiceDeskUtil.getAsArrayList(softwarelist, req, "softwareList");
 		        	    		}
 		        	    	 }
 	    					 catch(Exception e)
 	    					 {
 	    						// A failure in the software list is logged and shown as a failure
 	    						// message, and the popup still opens.
 	    						String message = bnd.getString("sdp.purchase.softwarelist.errmsg");
 	    						logger.log(Level.SEVERE, message, e);
 	    			        	ServiceDeskUtil.addFailureMessage(req, message, true);
 	    					 }
        		        	
        		        	 // The rename makes the final forward target the product popup rather
        		        	 // than a mapping named after the request module.
        		        	 module =  "productPopUpPage";
    	            }
                  	else if("add_new_service_page" == module && sdAuthUtil.isUserPermitted(req,"AddingNewVendorService"))
    	            {
        		        req.setAttribute("vendorId",req.getParameter("vendorId"));
        		        req.setAttribute("index",req.getParameter("index"));
        		        CurrencyUtil cutil = new CurrencyUtil();
        		        req.setAttribute("currency",  cutil.getVendorCurrencySymbol(Long.valueOf(req.getParameter("vendorId"))));
        		        req.setAttribute("serviceTypeItr", new VendorServicesUtil().getAllVendorServicesTypeItr());
        		        module =  "servicePopUpPage";
                    }
                  	else if("addNewServiceItem" == module && sdAuthUtil.isUserPermitted(req,"AddingNewVendorService"))
          	        {
          	        	String vendorId = req.getParameter("vendorId");
          	        	String serviceName = req.getParameter("serviceName");
          	        	String servicePartNo = req.getParameter("servicePartNo");
          	        	String serviceTypeId = req.getParameter("serviceType");
          	        	String servicePrice = req.getParameter("servicePrice");
          	        	// A blank or missing price becomes "0.00" so Double.valueOf does not fail;
          	        	// the tax rate below gets the same default.
          	        	if(servicePrice == null || "".equals(servicePrice))
          	        	{
          	        		servicePrice = "0.00";
          	        	}
          	        	String serviceTaxRate = req.getParameter("serviceTaxRate");
          	        	if(serviceTaxRate == null || "".equals(serviceTaxRate))
          	        	{
          	        		serviceTaxRate = "0.00";
          	        	}
          	        	
          	            res.setContentType("application/json");
          				res.setCharacterEncoding("UTF-8");
          				// Served as an attachment named newServiceResponse.json, the same pattern
          				// the site and vendor lookups use.
          				res.setHeader("Content-disposition", "attachment; filename=newServiceResponse.json");
          				PrintWriter pout = res.getWriter();	
          				String message = putil.addNewServiceItem(Long.valueOf(vendorId), serviceName,servicePartNo,Long.valueOf(serviceTypeId),Double.valueOf(servicePrice),Double.valueOf(serviceTaxRate));	
          				JSONObject response = new JSONObject();
          				// Maps the result string from addNewServiceItem to a reply: the two
          				// duplicate cases and the invalid-input key get status 500 with a
          				// localized message, SuccessfullyAssociated gets 200, and any other string
          				// gets the generic 500 message.
          				if("duplicate_association".equals(message))
    			        {
    			        	response.put("status", "500").put("message", bnd.getString("ae.admin.vendorassociation.duplicatevendor.message"));
    			        }
    			        else if("duplicate_service".equals(message))
    			        {
    			        	response.put("status", "500").put("message", bnd.getString("ae.admin.vendorservice.duplicatename.error"));
    			        }
    			        else if("SuccessfullyAssociated".equals(message)) {
    			        	
    			        	// The success reply echoes the service name and the XML-encoded row
    			        	// index, so the client can tell which item row the new service belongs
    			        	// to.
    			        	response.put("status", "200").put("message", message)
    			        	.put("servicename", serviceName).put("index", XSSEncoder.getInstance().encodeXML(req.getParameter("index")));
    			        }
    			        else if("sdp.api.errormessage.invalid.inputdata".equals(message))
    			        {
    			        	// Here the returned string is itself the resource key, so it is looked
    			        	// up directly.
    			        	response.put("status", "500").put("message", bnd.getString(message));
    			        }
    			        else
    			        {
    			        	response.put("status", "500").put("message", bnd.getString("ae.admin.vendorservice.add.commonerrormeesage"));
    			        }
          				
          				pout.print(response);
          				pout.close();
          				return null;
          	        }
                 	//Start of Receive Items
    	          	else if("ReceiveItems" == module)
         	        {
                 		
            			Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			
            			if("Canceled".equals(currentStatusName) || "Closed".equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("Closed".equals(currentStatusName) ? "sdp.purchase.status.closed.information" : "sdp.purchase.status.canceled.information"));
            				return mapping.findForward("AuthError");
            			}
             		
                 		return mapping.findForward(module);
             	    }
    	          	//End of Receive Items
    	          	//Start of received items
    	          	else if("received_items" == module && (canCreate || canModify))
         	        { 
            			Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			
            			if("Canceled".equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
            				return mapping.findForward("AuthError");
            			} else if("Closed".equals(currentStatusName)) {
        					req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.closed.information"));
        					return mapping.findForward("AuthError");
        				}
            			
            			
                		String openReconcileWindow = null;
                		Integer countOfConflictWS = null;
                		
                		res.setContentType("text/xml");
        				res.setCharacterEncoding("UTF-8");
        				PrintWriter pout = res.getWriter();
        				String status = null;
        				try
                		{
                			PurchaseOrderAPIUtil poApiUtil = new PurchaseOrderAPIUtil();
                			// receiveItems reads the request directly and leaves
                			// openReconcileWindow and countOfConflictWS as request attributes,
                			// which are read right after it returns.
                			status = poApiUtil.receiveItems(req);
                			openReconcileWindow = (String)req.getAttribute("openReconcileWindow");
                			countOfConflictWS = (Integer)req.getAttribute("countOfConflictWS");
        					
                		}
                		catch(Exception e)
                		{
                			
                			// Any failure while receiving gives status 500 with the exception
                			// message; nothing else is written.
                			e.printStackTrace();
                			pout.print("<result>");//No I18N
                			pout.print("<status>500</status>");
                			pout.print("<error>"+e.getMessage()+"</error>");//No I18N
                			pout.print("</result>");//No I18N
                			pout.close();
                			return null;
                		}
                		pout.print("<result>");//No I18N
                		// Items Received or Partially Received gives status 200; any other result
                		// gives 300. mstatus always carries the raw text so the client can show
                		// it.
                		if(status.equals("Items Received") || status.equals("Partially Received")){//No I18N
                			pout.print("<status>200</status>");//No I18N
                		}
                		else{
                			pout.print("<status>300</status>");//No I18N
                		}
                		pout.print("<mstatus>"+status+"</mstatus>");//No I18N
                		// Reconcile details are added only on success and only when receiveItems
                		// set a window value. Example: Partially Received with openReconcileWindow
                		// set adds both tags; a status of 300 never does.
                		if(openReconcileWindow != null && (status.equals("Items Received") || status.equals("Partially Received"))){//No I18N
                			pout.print("<openReconcileWindow>"+XSSEncoder.getInstance().encodeXML(openReconcileWindow)+"</openReconcileWindow>");//No I18N
                			pout.print("<countOfConflictWS>"+countOfConflictWS+"</countOfConflictWS>");//No I18N
                		}
                		pout.print("</result>");
                		pout.close();
           
            			return null;
             	    }	//End of received items
    	          	//Start of show History
    	          	else if("show_history" == module && canView)
                 	{
            		     res.setContentType("text/html");
            		     res.setCharacterEncoding("UTF-8");
            		     PrintWriter pout = res.getWriter();
            		 	 DataObject dObj = putil.getPOHistory(Long.valueOf(purchaseOrderId));
            		 	 JDynamiTe dynamiTe = new JDynamiTe();
            		 	 dynamiTe.setInput(SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customtemplate"+File.separator + "pohistory.html");  //No I18N
            		 	 if(dObj.containsTable("POHistory"))
                 		 {
                 		    Iterator i = dObj.getRows("POHistory");
                 		    while(i.hasNext()){
            			     Row row = (Row)i.next();
            			     // doneBy starts as the owner id in text form and is replaced by the
            			     // user's first name when the same DataObject holds a matching AaaUser
            			     // row.
            			     String doneBy = row.get("OPERATIONOWNERID").toString();
            			     Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), doneBy, 0);
            			     Iterator it1 = dObj.getRows("AaaUser", c);
       				                 if (it1.hasNext())
       				                 {
       				                    Row userRow = (Row) it1.next();
       				                    doneBy = (String) userRow.get("FIRST_NAME");
       				                 }
       				                 String integrationKeyName=null;
       				                 // The integration key name is resolved only when the row has
       				                 // a key id and the lookup table came back with the history.
       				                 Long integrationKeyID=row.getLong("INTEGRATIONKEYID");
       				                 if(integrationKeyID !=null && dObj.containsTable("IntegrationKeyDefinition")){
       				                	 integrationKeyName = dObj.getRow("IntegrationKeyDefinition",  new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"),integrationKeyID, 0)).getString("NAME");
       				                 }
       				                 // The order name and custom id are set again on every row;
       				                 // all rows belong to the same order, so the last value
       				                 // matches the others.
       				                 c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), row.get("PURCHASEORDERID"), 0);
     			                     it1 = dObj.getRows("PurchaseOrder", c);
            			     if (it1.hasNext()) {
            		                     Row userRow = (Row) it1.next();									
            		                     dynamiTe.setVariable("PONAME", XSSEncoder.getInstance().encodeHTML((String)userRow.get("PONAME")));//No I18N
            		                     dynamiTe.setVariable("POCUSTOMID", XSSEncoder.getInstance().encodeHTML((String)userRow.get("POCUSTOMID")));//No I18N
            		                 }
            		             // The invoice and payment operations listed here are left out of
            		             // the rendered history.
            		             ArrayList<String> excludeOperations = new ArrayList<>(); 
            					 excludeOperations.add("po_invoice_add");//No I18N
            					 excludeOperations.add("po_invoice_edit");//No I18N
            					 excludeOperations.add("po_invoice_delete");//No I18N
            					 excludeOperations.add("po_payment_add");//No I18N
            					 excludeOperations.add("po_payment_edit");//No I18N
            					 excludeOperations.add("po_payment_delete");//No I18N
            			    	 String operation = (String) row.get("OPERATION");
            			    	 dynamiTe.setVariable("sdp.purchase.listViewI.poName", bnd.getString("sdp.purchase.listViewI.poName"));
            			     	 dynamiTe.setVariable("sdp.purchase.listViewI.po", bnd.getString("sdp.purchase.listViewI.po"));
            			    	 String operationalTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("OPERATIONTIME"), "N/A");//No I18N
            					 // Rows with no operation are always shown; others are shown
            					 // unless they are in the exclusion list.
            					 if(operation == null || ( operation!= null && !excludeOperations.contains(operation))) {
            					 dynamiTe.setVariable("HISTORYINFO", putil.getHistoryInfo(dObj,(Long) row.get("HISTORYID"),doneBy, integrationKeyName, operationalTime,(String)row.get("COMMENTS"),req ));
         		             // Each parseDynElem call appends one more copy of the
         		             // POHISTORY_DETAILS block filled with the variables set so far.
         		             dynamiTe.parseDynElem("POHISTORY_DETAILS");//No I18N
            					 }
                 		    }
                 		}
                 		dynamiTe.parse();
                 		pout.print(dynamiTe.toString());
                 		pout.close();
             			return null;
                 	}	//End of show History
    	          	//Start of Delete PO
    	          	else if("delete_po" == module && canDelete)
          	        {
         	            String[] purchaseOrderID=req.getParameterValues("checkbox");
             	        if(purchaseOrderID != null){
             	        	for(String tempPOId : purchaseOrderID){
             	        		String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(tempPOId));
                     			if("Closed".equals(currentStatusName) || "Partially Received".equals(currentStatusName)) {
                     				String message = "Closed".equals(currentStatusName) ? bnd.getString("sdp.purchase.status.closed.information") : bnd.getString("sdp.purchase.status.partiallyreceived.information");
                     				req.setAttribute("ErrorMsg", message);
                     				return mapping.findForward("AuthError");
                     			}
             	        	}
             	        }
         		        res.setContentType("text/xml");
            			res.setCharacterEncoding("UTF-8");
            			PrintWriter pout = res.getWriter();
                 		try
                 		{						
                 			//Transaction begins
                 			ResourcesUtil.getInstance().getUserTransaction().begin();
                 			putil.deletePurchaseOrder(purchaseOrderID);
                 			//Transaction commits
                 			ResourcesUtil.getInstance().getUserTransaction().commit();
                 			// After the commit, the deleted ids are converted to Longs and removed
                 			// from the recent-items list under the PurchaseOrder type.
                 			if(purchaseOrderID!=null){
                 				Long[] purchaseOrderList=new Long[purchaseOrderID.length];
                 				int i=0;
		         		   	   for(String tempPOId : purchaseOrderID){
			        		   	purchaseOrderList[i]=Long.valueOf(tempPOId);
			        		   	i++;
		         		   	   }
		         		   	   ServiceDeskUtil.getInstance().deleteRecentItems("PurchaseOrder", purchaseOrderList); //No I18N
                 		   	}
                 		}
                 		catch(Exception e)
                 		{
                 			// The rollback message is only logged text; the client receives status
                 			// 500 with no detail.
                 			ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete purchase Order."); //No I18N
                 			e.printStackTrace();
                 			pout.print("<result>");//No I18N
                 			pout.print("<status>500</status>");
                 			pout.print("</result>");//No I18N
                 			pout.close();
                 			return null;
                 		}
                 		pout.print("<result>");//No I18N
                 		pout.print("<status>200</status>");
                 		pout.print("</result>");//No I18N
                 		pout.close();
                 		return null;
          	        }	//End of Delete PO
    	          	//Start of Delete Invoice Details
    	          	else if("delete_invoice" == module && canModify)
             	    {
        		        String inventoryDateID = req.getParameter("invDetID"); 
        		        String poId = req.getParameter("poID");
        		        String currentStatusName = putil.getPurchaseOrderStatus(new Long(poId));
            			if("Closed".equals(currentStatusName) || "Canceled".equals(currentStatusName)) {
            				String message = "Closed".equals(currentStatusName) ? bnd.getString("sdp.purchase.status.closed.information") : bnd.getString("sdp.purchase.status.canceled.information");
            				req.setAttribute("ErrorMsg",message);
            				return mapping.findForward("AuthError");
            			}
        		        res.setContentType("text/xml");
            			res.setCharacterEncoding("UTF-8");
            			PrintWriter pout = res.getWriter();	
            			try
            			{
            				putil.deleteInvoice(poId,inventoryDateID);
            			}
            			catch(Exception e)
            			{
            				e.printStackTrace();
            				pout.print("<result>");//No I18N
                 			pout.print("<status>500</status>");
            				pout.print("<error>"+e.getMessage()+"</error>");//No I18N
                 			pout.print("</result>");//No I18N
                 			pout.close();
                 			return null;
            			}
            			pout.print("<result>");//No I18N
            			pout.print("<status>200</status>");//No I18N
            			pout.print("</result>");//No I18N
            			pout.close();
            			return null;
             	    }
    	          	//End of Delete Invoice Details
    	          	//Start of Delete Payment Details
    	          	else if("delete_payment" == module && canModify)
           	        {	
        		        String paymentDateID = req.getParameter("paymentDetID");
        		        String poId = req.getParameter("poID");
        		        String currentStatusName = putil.getPurchaseOrderStatus(new Long(poId));
            			if("Closed".equals(currentStatusName) || "Canceled".equals(currentStatusName)) {
            				String message = "Closed".equals(currentStatusName) ? bnd.getString("sdp.purchase.status.closed.information") : bnd.getString("sdp.purchase.status.canceled.information");
            				req.setAttribute("ErrorMsg",message);
            				return mapping.findForward("AuthError");
            			}
        		        res.setContentType("text/xml");
            			res.setCharacterEncoding("UTF-8");
            			PrintWriter pout = res.getWriter();	
            			try
            			{
            				putil.deletePayment(poId,paymentDateID);
            			}
            			catch(Exception e)
            			{
            				e.printStackTrace();
            				pout.print("<result>");//No I18N
                 			pout.print("<status>500</status>");
            				pout.print("<error>"+e.getMessage()+"</error>");//No I18N
                 			pout.print("</result>");//No I18N
                 			pout.close();
                 			return null;
            			}
            			pout.print("<result>");//No I18N
            			pout.print("<status>200</status>");//No I18N
            			pout.print("</result>");//No I18N
            			pout.close();
            			return null;
        		    }    	          	
    	          	else if("update_list_view" == module)
                    {
                		// nothing to do here; the request is forwarded to the list view below
                    }
    	          	//Start of get Site Details
    	          	else if("get_site_details" == module)
                    {
                    	String siteId = req.getParameter("siteid");//No I18N
            	    	res.setContentType("application/json");//No I18N
           				res.setCharacterEncoding("UTF-8");//No I18N
           				res.setHeader("Content-disposition", "attachment; filename=siteDetails.json");//No I18N
           				PrintWriter pout = res.getWriter();	
           				Hashtable site = null;
           				JSONObject responseJSON = new JSONObject();
                    	try
                    	{
                    		site = sdUtil.getOrganizationDetails(Long.valueOf(siteId));
                    	}
                    	catch(Exception ex)
                    	{
                    		ex.printStackTrace();
                    		responseJSON.put("status", "500");
                    		pout.print(responseJSON);
                    		pout.close();
                    		return null;
                    	}
                    	String value = (String) putil.checkEmptyValue(site.get("NAME"));//No I18N
                		responseJSON.put("status", "200") //No I18N
                		.put("name", value)//No I18N
                		.put("address", putil.checkEmptyValue(putil.getOrgAddress(site,"##")));//No I18N
                		pout.print(responseJSON);
                		pout.close();
                		site = null;
                		return null;
                    }	//End of get Site Details
    	          	//Start of get Vendor Details
    	          	else if("get_vendor_details" == module && canView)
                    {
                    	String vendorid = req.getParameter("vendorid");//No I18N
            	    	res.setContentType("application/json");//No I18N
           				res.setCharacterEncoding("UTF-8");//No I18N
           				res.setHeader("Content-disposition", "attachment; filename=vendorDetails.json");//No I18N
           				PrintWriter pout = res.getWriter();	
           				Hashtable vendor = null;
           				JSONObject responseJSON = new JSONObject();
           				vendor = new Hashtable();
           				if(vendorid.equals("-1")){//No I18N
           					responseJSON.put("status", "200").put("name", "-").put("address", "-");//No I18N //No I18N
           					responseJSON.put("phone", "-").put("fax", "-");//No I18N //No I18N
           					responseJSON.put("CONTACT_PERSON", "-").put("Email", "-");//No I18N //No I18N
           					pout.print(responseJSON);
                    		pout.close();
                    		vendor = null;
                    		return null;
           				}
                    	try
                    	{
                    		// The active-vendor map for this id is copied into the Hashtable that
                    		// getOrgAddress and the field reads below use.
                    		HashMap vendorDetails = VendorUtil.getInstance().getActiveVendors(Long.valueOf(vendorid));
                    		vendor=new Hashtable(vendorDetails);
                    	}
                    	catch(Exception ex)
                    	{
                    		ex.printStackTrace();
                    		responseJSON.put("status", "500");
                    		pout.print(responseJSON);
                    		pout.close();
                    		vendor = null;
                    		return null;
                    	}
                    	String value = (String) putil.checkEmptyValue(vendor.get("NAME"));//No I18N
                		responseJSON.put("status", "200") //No I18N
                		.put("name", value)//No I18N
                		.put("address", putil.checkEmptyValue(putil.getOrgAddress(vendor,"##")));//No I18N
                		// Each field goes through checkEmptyValue, the same as name and address,
                		// so the reply always carries all six keys.
                		responseJSON.put("phone", putil.checkEmptyValue(vendor.get("PHONE"))).put("fax", putil.checkEmptyValue(vendor.get("FAX")));//No I18N //No I18N
                		responseJSON.put("CONTACT_PERSON", putil.checkEmptyValue(vendor.get("CONTACT_PERSON"))).put("Email", putil.checkEmptyValue(vendor.get("EMAIL_ID")));//No I18N //No I18N
                		pout.print(responseJSON);
                		pout.close();
                		vendor = null;
                		return null;
                    }	//End of get Vendor Details
    	          	//Start of  Print Preview
    	          	else if("print_preview" == module && canView)
            		{
                		res.setContentType("text/html");//No I18N
                		res.setCharacterEncoding("UTF-8");//No I18N
                		PrintWriter pout = res.getWriter();
                		try
                		{
                    		HashMap custom_param = new LinkedHashMap(1);
                    		Boolean showImage = (Boolean)DBUtilities.getInstance().getResultObject("SDOrgDetail", null, "DISPLAYLOGOINPO");//No I18N 
                    		// The company logo URL is added only when the organization setting
                    		// DISPLAYLOGOINPO is true.
                    		if(showImage){
                				String url = ServiceDeskUtil.getInstance().getCompanyLogo("getURL");
                				custom_param.put("COMPANYLOGO",url);//No I18N
                			}
                    		// Each HIDE pair is set to the open and close HTML comment markers, so
                    		// the template sections they surround become comments in the printed
                    		// page.
                    		custom_param.put("HIDE_POPREVIEW_HEADER_START","<!--");//No I18N
                    		custom_param.put("HIDE_POPREVIEW_HEADER_END","-->");//No I18N
                    		custom_param.put("HIDE_TAG_START_FOR_ATTACHEMENT_PRINTPREVIEW","<!--");//No I18N
                    		custom_param.put("HIDE_TAG_END_FOR_ATTACHEMENT_PRINTPREVIEW","-->");//No I18N
                    		
                    		custom_param.put("HIDE_APPROVE_TAG_START","<!--");//No I18N 
                    		custom_param.put("HIDE_APPROVE_TAG_END","-->");//No I18N
                    		// The CSP nonce is passed so inline scripts in the template can carry
                    		// it.
                    		custom_param.put("SDPNONCE", SecurityUtil.getInstance().getCSPNonce(req));//No I18N
                    		custom_param.put("PO_CURRENCY", putil.getPOCurrencySymbol(Long.valueOf(purchaseOrderId)));
                    		Boolean darkMode = (Boolean) PersonalizationUtil.getInstance().getPersonalizedValue("userTheme", "nightMode");//No I18N
                    		// A missing theme setting shows as "false" rather than null.
                    		custom_param.put("DARK_MODE", darkMode == null ? "false":Boolean.toString(darkMode));//No I18N
                    		pout.println(putil.getPrintPreviewHTML(null, Long.valueOf(purchaseOrderId), SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customtemplate"+File.separator + "poprintpreview.html", custom_param, req).toString()); //No I18N
                		}
                		catch(Exception e)
                		{
                	     // On failure the page shows only the HTML-encoded exception message;
                	     // String.valueOf turns a null message into text.
                	     e.printStackTrace();
                	     pout.println(XSSEncoder.getInstance().encodeHTML(String.valueOf(e.getMessage())));
                		}
                		pout.close();
                		return null;
            		}
    	          	//End of  Print Preview
    	          	//Start of Add and Update PO
    	          	else if(("add_new_po" == module && canCreate) || ("update_po" == module && canModify))
         	   		{
          	        	String purchaseOrderID = req.getParameter("po_id");
          	        	if("update_po" == module && purchaseOrderID != null && !"".equals(purchaseOrderID.trim())){
          	        		String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(purchaseOrderID));
          	        		if("Canceled".equals(currentStatusName)) {
                  				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
                  				return mapping.findForward("AuthError");
                  			} else if("Closed".equals(currentStatusName)) {
                 				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.closed.information"));
                 				return mapping.findForward("AuthError");
                 			}
          	        	}
          	        	
          	        	// With restricted access, every linked purchase request's site must be
          	        	// accessible to the technician; the first one that is not sends the whole
          	        	// save to AuthError.
          	        	if(f.getRequestIds() != null && ServiceDeskUtil.getInstance().isRestrictedAccess()){
          	        		PurchaseRequestRepository requestRepository = new PurchaseRequestRepository();
          	        		List<Long> pr_List = new ArrayList<Long>(Arrays.asList(f.getRequestIds()));
          	        		for(int i=0;i<pr_List.size();i++){
          	        			Long siteId = requestRepository.getPurchaseRequestSiteId(pr_List.get(i));
          	        			if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)){
          	        				return mapping.findForward("AuthError");
          	        			}
          	        		}
          	        		
          	        	}
          	        	
          	        	res.setContentType("text/xml");
            			res.setCharacterEncoding("UTF-8");
            			PrintWriter pout = res.getWriter();
            			DataObject poDO = null;	
            			// The requester name from the form must resolve to a user id; otherwise
            			// status 500 with the localized message is sent before anything is saved.
            			Long req_id = putil.getRequesterID(f.getReqName());
            			if(req_id == null){
            				String error =  bnd.getString("sdp.purchase.requester.exists");
            				pout.print("<result>");//No I18N
                 			pout.print("<status>500</status>");
                 			pout.print("<error>"+error+"</error>");//No I18N
                 			pout.print("</result>");//No I18N
                 			pout.close();
                 			return null;
            			}
            			try
                 		{
            				// One call either inserts or updates, chosen by the module value
            				// passed in, and returns the saved rows.
            				poDO = putil.updatePurchaseOrder(module,req,purchaseOrderID, loggedUser, f); 
                 		}
                 		catch(Exception ex)
                 		{
                 			ex.printStackTrace();
                 			String message = ex.getMessage();
                 			if(message != null)
                 			{
                 				// Lowercased insert failures and duplicate-key texts become the
                 				// localized "order exists" message; any other message is sent
                 				// unchanged in status 501.
                 				if(message.toLowerCase().indexOf("exception occured while inserting rows") >= 0 || message.toLowerCase().indexOf("duplicate entry") >= 0 || message.toLowerCase().indexOf("purchaseorder_uk") >= 0){//No I18N
                 					message = bnd.getString("sdp.purchase.po.exists");
                 				}
                 				else if(ServiceDeskUtil.isMSPLicense() && message.indexOf("INSERT INTO PurchaseOrder") >=0)
                 				{
                 					message = bnd.getString("sdp.purchase.po.exists");
                 				}
                 			}
                 			else
                 				message = bnd.getString("sdp.purchase.addpo.errorunabletoadd");
                 			pout.print("<result>");//No I18N
                 			pout.print("<status>501</status>");
                 			pout.print("<error>"+message+"</error>");//No I18N
                 			pout.print("</result>");//No I18N
                 			pout.close();
                 			return null;
                 		}
            			 Row poRow = poDO.getFirstRow("PurchaseOrder");
              		   	 // Recent-items updates are best effort: a failure is logged and the save
              		   	 // still replies 200.
              		   	 try{
              		   		//Updating and direct storing the recent items list.
            				ServiceDeskUtil.getInstance().updateRecentItemsList(poRow.get("PURCHASEORDERID"),"PurchaseOrder",loggedUser);//No I18N
            	        }catch(Exception srilExp){
            	            logger.log(Level.SEVERE, "Exception while setting recent item list", srilExp); //No I18N
            	        }
              		   	
            	        String operation="update";
                    	if("add_new_po" == module){
                    		// Only creation links the selected purchase requests to the new order,
                    		// using the new id and custom id from the saved row.
                    		if(f.getRequestIds() != null){//This is for PR association
                    			PurchaseRequestFactory prFactory = new PurchaseRequestFactory();
                    			prFactory.associatePurchaseRequest((Long)poRow.get("PURCHASEORDERID"), f.getRequestIds(), (String)poRow.get("POCUSTOMID"), true);
                    		}
                    		operation = "add";//No I18N
                    	}
             	        pout.print("<result>");//No I18N
             			pout.print("<status>200</status>");
             			// operation is add or update and poid is the saved order id, so the client
             			// can tell which order to open next.
             			pout.print("<operation>"+operation+"</operation>");//No I18N
             			pout.print("<poid>"+poRow.get("PURCHASEORDERID")+"</poid>");//No I18N
             			pout.print("</result>");//No I18N
             			pout.close();
             			return null;
    	          	}
    	          	//End of Add and Update PO
    	          	else if("show_associated_requests" == module && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req,"ViewPR"))
                    {
    	          		return mapping.findForward(module);
                    }
    	          	else if("editpo" == module && canModify)
                	{
                 		// The same category iterator is fetched twice, once for each attribute
                 		// name the edit page reads.
                 		req.setAttribute("purchaseCategoryItr",putil.getAllPurchaseCategoryItr());
                  		req.setAttribute("purchaseCategoryItrForEdit",putil.getAllPurchaseCategoryItr());
                  		Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			if("Canceled".equals(currentStatusName) || "Closed".equals(currentStatusName)) {
            				String operation = currentStatusName;
            				String message = "Closed".equals(currentStatusName) ? bnd.getString("sdp.purchase.status.closed.information") : bnd.getString("sdp.purchase.status.canceled.information");
            				res.setContentType("text/xml");
                			res.setCharacterEncoding("UTF-8");
                			PrintWriter pout = res.getWriter();
                			pout.print("<result><status>200</status><operation>" + operation + "</operation><poid>" + poId + "</poid><error>" + message + "</error></result>");
                			pout.close();               			
            				return null;
            			}
                  		req.setAttribute("currency", this.sdUtil.getDefaultCurrency());
                  		req.setAttribute("sites",putil.getAllSiteDetails(null));
                  		HashMap vendorHash = VendorUtil.getInstance().getActiveVendors(null);
             	        // The vendor list attribute is set only when there is at least one active
             	        // vendor.
             	        if(vendorHash.size() > 0)
             	        {
             	        	ServiceDeskUtil.getAsArrayList(vendorHash,req,"vendorArrayList"); //No I18N
             	        }
                  		// Loads the order fields into request attributes in edit mode; the org
                  		// contact fields that follow are formatted the same way as in view and
                  		// refresh_menu.
                  		putil.setPODetails(req,purchaseOrderId, null, "edit");//No I18N
                  		putil.setAdditionalFields(req, module);
                    	Long orgID = sdUtil.getAvailableOrganization();
                    	Hashtable org1 = sdUtil.getOrganizationDetails(orgID);
                    	req.setAttribute("ORG_NAME", putil.checkEmptyValue(org1.get("NAME")));//No I18N
                   		req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org1,"##")));//No I18N
                   		req.setAttribute("LOCATION",putil.checkEmptyValue(org1.get("CITY")));//No I18N
                   		req.setAttribute("EMAILID", putil.checkEmptyValue(org1.get("EMAILID")));//No I18N
                   		req.setAttribute("LANDLINE", putil.checkEmptyValue(org1.get("LANDLINE")));//No I18N
                   		req.setAttribute("MOBILE", putil.checkEmptyValue(org1.get("MOBILE")));//No I18N
                   		req.setAttribute("FAX", putil.checkEmptyValue(org1.get("FAX")));//No I18N
                   		req.setAttribute("WEB_URL", putil.checkEmptyValue(org1.get("WEB_URL")));//No I18N
                   		req.setAttribute("APPROVER_DETAILS",putil.getPOApproverDetails(null));
                   		HashMap ccHash = putil.getCostCenter(null);
             	        if(ccHash.size() > 0)
             	        {
             	        	ServiceDeskUtil.getAsArrayList(ccHash,req,"COSTCENTER"); //No I18N
             	        }
                   		
             	       HashMap glc = putil.getGLCode(null);
            	        if(glc != null && glc.size() > 0) {
            	        	ServiceDeskUtil.getAsArrayList(glc,req,"GLCODE"); //No I18N
            	        }
                   		req.setAttribute("mode", "edit");
                   		// Links to purchase requests change the edit page: the request ids are
                   		// listed and an info message is added.
                   		Map<Long, Long> prDetails = new PurchaseRepository().getRequestsRaisedForPO(poId);
                   		if(prDetails != null && prDetails.size() > 0){
                   			// With exactly one linked request, a request without a cost center
                   			// sets ChangePOcostcenter so the page lets the user pick one.
                   			if(prDetails.size() == 1){
                   				// keySet().toArray()[0] is the single request id when the map has
                   				// one entry.
                   				DataObject prDO = new PurchaseRepository().getProducts(new Long[]{((Long)prDetails.keySet().toArray()[0])});
                   				if(prDO.containsTable("PurchaseRequest")){
                   					Long costCenterId = (Long)prDO.getFirstRow("PurchaseRequest").get("COSTCENTERID");
                   					if(costCenterId == null ){
                   						
                   						req.setAttribute("ChangePOcostcenter", "true");
                   						
                   					}
                   				}
                   			}
                   			req.setAttribute("requestIds", prDetails.keySet());
                   			req.setAttribute("requestFromModule", "PurchaseRequest");
                   			ServiceDeskUtil.addInfoMessage(req, new SDResourceBundle(req).getString("sdp.purchase.order.pr.associated.edit.po"));
                   		}
                   		return mapping.findForward("editPO"); //No I18N
                	}
                
                	else if("view" == module && canView)
                	{
						req.setAttribute("mode", "view");
						req.setAttribute("currency", this.sdUtil.getDefaultCurrency());
						String poName = (String) DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID" ),purchaseOrderId, 0), "PONAME");
						if(poName == null){
							return mapping.findForward("nopurchaseorderfound");
						}
						// A missing or "false" sectionLoad returns the outer view page; any other
						// value fills the full details and forwards to POGeneral.
						if("false".equals(req.getParameter("sectionLoad")) || req.getParameter("sectionLoad") == null)
						{
							return mapping.findForward("viewPurchaseOrder");	
						}
						else{
							putil.setPODetails(req, purchaseOrderId, null, "view"); //No I18N
							putil.setAdditionalFields(req, module);
							// The service request tab needs a service desk build, the
							// ServiceCatalog module and ViewRequests rights; the request tab is on
							// with ViewPR rights or whenever the service tab is on.
							boolean isEnableServiceReqTab = ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && sdAuthUtil.isUserPermitted(req, "ViewRequests");
							boolean isEnableReqTab = sdAuthUtil.isUserPermitted(req, "ViewPR") || isEnableServiceReqTab;
							boolean isAllowedToAssociateReq = false;
							if(isEnableServiceReqTab){
								// Linking service requests needs both request and order modify
								// rights, and is checked only when the service tab is on.
								isAllowedToAssociateReq = sdAuthUtil.isUserPermitted(req,"ModifyRequests") && sdAuthUtil.isUserPermitted(req,"ModifyPurchaseOrder");
							}
							boolean isAllowedToAssociatePR = false;  
							if(isEnableReqTab){
								isAllowedToAssociatePR = sdAuthUtil.isUserPermitted(req, "ModifyPR") && sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
							}
							String poStatus = null;
							// PO_ORG_STATUS is preferred when present; otherwise PO_STATUS, as
							// filled by setPODetails, is used.
							if(req.getAttribute("PO_ORG_STATUS") == null){
								poStatus = (String)req.getAttribute("PO_STATUS");
							}
							else{
								poStatus = (String)req.getAttribute("PO_ORG_STATUS");
							}
							// Purchase requests can be linked only while the order is Open or
							// Pending Approval, on top of the permission check above.
							isAllowedToAssociatePR = isAllowedToAssociatePR && ("Open".equals(poStatus) || "Pending Approval".equals(poStatus));
		                	Long orgID = sdUtil.getAvailableOrganization();
		                	Hashtable org1 = sdUtil.getOrganizationDetails(orgID);
		                	req.setAttribute("ORG_NAME", putil.checkEmptyValue(org1.get("NAME")));//No I18N
		                	req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org1,"##")));//No I18N
		                	req.setAttribute("LOCATION",putil.checkEmptyValue(org1.get("CITY")));//No I18N
		                	req.setAttribute("EMAILID", putil.checkEmptyValue(org1.get("EMAILID")));//No I18N
		                	req.setAttribute("LANDLINE", putil.checkEmptyValue(org1.get("LANDLINE")));//No I18N
		                	req.setAttribute("MOBILE", putil.checkEmptyValue(org1.get("MOBILE")));//No I18N
		                	req.setAttribute("FAX", putil.checkEmptyValue(org1.get("FAX")));//No I18N
		                	req.setAttribute("WEB_URL", putil.checkEmptyValue(org1.get("WEB_URL")));//No I18N
		                	req.setAttribute("APPROVER_DETAILS",putil.getPOApproverDetails(null));
		                	req.setAttribute("ASSOCIATE_REQ", isAllowedToAssociateReq);
		    		   		req.setAttribute("ASSOCIATE_PR", isAllowedToAssociatePR);
		    		   		req.setAttribute("ENABLE_REQ_TAB", isEnableReqTab);
		    		   		req.setAttribute("ENABLE_SERVICE_REQ_TAB", isEnableServiceReqTab);
		    		   		req.setAttribute("ENABLE_PURCHASE_REQ", ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req,"ViewPR") );
		    		   		String statusName = new PurchaseRepository().getPOStatus(Long.valueOf(purchaseOrderId));
							// Canceled orders also show who canceled, when, and the reason from
							// getPODetails.
							if("Canceled".equals(statusName)) {
								HashMap<String, String> poData = putil.getPODetails(Long.valueOf(purchaseOrderId));
								req.setAttribute("doneBy", poData.get("doneBy"));
								req.setAttribute("operationalTime", poData.get("operationalTime"));
								req.setAttribute("comments", poData.get("reason"));
							}
		    		   		try{
			    		   		//Updating and direct storing the recent items list.
			    				ServiceDeskUtil.getInstance().updateRecentItemsList(Long.valueOf(purchaseOrderId),"PurchaseOrder",loggedUser);//No I18N
			    	        }catch(Exception srilExp){
			    	            logger.log(Level.SEVERE, "Exception while setting recent item list", srilExp); //No I18N
			    	        }
		    		   		// Switches the forward to the general order page.
		    		   		module = "POGeneral";
						}
                	}
                	else if("refresh_action_menu" == module && canView)
                	{
						req.setAttribute("mode", "view");
						req.setAttribute("currency", this.sdUtil.getDefaultCurrency());
						putil.setPODetails(req,purchaseOrderId,null,"menuview");//No I18N
						module = "update_top_menu"; //No I18N
                		
                	}
                	else if(module == "newPO" && canCreate)
                	{
                		req.setAttribute("purchaseCategoryItr",putil.getAllPurchaseCategoryItr());
                		req.setAttribute("mode", "new");
                		Long orgID = sdUtil.getAvailableOrganization();
	                	Hashtable org1 = sdUtil.getOrganizationDetails(orgID);
	                	req.setAttribute("ORG_NAME", putil.checkEmptyValue(org1.get("NAME")));//No I18N
	                	req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org1,"##")));//No I18N
	                	req.setAttribute("LOCATION",putil.checkEmptyValue(org1.get("CITY")));//No I18N
	                	HashMap vendorHash = VendorUtil.getInstance().getActiveVendors(null);
	        	        if(vendorHash.size() > 0)
	        	        {
	        	        	ServiceDeskUtil.getAsArrayList(vendorHash,req,"vendorArrayList"); //No I18N
	        	        }
	        	        req.setAttribute("sites",putil.getAllSiteDetails(null));
	        	        req.setAttribute("currency",this.sdUtil.getDefaultCurrency());
         	            req.setAttribute("POREQUESTID", "-"); //No I18N
         	            req.setAttribute("reqName", this.sdUtil.getLoggedInUserName(req));
         	            req.setAttribute("reqID", this.loggedUser);
                    	// Creation date in yyyy-MM-dd form, e.g. 2024-03-05 style text.
                    	req.setAttribute("CREATEDDATE",new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                    	Row row = new CurrencyUtil().getCurrencyDetails(new CurrencyUtil().getBaseCurrencyID());
                    	// Slots are id, name, code and symbol of the base currency;
                    	// setRequestDetails later fills the same attribute in the same order from
                    	// the vendor's currency.
                    	String poCurrencyList[] = new String[4];
     					poCurrencyList[0] = ( (Long) row.get("CURRENCYID") ).toString();
     					poCurrencyList[1] = ( (String) row.get("CURRENCYNAME") );
     					poCurrencyList[2] = ( (String) row.get("CURRENCYCODE") );
     					poCurrencyList[3] = ( (String) row.get("CURRENCYSYMBOL") );
     					req.setAttribute("poCurrencyList",poCurrencyList);
     					
     					HashMap ccHash = putil.getCostCenter(null);
         	            if(ccHash.size() > 0){
          	        	    ServiceDeskUtil.getAsArrayList(ccHash,req,"COSTCENTER"); //No I18N
         	            }
         	            
         	       		HashMap glc = putil.getGLCode(null);
          	            if(glc != null && glc.size() > 0) {
          	        	    ServiceDeskUtil.getAsArrayList(glc,req,"GLCODE"); //No I18N
          	            }
         	            req.setAttribute("OWNERID", this.loggedUser);
         	            req.setAttribute("OWNER",this.sdUtil.getLoggedInUserName(req));
         	            
         	            //Setting default values
         	            DataObject pcvDO = DBUtilities.getInstance().getRows("PurchaseConfigValue",null); //No I18N
     					// Defaults come from the first PurchaseConfigValue row; when the table is
     					// empty none of these attributes is set.
     					if ( pcvDO.containsTable("PurchaseConfigValue") ) { //No I18N
     						Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue"); //No I18N
     						
     						Double taxRate = (Double) pcvRow.get("TAXRATE"); //No I18N
     						if(taxRate != null){
     							req.setAttribute("taxrate",taxRate.toString());
     						}
     						Object shipAddress = pcvRow.get("SHIPADDRESS");
     						Object billAddress = pcvRow.get("BILLADDRESS");
     						String signAuth = pcvRow.get("SIGNAUTHORITY") == null ? "" : pcvRow.get("SIGNAUTHORITY").toString();
     						Boolean taxShipping = (Boolean) pcvRow.get("TAXSHIPPING");
     						req.setAttribute("taxShipping",taxShipping);
     						if(billAddress != null){
     							// Billing and shipping ids are resolved to organization details
     							// and joined with newlines for the text areas, and the raw ids are
     							// kept for the form.
     							Hashtable billadd = sdUtil.getOrganizationDetails(Long.valueOf(billAddress.toString()));
     							req.setAttribute("billingAddress",putil.checkEmptyValue(putil.getOrgAddress(billadd,"\n")));//No I18N
     							req.setAttribute("billAddressID",billAddress.toString());
     						}
     						if(shipAddress != null){
     							Hashtable shipadd = sdUtil.getOrganizationDetails(Long.valueOf(shipAddress.toString()));
     							req.setAttribute("shippingAddress",putil.checkEmptyValue(putil.getOrgAddress(shipadd,"\n")));//No I18N
     							req.setAttribute("shipAddressID",shipAddress.toString());
     						}
     						req.setAttribute("signingAuthority",signAuth);
     						
     						Long pocustomid = (Long) pcvRow.get("CUSTOMPOID");
     						
     						// With no stored custom order id the form starts at "1".
     						req.setAttribute("CUSTOMPO", pocustomid == null ? "1" :pocustomid.toString());
     						
     						String terms = (String) pcvRow.get("TERMS"); //No I18N
     						if(terms != null){
     							req.setAttribute("terms",terms);
     						}
     						
     						String remarks = (String) pcvRow.get("REMARKS"); //No I18N
     						if(remarks != null){
     							req.setAttribute("remarks",remarks);
     						}
     						
     						Long costcenter = (Long) pcvRow.get("COSTCENTER"); //No I18N
     						if(costcenter != null){
     							req.setAttribute("costcenter",costcenter);
     						}
     						
     						String approvers = (String) pcvRow.get("APPROVERID"); //No I18N
     						if(approvers != null){
     							// Approver ids are stored as one comma-separated string. Example:
     							// "4,9" gives the array {"4","9"}.
     							String[] tmp = approvers.split(",");
     							req.setAttribute("approverList",tmp);
     						}
     						
     					}
         	            
         	            req.setAttribute("EMAILID", putil.checkEmptyValue(org1.get("EMAILID")));//No I18N
	                	req.setAttribute("LANDLINE", putil.checkEmptyValue(org1.get("LANDLINE")));//No I18N
	                	req.setAttribute("MOBILE", putil.checkEmptyValue(org1.get("MOBILE")));//No I18N
	                	req.setAttribute("FAX", putil.checkEmptyValue(org1.get("FAX")));//No I18N
	                	req.setAttribute("WEB_URL", putil.checkEmptyValue(org1.get("WEB_URL")));//No I18N
	                	req.setAttribute("VENDOR_LIST",putil.getVendorJS());
	                	putil.setAdditionalFields(req, "new");//No I18N
	                	req.setAttribute("APPROVER_DETAILS",putil.getPOApproverDetails(null));
	                	putil.setApprovers(req);
         	            // Runs after the config defaults, so a purchase request's shipping
         	            // address, cost center and vendor currency replace the values set above.
         	            if(f.getRequestIds() != null){
         	            	setRequestDetails(req, f.getRequestIds());
         	            	req.setAttribute("requestIds", f.getRequestIds());
         	            }
         	            
         	            // Approval is always shown as enabled on the new-order page.
         	            req.setAttribute("ISAPPROVALENABLED", Boolean.TRUE);
                    	module = "POGeneral";                    	
                	} 
                	else if("refresh_menu" == module && canView)
                	{
                		req.setAttribute("mode", "view");
                		req.setAttribute("currency", this.sdUtil.getDefaultCurrency());
                		putil.setPODetails(req, purchaseOrderId,null, "view");//No I18N
                		putil.setAdditionalFields(req,module);
                		Long orgID = sdUtil.getAvailableOrganization();
	                	Hashtable org1 = sdUtil.getOrganizationDetails(orgID);
	                	req.setAttribute("ORG_NAME", putil.checkEmptyValue(org1.get("NAME")));//No I18N
	                	req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org1,"##")));//No I18N
	                	req.setAttribute("LOCATION",putil.checkEmptyValue(org1.get("CITY")));//No I18N
	                	req.setAttribute("EMAILID", putil.checkEmptyValue(org1.get("EMAILID")));//No I18N
	                	req.setAttribute("LANDLINE", putil.checkEmptyValue(org1.get("LANDLINE")));//No I18N
	                	req.setAttribute("MOBILE", putil.checkEmptyValue(org1.get("MOBILE")));//No I18N
	                	req.setAttribute("FAX", putil.checkEmptyValue(org1.get("FAX")));//No I18N
	                	req.setAttribute("WEB_URL", putil.checkEmptyValue(org1.get("WEB_URL")));//No I18N
	                	req.setAttribute("APPROVER_DETAILS",putil.getPOApproverDetails(null));
						return mapping.findForward("viewPO"); //No I18N
                	}

                	else if(module == "reconcilews" && canCreate)
                	{		
                		
                		Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			
            			if("Canceled".equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
            				return mapping.findForward("AuthError");
            			}
                		
                		
                		String resourceid[] = req.getParameterValues("resourceid");
                		// Validation pass: every resource must belong to this order before any
                		// reconcile starts, so one foreign id rejects the whole request.
                		if(resourceid != null && resourceid.length > 0)
                		{
                			for( int i = 0 ; i < resourceid.length ; i++ ) {
                				// A value without a comma has no second part, and reading it in
                				// the next loop throws into the outer catch.
                				String tmp[] = resourceid[i].split(",");
                				String poResID = tmp[0];
                    			if(poResID != null && !putil.isResourceTiedToPO(poId, Long.parseLong(poResID))){
                     				return mapping.findForward("AuthError");
                    			}
                    		}
                		}
                		
                		res.setContentType("text/xml"); //No I18N
                		res.setCharacterEncoding("UTF-8"); //No I18N
                		PrintWriter pout = res.getWriter();
                		
                		if(resourceid != null && resourceid.length > 0)
                		{
                			for( int i = 0 ; i < resourceid.length ; i++ ) {
                				String tmp[] = resourceid[i].split(",");
                				String poResID = tmp[0];
                				String scannedWsName = tmp[1];
                				Long scannedWsId = AssetUtil.getInstance().getWorkstationId(scannedWsName);
                				// Workstations not found by name are skipped without an error.
                				if(poResID != null && scannedWsId != null)
                				{
                					try
                					{
                						AssetUtil.getInstance().reconcile(scannedWsId, Long.parseLong(poResID), "Workstation"); //No I18N
                						
                					} 
                					catch(Exception e)
                					{
                						e.printStackTrace();
                						String message = e.getMessage();
                						// The exception message is tried as a resource key; if
                						// that lookup fails, the raw message is kept. Reconciles
                						// done earlier in the loop are not undone.
                						try{
                							message = bnd.getString(message);
                						} catch(Exception ex){}
                						pout.print("<result>"); //No I18N
                						pout.print("<status>500</status>"); //No I18N
                						pout.print("<error>"+message+"</error>"); //No I18N
                						pout.print("</result>"); //No I18N
                						pout.close();
                						return null;
                					}	
                				}
                			}
                		}
                		pout.print("<result>"); //No I18N
                		pout.print("<status>200</status>"); //No I18N
                		pout.print("<message>"+bnd.getString("ae.po.reconcile.success")+"</message>"); //No I18N
                		pout.print("</result>"); //No I18N
                		pout.close();
                		return null;
                	}
                	else if("add_invoice_details" == module && (canCreate || canModify)){

                		Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			
            			if("Canceled".equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
            				return mapping.findForward("AuthError");
            			} else if(("Closed").equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.closed.information"));
            				return mapping.findForward("AuthError");
            			}
                		
                		res.setContentType("text/xml");
                		res.setCharacterEncoding("UTF-8");
                		PrintWriter pout = res.getWriter();
                		
                		String[] notifyList = req.getParameterValues("notifyList");//No I18N
                		String notifyDays = req.getParameter("notifydays"); //No I18N
                		String notifyPaymnt = req.getParameter("notifyPaymnt"); //No I18N
                		
                		// notifydays "00" means no reminder days and is passed as null.
                		if(notifyDays.equals("00")){
                			notifyDays=null;
						}
                		
                		try {
                			
                			// Recipients are checked only when notifications are on: each id must
                			// be an active user and a portal technician, and the first failure
                			// aborts with status 500.
                			if(notifyPaymnt !=null && notifyPaymnt.equals("on")){
                				if(notifyList!=null){
									for(String id:notifyList){
										if(!UserAdminUtil.getInstance().isActiveUser(Long.valueOf(id))){
											throw new Exception(bnd.getString("sdp.admin.workflow.statement.invaliduser"));
										}
										if(!MDHUsers.getInstance().isPortalTechnician(Long.valueOf(id))){
											throw new Exception(bnd.getString("sdp.request.assignreq.title"));
										}
									}
								}
                			}
						
                			// The reply is status 200 or 500 only; validation messages thrown
                			// above are printed to the log, not sent.
                			putil.addInvoiceDetails(req,purchaseOrderId,req.getParameter("invoiceid"),req.getParameter("invoicedateid"),req.getParameter("invoicecomments"),notifyPaymnt,notifyList,notifyDays,req.getParameter("paymentDueDate")); //No I18N
                		} catch(Exception e) {
                			e.printStackTrace();
                			pout.print("<result>"); //No I18N
                			pout.print("<status>500</status>"); //No I18N
                			pout.print("</result>"); //No I18N
                			pout.close();
                			return null;
                		}
                		pout.print("<result>"); //No I18N
                		pout.print("<status>200</status>"); //No I18N
                		pout.print("</result>"); //No I18N
                		pout.close();
                		return null;
                		
                	} else if("update_invoice_details" == module && canModify){
                		Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			
            			if("Canceled".equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
            				return mapping.findForward("AuthError");
            			} else if(("Closed").equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.closed.information"));
            				return mapping.findForward("AuthError");
            			}
                		
                		res.setContentType("text/xml");
                		res.setCharacterEncoding("UTF-8");
                		PrintWriter pout = res.getWriter();
                		
                		String[] notifyList = req.getParameterValues("notifyList");//No I18N
                		String notifyDays = req.getParameter("notifydays"); //No I18N
                		String notifyPaymnt = req.getParameter("notifyPaymnt"); //No I18N
                		
                		if(notifyDays.equals("00")){
                			notifyDays=null;
						}
                		
                		try {
                			if(notifyPaymnt !=null && notifyPaymnt.equals("on")){
                				if(notifyList!=null){
									for(String id:notifyList){
										if(!UserAdminUtil.getInstance().isActiveUser(Long.valueOf(id))){
											throw new Exception(bnd.getString("sdp.admin.workflow.statement.invaliduser"));
										}
										if(!MDHUsers.getInstance().isPortalTechnician(Long.valueOf(id))){
											throw new Exception(bnd.getString("sdp.request.assignreq.title"));
										}
									}
								}
                			}
                			
                			putil.updateInvoiceDetails(purchaseOrderId,req.getParameter("invoiceid"),req.getParameter("invoiceDetailsID"),req.getParameter("invoicedateid"),req.getParameter("invoicecomments"),notifyPaymnt,notifyList,notifyDays,req.getParameter("paymentDueDate")); //No I18N
                			
                		} catch(Exception e) {
                			e.printStackTrace();
                			pout.print("<result>"); //No I18N
                			pout.print("<status>500</status>"); //No I18N
                			pout.print("</result>"); //No I18N
                			pout.close();
                			return null;
                		}
                		pout.print("<result>"); //No I18N
                		pout.print("<status>200</status>"); //No I18N
                		pout.print("</result>"); //No I18N
                		pout.close();
                		return null;
                		
                	} else if("add_payment_details" == module && (canCreate || canModify)){
                		Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			
            			if("Canceled".equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
            				return mapping.findForward("AuthError");
            			} else if(("Closed").equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.closed.information"));
            				return mapping.findForward("AuthError");
            			}
                		
                		res.setContentType("text/xml");
                		res.setCharacterEncoding("UTF-8");
                		PrintWriter pout = res.getWriter();
						String totalPrice = putil.getPOTotalPrice(purchaseOrderId); //No I18N
						
                		String payAmount = req.getParameter("payAmount"); //No I18N
                		String paymentExchangeRate = req.getParameter("paymentExchangeRate"); //No I18N
                		
                		String[] notifyList = req.getParameterValues("notifyList");//No I18N
                		String notifyPOPaymnt = req.getParameter("notifyPOPaymnt"); //No I18N
                		
                		try {
                			if(notifyPOPaymnt !=null && notifyPOPaymnt.equals("on")){
                				if(notifyList!=null){
									for(String id:notifyList){
										if(!UserAdminUtil.getInstance().isActiveUser(Long.valueOf(id))){
											throw new Exception(bnd.getString("sdp.admin.workflow.statement.invaliduser"));
										}
										if(!MDHUsers.getInstance().isPortalTechnician(Long.valueOf(id))){
											throw new Exception(bnd.getString("sdp.request.assignreq.title"));
										}
									}
								}
                			}
                			// The amount must parse and be positive. Example: "0" or "-5" is
                			// rejected and "12.50" passes; text that cannot parse also throws, and
                			// both reply 500.
                			if(Double.parseDouble(payAmount) <= 0) {
                				throw new Exception(bnd.getString("sdp.paymentdetails.addpayamount.jsErr")); //No I18N
                			}
                			putil.addPaymentDetails(req,purchaseOrderId,req.getParameter("paymentDate"),req.getParameter("paymentComments"),payAmount,paymentExchangeRate,totalPrice,notifyList,req.getParameter("notifydays"),req.getParameter("paymentDueDate"),notifyPOPaymnt); //No I18N
                		} catch(Exception e) {
                			e.printStackTrace();
                			pout.print("<result>"); //No I18N
                			pout.print("<status>500</status>"); //No I18N
                			pout.print("</result>"); //No I18N
                			pout.close();
                			return null;
                		}
                		pout.print("<result>"); //No I18N
                		pout.print("<status>200</status>"); //No I18N
                		pout.print("</result>"); //No I18N
                		pout.close();
                		return null;
                		
                	} else if("update_payment_details" == module && canModify){
                		Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			
            			if("Canceled".equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
            				return mapping.findForward("AuthError");
            			} else if(("Closed").equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.closed.information"));
            				return mapping.findForward("AuthError");
            			}
                		
                		res.setContentType("text/xml");
                		res.setCharacterEncoding("UTF-8");
                		PrintWriter pout = res.getWriter();
                		String totalPrice = putil.getPOTotalPrice(purchaseOrderId); //No I18N
                		
                		String payAmount = req.getParameter("payAmount"); //No I18N
                		
                		String[] notifyList = req.getParameterValues("notifyList");//No I18N
                		String notifyPOPaymnt = req.getParameter("notifyPOPaymnt"); //No I18N
                		String paymentExchangeRate = req.getParameter("paymentExchangeRate");
                		
                		try {
                			if(notifyPOPaymnt !=null && notifyPOPaymnt.equals("on")){
                				if(notifyList!=null){
									for(String id:notifyList){
										if(!UserAdminUtil.getInstance().isActiveUser(Long.valueOf(id))){
											throw new Exception(bnd.getString("sdp.admin.workflow.statement.invaliduser"));
										}
										if(!MDHUsers.getInstance().isPortalTechnician(Long.valueOf(id))){
											throw new Exception(bnd.getString("sdp.request.assignreq.title"));
										}
									}
								}
                			}
                			putil.updatePaymentDetails(purchaseOrderId,req.getParameter("paymentDetailsID"),req.getParameter("paymentDate"),req.getParameter("paymentComments"),payAmount,totalPrice,notifyList,req.getParameter("notifydays"),req.getParameter("paymentDueDate"),notifyPOPaymnt,paymentExchangeRate); //No I18N
                		} catch(Exception e) {
                			e.printStackTrace();
                			pout.print("<result>"); //No I18N
                			pout.print("<status>500</status>"); //No I18N
                			pout.print("</result>"); //No I18N
                			pout.close();
                			return null;
                		}
                		pout.print("<result>"); //No I18N
                		pout.print("<status>200</status>"); //No I18N
                		pout.print("</result>"); //No I18N
                		pout.close();
                		return null;
                	} else if(module == "pomandatory"){
                		Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			
            			if("Canceled".equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
            				return mapping.findForward("AuthError");
            			} else if(("Closed").equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.closed.information"));
            				return mapping.findForward("AuthError");
            			}
                		putil.setAdditionalFields(req, "edit");
        	    		putil.setPOAddtionalFieldValue(req,purchaseOrderId);
	       				return mapping.findForward("pomandatory");
                	}
                	else if(module == "updateMandatory" && canModify){
                		Long poId = Long.valueOf(req.getParameter("poID"));
            			String currentStatusName = putil.getPurchaseOrderStatus(poId);
            			
            			if("Canceled".equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
            				return mapping.findForward("AuthError");
            			} else if(("Closed").equals(currentStatusName)) {
            				req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.closed.information"));
            				return mapping.findForward("AuthError");
            			}
            			String pomansave = "false";
        	    		ArrayList mfields = putil.getPOCloseMandatoryFieldKeys();
					    Hashtable mfieldValue = new Hashtable();
					    String key1 = "";
					    String temp = "";
					    int m = mfields.size();
					    // Each field key is read from a parameter prefixed by its type. Example:
					    // UDF_CHAR3 is read from "char_UDF_CHAR3"; a key with none of the three
					    // markers is read from "_" plus the key.
					    for(int i=0 ; i<m; i++ ) {
							 key1 = (String)mfields.get(i);
		        			 String type="";
		                     if(key1.indexOf("UDF_CHAR") !=-1){
		                    	 type="char";
		                     }
		                     else if(key1.indexOf("UDF_LONG") !=-1) {
		                    	 type="long";
		                     }
		                     else if(key1.indexOf("UDF_DATE") !=-1) {
		                    	 type="date";
		                     }
		                     temp=type+"_"+key1;
		                     mfieldValue.put(key1,req.getParameter(temp));
					    }
					    putil.updatePOMandatoryFields(purchaseOrderId,mfieldValue);
					    pomansave = "true";
        	    		req.setAttribute("pomansave",pomansave);
        	    		req.setAttribute("PURCHASEORDERID", purchaseOrderId);
				    	// The forward targets the view branch with sectionLoad=false, so the outer
				    	// view page is served again.
				    	String fwdStr = "/PurchaseOrder.do?module=view&poID=" + purchaseOrderId+ "&sectionLoad=false";
				    	ActionForward afwd = new ActionForward(fwdStr,true);
						return afwd;
                	}
                	else
        			{
        		        res.setContentType("text/html");
        		        res.setCharacterEncoding("UTF-8");
        		        PrintWriter pout = res.getWriter();
        				pout.println(bnd.getString("sdp.purchase.po.nopermission"));
        				pout.close();
        			}	
         		}
         		
        	}
        	catch(Exception e)
        	{
        		// Any exception from a branch, including number parsing, is logged and shown as a
        		// failure message instead of an error page.
        		String message = bnd.getString("sdp.puchase.POAct.OPFail");
        		logger.log(Level.SEVERE, message, e);
	        	ServiceDeskUtil.addFailureMessage(req, message, true);
        	}
        	// Sets the tab title for the forwarded page.
        	req.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.purchase"));
        	// Uses the module value, possibly renamed by a branch above.
        	return mapping.findForward(module);
        }
        return null;
    }
    
    /**
     * Validates the selected purchase requests and pre-fills the new-order page from them. Every
     * error is caught at the end and shown as a failure message, so attributes set before the
     * error stay and the page still opens.
     */
    private void setRequestDetails(HttpServletRequest req, Long[] requestIds)  throws Exception
    {
    	try
    	{
    		// Reads the request data for the given ids grouped by item name with quantities
    		// summed. Example: two requests each asking for 3 of one item give one row with
    		// quantity 6.
    		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");//No I18N
			queryObj.addFields(new String[]{"date_required", "shipping_details","category","product", "service", "quantity","item_name", "item_request_id", "estimated_cost", "vendor_id","requester_name","vendor","po_request_id","status_name","costcenter","componenttype","partno"}); //No I18N
			Compare criteria = new Compare("request_id", requestIds, 8);//No I18N
			queryObj.addCriteria(criteria); 
			queryObj.addGroupFields(new String[]{"item_name"}); //No I18N
			List<AggregateColumn> aggregateColumns = new ArrayList<AggregateColumn>();
			aggregateColumns.add(new AggregateColumn("quantity", "SUMMATION")); //No I18N
			queryObj.addAggregateFields(aggregateColumns);
			DataObject dObj = new DOManager().getDataObject(queryObj);
			// Any returned purchase_orders row means an order already exists for a request; the
			// error lists those REQUESTID values.
			if(dObj.containsTable("purchase_orders")) //No I18N
			{
				List alreadyPOCreatedPRs = new ArrayList(); 
				Iterator it = dObj.getRows("purchase_orders"); //No I18N
				while(it.hasNext()){
					alreadyPOCreatedPRs.add(((Row)it.next()).get("REQUESTID")); //No I18N
				}
				throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.po.already.created.warn")+" - "+alreadyPOCreatedPRs); //No I18N
			}
			else if(dObj.containsTable("request_status")) //No I18N
			{
				// A request_status row matched by the Criteria on STATUSNAME with Open and
				// Approved stops creation, and its encoded status name goes into the message.
				Row requestRow = dObj.getRow("request_status",new Criteria(Column.getColumn("request_status", "STATUSNAME"),new String[]{"Open","Approved"},9)); //No I18N
				if(requestRow != null ){
					throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.create.po.forinvalidstate.prs",new Object[]{IAMEncoder.encodeHTML((String)requestRow.get("STATUSNAME"))})); //No I18N
				}
			}
			// Date, shipping address and cost center are copied only when exactly one request is
			// selected.
			if(dObj.containsTable("PurchaseRequest") && dObj.size("PurchaseRequest") == 1){ //No I18N
				Row rowObj = dObj.getFirstRow("PurchaseRequest"); //No I18N
				Long requiredBy=(Long) rowObj.get("DATEREQUIRED"); //No I18N
				// DATEREQUIRED holds epoch milliseconds; zero or null leaves the date field empty.
				if(requiredBy!=null && requiredBy > 0 )
				{
			        req.setAttribute("DATEREQUIRED",new SimpleDateFormat("yyyy-MM-dd").format(new Date(requiredBy.longValue()))); //No I18N
				}
				String shippingAddress = (String)rowObj.get("SHIPPING_DETAILS"); //No I18N
				if(shippingAddress != null){
					req.setAttribute("shippingAddress",shippingAddress);
				}
				Long costCenter = (Long)rowObj.get("COSTCENTERID"); //No I18N
				if(costCenter != null){
					req.setAttribute("costcenter",costCenter);
				}else{
					// A request without a cost center clears the config default and lets the user
					// choose one.
					req.setAttribute("ChangePOcostcenter", "true");
					req.setAttribute("costcenter", null);
				}
			}
			else if(!dObj.containsTable("PurchaseRequest")){ //No I18N
				throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.create.po.forinvalid.prs")); //No I18N
			}
			
			Long vendorId = null;
			if(!dObj.containsTable("vendor")){ //No I18N
				// Without a vendor the error names the first selected request id.
				throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.similar.pr.withoutvendor.warn")+"<br>PR# "+requestIds[0] ); //No I18N
			}
			else
			{
				vendorId = (Long)dObj.getFirstRow("vendor").get("VENDORID"); //No I18N
				req.setAttribute("vendorId",vendorId);
				// The vendor's active details fill the vendor block of the form, each passed
				// through checkEmptyValue.
				Hashtable vendor=new Hashtable(VendorUtil.getInstance().getActiveVendors(Long.valueOf(vendorId.longValue())));
				req.setAttribute("vendorName",POUtil.getInstance().checkEmptyValue(vendor.get("NAME")).toString());
   		        req.setAttribute("fax",POUtil.getInstance().checkEmptyValue(vendor.get("FAX")).toString());
   		        req.setAttribute("contactAddress",POUtil.getInstance().checkEmptyValue(POUtil.getInstance().getOrgAddress(vendor,"\n")).toString());
   		        req.setAttribute("phoneNumber",POUtil.getInstance().checkEmptyValue(vendor.get("PHONE")).toString());
   		        req.setAttribute("contactPerson",POUtil.getInstance().checkEmptyValue(vendor.get("CONTACT_PERSON")).toString());
   		        req.setAttribute("vendorEmailID",POUtil.getInstance().checkEmptyValue(vendor.get("EMAIL_ID")).toString());
   		        
			}
			// Every selected request with a vendor must use the one found above; requests without
			// a vendor are ignored.
			List<Long> vendors = new PurchaseRequestRepository().getVendorList(requestIds);
			if(vendors.size() > 0)
			{
				for(Long tempVendorId : vendors)
				{
					if(tempVendorId != null && vendorId != null && tempVendorId.longValue() != vendorId.longValue()){
						throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.createpo.fordiffvendor")); //No I18N

					}
				}
			}
			
			// Item handling needs both a vendor and requested item rows.
			if(vendorId != null && dObj.containsTable("requested_items")) //No I18N
			{
				Map<Long, Double> productIdMap = new HashMap<Long, Double>();
				Map<Long, Double> serviceIdMap = new HashMap<Long, Double>();
				Row rowObj=null;
				Long componentId= null;
				Long serviceId = null;
				Iterator it = dObj.getRows("requested_items"); //No I18N
				while(it.hasNext()){
					rowObj = (Row)it.next();
					componentId = (Long)rowObj.get("COMPONENTID");
					serviceId = (Long)rowObj.get("SERVICEINFOID");
					// Keeps the first estimated cost seen for each component or service id. A row
					// whose component and service are both absent, or already recorded, reaches
					// the category test and fails when CATEGORYID is null.
					if(componentId != null && !productIdMap.containsKey(componentId)){
						productIdMap.put((Long)rowObj.get("COMPONENTID"), (Double)rowObj.get("ESTIMATED_COST"));
					}
					else if(serviceId != null && !serviceIdMap.containsKey(serviceId)){
						serviceIdMap.put((Long)rowObj.get("SERVICEINFOID"), (Double)rowObj.get("ESTIMATED_COST"));
					}
					else if(rowObj.get("CATEGORYID") == null){
						throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.create.po.items.notfound",new Object[]{XSSEncoder.getInstance().encodeHTML((String)rowObj.get("ITEMNAME"))})); //No I18N
					}
				}
				
				//Associating new products with particular vendor 
				new POUtil().associateProductAndVendor(vendorId, productIdMap);
				//Associating new services with particular vendor
				new POUtil().associateServiceAndVendor(vendorId, serviceIdMap);
				
				//Setting the fields from particular vendor as default values in create and edit pages
				HashMap requestedItems = new POUtil().setPRRequestedItems(dObj);
				req.setAttribute("purchaseCategoryItrForEdit",new POUtil().getAllPurchaseCategoryItr());
				req.setAttribute("selected_vendorItems",requestedItems);
				req.setAttribute("requestFromModule", "PurchaseRequest");
				req.setAttribute("requestedItems", dObj);
				// Vendor currency info supplies the exchange rate, parsed from text, and the four
				// currency slots.
				JSONObject object = new CurrencyUtil().getVendorCurrencyInfo(vendorId);
				req.setAttribute("ExchangeRate", Double.valueOf((String) object.get("currencyExchangeRate")));
				// Same slot order as the base-currency array in execute (id, name, code, symbol),
				// so it replaces those defaults.
				String poCurrencyList[] = new String[4];
				poCurrencyList[0] = ((String) object.get("currencyId"));
				poCurrencyList[1] = ((String) object.get("currencyName"));
				poCurrencyList[2] = ((String) object.get("frequentCurrencyCode"));
				poCurrencyList[3] = ((String) object.get("currencySymbol"));
				req.setAttribute("poCurrencyList",poCurrencyList);
			}
    	}
    	catch(Exception exp)
		{
			// The exception's message is shown as the failure text.
			exp.printStackTrace();
			ServiceDeskUtil.addFailureMessage(req, exp.getMessage(), false);
		}
    }
    
}
