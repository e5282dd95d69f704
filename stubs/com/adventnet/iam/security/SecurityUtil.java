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

	/** The path the request asked for, without the query. */
	public static String getRequestURI(HttpServletRequest request)
	{
		return request.getRequestURI();
	}

	/** The path with repeated slashes and "." and ".." segments resolved. */
	public static String getNormalizedURI(String uri)
	{
		try {
			return uri == null ? null : new java.net.URI(uri.replaceAll("/{2,}", "/")).normalize().getRawPath();
		} catch (java.net.URISyntaxException e) {
			return uri;
		}
	}

	/** The request's path inside the application, without the context path and the query. */
	public static String getRequestPath(HttpServletRequest request)
	{
		return request.getRequestURI().substring(request.getContextPath().length());
	}

	/** An XML parser that refuses document types, so no external entity is ever read. */
	public static javax.xml.parsers.DocumentBuilder getDocumentBuilder() throws javax.xml.parsers.ParserConfigurationException
	{
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
}
