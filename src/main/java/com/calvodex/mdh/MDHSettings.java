package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The helpdesks (portals) of this installation, from HelpDeskDetails.
 */
public final class MDHSettings
{
	private static final MDHSettings INSTANCE = new MDHSettings();

	private MDHSettings()
	{
	}

	public static MDHSettings getInstance()
	{
		return INSTANCE;
	}

	public Long getDefaultHelpdeskId() throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ISDEFAULT"), Boolean.TRUE, 0));
		return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("HelpDeskDetails", "ID");
	}

	/** Whether more than one helpdesk (portal) is set up. */
	public boolean isMDHSetup() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
		return DataAccessUtil.getInstance().get(query).size("HelpDeskDetails") > 1;
	}

	/** Whether the thread's current helpdesk is an IT helpdesk (HelpDeskDetails.ISITHELPDESK). */
	public boolean isITHelpdesk() throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), 0));
		return !dataObject.isEmpty() && Boolean.TRUE.equals(dataObject.getFirstValue("HelpDeskDetails", "ISITHELPDESK"));
	}
}
