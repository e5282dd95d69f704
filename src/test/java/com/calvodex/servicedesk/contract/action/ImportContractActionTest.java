/*
 * Drives ImportContract.do over HTTP with the test server's authtoken. Workbooks are built in
 * memory with jxl and uploaded as multipart form data, which returns their headers and a stored
 * file name. They are then imported by posting a column mapping that names that file. Responses
 * are JSON with a forward name and attributes, which the tests check for totals, error messages
 * and stored MaintenanceContract rows. Failed rows can be fetched afterwards as a workbook or as
 * numbered error text, and failure files left in the working directory are deleted after all
 * tests.
 */
package com.calvodex.servicedesk.contract.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

class ImportContractActionTest extends ServerTestBase
{
	/**
	 * These are the header texts that importSheet maps to CONTRACTNAME, VENDORNAME, FROMDATE,
	 * TODATE and COST, in the same order the rows fill their cells.
	 */
	private static final String[] HEADERS = {"Name", "Vendor", "Start", "End", "Cost"};
	/**
	 * These are written as jxl DateTime cells rather than text, so imports cover real date cells
	 * alongside yyyy-MM-dd strings.
	 */
	private static final Date JAN_1 = new Date(1704067200000L);
	private static final Date DEC_31 = new Date(1735603200000L);

	@AfterAll
	static void removeFailureFiles()
	{
		// Only files whose names start with failedContractsList in the working directory are
		// removed.
		for (File file : new File(".").listFiles((dir, name) -> name.startsWith("failedContractsList"))) {
			file.delete();
		}
	}

	@Test
	void wizardStep1() throws Exception
	{
		assertEquals("importContractWizard1", new JSONObject(get("/ImportContract.do?operation=importContractWizard1").body()).getString("forward"));
	}

	@Test
	void uploadAnswersTheHeaders() throws Exception
	{
		JSONObject view = upload("c.xls", sheet(HEADERS, new Object[] {"A", "B", JAN_1, DEC_31, 5}));
		assertEquals("parseCSVHeader", view.getString("forward"));
		assertEquals("[\"Name\",\"Vendor\",\"Start\",\"End\",\"Cost\"]", view.getJSONObject("attributes").getJSONArray("headers").toString());
		assertTrue(view.getJSONObject("attributes").getString("csvfile").endsWith(".xls"));

		// A single blank header cell is expected to count as a sheet without a header row.
		JSONObject headerless = upload("h.xls", sheet(new String[] {""}, new Object[] {"A"})).getJSONObject("attributes");
		assertEquals("The sheet has no header row.", headerless.getString("operation_failed"));
	}

	@Test
	void uploadChecksTheFile() throws Exception
	{
		// Files are checked first by extension and then by content, so text named .xls gets the
		// second message.
		assertEquals("Choose an Excel 97-2003 workbook (.xls) to import.", upload("c.csv", "a,b".getBytes()).getJSONObject("attributes").getString("operation_failed"));
		assertEquals("The file is not an Excel 97-2003 workbook (.xls).", upload("c.xls", "a,b".getBytes()).getJSONObject("attributes").getString("operation_failed"));
		// The 32 null headers come out of sheet as h0 to h31. This upload is expected to be
		// refused with a message naming the 2,501-row limit.
		assertTrue(upload("w.xls", sheet(new String[32])).getJSONObject("attributes").getString("operation_failed").contains("at most 2,501 rows"));
	}

