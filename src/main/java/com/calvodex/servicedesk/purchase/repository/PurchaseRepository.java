/*
 * Answers read-only questions about purchase requests and purchase orders. Each method runs a
 * single query against the purchase tables, mostly looking up one row by its id and taking the
 * first value of a column. The package-level requestValue is shared with
 * PurchaseRequestRepository. The mail lookup for approval resends reuses PurchaseFactory for
 * purchase requests. getPRFullDetails builds the variable map that fills the PR notification
 * templates.
 */
package com.calvodex.servicedesk.purchase.repository;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;

/**
 * Reads of the purchase tables.
 */
public class PurchaseRepository
{
	/**
	 * True when the table has at least one row; no count is made.
	 */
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
		// Only one row is needed, because the answer is only whether any row exists.
		query.setRange(new Range(0, 1));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** The PO's status name, or null when there is no such PO. */
	public String getPOStatus(Long purchaseOrderId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		// The inner join drops a PO whose status id has no PurchaseOrderStatus row, and that PO
		// also gives null.
		query.addJoin(new Join("PurchaseOrder", "PurchaseOrderStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("PurchaseOrderStatus", "STATUSNAME"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("PurchaseOrderStatus", "STATUSNAME");
	}

	/** The purchase requests the PO was raised for: request id to PO id. */
	public Map<Long, Long> getRequestsRaisedForPO(Long purchaseOrderId) throws Exception
	{
		Map<Long, Long> requests = new LinkedHashMap<>();
		// Keyed by request id in read order; every value is the given PO id.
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
		// The two inner joins reach each linked request's status name. The criteria keep only this
		// PO's links whose request is Canceled.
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
		// The left join keeps a request that has no items, returned with its request row alone.
		query.addJoin(new Join("PurchaseRequest", "PurchaseRequestItem", new String[] {"PURCHASEREQUESTID"}, new String[] {"PURCHASEREQUESTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("PurchaseRequest", "*"));
		query.addSelectColumn(Column.getColumn("PurchaseRequestItem", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), requestIds, 8));
		return DataAccessUtil.getInstance().get(query);
	}

	/** "yes" when the purchase request can be canceled (it is not yet Closed or Canceled), else "no". */
	public String canCancelPR(Long requestId) throws Exception
	{
		String status = new PurchaseRequestRepository().getPurchaseRequestStatus(requestId);
		// An unknown request, whose status is null, cannot be canceled.
		return status != null && !"Closed".equals(status) && !"Canceled".equals(status) ? "yes" : "no";
	}

	/** "yes" when the purchase request can be closed (it is Approved or Rejected), else "no". */
	public String canClosePR(Long requestId) throws Exception
	{
		String status = new PurchaseRequestRepository().getPurchaseRequestStatus(requestId);
		// Any other status, Pending Approval included, gives no.
		return "Approved".equals(status) || "Rejected".equals(status) ? "yes" : "no";
	}

	/** The PO raised for the purchase request, or null. */
	public Long getPurchaseOrderId(Long requestId) throws Exception
	{
		// When several POs are linked to the request, the first row read decides.
		return (Long) DataAccessUtil.getInstance().get("PurchaseRequestToPO", new Criteria(Column.getColumn("PurchaseRequestToPO", "REQUESTID"), requestId, 0))
			.getFirstValue("PurchaseRequestToPO", "PURCHASEORDERID");
	}

	/** The purchase request's value of the column, or null when there is no such request. */
	static Object requestValue(Long requestId, String column) throws Exception
	{
		// Every call runs its own read, so getPRFullDetails reads the same row four times.
		return DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), requestId, 0)).getFirstValue("PurchaseRequest", column);
	}

	/** The mail address of the purchase request's requester, or null. */
	public String getPRRequesterMailID(Long requestId) throws Exception
	{
		Object requester = requestValue(requestId, "REQUESTERID");
		// A request without a requester gives null without a user lookup.
		return requester == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) requester);
	}

	/** The mail address of the technician of the purchase request, or null. */
	public String getPRTechnicianMailId(Long requestId) throws Exception
	{
		Object technician = requestValue(requestId, "TECHNICIANID");
		return technician == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) technician);
	}

	/** The mail addresses of the approvers of the level (the one in process when null) who have not approved it. */
	public List<String> getUnApprovedApproverMailIdsForResend(Long requestId, Long levelId) throws Exception
	{
		PurchaseFactory factory = new PurchaseFactory("PurchaseRequest");
		levelId = levelId != null ? levelId : factory.getInProcessLevel(requestId);
		// When no level is given and none is in process, the result is an empty list of addresses.
		List<Row> approvals = levelId == null ? List.of() : factory.getApprovals(levelId, null);
		// Pending, to-be-sent and denied approvals all count as not approved. getMails then drops
		// duplicates and approvers without an address.
		return factory.getMails(approvals.stream().filter(a -> !MultiLevelApprovalUtil.approved.equals(a.get("STATUSID"))).collect(Collectors.toList()));
	}

	/** The purchase request's details for its notifications: PR (its id), Title, Requester, Status, DateRequired (yyyy-MM-dd), ShippingDetails. */
	public Map<String, String> getPRFullDetails(Long requestId) throws Exception
	{
		Map<String, String> details = new LinkedHashMap<>();
		// These two are read raw because each needs converting: the requester id into a name and
		// the stored millis into a date string.
		Object requester = requestValue(requestId, "REQUESTERID");
		Object required = requestValue(requestId, "DATEREQUIRED");
		details.put("PR", String.valueOf(requestId));
		// Title and shipping details stay null when unset, so the map can hold null values.
		details.put("Title", (String) requestValue(requestId, "TITLE"));
		details.put("Requester", requester == null ? "" : ServiceDeskUtil.getInstance().getUserName((Long) requester));
		details.put("Status", new PurchaseRequestRepository().getPurchaseRequestStatus(requestId));
		// Formatted in the JVM's default time zone, so the same stored instant can show a
		// different day on servers in other zones.
		details.put("DateRequired", required == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date((Long) required)));
		details.put("ShippingDetails", (String) requestValue(requestId, "SHIPPING_DETAILS"));
		return details;
	}
}
