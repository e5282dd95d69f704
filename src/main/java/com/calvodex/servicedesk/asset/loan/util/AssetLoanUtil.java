/*
 * Lists loans and loaned assets through the generic list API as the system user, turning
 * multi-value "=" conditions into "in" first. Also records sent notifications per loaned asset
 * and, on escalation, marks those assets and possibly the loan, in separate writes.
 */
package com.calvodex.servicedesk.asset.loan.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Asset loans (AssetLoan) and their loaned assets (LoanedAssets): listed through the API, and the
 * notifications sent for them.
 */
public final class AssetLoanUtil
{
	private static final AssetLoanUtil INSTANCE = new AssetLoanUtil();

	private AssetLoanUtil()
	{
	}

	public static AssetLoanUtil getInstance()
	{
		return INSTANCE;
	}

	/** The loans matching the search criteria, a page as the list_info says: {asset_loans, list_info}. */
	public JSONObject getAssetLoans(JSONObject searchCriteria, JSONObject listInfo) throws Exception
	{
		return list("asset_loan", searchCriteria, listInfo);
	}

	/** The loaned assets matching the search criteria, a page as the list_info says: {loaned_assets, list_info}. */
	public JSONObject getLoanedAssets(JSONObject searchCriteria, JSONObject listInfo) throws Exception
	{
		return list("loaned_asset", searchCriteria, listInfo);
	}

	private static JSONObject list(String entity, JSONObject searchCriteria, JSONObject listInfo) throws Exception
	{
		// Both inputs are copied through their JSON text, so the rewrite and the added
		// search_criteria never change the caller's objects.
		JSONObject info = new JSONObject(listInfo.toString()).put("search_criteria", anyOf(new JSONObject(searchCriteria.toString())));
		APIRequest request = SDPAPIUtil.invokeListAPICall(entity, new JSONObject().put("list_info", info), null, null, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, null, null, null, true);
		if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
			// A failed call throws with the result JSON in the message instead of returning the
			// error body.
			throw new IllegalStateException("Listing " + entity + " failed: " + request.result.getResultJSON(EntityOperation.GET));
		}
		return request.result.getResultJSON(EntityOperation.GET);
	}

	/** The condition with "=" on several values read as "in" (any of them), and its children likewise. */
	private static JSONObject anyOf(JSONObject condition)
	{
		JSONArray values = condition.optJSONArray("values");
		// Only "=" with two or more values is rewritten: values [1,2] become "in", a single value
		// stays "=". The object is changed in place.
		if (values != null && values.length() > 1 && "=".equals(condition.optString("condition"))) {
			condition.put("condition", "in");
		}
		JSONArray children = condition.optJSONArray("children");
		// Recursion reaches nested children at any depth; a child that is not an object makes
		// getJSONObject throw.
		for (int i = 0; children != null && i < children.length(); i++) {
			anyOf(children.getJSONObject(i));
		}
		return condition;
	}

	/**
	 * Records that the notification (its Notification row) was sent for the loan's loaned assets
	 * among those given (AssetLoanNotificationHistory). When escalated, those loaned assets are
	 * marked so, and the loan too once none of its loaned assets out on loan is left unmarked.
	 */
	public void updateNotificationHistory(String notificationType, Long loanId, JSONArray loanedAssetIds, boolean isEscalated, Long notificationId) throws Exception
	{
		List<Object> ids = new ArrayList<>();
		loanedAssetIds.forEach(ids::add);
		// Also matching the loan drops ids that belong to other loans, so they get no history and
		// no escalation mark.
		Criteria ofLoan = new Criteria(Column.getColumn("LoanedAssets", "LOANID"), loanId, 0).and(new Criteria(Column.getColumn("LoanedAssets", "LOANEDASSETID"), ids.toArray(), 8));
		DataObject loaned = DataAccessUtil.getInstance().get("LoanedAssets", ofLoan);
		DataObject history = DataAccessUtil.getInstance().constructDataObject();
		// One history row per loaned asset actually found, all with the same type and notification
		// id.
		for (java.util.Iterator<?> rows = loaned.getRows("LoanedAssets"); rows.hasNext();) {
			Row row = new Row("AssetLoanNotificationHistory");
			row.set("LOANID", loanId);
			row.set("LOANEDASSETID", ((Row) rows.next()).get("LOANEDASSETID"));
			row.set("NOTIFICATIONTYPE", notificationType);
			row.set("NOTIFICATIONID", notificationId);
			row.set("NOTIFIEDTIME", System.currentTimeMillis());
			history.addRow(row);
		}
		// Skips the add when no given id matched, so an empty DataObject is never written.
		if (history.containsTable("AssetLoanNotificationHistory")) {
			DataAccessUtil.getInstance().add(history);
		}
		if (!isEscalated) {
			return;
		}
		// Marks the same matched assets; the history rows are already stored even if this update
		// fails.
		UpdateQuery assets = new UpdateQueryImpl("LoanedAssets");
		assets.setCriteria(ofLoan);
		assets.setUpdateColumn("ISESCALATED", true);
		DataAccessUtil.getInstance().update(assets);
		// Pending rows are this loan's assets with ISRETURNED and ISESCALATED matching false.
		// Example: one of three assets returned and the other two now escalated leaves none, so
		// the loan is marked.
		Criteria pending = new Criteria(Column.getColumn("LoanedAssets", "LOANID"), loanId, 0).and(new Criteria(Column.getColumn("LoanedAssets", "ISRETURNED"), false, 0))
			.and(new Criteria(Column.getColumn("LoanedAssets", "ISESCALATED"), false, 0));
		if (DataAccessUtil.getInstance().get("LoanedAssets", pending).isEmpty()) {
			UpdateQuery loan = new UpdateQueryImpl("AssetLoan");
			loan.setCriteria(new Criteria(Column.getColumn("AssetLoan", "LOANID"), loanId, 0));
			loan.setUpdateColumn("ISESCALATED", true);
			DataAccessUtil.getInstance().update(loan);
		}
	}
}
