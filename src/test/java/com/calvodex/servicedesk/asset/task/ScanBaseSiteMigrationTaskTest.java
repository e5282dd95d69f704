/*
 * Seeds sites, assets and asset-history diffs with direct SQL, runs ScanBaseSiteMigrationTask once
 * through the TaskScheduler, and then checks the Resources rows and the status the task records in
 * GlobalConfig. The helpers depend on each other in order. site adds the organization before its
 * SiteDefinition, asset returns the id the diff rows point at, and diff needs the OperationSource
 * row named by its source to exist already.
 */
package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.taskengine.TaskScheduler;

class ScanBaseSiteMigrationTaskTest extends ServerTestBase
{
	/**
	 * Runs a parameterised query and returns the first column of the first row, or null when no
	 * row comes back. Parameters are bound in order from JDBC index 1.
	 */
	private static Object value(String query, Object... values) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static Object site(String name, boolean deleted) throws Exception
	{
		sql("INSERT INTO SDOrganization (NAME) VALUES (?)", name);
		// The id is read back by name, so names must be unique within the test data for the lookup
		// to find this organization.
		Object id = value("SELECT ORG_ID FROM SDOrganization WHERE NAME = ?", name);
		sql("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, ?)", id, deleted);
		return id;
	}

	private static Object asset(String name, Object siteId, boolean retain) throws Exception
	{
		sql("INSERT INTO Resources (RESOURCENAME, SITEID, RETAINUSERSITE) VALUES (?, ?, ?)", name, siteId, retain);
		return value("SELECT RESOURCEID FROM Resources WHERE RESOURCENAME = ?", name);
	}

	private static void diff(Object assetId, String source, String column, Object prev, Object current) throws Exception
	{
		// The group row is inserted only when an OperationSource with that NAME exists; for an
		// unknown source the SELECT yields no rows and nothing is added.
		sql("INSERT INTO AssetHistoryGroup (RESOURCEID, SOURCE) SELECT ?, SOURCEID FROM OperationSource WHERE NAME = ?", assetId, source);
		// MAX(HISTORYID) ties the diff to the group just inserted, as long as no other group is
		// added between the two statements. Values are stored as text, so a boolean true becomes
		// "true".
		sql("INSERT INTO AssetHistoryDiff (GROUP_ID, TABLE_NAME, TABLE_COLUMN_NAME, PREV_VALUE, CURRENT_VALUE) SELECT MAX(HISTORYID), 'Resources', ?, ?, ? FROM AssetHistoryGroup",
			column, String.valueOf(prev), String.valueOf(current));
	}

	@Test
	void assetsMovedByScanGoBackAndRetainUserSiteIsRestored() throws Exception
	{
		Object base = value("SELECT SITEID FROM SiteDefinition WHERE ISDEFAULTSITE = TRUE");
		Object branch = site("Migration Branch", false);
		Object closed = site("Migration Closed", true);
		sql("INSERT INTO OperationSource (NAME) VALUES ('MIGRATION TEST USER')");
		Object first = asset("migrated-1", base, true);
		Object second = asset("migrated-2", base, true);
		Object userMoved = asset("user-moved", base, true);
		Object fromDeleted = asset("from-deleted-site", base, true);
		Object retainOff = asset("retain-off", branch, false);
		// first and second have only SCAN diffs from branch to base, so they are expected back on
		// branch. userMoved also has a diff from the test user's source and stays on base.
		// fromDeleted came from a site marked deleted and stays on base.
		diff(first, "SCAN", "SITEID", branch, base);
		diff(second, "SCAN", "SITEID", branch, base);
		diff(userMoved, "SCAN", "SITEID", branch, base);
		diff(userMoved, "MIGRATION TEST USER", "SITEID", branch, base);
		diff(fromDeleted, "SCAN", "SITEID", closed, base);
		diff(retainOff, "SCAN", "RETAINUSERSITE", true, false);

		assertTrue(TaskScheduler.getInstance().run(ScanBaseSiteMigrationTask.class.getName()));

		assertEquals(branch, value("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", first));
		assertEquals(branch, value("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", second));
		assertEquals(base, value("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", userMoved));
		assertEquals(base, value("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", fromDeleted));
		assertEquals(true, value("SELECT RETAINUSERSITE FROM Resources WHERE RESOURCEID = ?", retainOff));
		assertEquals("Completed", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'SCAN' AND PARAMETER = 'ScanBaseSiteMigrationStatus'"));
	}
}
