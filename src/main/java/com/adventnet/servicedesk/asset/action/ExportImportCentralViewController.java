/*
 * Builds the list query of central data entries received for import and supplies the view's title.
 * Each row holds the entry id, file data, received and imported times, import status, comments and
 * the name of the organization joined on the entry's site id. Rows are sorted on received time,
 * and the query is passed through RelationalAPI before being returned. The title is the product
 * name from SDDataManager.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class ExportImportCentralViewController extends SDTableRetrieverAction{
		private static Logger logger = Logger.getLogger(ExportImportCentralViewController.class.getName());
	 	@Override
	 	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception
	    {
		   
		   SelectQueryImpl sqImpl=null;
		   sqImpl = new SelectQueryImpl(Table.getTable("CentralDataInfo"));
		   
		   String[] siteId = {"SITEID"};
    	   String[] orgId = {"ORG_ID"};
    	   // The entry's SITEID is matched to SDOrganization's ORG_ID, which yields the "Site
    	   // Name" column.
    	   Join siteJoin = new Join("CentralDataInfo", "SDOrganization",siteId, orgId, 1);
		   
           sqImpl.addJoin(siteJoin);
    	   
    	   sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "CENTRALDATAID"));
		   // The aliases with spaces, such as "File Name", label the result columns.
		   sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "DATA", "File Name"));
	       sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "RECEIVEDTIME", "Received Time"));
	       sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "IMPORTEDTIME", "Imported Time"));
	       sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "IMPORTSTATUS", "Status"));
	       sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "COMMENTS", "Comments"));
	       sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site Name"));
	       
	       // Sorted on received time with the flag false, where the contract list uses true; no
	       // row range is set here.
	       sqImpl.addSortColumn(new SortColumn(Column.getColumn("CentralDataInfo", "RECEIVEDTIME"), false));
	       SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
           RelationalAPI.getInstance().getSelectSQL(qry);
           return qry;
	    }
	 	/**
	 	 * The title does not depend on the view context; it is always the product name.
	 	 */
	 	public String getTitle(ViewContext vc)
	    {
	    	
    	  return SDDataManager.getInstance().getProductName();
	     }
}
