package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

/**
 * The base of every entity handler: what any handler answers about a record of its entity.
 */
public abstract class PreDefaultEntityHandler
{
	/** The record's id and the fields shown where another record refers to it. */
	public abstract JSONObject getPartialData(Long id) throws Exception;
}
