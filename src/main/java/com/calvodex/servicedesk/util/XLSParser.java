/*
 * Reads the first sheet of an .xls stream with JExcelAPI and turns its rows into lists of strings
 * or maps keyed by header. getSheet must be called first, because it opens the workbook and stores
 * it in the public workbook field. Each cell is turned to text according to its type.
 */
package com.calvodex.servicedesk.util;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import jxl.Cell;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Reads an .xls workbook's first sheet with JExcelAPI. Row values are the cells' text, padded to the
 * sheet's width; dates are given as yyyy-MM-dd and numbers without grouping. The caller closes
 * the workbook.
 */
public class XLSParser
{
	public Workbook workbook;

	public Sheet getSheet(InputStream in) throws Exception
	{
		// Each call replaces the stored workbook, so one parser reads one file at a time.
		workbook = Workbook.getWorkbook(in);
		return workbook.getSheet(0);
	}

	/** The first row's values. */
	public ArrayList getHeaders(Sheet sheet)
	{
		return getRowFromSheet(sheet, 0);
	}

	/** The values of the row, one per column of the sheet ("" for a missing cell). */
	public ArrayList getRowFromSheet(Sheet sheet, int rowIndex)
	{
		// A row index past the last row gives an all-empty row instead of an exception. getRow may
		// also return fewer cells than the sheet's width.
		Cell[] cells = rowIndex < sheet.getRows() ? sheet.getRow(rowIndex) : new Cell[0];
		ArrayList<String> row = new ArrayList<String>();
		for (int i = 0; i < sheet.getColumns(); i++) {
			// Padding to getColumns gives every row the header row's width, so index i means the
			// same column in every row.
			row.add(i < cells.length ? getValue(cells[i]) : "");
		}
		return row;
	}

	/** The row's values by header. */
	public HashMap getRowFromSheet(ArrayList row, ArrayList headers)
	{
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The loop stops at the shorter list. Headers are trimmed, and when a header repeats, the
		// later column's value wins.
		for (int i = 0; i < headers.size() && i < row.size(); i++) {
			data.put(headers.get(i).toString().trim(), row.get(i));
		}
		return data;
	}

	private static String getValue(Cell cell)
	{
		if (cell instanceof DateCell) {
			// The workbook's dates carry no zone; JExcelAPI gives them as UTC.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format(((DateCell) cell).getDate());
		}
		if (cell instanceof NumberCell) {
			// stripTrailingZeros followed by toPlainString gives 3.0 as "3" and 1.5E7 as
			// "15000000", with no exponent or grouping.
			return BigDecimal.valueOf(((NumberCell) cell).getValue()).stripTrailingZeros().toPlainString();
		}
		return cell.getContents();
	}
}
