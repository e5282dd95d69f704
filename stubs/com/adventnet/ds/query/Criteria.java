package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: a condition on a column, or two conditions joined by AND or OR.
 * <p>
 * Comparators, as the code's own comments give them: 0 equal (a null value means IS NULL),
 * 1 not equal (null means IS NOT NULL), 2 like, 3 not like (with '*' as the wildcard),
 * 4 greater or equal, 5 greater than, 6 less or equal, 7 less than, 8 in, 9 not in (an array, a
 * Collection or a sub-query as DerivedColumn), 10 starts with, 12 and 22 contain, 14 between (two
 * values). When caseSensitive is false, strings are compared ignoring case. A value that is a
 * Column compares the two columns. Criteria are immutable: and() and or() return a new one.
 */
public class Criteria
{
	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria leftCriteria;
	private final Criteria rightCriteria;
	private final String operator;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.leftCriteria = null;
		this.rightCriteria = null;
		this.operator = null;
	}

	private Criteria(Criteria leftCriteria, String operator, Criteria rightCriteria)
	{
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.leftCriteria = leftCriteria;
		this.rightCriteria = rightCriteria;
		this.operator = operator;
	}

	public Criteria and(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, " AND ", criteria);
	}

	public Criteria and(Column column, Object value, int comparator)
	{
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, " OR ", criteria);
	}

	public Criteria or(Column column, Object value, int comparator)
	{
		return or(new Criteria(column, value, comparator));
	}

	/** Left side of an AND/OR; null for a single condition. */
	public Criteria getLeftCriteria()
	{
		return leftCriteria;
	}

	/** Right side of an AND/OR; null for a single condition. */
	public Criteria getRightCriteria()
	{
		return rightCriteria;
	}

	/** " AND " or " OR " for a combined criteria; null for a single condition. */
	public String getOperator()
	{
		return operator;
	}

	public Column getColumn()
	{
		return column;
	}

	public Object getValue()
	{
		return value;
	}

	public int getComparator()
	{
		return comparator;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	@Override
	public String toString()
	{
		if (operator != null) {
			return "(" + leftCriteria + operator + rightCriteria + ")";
		}
		return column + " <" + comparator + (caseSensitive ? "" : ",ci") + "> " + valueString(value);
	}

	private static String valueString(Object value)
	{
		if (value instanceof String) {
			return "'" + value + "'";
		}
		return isList(value) ? toList(value).toString() : String.valueOf(value);
	}

	/** True for a value that is a list of values: a Collection or an array. */
	public static boolean isList(Object value)
	{
		return value instanceof Collection || (value != null && value.getClass().isArray());
	}

	/** The values of a Collection or an array, or else the value alone. */
	public static List<Object> toList(Object value)
	{
		List<Object> values = new ArrayList<>();
		if (value instanceof Collection) {
			values.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
		} else {
			values.add(value);
		}
		return values;
	}
}
