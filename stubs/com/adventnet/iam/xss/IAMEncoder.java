package com.adventnet.iam.xss;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stand-in for the vendor's XSS encoder, written from how this code base calls it: escapes text
 * for HTML (through commons-lang3).
 */
public final class IAMEncoder
{
	private IAMEncoder()
	{
	}

	@SuppressWarnings("deprecation")
	public static String encodeHTML(String text)
	{
		return StringEscapeUtils.escapeHtml4(text);
	}
}
