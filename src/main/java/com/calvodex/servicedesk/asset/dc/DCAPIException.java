/*
 * Checked exception with message and cause, raised when a server request fails.
 */
package com.calvodex.servicedesk.asset.dc;

/**
 * A request to the endpoint-management server that it refused or could not carry out.
 */
public class DCAPIException extends Exception
{
	public DCAPIException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
