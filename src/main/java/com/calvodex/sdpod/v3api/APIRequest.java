/*
 * A request object travels from APIServlet.newRequest through APIServlet.process, which pushes it
 * on APIContext and afterwards stores the response and result back on it. Handlers read its public
 * fields and hand values to one another through the transient values map. beginTxn, commitTxn and
 * endTxn let code run its own unit of work: a fresh transaction when none is open, otherwise a
 * savepoint on the thread's connection. commitTxn or endTxn must follow beginTxn on the same
 * object.
 */
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * One API call, from HTTP or internal: what it asks (entity, record, operation, convenience
 * operation, path), its input, its user and source, values handed between the steps (transient
 * values), and, once served, its response (er) and result.
 */
public class APIRequest
{
	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String firstTokenInPath;
	/** The API path the request was made for (null for an internal call given no URL). */
	public String reqPath;
	public InputData inputData;
	public NavigationInfo navigationInfo;
	public AuthInfo authInfo;
	public Long userId;
	/**
	 * Starts as an internal call; APIServlet.toAPIRequest switches it to EXTERNAL_CLIENT for HTTP
	 * calls.
	 */
	public APIRequestPolicy requestPolicy = new APIRequestPolicy();
	public EntityOrRelationshipResponse er;
	public APIResult result;
	/**
	 * Lives only as long as this request object. A later put under the same key replaces the
	 * earlier value, and null values are kept.
	 */
	private final Map<String, Object> transientValues = new HashMap<>();

	/** The name of the entity the request is for. */
	public String getEntityOrRelationshipName()
	{
		// Throws NullPointerException while entity is still unset, as it is on a newly constructed
		// request.
		return entity.getName();
	}

	public Object getTransientValue(String key)
	{
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value)
	{
		transientValues.put(key, value);
	}

	public boolean isInternalCall()
	{
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.INTERNAL;
	}

	public boolean isFromWebClient()
	{
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.WEB_CLIENT;
	}

	public boolean isExternalCall()
	{
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
	}

	public boolean isFromMobileClient()
	{
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
	}

	public boolean isUserInRole(String role) throws Exception
	{
		// Checks the request's own user, which need not be the thread's signed-in user.
		return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
	}

	/** Whether beginTxn began the thread's transaction, or the savepoint it set inside the one already open (a call being served). */
	private boolean beganTxn;
	/**
	 * Set only when beginTxn joined an open transaction, and cleared again by commitTxn or endTxn.
	 */
	private java.sql.Savepoint txnSavepoint;

	/** Begins a transaction, or, inside an open one, a part of it that commitTxn keeps and endTxn undoes. */
	public void beginTxn() throws Exception
	{
		UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
		// For example, when this is called from a handler inside APIServlet.process, a transaction
		// is already open, so the else branch sets a savepoint.
		if (transaction.getStatus() == Status.STATUS_NO_TRANSACTION) {
			transaction.begin();
			beganTxn = true;
		} else {
			txnSavepoint = com.adventnet.persistence.ThreadUserTransaction.getConnection().setSavepoint();
		}
	}

	public void commitTxn() throws Exception
	{
		// The savepoint is checked first, because beganTxn stays false when beginTxn joined an
		// open transaction.
		if (txnSavepoint != null) {
			com.adventnet.persistence.ThreadUserTransaction.getConnection().releaseSavepoint(txnSavepoint);
			txnSavepoint = null;
		} else if (beganTxn) {
			// The flag is cleared before commit, so an endTxn called afterwards, for instance in a
			// finally, does nothing even if commit throws.
			beganTxn = false;
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
	}

	/** Rolls back what beginTxn began when it is still open. */
	public void endTxn() throws Exception
	{
		UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
		if (txnSavepoint != null) {
			com.adventnet.persistence.ThreadUserTransaction.getConnection().rollback(txnSavepoint);
			txnSavepoint = null;
		} else if (beganTxn && transaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
			beganTxn = false;
			transaction.rollback();
		}
	}
}
