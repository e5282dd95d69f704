/*
 * Purchase-order logic used by the purchase pages. Read queries go through the shared data access
 * layer and return DataObjects or maps. Writes collect rows in one DataObject and save it with a
 * single update, so a PO change and its POHistory row land together. The helpers at the end
 * normalise form strings: blank to null, numbers, and dates as epoch milliseconds. Approval
 * questions go to a PurchaseFactory for the PurchaseOrder module, where a missing level means the
 * one in process, and mail goes through NotificationFactory.
 */
package com.adventnet.servicedesk.purchase.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

/**
 * Purchase orders: their lookups, the data of their form and view, their writes (the PO and its
 * items, additional fields, invoices, payments, status), the vendors' products and services, the
 * history, the print preview, and the mail of a PO. Dates are given as yyyy-MM-dd (or milliseconds)
 * and kept as milliseconds. History operations are po_create, po_update, po_&lt;status&gt; (po_ordered,
 * po_canceled, ...), po_items_received and po_invoice_/po_payment_ add, edit and delete.
 */
public class POUtil
{
	/**
	 * Shared instance; with no declared constructor, new POUtil() also works.
	 */
	private static final POUtil INSTANCE = new POUtil();
	/**
	 * Seconds, not milliseconds: a reminder's lead time is days times this, so 3 days gives
	 * 259200.
	 */
	private static final long DAY_IN_SECONDS = 86400L;
	/**
	 * Order of the parts in a joined address, used for both organization and vendor addresses.
	 */
	private static final String[] ADDRESS_PARTS = {"DOORNO", "STREET", "LANDMARK", "CITY", "STATE", "POSTALCODE", "COUNTRY"};

	public static POUtil getInstance()
	{
		return INSTANCE;
	}

	// ---------------------------------------------------------------- lookups

	public String getPurchaseOrderStatus(Long purchaseOrderId) throws Exception
	{
		// canCancelPO and validateFormObjForMSP treat a null result as no such PO.
		return new PurchaseRepository().getPOStatus(purchaseOrderId);
	}

