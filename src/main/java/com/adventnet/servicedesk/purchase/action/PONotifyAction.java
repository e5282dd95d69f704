/*
 * Handles the purchase-order notify form: a plain visit only stores the module, order id and
 * attach flag on the request and forwards to "success", while a submitted form may first act on
 * the order and then mail it. With notifyTo "Ordered" it loads the order through the API bean,
 * checks its approval state and linked purchase request, and moves it to Ordered; with "Vendor" it
 * stops only for a Closed order. The mail is sent only when enableNotify is "true", and a returned
 * message id leads to a Notification row and then a Notify_PO link row. The outcome is reported
 * through request attributes and success or failure messages.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.action.NotifyAction;
import com.adventnet.servicedesk.notification.form.NotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PONotifyAction extends NotifyAction
{
	/**
	 * Writes the Notification row once a mail has gone out; the id it returns is what links the
	 * purchase order in Notify_PO.
	 */
	private NotificationFactory notificationFactory = null;
	private ServiceDeskUtil sdUtil = null;
	
	private static Logger logger = Logger.getLogger(PONotifyAction.class.getName());
	public PONotifyAction() throws Exception {
		sdUtil = ServiceDeskUtil.getInstance();
		notificationFactory = NotificationFactory.getInstance();
	}
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) 
	{		
		// These attributes are set on every call, the plain form display included, so the view
		// always has the module and order id.
		NotifyForm notifyForm = (NotifyForm) form;
		
		String module = request.getParameter("notifyModule");
		request.setAttribute("modulename", module);
		String id = request.getParameter("id");
		request.setAttribute("purchaseOrderID", id);
		request.setAttribute("tobeAttached", "true");
		String notifyTo = request.getParameter("notifyTo");
		
		// Only a submitted form sends anything; without submit the method goes straight to the
		// final "success" forward.
		if(notifyForm.getSubmit()!=null)
		{
			notifyForm.setSubmit(null);
			// Parsed outside any try block, so a non-numeric form id ends the method with a
			// NumberFormatException before any mail is sent.
			Long purchaseOrderId = new Long(notifyForm.getId());
			String toAddress = notifyForm.getTo();
			String ccAddress = notifyForm.getCcAddress();
			String userID = notifyForm.getUserID();
			String title = notifyForm.getSubject();
			String content = notifyForm.getDesc();
			String formModule = notifyForm.getModule();
			String formNotifyTo = notifyForm.getNotifyTo();
			String enableNotify = request.getParameter("enableNotify");
			
			ArrayList<Long>  attachmentIds = new ArrayList<Long>();
			// Each att_file_id value becomes a Long in request order; the list is filtered again
			// before it is attached.
			if(request.getParameter("att_file_id") != null)
			{
				String[] attachmentIdArray = request.getParameterValues("att_file_id");
				for(int i=0; i<attachmentIdArray.length ; i++)
				{
					attachmentIds.add(i , Long.valueOf(attachmentIdArray[i]));
				}
			}

			POUtil pou=new POUtil();
			try {
				if(("PurchaseOrder").equals(formModule) && notifyTo.equals("Ordered")){
					
					EntityBeanObject poBean = SDPAPIUtil.getEntityBeanObject("purchase_order", purchaseOrderId);
					
					// An Open order with no approval levels counts as Approved. For example, Open
					// with an empty approval_levels becomes "Approved" and passes the checks
					// below, while Open with levels stays Open and is rejected as a wrong status.
					Boolean noApproval = poBean.getJSONArray("approval_levels").isEmpty();
					String currentStatusName = poBean.optJSONObject("status").optString("name");
					
					if ("Open".equals(currentStatusName) && noApproval) {
						
						currentStatusName = "Approved";
					}
					
					
					// The linked purchase request is checked first, so a canceled request blocks
					// the change whatever the order's own status is.
					boolean canProceedPO = ! isAssociatedPRCanceled(purchaseOrderId);
					String errorMsg = null;
					
					if (! canProceedPO) {
						
						errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.request.pr.canceled.warn");
						request.setAttribute("ErrorMsg", errorMsg);
						return mapping.findForward("AuthError");
					}
					
					
					// Closed and Canceled each get their own message; any other status that is not
					// Approved gets the generic wrong-status message.
					if ("Canceled".equals(currentStatusName) || "Closed".equals(currentStatusName)) {
						
						errorMsg =  ResourcesUtil.getInstance().getResourceBundle(request).getString("Closed".equals(currentStatusName) ? "sdp.purchase.status.closed.information" : "sdp.purchase.status.canceled.information");
						request.setAttribute("ErrorMsg", errorMsg);
						return mapping.findForward("AuthError");
					}
					else if (!"Approved".equals(currentStatusName)) {
						
						errorMsg =  ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.po.wrongstatus.updatemessage");
						request.setAttribute("ErrorMsg", errorMsg);
						return mapping.findForward("AuthError");
					}
					
					request.setAttribute("description", notifyForm.getDesc());
					request.setAttribute("mail_ids", "");
					request.setAttribute("subject", "");
					logger.log(Level.INFO,">>>> UPDATING  PO STATUS    >>>>>>>  " );
					// The change is recorded against the logged-in user; the attributes that
					// follow tell the view that only a status change took place unless mail also
					// goes out.
					pou.updatePOStatus(purchaseOrderId,"Ordered",request,sdUtil.getLoggedInUserID(request),false,null,null);	
						request.setAttribute("postatuschange", "success");
					request.setAttribute("actiontype","statusChangeOnly");
					request.setAttribute("postatuschange", "success");
				}
				
				else if(("PurchaseOrder").equals(formModule) && notifyTo.equals("Vendor")){
					// For vendor mail the status comes from POUtil rather than the API bean, and
					// only a Closed order is stopped.
					String currentStatusName=pou.getPurchaseOrderStatus(purchaseOrderId);
					
					if ("Closed".equals(currentStatusName)) {
						
						String errorMsg =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.status.closed.information");
						request.setAttribute("ErrorMsg", errorMsg);
						return mapping.findForward("AuthError");
					}
				}
				
			} catch(Exception ex){
				request.setAttribute("postatuschange", "failed");
			}
				request.setAttribute("notifymodule","PONotifications");
			
			String messageID = null;
			try
			{
				content = pou.getModifiedContent(content);
				// The attachment ids are narrowed to those the current user may attach for the
				// purchase_order entity before sending.
				attachmentIds = AttachmentAPIUtil.getInstance().checkAttachmentCriteria(attachmentIds ,  ServiceDeskUtil.getInstance().getUserId(),"purchase_order", false);
				Long uID = ServiceDeskUtil.getInstance().getUserId();
				// Without enableNotify equal to "true" no mail is sent, so messageID stays null
				// and the failure branch below runs.
				if(enableNotify != null && enableNotify.equals("true")){
					// The order's print-preview template under the root dir's
					// custom/customtemplate folder is sent along with the mail.
					messageID = pou.sendMail(toAddress, title, content,SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customtemplate"+File.separator+"poprintpreview.html",purchaseOrderId.toString(), uID,attachmentIds,request,ccAddress);
					AttachmentAPIUtil.getInstance().deleteHTMLAttachment(attachmentIds);
					request.setAttribute("actiontype","notifytoo");
				}
			}
			catch (ServiceDeskException e)
			{
				String msg="Exception while trying to send notification for "+formModule+" ID : "+purchaseOrderId;
				logger.log(Level.SEVERE, msg, e);
				
				// Fallback texts keyed by error code are passed to handleException so it can
				// report the cause on the request.
				Hashtable ht = new Hashtable();
				ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");
				ht.put("ER_GETTING_FROM_ADDRESS", "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
				ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");
				ht.put("Default_Message", "Problem while sending E-mail.");
				sdUtil.handleException(e.getErrorCode(), request, ht);
				request.setAttribute("status","failed");
				// Failures reported under the Request module are logged under the Asset category.
				if(formModule.equals("Request"))
					sdUtil.populateErrorLog("Asset",msg+" "+e.getMessage(),"");
				else
					sdUtil.populateErrorLog(formModule,msg+" "+e.getMessage(),"");
			}
			catch(Exception exp){
				exp.printStackTrace();
			}
			// A message id means sendMail returned, and it alone decides between the success and
			// failure results.
			if(messageID!=null)
			{
				Long notificationID = null;
				try
				{
					Long recepientId=null;
					// A blank or missing userID leaves the recipient id null.
					if(userID!=null && !userID.trim().equals(""))
							recepientId=new Long(userID);
					notificationID = notificationFactory.populateNotificationTable(recepientId,sdUtil.getLoggedInUserID(request), title ,content,formNotifyTo,messageID,toAddress,ccAddress,null,null,"PONotifications" );
				}
				catch(ServiceDeskException sde)
				{
						String msg="Exception while trying to populate table Notification, for notification sent for "+formModule+" ID : "+purchaseOrderId;
						sde.printStackTrace();
						logger.log(Level.SEVERE, msg);
						sdUtil.populateErrorLog(formModule,msg,"");
				}
				// The Notify_PO link is written only if the Notification row exists; a failure
				// here is only logged and the result stays "success".
				if(notificationID !=null)
				{
					try
					{
						sdUtil.populateNotifyPO(notificationID,purchaseOrderId,false);
					}
					catch(ServiceDeskException sde)
					{
						String msg="Exception while trying to populate table Notify_PO, for notification sent for PurchaseOrder ID : "+purchaseOrderId;
						logger.log(Level.SEVERE, msg);
						sdUtil.populateErrorLog("PurchaseOrder", msg+" "+sde.getMessage(), "");
					}
				}
				request.setAttribute("status","success");
				request.setAttribute("module",formModule);
				try {
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.successNote"));
				}
				catch (Exception res) {
					logger.log(Level.SEVERE, "Exception getting ResourcesUtil", res); 
				}
			}
			else
			{
				request.setAttribute("status","failed");
				try {
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.send.errmsg"), true);
				}
				catch (Exception res) {
					logger.log(Level.SEVERE, "Exception getting ResourcesUtil", res); 
				}
			}			
			notifyForm.setId(null);
			return mapping.findForward("success");	
		}
		
			return mapping.findForward("success");
	}	
}
