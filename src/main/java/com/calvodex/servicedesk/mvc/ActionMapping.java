/*
 * Holds one mapping read by ActionServlet.init. The type and form class are read only within the
 * package. An action calls findForward to pick a declared forward by name.
 */
package com.calvodex.servicedesk.mvc;

import java.util.Set;

/**
 * One entry of the action mappings file: the request path, its action class, its form class and
 * its named forwards.
 */
public class ActionMapping
{
	private final String path;
	private final String type;
	private final String formType;
	private final Set<String> forwards;

	/**
	 * The forwards set is the one built in ActionServlet.init and is kept, not copied.
	 */
	ActionMapping(String path, String type, String formType, Set<String> forwards)
	{
		this.path = path;
		this.type = type;
		this.formType = formType;
		this.forwards = forwards;
	}

	/** The named forward, or null when the mapping does not declare that name. */
	public ActionForward findForward(String name)
	{
		// A new non-redirect forward is made on each call, with the name also used as the path, so
		// JsonView reports that name.
		return forwards.contains(name) ? new ActionForward(name, name, false) : null;
	}

	public String getPath()
	{
		return path;
	}

	String getType()
	{
		return type;
	}

	String getFormType()
	{
		// This is null when the mapping has no "form" entry, and ActionServlet then passes a null
		// form to execute.
		return formType;
	}
}
