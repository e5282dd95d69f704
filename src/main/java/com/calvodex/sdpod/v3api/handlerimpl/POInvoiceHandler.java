/*
 * Handles purchase-order invoices whose payment reminder lives in a separate POPaymentNotification
 * row, which the invoice points to through POPAYMENTNOTIFYID. Add and edit keep that link, the
 * order id and the reminder window in seconds. Edit also ties the technicians to notify
 * (EscalateToN rows) to one EscalateToMediator row, and reads turn the window back into is_notify
 * and notify_before_days. Writes are allowed only on this entity and, for ModifyPurchaseOrder
 * users, only while the parent order's status permits it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;

import java.util.Iterator;

import org.json.JSONArray;

public class POInvoiceHandler extends DefaultEntityHandler {

    public POInvoiceHandler(Entity entity) {
		super(entity);
		
	}
    
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The base conversion must have built a POPaymentNotification row whenever it built
        // InvoiceDetails, because that row is used below without a null check.
        DataObject dobj = super.convertToDO(apiRequest);
        EntityBeanObject eob = apiRequest.inputData.getCurrentBeanObject();
        
        if(dobj.containsTable("InvoiceDetails")){
            
            Row poInvoiceRow = dobj.getRow("InvoiceDetails");
            Long poID = (Long)poInvoiceRow.get("PURCHASEORDERID");
            
            Row poPaymentNotificationRow = dobj.getRow("POPaymentNotification");
            poPaymentNotificationRow.set("PURCHASEORDERID", poID);
            //To get the notify rows inserted
            poInvoiceRow.set("POPAYMENTNOTIFYID", poPaymentNotificationRow.get("POPAYMENTNOTIFYID"));
			
            
			// ESCALATEBEFORE holds seconds, since edit multiplies it by 1000 to compare with
			// millisecond times. ISESCALATED starts false, and without is_notify no window is
			// stored, which reads back as is_notify false.
			if (eob.optBoolean("is_notify")) {
				poPaymentNotificationRow.set("ESCALATEBEFORE", PurchaseOrderAPIUtil
						.getDaysInSeconds(eob.getLong("notify_before_days")));
				poPaymentNotificationRow.set("ISESCALATED", false);
			}
		}
       return dobj;
        
    }
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject eob = apiRequest.inputData.getCurrentBeanObject();
        
        // Every branch below changes this row, and it is saved once at the end.
        Row poPaymentNotifyRow = dobj.getFirstRow("POPaymentNotification");
        
        // With no technician rows, all escalation fields are cleared in the else branch.
        if (dobj.containsTable("EscalateToN")) {

			// Only an explicit is_notify false turns the reminder off, deleting the mediator row
			// and clearing the window, flag and link. An omitted flag keeps the existing settings
			// and refreshes them below.
			if(eob.has("is_notify") && !eob.getBoolean("is_notify")){
	
				dobj.deleteRow(dobj.getFirstRow("EscalateToMediator"));
				poPaymentNotifyRow.set("ESCALATEBEFORE", null);//NO I18N
				poPaymentNotifyRow.set("ISESCALATED", false);
				poPaymentNotifyRow.set("ESCALATETOID", null);//NO I18N
			}else {

				// The window changes only when notify_before_days was actually sent.
				if (eob.isUserGivenField("notify_before_days")) {

					poPaymentNotifyRow.set("ESCALATEBEFORE", PurchaseOrderAPIUtil
							.getDaysInSeconds(eob.getLong("notify_before_days")));
				}

				if (poPaymentNotifyRow.get("ESCALATEBEFORE") != null) { // NO I18N
					
					// Example: 2 days is 172800 seconds, or 172800000 ms here. A due date 5 days
					// ahead is later than now plus 2 days, so ISESCALATED is reset to false. A due
					// date already inside the window leaves the flag as it was.
					long notifyBefore = (long) poPaymentNotifyRow.get("ESCALATEBEFORE") * 1000; // NO I18N
					Long payDueDate = (Long) poPaymentNotifyRow.get("PAYMENTDUEDATE"); // NO I18N
					long currentTime = System.currentTimeMillis();

					if (payDueDate > (currentTime + notifyBefore)) {

						poPaymentNotifyRow.set("ISESCALATED", false); // NO I18N
					}
				}

				Row escMediatorRow = null;

				// An existing mediator row is reused. Otherwise a new one is added, and the
				// notification takes whatever ESCALATETOID that new row holds.
				if (dobj.containsTable("EscalateToMediator")) {
					escMediatorRow = dobj.getFirstRow("EscalateToMediator");
				} else {
					escMediatorRow = new Row("EscalateToMediator");
					poPaymentNotifyRow.set("ESCALATETOID",
							escMediatorRow.get("ESCALATETOID"));// NO I18N

					dobj.addRow(escMediatorRow);
				}

				// Each technician row is pointed at the mediator's id, so all of them hang off the
				// one mediator the notification references.
				Iterator it = dobj.getRows("EscalateToN");
				while (it.hasNext()) {
					Row escToNRow = (Row) it.next();
					escToNRow.set("ESCALATETOID",
							escMediatorRow.get("ESCALATETOID"));// NO I18N
					dobj.updateRow(escToNRow);
				}

			}

		} else {

			poPaymentNotifyRow.set("ESCALATEBEFORE", null);//NO I18N
			poPaymentNotifyRow.set("ISESCALATED", false);
			poPaymentNotifyRow.set("ESCALATETOID", null);//NO I18N
		}

		dobj.updateRow(poPaymentNotifyRow);

    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dobj) throws Exception
    {
        EntityBeanObject eob =  super.convertToJSON(apiRequest, dobj);
        
        if(dobj.containsTable("POPaymentNotification")){
            
            Row poPaymentNotificationRow = dobj.getFirstRow("POPaymentNotification");//NO I18N
            Long esclDays = (Long)poPaymentNotificationRow.get("ESCALATEBEFORE");
			// is_notify depends only on whether a window is stored. Days are returned as text, or
			// null when there is no window.
			eob.put("is_notify", esclDays != null);
			eob.put("notify_before_days", esclDays != null ? PurchaseOrderAPIUtil.getSecondsInDays(esclDays).toString() : null);
		}
        
        
        return eob;
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception
    {
         // initial check for permission
        if (!super.isAuthorized(info, definedRoles,eob,apiRequest)) {
            return false;
        }
        
        EntityOperation oper = info.originalEntityOperation;
        // Only add, update and delete count as writes. Other operations skip both checks below and
        // are allowed once the base check passes.
        boolean isWriteOperation = ((EntityOperation.ADD == oper) || (EntityOperation.UPDATE == oper) || (EntityOperation.DELETE == oper));
        
        // write operations are allowed only on this entity itself
        if (isWriteOperation && (!entity.equals(apiRequest.entity))) {
			// A write that reaches this handler through another entity's request fails with error
			// 4007 instead of returning false.
			throw new SDPAPIException("sdp.api.errormessage.operation.notsupported", 4007);
		}
        
        // Status limits apply only to users with ModifyPurchaseOrder. Other writers who pass the
        // base check are not restricted by status here.
        if(isWriteOperation && apiRequest.isUserInRole("ModifyPurchaseOrder")){
            
            Long poID = info.parentInfo.getParentId();
            PurchaseOrderBean poBean = PurchaseOrderAPIUtil.getPurchaseOrder(poID);
            String poStatus = poBean.getStatus();
            Boolean isApprovalConfigured = PurchaseOrderAPIUtil.isApprovalConfigured(poID);
            
            // Open is writable only when no approval is configured for the order. The other listed
            // statuses are always writable.
            if (("Open".equals(poStatus) && !isApprovalConfigured )
			        ||("Approved".equals(poStatus))
			        || ("Partially Received".equals(poStatus))
			        || ("Items Received".equals(poStatus))
			        || ("Ordered".equals(poStatus))
                    || ("Payment Done".equals(poStatus))
                    || ("Invoice Received".equals(poStatus))){
            		return true;
        	}else {
				// For the _links operation a disallowed status yields false. Every other operation
				// throws 4001, naming the current status.
				if ("_links".equals(apiRequest.convenienceOperationName)) {
					return false;
				} else {
					throw new SDPAPIException("sdp.purchase.operation.error", poStatus, 4001, "status");
				}
			}
            
            
        }
        return true;
    }
   
    
     @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
            throws DataAccessException, Exception {
         // The notification id is taken from the invoice before the base delete runs. The
         // notification row is then removed after the invoice that pointed to it.
         Long poNotifyID = (Long) entityDO.getValue("InvoiceDetails", "POPAYMENTNOTIFYID", (Criteria) null);
	    super.handleDelete(entityDO, apiRequest,entityJSON);
        Criteria criteria = new Criteria(Column.getColumn("POPaymentNotification", "POPAYMENTNOTIFYID"), poNotifyID, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceLite().delete(criteria);
         
    }
    
    @Override
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id)  throws Exception
    {   
        // The inner joins mean an invoice lacking a notification, mediator or technician rows
        // returns no rows. The query selects the invoice id and every EscalateToN column, filtered
        // on the given invoice id.
        if(field.getName().equals("notify_technicians")) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("InvoiceDetails"));
            sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"));
            sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
            
            Join join1= new Join("InvoiceDetails", "POPaymentNotification", new String[]{"POPAYMENTNOTIFYID"}, new String[]{"POPAYMENTNOTIFYID"}, Join.INNER_JOIN);
            Join join2 = new Join("POPaymentNotification","EscalateToMediator",new String[]{"ESCALATETOID"},new String[]{"ESCALATETOID"},Join.INNER_JOIN);
            Join join3= new Join("EscalateToMediator", "EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.INNER_JOIN);
            
            sq.addJoin(join1);
            sq.addJoin(join2);
            sq.addJoin(join3);
            Criteria baseCriteria = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), id, QueryConstants.EQUAL);
            sq.setCriteria(baseCriteria);
            return sq;
        }
        // Every other collection field uses the base query.
        return super.getSelectQueryForCollectionField(field,id);
    }
}
