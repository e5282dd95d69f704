/*
 * Builds, without running them, the select queries behind two admin lists: sites with their
 * organisation and settings rows, and departments with their user links. One shared instance hands
 * them out, and each call returns a new query that selects every column of the joined tables and
 * carries the caller's criteria, ready for the caller to run.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Queries of the admin pages, built ready for their criteria.
 */
public final class AdminSelectQueryUtil
{
	private static final AdminSelectQueryUtil INSTANCE = new AdminSelectQueryUtil();

	private AdminSelectQueryUtil()
	{
	}

	public static AdminSelectQueryUtil getInstance()
	{
		return INSTANCE;
	}

	/** The sites (SiteDefinition, SDOrganization) with their settings rows (SiteConfigSettings), matching the criteria. */
	public SelectQuery getSiteList(Criteria criteria)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		// This is an inner join from SITEID to ORG_ID, so a site with no SDOrganization row of the
		// same id is left out of the list.
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		// This is a left join, so a site with no SiteConfigSettings row still appears, with its
		// settings columns empty.
		query.addJoin(new Join("SiteDefinition", "SiteConfigSettings", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
		query.setCriteria(criteria);
		return query;
	}

	/** The departments (DepartmentDefinition) with their users (UserDepartment), matching the criteria. */
	public SelectQuery getUserSiteAssociation(Criteria criteria)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		// This is a left join, so a department with no users still gives one row with empty
		// UserDepartment columns, and a department with three users gives three rows.
		query.addJoin(new Join("DepartmentDefinition", "UserDepartment", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		query.setCriteria(criteria);
		return query;
	}
}
