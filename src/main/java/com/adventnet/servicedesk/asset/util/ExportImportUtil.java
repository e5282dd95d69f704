/*
 * Builds and moves the device data of a distributed setup from end to end. On a remote server,
 * exportDevices turns each Resources row paired with a SystemInfo row into a JSON object of name,
 * model and manufacturer and zips the array, and sendDataToServer then posts that zip with the
 * settings getServerProps reads. On the central server, populateCentralDetails logs the received
 * file, importDevices reads the same zip entry back and saves each device through importDevice,
 * and updateCentralDataStatus records the outcome on the logged row. The two sides agree only
 * through the entry name and the JSON keys, so these must change together.
 */
package com.adventnet.servicedesk.asset.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

/**
 * The data exchange of a distributed setup. A remote server exports its devices to a zip file
 * (devices.json inside) and pushes it to the central server's RemoteDataServlet, with the
 * settings kept in CentralServerSettings. The central server records each file received in
 * CentralDataInfo and imports its devices into the site the remote server named.
 */
public final class ExportImportUtil
{
	private static final Logger LOGGER = Logger.getLogger(ExportImportUtil.class.getName());
	/**
	 * The class has no instance fields, so the one instance shared by all callers carries nothing
	 * from one call to the next.
	 */
	private static final ExportImportUtil INSTANCE = new ExportImportUtil();
	/**
	 * Name of the single zip entry that exportDevices writes and importDevices looks up; a zip
	 * whose entry has another name is rejected by the import as having no device data.
	 */
	private static final String DEVICES_ENTRY = "devices.json";

	private ExportImportUtil()
	{
	}

	public static ExportImportUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The stored central server settings: ServerName, ServerPort, ServerProtocol (http or https),
	 * secureConnection, IsProxyEnabled, apiKey and SiteName; a setting not stored is absent. The
	 * settings are read from the table on every call, so the flag changes nothing.
	 */
	public Properties getServerProps(boolean reload) throws Exception
	{
		Properties props = new Properties();
		DataObject settingsDO = DataAccessUtil.getInstance().get("CentralServerSettings", new Criteria(Column.getColumn("CentralServerSettings", "SERVERNAME"), null, 1));
		if (settingsDO.isEmpty()) {
			return props;
		}
		// When several settings rows exist, only the first one returned is used.
		Row row = settingsDO.getFirstRow("CentralServerSettings");
		putIfSet(props, "ServerName", row.get("SERVERNAME"));
		putIfSet(props, "ServerPort", row.get("SERVERPORT"));
		// A stored Boolean true gives "https" and any other stored value gives "http"; a null
		// column leaves ServerProtocol out, and sendDataToServer then falls back to http.
		putIfSet(props, "ServerProtocol", row.get("ISHTTPS") == null ? null : Boolean.TRUE.equals(row.get("ISHTTPS")) ? "https" : "http");
		putIfSet(props, "secureConnection", row.get("ISTRUSTED"));
		putIfSet(props, "IsProxyEnabled", row.get("ISPROXYSERVER"));
		putIfSet(props, "apiKey", row.get("APIKEY"));
		putIfSet(props, "SiteName", row.get("SITENAME"));
		return props;
	}

	private static void putIfSet(Properties props, String key, Object value)
	{
		if (value != null) {
			// Properties is a Hashtable, which rejects null values with a NullPointerException, so
			// unset columns are skipped; every value is kept as text, so a Boolean column reads
			// back as "true" or "false".
			props.put(key, value.toString());
		}
	}

	/** Writes the devices (Resources with their SystemInfo) to a new zip file under remotedata/export and answers its path. */
	public String exportDevices() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		// An inner join, so a resource with no SystemInfo row is not exported at all.
		query.addJoin(new Join("Resources", "SystemInfo", new String[] {"RESOURCEID"}, new String[] {"WORKSTATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		DataObject devicesDO = DataAccessUtil.getInstance().get(query);
		JSONArray devices = new JSONArray();
		// With no matching rows the array stays empty, and a zip holding "[]" is still written.
		if (devicesDO.containsTable("SystemInfo")) {
			Iterator<?> systems = devicesDO.getRows("SystemInfo");
			while (systems.hasNext()) {
				Row system = (Row) systems.next();
				// Finds the resource paired with this SystemInfo row in the same DataObject; the
				// inner join ensures that such a row was fetched.
				Row resource = devicesDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), system.get("WORKSTATIONID"), 0));
				// These keys are the ones importDevice reads; org.json drops a key whose value is
				// null, so a device with no name arrives without "name" and the import reports it
				// by its place.
				devices.put(new JSONObject().put("name", resource.get("RESOURCENAME"))
					.put("model", system.get("MODEL")).put("manufacturer", system.get("MANUFACTURER")));
			}
		}
		File dir = new File(SDDataManager.getInstance().getRootDir() + "remotedata", "export");
		dir.mkdirs();
		// The millisecond timestamp keeps successive exports apart in the folder.
		File file = new File(dir, "RemoteData_" + System.currentTimeMillis() + ".zip");
		// Closing the stream writes the zip's central directory, and the file can't be read as a
		// zip until then, so the path is returned only after this block ends.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(DEVICES_ENTRY));
			zip.write(devices.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		LOGGER.log(Level.INFO, "{0} devices exported to {1}", new Object[] {devices.length(), file});
		// This path is what sendDataToServer expects as fileName.
		return file.getPath();
	}