	/** The PO with its status, vendor, currency, items and additional fields (no PurchaseOrder row when there is no such PO). */
	public DataObject getPODataObject(Long purchaseOrderId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		// All joins are left joins, so a PO with no items, vendor or additional fields still comes
		// back. The items are sorted by id, which updatePurchaseOrder relies on to pair posted
		// items with stored rows by position.
		query.addJoin(new Join("PurchaseOrder", "PurchaseOrderStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("PurchaseOrder", "VendorDefinition", new String[] {"VENDORID"}, new String[] {"VENDORID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("PurchaseOrder", "CurrencyDefinition", new String[] {"CURRENCYID"}, new String[] {"CURRENCYID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("PurchaseOrder", "PurchaseOrderItem", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("PurchaseOrder", "PurchaseOrder_Fields", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"PurchaseOrder", "PurchaseOrderStatus", "VendorDefinition", "CurrencyDefinition", "PurchaseOrderItem", "PurchaseOrder_Fields"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
		query.addSortColumn(new SortColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/** Who canceled the PO, when, and why (doneBy, operationalTime, reason), from its last po_canceled history entry. */
	public HashMap<String, String> getPODetails(Long purchaseOrderId) throws Exception
	{
		HashMap<String, String> details = new HashMap<>();
		DataObject history = getPOHistory(purchaseOrderId);
		Row canceled = null;
		// Walks all po_canceled entries and keeps the last one, the latest because getPOHistory
		// sorts by time and then id; a PO never canceled gives an empty map.
		for (Iterator<Row> rows = history.getRows("POHistory", new Criteria(Column.getColumn("POHistory", "OPERATION"), "po_canceled", 0)); rows.hasNext();) {
			canceled = rows.next();
		}
		if (canceled != null) {
			// The user row joined to that entry; it is null when the left join found no user,
			// which gives a null doneBy.
			Row user = history.getRow("AaaUser", canceled);
			details.put("doneBy", user == null ? null : (String) user.get("FIRST_NAME"));
			// Formatted for the signed-in user, with "N/A" as the text for a missing time.
			details.put("operationalTime", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) canceled.get("OPERATIONTIME"), "N/A"));
			details.put("reason", (String) canceled.get("COMMENTS"));
		}
		return details;
	}

	/** The PO's history, oldest first, with the users who acted, the PO and the integrations. */
	public DataObject getPOHistory(Long purchaseOrderId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("POHistory"));
		query.addJoin(new Join("POHistory", "AaaUser", new String[] {"OPERATIONOWNERID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		// The inner join on PurchaseOrder keeps only history of an existing PO, while the left
		// joins keep entries whose user or integration is missing.
		query.addJoin(new Join("POHistory", "PurchaseOrder", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("POHistory", "IntegrationKeyDefinition", new String[] {"INTEGRATIONKEYID"}, new String[] {"ID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"POHistory", "AaaUser", "PurchaseOrder", "IntegrationKeyDefinition"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("POHistory", "PURCHASEORDERID"), purchaseOrderId, 0));
		// Ties in OPERATIONTIME are broken by HISTORYID, so entries written in the same
		// millisecond keep a fixed order.
		query.addSortColumn(new SortColumn(Column.getColumn("POHistory", "OPERATIONTIME"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("POHistory", "HISTORYID"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * One history entry as HTML: what was done (message sdp.purchase.history.&lt;operation&gt;, else the
	 * operation in words), by whom, through which integration, when, and the comments.
	 */
	public String getHistoryInfo(DataObject history, Long historyId, String doneBy, String integrationKeyName, String operationalTime, String comments, HttpServletRequest req) throws Exception
	{
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(req);
		// The operation is read from the given DataObject by history id, so that id must be among
		// its rows.
		String operation = (String) history.getValue("POHistory", "OPERATION", new Criteria(Column.getColumn("POHistory", "HISTORYID"), historyId, 0));
		String key = "sdp.purchase.history." + operation;
		// The fallback turns "po_items_received" into "items received".
		String text = bundle.containsKey(key) ? bundle.getString(key) : operation.replaceFirst("^po_", "").replace('_', ' ');
		// Every value is HTML-encoded before it goes into the markup, so callers pass plain text.
		StringBuilder html = new StringBuilder("<div class=\"pohistory\"><b>").append(IAMEncoder.encodeHTML(text)).append("</b> ")
			.append(IAMEncoder.encodeHTML(bundle.getString("sdp.purchase.history.by"))).append(' ').append(IAMEncoder.encodeHTML(doneBy));
		if (integrationKeyName != null) {
			html.append(" (").append(IAMEncoder.encodeHTML(integrationKeyName)).append(')');
		}
		html.append(", ").append(IAMEncoder.encodeHTML(operationalTime));
		if (comments != null && !comments.isEmpty()) {
			html.append("<br/>").append(IAMEncoder.encodeHTML(comments));
		}
		return html.append("</div>").toString();
	}

	/** The PO's total price, as text. */
	public String getPOTotalPrice(String purchaseOrderId) throws Exception
	{
		// Long.valueOf fails on a non-numeric id; a PO with no total gives "0".
		Object total = DataAccessUtil.getInstance().get("PurchaseOrder", poCriteria("PurchaseOrder", Long.valueOf(purchaseOrderId))).getFirstValue("PurchaseOrder", "TOTALPRICE");
		return total == null ? "0" : total.toString();
	}

	/** The symbol of the PO's currency (the base currency's when it has none). */
	public String getPOCurrencySymbol(Long purchaseOrderId) throws Exception
	{
		// Falls back to the base currency when the PO has none.
		Object currencyId = DataAccessUtil.getInstance().get("PurchaseOrder", poCriteria("PurchaseOrder", purchaseOrderId)).getFirstValue("PurchaseOrder", "CURRENCYID");
		CurrencyUtil currencyUtil = new CurrencyUtil();
		return (String) currencyUtil.getCurrencyDetails(currencyId != null ? (Long) currencyId : currencyUtil.getBaseCurrencyID()).get("CURRENCYSYMBOL");
	}

	/** The user of that name, or null. */
	public Long getRequesterID(String name) throws Exception
	{
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		// Matches FIRST_NAME on the trimmed name; when several users share it, the first row found
		// is used.
		return (Long) DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name.trim(), 0)).getFirstValue("AaaUser", "USER_ID");
	}

	/** Whether the asset was made on receiving an item of the PO. */
	public boolean isResourceTiedToPO(Long purchaseOrderId, long resourceId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		// Inner joins: a resource that came from no purchase lot, or from a lot of another PO,
		// gives false.
		query.addJoin(new Join("Resources", "PurchaseLot", new String[] {"PURCHASELOTID"}, new String[] {"PURCHASELOTID"}, Join.INNER_JOIN));
		query.addJoin(new Join("PurchaseLot", "PurchaseOrderItem", new String[] {"PURCHASEORDERITEMID"}, new String[] {"PURCHASEORDERITEMID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0)
			.and(new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, 0)));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** The value, or "-" when it is missing or empty. */
	public Object checkEmptyValue(Object value)
	{
		// Whitespace-only text counts as empty, so "  " gives "-", while a number such as 0 is
		// kept.
		return value == null || value.toString().trim().isEmpty() ? "-" : value;
	}

	/** The address parts (door number, street, landmark, city, state, postal code, country) present, joined by the separator. */
	public String getOrgAddress(Map details, String separator)
	{
		// Skips missing and blank parts, so no separator is doubled: DOORNO "1", a blank STREET
		// and CITY "North" joined with ", " give "1, North".
		List<String> parts = new ArrayList<>();
		for (String part : ADDRESS_PARTS) {
			Object value = details.get(part);
			if (value != null && !value.toString().trim().isEmpty()) {
				parts.add(value.toString().trim());
			}
		}
		return String.join(separator, parts);
	}

	// ---------------------------------------------------------------- form and view data

	/** The purchase categories (the product types), by name. */
	public Iterator<Row> getAllPurchaseCategoryItr() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType"));
		query.addSelectColumn(Column.getColumn("ComponentType", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true));
		return DataAccessUtil.getInstance().get(query).getRows("ComponentType");
	}

	/** The sites a PO ships or bills to: id to name (only the given one when an id is given). */
	public Map<Long, String> getAllSiteDetails(Long siteId) throws Exception
	{
		Map<Long, String> sites = ServiceDeskUtil.getInstance().getAllSite(true);
		if (siteId != null) {
			// Narrows the returned map in place through its key set; an unknown id gives an empty
			// map.
			sites.keySet().retainAll(List.of(siteId));
		}
		return sites;
	}

	/** Who may approve POs (the users who may view them): id to name (only the given one when an id is given). */
	public Map<Long, String> getPOApproverDetails(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		// Approvers are the users who hold the ViewPurchaseOrder role through their login, account
		// and authorized role.
		Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewPurchaseOrder", 0);
		query.setCriteria(userId == null ? criteria : criteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0)));
		return idToName(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	/** The cost centres: id to name (only the given one when an id is given). */
	public HashMap<Long, String> getCostCenter(Long costCenterId) throws Exception
	{
		// A null id passes null criteria, which reads every cost centre.
		return idToName(DataAccessUtil.getInstance().get("CostCenter", costCenterId == null ? null : new Criteria(Column.getColumn("CostCenter", "COSTCENTERID"), costCenterId, 0)), "CostCenter", "COSTCENTERID", "NAME");
	}

	/** The GL codes: id to name (only the given one when an id is given). */
	public HashMap<Long, String> getGLCode(Long glCodeId) throws Exception
	{
		return idToName(DataAccessUtil.getInstance().get("GLCode", glCodeId == null ? null : new Criteria(Column.getColumn("GLCode", "GLCODEID"), glCodeId, 0)), "GLCode", "GLCODEID", "NAME");
	}

	/**
	 * Maps id to name in row order. The ids must be Long and the names String, or the casts throw
	 * ClassCastException.
	 */
	private static LinkedHashMap<Long, String> idToName(DataObject dataObject, String table, String idColumn, String nameColumn)
	{
		LinkedHashMap<Long, String> names = new LinkedHashMap<>();
		for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
			Row row = rows.next();
			names.put((Long) row.get(idColumn), (String) row.get(nameColumn));
		}
		return names;
	}

	/** The vendors for the form's script: a JSON list of id and name. */
	public String getVendorJS() throws Exception
	{
		JSONArray vendors = new JSONArray();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("VendorDefinition", null).getRows("VendorDefinition"); rows.hasNext();) {
			Row row = rows.next();
			// Built with org.json, so names are escaped in the script text; a null name leaves the
			// name key out, as JSONObject.put does with null.
			vendors.put(new JSONObject().put("id", row.get("VENDORID")).put("name", row.get("NAME")));
		}
		return vendors.toString();
	}

	/** Sets "defaultApprovers": the default approvers of the purchase settings, id to name. */
	public void setApprovers(HttpServletRequest req) throws Exception
	{
		Map<Long, String> approvers = new LinkedHashMap<>();
		// APPROVERID of the first settings row holds comma-separated user ids. "5, ,7" looks up 5
		// and 7 and skips the blank; an id that is not an approver adds nothing.
		String ids = (String) DataAccessUtil.getInstance().get("PurchaseConfigValue", null).getFirstValue("PurchaseConfigValue", "APPROVERID");
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (!id.trim().isEmpty()) {
					approvers.putAll(getPOApproverDetails(Long.valueOf(id.trim())));
				}
			}
		}
		req.setAttribute("defaultApprovers", approvers);
	}

	/** Sets "additionalFields": the POs' additional fields (column, label, type, mandatory at close). */
	public void setAdditionalFields(HttpServletRequest req, String module) throws Exception
	{
		JSONArray fields = new JSONArray();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("POAdditionalField", null).getRows("POAdditionalField"); rows.hasNext();) {
			Row row = rows.next();
			String column = (String) row.get("COLUMNNAME");
			// The type comes from the column name through udfType, not from the field definition.
			fields.put(new JSONObject().put("column", column).put("label", row.get("LABEL")).put("type", udfType(column)).put("mandatoryAtClose", row.get("MANDATORYATCLOSE")));
		}
		req.setAttribute("additionalFields", fields);
	}

	/** Sets "additionalFieldValues": the PO's additional field values by column (dates as yyyy-MM-dd). */
	public void setPOAddtionalFieldValue(HttpServletRequest req, String purchaseOrderId) throws Exception
	{
		JSONObject values = new JSONObject();
		// The row is null for a PO whose fields were never saved, and then every field maps to "".
		Row row = DataAccessUtil.getInstance().get("PurchaseOrder_Fields", poCriteria("PurchaseOrder_Fields", Long.valueOf(purchaseOrderId))).getRow("PurchaseOrder_Fields");
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("POAdditionalField", null).getRows("POAdditionalField"); rows.hasNext();) {
			String column = (String) rows.next().get("COLUMNNAME");
			Object value = row == null ? null : row.get(column);
			// Dates stored as milliseconds are shown as yyyy-MM-dd; other values go in as stored.
			values.put(column, value == null ? "" : "date".equals(udfType(column)) ? formatDate(value) : value);
		}
		req.setAttribute("additionalFieldValues", values);
	}

	/** The additional fields that must be filled to close a PO. */
	public ArrayList<String> getPOCloseMandatoryFieldKeys() throws Exception
	{
		ArrayList<String> keys = new ArrayList<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("POAdditionalField", new Criteria(Column.getColumn("POAdditionalField", "MANDATORYATCLOSE"), Boolean.TRUE, 0)).getRows("POAdditionalField"); rows.hasNext();) {
			keys.add((String) rows.next().get("COLUMNNAME"));
		}
		return keys;
	}

	private static String udfType(String column)
	{
		// If a name held both markers, UDF_LONG would win; anything else is "char". "UDF_DATE1"
		// gives "date".
		return column.contains("UDF_LONG") ? "long" : column.contains("UDF_DATE") ? "date" : "char";
	}

	/**
	 * Sets the PO's data for its pages: PO_ID, PONAME, POCUSTOMID, PO_STATUS, and (but for the
	 * menu) "purchaseOrder" with its fields and items; the view also gets its invoices and payments.
	 */
	public void setPODetails(HttpServletRequest req, String purchaseOrderId, DataObject poDO, String mode) throws Exception
	{
		Long poId = Long.valueOf(purchaseOrderId);
		// A caller that already holds the PO passes it to spare a second query.
		DataObject dataObject = poDO != null ? poDO : getPODataObject(poId);
		Row po = dataObject.getRow("PurchaseOrder");
		// No such PO: no attribute is set at all.
		if (po == null) {
			return;
		}
		req.setAttribute("PO_ID", poId);
		req.setAttribute("PONAME", po.get("PONAME"));
		req.setAttribute("POCUSTOMID", po.get("POCUSTOMID"));
		req.setAttribute("PO_STATUS", dataObject.getFirstValue("PurchaseOrderStatus", "STATUSNAME"));
		// The menu needs only the header attributes set above.
		if ("menuview".equals(mode)) {
			return;
		}
		JSONObject details = getPOJSON(dataObject);
		if ("view".equals(mode)) {
			// Invoices and payments are loaded only for the view, in two extra queries.
			details.put("invoices", rowsAsJSON(DataAccessUtil.getInstance().get("InvoiceDetails", poCriteria("InvoiceDetails", poId)), "InvoiceDetails"));
			details.put("payments", rowsAsJSON(DataAccessUtil.getInstance().get("PaymentDetails", poCriteria("PaymentDetails", poId)), "PaymentDetails"));
		}
		req.setAttribute("purchaseOrder", details);
	}

	/** The PO's fields and items as JSON (keys are the column names in lower case; dates as yyyy-MM-dd). */
	private JSONObject getPOJSON(DataObject dataObject) throws Exception
	{
		Row po = dataObject.getRow("PurchaseOrder");
		JSONObject details = rowAsJSON(po);
		details.put("status", dataObject.getFirstValue("PurchaseOrderStatus", "STATUSNAME"));
		// vendor is JSON null when the left join found none.
		details.put("vendor", dataObject.containsTable("VendorDefinition") ? rowAsJSON(dataObject.getRow("VendorDefinition")) : JSONObject.NULL);
		details.put("currency", dataObject.getFirstValue("CurrencyDefinition", "CURRENCYSYMBOL"));
		details.put("items", rowsAsJSON(dataObject, "PurchaseOrderItem"));
		// A PO without saved additional fields gets an empty object, not null.
		details.put("additional_fields", dataObject.containsTable("PurchaseOrder_Fields") ? rowAsJSON(dataObject.getRow("PurchaseOrder_Fields")) : new JSONObject());
		return details;
	}

	private static JSONArray rowsAsJSON(DataObject dataObject, String table)
	{
		JSONArray rows = new JSONArray();
		for (Iterator<Row> it = dataObject.getRows(table); it.hasNext();) {
			rows.put(rowAsJSON(it.next()));
		}
		return rows;
	}

	private static JSONObject rowAsJSON(Row row)
	{
		JSONObject json = new JSONObject();
		for (String column : row.getColumns()) {
			Object value = row.get(column);
			// The key is the lower-case column name, so REQUIREDDATE becomes requireddate. A Long
			// in a column ending in DATE becomes yyyy-MM-dd. Nulls stay as JSON null, so the key
			// is still present.
			json.put(column.toLowerCase(), value == null ? JSONObject.NULL : column.endsWith("DATE") && value instanceof Long ? formatDate(value) : value);
		}
		return json;
	}

	/** The items requested by purchase requests (the "requested_items" of their query), by item name: product, service, category, quantity and estimated cost. */
	public HashMap<String, JSONObject> setPRRequestedItems(DataObject requestDO) throws Exception
	{
		// Keyed by item name: when two requested rows share a name, the later row's values replace
		// the earlier ones.
		HashMap<String, JSONObject> items = new LinkedHashMap<>();
		for (Iterator<Row> rows = requestDO.getRows("requested_items"); rows.hasNext();) {
			Row row = rows.next();
			items.put((String) row.get("ITEMNAME"), new JSONObject().put("componentId", row.get("COMPONENTID")).put("serviceId", row.get("SERVICEINFOID"))
				.put("categoryId", row.get("CATEGORYID")).put("quantity", row.get("QUANTITY")).put("price", row.get("ESTIMATED_COST")));
		}
		return items;
	}

	// ---------------------------------------------------------------- the PO

	/**
	 * Adds (module add_new_po) or updates the PO from the form and the additional field parameters
	 * (char_/long_/date_ and the column), its total worked out from the items, tax and shipping;
	 * returns the DataObject with its PurchaseOrder row. A new PO is Open. Fails when the name, the
	 * vendor or the items are missing, an item's quantity is not positive or its price is negative.
	 */
	public DataObject updatePurchaseOrder(String module, HttpServletRequest req, String purchaseOrderId, Long userId, PurchaseOrderForm form) throws Exception
	{
		// The bundle gives the messages in the user's language; each check below throws before
		// anything is read or written.
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(req);
		boolean add = "add_new_po".equals(module);
		String[] names = form.getItemName();
		if (form.getPoName() == null || form.getPoName().trim().isEmpty()) {
			throw new Exception(bundle.getString("sdp.purchase.po.name.required"));
		}
		Long vendorId = toLong(form.getVendorId());
		if (vendorId == null) {
			throw new Exception(bundle.getString("sdp.purchase.po.vendor.required"));
		}
		if (names == null || names.length == 0) {
			throw new Exception(bundle.getString("sdp.purchase.po.items.required"));
		}
		DataObject dataObject;
		Row po;
		// A new PO starts Open with its creation time. An existing one is loaded with its items
		// and marked for update, and it keeps its status.
		if (add) {
			dataObject = DataAccessUtil.getInstance().constructDataObject();
			po = new Row("PurchaseOrder");
			po.set("STATUSID", statusId("Open"));
			po.set("CREATEDDATE", System.currentTimeMillis());
			dataObject.addRow(po);
		} else {
			dataObject = getPODataObject(Long.valueOf(purchaseOrderId));
			po = dataObject.getRow("PurchaseOrder");
			if (po == null) {
				throw new Exception(bundle.getString("sdp.purchase.po.notfound"));
			}
			dataObject.updateRow(po);
		}
		po.set("PONAME", form.getPoName().trim());
		po.set("POCUSTOMID", blankToNull(form.getPoCustomId()));
		po.set("REQUESTERID", getRequesterID(form.getReqName()));
		po.set("VENDORID", vendorId);
		// A blank owner falls back to the acting user.
		po.set("OWNERID", toLong(form.getOwnerId()) != null ? toLong(form.getOwnerId()) : userId);
		po.set("REQUIREDDATE", toDate(form.getRequiredDate()));
		po.set("SHIPADDRESSID", toLong(form.getShipAddressId()));
		po.set("BILLADDRESSID", toLong(form.getBillAddressId()));
		po.set("SHIPPINGADDRESS", blankToNull(form.getShippingAddress()));
		po.set("BILLINGADDRESS", blankToNull(form.getBillingAddress()));
		po.set("TERMS", blankToNull(form.getTerms()));
		po.set("REMARKS", blankToNull(form.getRemarks()));
		po.set("SIGNINGAUTHORITY", blankToNull(form.getSigningAuthority()));
		po.set("COSTCENTERID", toLong(form.getCostCenterId()));
		po.set("GLCODEID", toLong(form.getGlCodeId()));
		Long currencyId = toLong(form.getCurrencyId());
		// The chosen currency is used. When none is chosen or it has no details, the vendor's
		// currency is used instead.
		Row currency = currencyId != null ? new CurrencyUtil().getCurrencyDetails(currencyId) : null;
		if (currency == null) {
			currency = new CurrencyUtil().getCurrencyDetails(Long.valueOf(new CurrencyUtil().getVendorCurrencyInfo(vendorId).getString("currencyId")));
		}
		po.set("CURRENCYID", currency.get("CURRENCYID"));
		// A posted exchange rate wins; otherwise the currency's stored rate is copied onto the PO.
		po.set("EXCHANGERATE", toDouble(form.getExchangeRate()) != null ? toDouble(form.getExchangeRate()) : currency.get("EXCHANGERATE"));

		List<Row> items = new ArrayList<>();
		// Stored items in id order, from getPODataObject's sort; a new PO has none.
		dataObject.getRows("PurchaseOrderItem").forEachRemaining(items::add);
		double subtotal = 0;
		for (int i = 0; i < names.length; i++) {
			Long quantity = toLong(at(form.getQuantity(), i));
			Double price = toDouble(at(form.getPrice(), i));
			// One bad item aborts the whole save before the update, so nothing is written:
			// quantity "0" or price "-1" fails here. Text that is not a number throws
			// NumberFormatException instead.
			if (names[i] == null || names[i].trim().isEmpty() || quantity == null || quantity <= 0 || price == null || price < 0) {
				throw new Exception(bundle.getString("sdp.purchase.po.item.invalid"));
			}
			// Posted item i reuses stored item i whatever it held before, so reordering on the
			// page rewrites rows rather than moving them.
			Row item = i < items.size() ? items.get(i) : new Row("PurchaseOrderItem");
			item.set("PURCHASEORDERID", po.get("PURCHASEORDERID"));
			item.set("ITEMNAME", names[i].trim());
			item.set("COMPONENTID", toLong(at(form.getComponentId(), i)));
			item.set("SERVICEINFOID", toLong(at(form.getServiceId(), i)));
			item.set("QUANTITY", quantity);
			item.set("PRICE", price);
			if (i < items.size()) {
				dataObject.updateRow(item);
			} else {
				dataObject.addRow(item);
			}
			// The subtotal for two items, 2 at 10.50 and 1 at 4, is 25.0.
			subtotal += quantity * price;
		}
		// Stored items beyond the posted count are deleted: with 3 stored and 2 posted, the third
		// is removed.
		for (int i = names.length; i < items.size(); i++) {
			dataObject.deleteRow(items.get(i));
		}
		double taxRate = toDouble(form.getTaxRate()) != null ? toDouble(form.getTaxRate()) : 0;
		double shipping = toDouble(form.getShippingCharges()) != null ? toDouble(form.getShippingCharges()) : 0;
		po.set("TAXRATE", taxRate);
		po.set("TAXSHIPPING", form.isTaxShipping());
		po.set("SHIPPINGCHARGES", shipping);
		// Subtotal 25, tax 10, shipping 5 and taxShipping false give 25 × 1.1 + 5 = 32.5.
		po.set("TOTALPRICE", getTotal(subtotal, taxRate, shipping, form.isTaxShipping()));
		Hashtable<String, String> udfValues = new Hashtable<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("POAdditionalField", null).getRows("POAdditionalField"); rows.hasNext();) {
			String column = (String) rows.next().get("COLUMNNAME");
			// The parameter name is the type, an underscore and the column, such as
			// date_UDF_DATE1; a field that was not posted keeps its value.
			String value = req.getParameter(udfType(column) + "_" + column);
			if (value != null) {
				udfValues.put(column, value);
			}
		}
		// On add, PURCHASEORDERID is whatever the new row holds before saving, and it links the
		// fields and history to the PO inside this one DataObject.
		setUDFValues(dataObject, po.get("PURCHASEORDERID"), udfValues);
		addHistory(dataObject, po.get("PURCHASEORDERID"), add ? "po_create" : "po_update", userId, null);
		// One update writes the PO, items, fields and history together.
		DataAccessUtil.getInstance().update(dataObject);
		return dataObject;
	}

	/** Items plus tax, plus shipping (taxed too when taxShipping is set), to the cent. */
	public static double getTotal(double subtotal, double taxRate, double shipping, boolean taxShipping)
	{
		// Tax and shipping are applied to the unrounded sum and rounded once. Subtotal 25, tax 10
		// and shipping 5 with taxed shipping give 25 × 1.1 + 5 × 1.1 = 33.0.
		double total = subtotal * (1 + taxRate / 100) + shipping * (taxShipping ? 1 + taxRate / 100 : 1);
		// Rounds to cents with Math.round on the amount times 100, so 32.456 gives 32.46.
		return Math.round(total * 100) / 100.0;
	}

	/** Deletes the POs with their items, history, additional fields, invoices, payments and reminders. */
	public void deletePurchaseOrder(String[] purchaseOrderIds) throws Exception
	{
		if (purchaseOrderIds == null) {
			return;
		}
		Long[] ids = new Long[purchaseOrderIds.length];
		for (int i = 0; i < ids.length; i++) {
			// A non-numeric id fails here, before anything is deleted.
			ids[i] = Long.valueOf(purchaseOrderIds[i]);
		}
		List<Object> mediators = new ArrayList<>();
		// The reminders' mediator ids are collected before the PO delete, because the mediators
		// are removed by a separate delete afterwards.
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("POPaymentNotification", new Criteria(Column.getColumn("POPaymentNotification", "PURCHASEORDERID"), ids, 8)).getRows("POPaymentNotification"); rows.hasNext();) {
			Object mediator = rows.next().get("ESCALATETOID");
			if (mediator != null) {
				mediators.add(mediator);
			}
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), ids, 8));
		if (!mediators.isEmpty()) {
			// Reached only when the PO delete succeeded.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), mediators.toArray(), 8));
		}
	}

	/** Saves the PO's additional fields (column to value as entered; an empty value clears the field). */
	public void updatePOMandatoryFields(String purchaseOrderId, Hashtable values) throws Exception
	{
		Long poId = Long.valueOf(purchaseOrderId);
		// Loads the PO's field row, if any; setUDFValues adds one when the PO has none.
		DataObject dataObject = DataAccessUtil.getInstance().get("PurchaseOrder_Fields", poCriteria("PurchaseOrder_Fields", poId));
		setUDFValues(dataObject, poId, values);
		DataAccessUtil.getInstance().update(dataObject);
	}

	private void setUDFValues(DataObject dataObject, Object poId, Map<String, String> values) throws Exception
	{
		// An empty map writes nothing, and in updatePurchaseOrder it adds no field row.
		if (values.isEmpty()) {
			return;
		}
		Row row = dataObject.getRow("PurchaseOrder_Fields");
		if (row == null) {
			row = new Row("PurchaseOrder_Fields");
			row.set("PURCHASEORDERID", poId);
			dataObject.addRow(row);
		} else {
			dataObject.updateRow(row);
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String type = udfType(entry.getKey());
			String value = blankToNull(entry.getValue());
			// Each value is converted by its column's type. Blank clears the field, "12" in a long
			// column becomes 12, and a date column takes yyyy-MM-dd or milliseconds.
			row.set(entry.getKey(), "long".equals(type) ? toLong(value) : "date".equals(type) ? toDate(value) : value);
		}
	}

	// ---------------------------------------------------------------- invoices and payments

	/** Adds an invoice of the PO, with its payment-due reminder (to the technicians listed, the days before the due date) when notify is "on". */
	public void addInvoiceDetails(HttpServletRequest req, String purchaseOrderId, String invoiceId, String invoiceDate, String comments, String notify, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception
	{
		Long poId = Long.valueOf(purchaseOrderId);
		// An invoice id is required, and it is checked before anything is built.
		if (blankToNull(invoiceId) == null) {
			throw new Exception(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.purchase.invoice.id.required"));
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		// Every invoice gets a reminder row, even without notify; then the row holds only the due
		// date.
		Row reminder = setPaymentReminder(dataObject, null, poId, "on".equals(notify), notifyList, notifyDays, paymentDueDate);
		Row invoice = new Row("InvoiceDetails");
		invoice.set("PURCHASEORDERID", poId);
		invoice.set("INVOICEID", invoiceId.trim());
		invoice.set("INVOICEDATE", toDate(invoiceDate));
		invoice.set("COMMENTS", blankToNull(comments));
		// Links the invoice to the reminder through the id the reminder row holds before saving.
		invoice.set("POPAYMENTNOTIFYID", reminder.get("POPAYMENTNOTIFYID"));
		dataObject.addRow(invoice);
		// The invoice, reminder, mediator and history rows are written in one update call.
		addHistory(dataObject, poId, "po_invoice_add", ServiceDeskUtil.getInstance().getUserId(), invoiceId.trim());
		DataAccessUtil.getInstance().update(dataObject);
	}

	/** Changes an invoice of the PO and its payment-due reminder. */
	public void updateInvoiceDetails(String purchaseOrderId, String invoiceId, String invoiceDetailsId, String invoiceDate, String comments, String notify, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception
	{
		Long poId = Long.valueOf(purchaseOrderId);
		// Both the record id and the PO id must match, or this throws with
		// sdp.purchase.record.notfound.
		DataObject dataObject = getPORecord("InvoiceDetails", "INVOICEDETAILSID", poId, invoiceDetailsId);
		Row invoice = dataObject.getRow("InvoiceDetails");
		// A blank invoice id keeps the stored one, while the date and comments are replaced even
		// when blank.
		if (blankToNull(invoiceId) != null) {
			invoice.set("INVOICEID", invoiceId.trim());
		}
		invoice.set("INVOICEDATE", toDate(invoiceDate));
		invoice.set("COMMENTS", blankToNull(comments));
		// The old mediator id is taken before setPaymentReminder clears it. The mediator is
		// deleted only after the update, so a failed save keeps it.
		Object oldMediator = reminderOf(dataObject);
		// Reuses the joined reminder, or makes one when the invoice had none.
		Row reminder = setPaymentReminder(dataObject, dataObject.getRow("POPaymentNotification"), poId, "on".equals(notify), notifyList, notifyDays, paymentDueDate);
		invoice.set("POPAYMENTNOTIFYID", reminder.get("POPAYMENTNOTIFYID"));
		dataObject.updateRow(invoice);
		addHistory(dataObject, poId, "po_invoice_edit", ServiceDeskUtil.getInstance().getUserId(), (String) invoice.get("INVOICEID"));
		DataAccessUtil.getInstance().update(dataObject);
		deleteMediator(oldMediator);
	}

	/** Deletes an invoice of the PO and its payment-due reminder. */
	public void deleteInvoice(String purchaseOrderId, String invoiceDetailsId) throws Exception
	{
		// The history comment is the invoice's INVOICEID.
		deletePORecord("InvoiceDetails", "INVOICEDETAILSID", Long.valueOf(purchaseOrderId), invoiceDetailsId, "po_invoice_delete", "INVOICEID");
	}

	/**
	 * Adds a payment of the PO, with a reminder of the next payment when notify is "on". Fails when
	 * the payments would come to more than the PO's total.
	 */
	public void addPaymentDetails(HttpServletRequest req, String purchaseOrderId, String paymentDate, String comments, String amount, String exchangeRate, String totalPrice, String[] notifyList, String notifyDays, String paymentDueDate, String notify) throws Exception
	{
		Long poId = Long.valueOf(purchaseOrderId);
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row payment = new Row("PaymentDetails");
		payment.set("PURCHASEORDERID", poId);
		// The payment row is added first so the same DataObject collects the reminder rows
		// setPayment makes.
		dataObject.addRow(payment);
		setPayment(dataObject, payment, poId, paymentDate, comments, amount, exchangeRate, totalPrice, notify, notifyList, notifyDays, paymentDueDate);
		// The history comment is the amount as the user typed it.
		addHistory(dataObject, poId, "po_payment_add", ServiceDeskUtil.getInstance().getUserId(), amount);
		DataAccessUtil.getInstance().update(dataObject);
	}

	/** Changes a payment of the PO and its reminder. Fails when the payments would come to more than the PO's total. */
	public void updatePaymentDetails(String purchaseOrderId, String paymentDetailsId, String paymentDate, String comments, String amount, String totalPrice, String[] notifyList, String notifyDays, String paymentDueDate, String notify, String exchangeRate) throws Exception
	{
		Long poId = Long.valueOf(purchaseOrderId);
		DataObject dataObject = getPORecord("PaymentDetails", "PAYMENTDETAILSID", poId, paymentDetailsId);
		Row payment = dataObject.getRow("PaymentDetails");
		Object oldMediator = reminderOf(dataObject);
		dataObject.updateRow(payment);
		setPayment(dataObject, payment, poId, paymentDate, comments, amount, exchangeRate, totalPrice, notify, notifyList, notifyDays, paymentDueDate);
		addHistory(dataObject, poId, "po_payment_edit", ServiceDeskUtil.getInstance().getUserId(), amount);
		DataAccessUtil.getInstance().update(dataObject);
		deleteMediator(oldMediator);
	}

	/** Deletes a payment of the PO and its reminder. */
	public void deletePayment(String purchaseOrderId, String paymentDetailsId) throws Exception
	{
		// The history comment is the stored AMOUNT as text.
		deletePORecord("PaymentDetails", "PAYMENTDETAILSID", Long.valueOf(purchaseOrderId), paymentDetailsId, "po_payment_delete", "AMOUNT");
	}

	private void setPayment(DataObject dataObject, Row payment, Long poId, String paymentDate, String comments, String amount, String exchangeRate, String totalPrice, String notify, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception
	{
		Double value = toDouble(amount);
		// The amount must be above 0; blank, 0 or a negative value throws.
		if (value == null || value <= 0) {
			throw new Exception(ResourcesUtil.getInstance().getResourceBundle(null).getString("sdp.paymentdetails.addpayamount.jsErr"));
		}
		double paid = value;
		// Sums the PO's stored payments except this one, so an edit does not count its own old
		// amount. With 40 and 30 stored, editing the 30 to 50 checks 40 + 50 = 90.
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("PaymentDetails", poCriteria("PaymentDetails", poId)).getRows("PaymentDetails"); rows.hasNext();) {
			Row other = rows.next();
			if (!other.get("PAYMENTDETAILSID").equals(payment.get("PAYMENTDETAILSID"))) {
				paid += ((Number) other.get("AMOUNT")).doubleValue();
			}
		}
		// A half-cent tolerance absorbs floating-point sums: against a total of 100, 100.004
		// passes and 100.01 fails. The total comes from the caller, and a null total skips the
		// check.
		if (totalPrice != null && paid > Double.parseDouble(totalPrice) + 0.005) {
			throw new Exception(ResourcesUtil.getInstance().getResourceBundle(null).getString("sdp.paymentdetails.exceeds.total"));
		}
		payment.set("AMOUNT", value);
		// A missing exchange rate is stored as 1.0.
		payment.set("EXCHANGERATE", toDouble(exchangeRate) != null ? toDouble(exchangeRate) : 1.0);
		payment.set("PAYMENTDATE", toDate(paymentDate));
		payment.set("COMMENTS", blankToNull(comments));
		// The reminder already in the DataObject: the joined one on edit, none on add.
		Row oldReminder = dataObject.getRow("POPaymentNotification");
		if ("on".equals(notify)) {
			payment.set("POPAYMENTNOTIFYID", setPaymentReminder(dataObject, oldReminder, poId, true, notifyList, notifyDays, paymentDueDate).get("POPAYMENTNOTIFYID"));
		} else if (oldReminder != null) {
			// Turning notify off unlinks and deletes the payment's reminder. A payment without
			// notify keeps no reminder, unlike an invoice.
			payment.set("POPAYMENTNOTIFYID", null);
			dataObject.deleteRow(oldReminder);
		}
	}

	/** The PO's record of that id with its reminder and the reminder's technicians; fails when the PO has no such record. */
	private DataObject getPORecord(String table, String idColumn, Long poId, String recordId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addJoin(new Join(table, "POPaymentNotification", new String[] {"POPAYMENTNOTIFYID"}, new String[] {"POPAYMENTNOTIFYID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.addSelectColumn(Column.getColumn("POPaymentNotification", "*"));
		// Long.valueOf throws NumberFormatException for a non-numeric record id.
		query.setCriteria(new Criteria(Column.getColumn(table, idColumn), Long.valueOf(recordId), 0).and(poCriteria(table, poId)));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		// containsTable is false when no row matched both ids.
		if (!dataObject.containsTable(table)) {
			throw new Exception(ResourcesUtil.getInstance().getResourceBundle(null).getString("sdp.purchase.record.notfound"));
		}
		return dataObject;
	}

	private static Object reminderOf(DataObject dataObject)
	{
		Row reminder = dataObject.getRow("POPaymentNotification");
		return reminder == null ? null : reminder.get("ESCALATETOID");
	}

	private void deletePORecord(String table, String idColumn, Long poId, String recordId, String operation, String describingColumn) throws Exception
	{
		DataObject dataObject = getPORecord(table, idColumn, poId, recordId);
		Row record = dataObject.getRow(table);
		Row reminder = dataObject.getRow("POPaymentNotification");
		Object mediator = reminderOf(dataObject);
		// The record and its reminder are deleted in the same update as the history entry; the
		// mediator follows after the update succeeds.
		dataObject.deleteRow(record);
		if (reminder != null) {
			dataObject.deleteRow(reminder);
		}
		// The comment is the describing column's value, such as the invoice number or amount;
		// String.valueOf turns a null into "null".
		addHistory(dataObject, poId, operation, ServiceDeskUtil.getInstance().getUserId(), String.valueOf(record.get(describingColumn)));
		DataAccessUtil.getInstance().update(dataObject);
		deleteMediator(mediator);
	}

	/**
	 * Sets the payment-due reminder (a new one when none is given): the due date, and when notify
	 * is set the lead time in seconds and the technicians it goes to (through a new mediator). It
	 * is not yet sent.
	 */
	private Row setPaymentReminder(DataObject dataObject, Row reminder, Long poId, boolean notify, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception
	{
		// Reuses a loaded reminder by marking it updated, or adds a new one for the PO.
		if (reminder == null) {
			reminder = new Row("POPaymentNotification");
			reminder.set("PURCHASEORDERID", poId);
			dataObject.addRow(reminder);
		} else {
			dataObject.updateRow(reminder);
		}
		Long days = toLong(notifyDays);
		reminder.set("PAYMENTDUEDATE", toDate(paymentDueDate));
		// Lead time in seconds: notifyDays "2" gives 172800. Without notify or days it is null.
		reminder.set("ESCALATEBEFORE", notify && days != null ? days * DAY_IN_SECONDS : null);
		// Every save resets the sent flag, so an edited reminder can fire again.
		reminder.set("ISESCALATED", false);
		// The mediator link is cleared first. A new mediator is made below only with notify and
		// technicians, and the callers delete the old one.
		reminder.set("ESCALATETOID", null);
		if (notify && notifyList != null && notifyList.length > 0) {
			Row mediator = new Row("EscalateToMediator");
			dataObject.addRow(mediator);
			reminder.set("ESCALATETOID", mediator.get("ESCALATETOID"));
			// Repeated ids are dropped in order, so ["5","7","5"] adds users 5 and 7 once each; a
			// non-numeric id throws NumberFormatException.
			for (String userId : new java.util.LinkedHashSet<>(List.of(notifyList))) {
				Row technician = new Row("EscalateToN");
				technician.set("ESCALATETOID", mediator.get("ESCALATETOID"));
				technician.set("USERID", Long.valueOf(userId));
				dataObject.addRow(technician);
			}
		}
		return reminder;
	}

	private static void deleteMediator(Object mediatorId) throws Exception
	{
		if (mediatorId != null) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), mediatorId, 0));
		}
	}

	// ---------------------------------------------------------------- vendors' products and services

	/**
	 * Adds a service sold by the vendor: SuccessfullyAssociated, duplicate_service when a service of
	 * that name exists, duplicate_association when the vendor sells it already, or
	 * sdp.api.errormessage.invalid.inputdata for a missing name or type or a negative price or tax.
	 */
	public String addNewServiceItem(Long vendorId, String name, String partNo, Long serviceTypeId, Double price, Double taxRate) throws Exception
	{
		// price and taxRate are unboxed here, so they must not be null; the tax must lie from 0 to
		// 100.
		if (name == null || name.trim().isEmpty() || serviceTypeId == null || price < 0 || taxRate < 0 || taxRate > 100) {
			return "sdp.api.errormessage.invalid.inputdata";
		}
		// A name already in use decides the result without any write.
		Row service = DataAccessUtil.getInstance().get("ServiceInfo", new Criteria(Column.getColumn("ServiceInfo", "NAME"), name.trim(), 0, false)).getRow("ServiceInfo");
		if (service != null) {
			DataObject association = DataAccessUtil.getInstance().get("VendorServiceInfo", new Criteria(Column.getColumn("VendorServiceInfo", "VENDORID"), vendorId, 0)
				.and(new Criteria(Column.getColumn("VendorServiceInfo", "SERVICEINFOID"), service.get("SERVICEINFOID"), 0)));
			// An existing service the vendor does not sell yet is reported as duplicate_service
			// and is not linked.
			return association.isEmpty() ? "duplicate_service" : "duplicate_association";
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		service = new Row("ServiceInfo");
		service.set("NAME", name.trim());
		service.set("PARTNO", blankToNull(partNo));
		service.set("SERVICETYPEID", serviceTypeId);
		dataObject.addRow(service);
		Row association = new Row("VendorServiceInfo");
		association.set("VENDORID", vendorId);
		// The association takes the new service's id as held before the add, and both rows go in
		// one add.
		association.set("SERVICEINFOID", service.get("SERVICEINFOID"));
		association.set("PRICE", price);
		association.set("TAXRATE", taxRate);
		dataObject.addRow(association);
		DataAccessUtil.getInstance().add(dataObject);
		return "SuccessfullyAssociated";
	}

	/** Makes the vendor sell the products it does not sell yet, at the prices given (0 when none). */
	public void associateProductAndVendor(Long vendorId, Map<Long, Double> products) throws Exception
	{
		associate("VendorComponent", "COMPONENTID", vendorId, products);
	}

	/** Makes the vendor sell the services it does not sell yet, at the prices given (0 when none). */
	public void associateServiceAndVendor(Long vendorId, Map<Long, Double> services) throws Exception
	{
		associate("VendorServiceInfo", "SERVICEINFOID", vendorId, services);
	}

	private void associate(String table, String itemColumn, Long vendorId, Map<Long, Double> items) throws Exception
	{
		if (items.isEmpty()) {
			return;
		}
		// The vendor's existing associations are read once and checked in memory for each item, so
		// items it already sells keep their price and stay as they are.
		DataObject existing = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "VENDORID"), vendorId, 0));
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		for (Map.Entry<Long, Double> item : items.entrySet()) {
			if (existing.getRow(table, new Criteria(Column.getColumn(table, itemColumn), item.getKey(), 0)) == null) {
				Row row = new Row(table);
				row.set("VENDORID", vendorId);
				row.set(itemColumn, item.getKey());
				// A null price is stored as 0.0.
				row.set("PRICE", item.getValue() == null ? 0.0 : item.getValue());
				dataObject.addRow(row);
			}
		}
		// When every item was associated already, the DataObject holds no rows and add is still
		// called.
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** The product (by id, else by name) with its type and the vendor's price; empty when there is no such product. */
	public JSONObject getVendorComponentInfo(Long vendorId, String componentName, Long componentId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, Join.LEFT_JOIN));
		// The vendor filter sits in the join condition, not in the criteria, so a product the
		// vendor does not sell still comes back, without a price.
		query.addJoin(new Join("ComponentDefinition", "VendorComponent", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), Column.getColumn("VendorComponent", "COMPONENTID"), 0)
			.and(new Criteria(Column.getColumn("VendorComponent", "VENDORID"), vendorId, 0)), Join.LEFT_JOIN));
		for (String table : new String[] {"ComponentDefinition", "ComponentType", "VendorComponent"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		// The id wins when it is given; otherwise the product is looked up by name.
		query.setCriteria(componentId != null ? new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0)
			: new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, 0, false));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		JSONObject info = new JSONObject();
		Row product = dataObject.getRow("ComponentDefinition");
		if (product != null) {
			// isAssociated tells whether a price row was joined; the price defaults to 0.0.
			Object price = dataObject.getFirstValue("VendorComponent", "PRICE");
			info.put("componentId", product.get("COMPONENTID")).put("componentName", product.get("COMPONENTNAME")).put("componentTypeId", product.get("COMPONENTTYPEID"))
				.put("componentType", dataObject.getFirstValue("ComponentType", "COMPONENTTYPENAME")).put("isAssociated", price != null).put("price", price == null ? 0.0 : price);
		}
		return info;
	}

	/** The service (by id, else by name) with its type and the vendor's price and tax rate; empty when there is no such service. */
	public JSONObject getVendorServiceInfo(Long vendorId, String serviceName, Long serviceId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceInfo"));
		query.addJoin(new Join("ServiceInfo", "ServiceType", new String[] {"SERVICETYPEID"}, new String[] {"SERVICETYPEID"}, Join.LEFT_JOIN));
		// As with products, the vendor filter sits in the join, so a service the vendor does not
		// sell still comes back.
		query.addJoin(new Join("ServiceInfo", "VendorServiceInfo", new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), Column.getColumn("VendorServiceInfo", "SERVICEINFOID"), 0)
			.and(new Criteria(Column.getColumn("VendorServiceInfo", "VENDORID"), vendorId, 0)), Join.LEFT_JOIN));
		for (String table : new String[] {"ServiceInfo", "ServiceType", "VendorServiceInfo"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(serviceId != null ? new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceId, 0)
			: new Criteria(Column.getColumn("ServiceInfo", "NAME"), serviceName, 0, false));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		JSONObject info = new JSONObject();
		Row service = dataObject.getRow("ServiceInfo");
		if (service != null) {
			// A joined association gives its price and tax; without one, both are 0.0.
			Row association = dataObject.getRow("VendorServiceInfo");
			info.put("serviceId", service.get("SERVICEINFOID")).put("serviceName", service.get("NAME")).put("partNo", service.get("PARTNO"))
				.put("serviceType", dataObject.getFirstValue("ServiceType", "NAME")).put("isAssociated", association != null)
				.put("price", association == null ? 0.0 : association.get("PRICE")).put("taxRate", association == null ? 0.0 : association.get("TAXRATE"));
		}
		return info;
	}

	// ---------------------------------------------------------------- status and mail

	/**
	 * Sets the PO's status and records it in the history (po_&lt;status&gt;) with the request's
	 * "description" as comment. With notify, the description is mailed to the request's "mail_ids"
	 * under its "subject". The approval level and approval do not change a status set here.
	 */
	public void updatePOStatus(Long purchaseOrderId, String status, HttpServletRequest req, Long userId, boolean notify, Long approvalLevel, Long approvalId) throws Exception
	{
		// The description, addresses and subject are read as request attributes, not parameters,
		// so the caller must have set them.
		String description = (String) req.getAttribute("description");
		// The status is saved before any mail, so a mail failure throws after the change is
		// written.
		changeStatus(purchaseOrderId, status, userId, description);
		String mailIds = (String) req.getAttribute("mail_ids");
		if (notify && mailIds != null && !mailIds.trim().isEmpty()) {
			NotificationFactory.getInstance().sendMailNotification(mailIds, (String) req.getAttribute("subject"), getModifiedContent(description), null, "text/html");
		}
	}

	/** Sets the PO's status and records it in the history (po_&lt;status in lower case, spaces as _&gt;). */
	public void changeStatus(Long purchaseOrderId, String status, Long userId, String comments) throws Exception
	{
		// statusId throws IllegalArgumentException for a status name missing from
		// PurchaseOrderStatus, before anything is saved.
		DataObject dataObject = DataAccessUtil.getInstance().get("PurchaseOrder", poCriteria("PurchaseOrder", purchaseOrderId));
		Row po = dataObject.getRow("PurchaseOrder");
		po.set("STATUSID", statusId(status));
		dataObject.updateRow(po);
		// The operation is built from the status name: "Pending Approval" gives
		// po_pending_approval.
		addHistory(dataObject, purchaseOrderId, "po_" + status.toLowerCase().replace(' ', '_'), userId, comments);
		DataAccessUtil.getInstance().update(dataObject);
	}

	/** The mail content as HTML: text without markup is escaped and its line breaks kept. */
	public String getModifiedContent(String content)
	{
		if (content == null) {
			return "";
		}
		// Text with something like a tag (a < then a letter or /, up to a >) is kept as HTML, so
		// "<p>Hi</p>" is unchanged. Other text is encoded and its CRLF or LF breaks become <br/>,
		// so "2 < 3\nok" becomes "2 &lt; 3<br/>ok".
		return content.matches("(?s).*<[a-zA-Z/][^>]*>.*") ? content : IAMEncoder.encodeHTML(content).replace("\r\n", "\n").replace("\n", "<br/>");
	}

	/**
	 * Mails the PO: the content as the body, the PO's print preview (from the template) and the
	 * stored attachments attached, to the to and cc addresses; returns the message id.
	 */
	public String sendMail(String toAddress, String subject, String content, String templatePath, String purchaseOrderId, Long userId, ArrayList<Long> attachmentIds, HttpServletRequest req, String ccAddress) throws ServiceDeskException
	{
		List<String> names = new ArrayList<>();
		List<byte[]> files = new ArrayList<>();
		try {
			Long poId = Long.valueOf(purchaseOrderId);
			DataObject poDO = getPODataObject(poId);
			HashMap<String, String> params = new HashMap<>();
			// These markers wrap the preview's approve block and attachment section in HTML
			// comments, which hides them; they are set after the PO fields.
			params.put("HIDE_APPROVE_TAG_START", "<!--");
			params.put("HIDE_APPROVE_TAG_END", "-->");
			params.put("HIDE_TAG_START_FOR_ATTACHEMENT_PRINTPREVIEW", "<!--");
			params.put("HIDE_TAG_END_FOR_ATTACHEMENT_PRINTPREVIEW", "-->");
			Object customId = poDO.getFirstValue("PurchaseOrder", "POCUSTOMID");
			// The preview is named by the custom id, else by the PO id, such as
			// PurchaseOrder-42.html.
			names.add("PurchaseOrder-" + (customId != null ? customId : poId) + ".html");
			files.add(getPrintPreviewHTML(poDO, poId, templatePath, params, req).toString().getBytes(StandardCharsets.UTF_8));
			if (attachmentIds != null) {
				for (Long attachmentId : attachmentIds) {
					// Each stored attachment is read whole into memory.
					File file = AttachmentAPIUtil.getInstance().getAttachmentFile(attachmentId);
					names.add("attachment-" + attachmentId + ".html");
					files.add(Files.readAllBytes(file.toPath()));
				}
			}
		} catch (Exception e) {
			// Any failure while preparing becomes ER_PREPARING_MAIL; send errors keep
			// NotificationFactory's codes.
			throw new ServiceDeskException("ER_PREPARING_MAIL", "The purchase order's mail could not be made: " + e.getMessage(), e);
		}
		// The print preview is always the first attachment.
		return NotificationFactory.getInstance().sendMailNotification(toAddress, subject, content, ccAddress, "text/html", names, files);
	}

	/**
	 * The PO's print preview: the template filled with the PO's fields (escaped), its items (the
	 * dynamic element PO_ITEMS) and the given parameters (set as they are, after the fields).
	 */
	public Object getPrintPreviewHTML(DataObject poDO, Long purchaseOrderId, String templatePath, HashMap params, HttpServletRequest req) throws Exception
	{
		DataObject dataObject = poDO != null ? poDO : getPODataObject(purchaseOrderId);
		Row po = dataObject.getRow("PurchaseOrder");
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		JDynamiTe template = new JDynamiTe();
		template.setInput(templatePath);
		// The organization used is the one ServiceDeskUtil reports as available.
		Hashtable org = sdUtil.getOrganizationDetails(sdUtil.getAvailableOrganization());
		// A copy of the vendor's name, address parts and mail address; with no vendor the map is
		// empty and the vendor fields print empty.
		Map vendor = dataObject.containsTable("VendorDefinition") ? new HashMap<>(vendorFields(dataObject.getRow("VendorDefinition"))) : new HashMap<>();
		// The currency symbol comes from the loaded data, or else from a separate lookup that
		// falls back to the base currency.
		String currency = dataObject.containsTable("CurrencyDefinition") ? (String) dataObject.getFirstValue("CurrencyDefinition", "CURRENCYSYMBOL") : getPOCurrencySymbol(purchaseOrderId);
		setHTML(template, "PONAME", po.get("PONAME"));
		setHTML(template, "POCUSTOMID", po.get("POCUSTOMID") != null ? po.get("POCUSTOMID") : purchaseOrderId);
		setHTML(template, "PO_STATUS", dataObject.getFirstValue("PurchaseOrderStatus", "STATUSNAME"));
		setHTML(template, "ORG_NAME", org.get("NAME"));
		// Address lines are joined with newlines, encoded, then turned into <br/>.
		template.setVariable("ORG_ADDRESS", lines(getOrgAddress(org, "\n")));
		setHTML(template, "VENDOR_NAME", vendor.get("NAME"));
		template.setVariable("VENDOR_ADDRESS", lines(getOrgAddress(vendor, "\n")));
		setHTML(template, "VENDOR_EMAIL", vendor.get("EMAIL_ID"));
		template.setVariable("SHIPPING_ADDRESS", lines((String) po.get("SHIPPINGADDRESS")));
		template.setVariable("BILLING_ADDRESS", lines((String) po.get("BILLINGADDRESS")));
		setHTML(template, "CREATED_DATE", formatDate(po.get("CREATEDDATE")));
		setHTML(template, "REQUIRED_DATE", formatDate(po.get("REQUIREDDATE")));
		setHTML(template, "TERMS", po.get("TERMS"));
		setHTML(template, "REMARKS", po.get("REMARKS"));
		setHTML(template, "SIGNING_AUTHORITY", po.get("SIGNINGAUTHORITY"));
		setHTML(template, "PO_CURRENCY", currency);
		double subtotal = 0;
		// Each item fills the ITEM_ variables, and parseDynElem appends one PO_ITEMS block. The
		// subtotal is recomputed from the items rather than read from TOTALPRICE.
		for (Iterator<Row> items = dataObject.getRows("PurchaseOrderItem"); items.hasNext();) {
			Row item = items.next();
			double amount = ((Number) item.get("QUANTITY")).doubleValue() * ((Number) item.get("PRICE")).doubleValue();
			subtotal += amount;
			setHTML(template, "ITEM_NAME", item.get("ITEMNAME"));
			setHTML(template, "ITEM_QUANTITY", item.get("QUANTITY"));
			setHTML(template, "ITEM_PRICE", money(item.get("PRICE")));
			setHTML(template, "ITEM_AMOUNT", money(amount));
			template.parseDynElem("PO_ITEMS");
		}
		double taxRate = po.get("TAXRATE") == null ? 0 : ((Number) po.get("TAXRATE")).doubleValue();
		double shipping = po.get("SHIPPINGCHARGES") == null ? 0 : ((Number) po.get("SHIPPINGCHARGES")).doubleValue();
		// Recomputed with the same rule as the save: subtotal 25, tax 10 and untaxed shipping 5
		// give 32.5.
		double total = getTotal(subtotal, taxRate, shipping, Boolean.TRUE.equals(po.get("TAXSHIPPING")));
		setHTML(template, "TAX_RATE", taxRate);
		// The tax amount is total minus subtotal minus shipping, so 32.5 − 25 − 5 = 2.5 shows as
		// 2.50; it includes any tax on shipping.
		setHTML(template, "TAX_AMOUNT", money(total - subtotal - shipping));
		setHTML(template, "SHIPPING_CHARGES", money(shipping));
		setHTML(template, "TOTAL_PRICE", money(total));
		// Parameters are set unencoded and last, so they can carry markup such as "<!--" and
		// replace a field of the same name.
		for (Object entry : params.entrySet()) {
			Object value = ((Map.Entry) entry).getValue();
			template.setVariable(String.valueOf(((Map.Entry) entry).getKey()), value == null ? "" : value.toString());
		}
		// parse fills the main template once every dynamic block has been appended.
		template.parse();
		return template.toString();
	}

	private static Map<String, Object> vendorFields(Row vendor)
	{
		Map<String, Object> fields = new HashMap<>();
		// LANDMARK is not copied, so a vendor address in the preview never shows it.
		for (String column : new String[] {"NAME", "DOORNO", "STREET", "CITY", "STATE", "POSTALCODE", "COUNTRY", "EMAIL_ID"}) {
			fields.put(column, vendor.get(column));
		}
		return fields;
	}

	private static void setHTML(JDynamiTe template, String name, Object value)
	{
		// Null prints as nothing; any other value is encoded as text.
		template.setVariable(name, value == null ? "" : IAMEncoder.encodeHTML(value.toString()));
	}

	private static String lines(String text)
	{
		return text == null ? "" : IAMEncoder.encodeHTML(text).replace("\n", "<br/>");
	}

	private static String money(Object value)
	{
		// Locale.ROOT keeps a dot as the decimal separator, so 3.5 gives "3.50"; the value must be
		// a Number.
		return String.format(java.util.Locale.ROOT, "%.2f", ((Number) value).doubleValue());
	}

	// ---------------------------------------------------------------- approvals (PurchaseFactory runs the levels; an approval level not given is the one in process)

	private static PurchaseFactory approvals()
	{
		// A new factory for each call, for the PurchaseOrder module.
		return new PurchaseFactory("PurchaseOrder");
	}

	/** The level given, else the PO's level in process (null when it has none). */
	private Long level(Long purchaseOrderId, Long approvalLevel) throws Exception
	{
		return approvalLevel != null ? approvalLevel : getInProcessLevel(purchaseOrderId);
	}

	/** Whether an approval needs a comment: the setting (Purchase, ApprovalCommentMandatory) is true. */
	public Boolean isPurchaseApprovalCommentMandatory() throws Exception
	{
		// Any value other than "true" in some case, or no value, means a comment is not required.
		return "true".equalsIgnoreCase(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("ApprovalCommentMandatory", "Purchase"));
	}

	/** Whether the user may cancel the PO: the user may create or change POs and the PO is neither Closed nor Canceled. */
	public Boolean canCancelPO(HttpServletRequest req, Long purchaseOrderId) throws Exception
	{
		String status = getPurchaseOrderStatus(purchaseOrderId);
		// Either permission is enough; a null status means no.
		return (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "CreatePurchaseOrder") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyPurchaseOrder"))
			&& status != null && !"Closed".equals(status) && !"Canceled".equals(status);
	}

	/** Whether the user may approve the PO now: it is Pending Approval and an approval of the user waits at the level in process. */
	public boolean canApprovePO(String purchaseOrderId, Long userId) throws Exception
	{
		Long poId = Long.valueOf(purchaseOrderId);
		Long level = getInProcessLevel(poId);
		// A PO with no level in process cannot be approved.
		return "Pending Approval".equals(getPurchaseOrderStatus(poId)) && level != null && approvals().getPendingApproval(level, userId) != null;
	}

	/** Whether the signed-in user has approved the level in process already. */
	public boolean isAlreadyApproved(Long purchaseOrderId) throws Exception
	{
		Long level = getInProcessLevel(purchaseOrderId);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// userId must not be null; it is compared with the APPROVERID of the level's approved
		// approvals.
		return level != null && approvals().getApprovals(level, com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.approved).stream().anyMatch(a -> userId.equals(a.get("APPROVERID")));
	}

	/** How many units of the PO's items are received. */
	public int getPOReceivedState(Long purchaseOrderId) throws Exception
	{
		int received = 0;
		for (Iterator<Row> items = DataAccessUtil.getInstance().get("PurchaseOrderItem", poCriteria("PurchaseOrderItem", purchaseOrderId)).getRows("PurchaseOrderItem"); items.hasNext();) {
			// RECEIVEDQUANTITY must be set on every item. The counts are summed across items, so
			// items with 2 and 3 received give 5.
			received += ((Number) items.next().get("RECEIVEDQUANTITY")).intValue();
		}
		return received;
	}

	/**
	 * Sends the PO for approval: the approval level (the one in process when none is given) goes
	 * out, its approvers told with notify (at mailIds when given, with the subject and
	 * description), and the PO takes the status, the description as the history's comment.
	 */
	public void sendTOApprove(Long purchaseOrderId, String status, HttpServletRequest req, Long userId, String description, String mailIds, String subject, String scheme, boolean notify, Long approvalLevel, String module) throws Exception
	{
		Long level = level(purchaseOrderId, approvalLevel);
		if (level != null) {
			// With a level, the factory sends the approval and its mails; without one, only the
			// plain mail goes out.
			approvals().sendForApproval(purchaseOrderId, level, mailIds, subject, getModifiedContent(description), notify);
		} else if (notify && mailIds != null && !mailIds.isBlank()) {
			NotificationFactory.getInstance().sendMailNotification(mailIds, subject, getModifiedContent(description), null, "text/html");
		}
		// The status changes after the approval request, so a failure there leaves the status as
		// it was.
		changeStatus(purchaseOrderId, status, userId, description);
	}

	/**
	 * Changes the PO's status, the description as the history's comment. Approved and Rejected act
	 * on the user's approval (approvalId, at the level given or in process): a denial rejects the
	 * PO, and it is Approved once all its levels are (until then it stays Pending Approval and the
	 * approval is kept in its history as po_level_approved). With notify, the description is
	 * mailed to mailIds under the subject.
	 */
	public void updatePOStatus(Long purchaseOrderId, String status, HttpServletRequest req, Long userId, String description, String mailIds, String subject, String scheme, boolean notify, Long approvalLevel, Long approvalId) throws Exception
	{
		// Only Approved and Rejected go through the factory, and its result may differ from the
		// status asked for; any other status is set as asked.
		String newStatus = "Approved".equals(status) || "Rejected".equals(status) ? approvals().act(purchaseOrderId, approvalLevel, approvalId, userId, description, "Approved".equals(status)) : status;
		// An approval that does not finish the PO adds only a history entry and leaves the status
		// unchanged.
		if ("Pending Approval".equals(newStatus)) {
			DataObject history = DataAccessUtil.getInstance().constructDataObject();
			addHistory(history, purchaseOrderId, "po_level_approved", userId, description);
			DataAccessUtil.getInstance().add(history);
		} else {
			changeStatus(purchaseOrderId, newStatus, userId, description);
		}
		if (notify && mailIds != null && !mailIds.isBlank()) {
			NotificationFactory.getInstance().sendMailNotification(mailIds, subject, getModifiedContent(description), null, "text/html");
		}
	}

	/** Under the managed-service-provider edition, the form must name a PO or purchase request that exists. */
	public boolean validateFormObjForMSP(com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm form) throws Exception
	{
		Long poId = form.getPurchaseOrderId();
		Long requestId = form.getPurchaseRequestId();
		// A positive PO id decides alone; otherwise the request id is checked, and with both
		// missing the result is false.
		return poId != null && poId > 0 ? getPurchaseOrderStatus(poId) != null
			: requestId != null && new com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository().getPurchaseRequestStatus(requestId) != null;
	}

	/** The approval's level, approver and status (names as keys in lower case); empty when there is no such approval. */
	public HashMap<String, Object> getPurchaseApprovalDetailsMap(Long approvalId) throws Exception
	{
		HashMap<String, Object> details = new HashMap<>();
		// A null id skips the query.
		Row approval = approvalId == null ? null : DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0)).getRow("ApprovalDetails");
		if (approval != null) {
			details.put("level", approval.get("APPROVAL_LEVEL_ID"));
			details.put("approver", approval.get("APPROVERID"));
			// MultiLevelApprovalUtil turns the status id into its name.
			details.put("status", com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.getApprStatusName(approval.getLong("STATUSID"), null));
		}
		return details;
	}

	/** The mail address of the PO's owner, or null. */
	public String getPOOwnerMailID(String purchaseOrderId) throws Exception
	{
		Object owner = getPODataObject(Long.valueOf(purchaseOrderId)).getFirstValue("PurchaseOrder", "OWNERID");
		return owner == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) owner);
	}

	public String getUserMailID(String userId) throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(userId));
	}

	/** The mail address of the PO's vendor, or null. */
	public String getPOVendorMailID(Long purchaseOrderId) throws Exception
	{
		return (String) getPODataObject(purchaseOrderId).getFirstValue("VendorDefinition", "EMAIL_ID");
	}

	/** The purchase requests' ids (the map's keys), or null when there are none. */
	public Long[] getRequestIds(Map<Long, Long> requests)
	{
		// Only the keys are used; the values are ignored.
		return requests == null || requests.isEmpty() ? null : requests.keySet().toArray(new Long[0]);
	}

	/** The PO's approval level in process (the lowest not yet approved), or null. */
	public Long getInProcessLevel(Long purchaseOrderId) throws Exception
	{
		return approvals().getInProcessLevel(purchaseOrderId);
	}

	public int getTotalNoOfApprovalLevel(Long purchaseOrderId) throws Exception
	{
		// Counts the levels the factory holds for the PO.
		return approvals().getLevels(purchaseOrderId).size();
	}

	/** The approvals of the PO's level as the API gives them (approver, status, ...). */
	public JSONArray getApproversDetails(Long purchaseOrderId, Long approvalLevel) throws Exception
	{
		approvalLevel = level(purchaseOrderId, approvalLevel);
		// Null when no level is given and none is in process.
		return approvalLevel == null ? null : com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.getInstance().getApprovalsAPI(purchaseOrderId, "purchase_order", null, approvalLevel);
	}

	public ArrayList getApproverIdsOfLevel(Long purchaseOrderId, Long approvalLevel) throws Exception
	{
		// The level may be null when none is in process; it is passed on as is.
		Long[] approvers = com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.getInstance().getExistingApproversInLevel(level(purchaseOrderId, approvalLevel));
		return approvers == null ? new ArrayList<>() : new ArrayList<>(List.of(approvers));
	}

	/** The PO's first level with an approval of the signed-in user, or null. */
	public Long getApprovalLevelOfApprover(Long purchaseOrderId) throws Exception
	{
		return approvals().getLevelOfApprover(purchaseOrderId, ServiceDeskUtil.getInstance().getUserId());
	}

	/** The mail addresses of the level's approvers. */
	public List getPOApproverMailIDs(Long purchaseOrderId, Long approvalLevel) throws Exception
	{
		approvalLevel = level(purchaseOrderId, approvalLevel);
		// Null, not an empty list, when there is no level.
		return approvalLevel == null ? null : approvals().getMails(approvals().getApprovals(approvalLevel, null));
	}

	/** "or" when one approval settles the level (rule anyone), else "and". */
	public String getPOApprovalCondition(Long purchaseOrderId, Long approvalLevel) throws Exception
	{
		approvalLevel = level(purchaseOrderId, approvalLevel);
		Object rule = approvalLevel == null ? null : approvals().getLevel(approvalLevel).getFirstValue("ApprovalLevel", "RULE");
		// With no level, or any rule other than anyone, the answer is "and".
		return "anyone".equals(rule) ? "or" : "and";
	}

	public int getPOApprovedUsersCount(Long purchaseOrderId, Long approvalLevel) throws Exception
	{
		approvalLevel = level(purchaseOrderId, approvalLevel);
		// Zero when there is no level.
		return approvalLevel == null ? 0 : approvals().getApprovals(approvalLevel, com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.approved).size();
	}

	/** The mail addresses of the level's approvers who have not approved. */
	public List getNotApprovedApprovers(Long purchaseOrderId, Long approvalLevel) throws Exception
	{
		approvalLevel = level(purchaseOrderId, approvalLevel);
		// Keeps the approvals whose STATUSID differs from approved, then maps them to mail
		// addresses.
		return approvalLevel == null ? null : approvals().getMails(approvals().getApprovals(approvalLevel, null).stream()
			.filter(a -> !com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.approved.equals(a.get("STATUSID"))).collect(java.util.stream.Collectors.toList()));
	}

	/** The PO's details for its notifications: PO (custom id, else id), POName, Requester, Vendor, TotalPrice, Status. */
	public HashMap<String, String> getPurchaseOrderDetails(Long purchaseOrderId) throws Exception
	{
		DataObject poDO = getPODataObject(purchaseOrderId);
		Row po = poDO.getRow("PurchaseOrder");
		HashMap<String, String> details = new HashMap<>();
		Object requester = po.get("REQUESTERID");
		// PO is the custom id, else the numeric id as text; TotalPrice has two decimals, so 32.5
		// gives 32.50.
		details.put("PO", po.get("POCUSTOMID") != null ? po.get("POCUSTOMID").toString() : String.valueOf(purchaseOrderId));
		details.put("POName", (String) po.get("PONAME"));
		// A PO without a requester gets empty text rather than null.
		details.put("Requester", requester == null ? "" : ServiceDeskUtil.getInstance().getUserName((Long) requester));
		details.put("Vendor", (String) poDO.getFirstValue("VendorDefinition", "NAME"));
		details.put("TotalPrice", money(po.get("TOTALPRICE") == null ? 0 : po.get("TOTALPRICE")));
		details.put("Status", (String) poDO.getFirstValue("PurchaseOrderStatus", "STATUSNAME"));
		return details;
	}

	// ---------------------------------------------------------------- helpers

	private static Criteria poCriteria(String table, Long purchaseOrderId)
	{
		return new Criteria(Column.getColumn(table, "PURCHASEORDERID"), purchaseOrderId, 0);
	}

	private static Long statusId(String status) throws Exception
	{
		// Looks up the id by the exact status name; an unknown name throws
		// IllegalArgumentException, so no row is saved with a null status.
		Object id = DataAccessUtil.getInstance().get("PurchaseOrderStatus", new Criteria(Column.getColumn("PurchaseOrderStatus", "STATUSNAME"), status, 0)).getFirstValue("PurchaseOrderStatus", "STATUSID");
		if (id == null) {
			throw new IllegalArgumentException("No purchase order status " + status);
		}
		return (Long) id;
	}

	/** Adds a history entry of the PO (its id, or the placeholder of a PO being added) to the DataObject. */
	private static void addHistory(DataObject dataObject, Object purchaseOrderId, String operation, Long userId, String comments)
	{
		// Adds the row only. The caller's save writes it, so the entry and the change are saved
		// together.
		Row history = new Row("POHistory");
		history.set("PURCHASEORDERID", purchaseOrderId);
		history.set("OPERATION", operation);
		history.set("OPERATIONOWNERID", userId);
		// Time in milliseconds at the moment the row is built.
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("COMMENTS", comments);
		dataObject.addRow(history);
	}

	private static String at(String[] values, int index)
	{
		// A missing array, or an index past its end, gives null, which callers treat as blank.
		return values != null && index < values.length ? values[index] : null;
	}

	private static String blankToNull(String value)
	{
		// Also trims a kept value: " a " gives "a".
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	private static Long toLong(String value)
	{
		// Throws NumberFormatException for text such as "12a"; blank gives null.
		return blankToNull(value) == null ? null : Long.valueOf(value.trim());
	}

	private static Double toDouble(String value)
	{
		return blankToNull(value) == null ? null : Double.valueOf(value.trim());
	}

	/** A date given as milliseconds or yyyy-MM-dd, as milliseconds; null when blank. */
	private static Long toDate(String value) throws Exception
	{
		String date = blankToNull(value);
		if (date == null) {
			return null;
		}
		// All-digit text is taken as milliseconds. Other text is parsed in the default time zone,
		// so a yyyy-MM-dd value maps to that zone's midnight, and SimpleDateFormat.parse ignores
		// trailing text after a valid date.
		return date.matches("\\d+") ? Long.valueOf(date) : new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
	}

	private static String formatDate(Object millis)
	{
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; it
		// uses the default time zone, like toDate.
		return millis == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(((Number) millis).longValue()));
	}
}
