/*
 * Acts as one stateless gateway to resources. Every data method forwards to DataAccessUtil, so
 * writes made here get the same cache and index notification. Message bundles are looked up per
 * call by base name and locale. The task class map is read from the class path on every call.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

/**
 * Access to the application's resources: the message bundle (ApplicationResources on the class
 * path, in the request's locale), the thread's database transaction and plain writes of rows.
 */
public final class ResourcesUtil
{
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	private ResourcesUtil()
	{
	}

	public static ResourcesUtil getInstance()
	{
		return INSTANCE;
	}

	/** The folder the program was started from. */
	public static String getUserDir()
	{
		return System.getProperty("user.dir");
	}

	public ResourceBundle getResourceBundle(HttpServletRequest request)
	{
		// Without a request the JVM default locale is used. ResourceBundle falls back through the
		// locale chain to the base bundle and throws MissingResourceException when none exists.
		Locale locale = request != null ? request.getLocale() : Locale.getDefault();
		return ResourceBundle.getBundle("ApplicationResources", locale);
	}

	public UserTransaction getUserTransaction()
	{
		// ServiceDeskUtil.rollback obtains the thread's transaction through this call.
		return RelationalAPI.getInstance().getUserTransaction();
	}

	public DataObject constructDataObject() throws Exception
	{
		return DataAccessUtil.getInstance().constructDataObject();
	}

	public DataObject add(DataObject dataObject) throws Exception
	{
		return DataAccessUtil.getInstance().add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws Exception
	{
		return DataAccessUtil.getInstance().update(dataObject);
	}

	public void delete(com.adventnet.persistence.Row row) throws Exception
	{
		// The count of deleted rows is dropped.
		DataAccessUtil.getInstance().delete(row);
	}

	/** The persistence for plain reads and writes: DataAccessUtil. */
	public com.adventnet.persistence.Persistence getPersistenceLite()
	{
		// Callers get the same singleton used everywhere, so writes through it also drop caches
		// and queue indexing.
		return DataAccessUtil.getInstance();
	}

	/** Deletes the rows of the criteria's table that match it. */
	public void delete(Criteria criteria) throws Exception
	{
		DataAccessUtil.getInstance().delete(criteria);
	}

	public DataObject get(SelectQuery query) throws Exception
	{
		return DataAccessUtil.getInstance().get(query);
	}

	/** Every column of the table's rows matching the criteria. */
	public DataObject get(String tableName, Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	/** The task engine that runs queued tasks (the scheduler stand-in). */
	public com.adventnet.taskengine.TaskScheduler getTaskEngine()
	{
		return com.adventnet.taskengine.TaskScheduler.getInstance();
	}

	/** The class of the task of that name (tasks.properties on the class path), or null. */
	public String getTaskClassName(String taskName) throws Exception
	{
		java.util.Properties tasks = new java.util.Properties();
		// The file is read anew on each call and closed by try-with-resources. If tasks.properties
		// is absent, getResourceAsStream gives null and load throws.
		try (java.io.InputStream in = ResourcesUtil.class.getResourceAsStream("/tasks.properties")) {
			tasks.load(in);
		}
		// A task name not in the file gives null.
		return tasks.getProperty(taskName);
	}

	/** Runs the update; returns the number of rows changed. */
	public int update(UpdateQuery query) throws Exception
	{
		return DataAccessUtil.getInstance().update(query);
	}
}
