package com.adventnet.persistence;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it: the
 * placeholder a new Row holds in its generated (IDENTITY) primary key column until the row is
 * inserted. Other rows may hold the same placeholder in their columns; they get the generated
 * value when it is known.
 */
final class UniqueValueHolder
{
	private final Row owner;
	private final String columnName;
	private Object value;

	UniqueValueHolder(Row owner, String columnName)
	{
		this.owner = owner;
		this.columnName = columnName;
	}

	Row getOwner()
	{
		return owner;
	}

	Object getValue()
	{
		return value;
	}

	void setValue(Object value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value != null ? value.toString() : "<generated " + owner.getOriginalTableName() + "." + columnName + ">";
	}
}
