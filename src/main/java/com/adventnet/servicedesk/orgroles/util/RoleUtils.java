/*
 * Two queries on technician roles through the shared data access layer. One removes every
 * user-to-site mapping of a site. The other lists the role names reached from a user id through
 * the login, account and authorized-role tables. The singleton keeps no state.
 */
package com.adventnet.servicedesk.orgroles.util;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The technicians' roles.
 */
public final class RoleUtils
{
	private static final RoleUtils INSTANCE = new RoleUtils();

	private RoleUtils()
	{
	}

	public static RoleUtils getInstance()
	{
		return INSTANCE;
	}

	/** Removes the technicians' roles at the site: their mappings to it (UserSiteMapping). */
	public void deleteSiteRoles(Long siteId) throws Exception
	{
		// Deletes every mapping row of the site in one call, whichever user it belongs to.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, 0));
	}

	/** The names of the roles the user's account holds. */
	public ArrayList<String> getImpliedRolesForUserId(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
		// Inner joins throughout, so a user with no login, account or authorized role gets an
		// empty list.
		query.addJoin(new Join("AaaRole", "SDAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
		ArrayList<String> roles = new ArrayList<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("AaaRole"); rows.hasNext();) {
			roles.add(rows.next().getString("NAME"));
		}
		return roles;
	}
}
