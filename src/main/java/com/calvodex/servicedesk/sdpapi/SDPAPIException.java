/*
 * A checked exception that carries only a message, with no cause and no code.
 */
package com.calvodex.servicedesk.sdpapi;

/**
 * A request to the API that is refused, such as one with an unknown API key.
 */
public class SDPAPIException extends Exception
{
	public SDPAPIException(String message)
	{
		super(message);
	}
}
