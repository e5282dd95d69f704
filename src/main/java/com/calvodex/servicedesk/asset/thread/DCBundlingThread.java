/*
 * Collects every user who holds at least one authorized role and drops those already synced. It
 * then pushes each remaining user to the endpoint-management server through DCBundlingUtil, one
 * blocking call after another.
 */
package com.calvodex.servicedesk.asset.thread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

/**
 * Bulk work with the endpoint-management server's users, run on the caller's thread.
 */
public final class DCBundlingThread
{
	private static final Logger LOGGER = Logger.getLogger(DCBundlingThread.class.getName());

	private DCBundlingThread()
	{
	}

	/** Sends every technician (a user holding a role) not among the synced ones to the server. */
	public static void syncITTechniciansToDC(HashSet<Long> syncedUsers) throws Exception
	{
		// AaaLogin is inner-joined through AaaAccount to SDAuthorizedRole, so users without any
		// role row never appear.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		// A set absorbs the duplicate USER_IDs that a user with several roles produces; e.g. rows
		// for users 5, 7, 7, 9 give {5, 7, 9}.
		HashSet<Long> technicians = new HashSet<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("AaaLogin"); rows.hasNext();) {
			technicians.add(rows.next().getLong("USER_ID"));
		}
		// With syncedUsers {7}, the set above becomes {5, 9}; syncedUsers must not be null, since
		// removeAll rejects a null collection.
		technicians.removeAll(syncedUsers);
		for (Long userId : technicians) {
			// A FAILED state is only logged, while an exception for one user ends the loop and
			// leaves the later users unsent.
			DCBundlingUtil.UserCallState state = DCBundlingUtil.getInstance().syncTechToDC(userId);
			LOGGER.log(Level.INFO, "Technician {0} synced to UEM: {1}", new Object[] {userId, state});
		}
	}
}
