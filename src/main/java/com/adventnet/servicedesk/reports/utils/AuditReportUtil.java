/*
 * Produces the audit report as PDF bytes. generateCompiledReport lays the caller's properties over
 * the user's defaults, and changesByWorkstation runs one joined query over the token's software
 * history and groups it by workstation. The method then flattens that into text lines, and
 * writePdf lays those lines out page by page. writePdf relies on a fixed shape for the list: the
 * title at index 0, the audit line at 1, then for each workstation a blank line, its name and its
 * change lines.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * The inventory audit report, by workstation: the software changes an audit (its token) found on
 * each workstation (SwInfoHistory rows recorded under the audit; OPERATION 1 installed, 2
 * uninstalled), compiled to a PDF with the company logo.
 */
public class AuditReportUtil
{
	/**
	 * These are the page margin and line spacing in PDF points; text that falls below the bottom
	 * margin starts a new page.
	 */
	private static final float MARGIN = 50;
	private static final float LEADING = 16;

	private final Long userId;

	public AuditReportUtil(Long userId)
	{
		this.userId = userId;
	}

	/**
	 * Runs the report the properties name (reportId, report_type PDF, auditToken, logo: an image
	 * file) for the user, with the request's locale when there is one; an empty stream when the
	 * audit found no change.
	 */
	public ByteArrayOutputStream generateCompiledReport(HttpServletRequest request, Properties properties) throws Exception
	{
		// The user's properties become defaults, so passed keys override them and any key not
		// passed is looked up in the user's set by getProperty.
		Properties run = new Properties(ReportUtil.getInstance().getUserProperties(userId));
		run.putAll(properties);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<String, List<String>> changes = changesByWorkstation(run.getProperty("auditToken"));
		// When the token has no history rows, the stream is returned with nothing written, not as
		// an empty PDF.
		if (changes.isEmpty()) {
			return out;
		}
		SDResourceBundle bundle = new SDResourceBundle(userId);
		// Long.valueOf throws NumberFormatException when reportId is missing or not a number, and
		// this happens before any PDF is started.
		Object reportName = DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), Long.valueOf(run.getProperty("reportId")), 0), "REPORT_NAME");
		List<String> lines = new ArrayList<>();
		lines.add(bundle.getString(String.valueOf(reportName)));
		// Without a request, the timestamp is formatted in the JVM's default locale.
		DateFormat format = request == null ? DateFormat.getDateTimeInstance() : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, request.getLocale());
		lines.add("Audit " + run.getProperty("auditToken") + ", " + format.format(new Date()));
		for (Map.Entry<String, List<String>> workstation : changes.entrySet()) {
			lines.add("");
			lines.add(workstation.getKey());
			lines.addAll(workstation.getValue());
		}
		writePdf(lines, run.getProperty("logo"), out);
		return out;
	}

	/** Workstation name to its changes ("Installed: name"), in name order. */
	private static Map<String, List<String>> changesByWorkstation(String auditToken) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SwInfoHistory"));
		query.addJoin(new Join("SwInfoHistory", "AuditTokens", new String[] {"AUDITTOKENID"}, new String[] {"TOKENID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SwInfoHistory", "SoftwareList", new String[] {"SOFTWAREID"}, new String[] {"SOFTWAREID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SwInfoHistory", "SystemInfo", new String[] {"WORKSTATIONID"}, new String[] {"WORKSTATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SwInfoHistory", "*"));
		query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		query.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, 0));
		query.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
		DataObject history = DataAccessUtil.getInstance().get(query);
		Map<String, List<String>> changes = new LinkedHashMap<>();
		for (Iterator<?> rows = history.getRows("SwInfoHistory"); rows.hasNext();) {
			Row change = (Row) rows.next();
			Row workstation = history.getRow("SystemInfo", change);
			Row software = history.getRow("SoftwareList", change);
			// OPERATION is compared through its string form, so only a value that prints as 1
			// counts as installed; 2, any other value and null all read as uninstalled.
			String operation = "1".equals(String.valueOf(change.get("OPERATION"))) ? "Installed: " : "Uninstalled: ";
			// The LinkedHashMap keeps the query's order (workstations by name, then software by
			// name), so the PDF follows that order; a null name is grouped under the key "null".
			changes.computeIfAbsent(String.valueOf(workstation.get("WORKSTATIONNAME")), name -> new ArrayList<>()).add(operation + software.get("SOFTWARENAME"));
		}
		return changes;
	}

	/** The lines on A4 pages (the first in bold, a workstation's changes indented), the logo at the top of the first page. */
	private static void writePdf(List<String> lines, String logo, ByteArrayOutputStream out) throws Exception
	{
		try (PDDocument document = new PDDocument()) {
			PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
			PDPageContentStream stream = null;
			// y starts at 0 but stream is null, so the first line always opens the first page.
			float y = 0;
			for (int i = 0; i < lines.size(); i++) {
				if (stream == null || y < MARGIN) {
					if (stream != null) {
						stream.close();
					}
					PDPage page = new PDPage(PDRectangle.A4);
					document.addPage(page);
					stream = new PDPageContentStream(document, page);
					// On A4, about 841.9 points high, text starts near 791.9, and stepping down 16
					// per line to 50 fits 47 lines on a page.
					y = page.getMediaBox().getHeight() - MARGIN;
					// The logo is drawn only on the first page and only when the path names an
					// existing file; otherwise it is silently left out.
					if (i == 0 && logo != null && new File(logo).isFile()) {
						PDImageXObject image = PDImageXObject.createFromFile(logo, document);
						float height = 40;
						// The image is scaled to 40 high, keeping its aspect ratio: a 200 by 100
						// image is drawn 80 wide, and y then drops by 56.
						float width = image.getWidth() * height / image.getHeight();
						stream.drawImage(image, MARGIN, y - height, width, height);
						y -= height + LEADING;
					}
				}
				String line = lines.get(i);
				boolean change = line.startsWith("Installed: ") || line.startsWith("Uninstalled: ");
				stream.beginText();
				// The title is 16-point bold and everything else is 11-point; workstation names
				// are bold, while blank lines, change lines and the audit line are regular, the i
				// > 1 test keeping the audit line regular.
				stream.setFont(i == 0 || !change && !line.isEmpty() && i > 1 ? bold : regular, i == 0 ? 16 : 11);
				stream.newLineAtOffset(change ? MARGIN + 20 : MARGIN, y);
				stream.showText(printable(line));
				stream.endText();
				y -= LEADING;
			}
			// The last page's stream must be closed before saving; the caller always passes at
			// least two lines, so stream is set by this point.
			stream.close();
			document.save(out);
		}
	}

	/** The text with characters the standard fonts cannot show replaced by "?". */
	private static String printable(String text)
	{
		StringBuilder shown = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Printable ASCII (32 to 126) and 160 to 255 are kept as they are, while a tab, other
			// control characters, 127 to 159 and anything above 255 become "?".
			shown.append(c >= 32 && c < 127 || c >= 160 && c <= 255 ? c : '?');
		}
		return shown.toString();
	}
}
