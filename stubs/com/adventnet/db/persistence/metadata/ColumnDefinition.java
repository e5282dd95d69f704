package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the framework's persistence layer (table metadata), written from how this code
 * base calls it: one column of a table. The data type is "CHAR" for every text column (the code
 * tests text columns that way), otherwise the SQL type name: BIGINT, INTEGER, BOOLEAN, DOUBLE,
 * DECIMAL, TIMESTAMP and so on. A max length of -1 means no limit.
 */
public class ColumnDefinition
{
	private final String columnName;
	private final String dataType;
	private final int maxLength;
	private final boolean nullable;
	private final boolean identity;

	public ColumnDefinition(String columnName, String dataType, int maxLength, boolean nullable, boolean identity)
	{
		this.columnName = columnName;
		this.dataType = dataType;
		this.maxLength = maxLength;
		this.nullable = nullable;
		this.identity = identity;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getDataType()
	{
		return dataType;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	/** True for a column whose value the database generates (IDENTITY). */
	public boolean isIdentity()
	{
		return identity;
	}

	/**
	 * The value as this column's type holds it: a Long for BIGINT, an Integer for INTEGER, a
	 * Boolean for BOOLEAN, a String for CHAR and so on. A value that cannot be converted is
	 * returned unchanged (the database then reports it).
	 */
	public Object convert(Object value)
	{
		if (value == null || dataType == null) {
			return value;
		}
		try {
			switch (dataType) {
			case "BIGINT":
				return value instanceof Number ? (Object) Long.valueOf(((Number) value).longValue())
						: value instanceof String ? (Object) Long.valueOf(((String) value).trim()) : value;
			case "INTEGER":
			case "SMALLINT":
			case "TINYINT":
				return value instanceof Number ? (Object) Integer.valueOf(((Number) value).intValue())
						: value instanceof String ? (Object) Integer.valueOf(((String) value).trim()) : value;
			case "BOOLEAN":
				if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
					return Boolean.valueOf((String) value);
				}
				return value instanceof Number ? (Object) Boolean.valueOf(((Number) value).intValue() != 0) : value;
			case "CHAR":
				return value instanceof Number || value instanceof Boolean || value instanceof Character ? value.toString() : value;
			case "DOUBLE":
			case "REAL":
				return value instanceof Number ? (Object) Double.valueOf(((Number) value).doubleValue())
						: value instanceof String ? (Object) Double.valueOf(((String) value).trim()) : value;
			case "DECIMAL":
				return value instanceof Number || value instanceof String ? new java.math.BigDecimal(value.toString().trim()) : value;
			default:
				return value;
			}
		} catch (NumberFormatException e) {
			return value;
		}
	}

	@Override
	public String toString()
	{
		return columnName + " " + dataType + (identity ? " IDENTITY" : "");
	}
}
