/*
 * Wraps Apache Commons Lang escaping behind one instance. Text gets HTML 4 entities, attribute
 * values get the same plus the apostrophe, and XML gets XML 1.0 escaping.
 */
package com.calvodex.servicedesk.security;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escaping of text put into HTML.
 */
public final class XSSEncoder
{
	private static final XSSEncoder INSTANCE = new XSSEncoder();

	private XSSEncoder()
	{
	}

	public static XSSEncoder getInstance()
	{
		return INSTANCE;
	}

	/** The text with the characters that HTML treats as markup escaped; null stays null. */
	@SuppressWarnings("deprecation")
	public String encodeHTML(String text)
	{
		return StringEscapeUtils.escapeHtml4(text);
	}

	/** The text escaped for an HTML attribute value (quotes included); null stays null. */
	public String encodeHTMLAttribute(String text)
	{
		String encoded = encodeHTML(text);
		// escapeHtml4 leaves the apostrophe as it is, so it is replaced with &#39; here for
		// single-quoted attributes.
		return encoded == null ? null : encoded.replace("'", "&#39;");
	}

	/** The text with the characters that XML treats as markup escaped; null stays null. */
	@SuppressWarnings("deprecation")
	public String encodeXML(String text)
	{
		return StringEscapeUtils.escapeXml10(text);
	}
}
