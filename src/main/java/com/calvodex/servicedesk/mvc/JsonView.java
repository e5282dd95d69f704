/*
 * Renders a forward as one JSON object holding the forward's name, the request attributes and the
 * messages that actions added through addMessage. Attributes are converted by type: iterators
 * become lists, rows become column objects, forms become bean objects, JSON-friendly values are
 * wrapped, and anything else becomes its text.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one view of the application: a forward is answered as JSON holding the forward's name, the
 * request attributes the action set (an iterator as the list of its items, a row as its columns),
 * and the messages it added.
 */
public final class JsonView
{
	/** Request attribute holding the messages (JSON objects with type and message). */
	public static final String MESSAGES = "com.calvodex.servicedesk.mvc.messages";

	private JsonView()
	{
	}

	public static void addMessage(HttpServletRequest request, String type, String message)
	{
		@SuppressWarnings("unchecked")
		List<JSONObject> messages = (List<JSONObject>) request.getAttribute(MESSAGES);
		if (messages == null) {
			messages = new ArrayList<>();
			request.setAttribute(MESSAGES, messages);
		}
		messages.add(new JSONObject().put("type", type).put("message", message));
	}

	/** A row as JSON: its columns with their values. */
	private static JSONObject rowJSON(com.adventnet.persistence.Row row)
	{
		JSONObject json = new JSONObject();
		for (String column : row.getColumns()) {
			// JSONObject.NULL keeps a null column in the output; putting a plain null would remove
			// the key instead.
			json.put(column, row.get(column) == null ? JSONObject.NULL : row.get(column));
		}
		return json;
	}

	static void render(ActionForward forward, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		JSONObject attributes = new JSONObject();
		for (String name : Collections.list(request.getAttributeNames())) {
			// The messages are sent separately, and attributes the container sets, under javax. or
			// org.eclipse., are not sent.
			if (!name.equals(MESSAGES) && !name.startsWith("javax.") && !name.startsWith("org.eclipse.")) {
				Object value = request.getAttribute(name);
				// An iterator is drained here, so it cannot be read again after rendering.
				if (value instanceof java.util.Iterator) {
					List<Object> items = new ArrayList<>();
					((java.util.Iterator<?>) value).forEachRemaining(item -> items.add(item instanceof com.adventnet.persistence.Row ? rowJSON((com.adventnet.persistence.Row) item) : item));
					value = items;
				}
				boolean plain = value instanceof Number || value instanceof Boolean || value instanceof CharSequence || value instanceof JSONObject
					|| value instanceof JSONArray || value instanceof java.util.Map || value instanceof java.util.Collection || value.getClass().isArray();
				// A form is checked before the plain types and becomes a JSON object of its
				// getters. Any other value, such as a date, is sent as its toString text.
				attributes.put(name, value instanceof ActionForm ? new JSONObject(value) : plain ? JSONObject.wrap(value) : String.valueOf(value));
			}
		}
		Object messages = request.getAttribute(MESSAGES);
		JSONObject view = new JSONObject()
			.put("forward", forward.getName())
			.put("attributes", attributes)
			.put("messages", messages != null ? messages : Collections.emptyList());
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(view);
	}
}
