package com.adventnet.db.persistence.metadata;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the framework's persistence layer (table metadata), written from how this code
 * base calls it: a foreign key of a table. getFkColumns() are the referencing columns of
 * getTableName(); getFkRefColumns() the referenced columns of getReferencedTableName(), in the
 * same order.
 */
public class ForeignKeyDefinition
{
	private final String name;
	private final String tableName;
	private final List<String> fkColumns;
	private final String referencedTableName;
	private final List<String> fkRefColumns;
	private final boolean deleteCascade;

	public ForeignKeyDefinition(String name, String tableName, List<String> fkColumns, String referencedTableName, List<String> fkRefColumns,
			boolean deleteCascade)
	{
		this.name = name;
		this.tableName = tableName;
		this.fkColumns = Collections.unmodifiableList(fkColumns);
		this.referencedTableName = referencedTableName;
		this.fkRefColumns = Collections.unmodifiableList(fkRefColumns);
		this.deleteCascade = deleteCascade;
	}

	public String getName()
	{
		return name;
	}

	public String getTableName()
	{
		return tableName;
	}

	public List<String> getFkColumns()
	{
		return fkColumns;
	}

	public String getReferencedTableName()
	{
		return referencedTableName;
	}

	public List<String> getFkRefColumns()
	{
		return fkRefColumns;
	}

	public boolean isDeleteCascade()
	{
		return deleteCascade;
	}

	@Override
	public String toString()
	{
		return tableName + fkColumns + " REFERENCES " + referencedTableName + fkRefColumns + (deleteCascade ? " ON DELETE CASCADE" : "");
	}
}
