package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

/**
 * Stand-in for the framework's persistence layer, written from how this code base calls it: reads
 * rows and writes DataObjects' changes back.
 */
public interface Persistence extends ReadOnlyPersistence
{
	DataObject add(DataObject dataObject) throws DataAccessException;

	DataObject update(DataObject dataObject) throws DataAccessException;

	int delete(Criteria criteria) throws DataAccessException;
}
