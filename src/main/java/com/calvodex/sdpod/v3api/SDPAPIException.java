/*
 * Thrown by handlers and APIServlet and caught in process or service, where toMessage turns it
 * into the failure message of the response; APIResult maps its code to an HTTP status. All public
 * constructors feed one private constructor, which resolves the message text when the exception is
 * built, not when it is shown.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * An API failure with its code (4001 invalid value, 4002 not authorized, 4004 internal error,
 * 4007 not found or not supported, 4011 unknown field, 4012 mandatory field missing, 7001 not
 * licensed). The message is a bundle key or plain text; without one the code's own text
 * ("apicodes.<code>") is shown.
 */
public class SDPAPIException extends Exception
{
	private final int errorCode;
	private final String field;
	private final JSONObject details;

	public SDPAPIException(int errorCode)
	{
		// For example, new SDPAPIException(4007) carries the code's own text and no field.
		this(null, null, errorCode, null, null);
	}

	public SDPAPIException(int errorCode, String field)
	{
		this(null, null, errorCode, field, null);
	}

	public SDPAPIException(String key, int errorCode)
	{
		this(key, null, errorCode, null, null);
	}

	public SDPAPIException(int errorCode, String field, JSONObject details)
	{
		this(null, null, errorCode, field, details);
	}

	/** A failure whose message carries the details (shown under "details"). */
	public SDPAPIException(int errorCode, JSONObject details)
	{
		this(null, null, errorCode, null, details);
	}

	public SDPAPIException(String key, String arg, int errorCode, String field)
	{
		// The single argument is wrapped in an array for the bundle lookup.
		this(key, new Object[] {arg}, errorCode, field, null);
	}

	public SDPAPIException(String key, Object[] args, int errorCode, String field)
	{
		this(key, args, errorCode, field, null);
	}

	private SDPAPIException(String key, Object[] args, int errorCode, String field, JSONObject details)
	{
		// With a key, the bundle text is filled from args, which are null when none were given.
		// Without a key, the ApiInterface supplies the text for the code.
		super(key == null ? ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(errorCode) : SDPAPIUtil.getI18NString(key, args));
		this.errorCode = errorCode;
		this.field = field;
		this.details = details;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public Message toMessage()
	{
		Message message = new Message(MessageType.FAILED, errorCode, field, getMessage());
		if (details != null) {
			message.getMessageJSON().put("details", details);
		}
		return message;
	}
}
