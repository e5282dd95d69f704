/*
 * Serves a finished audit-log export file to the user who made it. doGet looks up the export row
 * by id, owner and status 1 together, lists the export's directory from AuditLogExportJob and
 * streams the first file found. The status codes follow the order of the checks: bad id, then
 * missing, then expired.
 */
package com.adventnet.servicedesk.servlet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.AuditLogExportJob;

/**
 * The link of the audit-log export mail (parameter file_id): the export's file, for the user who
 * asked for it, until the export expires (410 after). An unknown, unfinished or another user's
 * export is not found (404).
 */
public class AuditLogExportDownloadServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		try {
			// A missing parameter also ends in NumberFormatException, since Long.valueOf(null)
			// throws it, so it too gets 400.
			Long fileId = Long.valueOf(req.getParameter("file_id"));
			// Owner and status are part of the query, so another user's or an unfinished export
			// gives an empty DataObject, just like an unknown id.
			DataObject exportDO = DataAccessUtil.getInstance().get("AuditLogExport", new Criteria(Column.getColumn("AuditLogExport", "FILEID"), fileId, 0)
				.and(new Criteria(Column.getColumn("AuditLogExport", "EXPORTEDBY"), ServiceDeskUtil.getInstance().getUserId(), 0))
				.and(new Criteria(Column.getColumn("AuditLogExport", "STATUSID"), 1, 0)));
			// listFiles returns null when the directory does not exist, which is treated like an
			// empty directory.
			File[] files = AuditLogExportJob.getExportDir(fileId).listFiles();
			if (exportDO.isEmpty() || files == null || files.length == 0) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such export");
				return;
			}
			// Expiry is checked only after existence, so an expired export whose files remain
			// answers 410; EXPIRYTIME is compared in milliseconds, like currentTimeMillis.
			if ((Long) exportDO.getFirstValue("AuditLogExport", "EXPIRYTIME") < System.currentTimeMillis()) {
				resp.sendError(HttpServletResponse.SC_GONE, "The export has expired");
				return;
			}
			// Only the first file is sent; a .csv name gets text/csv and any other name the Excel
			// type.
			resp.setContentType(files[0].getName().endsWith(".csv") ? "text/csv;charset=UTF-8" : "application/vnd.ms-excel");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + files[0].getName() + "\"");
			Files.copy(files[0].toPath(), resp.getOutputStream());
		} catch (NumberFormatException e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "file_id must be a number");
		} catch (IOException e) {
			// IOException passes through as itself, while other failures are wrapped in
			// ServletException.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
