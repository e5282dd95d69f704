package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time formats.
 */
public final class DateTime
{
	private DateTime()
	{
	}

	/** The time (milliseconds since the epoch) in the pattern of SimpleDateFormat, in the server's zone. */
	public static String longdateToString(long millis, String format)
	{
		return new SimpleDateFormat(format).format(new Date(millis));
	}
}
