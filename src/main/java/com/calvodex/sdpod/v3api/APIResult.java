/*
 * Wraps the response that APIServlet.process or APIServlet.failure builds; APIServlet.service asks
 * it for both the status and the JSON body, passing the same operation.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * The result of an API call: its response and the HTTP status that goes with it.
 */
public class APIResult
{
	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er)
	{
		this.er = er;
	}

	public JSONObject getResultJSON(EntityOperation operation)
	{
		return er.getResultJSON(operation);
	}

	/** 201 for a successful add, 200 for other successes; for a failure the status of its first failed code. */
	public int getFinalHttpStatusCode(EntityOperation operation)
	{
		if (er.getFinalStatus() != MessageType.FAILED) {
			return operation == EntityOperation.ADD ? 201 : 200;
		}
		// Walks every failed message of every message set in order and takes the first
		// status_code. A failed message without one gives 0, and no failed message at all gives
		// 4000; both end in the default case.
		int code = er.getMessages().stream().flatMap(m -> m.getMessages().stream()).filter(m -> m.getType() == MessageType.FAILED)
			.map(Message::getMessageJSON).mapToInt(m -> m.optInt("status_code")).findFirst().orElse(4000);
		// For example, a failure of code 4007 answers 404, 4002 answers 403, and an unknown code
		// such as 4001 answers 400.
		switch (code) {
			case 4002: case 7001: return 403;
			case 4007: return 404;
			case 4004: return 500;
			default: return 400;
		}
	}
}
