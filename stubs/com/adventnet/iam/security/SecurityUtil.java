package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the security framework's request helpers, with the members the code calls.
 */
public final class SecurityUtil
{
	private SecurityUtil()
	{
	}

	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

	/** The request the calling thread is serving (set by the sign-in filter), or null. */
	public static HttpServletRequest getCurrentRequest()
	{
		return CURRENT_REQUEST.get();
	}

	/** Binds the request to the calling thread; null unbinds it. */
	public static void setCurrentRequest(HttpServletRequest request)
	{
		if (request == null) {
			CURRENT_REQUEST.remove();
		} else {
			CURRENT_REQUEST.set(request);
		}
	}

	/** The request's path inside the application, without the context path and the query. */
	public static String getRequestPath(HttpServletRequest request)
	{
		return request.getRequestURI().substring(request.getContextPath().length());
	}
}
