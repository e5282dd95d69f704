/*
 * Serves the admin screens that show and save notification templates, the subject and content rows
 * of the NotificationContent table, chosen by a notification type and an optional module. execute
 * first runs access checks, then takes one of two paths. With no mode it loads a template, filling
 * the form and request attributes with the stored row, its display name and the placeholder option
 * lists for subject and content. With mode update on a POST it writes the form's subject and
 * content back and picks a forward by type and module. Saving cleans the text, inserts a new row
 * or updates the existing one, and records an admin audit entry when a Problem, Solution, Request
 * or ESM template changes.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.NotificationConfigurationForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.approval.util.ApprovalSDModuleUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The protected methods getModifiedContentForMSP and updateNotificationContentForMSP are empty or
 * pass-through here and can be overridden by subclasses to change MSP behaviour.
 */
public class NotificationConfigurationAction {

    /**
     * Per-instance logger, used at INFO for the requested type and redirect path and at SEVERE for
     * failures while loading or saving content.
     */
    private Logger logger = Logger.getLogger(NotificationConfigurationAction.class.getName());

    /**
     * This method is used to create the notification configuration content that
     * needs to be configured for various purposes.
     *
     * @param mpping ActionMapping
     * @param form   ActionForm
     * @param req    HttpServletRequest
     * @param res    HttpServletResponse
     *
     * @return ActionForward
     *
     * @throws Exception
     */
    public ActionForward execute(ActionMapping mpping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
        throws Exception {
        // Only technicians get the admin tab label, and it is read from the request's resource
        // bundle.
        if (ServiceDeskUtil.getInstance().getUserType().equals("Technician")) {
            req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req)
                .getString("sdp.header.admin"));
        }
        NotificationConfigurationForm f = (NotificationConfigurationForm)form;
        String notifType = req.getParameter("notifType");
        // The request parameter wins over the module already bound to the form.
        String module = req.getParameter("module") != null ? req.getParameter("module") : f.getModule();
        String onlyContentPage = req.getParameter("onlyContentPage");
        logger.log(Level.INFO, "Notification type : {0} - only content page " + onlyContentPage, notifType);
        String mode = req.getParameter("mode");
        // && binds tighter than ||, so this reads as (module given and the request type is
        // APPROVAL_TEMPLATE) or the form type is APPROVAL_TEMPLATE; otherwise the module is looked
        // up from the form's type, not the request parameter.
        String notifyModuleStr =  module != null && "APPROVAL_TEMPLATE".equals(notifType) || "APPROVAL_TEMPLATE".equals(f.getNotifType()) ? module : ServiceDeskUtil.getNotificationModule(f.getNotifType());
        if(("Request".equalsIgnoreCase(notifyModuleStr) || "Approval".equalsIgnoreCase(notifyModuleStr)) && notifType != null){
            // Types in this list need the ServiceCatalog module, and the check only runs for
            // Request or Approval modules when a type parameter was sent.
            ArrayList<String> catalogLicenseNotificationTypes = new ArrayList<>(Arrays.asList("Auto_IM_RequestWaiting_Editor", "Auto_IM_RequestWaiting_Requester", "Auto_IM_RequestUpdated_Requester", "Auto_IM_RequestWaiting_Requester_EditorModified", "Auto_IM_RequestWaiting_EditorCancelled", "Auto_IM_RequestWaiting_EditorModified",
                                                                                            "ServiceSLAUpdate_Requester_E-Mail", "DCTaskUpdate" ,
                                                                                            "Auto_IM_RequestUpdated_Technician","ServiceSLAUpdate_Technician_E-Mail",
                                                                                            "Approval_Request_Level2","Approval_Request_Level3", "Approval_Request_Level4", "Approval_Request_Level5"));
            if (!(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) && catalogLicenseNotificationTypes.contains(notifType)) {
                return mpping.findForward("AuthError");
            }
        }

