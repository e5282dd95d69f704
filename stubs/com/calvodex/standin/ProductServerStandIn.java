package com.calvodex.standin;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the servers of the integrated products that this machine lacks, on a plain JDK
 * HttpServer listening on all interfaces (the program reaches "localhost" by this machine's host
 * name). It answers the paths the program calls:
 * - the monitoring products' connection check (OpManager, Applications Manager): 200, the server
 *   is up;
 * - the endpoint-management server's (see UEMServerStandIn, whose API key is printed at start).
 * Start: java -cp target/classes com.calvodex.standin.ProductServerStandIn [port] (default 8090).
 */
public final class ProductServerStandIn
{
	public static final String CONNECTION_CHECK = "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";

	private ProductServerStandIn()
	{
	}

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(CONNECTION_CHECK, exchange -> UEMServerStandIn.reply(exchange, 200, "{\"status\":\"running\"}"));
		UEMServerStandIn.register(server);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port);
		System.out.println("Product server stand-in listening on port " + port);
		System.out.println("Endpoint-management server stand-in API key: " + UEMServerStandIn.API_KEY);
	}
}
