package com.adventnet.ds.query;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: the named comparators the code uses (see Criteria for all of them).
 */
public final class QueryConstants
{
	public static final int EQUAL = 0;
	public static final int IN = 8;
	public static final int NOT_IN = 9;

	private QueryConstants()
	{
	}
}
