package com.adventnet.servicedesk.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * String helpers for templates and rich-text content.
 */
public class StringUtil
{
	private static final StringUtil INSTANCE = new StringUtil();

	/** Tags and attributes kept in notification HTML: the common formatting ones, with inline styles. */
	private static final Safelist NOTIFICATION_HTML = Safelist.relaxed().addTags("font", "hr", "center")
		.addAttributes(":all", "style", "class", "align", "width", "height", "bgcolor", "border")
		.addAttributes("font", "color", "face", "size")
		.addAttributes("table", "cellpadding", "cellspacing");

	public static StringUtil getInstance()
	{
		return INSTANCE;
	}

	/** Drops the zero-width characters (written or as entities) that rich-text editors leave in content. */
	public String removeJunkInNotification(String content)
	{
		return content == null ? null : content.replaceAll("[\\u200B\\u200C\\u200D\\uFEFF]|&#(8203|8204|8205|65279|x200[BbCcDd]|x[Ff][Ee][Ff][Ff]);|&(zwsp|zwnj|zwj);", "");
	}

	/** The values joined by commas ("3,5"). */
	public String makeString(java.util.Vector values)
	{
		return makeSeparatedString(values, ",");
	}

	/** The values joined by the separator. */
	public String makeSeparatedString(java.util.Vector values, String separator)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			text.append(i > 0 ? separator : "").append(values.get(i));
		}
		return text.toString();
	}

	/** The tokens of the text between the delimiters; empty tokens are left out. */
	public java.util.Vector makeVector(String text, String delimiters)
	{
		java.util.Vector tokens = new java.util.Vector();
		for (java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(text, delimiters); tokenizer.hasMoreTokens();) {
			tokens.add(tokenizer.nextToken());
		}
		return tokens;
	}

	/** The values as Longs; a null value stays null. */
	public static Long[] getAsLongArray(java.util.Vector values)
	{
		Long[] longs = new Long[values.size()];
		for (int i = 0; i < longs.length; i++) {
			longs[i] = values.get(i) == null ? null : Long.valueOf(values.get(i).toString());
		}
		return longs;
	}

	/** The HTML with scripts, event handlers, unsafe links and unknown tags removed; the layout is kept as written. */
	public String getCleanHTML(String html)
	{
		return html == null ? null : Jsoup.clean(html, "", NOTIFICATION_HTML, new Document.OutputSettings().prettyPrint(false));
	}
}
