package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import com.adventnet.db.api.RelationalAPI;

/**
 * Stand-in for the framework's persistence layer (transactions), written from how this code base
 * calls it: begin() binds one database connection, with auto-commit off, to the calling thread;
 * every query and write on that thread uses it until commit() or rollback() ends the transaction
 * and closes it. Transactions do not nest. The timeout is not enforced.
 */
public final class ThreadUserTransaction implements UserTransaction
{
	private static final Logger LOGGER = Logger.getLogger(ThreadUserTransaction.class.getName());
	private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> ROLLBACK_ONLY = new ThreadLocal<>();

	/** The connection of the thread's transaction, or null when none is active. */
	public static Connection getConnection()
	{
		return CONNECTION.get();
	}

	@Override
	public void begin() throws NotSupportedException, SystemException
	{
		if (CONNECTION.get() != null) {
			throw new NotSupportedException("A transaction is already active on this thread");
		}
		try {
			Connection connection = RelationalAPI.getInstance().getConnection();
			connection.setAutoCommit(false);
			CONNECTION.set(connection);
			ROLLBACK_ONLY.set(Boolean.FALSE);
		} catch (SQLException e) {
			throw systemException("Cannot begin the transaction", e);
		}
	}

	@Override
	public void commit() throws RollbackException, SystemException
	{
		Connection connection = active();
		try {
			if (Boolean.TRUE.equals(ROLLBACK_ONLY.get())) {
				connection.rollback();
				throw new RollbackException("The transaction was marked for rollback");
			}
			connection.commit();
		} catch (SQLException e) {
			try {
				connection.rollback();
			} catch (SQLException rollbackFailure) {
				e.addSuppressed(rollbackFailure);
			}
			RollbackException rollback = new RollbackException("Commit failed: " + e.getMessage());
			rollback.initCause(e);
			throw rollback;
		} finally {
			end(connection);
		}
	}

	@Override
	public void rollback() throws SystemException
	{
		Connection connection = active();
		try {
			connection.rollback();
		} catch (SQLException e) {
			throw systemException("Rollback failed", e);
		} finally {
			end(connection);
		}
	}

	@Override
	public void setRollbackOnly()
	{
		active();
		ROLLBACK_ONLY.set(Boolean.TRUE);
	}

	@Override
	public int getStatus()
	{
		if (CONNECTION.get() == null) {
			return Status.STATUS_NO_TRANSACTION;
		}
		return Boolean.TRUE.equals(ROLLBACK_ONLY.get()) ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
	}

	/**
	 * The argument is ignored here, negative values included. JTA's UserTransaction throws
	 * SystemException for a negative value and restores the default timeout for zero; this stub
	 * does neither.
	 */
	@Override
	public void setTransactionTimeout(int seconds)
	{
	}

	private static Connection active()
	{
		Connection connection = CONNECTION.get();
		if (connection == null) {
			throw new IllegalStateException("No transaction is active on this thread");
		}
		return connection;
	}

	private static void end(Connection connection)
	{
		CONNECTION.remove();
		ROLLBACK_ONLY.remove();
		try {
			connection.setAutoCommit(true);
			connection.close();
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "Closing the transaction's connection failed", e);
		}
	}

	private static SystemException systemException(String message, SQLException cause)
	{
		SystemException exception = new SystemException(message + ": " + cause.getMessage());
		exception.initCause(cause);
		return exception;
	}
}
