package com.adventnet.client.view.web;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Stand-in for the list-view framework's view context: one request on one list view. It holds the
 * view's definition (from listviews.json), the request, and the view's state parameters, which
 * the list-view servlet keeps for the user between requests on the same view.
 */
public class ViewContext
{
	private final String viewName;
	private final JSONObject definition;
	private final HttpServletRequest request;
	private final Map<String, Object> state;

	public ViewContext(String viewName, JSONObject definition, HttpServletRequest request, Map<String, Object> state)
	{
		this.viewName = viewName;
		this.definition = definition;
		this.request = request;
		this.state = state;
	}

	public String getViewName()
	{
		return viewName;
	}

	/** The view's definition: base table, joins, columns, controller and transformer. */
	public JSONObject getDefinition()
	{
		return definition;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public Object getStateParameter(String name)
	{
		return state.get(name);
	}

	public void setStateParameter(String name, Object value)
	{
		state.put(name, value);
	}
}
