/*
 * Builds the list query of assets tied to one maintenance contract. The contract id comes from the
 * request attribute "cID" or, failing that, from the view's "CID" state parameter, and is written
 * back to view state. The query starts at ContractDetails and chains joins out to the resource,
 * its component definition and type, owner, user, department, site, organization, system info and
 * purchase lot, item and order. It selects asset and purchase-order columns, pages to 25 rows
 * unless a print preview asks for all, and returns the query as reshaped by RelationalAPI.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * List-view controller whose only override builds the query behind the contract's asset list.
 */
public class ContractsListViewController extends SDTableRetrieverAction{
		private static Logger logger = Logger.getLogger(ContractsListViewController.class.getName());

	 	@Override
	 	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception
	    {

	      logger.log(Level.INFO, "ContractsListViewController fetchAndCacheSelectQuery method called.");
	      
	      // The request attribute is read before the stored state parameter, and the cast expects
	      // a Long already placed on the request.
	      Long CID=(Long)viewCtx.getRequest().getAttribute("cID");
	      
	      if(CID == null){
	    	  CID = new Long((String)viewCtx.getStateParameter("CID"));
	      }
	      
	      if(CID != null){
        	// Keeping the id as a string in view state lets a later request without the "cID"
        	// attribute rebuild the same contract filter.
        	viewCtx.setStateParameter("CID", CID.toString());
	      }
	      
	      
	      // Join takes column arrays paired by position; most joins use one array for both sides,
	      // while the user join pairs USERID with USER_ID.
	      String[] contractIdColumn = { "CONTRACTID" };
	      String[] resourceID = { "RESOURCEID" };
	      String[] usedID = { "USERID" };
	      String[] user_id = { "USER_ID" };
	      String[] deptID = { "DEPTID" };
	      String[] siteID = { "SITEID" };
	      String[] org_ID = { "ORG_ID" };
	      String[] workstationID = { "WORKSTATIONID" };



        // ContractDetails is the base table, so each result row is one resource entry of the
        // contract.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ContractDetails"));

        // Table + join + JoinType
        Join joinContract  = new Join("ContractDetails", "MaintenanceContract", contractIdColumn, contractIdColumn,
                                      1);
        Join joinResources = new Join("ContractDetails", "Resources", resourceID, resourceID, 1);


        sqImpl.addJoin(joinContract);
        sqImpl.addJoin(joinResources);

        String[] componentIdColumn = { "COMPONENTID" };
        String[] componentTypeIdColumn = { "COMPONENTTYPEID" };
        // Each join's left table is already in the query when it is added, so the chain goes
        // Resources, then ComponentDefinition, then ComponentType.
        Join joinComponent                                  = new Join("Resources", "ComponentDefinition", componentIdColumn, componentIdColumn,
                               1);

        Join joinComponentType    = new Join("ComponentDefinition", "ComponentType", componentTypeIdColumn,
                                     componentTypeIdColumn, 1);

        sqImpl.addJoin(joinComponent);                                          

        sqImpl.addJoin(joinComponentType); 
        
        Join join_owner = new Join("Resources", "ResourceOwner", resourceID, resourceID, 1);
        sqImpl.addJoin(join_owner);
        
        // The owner's USERID is matched to AaaUser's USER_ID.
        Join join_user = new Join("ResourceOwner", "AaaUser", usedID, user_id, 1);
        sqImpl.addJoin(join_user);

        Join join_dept = new Join("ResourceOwner", "DepartmentDefinition", deptID, deptID, 1);
        sqImpl.addJoin(join_dept);

        Join join_siteDef = new Join("Resources","SiteDefinition", siteID,siteID, 1);
        sqImpl.addJoin(join_siteDef);

        // The site's SITEID is matched to the organization's ORG_ID.
        Join join_sdOrg = new Join("SiteDefinition","SDOrganization", siteID,org_ID, 1);
        sqImpl.addJoin(join_sdOrg);

        // The resource's RESOURCEID is matched to SystemInfo's WORKSTATIONID.
        Join join_sysInfo = new Join("Resources","SystemInfo", resourceID,workstationID, 1);
        sqImpl.addJoin(join_sysInfo);
        
        String[] purchaseLotID = { "PURCHASELOTID" };
		        // This purchase chain, Resources to PurchaseLot to PurchaseOrderItem to
		        // PurchaseOrder, supplies the PO and PurchaseOrderID columns selected below.
		        Join joinPurchaseLot = new Join("Resources", "PurchaseLot", purchaseLotID, purchaseLotID, 1);
		        sqImpl.addJoin(joinPurchaseLot);
		        
		        String[] purchaseItemID = { "PURCHASEORDERITEMID" };
		        Join joinPurchaseExt = new Join("PurchaseLot", "PurchaseOrderItem", purchaseItemID, purchaseItemID, 1);
		        sqImpl.addJoin(joinPurchaseExt); 
		        
		        String[] purchaseID = { "PURCHASEORDERID" };
		        Join joinPurchase = new Join("PurchaseOrderItem", "PurchaseOrder", purchaseID, purchaseID, 1);
		        sqImpl.addJoin(joinPurchase); 
		        
		        		
		        // ContractDetails' CONTRACTID is selected under the alias IsInContract, beside the
		        // purchase order's custom id, barcode and order id.
		        Column isInContract = Column.getColumn("ContractDetails", "CONTRACTID", "IsInContract");
		    	Column poCustomID = Column.getColumn("PurchaseOrder", "POCUSTOMID", "PO");
		    	Column barcode = Column.getColumn("Resources", "BARCODE", "Barcode");
		    	Column poID = Column.getColumn("PurchaseOrder", "PURCHASEORDERID", "PurchaseOrderID");

	        // Rows are limited to the contract id resolved above.
	        sqImpl.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), CID, 0));

        // The third argument of each Column is the alias that labels the result column.
        sqImpl.addSelectColumn(Column.getColumn("Resources","RESOURCEID","ASSETID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources","ACQUISITIONDATE","ACDATE"));
        sqImpl.addSelectColumn(Column.getColumn("Resources","RESOURCENAME","AssetName"));

        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME","Cn"));
        
        sqImpl.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPENAME","Ctn"));
        sqImpl.addSelectColumn(Column.getColumn("Resources","ENTITY_ID","AssetEntityID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources","CREATEDTIME","AssetCreatedTime"));
        sqImpl.addSelectColumn(isInContract);
        sqImpl.addSelectColumn(poCustomID);
        sqImpl.addSelectColumn(barcode);
        sqImpl.addSelectColumn(poID);
        
        sqImpl.addSelectColumn(Column.getColumn("ComponentType","INTERNALNAME","InternalName"));

        SortColumn sortColumn = new SortColumn(Column.getColumn("Resources","CREATEDTIME"), true);
        // The default page is the first 25 rows, sorted on resource creation time; range and sort
        // are set together through DataAccessUtil.
        DataAccessUtil.setRangeWithSort(sqImpl, new Range(0, 25), new SortColumn[] {sortColumn});

        /**
         * While pressing print key
         * All records should be printed
         */

        String printPreview = (String)viewCtx.getRequest().getAttribute("PrintPrev");

        // Only the exact string "true" switches to print mode; a null or any other value keeps the
        // 25-row page.
        if("true".equals(printPreview))
        {
        	// all rows range means getting all records
        	// set range (0,-1) and none need to set any sorting
        	DataAccessUtil.setRangeWithSort(sqImpl, new Range(0,-1), new SortColumn[] {});
        }

        // The returned object is RelationalAPI's modified form of the query, cast back to
        // SelectQuery.
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        
		 return qry;
	    }
}
