/*
 * Carries an error code next to the message and cause, so a catcher can choose the page text by
 * code and still keep the underlying failure.
 */
package com.adventnet.servicedesk;

/**
 * A service desk failure with an error code (such as ER_PASSWORD_ENCRYPT_FAILED) by which the
 * pages pick the message to show.
 */
public class ServiceDeskException extends Exception
{
	private final String errorCode;

	public ServiceDeskException(String errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}
}
