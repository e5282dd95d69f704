/*
 * Resolves the bundle once, at construction, through ResourcesUtil, then serves keys from it. Both
 * constructors end in the same lookup; the user one passes no request and so gets the default
 * locale.
 */
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The message bundle in the request's locale.
 */
public class SDResourceBundle
{
	private final ResourceBundle bundle;

	public SDResourceBundle(HttpServletRequest request)
	{
		bundle = ResourcesUtil.getInstance().getResourceBundle(request);
	}

	/** The bundle for a user outside a request: users keep no locale here, so the server's. */
	public SDResourceBundle(Long userId)
	{
		bundle = ResourcesUtil.getInstance().getResourceBundle(null);
	}

	public String getString(String key)
	{
		// A missing key throws MissingResourceException.
		return bundle.getString(key);
	}

	/** The message with {0}, {1}, ... filled from the arguments. */
	public String getString(String key, Object[] args)
	{
		return java.text.MessageFormat.format(bundle.getString(key), args);
	}
}
