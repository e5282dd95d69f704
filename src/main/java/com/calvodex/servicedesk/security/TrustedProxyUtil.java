/*
 * Returns the peer address that the servlet container reports and ignores forwarding headers.
 * Behind a proxy, that address is the proxy's own.
 */
package com.calvodex.servicedesk.security;

import javax.servlet.http.HttpServletRequest;

/**
 * The client's address behind trusted proxies. No proxy is set up as trusted here, so headers
 * such as X-Forwarded-For, which any client can send, are not believed.
 */
public final class TrustedProxyUtil
{
	private TrustedProxyUtil()
	{
	}

	/** The address the request came from. */
	public static String getClientIP(HttpServletRequest request)
	{
		return request.getRemoteAddr();
	}
}
