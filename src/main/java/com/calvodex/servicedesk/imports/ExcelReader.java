/*
 * Rejects a file unless its name ends in .xls (in any case) and its first bytes equal
 * XLS_SIGNATURE. Both checks throw with a localised message, so the import can show the reason.
 */
package com.calvodex.servicedesk.imports;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.ResourceBundle;

import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Checks a file before it is read as a spreadsheet to import.
 */
public final class ExcelReader
{
	/** The first bytes of an OLE2 compound file, the container of an .xls workbook. */
	private static final byte[] XLS_SIGNATURE = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};

	private ExcelReader()
	{
	}

	/** Throws, with a message for the user, unless the file is an .xls workbook. */
	public static void validateImportFile(File file) throws Exception
	{
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(null);
		// The name check runs first and costs no read. A directory or a missing path fails isFile
		// here before any stream is opened.
		if (!file.isFile() || !file.getName().toLowerCase().endsWith(".xls")) {
			throw new Exception(bundle.getString("sdp.import.invalidFileType"));
		}
		byte[] head;
		try (InputStream in = new FileInputStream(file)) {
			// readNBytes returns fewer bytes for a shorter file, so a file of fewer than eight
			// bytes fails the comparison below rather than throwing.
			head = in.readNBytes(XLS_SIGNATURE.length);
		}
		if (!Arrays.equals(head, XLS_SIGNATURE)) {
			throw new Exception(bundle.getString("sdp.import.invalidFile"));
		}
	}
}
