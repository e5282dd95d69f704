/*
 * Maps the HTTP method seen by APIServlet.service to the operation that process and APIResult work
 * with.
 */
package com.calvodex.sdpod.v3api;

/**
 * The four operations of the API. POST adds, GET reads one record or a list, PUT updates and
 * DELETE deletes.
 */
public enum EntityOperation
{
	ADD, GET, UPDATE, DELETE;

	public static EntityOperation forHttpMethod(String method)
	{
		// The match is case-sensitive, and a null method throws NullPointerException from the
		// switch.
		switch (method) {
			case "POST": return ADD;
			case "PUT": return UPDATE;
			case "DELETE": return DELETE;
			default: return GET;
		}
	}
}
