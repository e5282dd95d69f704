package com.adventnet.iam.security;

/**
 * Stand-in for the maker's security filter: the failure of an input check against its rules.
 */
public class IAMSecurityException extends Exception
{
	public IAMSecurityException(String message)
	{
		super(message);
	}

	/** The error code the failure was raised with (its message). */
	public String getErrorCode()
	{
		return getMessage();
	}
}
