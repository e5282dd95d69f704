package com.adventnet.iam.security;

import org.json.JSONObject;

/**
 * Stand-in for the maker's security filter: checks a JSON value against a named template. The
 * templates the code names are "IDNameJson" and "<entity>_unique": a reference to one record,
 * {"id": <number>} and/or {"name": <text>}, with no other key.
 */
public final class JSONTemplateRule
{
	private JSONTemplateRule()
	{
	}

	public static JSONObject validateJSONObject(JSONObject value, ParameterRule rule) throws IAMSecurityException
	{
		String template = rule.getJSONTemplate();
		if (!"IDNameJson".equals(template) && (template == null || !template.endsWith("_unique"))) {
			throw new IAMSecurityException("Unknown template " + template);
		}
		if (value.isEmpty() || !value.keySet().stream().allMatch(k -> k.equals("id") || k.equals("name"))) {
			throw new IAMSecurityException(rule.getName() + " must hold id or name only");
		}
		if (value.has("id") && !value.get("id").toString().matches("\\d+")) {
			throw new IAMSecurityException(rule.getName() + ": id must be a number");
		}
		return new JSONObject(value.toString());
	}
}
