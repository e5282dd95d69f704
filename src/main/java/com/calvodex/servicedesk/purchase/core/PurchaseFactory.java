/*
 * Drives the multi-level approval of one record type, which is fixed in the constructor, through
 * the shared approval tables. The level in process is the first id that MultiLevelApprovalUtil
 * reports as current. sendForApproval turns that level's to-be-sent approvals pending and notifies
 * the approvers. act records one approver's decision, closes the level when its rule is met, and
 * then sends out the next level. The purchase request entry points wrap these steps with a write
 * of the request's STATUSID, looked up by status name. Each change is made on a DataObject read
 * from the tables and saved in one update, so a level, its approvals and its new history rows are
 * written together.
 */
package com.calvodex.servicedesk.purchase.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Approvals and status changes of purchase orders and purchase requests (type "PurchaseOrder" or
 * "PurchaseRequest"). A record's approval levels go out one after the other: the first not yet
 * approved is in process. A level is approved when one approver approves it (rule "anyone") or
 * all its sent approvals are approved, the record when all its levels are; one denial rejects the
 * record. The approvers of a level sent out get the approval notification.
 */
public class PurchaseFactory
{
	private static final Logger LOGGER = Logger.getLogger(PurchaseFactory.class.getName());
	/**
	 * Module name handed to the approval util and to the approval notification.
	 */
	private final String module;
	/**
	 * Prefix of the notification template names, for example POPendingApprovalNotification. PO
	 * also makes sendForApproval read purchase order details instead of PR details.
	 */
	private final String templatePrefix;

	/**
	 * Any type other than exactly PurchaseRequest, null included, is treated as a purchase order:
	 * module purchase_order and prefix PO.
	 */
	public PurchaseFactory(String type)
	{
		module = "PurchaseRequest".equals(type) ? "purchase_request" : "purchase_order";
		templatePrefix = "PurchaseRequest".equals(type) ? "PR" : "PO";
	}

	// ---------------------------------------------------------------- purchase requests

	/** Sends the PR's approval level (the one in process when none is given) for approval and sets the PR's status. */
	public void sendApprovalNotification(PurchaseApprovalForm form, String status) throws Exception
	{
		Long requestId = form.getPurchaseRequestId();
		// A level on the form wins even when it is not the level in process. With neither, no
		// level is sent, but the status is still written.
		Long levelId = form.getApprovalLevel() != null ? form.getApprovalLevel() : getInProcessLevel(requestId);
		if (levelId != null) {
			// The approvers are notified only when outgoing mail is configured; the level's
			// approvals turn pending either way.
			sendForApproval(requestId, levelId, null, null, null, ServiceDeskUtil.getInstance().isOutgoingMailConfigured());
		}
		setPRStatus(requestId, status);
	}

