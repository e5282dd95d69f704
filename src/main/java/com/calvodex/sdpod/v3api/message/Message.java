/*
 * Holds one message as the JSON object the response shows; the type is stored as its lowercase
 * name and read back by upper-casing it, and putOpt leaves out a null field or text.
 */
package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

/**
 * One message of a response: its type, API code, the field it is about and the text.
 */
public class Message
{
	private final JSONObject json = new JSONObject();

	public Message(MessageType type, int statusCode, String field, String message)
	{
		json.put("type", type.name().toLowerCase());
		json.put("status_code", statusCode);
		json.putOpt("field", field);
		json.putOpt("message", message);
	}

	public MessageType getType()
	{
		return MessageType.valueOf(json.getString("type").toUpperCase());
	}

	/**
	 * Returns the live object, which EntityMessages adds "details" to directly.
	 */
	public JSONObject getMessageJSON()
	{
		return json;
	}
}
