/*
 * Hands out one shared AccountUtil and one shared MSPDeskUtil, neither holding state. Here a site
 * acts as its own account, so account ids and site ids are the same numbers. The account-to-site
 * and site-to-account lookups return their argument, and account names and users are read through
 * the site. Site names come from ServiceDeskUtil out of SDOrganization, and users from AaaLogin
 * joined to SDUser.
 */
package com.adventnet.servicedesk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

/**
 * The helpers of the managed-service-provider edition, where sites belong to accounts.
 */
public final class MSPFactory
{
	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();
	private static final MSPDeskUtil MSP_DESK_UTIL = new MSPDeskUtil();

	private MSPFactory()
	{
	}

	public static AccountUtil getAccountUtil()
	{
		return ACCOUNT_UTIL;
	}

	public static MSPDeskUtil getMSPDeskUtil()
	{
		return MSP_DESK_UTIL;
	}

	/** The accounts' users. */
	public static class MSPDeskUtil
	{
		/** Whether an import moves existing users to the site it gives: GlobalConfig (OverrideUserSite, MSP) set to true. */
		public boolean overrideUserSite() throws Exception
		{
			// An unset value is null and so reads as false.
			return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("OverrideUserSite", "MSP"));
		}

		/** Login name to user id of the users of the account (of its site, as sites here are their own accounts). */
		public Map<String, Long> getLoginNamesVsUserIdsForAccount(Long accountId) throws Exception
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			// The join maps AaaLogin.USER_ID to SDUser.USERID, so the SITEID condition on SDUser
			// picks the logins of the account's site. Only AaaLogin columns are fetched.
			query.addJoin(new Join("AaaLogin", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			query.setCriteria(new Criteria(Column.getColumn("SDUser", "SITEID"), accountId, 0));
			Map<String, Long> users = new LinkedHashMap<>();
			for (java.util.Iterator<?> rows = DataAccessUtil.getInstance().get(query).getRows("AaaLogin"); rows.hasNext();) {
				Row row = (Row) rows.next();
				// A login name met twice keeps its last user id; the LinkedHashMap keeps the order
				// the rows were read.
				users.put((String) row.get("NAME"), (Long) row.get("USER_ID"));
			}
			return users;
		}
	}

	/** The sites of the accounts. */
	public static class AccountUtil
	{
		/** Site id to site name (SDOrganization) for the ids that name a site, in the ids' order, or by name when sortByName is set. */
		public Map getSiteNames(Long[] siteIds, boolean sortByName) throws Exception
		{
			Map<Long, String> names = new LinkedHashMap<>();
			for (Long id : siteIds) {
				// Each id costs one query. Null ids and ids that name no site are skipped: {5,
				// null, 9} with no site 9 gives {5}.
				String name = id == null ? null : ServiceDeskUtil.getInstance().getSiteName(id);
				if (name != null) {
					names.put(id, name);
				}
			}
			if (!sortByName) {
				return names;
			}
			Map<Long, String> sorted = new LinkedHashMap<>();
			// Sorting uses String's natural order, which is case-sensitive, so "Zeta" comes before
			// "alpha"; the new LinkedHashMap keeps that order.
			names.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> sorted.put(e.getKey(), e.getValue()));
			return sorted;
		}

		/** The default site of an account: sites here are their own accounts, so the account itself. */
		public Long getDefaultSiteForAccount(Long accountId)
		{
			return accountId;
		}

		/** The account a site belongs to: sites here carry no account, so the site itself. */
		public Long getAccountForSite(Long siteId)
		{
			return siteId;
		}

		/** The account's name (its SDOrganization's), or null. */
		public String getAccountName(Long accountId) throws Exception
		{
			return accountId == null ? null : ServiceDeskUtil.getInstance().getSiteName(accountId);
		}

		/** Site name to site id for the accounts' sites; sites here carry no account, so by their own name. */
		public Map getSiteIDWithAccountSiteName() throws Exception
		{
			Map<String, Long> ids = new LinkedHashMap<>();
			// Covers all sites, deleted ones included. Inverting the map means two sites with the
			// same name keep only the id read last.
			ServiceDeskUtil.getInstance().getAllSite(false).forEach((id, name) -> ids.put(name, id));
			return ids;
		}
	}
}
