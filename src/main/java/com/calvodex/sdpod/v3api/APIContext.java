/*
 * Keeps per-thread API state in two thread locals: a stack of requests that APIServlet.process
 * pushes and pops around each call, and a map of values such as the client address. The innermost
 * request answers getAPIRequest, while the outermost one supplies the signed-in user. Both thread
 * locals are cleared only when the last request is popped, so every push needs a matching pop.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import com.calvodex.mdh.MDHThreadLocal;

/**
 * The thread's API state: the request being served (an internal call nests inside the request
 * that made it and gives it back when done), the caller's address and agent, and values kept for
 * the length of the call.
 */
public final class APIContext
{
	private static final ThreadLocal<Deque<APIRequest>> REQUESTS = ThreadLocal.withInitial(ArrayDeque::new);
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private APIContext()
	{
	}

	public static APIRequest getAPIRequest()
	{
		// peek reads the top of the deque, which is the most recently pushed (innermost) request,
		// and gives null when nothing was pushed.
		return REQUESTS.get().peek();
	}

	static void push(APIRequest request)
	{
		REQUESTS.get().push(request);
	}

	/** Ends the current request; when it was the outermost one the thread's values go too. */
	static void pop()
	{
		// ArrayDeque.pop throws NoSuchElementException when nothing was pushed.
		REQUESTS.get().pop();
		if (REQUESTS.get().isEmpty()) {
			// Removing the entries, rather than emptying them, means the next get on this thread
			// builds a fresh deque and map through withInitial.
			REQUESTS.remove();
			VALUES.remove();
		}
	}

	/** The user of the outermost request of the thread, or null outside a request. */
	public static Long getLoggedInUserId()
	{
		// peekLast reads the bottom of the stack, which is the first request pushed.
		APIRequest first = REQUESTS.get().peekLast();
		return first == null ? null : first.userId;
	}

	public static Map<String, Object> getThreadLocal()
	{
		// Returns the live map, not a copy: APIServlet.service puts client_ip and user_agent into
		// it before process pushes, and they last until the outermost pop.
		return VALUES.get();
	}

	public static String getClientIP()
	{
		return (String) VALUES.get().get("client_ip");
	}

	public static String getUserAgent()
	{
		return (String) VALUES.get().get("user_agent");
	}

	/** The thread's portal: its helpdesk id as text, or null. */
	public static String getCurrentPortal()
	{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		return helpdeskId == null ? null : helpdeskId.toString();
	}

	public static void storeCurrentPortal(String portal)
	{
		// A portal that is not a number makes Long.valueOf throw NumberFormatException.
		MDHThreadLocal.setHelpdeskId(portal == null ? null : Long.valueOf(portal));
	}
}
