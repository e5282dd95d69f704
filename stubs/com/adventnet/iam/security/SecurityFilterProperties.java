package com.adventnet.iam.security;

import java.io.File;
import java.util.Set;

import com.adventnet.servicedesk.server.ServiceDeskServer;

/**
 * Stand-in for the maker's security filter: the web contexts the filter guards. This program
 * serves one, its root context, whose folder is <data dir>/webapps/ROOT/.
 */
public final class SecurityFilterProperties
{
	private SecurityFilterProperties()
	{
	}

	public static Set<String> getServiceWebContexts()
	{
		return Set.of(ServiceDeskServer.getDataDir().getAbsolutePath() + File.separator + "webapps" + File.separator + "ROOT" + File.separator);
	}
}
