/*
 * Runs the UpdateRemoteData task in both of its roles on one server. With IsRemoteServer true and
 * RemoteDataSchedule enabled, the task sends this server's devices to the central server set in
 * CentralServerSettings, which here is the same server. The receiving side records the file in
 * CentralDataInfo as Received, under the site named in the settings. With the flag false, the same
 * task imports each Received file from the remotedata directory and sets its status. reset
 * restores both settings and removes the test rows, so each test starts as a central server with
 * nothing queued.
 */
package com.adventnet.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.TaskScheduler;

class UpdateRemoteDataTest extends ServerTestBase
{
	/**
	 * TaskScheduler runs the task by this class name.
	 */
	private static final String TASK = UpdateRemoteData.class.getName();

	@AfterEach
	void reset() throws Exception
	{
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'IsRemoteServer'");
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'disabled' WHERE CATEGORY = 'RemoteDataSchedule'");
		sql("DELETE FROM CentralServerSettings");
		sql("DELETE FROM CentralDataInfo");
		sql("DELETE FROM Resources WHERE RESOURCENAME LIKE 'urd-%'");
	}

	private static Object value(String table, String column, String keyColumn, Object key) throws Exception
	{
		// Reads the column from the first row whose key column equals the key.
		DataObject dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, keyColumn), key, 0));
		return dataObject.getFirstValue(table, column);
	}

	@Test
	void theRemotePushesItsDevicesAndTheCentralImportsThemIntoTheNamedSite() throws Exception
	{
		sql("INSERT INTO SDOrganization (NAME) VALUES ('Remote Office')");
		sql("INSERT INTO SiteDefinition (SITEID) SELECT ORG_ID FROM SDOrganization WHERE NAME = 'Remote Office'");
		Object siteId = value("SDOrganization", "ORG_ID", "NAME", "Remote Office");
		sql("INSERT INTO Resources (RESOURCENAME) VALUES ('urd-pc-1'), ('urd-pc-2')");
		// The SQL || concatenation gives each device a model of M- plus its name, such as
		// M-urd-pc-1, which is checked again after the import.
		sql("INSERT INTO SystemInfo (WORKSTATIONID, MODEL) SELECT RESOURCEID, 'M-' || RESOURCENAME FROM Resources WHERE RESOURCENAME LIKE 'urd-%'");
		// The central server is this server's own port taken from the base URL, over plain HTTP,
		// with the base class's apiKey.
		sql("INSERT INTO CentralServerSettings (SERVERNAME, SERVERPORT, ISHTTPS, APIKEY, SITENAME) VALUES ('localhost', ?, FALSE, ?, 'Remote Office')",
			URI.create(url("/")).getPort(), apiKey);
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'IsRemoteServer'");
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'enabled' WHERE CATEGORY = 'RemoteDataSchedule'");
		assertTrue(TaskScheduler.getInstance().run(TASK));

		// The received file's name is found by its Received status, so the first row with that
		// status is taken.
		String file = (String) value("CentralDataInfo", "DATA", "IMPORTSTATUS", "Received");
		// The file must be recorded under the site named Remote Office in the settings.
		assertEquals(siteId, value("CentralDataInfo", "SITEID", "DATA", file));
		assertTrue(new File(SDDataManager.getInstance().getRootDir() + "remotedata", file).isFile());

		// This server now plays the central one, which has not seen the devices yet.
		sql("DELETE FROM Resources WHERE RESOURCENAME LIKE 'urd-%'");
		// Clearing the flag makes the next run import the queued file rather than send devices.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'IsRemoteServer'");
		TaskScheduler.getInstance().run(TASK);
		// The import must bring both deleted devices back into the named site, with their
		// SystemInfo models.
		assertEquals("Imported", value("CentralDataInfo", "IMPORTSTATUS", "DATA", file));
		for (String name : new String[] {"urd-pc-1", "urd-pc-2"}) {
			assertEquals(siteId, value("Resources", "SITEID", "RESOURCENAME", name));
			assertEquals("M-" + name, value("SystemInfo", "MODEL", "WORKSTATIONID", value("Resources", "RESOURCEID", "RESOURCENAME", name)));
		}

		// The central list view shows the import with its status and its site name.
		JSONObject list = new JSONObject(get("/servlet/ListViewServlet?view=ExportImportCentralView").body());
		assertEquals("Service Desk", list.getString("title"));
		assertEquals("Imported", list.getJSONArray("rows").getJSONObject(0).getString("Status"));
		assertEquals("Remote Office", list.getJSONArray("rows").getJSONObject(0).getString("Site Name"));
	}

	@Test
	void anUnreadableFileFailsAndIsRenamedAndADeviceWithoutANameMakesAPartialImport() throws Exception
	{
		File dir = new File(SDDataManager.getInstance().getRootDir() + "remotedata");
		// The directory may not exist yet in a fresh data folder.
		dir.mkdirs();
		// Text that is not a zip archive must end as Import Failed, with the file renamed to
		// backupzip_failed.zip.
		Files.writeString(new File(dir, "backupzip.zip").toPath(), "not a zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "partial.zip")))) {
			zip.putNextEntry(new ZipEntry("devices.json"));
			// The second device has no name, so it is reported by its 1-based position as #2,
			// while the first, urd-ok, is still imported.
			zip.write("[{\"name\": \"urd-ok\"}, {\"model\": \"X1\"}]".getBytes(StandardCharsets.UTF_8));
		}
		// Rows are queued directly as Received, without a site.
		sql("INSERT INTO CentralDataInfo (DATA, IMPORTSTATUS) VALUES ('backupzip.zip', 'Received'), ('partial.zip', 'Received')");
		TaskScheduler.getInstance().run(TASK);

		assertEquals("Import Failed", value("CentralDataInfo", "IMPORTSTATUS", "DATA", "backupzip.zip"));
		assertTrue(new File(dir, "backupzip_failed.zip").isFile());
		assertEquals("Partially Imported", value("CentralDataInfo", "IMPORTSTATUS", "DATA", "partial.zip"));
		assertEquals("Some devices could not be imported: #2: The device has no name", value("CentralDataInfo", "COMMENTS", "DATA", "partial.zip"));
		assertTrue(value("Resources", "RESOURCEID", "RESOURCENAME", "urd-ok") != null);
	}
}
