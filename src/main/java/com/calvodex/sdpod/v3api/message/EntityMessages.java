/*
 * Collects the messages raised while one record of a request is handled and turns them into that
 * record's response_status object. Messages come in as bundle keys, as ready Message objects, as a
 * raw type, code and text with optional details, or from an SDPAPIException. getStatus and
 * getMessagesJSON read the list back, so every add must happen before the JSON is built.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The messages of one entity in a response; they decide its response_status.
 */
public class EntityMessages
{
	private final List<Message> messages = new ArrayList<>();
	private Long entityID;

	/** Adds a message whose text is the bundle's text for the key (the key itself when the bundle has none). */
	public void addLocalizedMesasge(MessageType type, String key)
	{
		messages.add(new Message(type, type.getStatusCode(), null, SDPAPIUtil.getI18NString(key)));
	}

	public void addLocalizedSuccessMessage(String key)
	{
		addLocalizedMesasge(MessageType.SUCCESS, key);
	}

	public void addMessageObject(MessageType type, int statusCode, String message, JSONObject details)
	{
		Message msg = new Message(type, statusCode, null, message);
		if (details != null) {
			// Details are written into the message's own JSON object, so they show inside its
			// entry of the messages array.
			msg.getMessageJSON().put("details", details);
		}
		messages.add(msg);
	}

	public void addMessage(Message message)
	{
		messages.add(message);
	}

	public void addFailure(com.calvodex.sdpod.v3api.SDPAPIException failure)
	{
		messages.add(failure.toMessage());
	}

	/** The record these messages are about (shown as the id of its response_status in a bulk response). */
	public void setEntityID(Long entityID)
	{
		this.entityID = entityID;
	}

	public Long getEntityID()
	{
		return entityID;
	}

	/**
	 * Returns the live list, not a copy: adding to it changes the status.
	 */
	public List<Message> getMessages()
	{
		return messages;
	}

	/** FAILED when any message failed, otherwise SUCCESS. */
	public MessageType getStatus()
	{
		// INFO messages count as success, and an empty list gives SUCCESS.
		return messages.stream().anyMatch(m -> m.getType() == MessageType.FAILED) ? MessageType.FAILED : MessageType.SUCCESS;
	}

	/** The response_status object: status code, status and the messages (left out when there are none). */
	public JSONObject getMessagesJSON(Object entityId, boolean withId)
	{
		MessageType status = getStatus();
		JSONObject json = new JSONObject().put("status_code", status.getStatusCode()).put("status", status == MessageType.FAILED ? "failed" : "success");
		// The id comes from the argument, not from the entityID field, and it appears only when
		// withId is true and the argument is not null.
		if (withId && entityId != null) {
			json.put("id", entityId);
		}
		if (!messages.isEmpty()) {
			JSONArray array = new JSONArray();
			messages.forEach(m -> array.put(m.getMessageJSON()));
			json.put("messages", array);
		}
		return json;
	}
}
