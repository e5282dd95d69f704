/*
 * Handlers fill a response with data, list_info and one EntityMessages per record; APIResult then
 * asks it for the final status and the JSON. messages and ids grow in step, one id per message
 * set, so getResultJSON can pair each status with its record.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * The response of one API call: the data under its name (a record, or the list of records), the
 * list_info of a list, and the messages that make its response_status.
 */
public class EntityOrRelationshipResponse
{
	private final String name;
	private Object data;
	private JSONObject listInfo;
	private final List<EntityMessages> messages = new ArrayList<>();
	/**
	 * Holds null for a message set whose EntityMessages carries no id.
	 */
	private final List<Object> ids = new ArrayList<>();
	private boolean bulk;

	public EntityOrRelationshipResponse(String name)
	{
		this.name = name;
	}

	/** A response whose response_status is an array (one status per record) even with one entry, when bulk. */
	public EntityOrRelationshipResponse(String name, boolean bulk)
	{
		this.name = name;
		this.bulk = bulk;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public Object getData()
	{
		return data;
	}

	public void setListInfo(JSONObject listInfo)
	{
		this.listInfo = listInfo;
	}

	public void addMessages(EntityMessages entityMessages)
	{
		addMessages(entityMessages, entityMessages.getEntityID());
	}

	public void addMessages(List<EntityMessages> entityMessages)
	{
		entityMessages.forEach(this::addMessages);
	}

	/** The messages of one record of a bulk call, shown with that record's id. */
	public void addMessages(EntityMessages entityMessages, Object id)
	{
		messages.add(entityMessages);
		ids.add(id);
	}

	public List<EntityMessages> getMessages()
	{
		return messages;
	}

	public MessageType getFinalStatus()
	{
		// A single failed message set makes the whole response failed, even when other records of
		// a bulk call succeeded.
		return messages.stream().anyMatch(m -> m.getStatus() == MessageType.FAILED) ? MessageType.FAILED : MessageType.SUCCESS;
	}

	/** {name: data, list_info, response_status}; response_status is an array for a list or a bulk call. */
	public JSONObject getResultJSON(EntityOperation operation)
	{
		JSONObject result = new JSONObject();
		if (data != null) {
			// data already keyed by the name (a convenience operation's answer) goes in once
			boolean keyed = data instanceof JSONObject && ((JSONObject) data).length() == 1 && ((JSONObject) data).has(name);
			result.put(name, keyed ? ((JSONObject) data).get(name) : data);
		}
		if (listInfo != null) {
			result.put("list_info", listInfo);
		}
		// With no messages, a single empty message set is used, so response_status is always
		// written.
		List<EntityMessages> all = messages.isEmpty() ? List.of(new EntityMessages()) : messages;
		// For example, one message set with a record gives a response_status object, while list
		// data (a JSONArray) or a bulk response gives an array even with one entry.
		if (all.size() == 1 && !(data instanceof JSONArray) && !bulk) {
			result.put("response_status", all.get(0).getMessagesJSON(null, false));
		} else {
			JSONArray statuses = new JSONArray();
			for (int i = 0; i < all.size(); i++) {
				// Ids are paired with statuses by position; when none are recorded, each status is
				// shown without an id.
				statuses.put(all.get(i).getMessagesJSON(ids.isEmpty() ? null : ids.get(i), true));
			}
			result.put("response_status", statuses);
		}
		return result;
	}
}
