/*
 * Produces a new 128-bit random value on each call, written as 32 lowercase hex characters, and
 * attaches it to the current request only, so nothing is kept between calls.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plain stand-in for the single sign-on into the endpoint-management server's pages (sign-in
 * services are not rebuilt): a random ticket is handed to the page as the request attribute
 * "authTicket". Nothing on the other side checks it.
 */
public final class SDPAuthenticationUtil
{
	private static final SDPAuthenticationUtil INSTANCE = new SDPAuthenticationUtil();

	private SDPAuthenticationUtil()
	{
	}

	public static SDPAuthenticationUtil getInstance()
	{
		return INSTANCE;
	}

	public void createAuthendicationTicket(HttpServletRequest request, HttpServletResponse response)
	{
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		request.setAttribute("authTicket", HexFormat.of().formatHex(random));
	}
}
