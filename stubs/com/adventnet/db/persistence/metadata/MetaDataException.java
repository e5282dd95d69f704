package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the framework's persistence layer (table metadata), written from how this code
 * base calls it: reading or changing table definitions failed.
 */
public class MetaDataException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MetaDataException(String message)
	{
		super(message);
	}

	public MetaDataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
