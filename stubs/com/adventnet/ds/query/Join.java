package com.adventnet.ds.query;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: a join of a referenced table to a table already in the query, either on pairs of
 * columns or on a criteria. Types: 1 left join, 2 inner join. An alias defaults to the table
 * name.
 */
public class Join
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTableName;
	private final String baseTableAlias;
	private final String referencedTableName;
	private final String referencedTableAlias;
	private final String[] baseTableColumns;
	private final String[] referencedTableColumns;
	private final Criteria criteria;
	private final int joinType;

	public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
	{
		this(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, baseTableName, referencedTableName, joinType);
	}

	public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns,
			String baseTableAlias, String referencedTableAlias, int joinType)
	{
		this.baseTableName = baseTableName;
		this.referencedTableName = referencedTableName;
		this.baseTableColumns = baseTableColumns;
		this.referencedTableColumns = referencedTableColumns;
		this.baseTableAlias = baseTableAlias != null ? baseTableAlias : baseTableName;
		this.referencedTableAlias = referencedTableAlias != null ? referencedTableAlias : referencedTableName;
		this.criteria = null;
		this.joinType = joinType;
	}

	public Join(String baseTableName, String referencedTableName, Criteria criteria, int joinType)
	{
		this(baseTableName, baseTableName, referencedTableName, referencedTableName, criteria, joinType);
	}

	public Join(String baseTableName, String baseTableAlias, String referencedTableName, String referencedTableAlias, Criteria criteria, int joinType)
	{
		this.baseTableName = baseTableName;
		this.baseTableAlias = baseTableAlias != null ? baseTableAlias : baseTableName;
		this.referencedTableName = referencedTableName;
		this.referencedTableAlias = referencedTableAlias != null ? referencedTableAlias : referencedTableName;
		this.baseTableColumns = null;
		this.referencedTableColumns = null;
		this.criteria = criteria;
		this.joinType = joinType;
	}

	public String getBaseTableName()
	{
		return baseTableName;
	}

	public String getBaseTableAlias()
	{
		return baseTableAlias;
	}

	public String getReferencedTableName()
	{
		return referencedTableName;
	}

	public String getReferencedTableAlias()
	{
		return referencedTableAlias;
	}

	public String[] getBaseTableColumns()
	{
		return baseTableColumns;
	}

	public String[] getReferencedTableColumns()
	{
		return referencedTableColumns;
	}

	/** The join condition of a criteria join; null for a join on columns. */
	public Criteria getCriteria()
	{
		return criteria;
	}

	public int getJoinType()
	{
		return joinType;
	}

	@Override
	public String toString()
	{
		String on = criteria != null ? String.valueOf(criteria)
				: java.util.Arrays.toString(baseTableColumns) + "=" + java.util.Arrays.toString(referencedTableColumns);
		return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + baseTableAlias + "->" + referencedTableAlias + " ON " + on;
	}
}
