/*
 * Front controller for *.do. init reads action-mappings.json into mappings once. service looks up
 * the mapping and gets the cached action. For a multipart request it saves the files and lists
 * them in MULTIPART_FORM_REQUEST, then creates and fills the form and calls execute by reflection.
 * Finally it redirects or renders the returned forward through JsonView. Temporary upload files
 * are deleted in the finally block, so an action must read them within execute.
 */
package com.calvodex.servicedesk.mvc;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadedFileItem;

/**
 * The front controller for *.do. The mappings file (action-mappings.json on the class path) gives
 * each path its action class, form class and forwards. The form is filled from the request
 * parameters (the files of a multipart upload go to the request attribute MULTIPART_FORM_REQUEST)
 * and kept as a request attribute under its class's simple name,
 * the action's execute(mapping, form, request, response) is called, and the forward it
 * returns is rendered by the JSON view. An action that returns null has written the response
 * itself.
 */
public class ActionServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(ActionServlet.class.getName());
	/**
	 * The mappings are filled only in init and only read afterwards.
	 */
	private final Map<String, ActionMapping> mappings = new HashMap<>();
	/**
	 * One action instance per path is created lazily and shared by every later request to that
	 * path, including concurrent ones.
	 */
	private final Map<String, Object> actions = new HashMap<>();
	/** Request attribute with the uploaded files of a multipart request (a list of UploadedFileItem). */
	public static final String MULTIPART_FORM_REQUEST = "MULTIPART_FORM_REQUEST";

	@Override
	public void init() throws ServletException
	{
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("action-mappings.json")) {
			JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (String path : all.keySet()) {
				JSONObject m = all.getJSONObject(path);
				HashSet<String> forwards = new HashSet<>();
				// A mapping without "forwards" gets an empty set, so findForward returns null for
				// every name.
				m.optJSONArray("forwards", new JSONArray()).forEach(f -> forwards.add((String) f));
				mappings.put(path, new ActionMapping(path, m.getString("type"), m.optString("form", null), forwards));
			}
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The servlet path must equal a top-level key of the mappings file exactly.
		ActionMapping mapping = mappings.get(request.getServletPath());
		if (mapping == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// This starts empty so the finally block can always iterate, even when the action lookup
		// fails before any upload is read.
		List<UploadedFileItem> uploads = List.of();
		try {
			Object action = getAction(mapping);
			// Uploads are saved before the form is filled and execute is called, so the action
			// finds the files in MULTIPART_FORM_REQUEST.
			if (request.getContentType() != null && request.getContentType().toLowerCase().startsWith("multipart/form-data")) {
				uploads = readUploads(request);
			}
			ActionForm form = null;
			if (mapping.getFormType() != null) {
				// A fresh form is made for each request from its no-argument constructor.
				form = (ActionForm) Class.forName(mapping.getFormType()).getDeclaredConstructor().newInstance();
				populate(form, request);
				// The form is stored under its simple class name, so JsonView renders its bean
				// properties as one of the attributes.
				request.setAttribute(form.getClass().getSimpleName(), form);
			}
			// The method is found by its exact parameter types, so an action needs a public
			// execute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse).
			Method execute = action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
			ActionForward forward = (ActionForward) execute.invoke(action, mapping, form, request, response);
			// The upload list is removed before rendering; otherwise JsonView would render it,
			// since it reports every request attribute.
			request.removeAttribute(MULTIPART_FORM_REQUEST);
			// A null forward, or a response the action already committed, ends the request with
			// the action's own output.
			if (forward == null || response.isCommitted()) {
				return;
			}
			if (forward.getRedirect()) {
				response.sendRedirect(forward.getPath());
				return;
			}
			JsonView.render(forward, request, response);
		} catch (InvocationTargetException e) {
			LOGGER.log(Level.SEVERE, "Action failed for " + mapping.getPath(), e.getCause());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		} finally {
			// This runs on every outcome, so the temporary files live only for the duration of
			// this request. Items for failed saves carry no file, hence the null check.
			for (UploadedFileItem item : uploads) {
				if (item.getUploadedFile() != null) {
					item.getUploadedFile().delete();
				}
			}
		}
	}

	/**
	 * Saves each file of the multipart request to a temporary file and, when there is any, hands the
	 * list on in the request attribute MULTIPART_FORM_REQUEST. A file that cannot be saved is listed
	 * with the error. The form fields stay request parameters.
	 */
	public static List<UploadedFileItem> readUploads(HttpServletRequest request) throws IOException, ServletException
	{
		ArrayList<UploadedFileItem> items = new ArrayList<>();
		for (Part part : request.getParts()) {
			// A part without a submitted file name is an ordinary form field and stays readable as
			// a request parameter.
			if (part.getSubmittedFileName() == null) {
				continue;
			}
			File file = null;
			try (InputStream in = part.getInputStream()) {
				// Each file gets its own temporary file, deleted in service's finally block.
				file = File.createTempFile("upload", ".tmp");
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				items.add(new UploadedFileItem(part.getSubmittedFileName(), file, part.getSize()));
			} catch (IOException e) {
				// A partly written temporary file is deleted at once. The item is still listed,
				// carrying the error, so the action can report it.
				if (file != null) {
					file.delete();
				}
				LOGGER.log(Level.WARNING, "Uploaded file not saved: " + part.getSubmittedFileName(), e);
				items.add(new UploadedFileItem(part.getSubmittedFileName(), new IAMSecurityException("UPLOAD_FAILED")));
			}
		}
		// The attribute is set only when a file part exists, so a multipart form without files
		// leaves it absent.
		if (!items.isEmpty()) {
			request.setAttribute(MULTIPART_FORM_REQUEST, items);
		}
		return items;
	}

	/**
	 * This is synchronized so two first requests to a path cannot create two instances.
	 */
	private synchronized Object getAction(ActionMapping mapping) throws ReflectiveOperationException
	{
		Object action = actions.get(mapping.getPath());
		if (action == null) {
			action = Class.forName(mapping.getType()).getDeclaredConstructor().newInstance();
			actions.put(mapping.getPath(), action);
		}
		return action;
	}

	/** Sets each writable form property that has a request parameter of the same name. */
	static void populate(ActionForm form, HttpServletRequest request) throws ReflectiveOperationException
	{
		try {
			// The bean introspection includes the read-only class property, which has no setter
			// and is skipped below.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(form.getClass()).getPropertyDescriptors()) {
				Method setter = pd.getWriteMethod();
				String[] values = request.getParameterValues(pd.getName());
				if (setter == null || values == null) {
					continue;
				}
				Class<?> type = pd.getPropertyType();
				Object value;
				if (type == String[].class) {
					value = values;
				} else if (type == Long[].class) {
					// Blank entries are dropped, so the values "1", " " and "3" give [1, 3].
					value = java.util.Arrays.stream(values).filter(v -> !v.trim().isEmpty()).map(v -> Long.valueOf(v.trim())).toArray(Long[]::new);
				} else if (type == String.class) {
					// Only the first value is kept for a single String property.
					value = values[0];
				} else if (values[0].isEmpty()) {
					continue;
				} else if (type == int.class || type == Integer.class) {
					value = Integer.valueOf(values[0].trim());
				} else if (type == long.class || type == Long.class) {
					value = Long.valueOf(values[0].trim());
				} else if (type == boolean.class || type == Boolean.class) {
					// A checkbox's "on" counts as true, as does "true" in any case. Anything else
					// gives false.
					value = Boolean.valueOf(values[0].trim()) || "on".equalsIgnoreCase(values[0].trim());
				} else {
					continue;
				}
				setter.invoke(form, value);
			}
		} catch (java.beans.IntrospectionException e) {
			throw new ReflectiveOperationException(e);
		}
	}
}
