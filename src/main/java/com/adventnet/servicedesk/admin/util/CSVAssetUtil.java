/*
 * Wraps the department lookup used by user imports for asset imports, turning its text result into
 * a number or null.
 */
package com.adventnet.servicedesk.admin.util;

/**
 * Helpers of the asset imports (from a file).
 */
public final class CSVAssetUtil
{
	private static final CSVAssetUtil INSTANCE = new CSVAssetUtil();

	private CSVAssetUtil()
	{
	}

	public static CSVAssetUtil getInstance()
	{
		return INSTANCE;
	}

	/** The id of the department of that name in the site of that name, added when missing (CSVUtil.getDepartmentID); null when there is none. */
	public Long getDeptIdForImport(String deptName, String siteName) throws Exception
	{
		String deptId = CSVUtil.getInstance().getDepartmentID(deptName, siteName, null);
		// "None" marks a missing name or site; any other text is parsed as the id, so "42" gives
		// 42.
		return "None".equals(deptId) ? null : Long.valueOf(deptId);
	}
}
