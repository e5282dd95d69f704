/*
 * Boots the program in a fixed order: data directory and shipped files, database, administrator
 * key, RSA key, Jetty, and only once the server is up, the schedulers. start keeps the data
 * directory and server URL in static fields that other code reads through getDataDir and
 * getServerURL, so both return null until start has run. main derives the port, the data directory
 * and an H2 URL in PostgreSQL mode from system properties, then blocks on join.
 */
package com.adventnet.servicedesk.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.jdbcx.JdbcDataSource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.TaskScheduler;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.mvc.ActionServlet;

/**
 * Starts the service desk: opens the database (creating the schema and seed data on first start),
 * makes sure the administrator has an API key (written to admin-api-key.txt in the data directory)
 * and serves the web front on embedded Jetty.
 * System properties: sdp.port (default 8080) and sdp.data.dir (default ./data).
 */
public final class ServiceDeskServer
{
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskServer.class.getName());
	public static final String API_KEY_FILE = "admin-api-key.txt";

	private static File dataDir;
	private static String serverURL;

	private ServiceDeskServer()
	{
	}

	public static void main(String[] args) throws Exception
	{
		int port = Integer.getInteger("sdp.port", 8080);
		// Resolved against the working directory once, so later paths built from the data
		// directory are absolute.
		File dir = new File(System.getProperty("sdp.data.dir", "data")).getAbsoluteFile();
		// For the default directory this gives jdbc:h2:<absolute data
		// dir>/servicedesk;MODE=PostgreSQL.
		Server server = start(port, dir, "jdbc:h2:" + new File(dir, "servicedesk").getPath() + ";MODE=PostgreSQL");
		LOGGER.info("Service desk started on port " + port + "; administrator API key in " + new File(dir, API_KEY_FILE));
		server.join();
	}

	/** The data directory of the running program. */
	public static File getDataDir()
	{
		return dataDir;
	}

	/** The address of the running program's web front, for links in mails (http://localhost:port). */
	public static String getServerURL()
	{
		return serverURL;
	}

	/** Opens the database at jdbcUrl and starts the web front on the port (0 picks a free one). */
	public static Server start(int port, File dir, String jdbcUrl) throws Exception
	{
		// Set before anything else so code reached from the later steps can find the root folder
		// through getDataDir.
		dataDir = dir;
		dir.mkdirs();
		installTemplates(dir);
		openDatabase(jdbcUrl);
		writeAdminApiKey(new File(dir, API_KEY_FILE));
		// The result is dropped; the call runs here so that a failure to get the key stops start
		// before the web front opens.
		SecurityUtil.getInstance().getRSAPrivateKey();

		// No HTTP session is kept; every request carries its key and is checked anew by the
		// filter.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		// Filters run in the order added: the key check first, then upload handling, so a refused
		// request never has its uploads read.
		context.addFilter(APIKeyAuthFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(UploadFilter.class, "/servlet/*", EnumSet.of(DispatcherType.REQUEST));
		// The multipart config lets the action servlet read uploads, writing parts to the system
		// temp directory.
		context.addServlet(ActionServlet.class, "*.do").getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		context.addServlet(com.calvodex.servicedesk.common.listview.ListViewServlet.class, "/servlet/ListViewServlet");
		context.addServlet(com.calvodex.sdpod.v3api.APIServlet.class, "/api/v3/*");
		context.addServlet(com.calvodex.sdpod.v3api.utils.IntegrationRuleServlet.class, "/servlet/IntegrationRuleServlet");
		context.addServlet(com.calvodex.sdpod.v3api.utils.IntegrationRelationshipServlet.class, "/servlet/IntegrationRelationshipServlet");
		context.addServlet(com.adventnet.servicedesk.discoveryServlet.RemoteDataServlet.class, "/servlet/RemoteDataServlet");
		context.addServlet(com.adventnet.servicedesk.servlet.UserAuditServlet.class, "/api/v3/user_audit_logs/*");
		context.addServlet(com.adventnet.servicedesk.servlet.AuditLogExportDownloadServlet.class, "/servlet/AuditLogExportDownloadServlet");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		serverURL = "http://localhost:" + ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
		// The schedulers start last, after the database and web front are up.
		com.calvodex.jobscheduler.JobScheduler.start();
		TaskScheduler.getInstance().start(dir);
		return server;
	}

	/** Copies the files the program ships (page templates, the user-audit and UEM settings) into the root folder, where they are not there yet. */
	private static void installTemplates(File dir) throws Exception
	{
		for (String template : new String[] {"custom/customtemplate/pohistory.html", "custom/customtemplate/poprintpreview.html",
			"conf/user-audit/user_audit_config.json", "conf/user-audit/entity.properties", "conf/user-audit/sub_entity.properties",
			"conf/Asset/dc_conf.properties"}) {
			File file = new File(dir, template);
			// Existing files are never overwritten, so edits made in the data directory survive
			// restarts.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				// Each listed resource must be on the classpath; if one is missing, the copy fails
				// and start stops.
				try (java.io.InputStream in = ServiceDeskServer.class.getResourceAsStream("/" + template)) {
					Files.copy(in, file.toPath());
				}
			}
		}
	}

	static void openDatabase(String jdbcUrl) throws Exception
	{
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL(jdbcUrl);
		RelationalAPI.getInstance().setDataSource(dataSource);
		// A missing GlobalConfig definition is taken as a fresh database; only then do the scripts
		// run, schema before seed since the seed rows need its tables.
		if (MetaDataUtil.getTableDefinitionByName("GlobalConfig") == null) {
			try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
				// RUNSCRIPT is the H2 command that executes an SQL script; the classpath: prefix
				// reads it from the program's resources.
				statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
				statement.execute("RUNSCRIPT FROM 'classpath:/seed.sql'");
			}
		}
	}

	/** Gives the administrator a random API key on first start, and writes the key to the file. */
	private static void writeAdminApiKey(File keyFile) throws Exception
	{
		DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", 0));
		Long adminId = (Long) loginDO.getFirstValue("AaaLogin", "USER_ID");
		DataObject keyDO = DataAccessUtil.getInstance().get("TechnicianKey", new Criteria(Column.getColumn("TechnicianKey", "USERID"), adminId, 0));
		String key;
		// An existing key is reused, so every start rewrites the file with the same key and
		// clients keep working.
		if (keyDO.isEmpty()) {
			// 16 random bytes give 32 hex characters, upper-cased; e.g. bytes 0x0a 0xff start the
			// key 0AFF.
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			key = HexFormat.of().formatHex(random).toUpperCase();
			Row row = new Row("TechnicianKey");
			row.set("USERID", adminId);
			row.set("TECHNICIAN_KEY", key);
			row.set("CREATEDTIME", System.currentTimeMillis());
			keyDO.addRow(row);
			DataAccessUtil.getInstance().add(keyDO);
		} else {
			key = (String) keyDO.getFirstValue("TechnicianKey", "TECHNICIAN_KEY");
		}
		// Files.write replaces any earlier content of the file.
		Files.write(keyFile.toPath(), key.getBytes(StandardCharsets.UTF_8));
	}
}
