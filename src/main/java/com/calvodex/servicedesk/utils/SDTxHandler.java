/*
 * Wraps work in a transaction from the shared UserTransaction, nesting into the thread's active
 * one rather than starting a second.
 */
package com.calvodex.servicedesk.utils;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Runs work in one transaction: the thread's transaction when one is active, else a new one that
 * is committed when the work ends and rolled back when it fails.
 */
public final class SDTxHandler
{
	/** Work to be done in one transaction. */
	public interface Transaction
	{
		void execute() throws Exception;
	}

	private SDTxHandler()
	{
	}

	public static void runInTransaction(Transaction work) throws Exception
	{
		UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
		// Any status other than none joins the caller's transaction: there is no begin, commit or
		// rollback here, so a failure is left to that transaction's owner.
		if (transaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
			work.execute();
			return;
		}
		transaction.begin();
		try {
			work.execute();
		} catch (Exception e) {
			// Rolls back, then rethrows the same exception, so the caller sees the work's own
			// failure.
			transaction.rollback();
			throw e;
		}
		// The commit runs only when the work returned normally.
		transaction.commit();
	}
}
