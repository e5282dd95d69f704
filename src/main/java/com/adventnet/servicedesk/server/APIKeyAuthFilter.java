/*
 * Checks a technician API key on every request before it reaches a servlet. doFilter takes the key
 * from the header, or from the parameter when the header is absent, and resolves it to a user id
 * through getUserId. Only then does it set the thread context and pass the request on. The thread
 * context and current request are cleared in finally, so a pooled thread never carries one
 * caller's identity into the next request.
 */
package com.adventnet.servicedesk.server;

import java.io.IOException;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

/**
 * Stand-in for the sign-in service: there are no login pages. The user is resolved from the
 * technician API key (header "authtoken", or the parameter of that name) against the TechnicianKey
 * table, and the thread context is set to that user and the default helpdesk. A request without a
 * valid key is refused with 401, except on the servlets that check the key themselves.
 */
public class APIKeyAuthFilter implements Filter
{
	/** Servlets that check the caller's API key themselves: the data exchange with remote servers. */
	private static final Set<String> SELF_AUTHENTICATED = Set.of("/servlet/RemoteDataServlet");

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		// Requests to the listed paths get no thread context at all; the servlet there must do its
		// own checking.
		if (SELF_AUTHENTICATED.contains(request.getServletPath())) {
			chain.doFilter(req, res);
			return;
		}
		String key = request.getHeader("authtoken");
		// An empty header counts as absent, so the parameter is tried next.
		if (key == null || key.isEmpty()) {
			key = request.getParameter("authtoken");
		}
		try {
			Long userId = key == null || key.isEmpty() ? null : getUserId(key);
			if (userId == null) {
				((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid or missing authtoken");
				return;
			}
			MDHThreadLocal.setUserId(userId);
			com.adventnet.iam.security.SecurityUtil.setCurrentRequest(request);
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			chain.doFilter(req, res);
		} catch (IOException | ServletException e) {
			// I/O and servlet errors are rethrown unchanged; anything else is wrapped so doFilter
			// keeps its declared exceptions.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			MDHThreadLocal.remove();
			com.adventnet.iam.security.SecurityUtil.setCurrentRequest(null);
		}
	}

	private static Long getUserId(String key) throws Exception
	{
		try {
			Long userId = SDPAPIUtil.getInstance().getTechnicianID(SDPAPIUtil.getInstance().authenticateTech(key));
			// -1 from the lookup means no technician matches the key; it and an SDPAPIException
			// both end as null, which doFilter answers with 401.
			return userId == -1L ? null : userId;
		} catch (SDPAPIException e) {
			return null;
		}
	}
}
