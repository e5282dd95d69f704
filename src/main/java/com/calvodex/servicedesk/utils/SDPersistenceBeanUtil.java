/*
 * Holds the persistence handles the program shares as constants. The first three are all taken
 * from DataAccessUtil.getInstance() when the class loads, and differ here only in their declared
 * type, which limits what a caller can reach through each. The fourth is an anonymous Persistence
 * that hands every call straight to the static DataAccess methods instead.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The persistence services the program uses.
 */
public final class SDPersistenceBeanUtil
{
	public static final Persistence PERSISTENCE_WITH_NOTIFICATION = DataAccessUtil.getInstance();
	public static final ReadOnlyPersistence READONLY_PERSISTENCE = DataAccessUtil.getInstance();
	/** Reads every portal's rows (the portals share one database). */
	public static final ReadOnlyPersistence ALL_PORTAL_READONLY_PERSISTENCE = DataAccessUtil.getInstance();
	/** Writes of every portal's rows that tell no one of the change (caches, search index). */
	public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = new Persistence()
	{
		// Each override passes its arguments unchanged to the DataAccess method of the same name
		// and returns its result; a DataAccessException reaches the caller untouched.
		@Override
		public DataObject get(SelectQuery query) throws DataAccessException
		{
			return DataAccess.get(query);
		}

		@Override
		public DataObject get(String tableName, Criteria criteria) throws DataAccessException
		{
			return DataAccess.get(tableName, criteria);
		}

		@Override
		public DataObject add(DataObject dataObject) throws DataAccessException
		{
			return DataAccess.add(dataObject);
		}

		@Override
		public DataObject update(DataObject dataObject) throws DataAccessException
		{
			return DataAccess.update(dataObject);
		}

		@Override
		public int delete(Criteria criteria) throws DataAccessException
		{
			return DataAccess.delete(criteria);
		}
	};

	/**
	 * Private, so the class cannot be instantiated and serves only as a holder of its constants.
	 */
	private SDPersistenceBeanUtil()
	{
	}
}
