/*
 * Keeps one shared instance that reports whether a scheduled compliance calculation is running;
 * the answer is always false.
 */
package com.adventnet.servicedesk.software.util;

/**
 * The software compliance calculation. This installation has no scheduled compliance calculation,
 * so none is ever running.
 */
public final class ComplianceCalculationUtil
{
	private static final ComplianceCalculationUtil INSTANCE = new ComplianceCalculationUtil();

	private ComplianceCalculationUtil()
	{
	}

	public static ComplianceCalculationUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isScheduleComplianceRunning()
	{
		// The answer is fixed, and no state is kept that could change it.
		return false;
	}
}
