/*
 * Runs the purchase approval workflow for both purchase orders (PO) and purchase requests (PR), in
 * one of two modes chosen by the form's module. In action mode, execute checks permissions and the
 * current status, changes the status through POUtil or PurchaseFactory, and sets a success or
 * failure attribute before forwarding to viewPO or reloadPR; the e-mail modules instead write a
 * small XML status body themselves. In page mode, it builds the approval dialog: it checks whether
 * the requested status transition is allowed, collects the notification recipients into one
 * comma-separated string, and fills the header, subject and button text through setHeaderName
 * before forwarding to approvalPage. The private helpers join mail-id lists into that
 * comma-separated form. An exception that reaches the outer try is printed and ends at
 * approvalPage.
 */
package com.calvodex.servicedesk.purchase.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so all state passes through the form and the request attributes it sets; the
 * JSP behind each forward reads those attributes by name.
 */
public final class PurchaseApprovalAction {

    /**
     * Returns the forward named AuthError, viewPO, reloadPR or approvalPage, or null after the
     * e-mail modules write the response directly. A PO id greater than zero takes precedence over
     * a PR id in both modes. A module outside the known lists, or ids that are not positive, falls
     * through to approvalPage.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The tab name is set before any check, so it is present even when the request ends at
        // AuthError straight away.
        req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.purchase"));
        // A remote server never reaches the form; the request goes to AuthError before any
        // purchase data is read.
        if (CommonAssetUtil.getInstance().isRemoteServer()) {
            return mapping.findForward("AuthError");
        }
        PurchaseApprovalForm formObj = (PurchaseApprovalForm) form;
        // Because of the short-circuit, the MSP form validation runs only under an MSP license,
        // and a failed validation ends the request before any purchase data is read.
        if (ServiceDeskUtil.isMSPLicense() && !POUtil.getInstance().validateFormObjForMSP(formObj)) {
            return mapping.findForward("AuthError");
        }
        try {
            POUtil putil = new POUtil();
            SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
            // The current PO status is read once, up front. Both PO branches compare it against
            // the requested status to decide which transitions are allowed.
            String currentStatusName = putil.getPurchaseOrderStatus(formObj.getPurchaseOrderId());
            Long loggedUser = ServiceDeskUtil.getInstance().getUserId();
            // A null module, "approved" or "get" selects page mode (the else branch). Any other
            // non-null module is treated as an action that changes status or sends mail.
            if (formObj.getModule() != null && !"approved".equals(formObj.getModule()) && !"get".equals(formObj.getModule())) {
                if (formObj.getPurchaseOrderId() > 0) {
                    // All four permission flags are computed before the module is examined; the
                    // module then decides which flag guards the request.
                    Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewPurchaseOrder");
                    Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreatePurchaseOrder");
                    Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
                    Boolean canCancel = putil.canCancelPO(req, formObj.getPurchaseOrderId());
                    // Permission gate: cancel needs canCancel, approve and both notification
                    // modules need only view permission, and every other module needs create or
                    // modify. For example, "close" with only view permission goes to AuthError.
                    if ("cancel_this_po".equals(formObj.getModule())) {
                        if (!canCancel) {
                            return mapping.findForward("AuthError");
                        }
                    } else if ("approve".equals(formObj.getModule()) || "sendApprovalNotification".equals(formObj.getModule()) || "sendRejectedNotification".equals(formObj.getModule())) {
                        if (!canView) {
                            return mapping.findForward("AuthError");
                        }
                    } else if (!canCreate && !canModify) {
                        return mapping.findForward("AuthError");
                    }
                    // These modules change the PO status. The two e-mail modules are handled in
                    // the else-if below, and any other module passes through to the approvalPage
                    // forward at the end.
                    if ("sendApprovalNotification".equals(formObj.getModule()) || "sendRejectedNotification".equals(formObj.getModule()) || "approve".equals(formObj.getModule())
                            || "po_placed_to_vendor".equals(formObj.getModule()) || "close".equals(formObj.getModule()) || "payment_done".equals(formObj.getModule())
                            || "invoice_received".equals(formObj.getModule()) || "cancel_this_po".equals(formObj.getModule())) {

                        // Cancelling is still allowed when the linked PR has been canceled. Every
                        // other status change stops here with a warning and returns to the PO
                        // view.
                        if (!("cancel_this_po".equals(formObj.getModule()))) {
                            if (new PurchaseRepository().isAssociatedPRCanceled(formObj.getPurchaseOrderId())) {
                                req.setAttribute("Notification_Failure", new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.canceled.warn"));
                                return mapping.findForward("viewPO");
                            }
                        }
                        SDResourceBundle bnd = new SDResourceBundle(loggedUser);
                        /*
                        * Status can be changed to 'Pending Approval' only from 'Open' or 'Pending Approval'
                         */
                        if (("Open".equals(currentStatusName) || "Pending Approval".equals(currentStatusName)) || !"Pending Approval".equals(formObj.getChangeStatusName())) {
                            // A canceled PO is never changed again; the else branch only sets
                            // Notification_Canceled and falls through to viewPO.
                            if (!"Canceled".equals(currentStatusName)) {
                                boolean isNotifyEnabled = false;
                                // The parameter only has to be present; its value is ignored.
                                if (req.getParameter("enableMailNotify") != null) {
                                    isNotifyEnabled = true;
                                }
                                // Pending Approval is the default and is kept for
                                // sendApprovalNotification, because no branch below reassigns it
                                // for that module.
                                String changeStatusTo = "Pending Approval";
                                try {
                                    // Maps each module to its target status. Any exception thrown
                                    // in this block, including the approval checks, is caught
                                    // below and reported by module.
                                    if ("sendRejectedNotification".equals(formObj.getModule())) {
                                        changeStatusTo = "Rejected";
                                    } else if ("approve".equals(formObj.getModule())) {
                                        changeStatusTo = "Approved";
                                        // Both approval checks throw, so the catch below handles
                                        // them. For the approve module that catch shows the
                                        // generic mail-failure text, not the thrown message.
                                        if(!putil.canApprovePO(formObj.getPurchaseOrderId().toString(), ServiceDeskUtil.getInstance().getUserId())) {
                                            throw new Exception(bnd.getString("sdp.purchase.approve.errmsg"));
                                        }
                                        if(putil.isAlreadyApproved(formObj.getPurchaseOrderId())) {
                                            throw new Exception(bnd.getString("sdp.purchase.approve.alreadyapproved"));
                                        }
                                    } else if ("po_placed_to_vendor".equals(formObj.getModule())) {
                                        changeStatusTo = "Ordered";
                                    } else if ("cancel_this_po".equals(formObj.getModule())) {
                                        // Cancellation is refused as soon as any item has been
                                        // received. A non-zero count sets
                                        // Notification_Cancel_Failure and returns to viewPO
                                        // without changing the status.
                                        int receivedCount = putil.getPOReceivedState(formObj.getPurchaseOrderId());
                                        if (receivedCount != 0) {
                                            req.setAttribute("Notification_Cancel_Failure", bnd.getString("sdp.purchase.cancelerror"));
                                            return mapping.findForward("viewPO");
                                        }
                                        // The vendor-notify flag is raised only when the PO being
                                        // canceled had already reached Ordered.
                                        if (canCancel) {
                                            changeStatusTo = "Canceled";
                                            if("Ordered".equals(currentStatusName))
                                            {
                                              req.setAttribute("notifyToVendor", "yes");
                                            }
                                        } else {
                                            req.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.cancel.error.message"));
                                            return mapping.findForward("AuthError");
                                        }
                                    } else if ("close".equals(formObj.getModule())) {
                                        changeStatusTo = "Closed";
                                    } else if ("payment_done".equals(formObj.getModule())) {
                                        changeStatusTo = "Payment Done";
                                    } else if ("invoice_received".equals(formObj.getModule())) {
                                        changeStatusTo = "Invoice Received";
                                    }
                                    // When outgoing mail is configured, a cancellation always
                                    // notifies, whatever the enableMailNotify checkbox says.
                                    if ("cancel_this_po".equals(formObj.getModule()) && ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                                        isNotifyEnabled = true;
                                    }

                                    // A missing description becomes an empty string, so the trim
                                    // checks below get a non-null value.
                                    String descWithBr = req.getParameter("description");
                                    if (descWithBr == null) {
                                        descWithBr = "";
                                    }
                                    // Submitting for approval goes through sendTOApprove. Every
                                    // other status goes through updatePOStatus, which is the only
                                    // one of the two that receives the approval id.
                                    if ("sendApprovalNotification".equals(formObj.getModule())) {
                                        putil.sendTOApprove(formObj.getPurchaseOrderId(), changeStatusTo, req, ServiceDeskUtil.getInstance().getUserId(), descWithBr, req.getParameter("mailIds"), req.getParameter("subject"), req.getScheme(), isNotifyEnabled, formObj.getApprovalLevel(),formObj.getModule());
                                    } else {
                                        // Approving needs a comment only when configuration makes
                                        // it mandatory, while rejecting always needs one. A
                                        // description of "  " trims to length 0, so a rejection
                                        // with it ends at AuthError and the status is not changed.
                                        Boolean isMandatecomment = putil.isPurchaseApprovalCommentMandatory();
                                        if("Approved".equals(changeStatusTo)&& isMandatecomment&&descWithBr.trim().length()==0)
                                        {
                                          return mapping.findForward("AuthError");  
                                        }
                                        if("Rejected".equals(changeStatusTo)&&descWithBr.trim().length()==0)
                                        {
                                          return mapping.findForward("AuthError");  
                                        }
                                        putil.updatePOStatus(formObj.getPurchaseOrderId(), changeStatusTo, req, ServiceDeskUtil.getInstance().getUserId(), descWithBr, req.getParameter("mailIds"), req.getParameter("subject"), req.getScheme(), isNotifyEnabled, formObj.getApprovalLevel(),formObj.getApprovalId());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    String errorMsg = "";
                                    if ("sendApprovalNotification".equals(formObj.getModule())) {
                                        errorMsg = bnd.getString("sdp.purchase.approval.mail.errmsg");
                                    } else if ("sendRejectedNotification".equals(formObj.getModule())) {
                                        errorMsg = bnd.getString("sdp.purchase.rejected.mail.errmsg");
                                    } else {
                                        errorMsg = bnd.getString("sdp.common.mail.failNote");
                                    }
                                    req.setAttribute("Notification_Failure", errorMsg);
                                    return mapping.findForward("viewPO");
                                }
                                /**
                                 * *Set the status messages
                                 */
                                if (isNotifyEnabled) {
                                    req.setAttribute("Notification_Success", bnd.getString("sdp.common.mail.successNote"));
                                } else if ("Closed".equals(changeStatusTo)) {
                                    req.setAttribute("Notification_Success", bnd.getString("sdp.purchase.status.poclosed.information"));
                                } else if ("Approved".equals(changeStatusTo)) {
                                    req.setAttribute("Notification_Success", bnd.getString("approval.approved"));
                                } else if ("Rejected".equals(changeStatusTo)) {
                                    req.setAttribute("Notification_Success", bnd.getString("approval.rejected"));
                                } else if ("Invoice Received".equals(changeStatusTo)) {
                                    req.setAttribute("Notification_Success", bnd.getString("sdp.purchase.status.invoicereceived.success"));
                                } else if ("Payment Done".equals(changeStatusTo)) {
                                    req.setAttribute("Notification_Success", bnd.getString("sdp.purchase.status.paymentdone.success"));
                                } else if ("Pending Approval".equals(changeStatusTo)) {
                                    req.setAttribute("Notification_Success", bnd.getString("sdp.purchase.status.pendingapproval.success"));
                                } else if ("Canceled".equals(changeStatusTo)) {
                                    req.setAttribute("Notification_Success", bnd.getString("sdp.purchase.status.pocanceled.information"));
                                }
                            } else {/*Won't allow to change latest status if it is set to canceled*/
                                req.setAttribute("Notification_Canceled", bnd.getString("sdp.purchase.status.canceled.information"));
                            }
                        } else {/*current status is not 'Open' or 'Pending Approval' and change-to status is 'Pending Approval'*/
                            req.setAttribute("ErrorMsg", new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
                            return mapping.findForward("AuthError");
                        }
                        // The success path and the Canceled-PO path both end at the PO view.
                        return mapping.findForward("viewPO");
                    } else if ("email_po_to_owner".equals(formObj.getModule()) || "email_po_to_vendor".equals(formObj.getModule())) {
                        if (canCreate || canModify) {
                            // The reply is a bare XML result holding 200 or 500. Null is returned
                            // instead of a forward because the body has already been written.
                            res.setContentType("text/xml");
                            res.setCharacterEncoding("UTF-8");
                            PrintWriter pout = res.getWriter();
                            try {
                                // A canceled linked PR is turned into an exception so that the
                                // client gets status 500, the same as a failed send.
                                if (new PurchaseRepository().isAssociatedPRCanceled(formObj.getPurchaseOrderId())) {
                                    throw new Exception(new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.canceled.warn"));
                                }
                                // The mail body uses the print-preview template found under the
                                // server root directory at
                                // custom/customtemplate/poprintpreview.html.
                                putil.sendMail(req.getParameter("mailIds"), req.getParameter("subject"), req.getParameter("description"), SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customtemplate" + File.separator + "poprintpreview.html", formObj.getPurchaseOrderId().toString(), ServiceDeskUtil.getInstance().getUserId(), null, req, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                pout.print("<result>");
                                pout.print("<status>500</status>");
                                pout.print("</result>");
                                pout.close();
                                return null;
                            }
                            pout.print("<result>");
                            pout.print("<status>200</status>");
                            pout.print("</result>");
                            pout.close();
                            return null;
                        }
                    }
                } else if (formObj.getPurchaseRequestId() > 0) {
                    Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewPR");
                    Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreatePR");
                    Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyPR");
                    // Approval-related modules need view permission on PRs, and all others need
                    // create or modify. PRs have no separate cancel permission check here.
                    if ("sendApprovalNotification".equals(formObj.getModule()) || "approve".equals(formObj.getModule()) || "sendRejectedNotification".equals(formObj.getModule())) {
                        if (!canView) {
                            return mapping.findForward("AuthError");
                        }
                    } else if (!canCreate && !canModify) {
                        return mapping.findForward("AuthError");
                    }
                    // Under restricted access, the technician must be mapped to the PR's site;
                    // otherwise the request goes to AuthError.
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        Long prSiteId = new PurchaseRequestRepository().getPurchaseRequestSiteId(formObj.getPurchaseRequestId());
                        if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(prSiteId)) {
                            return mapping.findForward("AuthError");
                        }
                    }
                    boolean isNotifyEnabled = false;
                    if (req.getParameter("enableMailNotify") != null) {
                        isNotifyEnabled = true;
                    }
                    String changeStatusTo = "Pending Approval";
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    try {
                        // Taken together, these two checks stop every module when the PR is Closed
                        // or Canceled: a Closed PR fails the first test and a Canceled PR fails
                        // the second. Either way the request returns to reloadPR with a warning.
                        String prStatus = new PurchaseRequestRepository().getPurchaseRequestStatus(formObj.getPurchaseRequestId());
                        if ("Closed".equals(prStatus) ||
                                ("Canceled".equals(prStatus) && (!"sendApprovalNotification".equals(formObj.getModule()) && !"close".equals(formObj.getModule())))) {
                            req.setAttribute("Notification_Failure", new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.closed.or.canceled.warn"));
                            return mapping.findForward("reloadPR");
                        }
                        if ("Canceled".equals(prStatus) ||
                                ("Closed".equals(prStatus) && (!"sendApprovalNotification".equals(formObj.getModule()) && !"canceled".equals(formObj.getModule())))) {
                            req.setAttribute("Notification_Failure", new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.closed.or.canceled.warn"));
                            return mapping.findForward("reloadPR");
                        }
                        POUtil.getInstance().getPurchaseApprovalDetailsMap(formObj.getApprovalId());
                        // The status is read again here. Only an Open or Pending Approval PR is
                        // submitted; any other status throws, and the catch reports the
                        // approval-mail error text.
                        if ("sendApprovalNotification".equals(formObj.getModule())) {/*Change Status from Open to Pending Approval*/

                            PurchaseRequestRepository repository = new PurchaseRequestRepository();
                            if ("Open".equals(repository.getPurchaseRequestStatus(formObj.getPurchaseRequestId()))|| "Pending Approval".equals(repository.getPurchaseRequestStatus(formObj.getPurchaseRequestId()))) {
                              new PurchaseFactory("PurchaseRequest").sendApprovalNotification(formObj,changeStatusTo);  
                            } 
                            else
                            {
                              throw new Exception(bnd.getString("sdp.purchase.submitforapproval.errmsg"));  
                            }
                        }
                        else if ("approve".equals(formObj.getModule())) {
                            /*Change Pending Approval ->Approved*/
                            changeStatusTo = "Approved";
                            // validatePRApproval returns a map. A non-null "errormessage" entry is
                            // thrown, and for approve the catch shows that exact message to the
                            // user.
                            PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
                            String statusName = prRepository.getPurchaseRequestStatus(formObj.getPurchaseRequestId());
                            String errorMessage =(String) prRepository.validatePRApproval(formObj.getPurchaseRequestId(),formObj.getApprovalLevel(),ServiceDeskUtil.getInstance().getUserId(),statusName,bnd).get("errormessage");
                            if(errorMessage != null) {
                                throw new Exception(errorMessage);
                            }
                                Boolean isMandatecomment = POUtil.getInstance().isPurchaseApprovalCommentMandatory();
                                // PR comments come from the form's description, not the request
                                // parameter used on the PO path.
                                String comments = formObj.getDescription();
                                if(isMandatecomment && comments.trim().length()==0)
                                {
                                    return mapping.findForward("AuthError");
                                }
                                new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,changeStatusTo);
                        }                        
                        else if("cancelpr".equals(formObj.getModule()))
                        {
                        	// Cancelling needs the repository to answer exactly "yes" and needs
                        	// the PR to have no PO. Once the PR is canceled, notification is
                        	// forced on when outgoing mail is configured.
                        	String response =  new PurchaseRepository().canCancelPR(formObj.getPurchaseRequestId());
                        	if(!"yes".equals(response)){
                        		return mapping.findForward("AuthError");
                        	}
                        	Long poId = new PurchaseRepository().getPurchaseOrderId(formObj.getPurchaseRequestId());
                                if(poId != null){
                                    return mapping.findForward("AuthError"); 
                                }
                        	changeStatusTo = "Canceled";
                                new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,changeStatusTo);
                                if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){isNotifyEnabled=true;}        
                        }
                        else if("close".equals(formObj.getModule()))
                        {
                              // Closing follows the same two checks as cancelling, but it does not
                              // force notification.
                              String response = new PurchaseRepository().canClosePR(formObj.getPurchaseRequestId());
                        	if(!"yes".equals(response)){
                        		return mapping.findForward("AuthError");
                        	}
                        	Long poId = new PurchaseRepository().getPurchaseOrderId(formObj.getPurchaseRequestId());
                                if(poId != null){
                                    return mapping.findForward("AuthError"); 
                                }
                            changeStatusTo="Closed";
                            new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,changeStatusTo);
                        }
                        else if ("sendRejectedNotification".equals(formObj.getModule())) {/*Change Pending Approval->Rejected*/
                            changeStatusTo = "Rejected";
                            // A rejection without a non-blank comment goes to AuthError before any
                            // status update.
                            String comments = formObj.getDescription();
                            if(comments.trim().length()==0)
                            {
                                return mapping.findForward("AuthError");
                            }
                            new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,changeStatusTo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // For cancelpr, close and approve the exception message is shown as it is.
                        // The other modules get fixed resource texts.
                        String errorMsg = "";
                        if ("sendApprovalNotification".equals(formObj.getModule())) {
                            errorMsg = bnd.getString("sdp.purchase.approval.mail.errmsg");
                        } else if ("sendRejectedNotification".equals(formObj.getModule())) {
                            errorMsg = bnd.getString("sdp.purchase.rejected.mail.errmsg");
                        
                        } else if ("cancelpr".equals(formObj.getModule()) || "close".equals(formObj.getModule())) {
                            errorMsg = e.getMessage();
                        }  else if("approve".equals(formObj.getModule())) {
                        	errorMsg = e.getMessage();
                        }else {
                            errorMsg = bnd.getString("sdp.common.mail.failNote");
                        }
                        req.setAttribute("Notification_Failure", errorMsg);
                        return mapping.findForward("reloadPR");
                    }
                    /**
                     * *Set the status messages
                     */
                    if (isNotifyEnabled) {
                        req.setAttribute("Notification_Success", bnd.getString("sdp.common.mail.successNote"));
                    } else if ("Closed".equals(changeStatusTo)) {
                        req.setAttribute("Notification_Success", bnd.getString("sdp.purchase.status.prclosed.information"));
                    } else if ("Approved".equals(changeStatusTo)) {
                        req.setAttribute("Notification_Success", bnd.getString("approval.approved"));
                    } else if ("Rejected".equals(changeStatusTo)) {
                        req.setAttribute("Notification_Success", bnd.getString("approval.rejected"));
                    } else if ("Pending Approval".equals(changeStatusTo)) {
                        req.setAttribute("Notification_Success", bnd.getString("sdp.purchase.status.prpendingapproval.success"));
                    } else if ("Canceled".equals(changeStatusTo)) {
                        req.setAttribute("Notification_Success", bnd.getString("sdp.purchase.status.prcanceled.information"));
                    }
                    return mapping.findForward("reloadPR");
                }
            } else {

                // Page mode for a PO prepares the approval dialog. It changes nothing and records
                // its results as request attributes.
                if (formObj.getPurchaseOrderId() > 0) {
                    Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewPurchaseOrder");
                    Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreatePurchaseOrder");
                    Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
                    Boolean canCancel = putil.canCancelPO(req, formObj.getPurchaseOrderId());
                    // In page mode the requested status name decides the gate: "CancelPO" needs
                    // canCancel, Approved or Rejected need view, and anything else needs create or
                    // modify.
                    if ("CancelPO".equals(formObj.getChangeStatusName())) {
                        if (!canCancel) {
                            return mapping.findForward("AuthError");
                        }
                    } else if ("Approved".equals(formObj.getChangeStatusName()) || "Rejected".equals(formObj.getChangeStatusName())) {
                        if (!canView) {
                            return mapping.findForward("AuthError");
                        }
                    } else if (!canCreate && !canModify) {
                        return mapping.findForward("AuthError");
                    }
                    // A canceled linked PR does not block the page. It only sets canProceedFurther
                    // to false for the view to act on.
                    req.setAttribute("canProceedFurther", !(new PurchaseRepository().isAssociatedPRCanceled(formObj.getPurchaseOrderId())));

                    // The owner's address serves as a fallback recipient and is compared against
                    // the recipient list in the confirmation rule below.
                    String ParamValue = putil.getPOOwnerMailID(formObj.getPurchaseOrderId().toString());
                    String ApproverParamValue = "";
                    int levelCount = putil.getTotalNoOfApprovalLevel(formObj.getPurchaseOrderId());
                    String mailRecipientBox = "readonly";
                    // This is the same wrong-status rule as action mode: a request to move to
                    // Pending Approval is valid only from Open or Pending Approval.
                    if (!("Open".equals(currentStatusName) || "Pending Approval".equals(currentStatusName)) && "Pending Approval".equals(formObj.getChangeStatusName())) {
                        req.setAttribute("ErrorMsg", new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
                        return mapping.findForward("AuthError");
                    }
                    // For submission, the recipients are the approvers of the requested level who
                    // still have to act, as chosen by getApproverMailIDs.
                    if ("Pending Approval".equals(formObj.getChangeStatusName())) {
                        ApproverParamValue = getApproverMailIDs(formObj.getPurchaseOrderId(), formObj.getApprovalLevel());
                    }
                    else if (("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()) || "Ordered".equals(formObj.getChangeStatusName()))) {
                        if ("Pending Approval".equals(currentStatusName)) {
                            JSONArray approverDetails = putil.getApproversDetails(formObj.getPurchaseOrderId(), formObj.getApprovalLevel());
                            Long approverID = null;
                            Long inProcessLevel = putil.getInProcessLevel(formObj.getPurchaseOrderId());
                            Boolean canProceedPO = (!(new PurchaseRepository().isAssociatedPRCanceled(formObj.getPurchaseOrderId())));
                            ArrayList inProcessApproverIdList = null;
                            ArrayList approverlist = new ArrayList();
                            if (inProcessLevel != null) {
                                inProcessApproverIdList = putil.getApproverIdsOfLevel(formObj.getPurchaseOrderId(), inProcessLevel);
                            }
                            Boolean canApproveOrReject = false;
                            // The user can act only if a level is in process and the user is among
                            // that level's approvers.
                            if (loggedUser != null && inProcessApproverIdList != null) {
                                if (inProcessApproverIdList.contains(loggedUser)) {
                                    canApproveOrReject = true;
                                }
                            }
                            // Each entry carries an "approver" object. optLong returns 0 when its
                            // id is missing, so such an entry adds 0 to the list.
                            if (approverDetails != null) {
                                for (int i = 0; i < approverDetails.length(); i++) {
                                    JSONObject approval = approverDetails.optJSONObject(i);
                                    JSONObject approver = approval.optJSONObject("approver");
                                    approverID = approver.optLong("id");
                                    approverlist.add(approverID);
                                }
                            }
                            // All four conditions must hold. Example: a user who approves at level
                            // 2 while level 1 is still in process is missing from
                            // inProcessApproverIdList, so the request goes to AuthError.
                            if (!(loggedUser != null && approverlist.contains(loggedUser) && canApproveOrReject && canProceedPO)) {
                                return mapping.findForward("AuthError");
                            }
                            mailRecipientBox = "";
                            // The recipient box becomes editable. The recipients are every
                            // approver of the level that getApprovalLevelOfApprover returns, and
                            // the owner is appended when missing. The presence test is a substring
                            // search on the joined string.
                            ApproverParamValue = getAllApproverMailIDs(formObj.getPurchaseOrderId(), putil.getApprovalLevelOfApprover(formObj.getPurchaseOrderId()));

                            if (ApproverParamValue.indexOf(ParamValue) < 0) {
                                if ("".equals(ApproverParamValue)) {
                                    ApproverParamValue = ParamValue;
                                } else {
                                    ApproverParamValue += "," + ParamValue;
                                }
                            }
                        } else {
                            /*Not in Pending Approval state*/
                            req.setAttribute("ErrorMsg", new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
                            return mapping.findForward("AuthError");
                        }
                    } else if ("Invoice Received".equals(formObj.getChangeStatusName()) || "Payment Done".equals(formObj.getChangeStatusName()) || "Closed".equals(formObj.getChangeStatusName())) {
                        if ("Invoice Received".equals(formObj.getChangeStatusName())) {
                            if (!("Items Received".equals(currentStatusName) || "Payment Done".equals(currentStatusName))) {
                                req.setAttribute("ErrorMsg", new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
                                return mapping.findForward("AuthError");
                            }
                        } else if ("Payment Done".equals(formObj.getChangeStatusName())) {
                            if (!("Items Received".equals(currentStatusName) || "Invoice Received".equals(currentStatusName))) {
                                req.setAttribute("ErrorMsg", new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
                                return mapping.findForward("AuthError");
                            }
                        } else if ("Closed".equals(formObj.getChangeStatusName())) {
                            if (!("Items Received".equals(currentStatusName) || "Invoice Received".equals(currentStatusName) || "Payment Done".equals(currentStatusName))) {
                                req.setAttribute("ErrorMsg", new SDResourceBundle(loggedUser).getString("ae.po.wrongstatus.updatemessage"));
                                return mapping.findForward("AuthError");
                            }
                        }
                        ApproverParamValue = ParamValue;
                        mailRecipientBox = "";
                    }
                    // The e-mail operations replace whatever recipients the status branches chose,
                    // with either the owner's or the vendor's address.
                    if ("email_po_to_owner".equals(formObj.getOperation())) {
                        mailRecipientBox = "";
                        ApproverParamValue = ParamValue;
                    } else if ("email_po_to_vendor".equals(formObj.getOperation())) {
                        mailRecipientBox = "";
                        ApproverParamValue = putil.getPOVendorMailID(formObj.getPurchaseOrderId());
                    }
                    // For approve or reject, a confirmation is shown only when the recipients are
                    // exactly the owner and the PO has a single approval level. Example: with no
                    // approver addresses and levelCount 1, the list equals the owner's address, so
                    // the flag is TRUE.
                    if (("Approved".equals(formObj.getChangeStatusName()) || "Rejected".equals(formObj.getChangeStatusName())) && (ApproverParamValue != null)) {
                        if (ApproverParamValue.equals(ParamValue) && levelCount == 1) {
                            req.setAttribute("showConfirmation", Boolean.TRUE);
                        } else {
                            req.setAttribute("showConfirmation", Boolean.FALSE);
                        }
                    } else if ("CancelPO".equals(formObj.getChangeStatusName())) {
                        req.setAttribute("showConfirmation", Boolean.TRUE);
                        /*If Po 'Pending Approval' or 'Not yet approved by some' cancel it => who all approve can be notified*/
                        Long poId = formObj.getPurchaseOrderId();
                        String poOwnerMailId = new POUtil().getPOOwnerMailID(poId.toString());
                        if ("Pending Approval".equals(currentStatusName)) {
                            Long inProcessLevel = putil.getInProcessLevel(poId);
                            ApproverParamValue = getAllApproverMailIDs(poId, inProcessLevel);
                        }
                        // Each address is appended only if it does not already appear. Example:
                        // approvers "a@x,b@x" plus owner "o@x" gives "a@x,b@x,o@x"; starting from
                        // "" the owner stands alone.
                        if ("".equals(ApproverParamValue)) {
                            ApproverParamValue = poOwnerMailId;
                        } else if (ApproverParamValue.indexOf(poOwnerMailId) < 0) {
                            ApproverParamValue = ApproverParamValue + "," + poOwnerMailId;
                        }
                        //requester
                        DataObject poDO = putil.getPODataObject(poId);
                        Row poRow = poDO.getFirstRow("PurchaseOrder");
                        Long po_requester = (Long) poRow.get("REQUESTERID");
                        String poRequesterMailId = putil.getUserMailID(po_requester.toString());
                        if ("".equals(ApproverParamValue)) {
                            ApproverParamValue = poRequesterMailId;
                        } else if (ApproverParamValue.indexOf(poRequesterMailId) < 0) {
                            ApproverParamValue = ApproverParamValue + "," + poRequesterMailId;
                        }
                        //pr requester and technician
                        Map<Long, Long> requestDetails = new PurchaseRepository().getRequestsRaisedForPO(poId);
                        // The request ids come from the map of requests raised for this PO. A null
                        // array skips the PR recipients entirely.
                        Long[] requestIDs = putil.getRequestIds(requestDetails);
                        if (requestIDs != null) {
                            // The PR requester and technician are looked up separately for each
                            // request, and a null address is skipped.
                            for (Long requestId : requestIDs) {
                                String prRequesterMailId = new PurchaseRepository().getPRRequesterMailID(requestId);
                                String prTechnicianMailId = new PurchaseRepository().getPRTechnicianMailId(requestId);
                                if (prRequesterMailId != null) {
                                    if ("".equals(ApproverParamValue)) {
                                        ApproverParamValue = prRequesterMailId;
                                    } else if (ApproverParamValue.indexOf(prRequesterMailId) < 0) {
                                        ApproverParamValue = ApproverParamValue + "," + prRequesterMailId;
                                    }
                                }
                                if (prTechnicianMailId != null) {
                                    if ("".equals(ApproverParamValue)) {
                                        ApproverParamValue = prTechnicianMailId;
                                    } else if (ApproverParamValue.indexOf(prTechnicianMailId) < 0) {
                                        ApproverParamValue = ApproverParamValue + "," + prTechnicianMailId;
                                    }
                                }
                            }
                        }

                    } else {
                        req.setAttribute("showConfirmation", Boolean.FALSE);
                    }
                    // hasApprover is true when at least one recipient was gathered, whatever that
                    // recipient's role.
                    if(!(ApproverParamValue.equals(""))) {
                        req.setAttribute("hasApprover", Boolean.TRUE);
                    } else {
                        req.setAttribute("hasApprover", Boolean.FALSE);
                    }
                    // The custom id is shown on the page and also passed to setHeaderName, where a
                    // non-null value marks the request as a PO.
                    String poCustomId = new PurchaseRequestRepository().getPOCustomID(formObj.getPurchaseOrderId());

                    req.setAttribute("mailIdsForNotification", ApproverParamValue);
                    req.setAttribute("customId", poCustomId);
                    req.setAttribute("ownerMailId", ParamValue);
                    req.setAttribute("mailRecipientBox", mailRecipientBox);
                    req.setAttribute("approvalLevel", formObj.getApprovalLevel());
                    setHeaderName(req, formObj, poCustomId);
                } else if (formObj.getPurchaseRequestId() > 0) {
                    Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewPR");
                    Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreatePR");
                    Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyPR");

                    // Approve, reject and submit need only view permission on PRs; every other
                    // status needs create or modify.
                    if ("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()) || "Pending Approval".equals(formObj.getChangeStatusName())) {
                        if (!canView) {
                            return mapping.findForward("AuthError");
                        }
                    } else if (!canCreate && !canModify) {
                        return mapping.findForward("AuthError");
                    }
                    // Both cancelling and closing need the repository's answer to be exactly "yes"
                    // before the page is shown.
                    if ("Canceled".equals(formObj.getChangeStatusName())) {

                        String response = new PurchaseRepository().canCancelPR(formObj.getPurchaseRequestId());
                        if (!"yes".equals(response)) {
                            return mapping.findForward("AuthError");
                        }


                    }
                    if ("Closed".equals(formObj.getChangeStatusName())) {
                    	String response = new PurchaseRepository().canClosePR(formObj.getPurchaseRequestId());
                        if (!"yes".equals(response)) {
                            return mapping.findForward("AuthError");
                        }
                    }
                    // The net effect is that canProceedFurther is false for any Closed or Canceled
                    // PR, since Closed matches the first test and Canceled the second, and true
                    // otherwise.
                    String prStatus = new PurchaseRequestRepository().getPurchaseRequestStatus(formObj.getPurchaseRequestId());
                    if ("Closed".equals(prStatus) || ("Canceled".equals(prStatus) && (!"Pending Approval".equals(formObj.getChangeStatusName()) && !"Closed".equals(formObj.getChangeStatusName())))) {
                        req.setAttribute("canProceedFurther", Boolean.FALSE);
                    } else if ("Canceled".equals(prStatus) || ("Closed".equals(prStatus) && (!"Pending Approval".equals(formObj.getChangeStatusName()) && !"Canceled".equals(formObj.getChangeStatusName())))) {
                        req.setAttribute("canProceedFurther", Boolean.FALSE);
                    } else {
                        req.setAttribute("canProceedFurther", Boolean.TRUE);
                    }
                    // The recipients start as null, unlike the PO branch, and are turned into an
                    // empty string further down once every append is done.
                    String ApproverParamValue = null;
                    String mailRecipientBox = "readonly";
                    Long approvalLevel = formObj.getApprovalLevel();

                    // Approve and reject are checked first with validatePRApproval. A returned
                    // error is thrown to the outer catch, which ends at approvalPage with only the
                    // attributes set so far.
                    if ("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()) || "Pending Approval".equals(formObj.getChangeStatusName())) {
                        if("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()))
                        {
                        	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                        	PurchaseRequestRepository prRepository = new PurchaseRequestRepository();
                        	String statusName = prRepository.getPurchaseRequestStatus(formObj.getPurchaseRequestId());
                        	String errorMessage =(String) prRepository.validatePRApproval(formObj.getPurchaseRequestId(),formObj.getApprovalLevel(),ServiceDeskUtil.getInstance().getUserId(),statusName,bnd).get("errormessage");
                        	if(errorMessage != null) {
                                throw new Exception(errorMessage);
                            }
                        }
                        // The approvers of the level who have not yet approved are joined with
                        // commas, in list order.
                        List approverMailIds = new PurchaseRepository().getUnApprovedApproverMailIdsForResend(formObj.getPurchaseRequestId(), approvalLevel);
                        if (approverMailIds != null && approverMailIds.size() > 0) {
                            int size = approverMailIds.size();
                            for (int i = 0; i < size; i++) {
                                if (ApproverParamValue == null) {
                                    ApproverParamValue = approverMailIds.get(i).toString();
                                } else {
                                    ApproverParamValue = ApproverParamValue + "," + approverMailIds.get(i).toString();
                                }
                            }
                        }
                    }

                    if(!(ApproverParamValue == null || ApproverParamValue.equals(""))) {
                        req.setAttribute("hasApprover", Boolean.TRUE);
                    } else {
                        req.setAttribute("hasApprover", Boolean.FALSE);
                    }
                    
                    // The PR technician's address is added for approve, reject, cancel and close,
                    // and it becomes the whole list when nothing was gathered yet.
                    if ("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()) || "Canceled".equals(formObj.getChangeStatusName()) || "Closed".equals(formObj.getChangeStatusName())) {
                        String ownerMailId = new PurchaseRepository().getPRTechnicianMailId(formObj.getPurchaseRequestId());
                        if(ApproverParamValue != null && ownerMailId != null && (ApproverParamValue.indexOf(ownerMailId) < 0)){
                            ApproverParamValue = ApproverParamValue + "," + ownerMailId;
                        }else if(ApproverParamValue == null){
                            ApproverParamValue = ownerMailId;
                        }
                    }
                    // A PR that already has a PO cannot be canceled or closed from this page; the
                    // request goes to AuthError.
                    if ("Canceled".equals(formObj.getChangeStatusName()) || "Closed".equals(formObj.getChangeStatusName())) {
                        Long poId = new PurchaseRepository().getPurchaseOrderId(formObj.getPurchaseRequestId());
                        if(poId != null){
                            return mapping.findForward("AuthError"); 
                        }
                        String poOwnerMailId = null;
                        if(poId != null)
                        {
                          poOwnerMailId = new POUtil().getPOOwnerMailID(poId.toString());  
                        }
                        if(ApproverParamValue != null && poOwnerMailId != null && (ApproverParamValue.indexOf(poOwnerMailId) < 0)) {
                            ApproverParamValue = ApproverParamValue + "," + poOwnerMailId;
                        } else if(ApproverParamValue == null) {
                            ApproverParamValue = poOwnerMailId;
                        }

                        // The PR requester is appended when missing, or becomes the whole list
                        // when nothing was gathered yet.
                        String prRequesterMailId = new PurchaseRepository().getPRRequesterMailID(formObj.getPurchaseRequestId());
                        if(prRequesterMailId != null) {
                            if(ApproverParamValue != null && (ApproverParamValue.indexOf(prRequesterMailId) < 0)){
                                ApproverParamValue = ApproverParamValue + "," + prRequesterMailId;
                            } else if(ApproverParamValue == null) {
                                ApproverParamValue = prRequesterMailId;
                            }
                        }
                    }
                    // A null list becomes "" so the view always receives a string.
                    ApproverParamValue = (ApproverParamValue == null)?"":ApproverParamValue;
                     // Reject, approve and cancel ask for confirmation; close and submission do
                     // not.
                     if ("Rejected".equals(formObj.getChangeStatusName()) || "Approved".equals(formObj.getChangeStatusName()) || "Canceled".equals(formObj.getChangeStatusName())) {
                        req.setAttribute("showConfirmation", Boolean.TRUE);
                    } else {
                        req.setAttribute("showConfirmation", Boolean.FALSE);
                    }

                    // For a PR the custom id is just the numeric PR id. setHeaderName receives
                    // null instead, which marks the request as a PR.
                    req.setAttribute("customId", formObj.getPurchaseRequestId().toString());
                    req.setAttribute("approvalLevel", approvalLevel);
                    req.setAttribute("mailIdsForNotification", ApproverParamValue);
                    req.setAttribute("mailRecipientBox", mailRecipientBox);
                    setHeaderName(req, formObj, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapping.findForward("approvalPage");
    }
    /**
     * Joins each element's toString with commas and no spaces. Example: ["a@x","b@x"] gives
     * "a@x,b@x". A null or empty list gives "".
     */
    private String getMailIDsAsString(List approverMailIds) {
        String approverNotifyto=null;
        if (approverMailIds != null && approverMailIds.size() > 0) {
            int size = approverMailIds.size();
            for (int i = 0; i < size; i++) {
                if (approverNotifyto == null) {
                    approverNotifyto = approverMailIds.get(i).toString();
                } else {
                    approverNotifyto = approverNotifyto + "," + approverMailIds.get(i).toString();
                }
            }
        }
        return ((approverNotifyto == null)?"":approverNotifyto);
    }
    /**
     * Returns every approver address for the level. Any lookup exception is printed and yields "",
     * so callers cannot tell a failure from having no approvers.
     */
    private String getAllApproverMailIDs(Long purchaseOrderId, Long approvalLevel) throws Exception {
        String approverNotifyto =null;
        try {
            List approverMailIds = new POUtil().getPOApproverMailIDs(purchaseOrderId, approvalLevel);
            approverNotifyto = getMailIDsAsString(approverMailIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ((approverNotifyto == null)?"":approverNotifyto);
    }
    /**
     * Under an "or" condition one approval is enough, so approvers are listed only while nobody at
     * the level has approved. Example: "or" with one approval already given returns "". Under any
     * other condition the approvers who have not yet approved are returned.
     */
    private String getApproverMailIDs(Long purchaseOrderId, Long approvalLevel) throws Exception {
        String approverNotifyto =null;
        try {
            List approverMailIds=null;

            POUtil putil = new POUtil();
            String condition = putil.getPOApprovalCondition(purchaseOrderId, approvalLevel);
            if ("or".equals(condition)) {
                int apprvlCount = putil.getPOApprovedUsersCount(purchaseOrderId, approvalLevel);
                if(apprvlCount == 0) {
                    approverMailIds = putil.getPOApproverMailIDs(purchaseOrderId, approvalLevel);
                }
            } else {
                approverMailIds = putil.getNotApprovedApprovers(purchaseOrderId, approvalLevel);
            }
            if(approverMailIds != null) {
                approverNotifyto = getMailIDsAsString(approverMailIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ((approverNotifyto == null)?"":approverNotifyto);
    }

    /**
     * Fills headerText, subjectText, buttonName and hideNotifyButton from the requested status and
     * operation. A non-null poCustomId means a PO. The subject comes from the first element of the
     * configured notification content; only PO cases fall back to a resource string with the
     * custom id, so a PR without content keeps an empty subject.
     */
    private void setHeaderName(HttpServletRequest req, PurchaseApprovalForm formObj, String poCustomId) throws Exception {
        String changeStatusTo = formObj.getChangeStatusName();
        String operation = formObj.getOperation();
        Long purchaseOrderId = formObj.getPurchaseOrderId();
        Long purchaseRequestId = formObj.getPurchaseRequestId();
        String headerText = "";
        String subjectText="";
        String buttonName = "";
        boolean hideNotifyButton = false;
        SDResourceBundle bnd = new SDResourceBundle(req);
        // The button reads Send unless a status branch below overrides it.
        buttonName = bnd.getString("sdp.common.send"); /* set Button Name default send */
        if (changeStatusTo != null) {
            NotificationFactory notifFactory = NotificationFactory.getInstance();
            PurchaseRepository repository = new PurchaseRepository();
            if ("Pending Approval".equals(changeStatusTo)) {
                headerText = bnd.getString("sdp.purchase.addNew.view.submit.title");
                buttonName = bnd.getString("ae.purchase.changePOStatus.submit");
                if (poCustomId != null) {
                    String[] notificationContent =  NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification", POUtil.getInstance().getPurchaseOrderDetails(purchaseOrderId));
                    if(notificationContent != null){
                        subjectText = notificationContent[0];
                    }else{
                        subjectText = bnd.getString("sdp.purchase.approval.mail.subject", new Object[]{poCustomId});
                    }
                } else {
                    String[] notificationContent =  notifFactory.getNotificationContent("PRPendingApprovalNotification", repository.getPRFullDetails(purchaseRequestId));
                    if(notificationContent != null){
                        subjectText = notificationContent[0];
                    }
                }
            } else if ("Approved".equals(changeStatusTo)) {
                buttonName = bnd.getString("ae.purchase.changePOStatus.approve");
                if (poCustomId != null) {
                    headerText = bnd.getString("sdp.purchase.addNew.view.approve");
                    String[] notificationContent =  NotificationFactory.getInstance().getNotificationContent("POApprovedNotification", POUtil.getInstance().getPurchaseOrderDetails(purchaseOrderId));
                    if(notificationContent != null){
                        subjectText = notificationContent[0];
                    }else{
                        subjectText = bnd.getString("ae.purchase.changestatus.approved.subject", new Object[]{poCustomId});
                    }
                } else if (purchaseRequestId > 0) {
                    headerText = bnd.getString("sdp.purchase.request.approve");
                    String[] notificationContent =  notifFactory.getNotificationContent("PRApprovedNotification", repository.getPRFullDetails(purchaseRequestId));
                    if(notificationContent != null){
                        subjectText = notificationContent[0];
                    }
                }
            } else if ("CancelPO".equals(changeStatusTo)) {
                headerText = bnd.getString("sdp.purchase.order.cancel");
                buttonName = bnd.getString("sdp.purchase.order.cancel");
                String[] notificationContent =  notifFactory.getNotificationContent("POCanceledNotification", POUtil.getInstance().getPurchaseOrderDetails(formObj.getPurchaseOrderId()));
                if(notificationContent != null){
                    subjectText = notificationContent[0];
                }
            } else if ("Canceled".equals(changeStatusTo)) {
                headerText = bnd.getString("sdp.purchase.request.cancel");
                buttonName = headerText;
                String[] notificationContent =  notifFactory.getNotificationContent("PRCancelNotification", repository.getPRFullDetails(purchaseRequestId));
                if(notificationContent != null){
                    subjectText = notificationContent[0];
                }
            } else if ("Rejected".equals(changeStatusTo)) {
                buttonName = bnd.getString("ae.purchase.changePOStatus.reject");
                if (poCustomId != null) {
                    headerText = bnd.getString("sdp.purchase.addNew.view.reject");
                    String[] notificationContent =  NotificationFactory.getInstance().getNotificationContent("PORejectedNotification", POUtil.getInstance().getPurchaseOrderDetails(purchaseOrderId));
                    if(notificationContent != null){
                        subjectText = notificationContent[0];
                    }else{
                        subjectText = bnd.getString("ae.purchase.changestatus.rejected.subject", new Object[]{poCustomId});
                    }
                } else if (purchaseRequestId > 0) {
                    headerText = bnd.getString("sdp.purchase.request.reject");
                    String[] notificationContent =  notifFactory.getNotificationContent("PRRejectedNotification", repository.getPRFullDetails(purchaseRequestId));
                    if(notificationContent != null){
                        subjectText = notificationContent[0];
                    }
                }
            } else if ("Ordered".equals(changeStatusTo)) {
                headerText = bnd.getString("ae.purchase.changePOStatus.orderHeader");
                subjectText = bnd.getString("ae.purchase.changestatus.ordered.subject", new Object[]{poCustomId});
            } else if ("Closed".equals(changeStatusTo)) {
                headerText = bnd.getString("sdp.purchase.notifymsg.poclose.title");
                if(poCustomId !=null){
                    buttonName = bnd.getString("sdp.purchase.notifymsg.poclose.title");
                    String[] notificationContent =  NotificationFactory.getInstance().getNotificationContent("POCloseNotification", POUtil.getInstance().getPurchaseOrderDetails(purchaseOrderId));
                    if(notificationContent != null){
                        subjectText = notificationContent[0];
                    }else{
                        subjectText = bnd.getString("ae.purchase.changestatus.closed.subject", new Object[]{poCustomId});
                    }
                } else if (purchaseRequestId > 0) {
                    buttonName = bnd.getString("sdp.purchase.request.close");
                    headerText = bnd.getString("sdp.purchase.request.close");
                    String[] notificationContent =  notifFactory.getNotificationContent("PRCloseNotification", repository.getPRFullDetails(purchaseRequestId));
                    if(notificationContent != null){
                        subjectText = notificationContent[0];
                    }

                }
            } else if ("Invoice Received".equals(changeStatusTo)) {

                headerText = bnd.getString("sdp.purchase.invoice.received.txt");
                subjectText = bnd.getString("ae.purchase.changestatus.invoicereceived.subject", new Object[]{poCustomId});
            } else if ("Payment Done".equals(changeStatusTo)) {
                headerText = bnd.getString("sdp.purchase.payment.done.statusChange.header");
                subjectText = bnd.getString("ae.purchase.changestatus.paymentdone.subject", new Object[]{poCustomId});
            }
        }
        // An e-mail operation replaces the header chosen above and hides the notify button, but
        // keeps the button name the status branch set.
        if (operation != null) {

            if ("email_po_to_owner".equals(operation)) {
                hideNotifyButton = true;
                headerText = bnd.getString("sdp.purchase.approval.emailowner");
            } else if ("email_po_to_vendor".equals(operation)) {
                hideNotifyButton = true;
                headerText = bnd.getString("sdp.purchase.approval.emailvendor");
            }
        }
        // All four attributes are set on every call; they stay empty strings, or false, when no
        // branch matched.
        req.setAttribute("headerText", headerText);
        req.setAttribute("subjectText",subjectText);
        req.setAttribute("buttonName", buttonName);
        req.setAttribute("hideNotifyButton", hideNotifyButton);


    }
}
