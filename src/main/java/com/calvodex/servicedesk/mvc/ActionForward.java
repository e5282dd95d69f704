/*
 * Holds a forward's name, path and redirect flag. ActionServlet redirects to the path when the
 * flag is set and otherwise lets JsonView report the name as "forward".
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where an action sends the request next: a named forward of its mapping, or a path. A redirect
 * forward is answered with an HTTP redirect to its path.
 */
public class ActionForward
{
	private final String name;
	private final String path;
	private final boolean redirect;

	public ActionForward(String path)
	{
		// This is not a redirect, so JsonView renders this forward.
		this(path, false);
	}

	public ActionForward(String path, boolean redirect)
	{
		// For a path-only forward, the path also serves as the name reported by JsonView.
		this(path, path, redirect);
	}

	ActionForward(String name, String path, boolean redirect)
	{
		this.name = name;
		this.path = path;
		this.redirect = redirect;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public boolean getRedirect()
	{
		return redirect;
	}
}
