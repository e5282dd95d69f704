package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it: reads
 * rows into DataObjects.
 */
public interface ReadOnlyPersistence
{
	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject get(String tableName, Criteria criteria) throws DataAccessException;
}
