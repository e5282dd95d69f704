/*
 * Adds nothing to Entity; its protected constructor only passes the name and definition on.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity whose records are templates of another entity's records.
 */
public class TemplateEntity extends Entity
{
	protected TemplateEntity(String name, JSONObject definition)
	{
		super(name, definition);
	}
}
