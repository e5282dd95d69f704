/*
 * Shared asset helpers reached through a single stateless instance or through static methods. They
 * count calendar days between dates, build the base query of a dynamic group from a fixed join
 * list, look up product types and workstations, and merge an asset received from a purchase order
 * into its scanned counterpart. Every database read and write goes through DataAccessUtil.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Asset helpers: the server's role in a distributed setup and the page message for an error code.
 */
public class AssetUtil
{
	/**
	 * Holds no state, so the one shared instance can be used from any thread.
	 */
	private static final AssetUtil INSTANCE = new AssetUtil();

	/** [base table, referenced table, base column, referenced column]: the tables a dynamic-group rule can name. */
	private static final String[][] DYNAMIC_GROUP_JOINS = {
		{"Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID"},
		{"ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID"},
		{"Resources", "VendorDefinition", "VENDORID", "VENDORID"},
		{"Resources", "ResourceState", "RESOURCESTATEID", "RESOURCESTATEID"},
		{"Resources", "SiteDefinition", "SITEID", "SITEID"},
		{"SiteDefinition", "RegionDefinition", "REGIONID", "REGIONID"},
		{"Resources", "ResourceOwner", "RESOURCEID", "RESOURCEID"},
		{"ResourceOwner", "AaaUser", "USERID", "USER_ID"},
		{"ResourceOwner", "DepartmentDefinition", "DEPTID", "DEPTID"},
		{"Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID"},
		{"SystemInfo", "DomainInfo", "DOMAINID", "DOMAINID"},
		{"SystemInfo", "MemoryInfo", "WORKSTATIONID", "WORKSTATIONID"},
		{"SystemInfo", "OsInfo", "WORKSTATIONID", "WORKSTATIONID"},
		{"SystemInfo", "ProcessorInfo", "WORKSTATIONID", "WORKSTATIONID"},
		{"SystemInfo", "MonitorInfo", "WORKSTATIONID", "WORKSTATIONID"},
		{"SystemInfo", "MouseInfo", "WORKSTATIONID", "WORKSTATIONID"},
		{"SystemInfo", "KeyboardInfo", "WORKSTATIONID", "WORKSTATIONID"},
		{"SystemInfo", "NetworkInfo", "WORKSTATIONID", "WORKSTATIONID"}};

	public static AssetUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The calendar days from one date to the other (positive when "to" is later), each date's day
	 * taken in its time zone (the server's when null): from today 23:00 to tomorrow 01:00 is 1.
	 */
	public int printDiff(java.util.Date from, java.util.Date to, java.util.TimeZone fromZone, java.util.TimeZone toZone)
	{
		// A null zone falls back to the server's default zone, so both dates can be read in
		// different zones or in the same one.
		java.time.LocalDate fromDay = from.toInstant().atZone((fromZone == null ? java.util.TimeZone.getDefault() : fromZone).toZoneId()).toLocalDate();
		java.time.LocalDate toDay = to.toInstant().atZone((toZone == null ? java.util.TimeZone.getDefault() : toZone).toZoneId()).toLocalDate();
		// Counts whole days from fromDay to toDay and is negative when "to" is earlier: 3 March to
		// 1 March gives -2.
		return (int) java.time.temporal.ChronoUnit.DAYS.between(fromDay, toDay);
	}

	/** The base query of a dynamic group: the assets (id and name), left-joined with every table a rule can name. */
	public SelectQueryImpl createDynamicGroupSQL()
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Resources"));
		for (String[] join : DYNAMIC_GROUP_JOINS) {
			// Left joins keep assets that have no matching row, such as an asset with no
			// SystemInfo, so rules on other tables can still match it.
			query.addJoin(new Join(join[0], join[1], new String[] {join[2]}, new String[] {join[3]}, Join.LEFT_JOIN));
		}
		// One-to-many joins such as ResourceOwner or NetworkInfo can repeat an asset, which is why
		// the id is marked distinct.
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID").distinct());
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		return query;
	}

