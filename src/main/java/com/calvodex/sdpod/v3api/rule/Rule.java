/*
 * Evaluates a JSON condition tree against one record, whose values are read from
 * IntegrationEntityDOHolder by field name. eval folds the conditions from left to right and
 * recurses into children; matches checks one condition against its one or many values.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.utils.IntegrationEntityDOHolder;

/**
 * A filter: conditions {field, condition, value or values, logical_operator, children}, read as
 * search criteria are. Each condition joins the result so far with its logical_operator (the
 * first one's is not used); its children are joined to it with AND. With several values a
 * condition holds when one of them matches ("is not" and "not contains": when none does).
 */
public class Rule
{
	private final JSONArray conditions;

	Rule(JSONArray conditions)
	{
		this.conditions = conditions;
	}

	public boolean eval(IntegrationEntityDOHolder holder) throws Exception
	{
		boolean result = true;
		for (int i = 0; i < conditions.length(); i++) {
			JSONObject condition = conditions.getJSONObject(i);
			boolean current = matches(condition, holder);
			JSONArray children = condition.optJSONArray("children");
			// Children are checked only when the condition itself holds, and their result then
			// replaces it, which is how they join with AND.
			if (current && children != null && !children.isEmpty()) {
				current = new Rule(children).eval(holder);
			}
			// There is no precedence: [A, B with or, C with and] gives (A or B) and C.
			result = i == 0 ? current : ("or".equalsIgnoreCase(condition.optString("logical_operator")) ? result || current : result && current);
		}
		return result;
	}

	private static boolean matches(JSONObject condition, IntegrationEntityDOHolder holder) throws Exception
	{
		Operation.Conditions operation = Operation.Conditions.forKey(condition.optString("condition", "is"));
		Object value = holder.getValue(condition.getString("field"));
		JSONArray ruleValues = condition.optJSONArray("values");
		if (ruleValues == null) {
			Object single = condition.opt("value");
			// A single value is wrapped in an array; a missing one becomes JSONObject.NULL so the
			// array still has an entry, and it is turned back into null below.
			ruleValues = single instanceof JSONArray ? (JSONArray) single : new JSONArray().put(single == null ? JSONObject.NULL : single);
		}
		boolean negative = operation == Operation.Conditions.IS_NOT || operation == Operation.Conditions.NOT_CONTAINS;
		for (Object ruleValue : ruleValues) {
			boolean one = operation.matches(value, ruleValue == JSONObject.NULL ? null : ruleValue);
			// Take "is not" with values ["a","b"] and field value "b": "a" gives true and the loop
			// goes on, then "b" gives false, which is returned.
			if (one != negative) {
				return one;
			}
		}
		return negative;
	}
}