	/**
	 * Approves or rejects the user's approval of the PR (the PR is Approved once all its levels
	 * are), or sets its status; the requester and technician are told of a final status when mail
	 * is configured.
	 */
	public void updatePRStatus(PurchaseApprovalForm form, String status) throws Exception
	{
		Long requestId = form.getPurchaseRequestId();
		// Only the two decision statuses go through act, and its result replaces status. An
		// approval that leaves levels still to go becomes Pending Approval, so the PR is not
		// marked Approved early. act throws when the current user has no waiting approval, and
		// then nothing is written.
		if ("Approved".equals(status) || "Rejected".equals(status)) {
			status = act(requestId, form.getApprovalLevel(), form.getApprovalId(), ServiceDeskUtil.getInstance().getUserId(), form.getDescription(), "Approved".equals(status));
		}
		// Any other status name is written as given, so it must exist in PurchaseRequestStatus.
		setPRStatus(requestId, status);
		// Only four final statuses have a template. Map.of returns null for any other key, Pending
		// Approval included, and that skips the mail.
		String template = Map.of("Approved", "PRApprovedNotification", "Rejected", "PRRejectedNotification", "Closed", "PRCloseNotification", "Canceled", "PRCancelNotification").get(status);
		PurchaseRepository repository = new PurchaseRepository();
		List<String> to = new ArrayList<>();
		// Requester first, then technician; when both have the same address it is mailed once.
		for (String mail : new String[] {repository.getPRRequesterMailID(requestId), repository.getPRTechnicianMailId(requestId)}) {
			if (mail != null && !to.contains(mail)) {
				to.add(mail);
			}
		}
		// The template's first entry becomes the mail subject and the second the body.
		String[] content = template == null ? null : NotificationFactory.getInstance().getNotificationContent(template, repository.getPRFullDetails(requestId));
		if (content != null && !to.isEmpty() && ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			// A mail failure is only logged, so the status already saved stays.
			try {
				NotificationFactory.getInstance().sendMailNotification(String.join(",", to), content[0], content[1], null, "text/html");
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "The purchase request's status mail was not sent", e);
			}
		}
	}

	/**
	 * Reads the request row, sets STATUSID to the id of the PurchaseRequestStatus row whose
	 * STATUSNAME equals status, and writes the request back. Callers pass an existing request id
	 * and a status name present in that table.
	 */
	private static void setPRStatus(Long requestId, String status) throws Exception
	{
		DataObject request = DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), requestId, 0));
		Row row = request.getFirstRow("PurchaseRequest");
		row.set("STATUSID", DataAccessUtil.getInstance().get("PurchaseRequestStatus", new Criteria(Column.getColumn("PurchaseRequestStatus", "STATUSNAME"), status, 0))
			.getFirstValue("PurchaseRequestStatus", "STATUSID"));
		request.updateRow(row);
		DataAccessUtil.getInstance().update(request);
	}

	// ---------------------------------------------------------------- approval levels

	/** The record's approval level in process: the lowest one not yet approved, or null. */
	public Long getInProcessLevel(Long id) throws Exception
	{
		// A null list means no level is current. Otherwise the first id of the list is taken.
		ArrayList<Long> levels = MultiLevelApprovalUtil.getInstance().getCurrentLevelIds(id, module, null);
		return levels == null ? null : levels.get(0);
	}

	/** The record's approval levels (not deleted), lowest first. */
	public List<Long> getLevels(Long id) throws Exception
	{
		MultiLevelApprovalUtil mla = MultiLevelApprovalUtil.getInstance();
		DataObject levels = DataAccessUtil.getInstance().get(mla.getApprovalLevelSelectQuery(mla.getLevelIdsDerivedColumn(id, module, (Long[]) null, null), "*"));
		List<Long> ids = new ArrayList<>();
		// When the result holds no ApprovalLevel table, the loop runs over an empty iterator and
		// the list comes back empty.
		for (Iterator<?> rows = levels.containsTable("ApprovalLevel") ? levels.getRows("ApprovalLevel") : List.of().iterator(); rows.hasNext();) {
			ids.add(((Row) rows.next()).getLong("ID"));
		}
		return ids;
	}

	/** The level with its approvals (not deleted). */
	public DataObject getLevel(Long levelId) throws Exception
	{
		return DataAccessUtil.getInstance().get(MultiLevelApprovalUtil.getInstance().getApprovalLevelsWithApprovalsSQL(new Long[] {levelId}, true, true));
	}

	/** The level's approvals of that status (any status for null). */
	public List<Row> getApprovals(Long levelId, Long statusId) throws Exception
	{
		List<Row> approvals = new ArrayList<>();
		DataObject level = getLevel(levelId);
		// A level without ApprovalDetails rows gives an empty list rather than reading a missing
		// table.
		for (Iterator<?> rows = level.containsTable("ApprovalDetails") ? level.getRows("ApprovalDetails") : List.of().iterator(); rows.hasNext();) {
			Row approval = (Row) rows.next();
			if (statusId == null || statusId.equals(approval.get("STATUSID"))) {
				approvals.add(approval);
			}
		}
		return approvals;
	}

	/** The mail addresses of the approvers of the approvals (those that have one, each once). */
	public List<String> getMails(List<Row> approvals) throws Exception
	{
		List<String> mails = new ArrayList<>();
		for (Row approval : approvals) {
			// Looked up once per approval, so an approver with several approvals costs several
			// lookups but adds one address.
			String mail = ServiceDeskUtil.getInstance().getUserEMailID(approval.getLong("APPROVERID"));
			if (mail != null && !mails.contains(mail)) {
				mails.add(mail);
			}
		}
		return mails;
	}

	/** The approval of the user at the level that waits for the user, or null. */
	public Row getPendingApproval(Long levelId, Long userId) throws Exception
	{
		// Only pending approvals are scanned, so an approver whose approval is already decided or
		// still to be sent gets null.
		for (Row approval : getApprovals(levelId, MultiLevelApprovalUtil.pending)) {
			if (userId.equals(approval.get("APPROVERID"))) {
				return approval;
			}
		}
		return null;
	}

	/** The first level of the record (lowest first) with an approval of the user, or null. */
	public Long getLevelOfApprover(Long id, Long userId) throws Exception
	{
		for (Long levelId : getLevels(id)) {
			Long[] approvers = MultiLevelApprovalUtil.getInstance().getExistingApproversInLevel(levelId);
			// Matches approvers existing at the level whatever their approval status, so a level
			// that is already approved can be returned.
			if (approvers != null && java.util.Arrays.asList(approvers).contains(userId)) {
				return levelId;
			}
		}
		return null;
	}

	/**
	 * Sends the level out: its approvals to be sent wait for their approvers, and so does the
	 * level. With notify, the approval notification goes to the given addresses (else the
	 * approvers') with the given subject and description (else the record's pending approval
	 * template), its approval level variables replaced.
	 */
	public void sendForApproval(Long id, Long levelId, String mailIds, String subject, String description, boolean notify) throws Exception
	{
		MultiLevelApprovalUtil mla = MultiLevelApprovalUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		DataObject level = getLevel(levelId);
		Row levelRow = level.getFirstRow("ApprovalLevel");
		// Each approval still to be sent turns pending with the send time and gets a history row
		// for the current user. Approvals that are already pending, approved or denied are left as
		// they are.
		for (Row approval : getApprovals(levelId, MultiLevelApprovalUtil.to_be_sent)) {
			approval.set("STATUSID", MultiLevelApprovalUtil.pending);
			approval.set("SENT_ON", System.currentTimeMillis());
			level.updateRow(approval);
			level.addRow(mla.getApprovalHistoryRow(levelId, approval.getLong("APPROVALID"), userId, MultiLevelApprovalUtil.pending, null));
		}
		// The level itself turns pending even when no approval was waiting to be sent.
		levelRow.set("STATUS_ID", MultiLevelApprovalUtil.pending);
		level.updateRow(levelRow);
		// One update saves the approvals, the history rows and the level before any notification
		// is built, so a failing notification does not undo the send.
		DataAccessUtil.getInstance().update(level);
		if (!notify) {
			return;
		}
		// Given addresses are split on commas with the spaces around them trimmed; for example "a,
		// b" gives two. Otherwise every pending approver's address is used, including approvers
		// sent to earlier.
		List<String> to = mailIds != null && !mailIds.isBlank() ? List.of(mailIds.split("\\s*,\\s*")) : getMails(getApprovals(levelId, MultiLevelApprovalUtil.pending));
		Map<String, String> details = "PO".equals(templatePrefix) ? POUtil.getInstance().getPurchaseOrderDetails(id) : new PurchaseRepository().getPRFullDetails(id);
		String[] template = NotificationFactory.getInstance().getNotificationContent(templatePrefix + "PendingApprovalNotification", details);
		// A blank subject or description falls back to the template, and to empty text when there
		// is no template.
		JSONObject content = new JSONObject().put("title", subject != null && !subject.isBlank() ? subject : template == null ? "" : template[0])
			.put("description", description != null && !description.isBlank() ? description : template == null ? "" : template[1]);
		mla.replaceApprovalVariables(content, SDPAPIUtil.getEntityBeanObject("approval_level", levelId));
		// With no address nothing is sent, but the level stays sent.
		if (!to.isEmpty()) {
			content.put("to", new JSONArray(to));
			mla.sendApprovalNotification(new JSONObject().put("notification", content), module, id, module, id, MDHThreadLocal.getHelpdesk(), "approval");
		}
	}

	/**
	 * The user approves (or denies) the approval (the user's own waiting one at the level in
	 * process when none is given), with the comment. Returns the record's status after: Rejected
	 * on a denial, Approved once every level is approved, else Pending Approval (the next level
	 * then goes out, its approvers told when mail is configured). Fails when the user has no such
	 * approval waiting.
	 */
	public String act(Long id, Long levelId, Long approvalId, Long userId, String comments, boolean approve) throws Exception
	{
		MultiLevelApprovalUtil mla = MultiLevelApprovalUtil.getInstance();
		// With no level given, the level in process is used.
		levelId = levelId != null ? levelId : getInProcessLevel(id);
		Row mine = levelId == null ? null : getPendingApproval(levelId, userId);
		// A given approvalId must be the user's own pending approval at that level. A mismatch, or
		// no pending approval at all, throws the localized message before anything changes.
		if (mine == null || (approvalId != null && !approvalId.equals(mine.get("APPROVALID")))) {
			throw new Exception(com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(null).getString("sdp.purchase.approve.errmsg"));
		}
		Long statusId = approve ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied;
		DataObject level = getLevel(levelId);
		Row levelRow = level.getFirstRow("ApprovalLevel");
		JSONArray approvals = new JSONArray();
		// Statuses go into the array as they were read, before the acting approval changes. The
		// acting approval's id and new status are passed separately to getApprovedPercent.
		for (Iterator<?> rows = level.getRows("ApprovalDetails"); rows.hasNext();) {
			Row approval = (Row) rows.next();
			// deleted is true only when ISDELETED holds Boolean.TRUE; null counts as not deleted.
			approvals.put(new JSONObject().put("id", approval.get("APPROVALID")).put("deleted", Boolean.TRUE.equals(approval.get("ISDELETED")))
				.put("status", new JSONObject().put("id", approval.get("STATUSID"))));
			if (approval.get("APPROVALID").equals(mine.get("APPROVALID"))) {
				approval.set("STATUSID", statusId);
				approval.set("COMMENTS", comments);
				approval.set("ACTION_BY", userId);
				approval.set("ACTION_TAKEN_ON", System.currentTimeMillis());
				level.updateRow(approval);
			}
		}
		level.addRow(mla.getApprovalHistoryRow(levelId, mine.getLong("APPROVALID"), userId, statusId, comments));
		// A denial always closes the level. An approval closes it under rule anyone, or when the
		// approved share reaches 100, for example the second of two approvals being approved.
		boolean levelDone = !approve || "anyone".equals(levelRow.get("RULE")) || mla.getApprovedPercent(approvals, statusId, mine.getLong("APPROVALID")) >= 100;
		if (levelDone) {
			levelRow.set("STATUS_ID", statusId);
			level.updateRow(levelRow);
		}
		// Everything is saved before the next level is looked up, so that lookup reads this level
		// with its new status.
		DataAccessUtil.getInstance().update(level);
		if (!approve) {
			return "Rejected";
		}
		// While the level stays open it is still the one in process, so nothing new is sent.
		Long next = levelDone ? getInProcessLevel(id) : levelId;
		if (next == null) {
			// No current level after a closed one means every level is approved.
			return "Approved";
		}
		if (levelDone) {
			sendForApproval(id, next, null, null, null, ServiceDeskUtil.getInstance().isOutgoingMailConfigured());
		}
		return "Pending Approval";
	}
}
