/*
 * Built by APIServlet.newRequest from the parsed input, the parameters and the path's record id;
 * newRequest then sets the current bean when the input holds a record. Null input or parameters
 * become empty ones, so their getters never return null. The list_info object is handed to
 * ListInfo, and bulk ids are parsed once, here.
 */
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The input of a request: the input_data JSON, the request parameters, the record id or ids
 * (bulk ids come in the "ids" parameter or input_data key), the record being added or changed,
 * the metainfo context ("context") and the list_info.
 */
public class InputData
{
	private final JSONObject inputJSON;
	private final Map<String, String[]> params;
	private Long entityId;
	private final Long[] entityIDs;
	private EntityBeanObject currentBeanObject;
	private final ListInfo listInfo;

	public InputData(JSONObject inputJSON, Map<String, String[]> params, Long entityId)
	{
		this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
		this.params = params == null ? new HashMap<>() : params;
		this.entityId = entityId;
		this.listInfo = new ListInfo(this.inputJSON.optJSONObject("list_info"));
		// The input_data key wins over the parameter, and only the parameter's first value is
		// read.
		Object ids = this.inputJSON.has("ids") ? this.inputJSON.get("ids") : (this.params.containsKey("ids") ? this.params.get("ids")[0] : null);
		if (ids == null) {
			entityIDs = null;
		} else {
			// For example, {"ids": [1, 2]} gives the text "[1,2]", stripped to "1,2", then {1, 2};
			// the parameter "3, 4" gives {3, 4}. A part that is not a number makes Long.valueOf
			// throw NumberFormatException.
			String[] parts = ids.toString().replaceAll("[\\[\\]\" ]", "").split(",");
			entityIDs = new Long[parts.length];
			for (int i = 0; i < parts.length; i++) {
				entityIDs[i] = Long.valueOf(parts[i]);
			}
		}
	}

	public JSONObject getInputJSON()
	{
		return inputJSON;
	}

	public Map<String, String[]> getParams()
	{
		return params;
	}

	public Long getEntityId()
	{
		return entityId;
	}

	public Long getCurrentEntityID()
	{
		// Reads the same field as getEntityId, so setEntityId changes both.
		return entityId;
	}

	public void setEntityId(Long entityId)
	{
		this.entityId = entityId;
	}

	public Long[] getEntityIDs()
	{
		return entityIDs;
	}

	public EntityBeanObject getCurrentBeanObject()
	{
		return currentBeanObject;
	}

	public void setCurrentBeanObject(EntityBeanObject currentBeanObject)
	{
		this.currentBeanObject = currentBeanObject;
	}

	public String getContextParam()
	{
		return inputJSON.optString("context", null);
	}

	public ListInfo getListInfo()
	{
		return listInfo;
	}
}
