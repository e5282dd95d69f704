/*
 * Text helpers for notifications and lists: stripping invisible characters, filling $name
 * placeholders, joining and splitting Vector values, parsing numbers, and reducing or filtering
 * HTML with jsoup. Each method works only on its arguments, and the class's only shared state is
 * the fixed safelist.
 */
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
		// Entities are matched in decimal, in hex with a lowercase x and digits in either case,
		// and by name; all other text, including ordinary spaces, is left untouched.
		return content == null ? null : content.replaceAll("[\\u200B\\u200C\\u200D\\uFEFF]|&#(8203|8204|8205|65279|x200[BbCcDd]|x[Ff][Ee][Ff][Ff]);|&(zwsp|zwnj|zwj);", "");
	}

	/**
	 * The template with each placeholder $varName (the name not followed by a letter, digit or
	 * "_", so $Loan leaves $Loaned alone) replaced by the value as text (the values of a JSONArray
	 * joined with ", "; nothing for null); null for a null template.
	 */
	public String replaceNotificationVariable(String template, Object value, String varName)
	{
		if (template == null) {
			return null;
		}
		// JSONObject.NULL, the null of org.json, also becomes empty text.
		String text = value == null || value == org.json.JSONObject.NULL ? "" : value.toString();
		if (value instanceof org.json.JSONArray) {
			java.util.StringJoiner values = new java.util.StringJoiner(", ");
			((org.json.JSONArray) value).forEach(one -> values.add(String.valueOf(one)));
			text = values.toString();
		}
		// Pattern.quote makes the name literal, and Matcher.quoteReplacement keeps "$" and "\" in
		// the value from being read as group references, so a value "$5" is inserted as written.
		return java.util.regex.Pattern.compile(java.util.regex.Pattern.quote("$" + varName) + "(?![A-Za-z0-9_])").matcher(template)
			.replaceAll(java.util.regex.Matcher.quoteReplacement(text));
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
			// A null value is appended as the text "null", and an empty vector gives "".
			text.append(i > 0 ? separator : "").append(values.get(i));
		}
		return text.toString();
	}

	/** The tokens of the text between the delimiters; empty tokens are left out. */
	public java.util.Vector makeVector(String text, String delimiters)
	{
		java.util.Vector tokens = new java.util.Vector();
		// Each character of delimiters is a separator on its own, and runs of them yield no empty
		// tokens, so "a,,b" with "," gives two tokens; a null text throws NullPointerException.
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
			// Text that is not a whole number, such as "3.0", throws NumberFormatException.
			longs[i] = values.get(i) == null ? null : Long.valueOf(values.get(i).toString());
		}
		return longs;
	}

	/** Whether the text is a whole number (digits, with an optional leading minus). */
	public static boolean isNumeric(String text)
	{
		// There is no range check, so a 25-digit string passes here even though Long.parseLong
		// would reject it.
		return text != null && text.matches("-?\\d+");
	}

	/** The text of the HTML without its markup, cut to at most length characters. */
	public String getUnHTMLTrimmedString(String html, int length)
	{
		String text = html == null ? "" : Jsoup.parse(html).text();
		// The text is cut by character count after jsoup collapses whitespace, so "<b>Hello</b>
		// world" with length 5 gives "Hello"; a negative length throws
		// StringIndexOutOfBoundsException.
		return text.length() > length ? text.substring(0, length) : text;
	}

	/** The HTML with scripts, event handlers, unsafe links and unknown tags removed; the layout is kept as written. */
	public String getCleanHTML(String html)
	{
		// A null input stays null rather than becoming empty text.
		return html == null ? null : Jsoup.clean(html, "", NOTIFICATION_HTML, new Document.OutputSettings().prettyPrint(false));
	}
}
