package com.calvodex.servicedesk.purchase.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Reads of the purchase requests.
 */
public class PurchaseRequestRepository
{
	/** The site the purchase request is raised for, or null. */
	public Long getPurchaseRequestSiteId(Long requestId) throws Exception
	{
		return (Long) DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), requestId, 0)).getFirstValue("PurchaseRequest", "SITEID");
	}

	/** The vendors of the purchase requests (one entry a request; null for a request without a vendor). */
	public List<Long> getVendorList(Long[] requestIds) throws Exception
	{
		List<Long> vendors = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), requestIds, 8)).getRows("PurchaseRequest");
		while (rows.hasNext()) {
			vendors.add((Long) rows.next().get("VENDORID"));
		}
		return vendors;
	}
}
