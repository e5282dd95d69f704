/*
 * Links purchase requests to the purchase order raised for them. It adds one PurchaseRequestToPO
 * row per request id and saves all of them in a single add.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Changes of purchase requests.
 */
public class PurchaseRequestFactory
{
	/** Records that the PO is raised for the purchase requests. Its custom id and the flag are not kept. */
	public void associatePurchaseRequest(Long purchaseOrderId, Long[] requestIds, String poCustomId, boolean flag) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		// An empty array leaves the DataObject without rows before the add.
		for (Long requestId : requestIds) {
			Row row = new Row("PurchaseRequestToPO");
			row.set("REQUESTID", requestId);
			row.set("PURCHASEORDERID", purchaseOrderId);
			dataObject.addRow(row);
		}
		DataAccessUtil.getInstance().add(dataObject);
	}
}
