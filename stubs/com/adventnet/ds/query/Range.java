package com.adventnet.ds.query;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: which rows of a result to return. The start index is the position of the first row,
 * counted from 1; 0 also means the first row (the code calls both new Range(0, 25) and
 * new Range(1, 1) for "from the first row"). A count of 0 or less means all remaining rows
 * (new Range(0, -1)).
 */
public class Range
{
	private final int startIndex;
	private final int numOfObjects;

	public Range(int startIndex, int numOfObjects)
	{
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getNumOfObjects()
	{
		return numOfObjects;
	}

	@Override
	public String toString()
	{
		return "Range(" + startIndex + ", " + numOfObjects + ")";
	}
}