	/**
	 * Pushes the exported file to the central server (operation PushData of its RemoteDataServlet)
	 * with the stored settings: the API key, the site, this server's build number, the module's
	 * custom trust for https and the configured proxy. A failed connection is tried again up to
	 * attempts times in all. A refusal throws with the reason the central server gave; after a
	 * successful push the file is deleted when deleteFile is set.
	 */
	public void sendDataToServer(String fileName, boolean deleteFile, int attempts, JSONObject auditInfo) throws Exception
	{
		Properties props = getServerProps(false);
		// Both are needed to build the URL; a port that is not a whole number makes
		// Integer.parseInt below throw NumberFormatException.
		if (props.getProperty("ServerName") == null || props.getProperty("ServerPort") == null) {
			throw new Exception("The central server is not configured");
		}
		String protocol = props.getProperty("ServerProtocol", "http");
		URI uri = new URIBuilder().setScheme(protocol).setHost(props.getProperty("ServerName"))
			.setPort(Integer.parseInt(props.getProperty("ServerPort"))).setPath("/servlet/RemoteDataServlet")
			.addParameter("operation", "PushData").addParameter("siteName", props.getProperty("SiteName"))
			.addParameter("buildnumber", SDDataManager.getInstance().getBuildNumber()).build();
		HttpClientBuilder builder = HttpClients.custom();
		if ("https".equals(protocol)) {
			// The custom trust is installed only for https; plain http uses the builder's
			// defaults.
			builder.setSSLContext(PKIXPathUtil.getInstance().getSSLContext("DistributedAssetScan"));
		}
		Proxy proxy = PKIXPathUtil.getProxy(props.getProperty("IsProxyEnabled"));
		// A direct proxy has no address, and in that case the client connects without a proxy.
		if (proxy.address() != null) {
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			builder.setProxy(new HttpHost(address.getHostString(), address.getPort()));
		}
		File file = new File(fileName);
		// Attempts are counted from 1: with attempts 3, failures on tries 1 and 2 loop again and
		// the third failure is rethrown; attempts of 1 or less allow a single try.
		for (int attempt = 1; ; attempt++) {
			// The request and its multipart body are built anew for each try, so the file is read
			// from disk again every time.
			HttpPost post = new HttpPost(uri);
			post.setHeader("apiKey", props.getProperty("apiKey", ""));
			post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file).build());
			// A fresh client for each try, closed together with the response when the try ends.
			try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(post)) {
				int status = response.getStatusLine().getStatusCode();
				// A 200 answer still counts as refused when the central server adds the "Writing
				// to file failed" header.
				if (status != 200 || response.containsHeader("Writing to file failed")) {
					StringBuilder reason = new StringBuilder();
					for (Header header : response.getAllHeaders()) {
						// The reason lists the names of headers whose value is "true", plus any
						// build-mismatch header; for example, status 200 with a header named
						// Writing to file failed set to true gives a message ending "(200):
						// Writing to file failed".
						if ("true".equals(header.getValue()) || header.getName().startsWith("Build doesnt match")) {
							reason.append(header.getName()).append(' ');
						}
					}
					// IllegalStateException is not an IOException, so a refusal leaves the loop at
					// once and is never retried.
					throw new IllegalStateException("The central server refused the data (" + status + "): " + reason.toString().trim());
				}
				break;
			} catch (IOException e) {
				// Only connection and transfer errors are retried, and they are retried
				// immediately with no pause.
				if (attempt >= attempts) {
					throw e;
				}
			}
		}
		LOGGER.log(Level.INFO, "{0} pushed to the central server {1} ({2})", new Object[] {file.getName(), uri.getHost(), auditInfo});
		// Reached only after a successful push, so a file that failed to send stays on disk for a
		// later try.
		if (deleteFile) {
			file.delete();
		}
	}

	/** The remote server's build against this one: 0 the same, -1 older (upgrade the remote), 1 newer (upgrade the central). */
	public int checkBuildCompatabilityForImport(String buildNo)
	{
		// Both numbers are parsed as longs, the remote one after trimming; for example, remote
		// "9100 " against local "9000" gives 1. A build number that is not a whole number throws
		// NumberFormatException.
		return Integer.signum(Long.compare(Long.parseLong(buildNo.trim()), Long.parseLong(SDDataManager.getInstance().getBuildNumber())));
	}

	/** Records a file received from a remote server, to be imported into the site (and this helpdesk). */
	public void populateCentralDetails(String fileName, Long siteId) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("CentralDataInfo");
		row.set("DATA", fileName);
		row.set("RECEIVEDTIME", System.currentTimeMillis());
		// Every received file starts as Received, and updateCentralDataStatus later replaces that
		// status.
		row.set("IMPORTSTATUS", "Received");
		row.set("SITEID", siteId);
		// The helpdesk is taken from MDHThreadLocal, so the row gets whichever helpdesk is set on
		// the calling thread.
		row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** Sets the import status and comments of a received file, and the time of the import. */
	public void updateCentralDataStatus(Row row, String status, String comments) throws Exception
	{
		// The row is fetched again by CENTRALDATAID, so the given row only has to carry its id;
		// any other changes made to it are not saved.
		DataObject dataObject = DataAccessUtil.getInstance().get("CentralDataInfo", new Criteria(Column.getColumn("CentralDataInfo", "CENTRALDATAID"), row.get("CENTRALDATAID"), 0));
		Row stored = dataObject.getFirstRow("CentralDataInfo");
		stored.set("IMPORTSTATUS", status);
		stored.set("COMMENTS", comments);
		// The import time is stamped on every status change, failures included.
		stored.set("IMPORTEDTIME", System.currentTimeMillis());
		dataObject.updateRow(stored);
		DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * Imports the devices of a received file into the site (its id as text; null leaves a new
	 * device without a site). A device is matched by name: a known one is moved to the site and its
	 * system details updated, a new one is added. Answers the devices that failed (by name, or by
	 * place when nameless) with the reason, or "" when all were imported; a file that can't be read throws.
	 */
	public String importDevices(String filePath, String site) throws Exception
	{
		JSONArray devices;
		try (ZipFile zip = new ZipFile(filePath)) {
			ZipEntry entry = zip.getEntry(DEVICES_ENTRY);
			if (entry == null) {
				throw new Exception("No device data in " + new File(filePath).getName());
			}
			// The whole entry is read into memory; text that is not a JSON array throws
			// JSONException before any device is saved.
			devices = new JSONArray(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
		}
		// A site that is not a whole number throws NumberFormatException here, also before any
		// device is saved.
		Long siteId = site == null ? null : Long.valueOf(site);
		StringBuilder failed = new StringBuilder();
		for (int i = 0; i < devices.length(); i++) {
			JSONObject device = devices.getJSONObject(i);
			// Each device is saved on its own, so a failure is recorded and the loop goes on,
			// while devices saved earlier stay saved.
			try {
				importDevice(device, siteId);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Device not imported: " + device, e);
				// Entries are joined by ", "; for example, a failing second device named PC2 and a
				// nameless third one give "PC2: <its message>, #3: The device has no name".
				failed.append(failed.length() == 0 ? "" : ", ").append(device.optString("name", "#" + (i + 1))).append(": ").append(e.getMessage());
			}
		}
		return failed.toString();
	}

	private void importDevice(JSONObject device, Long siteId) throws Exception
	{
		// Names are trimmed, so " PC1 " matches a stored "PC1".
		String name = device.optString("name", "").trim();
		if (name.isEmpty()) {
			throw new Exception("The device has no name");
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		// A left join, so a known resource without a SystemInfo row is still found and gets one
		// created below.
		query.addJoin(new Join("Resources", "SystemInfo", new String[] {"RESOURCEID"}, new String[] {"WORKSTATIONID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		// The name must match exactly; when several devices share it, only the first row fetched
		// is changed.
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, 0));
		DataObject deviceDO = DataAccessUtil.getInstance().get(query);
		Row resource = deviceDO.containsTable("Resources") ? deviceDO.getFirstRow("Resources") : null;
		Row system = deviceDO.containsTable("SystemInfo") ? deviceDO.getFirstRow("SystemInfo") : null;
		if (resource == null) {
			resource = new Row("Resources");
			resource.set("RESOURCENAME", name);
			resource.set("SITEID", siteId);
			deviceDO.addRow(resource);
		} else {
			// An existing device also takes siteId, so a null site clears the site it had.
			resource.set("SITEID", siteId);
			deviceDO.updateRow(resource);
		}
		boolean isNewSystem = system == null;
		if (isNewSystem) {
			system = new Row("SystemInfo");
			system.set("WORKSTATIONID", resource.get("RESOURCEID"));
		}
		// optString with a null default stores null for a missing key, so a missing model or
		// manufacturer overwrites the stored value.
		system.set("MODEL", device.optString("model", null));
		system.set("MANUFACTURER", device.optString("manufacturer", null));
		if (isNewSystem) {
			deviceDO.addRow(system);
		} else {
			deviceDO.updateRow(system);
		}
		// One update saves the resource row and the system row together.
		DataAccessUtil.getInstance().update(deviceDO);
	}
}
