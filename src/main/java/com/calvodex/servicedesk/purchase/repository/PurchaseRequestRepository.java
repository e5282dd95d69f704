/*
 * Reads single facts about purchase requests and checks whether a user may approve one now. It
 * reuses PurchaseRepository's row lookup and PurchaseFactory's level logic for purchase requests.
 * Every method runs its own queries and keeps no state between calls.
 */
package com.calvodex.servicedesk.purchase.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;

/**
 * Reads of the purchase requests.
 */
public class PurchaseRequestRepository
{
	/** The site the purchase request is raised for, or null. */
	public Long getPurchaseRequestSiteId(Long requestId) throws Exception
	{
		return (Long) PurchaseRepository.requestValue(requestId, "SITEID");
	}

	/** The vendors of the purchase requests (one entry a request; null for a request without a vendor). */
	public List<Long> getVendorList(Long[] requestIds) throws Exception
	{
		List<Long> vendors = new ArrayList<>();
		// Entries follow the order in which rows are read, not the order of requestIds, and an id
		// without a row adds nothing.
		Iterator<Row> rows = DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), requestIds, 8)).getRows("PurchaseRequest");
		while (rows.hasNext()) {
			vendors.add((Long) rows.next().get("VENDORID"));
		}
		return vendors;
	}

	/** The purchase request's status name, or null when there is no such request. */
	public String getPurchaseRequestStatus(Long requestId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
		// Because of the inner join, a request whose status id is missing from
		// PurchaseRequestStatus also gives null.
		query.addJoin(new Join("PurchaseRequest", "PurchaseRequestStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("PurchaseRequestStatus", "STATUSNAME"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), requestId, 0));
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("PurchaseRequestStatus", "STATUSNAME");
	}

	/**
	 * Whether the user may approve the purchase request now: its "errormessage" is set when the
	 * request is not Pending Approval, the level is not the one in process, or no approval of the
	 * user waits there.
	 */
	public Map<String, String> validatePRApproval(Long requestId, Long levelId, Long userId, String status, SDResourceBundle bundle) throws Exception
	{
		Map<String, String> result = new HashMap<>();
		PurchaseFactory factory = new PurchaseFactory("PurchaseRequest");
		// Looked up before the status test, so this query runs even when the status check fails.
		Long inProcess = factory.getInProcessLevel(requestId);
		// The status is the caller's value and is not read here. Only the first failing check sets
		// the message.
		if (!"Pending Approval".equals(status)) {
			result.put("errormessage", bundle.getString("sdp.purchase.request.notpending"));
		} else if (inProcess == null || (levelId != null && !levelId.equals(inProcess)) || factory.getPendingApproval(inProcess, userId) == null) {
			result.put("errormessage", bundle.getString("sdp.purchase.approve.errmsg"));
		}
		// An empty map means the approval may go ahead.
		return result;
	}

	/** The PO's custom id, else its id. */
	public String getPOCustomID(Long purchaseOrderId) throws Exception
	{
		Object customId = DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0)).getFirstValue("PurchaseOrder", "POCUSTOMID");
		// A PO without a custom id shows its numeric id; for example, id 42 gives "42".
		return customId != null ? customId.toString() : String.valueOf(purchaseOrderId);
	}
}