        // Approval templates need custom modules enabled and a module that exists, supports
        // approvals and is accessible to the user; failing any of these gives AuthError.
        if("APPROVAL_TEMPLATE".equals(notifType) || "APPROVAL_TEMPLATE".equals(f.getNotifType())) {
            if(!CustomModuleUtil.isCustomModuleEnabled()) {
                return mpping.findForward("AuthError");
            }
            SDModule sdModule = SDModuleUtil.getModuleDetails(module);
            if(sdModule == null || !ApprovalSDModuleUtil.isApprovalSupported(sdModule.getId()) || !ApprovalSDModuleUtil.isModuleWithApprovalsAccessible(sdModule)) {
                return mpping.findForward("AuthError");
            }
        }
        // View path: no mode and a type parameter. Any other mode value except update falls
        // through to the success forward at the end.
        if (mode == null && notifType != null) {
            try {
                // Loads the stored row and also fills the form's subject, content and module as a
                // side effect. A failure here is only printed, so the page still renders without a
                // notificationcontentid attribute.
                DataObject notDOObject = getNotificationConfiguration(notifType,f);
                if (notDOObject != null && notDOObject.containsTable("NotificationContent")){
                    Row notDORow = notDOObject.getFirstRow("NotificationContent");
                    if(notDORow !=null)
                    {
                        Long notificationcontentid = notDORow.getLong("NOTIFICATIONCONTENTID");
                        req.setAttribute("notificationcontentid", notificationcontentid);
                    }
                }
            }
            catch (Exception e) {
				e.printStackTrace();
			}
            // Under an MSP license, a site admin without the HelpdeskConfig role may only view
            // BusinessRule types.
            if (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !(ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) && !notifType.contains("BusinessRule")) { //MSP
                return mpping.findForward("AuthError");
            }
            // On an MDH setup, users other than SDOrgAdmin may view RequesterLogin_E-Mail only on
            // an IT helpdesk. Notify_PortalOwner exists only on MDH setups.
            if("RequesterLogin_E-Mail".equals(f.getNotifType()) && MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
            	if(!MDHSettings.getInstance().isITHelpdesk()){
            		return mpping.findForward("AuthError");
            	}
            }
            else if("Notify_PortalOwner".equals(f.getNotifType()) && !MDHSettings.getInstance().isMDHSetup() ){
                return mpping.findForward("AuthError");
            }
            // True unless the type is one of the eight PR types while purchase requests are
            // disabled. For example, PRCloseNotification with purchase requests off skips the
            // option lists, and any non-PR type always passes.
            if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled() && (("PRPendingApprovalNotification".equals(notifType) || "PRApprovedNotification".equals(notifType) || "PRRejectedNotification".equals(notifType) ||
            		"PRCloseNotification".equals(notifType) || "PRCancelNotification".equals(notifType) || "PRReceivedNotification".equals(notifType) || 
            		"PRPartiallyReceivedNotification".equals(notifType) || "PROverdueNotification".equals(notifType)))
            		|| (!("PRPendingApprovalNotification".equals(notifType) || "PRApprovedNotification".equals(notifType) || "PRRejectedNotification".equals(notifType) ||
                    		"PRCloseNotification".equals(notifType) || "PRCancelNotification".equals(notifType) || "PRReceivedNotification".equals(notifType) || 
                    		"PRPartiallyReceivedNotification".equals(notifType) || "PROverdueNotification".equals(notifType)))){
	                try {
	                	// getDisplayDescription queries the same row again and refills the form; a
	                	// failure only leaves NotificationFor unset.
	                	req.setAttribute("NotificationFor",getDisplayDescription(req, notifType, f));
	                } catch (Exception e) {
	                    logger.log(Level.SEVERE, "Exception while fetching notification content.", e);
	                }

                String notifyModule = notifyModuleStr;
                // module is overwritten here, so the Purchase narrowing and the entity lookup
                // below use the resolved notification module, not the request parameter.
                module = notifyModuleStr;

                req.setAttribute("Notification_Module", notifyModule);
                // Subject placeholders, with a "choose" entry at index 0.
                ArrayList list = getOption(req, notifType,true);
                req.setAttribute("columnNames1", list);
                
                // A Purchase template is narrowed by the first $PR or $PO option found; for
                // example, an option list holding $PO before $PR yields PurchaseOrder. If neither
                // is present, module stays Purchase.
                if("Purchase".equalsIgnoreCase(module)){
                    for (int i = 0; i < list.size(); i++) {
                        CommonListForm map=(CommonListForm)list.get(i);
                        if(map.getId().equals("$PR")){
                            module="PurchaseRequest";
                            break;
                        }
                        else if(map.getId().equals("$PO")){
                            module="PurchaseOrder";
                            break;
                        }
                    }
                }
                
                // Index 0 holds the entity id and index 1 the modified entity id, both published
                // for the page.
                ArrayList entityList=DelimiterUtil.getInstance().getModifiedEntity(module);
                String entityID = (String)entityList.get(0);
                String modEntity = (String)entityList.get(1);
                req.setAttribute("EntityId", entityID);
                req.setAttribute("ModifiedEntityId", modEntity);
                req.setAttribute("Notification_Module", notifyModule);
                // If the content options fail, list still holds the subject options, so
                // columnNames2 is set to the same list as columnNames1.
                try {
                    list = getOption(req, notifType, false);
                }
                catch(Exception ee) {
                    logger.log(Level.SEVERE, "Exception while fetching notification content of type  : "+notifType, ee);
                }
                req.setAttribute("columnNames2", list);
            }