	@Test
	void importAddsTheValidRows() throws Exception
	{
		// The first row uses date and number cells. The second uses text dates and an empty cost.
		// The third ends before it starts and is the single failure counted below.
		JSONObject result = importSheet(new Object[] {"Support 2024", "Acme", JAN_1, DEC_31, 1200.5},
			new Object[] {"Licences 2024", "Acme", "2024-01-01", "2024-06-30", ""},
			new Object[] {"Broken", "Acme", "2024-05-01", "2024-04-01", ""});
		assertEquals("result", result.getString("forward"));
		JSONObject totals = result.getJSONObject("attributes");
		assertEquals(3, totals.getInt("toalRecords"));
		assertEquals(2, totals.getInt("successRecords"));
		assertEquals(1, totals.getInt("failedRecords"));
		DataObject contract = DataAccessUtil.getInstance().get("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), "Support 2024", 0));
		// TODATE is compared with DEC_31 as epoch milliseconds, so the date cell must arrive
		// unchanged.
		assertEquals(DEC_31.getTime(), contract.getFirstValue("MaintenanceContract", "TODATE"));
		assertEquals(1200.5, contract.getFirstValue("MaintenanceContract", "COST"));
		assertTrue(!DataAccessUtil.getInstance().get("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), "Licences 2024", 0)).isEmpty());
	}

	@Test
	void failureFilesHoldTheFailedRows() throws Exception
	{
		// A cost of -3 breaks the zero-or-more cost rule. The two requests that follow read that
		// failure from this latest import.
		importSheet(new Object[] {"Bad cost", "Acme", "2024-01-01", "2024-02-01", "-3"});
		byte[] xls = send(HttpRequest.newBuilder(URI.create(url("/ImportContract.do?operation=failedContractsList")))).body();
		Workbook failed = Workbook.getWorkbook(new ByteArrayInputStream(xls));
		// Cell (0, 1) is the first column of the first row below the header, so the failed-rows
		// workbook keeps a header row.
		assertEquals("Bad cost", failed.getSheet(0).getCell(0, 1).getContents());
		// Each failure is listed as a numbered reason followed by the row's values joined with
		// commas.
		assertEquals("1) COST must be a number of zero or more: -3\nBad cost,Acme,2024-01-01,2024-02-01,-3\n",
			get("/ImportContract.do?operation=failedContractsListWithErrors").body());
	}

	@Test
	void rowValidation() throws Exception
	{
		// The second Updated row carries only a cost, and the test expects it to update the first
		// row's contract to 20.0 rather than fail. The other four rows fail in the numbered order
		// checked below.
		JSONObject totals = importSheet(new Object[] {"Updated", "Acme", "2024-01-01", "2024-12-31", "10"},
			new Object[] {"Updated", "", "", "", "20"},
			new Object[] {"", "Acme", "2024-01-01", "2024-12-31", ""},
			new Object[] {"No vendor", "", "2024-01-01", "2024-12-31", ""},
			new Object[] {"Bad date", "Acme", "2024-02-30", "2024-12-31", ""},
			new Object[] {"Bad cost", "Acme", "2024-01-01", "2024-12-31", "x"}).getJSONObject("attributes");
		assertEquals(2, totals.getInt("successRecords"));
		assertEquals(20.0, DataAccessUtil.getInstance().get("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), "Updated", 0))
			.getFirstValue("MaintenanceContract", "COST"));
		String errors = get("/ImportContract.do?operation=failedContractsListWithErrors").body();
		assertTrue(errors.contains("1) CONTRACTNAME is required.") && errors.contains("2) VENDORNAME is required.")
			&& errors.contains("3) FROMDATE must be a date as yyyy-MM-dd: 2024-02-30") && errors.contains("4) COST must be a number"), errors);
	}

	/** Uploads a sheet with the headers and rows, then imports every column under its header's name. */
	private static JSONObject importSheet(Object[]... rows) throws Exception
	{
		// csvfile is the server-side file name returned by the upload step. The import request
		// sends it back to point at the uploaded sheet.
		String csvfile = upload("c.xls", sheet(HEADERS, rows)).getJSONObject("attributes").getString("csvfile");
		// Each contract-field parameter maps that column to a header text from HEADERS.
		String form = "operation=importContracts&csvfile=" + URLEncoder.encode(csvfile, StandardCharsets.UTF_8)
			+ "&CONTRACTNAME=Name&VENDORNAME=Vendor&FROMDATE=Start&TODATE=End&COST=Cost";
		return new JSONObject(post("/ImportContract.do", form).body());
	}

	private static JSONObject upload(String fileName, byte[] content) throws Exception
	{
		// The same boundary string opens each part and, with a trailing --, closes the body.
		String boundary = "b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The operation field comes first, then the file part carrying the given file name. That
		// file name is what the extension check reads.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"operation\"\r\n\r\nparseCSVHeader\r\n--" + boundary
			+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes());
		return new JSONObject(new String(send(HttpRequest.newBuilder(URI.create(url("/ImportContract.do"))).header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body(), StandardCharsets.UTF_8));
	}

	private static HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception
	{
		// Every request carries the inherited apiKey as an authtoken header and reads the body as
		// raw bytes, so uploads and the failed-workbook download share this path.
		return HttpClient.newHttpClient().send(request.header("authtoken", apiKey).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static byte[] sheet(String[] headers, Object[]... rows) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WritableWorkbook workbook = Workbook.createWorkbook(out);
		WritableSheet sheet = workbook.createSheet("Contracts", 0);
		for (int c = 0; c < headers.length; c++) {
			// Null headers become h plus the column index, so every column still gets a label.
			sheet.addCell(new Label(c, 0, headers[c] == null ? "h" + c : headers[c]));
		}
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				Object value = rows[r][c];
				// Dates become date cells, numbers become numeric cells and anything else becomes
				// text, each placed one row below the header. A null value would throw here.
				sheet.addCell(value instanceof Date ? new DateTime(c, r + 1, (Date) value) : value instanceof Number
					? new jxl.write.Number(c, r + 1, ((Number) value).doubleValue()) : new Label(c, r + 1, value.toString()));
			}
		}
		// Both write and close are needed before the bytes are read from the stream.
		workbook.write();
		workbook.close();
		return out.toByteArray();
	}
}
