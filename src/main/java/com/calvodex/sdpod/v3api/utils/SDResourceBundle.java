/*
 * Static pass-throughs to SDPAPIUtil's I18N lookup, one for a plain key and one that fills in
 * arguments; the private constructor blocks instances.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The API's messages from the message bundle.
 */
public final class SDResourceBundle
{
	private SDResourceBundle()
	{
	}

	/** The bundle's text for the key (the key itself when the bundle has none). */
	public static String getI18nMsg(String key)
	{
		return SDPAPIUtil.getI18NString(key);
	}

	/** The bundle's text for the key with the arguments put in. */
	public static String getI18nMsg(String key, Object[] args)
	{
		return SDPAPIUtil.getI18NString(key, args);
	}
}
