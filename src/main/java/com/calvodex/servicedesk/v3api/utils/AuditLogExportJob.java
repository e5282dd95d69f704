/*
 * Works through one export request from its job input. execute binds the requesting user to the
 * thread, opens a RowWriter on a sanitized file name, streams the query through writeRows, records
 * the outcome with setStatus and finally mails a download link. writeRows decides how to render
 * each column by comparing its label with strings from the user's resource bundle, so the query's
 * column aliases must be those same localized labels. RowWriter hides the difference between CSV
 * and XLS behind header, row and close. The thread's user is removed in the outer finally whatever
 * happens, a failed export included.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The job AUDIT_LOG_EXPORT_JOB (queued by UserAuditServlet's export): runs the export's SQL and
 * writes the rows, with times, users, helpdesks, modules and browsers made readable, to an XLS
 * file (CSV when that format was asked) under exports/auditlog/<export id> in the root folder.
 * The export's row then gets the file's id (the export's own), STATUSID 1 and its expiry, seven
 * days on; STATUSID 2 when the file could not be written. Last, the link to the file goes by mail
 * to the user who asked.
 */
public class AuditLogExportJob implements JobExecutor
{
	private static final Logger LOGGER = Logger.getLogger(AuditLogExportJob.class.getName());
	/**
	 * Seven days, or 604,800,000 ms, added to the completion time.
	 */
	static final long EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(7);
	/** Rows of one XLS sheet, its header included. */
	private static final int SHEET_ROWS = 65536;

	@Override
	public void execute(JobInput jobInput) throws Exception
	{
		JSONObject input = jobInput.getInputJSON();
		// Without an export id there is no row to mark, so the job fails before writing anything.
		if (!input.has("EXPORT_ID")) {
			throw new IllegalStateException("The export has no AuditLogExport row");
		}
		Long exportId = input.getLong("EXPORT_ID");
		Long userId = input.getLong("USER_ID");
		// Set before any work and always removed in the finally below.
		MDHThreadLocal.setUserId(userId);
		try {
			try {
				File dir = getExportDir(exportId);
				dir.mkdirs();
				boolean csv = "CSV".equalsIgnoreCase(input.getString("FILE_TYPE"));
				// Characters outside letters, digits, space, "_", "." and "-" become "_", so
				// "Log/May:1" gives "Log_May_1.xls".
				String name = input.getString("FILE_NAME").replaceAll("[^A-Za-z0-9 _.-]", "_") + (csv ? ".csv" : ".xls");
				// The writer is closed before the status changes; for XLS the workbook is written
				// out only on close, so status 1 follows a complete file.
				try (RowWriter out = new RowWriter(new File(dir, name), csv)) {
					// A missing SQL_QUERY still gives a file, with no rows.
					writeRows(input.optString("SQL_QUERY", null), userId, out);
				}
				setStatus(exportId, 1, System.currentTimeMillis() + EXPIRY_MILLIS);
			} catch (Exception e) {
				// Any failure, including one in the success update, marks the export 2 and
				// rethrows, so no mail goes out.
				setStatus(exportId, 2, null);
				throw e;
			}
			String email = input.optString("USER_EMAIL", null);
			// The export stays ready and downloadable; only the mail is skipped.
			if (email == null) {
				LOGGER.log(Level.WARNING, "Audit log export {0} is ready, but its user has no mail address", exportId);
				return;
			}
			UserAuditUtil util = UserAuditUtil.getInstance();
			SDResourceBundle bundle = new SDResourceBundle(userId);
			// The export id doubles as file_id, matching the FILEID that setStatus stored.
			String link = ServiceDeskServer.getServerURL() + "/servlet/AuditLogExportDownloadServlet?file_id=" + exportId;
			// The expiry is read back through UserAuditUtil rather than reused from the value
			// computed above.
			String expiry = util.getAuditExportExpiryTime(exportId);
			NotificationFactory.getInstance().sendMailNotification(email, util.replaceWithDollarVars(bundle.getString("audit.log.export.mail.subject"), userId, link, expiry),
					util.replaceWithDollarVars(bundle.getString("audit.log.export.mail.content"), userId, link, expiry), null, "text/html");
		} finally {
			MDHThreadLocal.remove();
		}
	}

	/** The folder of the export's file. */
	public static File getExportDir(Long fileId)
	{
		// The root path is joined to "exports" with no separator added, and the export id names
		// the sub-folder.
		return new File(SDDataManager.getInstance().getRootDir() + "exports" + File.separator + "auditlog", String.valueOf(fileId));
	}

