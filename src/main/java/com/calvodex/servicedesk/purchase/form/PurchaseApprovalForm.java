/*
 * Holds the values that a purchase approval or status request carries, as a plain ActionForm bean
 * with getters and setters and no checks. PurchaseFactory reads the request id, approval level,
 * approval id and description from it. Every field starts as null. A null level or approval id
 * makes the approval code use the level in process and the user's own waiting approval there.
 */
package com.calvodex.servicedesk.purchase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The approval and status dialog of a purchase order or purchase request: what to do (module) to
 * which PO or PR, the status to change to, the approval level and approval acted on, the e-mail
 * operation and the comment.
 */
public class PurchaseApprovalForm extends ActionForm
{
	private String module;
	private Long purchaseOrderId;
	private Long purchaseRequestId;
	private String changeStatusName;
	/**
	 * An approval level id, passed on as levelId, not a level number.
	 */
	private Long approvalLevel;
	/**
	 * When set, it must be the acting user's pending approval, or act throws.
	 */
	private Long approvalId;
	private String operation;
	/**
	 * Becomes the approver's comment when acting and is stored in the approval's COMMENTS.
	 */
	private String description;

	public String getModule()
	{
		return module;
	}

	public void setModule(String module)
	{
		this.module = module;
	}

	public Long getPurchaseOrderId()
	{
		return purchaseOrderId;
	}

	public void setPurchaseOrderId(Long purchaseOrderId)
	{
		this.purchaseOrderId = purchaseOrderId;
	}

	public Long getPurchaseRequestId()
	{
		return purchaseRequestId;
	}

	public void setPurchaseRequestId(Long purchaseRequestId)
	{
		this.purchaseRequestId = purchaseRequestId;
	}

	public String getChangeStatusName()
	{
		return changeStatusName;
	}

	public void setChangeStatusName(String changeStatusName)
	{
		this.changeStatusName = changeStatusName;
	}

	public Long getApprovalLevel()
	{
		return approvalLevel;
	}

	public void setApprovalLevel(Long approvalLevel)
	{
		this.approvalLevel = approvalLevel;
	}

	public Long getApprovalId()
	{
		return approvalId;
	}

	public void setApprovalId(Long approvalId)
	{
		this.approvalId = approvalId;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
