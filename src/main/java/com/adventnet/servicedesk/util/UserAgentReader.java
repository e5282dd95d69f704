/*
 * Holds one User-Agent string and finds the browser and the operating system by scanning ordered
 * token tables. The first token the header contains decides the answer.
 */
package com.adventnet.servicedesk.util;

/**
 * Reads the browser and operating system from a User-Agent header. Browsers that name others in
 * their header (Edge and Opera name Chrome, Chrome names Safari) are checked first.
 */
public class UserAgentReader
{
	/**
	 * Order matters. Chrome headers also contain Safari, so Chrome is checked before Safari, and
	 * Edge (Edg) and Opera (OPR) headers also contain Chrome, so they come first. Trident catches
	 * Internet Explorer 11, which dropped the MSIE token.
	 */
	private static final String[][] BROWSERS = {{"Edg", "Edge"}, {"OPR", "Opera"}, {"Firefox", "Firefox"}, {"Chrome", "Chrome"},
		{"Safari", "Safari"}, {"MSIE", "Internet Explorer"}, {"Trident", "Internet Explorer"}, {"PostmanRuntime", "Postman"}};
	/**
	 * Android is checked before Linux because Android headers also contain Linux. iPhone headers
	 * contain Mac OS X, so the iOS tokens come first.
	 */
	private static final String[][] SYSTEMS = {{"Windows", "Windows"}, {"Android", "Android"}, {"iPhone", "iOS"}, {"iPad", "iOS"},
		{"Mac OS X", "Mac OS"}, {"Linux", "Linux"}};

	private final String userAgent;

	public UserAgentReader(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/** The browser's name, or null when none is recognised. */
	public String getBrowserName()
	{
		return find(BROWSERS);
	}

	/** The operating system's name, or null when none is recognised. */
	public String getBrowserOperatingSystem()
	{
		return find(SYSTEMS);
	}

	private String find(String[][] names)
	{
		for (String[] name : names) {
			// A case-sensitive substring test; a null userAgent throws NullPointerException here.
			if (userAgent.contains(name[0])) {
				return name[1];
			}
		}
		return null;
	}
}