	private static void setStatus(Long exportId, int status, Long expiryTime) throws Exception
	{
		UpdateQueryImpl update = new UpdateQueryImpl("AuditLogExport");
		update.setCriteria(new Criteria(Column.getColumn("AuditLogExport", "ID"), exportId, 0));
		update.setUpdateColumn("STATUSID", status);
		// FILEID and EXPIRYTIME are written only on success; a failed export changes STATUSID
		// alone.
		if (status == 1) {
			update.setUpdateColumn("FILEID", exportId);
			update.setUpdateColumn("EXPIRYTIME", expiryTime);
		}
		DataAccessUtil.getInstance().update(update);
	}

	/** Writes the header (the columns' labels) and each row of the query as text; no rows without a query. */
	private static void writeRows(String sql, Long userId, RowWriter out) throws Exception
	{
		if (sql == null) {
			return;
		}
		// These labels come from the user's bundle and are matched against the query's column
		// labels, so how a column is rendered depends on the query aliasing it with the same
		// localized string.
		SDResourceBundle bundle = new SDResourceBundle(userId);
		String time = bundle.getString("user.audit.date.logged");
		String user = bundle.getString("sdp.admin.email.incoming.username");
		String helpdesk = bundle.getString("sdp.admin.leftpanel.helpdesk");
		String module = bundle.getString("gdpr.field.module");
		String subModule = bundle.getString("sdp.support.errorlog.listview.submodule");
		String browser = bundle.getString("user.audit.performed.from");
		Map<Long, String> helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
		UserAuditUtil util = UserAuditUtil.getInstance();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			String[] header = new String[meta.getColumnCount()];
			for (int i = 0; i < header.length; i++) {
				// JDBC columns are 1-based, while the array is 0-based.
				header[i] = meta.getColumnLabel(i + 1);
			}
			out.header(header);
			while (rs.next()) {
				String[] row = new String[header.length];
				for (int i = 0; i < header.length; i++) {
					Object value = rs.getObject(i + 1);
					String label = header[i];
					// Null becomes empty text. Time, user and helpdesk columns must hold numbers,
					// which are cast through Number: 42 under the user label becomes
					// getUserName(42), and an unknown helpdesk id gives null from the map. All
					// other columns use toString.
					row[i] = value == null ? "" : label.equals(time) ? ServiceDeskUtil.getTimeAsString(userId, ((Number) value).longValue(), "")
						: label.equals(user) ? ServiceDeskUtil.getInstance().getUserName(((Number) value).longValue())
						: label.equals(helpdesk) ? helpdesks.get(((Number) value).longValue())
						: label.equals(module) ? util.getModuleName(value.toString(), false)
						: label.equals(subModule) ? util.getModuleName(value.toString(), true)
						: label.equals(browser) ? util.getUserAgent(value.toString()) : value.toString();
				}
				out.row(row);
			}
		}
	}

	/** A file the rows go into: CSV, or XLS with a new sheet (header repeated) each 65,536 lines. */
	private static final class RowWriter implements AutoCloseable
	{
		/**
		 * Exactly one of csv and workbook is set, chosen in the constructor.
		 */
		private final PrintWriter csv;
		private final WritableWorkbook workbook;
		private WritableSheet sheet;
		private String[] header;
		/**
		 * Index of the next line in the current sheet.
		 */
		private int line;

		RowWriter(File file, boolean isCSV) throws Exception
		{
			csv = isCSV ? new PrintWriter(file, StandardCharsets.UTF_8) : null;
			workbook = isCSV ? null : Workbook.createWorkbook(file);
			sheet = isCSV ? null : workbook.createSheet("Audit Log", 0);
		}

		void header(String[] names) throws Exception
		{
			header = names;
			row(names);
		}

		void row(String[] values) throws Exception
		{
			if (csv != null) {
				for (int i = 0; i < values.length; i++) {
					// Every value is quoted and its inner quotes are doubled, so a value say "hi"
					// is written as "say ""hi""".
					csv.print((i > 0 ? "," : "") + "\"" + String.valueOf(values[i]).replace("\"", "\"\"") + "\"");
				}
				// CRLF ends each record.
				csv.print("\r\n");
				return;
			}
			if (line == SHEET_ROWS) {
				sheet = workbook.createSheet("Audit Log " + (workbook.getNumberOfSheets() + 1), workbook.getNumberOfSheets());
				line = 0;
				row(header);
			}
			for (int c = 0; c < values.length; c++) {
				sheet.addCell(new Label(c, line, values[c]));
			}
			line++;
		}

		@Override
		public void close() throws Exception
		{
			if (csv != null) {
				csv.close();
			} else {
				// write puts the sheets into the file; close then releases the workbook.
				workbook.write();
				workbook.close();
			}
		}
	}
}
