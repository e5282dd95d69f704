/*
 * SUCCESS and INFO share code 2000 and FAILED has 4000; EntityMessages takes the record's status
 * from these.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * The outcome of an API call or of one of its messages, with the response_status code it shows.
 */
public enum MessageType
{
	SUCCESS(2000), INFO(2000), FAILED(4000);

	private final int statusCode;

	MessageType(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