            String urlStr = "";
            // BusinessRule e-mail and SMS types carry element1 and element2 through to the content
            // page as a query string.
            if(notifType.startsWith("BusinessRule_EMail") || notifType.startsWith("BusinessRule_SMS"))
            {
            	String element1 = req.getParameter("element1");
            	String element2 = req.getParameter("element2");
            	urlStr = "?element1="+element1+"&element2="+element2;
            }
            if (onlyContentPage != null && onlyContentPage.equals("yes")) {
            	// A new ActionForward is built because the configured path may need the query
            	// string appended, and only BusinessRule types get it.
            	ActionForward af = mpping.findForward("onlyContentPage");
            	String path = af.getPath();
            	if(notifType.startsWith("BusinessRule_EMail") || notifType.startsWith("BusinessRule_SMS"))
            	{
            		path += urlStr;	
            	}
            	logger.log(Level.INFO, "The path for business rule notification redirection " + path);
                ActionForward newAF = new ActionForward(path);
                return newAF;
            }
            // Asset, purchase order, contract and loan types render the content view flagged as
            // asset notifications instead of the success forward.
            if("notifyLoanExpiry".equals(notifType) || "notifyProhibitedSWToUsers".equals(notifType) || "POPartiallyReceivedNotificationForSRT".equals(notifType) 
            		|| "POReceivedNotificationForSRT".equals(notifType) || "POCanceledNotificationForSRT".equals(notifType) || "PORejectedNotificationForSRT".equals(notifType) 
            		|| "POCanceledNotification".equals(notifType) || "PORejectedNotification".equals(notifType) || "POApprovedNotification".equals(notifType) || "POPendingApprovalNotification".equals(notifType)
            		|| "Purchase_Notification".equals(notifType) || "Contract_Notification".equals(notifType) || "AssignOwnerNotification".equals(notifType) || "NewLoanNotification".equals(notifType) || "ReturnAssetNotification".equals(notifType) 
            		|| "ExtendLoanNotification".equals(notifType) || "notifyThresholdCountCrossover".equals(notifType)){
            	req.setAttribute("isAssetNotifications", "yes");
            	return mpping.findForward("notificationContent");            	
            }
        }
        else if ("update".equals(mode)) {
        	// Saving is accepted only on POST; any other method gets AuthError before anything is
        	// written.
        	if(!"POST".equals(req.getMethod())){
        		return mpping.findForward("AuthError");
        	}
            try {
            	// Same MDH rules as the view path, repeated because an update request does not
            	// pass through that branch.
            	if("RequesterLogin_E-Mail".equals(f.getNotifType()) && MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
                	if(!MDHSettings.getInstance().isITHelpdesk()){
                		return mpping.findForward("AuthError");
                	}
                }
                else if("Notify_PortalOwner".equals(f.getNotifType()) && !MDHSettings.getInstance().isMDHSetup() ){
                    return mpping.findForward("AuthError");
                }
                // The save logic keys on the form's type, while the approval check below reads the
                // request parameter.
                String notifType1 = f.getNotifType();
                if (notifType.startsWith("Approval_Request") ) {
                       // Only the last character is read, so "Approval_Request_Level3" gives 3 and
                       // needs the service catalog. A type ending in a non-digit makes parseInt
                       // throw; the catch below logs it and passes it on.
                       if (!(notifType.substring(notifType.length()-1)).equals("1")) {
                           if(Integer.parseInt(notifType.substring(notifType.length()-1)) > 1 && !(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))) {
                                return mpping.findForward("AuthError"); 
                             }
                       }
                }
            // Same PR rule as on the view path: a PR type is saved only when purchase requests are
            // enabled, and every other type is saved.
            if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled() && (("PRPendingApprovalNotification".equals(notifType1) || "PRApprovedNotification".equals(notifType1) || "PRRejectedNotification".equals(notifType1) ||
            		"PRCloseNotification".equals(notifType1) || "PRCancelNotification".equals(notifType1) || "PRReceivedNotification".equals(notifType1) || 
            		"PRPartiallyReceivedNotification".equals(notifType1) || "PROverdueNotification".equals(notifType1)))
            		|| (!("PRPendingApprovalNotification".equals(notifType1) || "PRApprovedNotification".equals(notifType1) || "PRRejectedNotification".equals(notifType1) ||
                    		"PRCloseNotification".equals(notifType1) || "PRCancelNotification".equals(notifType1) || "PRReceivedNotification".equals(notifType1) || 
                    		"PRPartiallyReceivedNotification".equals(notifType1) || "PROverdueNotification".equals(notifType1)))){
             setNotificationConfiguration(f);
           }
            String notifyModule = module != null && "APPROVAL_TEMPLATE".equals(notifType1) ? module : ServiceDeskUtil.getNotificationModule(notifType1);
            req.setAttribute("Notification_Module", notifyModule);
            // These asset, purchase, contract, business rule and loan types return to the content
            // page with updated set, so it can show the save result in place.
            if( "AssetBooking".equals(notifyModule) || "PROpenNotification".equals(notifType1) || "PRPendingApprovalNotification".equals(notifType1) ||
            		"notifyThresholdCountCrossover".equals(notifType1) || "PRApprovedNotification".equals(notifType1) || "PRRejectedNotification".equals(notifType1) ||
            		"PRCloseNotification".equals(notifType1) ||"PRCancelNotification".equals(notifType1) || "PRReceivedNotification".equals(notifType1) || 
            		"PRPartiallyReceivedNotification".equals(notifType1) || "PROverdueNotification".equals(notifType1) || "notifyProhibitedSWToUsers".equals(notifType1) 
                    || "Purchase_Notification".equals(notifType1) || "POCanceledNotification".equals(notifType1) || "POApprovedNotification".equals(notifType1) || "PORejectedNotificationForSRT".equals(notifType1) 
                    || "PORejectedNotification".equals(notifType1) || "POCanceledNotificationForSRT".equals(notifType1) || "POPendingApprovalNotification".equals(notifType1)
                    || "POReceivedNotificationForSRT".equals(notifType1) || "POPartiallyReceivedNotificationForSRT".equals(notifType1) || "POCanceledNotificationForSRT".equals(notifType1) 
                    ||"Contract_Notification".equals(notifType1) ||notifType1.contains("BusinessRule_EMail") || notifType1.contains("BusinessRule_SMS") || "Loan".equals(notifyModule) || "Asset".equals(notifyModule)) {
                req.setAttribute("updated", "true");
                return mpping.findForward("onlyContentPage");
            }
            else if (("auditexportnotification".equals(notifType)) && (ServiceDeskUtil.getInstance().isAssetBuild())) {
            	req.setAttribute("updated", "true");
                return mpping.findForward("onlyContentPage");
            }			
            else if ("Software".equals(notifyModule) || "Purchase".equals(notifyModule) || "Contract".equals(notifyModule)) {
                return mpping.findForward("asset");
            }
            else if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
            	return (null);
           }
            else {
                return mpping.findForward("cancel");
            }
        }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching notification content.", e);
                throw e;
            }
        }
        // Reached by the view path for non-asset types and by any mode other than update.
        return mpping.findForward("success");
    }

    /**
     * This method is used to get the notification configuration DataObject for
     * the specific notification type.
     *
     * @param notifType String
     *
     * @return DataObject
     *
     * @throws Exception
     */
    protected DataObject getNotificationConfiguration(String notifType, String module)
        throws Exception
    {
        // The type always filters the query; the module filter is added only when a module is
        // given, so a null module matches rows of that type in any module.
        Criteria c = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType,
            0);
        if (module != null) {
            c = c.and(new Criteria(Column.getColumn("NotificationContent", "MODULE"), module,
                0));
        }
        // The result may hold no rows; callers test isEmpty or containsTable before reading.
        DataObject dObject = DataAccessUtil.getInstance().get("NotificationContent", c);
        return dObject;
    }

    /**
     * This method is used to get the notification configuration DataObject for
     * the specific notification type.
     *
     * @param notifType String
     *
     * @return DataObject
     *
     * @throws Exception
     */
    private DataObject getNotificationConfiguration(String notifType, NotificationConfigurationForm f)
        throws Exception
    {
        // The lookup uses the form's current module, and on a hit the form's module is replaced by
        // the row's MODULE value.
        String module = f.getModule();
        DataObject dObject = getNotificationConfiguration(notifType, module);
        if (f != null) {
            // The type is set on the form even when no row is found, so an update posted later
            // saves under this type.
            f.setNotifType(notifType);
            if (!dObject.isEmpty()) {
                Row r = (Row)dObject.getFirstRow("NotificationContent");
                f.setSubject((String)r.get("SUBJECT"));
                // Content passes through getModifiedContentForMSP before reaching the form; here
                // it comes back unchanged.
                f.setContent(getModifiedContentForMSP((String)r.get("CONTENT"), notifType));
                f.setModule((String)r.get("MODULE"));
            }
        }
        return dObject;
    }

    /**
     * Returns content unchanged; protected so a subclass can rewrite it per type.
     */
    protected String getModifiedContentForMSP(String content, String notifType)
    throws Exception {
        return content;
    }
    /**
     * Does nothing when the form type is null or empty. Otherwise it cleans the posted text, then
     * inserts or updates the single row for the form's type and module.
     */
    protected void setNotificationConfiguration(NotificationConfigurationForm f)
        throws Exception
    {
        String notifType = f.getNotifType();
        String module = f.getModule();
        if ((notifType != null) && !(notifType.equals(""))) {
            String subject = f.getSubject();
            String content = f.getContent();
            // Folds line breaks into spaces, for example "Line1\r\nLine2" becomes "Line1\r Line2"
            // and then "Line1 Line2".
            subject = subject.replace("\n", " ");
            subject = subject.replace("\r", "");
            // Content is stripped of image API URLs and junk, then normalised to clean HTML, in
            // that order, before it is stored or compared.
            content = HtmlParser.getInstance().removeImageAPIURLs(content);
            content = StringUtil.getInstance().removeJunkInNotification(content);
            content = StringUtil.getInstance().getCleanHTML(content);
            DataObject dObject = getNotificationConfiguration(notifType, module);
            
            if (dObject.isEmpty()) {
                // A new row gets only type, subject and content; MODULE is not set on it, and no
                // audit entry is written for an insert.
                dObject = (DataObject)ResourcesUtil.getInstance().constructDataObject();
                Row r = new Row("NotificationContent");
                r.set("NOTIFICATIONTYPE", notifType);
                r.set("SUBJECT", subject);
                r.set("CONTENT", content);
                dObject.addRow(r);
                ResourcesUtil.getInstance().add(dObject);
            }
            else {
            	Row r = dObject.getFirstRow("NotificationContent");
            	List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
            	// From here module is the stored row's MODULE, which decides both auditing and the
            	// audit entity name.
            	module = r.getString("MODULE");
        		List<String> historyModulesList = Arrays.asList("Problem", "Solution", "Request", "ESM");
            	// isEsm is either true or null, never false.
            	Boolean isEsm = null;
            	if(MDHThreadLocal.isESMDirectory()){
            		isEsm = true;
            	}
            	// Old values are read before the row is changed below, because after r.set the
            	// diff would compare the new text with itself.
            	if(historyModulesList.contains(module)){
            		String oldSubject = r.getString("SUBJECT");
            		String oldContent = r.getString("CONTENT");
            		if(!oldSubject.equals(subject)){
            			historyDiffValues.add(new FieldDiff("title", oldSubject, subject));
            		}
            		if(!oldContent.equals(content)){
            			historyDiffValues.add(new FieldDiff("description", oldContent, content));
            		}
            	}
              // Under an MSP license the write is left to updateNotificationContentForMSP, which
              // does nothing here, so the row is not updated by this class.
              if(ServiceDeskUtil.getInstance().isMSPLicense()){
                  updateNotificationContentForMSP(dObject, subject, content);
              }
              else {
                 r.set("SUBJECT", subject);
                 r.set("CONTENT", content);
                 dObject.updateRow(r);
                 ResourcesUtil.getInstance().update(dObject);
              }
              // The audit entry is written only when subject or content actually differed, using
              // the row id and the entity name from getAPIEntityNameForModule.
              if(!historyDiffValues.isEmpty() && historyModulesList.contains(module)){
          			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory (historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", getAPIEntityNameForModule(module), r.getLong("NOTIFICATIONCONTENTID"), null,null, isEsm));
            	  }

            }
        }
    }

    /**
     * Empty here; a subclass can override it to write MSP content.
     */
    protected void updateNotificationContentForMSP(DataObject dObject, String subject, String content) throws Exception {
    }
    /**
     * Returns the placeholder options the parser gives for the type, with a localized "choose"
     * entry at index 0 whose id is "0". forSubject selects subject or content placeholders.
     */
    private ArrayList getOption(HttpServletRequest req, String notifType, boolean forSubject)
        throws Exception
    {
        ArrayList list = (ArrayList)NotificationStringParser.getInstance().getOptionsForType(req, notifType,forSubject);
        CommonListForm clf = new CommonListForm();
        clf.setId("0");
        clf.setName(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.notificationrules.customize.notify.template.choose"));
        list.add(0, clf);
        return list;
    }

    /**
     * Resolves the DISPLAYNAME key of the stored row through the request's bundle. If the key
     * cannot be resolved, the raw key is returned.
     */
    private String getDisplayDescription(HttpServletRequest request, String notifType, NotificationConfigurationForm f) throws Exception{
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	DataObject notDO = getNotificationConfiguration(notifType,f);
        String i18nKey = (String) notDO.getFirstValue("NotificationContent","DISPLAYNAME");
        String value =i18nKey;
        try {
        	if(notifType.startsWith("Approval_Request")){
        		// Approval types pass their last character as the message argument, for example
        		// "Approval_Request_Level3" gives "3".
        		value = bnd.getString(i18nKey, new String[] {notifType.substring(notifType.length()-1)});
	            // Without ServiceCatalog, Approval_Request_Stage1 uses a fixed approval label
	            // instead of the numbered one.
	            if (!(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) && notifType.equals("Approval_Request_Stage1")) {
	            	value  = bnd.getString("sdp.admin.notificationrules.customize.notify.approval.content");
	            }
        	}
        	else{
        		value = bnd.getString(i18nKey);
        	}
        }
        catch(Exception ex) {
        	System.out.println("ERROR!. Value for key "+i18nKey+" not found");
        }
        return value;
    	}
    
    /**
     * An ESM directory always maps to the ESM name first. Otherwise the match is case-insensitive,
     * so "request" gives request_notification_rule, and any other module, such as "ESM" outside an
     * ESM directory, is returned unchanged.
     */
    private String getAPIEntityNameForModule(String module) throws Exception{
    	if(MDHThreadLocal.isESMDirectory()){
    		return "esm_notification_rule";
    	}
    	else if("Problem".equalsIgnoreCase(module)){
    		return "problem_notification_rule";
    	}
    	else if("Solution".equalsIgnoreCase(module)){
    		return "solution_notification_rule";
    	}
    	else if("Request".equalsIgnoreCase(module)){
        	return "request_notification_rule";
        }
    	return module;
    }
}
