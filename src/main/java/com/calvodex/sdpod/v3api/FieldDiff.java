/*
 * Immutable after construction. The three-argument constructor leaves udfHolder null for an
 * ordinary field, and old and new values, including null, are kept as given.
 */
package com.calvodex.sdpod.v3api;

/**
 * One changed field of a record: its name (or history column), the holder of a dynamic field,
 * and the old and new values.
 */
public class FieldDiff
{
	private final String fieldOrColName;
	private final String udfHolder;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue)
	{
		// Delegates with a null holder.
		this(fieldOrColName, null, oldValue, newValue);
	}

	public FieldDiff(String fieldOrColName, String udfHolder, Object oldValue, Object newValue)
	{
		this.fieldOrColName = fieldOrColName;
		this.udfHolder = udfHolder;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldOrColName()
	{
		return fieldOrColName;
	}

	public String getUdfHolder()
	{
		return udfHolder;
	}

	public Object getOldValue()
	{
		return oldValue;
	}

	public Object getNewValue()
	{
		return newValue;
	}
}
