package com.calvodex.servicedesk.purchase.repository;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Reads of the purchase tables.
 */
public class PurchaseRepository
{
	public boolean hasPurchaseRequestCount() throws Exception
	{
		return hasRows("PurchaseRequest");
	}

	public boolean hasPurchaseOrderCount() throws Exception
	{
		return hasRows("PurchaseOrder");
	}

	private boolean hasRows(String tableName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setRange(new Range(0, 1));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** The PO's status name, or null when there is no such PO. */
	public String getPOStatus(Long purchaseOrderId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		query.addJoin(new Join("PurchaseOrder", "PurchaseOrderStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("PurchaseOrderStatus", "STATUSNAME"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("PurchaseOrderStatus", "STATUSNAME");
	}

	/** The purchase requests the PO was raised for: request id to PO id. */
	public Map<Long, Long> getRequestsRaisedForPO(Long purchaseOrderId) throws Exception
	{
		Map<Long, Long> requests = new LinkedHashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("PurchaseRequestToPO", new Criteria(Column.getColumn("PurchaseRequestToPO", "PURCHASEORDERID"), purchaseOrderId, 0)).getRows("PurchaseRequestToPO");
		while (rows.hasNext()) {
			Row row = rows.next();
			requests.put((Long) row.get("REQUESTID"), (Long) row.get("PURCHASEORDERID"));
		}
		return requests;
	}

	/** Whether a purchase request the PO was raised for is canceled. */
	public boolean isAssociatedPRCanceled(Long purchaseOrderId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequestToPO"));
		query.addJoin(new Join("PurchaseRequestToPO", "PurchaseRequest", new String[] {"REQUESTID"}, new String[] {"PURCHASEREQUESTID"}, Join.INNER_JOIN));
		query.addJoin(new Join("PurchaseRequest", "PurchaseRequestStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseRequestToPO", "PURCHASEORDERID"), purchaseOrderId, 0)
			.and(new Criteria(Column.getColumn("PurchaseRequestStatus", "STATUSNAME"), "Canceled", 0)));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** The purchase requests with their requested items. */
	public DataObject getProducts(Long[] requestIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
		query.addJoin(new Join("PurchaseRequest", "PurchaseRequestItem", new String[] {"PURCHASEREQUESTID"}, new String[] {"PURCHASEREQUESTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("PurchaseRequest", "*"));
		query.addSelectColumn(Column.getColumn("PurchaseRequestItem", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), requestIds, 8));
		return DataAccessUtil.getInstance().get(query);
	}
}
