/*
 * Dispatches each request under this servlet to a static handler method chosen by
 * api-routes.properties. init loads the route table once from the classpath before any request.
 * service trims the slashes from the path info to form the key and looks up its "Class.method"
 * target. On first use the target is resolved by reflection and cached per route. An unknown route
 * gets 404. An exception thrown inside a handler is logged and becomes a 500 if the response is
 * not yet committed.
 */
package com.calvodex.ads.fw.server;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps /api/&lt;area&gt;/&lt;name&gt; to the static handler method (HttpServletRequest,
 * HttpServletResponse) that api-routes.properties names as Class.method.
 */
public class ApiServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(ApiServlet.class.getName());
	private final Properties routes = new Properties();
	/**
	 * Resolved handlers keyed by route; concurrent because service runs on many request threads.
	 * Two threads racing on one route both resolve the same method, and the later put overwrites
	 * the earlier.
	 */
	private final Map<String, Method> handlers = new ConcurrentHashMap<>();

	@Override
	public void init() throws ServletException
	{
		try (InputStream in = ApiServlet.class.getClassLoader().getResourceAsStream("api-routes.properties")) {
			routes.load(in);
		} catch (IOException e) {
			throw new ServletException("The API routes can not be read", e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Example: the path info "/compliance/getScheduleStatus/" gives the key
		// "compliance/getScheduleStatus". A null path info gives the empty key.
		String route = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll("^/+|/+$", "");
		String target = routes.getProperty(route);
		if (target == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			Method handler = handlers.get(route);
			if (handler == null) {
				int dot = target.lastIndexOf('.');
				// The target splits at its last dot, so "a.b.Handler.run" names class a.b.Handler
				// and method run.
				handler = Class.forName(target.substring(0, dot)).getMethod(target.substring(dot + 1), HttpServletRequest.class, HttpServletResponse.class);
				handlers.put(route, handler);
			}
			handler.invoke(null, request, response);
		} catch (InvocationTargetException e) {
			LOGGER.log(Level.SEVERE, "Exception in the handler of " + route, e.getCause());
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (ReflectiveOperationException e) {
			throw new ServletException("No handler " + target, e);
		}
	}
}
