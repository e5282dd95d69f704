/*
 * Web action whose execute only forwards to the "success" view. A helper asks the purchase
 * repository whether the purchase request behind a purchase order is canceled.
 */
package com.adventnet.servicedesk.notification.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

/**
 * The notify screen: shows the form (forward success); the module's actions extend it.
 */
public class NotifyAction
{
	/**
	 * Ignores the form, request and response, so every call ends at the same forward, whether the
	 * form was posted or not.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		return mapping.findForward("success");
	}

	/** Whether a purchase request the PO was raised for is canceled. */
	public boolean isAssociatedPRCanceled(Long purchaseOrderId) throws Exception
	{
		return new PurchaseRepository().isAssociatedPRCanceled(purchaseOrderId);
	}
}
