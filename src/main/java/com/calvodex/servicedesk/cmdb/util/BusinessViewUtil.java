/*
 * Finds the business views that contain given CIs, then recounts how many existing CIs each view
 * holds and stores that count in the view's CICOUNT column. The first method returns a list, while
 * the second takes an array of view ids.
 */
package com.calvodex.servicedesk.cmdb.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Business views: sets of CIs (BusinessViewMembers) with the count of their CIs that exist.
 */
public final class BusinessViewUtil
{
	private static final BusinessViewUtil INSTANCE = new BusinessViewUtil();

	private BusinessViewUtil()
	{
	}

	public static BusinessViewUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Returns each VIEWID once, in the order its first member row comes back; e.g. members
	 * (v1,c1), (v1,c2) and (v2,c2) for [c1,c2] give [v1,v2].
	 */
	public List<Long> getViewsContainingCIs(Long[] ciids) throws Exception
	{
		List<Long> views = new ArrayList<>();
		DataObject dobj = DataAccessUtil.getInstance().get("BusinessViewMembers", new Criteria(Column.getColumn("BusinessViewMembers", "CIID"), ciids, 8));
		for (Iterator<?> rows = dobj.getRows("BusinessViewMembers"); rows.hasNext();) {
			Long view = ((Row) rows.next()).getLong("VIEWID");
			if (!views.contains(view)) {
				views.add(view);
			}
		}
		return views;
	}

	/** Sets each view's CICOUNT to the number of its CIs that still exist. */
	public void updateBusinessViewStats(Long[] viewIds) throws Exception
	{
		if (viewIds.length == 0) {
			return;
		}
		DataObject views = DataAccessUtil.getInstance().get("BusinessView", new Criteria(Column.getColumn("BusinessView", "VIEWID"), viewIds, 8));
		for (Iterator<?> rows = views.getRows("BusinessView"); rows.hasNext();) {
			Row view = (Row) rows.next();
			SelectQuery query = new SelectQueryImpl(Table.getTable("BusinessViewMembers"));
			// The inner join to CI drops members whose CI row is gone; e.g. five members with two
			// CIs deleted give CICOUNT 3.
			query.addJoin(new Join("BusinessViewMembers", "CI", new String[] {"CIID"}, new String[] {"CIID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("BusinessViewMembers", "*"));
			query.setCriteria(new Criteria(Column.getColumn("BusinessViewMembers", "VIEWID"), view.get("VIEWID"), 0));
			view.set("CICOUNT", DataAccessUtil.getInstance().get(query).size("BusinessViewMembers"));
			views.updateRow(view);
		}
		// All changed views are written in one update after the loop, so a failure in any count
		// query leaves every view unchanged.
		DataAccessUtil.getInstance().update(views);
	}
}
