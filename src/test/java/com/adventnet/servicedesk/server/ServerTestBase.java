/*
 * Starts one embedded server per JVM and gives subclasses helpers that call it over HTTP and reach
 * its database directly. Every subclass constructor runs startOnce, which creates a temporary data
 * directory and starts the server on port 0 with an in-memory H2 database in PostgreSQL mode. It
 * then reads the API key file the server writes there. url finds the port actually bound, and get
 * and post send the key in the authtoken header. sql and queryValue use RelationalAPI's
 * connections, so rows set up by a test are the ones the running server sees.
 */
package com.adventnet.servicedesk.server;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.adventnet.db.api.RelationalAPI;

/**
 * Starts the program once per test JVM (one per test class), on a free port with an in-memory database, and calls it
 * over HTTP with the administrator's API key.
 */
public abstract class ServerTestBase
{
	/**
	 * Shared by every test instance and class in the JVM, and null until startOnce has run.
	 */
	protected static Server server;
	protected static String apiKey;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	protected ServerTestBase()
	{
		startOnce();
	}

	/**
	 * synchronized together with the null check, so instances built at the same time start only
	 * one server; checked failures are rethrown unchecked so the constructor needs no throws
	 * clause.
	 */
	private static synchronized void startOnce()
	{
		if (server != null) {
			return;
		}
		try {
			File dir = Files.createTempDirectory("sdp-test").toFile();
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
			// data written through one connection is still there for the next.
			server = ServiceDeskServer.start(0, dir, "jdbc:h2:mem:sdp;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
			apiKey = Files.readString(new File(dir, ServiceDeskServer.API_KEY_FILE).toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	protected static String url(String path)
	{
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	/** GET with the administrator's key (or the given one; null sends none). */
	protected static HttpResponse<String> get(String path, String key) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)));
		if (key != null) {
			request.header("authtoken", key);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	protected static HttpResponse<String> get(String path) throws Exception
	{
		return get(path, apiKey);
	}

	/** POST of URL-encoded form fields (a=1&b=2) with the administrator's key. */
	protected static HttpResponse<String> post(String path, String form) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(url(path))).header("authtoken", apiKey)
			.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Runs one SQL statement with the values as parameters, for setting up a test's data. */
	protected static void sql(String statement, Object... values) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = connection.prepareStatement(statement)) {
			// JDBC parameters are numbered from 1, so values[0] binds to the first ?.
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/** The first column of the query's first row (the values as parameters), or null when it has no row. */
	protected static Object queryValue(String query, Object... values) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				// Only the first row's first column is read; further rows are ignored.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}
}
