/*
 * Prepares the combined purchase list view and decides which record types it shows. Requests are
 * allowed when purchase requests are enabled and orders when the user holds ViewPurchaseOrder;
 * with neither requests nor the order module enabled it forwards to AuthError. On a plain entry
 * with no module or task parameter, it sends users to the purchase home page when no records of
 * their visible types exist; otherwise it sets assetRole to the single type allowed and passes a
 * status filter along. Any exception becomes a failure message, yet the list view is still
 * returned.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class PurchaseOrderListAction
{
	private static Logger logger = Logger.getLogger(PurchaseOrderListAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try {
			logger.log(Level.INFO, " inside PurchaseOrderListAction start.");
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.purchase"));
			SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			
			// This flag reflects whether purchase requests are enabled, not a permission check on
			// the user.
			boolean isUserPermittedForPR = ServiceDeskUtil.getInstance().isPurchaseRequestEnabled();
			boolean isUserPermittedForPO =sdAuthUtil.isUserPermitted(request, "ViewPurchaseOrder");

			if(!isUserPermittedForPR && !ServiceDeskUtil.getInstance().isPOModuleEnabled()){
					return mapping.findForward("AuthError");
				}
				// Only a plain entry with neither a module nor a task parameter may be redirected
				// to the home page when there are no records to list.
				if(request.getParameter("module")==null && request.getParameter("task")==null)
				{
					// With both types allowed, the home page is shown only when there are neither
					// requests nor orders.
					if(isUserPermittedForPR && isUserPermittedForPO)					{
						PurchaseRepository repository = new PurchaseRepository();
						if(!repository.hasPurchaseRequestCount() && !repository.hasPurchaseOrderCount()){
							return mapping.findForward("purchaseHomePage");
						}
					}
					else if(isUserPermittedForPR)
					{
						PurchaseRepository repository = new PurchaseRepository();
						request.setAttribute("assetRole","PurchaseRequest");
						if(!repository.hasPurchaseRequestCount()){
							return mapping.findForward("purchaseHomePage");
						}
					}
					else if(isUserPermittedForPO)
					{
						PurchaseRepository repository = new PurchaseRepository();
						request.setAttribute("assetRole","PurchaseOrder");
						if(!repository.hasPurchaseOrderCount()){
							return mapping.findForward("purchaseHomePage");
						}
					}
				}
				else if((isUserPermittedForPR && isUserPermittedForPO))	{
					//do nothing
				}
				else if(isUserPermittedForPR)
				{
					request.setAttribute("assetRole","PurchaseRequest");
				}
				else if(isUserPermittedForPO)
				{
					request.setAttribute("assetRole","PurchaseOrder");
				}
				// An empty status is ignored, and the filter is passed on only to users who may
				// view orders.
				if(request.getParameter("status") != null && !"".equals(request.getParameter("status")) && isUserPermittedForPO){
					request.setAttribute("homePageFilterRequest", request.getParameter("status"));
				}
			
		}
		
		catch (Exception e) {
			String Emessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.puchase.POListAct.OPFail");
			logger.log(Level.SEVERE,Emessage,e);
			ServiceDeskUtil.addFailureMessage(request, Emessage, true);
		}
		return mapping.findForward("purchaseOrderListView");
	}
}