	/** The values that are not null, each followed by a comma ("3,5,"). */
	public String makeString(Vector values)
	{
		StringBuilder text = new StringBuilder();
		// A raw Vector is walked as plain objects and each one is written with its string form; an
		// empty or all-null Vector gives "".
		for (Object value : values) {
			if (value != null) {
				text.append(value).append(',');
			}
		}
		return text.toString();
	}

	/** Whether this server is a remote one of a distributed setup (ServiceDeskUtil.isRemoteServer). */
	public static boolean getIsRemote() throws Exception
	{
		return ServiceDeskUtil.getInstance().isRemoteServer();
	}

	/** Adds the failure message kept under the error code, or the one under "Default_Message". */
	public static void handleException(String errorCode, HttpServletRequest request, Hashtable messages)
	{
		// The null check comes first because Hashtable.containsKey throws on a null key; with no
		// entry under "Default_Message" the message passed on is null.
		Object message = errorCode != null && messages.containsKey(errorCode) ? messages.get(errorCode) : messages.get("Default_Message");
		ServiceDeskUtil.addFailureMessage(request, (String) message, true);
	}

	/** The product types: id to name. */
	public HashMap<Long, String> getAllComponentType() throws Exception
	{
		// A LinkedHashMap keeps the rows in the order they were read; a repeated id keeps the last
		// name.
		HashMap<Long, String> types = new LinkedHashMap<>();
		Iterator<?> rows = DataAccessUtil.getInstance().get("ComponentType", null).getRows("ComponentType");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			types.put((Long) row.get("COMPONENTTYPEID"), (String) row.get("COMPONENTTYPENAME"));
		}
		return types;
	}

	/** The scanned workstation (an asset with system details) of that name, or null. */
	public Long getWorkstationId(String name) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Resources"));
		// The inner join limits the match to assets that have a SystemInfo row, so an asset with
		// the same name but no system details is not found.
		query.addJoin(new Join("Resources", "SystemInfo", new String[] {"RESOURCEID"}, new String[] {"WORKSTATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, 0));
		// When several workstations share the name, only the first id is returned.
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("Resources", "RESOURCEID");
	}

	/** The name of the workstation (its Resources row), or null. */
	public String getWorkstationName(Long workstationId) throws Exception
	{
		// Returns null when no asset has that id.
		return (String) DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationId, 0)).getFirstValue("Resources", "RESOURCENAME");
	}

	/**
	 * Merges an asset made on receiving a purchase order into the scanned asset of that type: the
	 * scanned one takes its purchase lot, vendor and acquisition date, and the received one is
	 * deleted. Fails (message key ae.po.reconcile.failed) when either is missing or the received
	 * one is not of the type.
	 */
	public void reconcile(Long scannedId, long receivedId, String productType) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		query.addSelectColumn(Column.getColumn("ComponentType", "*"));
		// Both assets are fetched in one query, along with their product definition and type rows,
		// so the checks and the update below work on a single DataObject.
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), new Long[] {scannedId, receivedId}, 8));
		DataObject assets = DataAccessUtil.getInstance().get(query);
		Row scanned = assets.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), scannedId, 0));
		Row received = assets.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), receivedId, 0));
		// The type is reached only through the received asset's ComponentDefinition row; a missing
		// definition leaves it null and fails the check below.
		Row type = received == null ? null : assets.getRow("ComponentType", assets.getRow("ComponentDefinition", received));
		// Also fails when both ids are the same, so an asset is never merged into itself and then
		// deleted.
		if (scanned == null || received == null || scannedId.longValue() == receivedId || type == null || !productType.equals(type.get("INTERNALNAME"))) {
			throw new Exception("ae.po.reconcile.failed");
		}
		// Only these three columns move across: with scanned 101 and received 205, asset 101 takes
		// 205's purchase lot, vendor and acquisition date.
		for (String column : new String[] {"PURCHASELOTID", "VENDORID", "ACQUISITIONDATE"}) {
			scanned.set(column, received.get(column));
		}
		assets.updateRow(scanned);
		assets.deleteRow(received);
		// A single update writes both the changed scanned row and the deletion of the received
		// one.
		DataAccessUtil.getInstance().update(assets);
	}
}
