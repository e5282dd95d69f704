/*
 * Receives purchase-order items from a request. It checks each quantity against what was ordered,
 * raises the received counts, and adds a purchase lot plus one In Store asset per unit of a
 * product, all on the PO's DataObject. That object is written to storage in one update. The PO
 * status is then recomputed over every item and recorded with a summary, and workstation name
 * clashes are flagged on the request. Small static helpers cover the API bean, the approval-level
 * count and day/second conversion.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Purchase orders for the API and the pages: receiving their items.
 */
public class PurchaseOrderAPIUtil
{
	/**
	 * Receives items of the PO (poID): for each itemId the receivedQuantity (parallel lists), and
	 * optionally assetNames, the comma-separated names of the assets made for the units of a
	 * product (else "item name - n"). Each unit of a product becomes an asset (In Store) of its
	 * purchase lot. Returns the PO's status after: Items Received when every item is received,
	 * Partially Received when some is, unchanged when nothing was received. When made workstations
	 * bear the names of scanned ones, sets the request attributes openReconcileWindow ("true") and
	 * countOfConflictWS. Fails when more is received than was ordered.
	 */
	public String receiveItems(HttpServletRequest req) throws Exception
	{
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(req);
		Long poId = Long.valueOf(req.getParameter("poID"));
		// itemId, receivedQuantity and assetNames are matched by index, so entry i of each belongs
		// to the same item.
		String[] itemIds = req.getParameterValues("itemId");
		String[] quantities = req.getParameterValues("receivedQuantity");
		String[] assetNames = req.getParameterValues("assetNames");
		POUtil poUtil = POUtil.getInstance();
		DataObject poDO = poUtil.getPODataObject(poId);
		Row po = poDO.getRow("PurchaseOrder");
		if (po == null) {
			throw new Exception(bundle.getString("sdp.purchase.po.notfound"));
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Long inStore = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		List<String> received = new ArrayList<>();
		List<Row> workstations = new ArrayList<>();
		for (int i = 0; itemIds != null && i < itemIds.length; i++) {
			// A missing or blank quantity counts as 0, and 0 or negative items are skipped; text
			// that is not a number throws NumberFormatException.
			long quantity = quantities == null || i >= quantities.length || quantities[i].trim().isEmpty() ? 0 : Long.parseLong(quantities[i].trim());
			if (quantity <= 0) {
				continue;
			}
			Row item = poDO.getRow("PurchaseOrderItem", new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"), Long.valueOf(itemIds[i]), 0));
			long done = item == null ? 0 : ((Number) item.get("RECEIVEDQUANTITY")).longValue();
			// An itemId not among this PO's items gets the same exceeds message. Example: ordered
			// 5, already received 3, receiving 3 gives 6 > 5 and fails. All changes so far exist
			// only in poDO, which is written by the single update further down.
			if (item == null || done + quantity > ((Number) item.get("QUANTITY")).longValue()) {
				throw new Exception(bundle.getString("sdp.purchase.receive.exceeds"));
			}
			item.set("RECEIVEDQUANTITY", done + quantity);
			poDO.updateRow(item);
			received.add(item.get("ITEMNAME") + ": " + quantity);
			// Items without a product still count as received but get no lot and no assets.
			if (item.get("COMPONENTID") == null) {
				continue;
			}
			Row lot = new Row("PurchaseLot");
			lot.set("PURCHASEORDERITEMID", item.get("PURCHASEORDERITEMID"));
			poDO.addRow(lot);
			// String.split drops trailing empty entries, and blank or missing names fall back to
			// the default below.
			String[] names = assetNames == null || i >= assetNames.length ? new String[0] : assetNames[i].split(",");
			boolean workstation = "Workstation".equals(productType((Long) item.get("COMPONENTID")));
			for (int unit = 0; unit < quantity; unit++) {
				Row asset = new Row("Resources");
				// Default numbering continues across receipts. For item Laptop with 2 already
				// received and assetNames "A,,B" for 3 units, the assets are A, Laptop - 4 and B.
				String name = unit < names.length && !names[unit].trim().isEmpty() ? names[unit].trim() : item.get("ITEMNAME") + " - " + (done + unit + 1);
				asset.set("RESOURCENAME", name);
				asset.set("COMPONENTID", item.get("COMPONENTID"));
				asset.set("VENDORID", po.get("VENDORID"));
				asset.set("PURCHASELOTID", lot.get("PURCHASELOTID"));
				asset.set("RESOURCESTATEID", inStore);
				asset.set("ACQUISITIONDATE", System.currentTimeMillis());
				asset.set("CREATEDTIME", System.currentTimeMillis());
				poDO.addRow(asset);
				if (workstation) {
					workstations.add(asset);
				}
			}
		}
		// Read before the write, so a request that received nothing returns the current status and
		// writes nothing.
		String status = poUtil.getPurchaseOrderStatus(poId);
		if (received.isEmpty()) {
			return status;
		}
		DataAccessUtil.getInstance().update(poDO);
		boolean all = true;
		// Every item of the PO is checked, not only those received now: ordered 5 and 3, received
		// 5 and 0 gives Partially Received.
		for (Iterator<Row> items = poDO.getRows("PurchaseOrderItem"); items.hasNext();) {
			Row item = items.next();
			all &= ((Number) item.get("RECEIVEDQUANTITY")).longValue() >= ((Number) item.get("QUANTITY")).longValue();
		}
		status = all ? "Items Received" : "Partially Received";
		// The note joins the per-item parts, e.g. "Laptop: 3, Mouse: 2".
		poUtil.changeStatus(poId, status, userId, String.join(", ", received));
		int conflicts = 0;
		for (Row asset : workstations) {
			// Runs after the write; each new workstation whose name resolves to a workstation id
			// counts as one conflict.
			if (AssetUtil.getInstance().getWorkstationId((String) asset.get("RESOURCENAME")) != null) {
				conflicts++;
			}
		}
		if (conflicts > 0) {
			req.setAttribute("openReconcileWindow", "true");
			req.setAttribute("countOfConflictWS", conflicts);
		}
		return status;
	}

	/** The PO as the API gives it. */
	public static com.calvodex.sdpod.v3api.bean.PurchaseOrderBean getPurchaseOrder(Long purchaseOrderId) throws Exception
	{
		return (com.calvodex.sdpod.v3api.bean.PurchaseOrderBean) com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getEntityBeanObject("purchase_order", purchaseOrderId);
	}

	/** Whether the PO has approval levels (not deleted). */
	public static Boolean isApprovalConfigured(Long purchaseOrderId) throws Exception
	{
		return POUtil.getInstance().getTotalNoOfApprovalLevel(purchaseOrderId) > 0;
	}

	public static Long getDaysInSeconds(long days)
	{
		return days * 86400L;
	}

	public static Number getSecondsInDays(Long seconds)
	{
		// Integer division keeps whole days only: 90000 seconds gives 1. A null argument throws
		// NullPointerException on unboxing.
		return seconds / 86400L;
	}

	/** The internal name of the product's type. */
	private static String productType(Long componentId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		// The inner join needs a matching ComponentType row; the caller compares the INTERNALNAME
		// read here to "Workstation".
		query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ComponentType", "INTERNALNAME"));
		query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0));
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("ComponentType", "INTERNALNAME");
	}
}
