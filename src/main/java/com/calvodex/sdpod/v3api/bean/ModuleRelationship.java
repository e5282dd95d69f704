/*
 * Holds an association's source module and its two display names, all set once by the constructor
 * and only read back through the getters.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An association module's two sides: its source module and the names each side shows the
 * association by.
 */
public class ModuleRelationship
{
	/**
	 * The given JSON object itself is kept and returned, so a change made to it through one
	 * reference is seen through all others.
	 */
	private final JSONObject sourceModule;
	private final String sourceDisplayName;
	private final String destinationDisplayName;

	public ModuleRelationship(JSONObject sourceModule, String sourceDisplayName, String destinationDisplayName)
	{
		this.sourceModule = sourceModule;
		this.sourceDisplayName = sourceDisplayName;
		this.destinationDisplayName = destinationDisplayName;
	}

	public JSONObject getSourceModule()
	{
		return sourceModule;
	}

	public String getSourceDisplayName()
	{
		return sourceDisplayName;
	}

	public String getDestinationDisplayName()
	{
		return destinationDisplayName;
	}
}
