package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The service desk side of the bridge, over its tables.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
	@Override
	public Long getSiteIDForQueueID(Long queueId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0));
		return dobj.isEmpty() ? null : dobj.getFirstRow("QueueDefinition").getLong("SITEID");
	}

	@Override
	public java.util.Hashtable getQueuesOfTech(Long techId) throws Exception
	{
		java.util.Hashtable<Long, String> queues = new java.util.Hashtable<>();
		DataObject members = DataAccessUtil.getInstance().get("QueueTechnician", new Criteria(Column.getColumn("QueueTechnician", "TECHNICIANID"), techId, 0));
		for (java.util.Iterator<com.adventnet.persistence.Row> rows = members.getRows("QueueTechnician"); rows.hasNext();) {
			Long queueId = rows.next().getLong("QUEUEID");
			DataObject queue = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0));
			queues.put(queueId, String.valueOf(queue.getFirstValue("QueueDefinition", "QUEUENAME")));
		}
		return queues;
	}

	/** Projects are shown to holders of the ViewProjects role. */
	@Override
	public boolean isUserAllowedToViewProjectsTab() throws Exception
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects");
	}

	/** Requesters see solutions when the global setting (Solution, RequesterAccess) is true. */
	@Override
	public boolean canRequesterAccessSolution() throws Exception
	{
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterAccess", "Solution"));
	}

	@Override
	public org.json.JSONArray getWODataToIndex(java.util.ArrayList ids) throws Exception
	{
		return documents("WorkOrder", "WORKORDERID", ids);
	}

	@Override
	public org.json.JSONArray getConversationDataToIndex(java.util.ArrayList ids) throws Exception
	{
		return documents("RequestNotification", "NOTIFICATIONID", ids);
	}

	@Override
	public org.json.JSONArray getArcConversationDataToIndex(java.util.ArrayList ids) throws Exception
	{
		return documents("Arc_Notification", "NOTIFICATIONID", ids);
	}

	/** One document a row: "id" and every other non-empty column, named in lower case. */
	private static org.json.JSONArray documents(String table, String idColumn, java.util.ArrayList ids) throws Exception
	{
		org.json.JSONArray documents = new org.json.JSONArray();
		DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, idColumn), ids.toArray(), 8));
		for (java.util.Iterator<com.adventnet.persistence.Row> rows = dobj.getRows(table); rows.hasNext();) {
			com.adventnet.persistence.Row row = rows.next();
			org.json.JSONObject document = new org.json.JSONObject().put("id", row.getString(idColumn));
			for (String column : com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(table).getColumnNames()) {
				String value = row.getString(column);
				if (!column.equalsIgnoreCase(idColumn) && value != null && !value.isEmpty()) {
					document.put(column.toLowerCase(), value);
				}
			}
			documents.put(document);
		}
		return documents;
	}
}
