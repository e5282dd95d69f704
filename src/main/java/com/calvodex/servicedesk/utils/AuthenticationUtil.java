/*
 * Builds the default OAuth redirect address by appending /oauth/redirect to this server's URL.
 * URI.create throws an IllegalArgumentException if the result is not a valid URI.
 */
package com.calvodex.servicedesk.utils;

import java.net.URI;

import com.adventnet.servicedesk.server.ServiceDeskServer;

/**
 * The sign-in addresses of this server.
 */
public final class AuthenticationUtil
{
	private AuthenticationUtil()
	{
	}

	/** The default OAuth redirect URI: the address on this server an authorization server sends the user back to. */
	public static URI getRedirectUri()
	{
		return URI.create(ServiceDeskServer.getServerURL() + "/oauth/redirect");
	}
}
