/*
 * Looks up modules in EntityDefinition, each joined to its EntityCategory row, and builds SDModule
 * values from them. Single lookups go through find, and listings read every definition and then
 * look each one up again by id. getChildModules follows the PARENT_ENTITY_ID links level by level,
 * and initializeSDModule requires the module "cmdb".
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * The installation's modules, from EntityDefinition and its categories (EntityCategory). The API
 * entity "ci" is the module "cmdb"; the CI types are its child modules.
 */
public final class SDModuleUtil
{
	private SDModuleUtil()
	{
	}

	private static SDModule find(Criteria criteria)
	{
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("EntityDefinition"));
			// A left join keeps modules that have no category; their category name is then null.
			query.addJoin(new Join("EntityDefinition", "EntityCategory", new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
			query.addSelectColumn(Column.getColumn("EntityCategory", "*"));
			query.setCriteria(criteria);
			DataObject dobj = DataAccessUtil.getInstance().get(query);
			// With no matching row the result holds no EntityDefinition table, which is read as no
			// such module.
			if (!dobj.containsTable("EntityDefinition")) {
				return null;
			}
			// Only the first row is used, so a criteria matching several modules yields one of
			// them.
			Row module = dobj.getFirstRow("EntityDefinition");
			Row category = dobj.getFirstRow("EntityCategory");
			return new SDModule(module.getString("NAME"), module.getLong("ENTITY_ID"), module.getString("DISPLAY_NAME"),
				category == null ? null : category.getString("NAME"), module.getString("ENTITY_TYPE"));
		} catch (Exception e) {
			// Every failure is rethrown unchecked, so the getModuleDetails overloads declare
			// nothing, and a database error surfaces as IllegalStateException rather than null.
			throw new IllegalStateException(e);
		}
	}

	/** The module of that name ("ci" is "cmdb"), or null. */
	public static SDModule getModuleDetails(String name)
	{
		// Because of this mapping, getEntityID("ci") and getEntityID("cmdb") give the same id.
		return find(new Criteria(Column.getColumn("EntityDefinition", "NAME"), "ci".equals(name) ? "cmdb" : name, 0));
	}

	/** The module of that id, or null. */
	public static SDModule getModuleDetails(Long id)
	{
		return find(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), id, 0));
	}

	/** The name of the module of that id, or null. */
	public static String getEntityName(Long id)
	{
		SDModule module = getModuleDetails(id);
		return module == null ? null : module.getName();
	}

	/** Every module the predicate accepts. */
	public static List<SDModule> getAllModuleListByPredicate(Predicate<SDModule> predicate) throws Exception
	{
		List<SDModule> modules = new ArrayList<>();
		// Rows are read with no criteria, then each id is looked up again so the module carries
		// its category name. The list keeps the order in which the rows come.
		for (Iterator<?> rows = DataAccessUtil.getInstance().get("EntityDefinition", (Criteria) null).getRows("EntityDefinition"); rows.hasNext();) {
			SDModule module = getModuleDetails(((Row) rows.next()).getLong("ENTITY_ID"));
			if (predicate.test(module)) {
				modules.add(module);
			}
		}
		return modules;
	}

	/** The custom modules (each has its tab in the web client); the flag is not used, every one is listed. */
	public static List<SDModule> getWebTabCustomModules(boolean flag) throws Exception
	{
		return getAllModuleListByPredicate(SDModule::isCustomModule);
	}

	/** The id of the module of that name, or null. */
	public static Long getEntityID(String name)
	{
		SDModule module = getModuleDetails(name);
		return module == null ? null : module.getId();
	}

	/** The ids of the modules below the module, at any depth. */
	public static ArrayList<Long> getChildModules(Long moduleId) throws Exception
	{
		ArrayList<Long> children = new ArrayList<>();
		ArrayList<Long> level = new ArrayList<>();
		level.add(moduleId);
		// Each pass fetches the rows whose PARENT_ENTITY_ID is matched against the previous
		// level's ids and keeps the new ids as the next level; it ends when a level adds nothing.
		// For example, A with children B and C, where B has child D, gives [B, C, D].
		while (!level.isEmpty()) {
			DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "PARENT_ENTITY_ID"), level.toArray(), 8));
			level = new ArrayList<>();
			for (Iterator<?> rows = dobj.getRows("EntityDefinition"); rows.hasNext();) {
				Long child = ((Row) rows.next()).getLong("ENTITY_ID");
				// An id already collected never re-enters a level, so each id appears once and a
				// cycle in the parent links cannot loop forever.
				if (!children.contains(child)) {
					children.add(child);
					level.add(child);
				}
			}
		}
		return children;
	}

	/** Checks that the module table is there and holds the CMDB module the API entity "ci" stands on; 4004 otherwise. */
	public static void initializeSDModule() throws Exception
	{
		if (getModuleDetails("cmdb") == null) {
			throw new SDPAPIException(4004);
		}
	}
}
