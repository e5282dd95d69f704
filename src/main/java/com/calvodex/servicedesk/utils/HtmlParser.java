/*
 * Jsoup-based helpers behind one instance: one drops images whose src contains /api/v3/, and the
 * other extracts plain text from HTML.
 */
package com.calvodex.servicedesk.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Helpers over HTML content.
 */
public class HtmlParser
{
	private static final HtmlParser INSTANCE = new HtmlParser();

	public static HtmlParser getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Removes the inline images whose source is this program's API (/api/v3/...): they are shown
	 * only to a signed-in user, so a mail cannot show them.
	 */
	public String removeImageAPIURLs(String html)
	{
		// The substring check skips parsing for content that cannot contain a matching image.
		if (html == null || !html.contains("/api/v3/")) {
			return html;
		}
		Document document = Jsoup.parseBodyFragment(html);
		// Pretty printing is turned off so the rest of the markup keeps its original whitespace.
		document.outputSettings().prettyPrint(false);
		document.select("img[src*=/api/v3/]").remove();
		return document.body().html();
	}

	/** The text of the HTML, tags removed. */
	public String getPlainTextFromHtml(String html)
	{
		// text() joins the document's text nodes and normalises the whitespace between them.
		return Jsoup.parse(html).text();
	}
}
