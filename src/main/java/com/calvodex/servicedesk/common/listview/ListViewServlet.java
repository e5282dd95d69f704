/*
 * Serves list views as JSON. init loads listviews.json once. Each GET looks up the named view,
 * merges the request parameters into the per-user state held in memory, builds the query through
 * the view's controller, runs it, and renders headers and cells through the view's transformer.
 * The controller and transformer are created by reflection on every request, so they carry nothing
 * between requests. Any failure after the view is found is logged and answered with status 500.
 */
package com.calvodex.servicedesk.common.listview;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

/**
 * The list views: GET /servlet/ListViewServlet?view=NAME. The view's definition (listviews.json:
 * "controller", "transformer", "title", "columns" as {alias, displayName, headerVisible}, and for
 * views without a controller of their own the query base read by SDTableRetrieverAction) names
 * its controller and transformer. The request parameters are the view's state parameters, which
 * are kept for the user between requests on the view; PrintPrev=true asks for the print preview
 * (request attribute PrintPrev). The controller builds the query, the query is run, and every
 * header and cell is rendered by the transformer. Answer: JSON {view, title, headers: [{name,
 * value}], rows: [{alias: rendered value}], state}.
 */
public class ListViewServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(ListViewServlet.class.getName());
	/**
	 * Keyed by user id and view name, e.g. "42/requests". Parameters only accumulate, so one sent
	 * on an earlier request stays until a later request overwrites it.
	 */
	private final Map<String, Map<String, Object>> states = new ConcurrentHashMap<>();
	/**
	 * Written once in init and only read afterwards.
	 */
	private JSONObject views;

	@Override
	public void init() throws ServletException
	{
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("listviews.json")) {
			views = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String viewName = request.getParameter("view");
		// A missing view parameter and an unknown view name both end in 404.
		JSONObject definition = viewName == null ? null : views.optJSONObject(viewName);
		if (definition == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such list view");
			return;
		}
		Map<String, Object> state = states.computeIfAbsent(MDHThreadLocal.getUserId() + "/" + viewName, k -> new ConcurrentHashMap<>());
		// Only the first value of a repeated parameter is kept, and view and authtoken are left
		// out, so they never enter the stored or echoed state.
		for (String name : request.getParameterMap().keySet()) {
			if (!"view".equals(name) && !"authtoken".equals(name)) {
				state.put(name, request.getParameter(name));
			}
		}
		if (request.getParameter("PrintPrev") != null) {
			request.setAttribute("PrintPrev", request.getParameter("PrintPrev"));
		}
		ViewContext viewContext = new ViewContext(viewName, definition, request, state);
		try {
			// The class must have a no-arg constructor and be assignable to the expected type;
			// otherwise the reflective or cast exception becomes the 500 below.
			SDTableRetrieverAction controller = (SDTableRetrieverAction) instance(definition.optString("controller", SDTableRetrieverAction.class.getName()));
			SDDefaultTransformer transformer = (SDDefaultTransformer) instance(definition.optString("transformer", SDDefaultTransformer.class.getName()));
			SelectQuery query = controller.fetchAndCacheSelectQuery(viewContext);
			List<Map<String, Object>> rows = run(query);

			JSONArray headers = new JSONArray();
			JSONArray renderedRows = new JSONArray();
			// One empty object per row is created up front, so the column loop below can fill row
			// r by index.
			rows.forEach(row -> renderedRows.put(new JSONObject()));
			JSONArray columns = definition.getJSONArray("columns");
			for (int i = 0; i < columns.length(); i++) {
				JSONObject column = columns.getJSONObject(i);
				String alias = column.getString("alias");
				// One context per column is reused for the header and all of that column's cells,
				// with setRow swapping the row before each cell. With 2 columns and 3 rows, the
				// transformer renders 2 headers and 6 cells.
				DefaultTransformerContext context = new DefaultTransformerContext(viewContext, alias, columnConfiguration(column), column.optString("displayName", alias));
				transformer.renderHeader(context);
				// The transformer leaves its output under the VALUE rendered attribute, which is
				// read after each render call.
				headers.put(new JSONObject().put("name", alias).put("value", context.getRenderedAttributes().get("VALUE")));
				for (int r = 0; r < rows.size(); r++) {
					context.setRow(rows.get(r));
					transformer.renderCell(context);
					renderedRows.getJSONObject(r).put(alias, context.getRenderedAttributes().get("VALUE"));
				}
			}
			JSONObject answer = new JSONObject().put("view", viewName).put("title", controller.getTitle(viewContext))
				.put("headers", headers).put("rows", renderedRows).put("state", new JSONObject(state));
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().print(answer);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "List view " + viewName + " failed", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The list view could not be shown");
		}
	}

	private static Object instance(String className) throws ReflectiveOperationException
	{
		// getDeclaredConstructor also finds a non-public constructor, but newInstance then throws
		// unless that constructor is accessible.
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** The column's ACColumnConfiguration row. */
	private static DataObject columnConfiguration(JSONObject column)
	{
		Row row = new Row("ACColumnConfiguration");
		row.set("COLUMNALIAS", column.getString("alias"));
		// A column without headerVisible counts as visible.
		row.set("ISHEADERVISIBLE", column.optBoolean("headerVisible", true));
		DataObject configuration = DataAccessUtil.getInstance().constructDataObject();
		configuration.addRow(row);
		return configuration;
	}

	/** The query's rows, each value under its select column's alias (or name). */
	private static List<Map<String, Object>> run(SelectQuery query) throws Exception
	{
		List<Column> columns = query.getSelectColumns();
		return SDQueryExecutor.execQuery(query, dataSet -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			while (dataSet.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 0; i < columns.size(); i++) {
					Column column = columns.get(i);
					// Values are read by 1-based position in select order. If two columns share a
					// key, the later value wins; e.g. two select columns both aliased ciName keep
					// only the second.
					row.put(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName(), dataSet.getValue(i + 1));
				}
				rows.add(row);
			}
			return rows;
		});
	}
}
