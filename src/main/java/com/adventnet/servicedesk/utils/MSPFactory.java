package com.adventnet.servicedesk.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The helpers of the managed-service-provider edition, where sites belong to accounts.
 */
public final class MSPFactory
{
	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

	private MSPFactory()
	{
	}

	public static AccountUtil getAccountUtil()
	{
		return ACCOUNT_UTIL;
	}

	/** The sites of the accounts. */
	public static class AccountUtil
	{
		/** Site id to site name (SDOrganization) for the ids that name a site, in the ids' order, or by name when sortByName is set. */
		public Map getSiteNames(Long[] siteIds, boolean sortByName) throws Exception
		{
			Map<Long, String> names = new LinkedHashMap<>();
			for (Long id : siteIds) {
				Vector name = id == null ? new Vector() : DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", new Vector(List.of(id)));
				if (!name.isEmpty()) {
					names.put(id, (String) name.get(0));
				}
			}
			if (!sortByName) {
				return names;
			}
			Map<Long, String> sorted = new LinkedHashMap<>();
			names.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> sorted.put(e.getKey(), e.getValue()));
			return sorted;
		}

		/** Site name to site id for the accounts' sites; sites here carry no account, so by their own name. */
		public Map getSiteIDWithAccountSiteName() throws Exception
		{
			Map<String, Long> ids = new LinkedHashMap<>();
			ServiceDeskUtil.getInstance().getAllSite(false).forEach((id, name) -> ids.put(name, id));
			return ids;
		}
	}
}
