/*
 * Static builders of the condition JSON that Rule reads; nothing here evaluates a condition.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds rules and search criteria: a rule from its conditions, one search condition from a
 * field, value and comparator code (0 =, 1 !=, 2 like, 3 not like), and two conditions joined.
 */
public final class RuleParser
{
	private RuleParser()
	{
	}

	/** The rule of the conditions; 4001 when one names an unknown condition. */
	public static Rule getRule(JSONArray conditions) throws Exception
	{
		for (Object condition : conditions) {
			// Only the top-level conditions' keys are checked here, before the Rule is made; the
			// keys of children are checked when eval reaches them.
			Operation.Conditions.forKey(((JSONObject) condition).optString("condition", "is"));
		}
		return new Rule(conditions);
	}

	public static JSONObject getCriteriaObject(String field, Object value, int comparator)
	{
		Operation.Conditions[] byCode = {Operation.Conditions.IS, Operation.Conditions.IS_NOT, Operation.Conditions.CONTAINS, Operation.Conditions.NOT_CONTAINS};
		// The code indexes this array, so a code outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException.
		return new JSONObject().put("field", field).put("condition", byCode[comparator].getKey()).put("value", value);
	}

	/** Joins the other condition to the criteria (as one of its children) with the logical operator; the criteria are changed and returned. */
	public static JSONObject combine(JSONObject criteria, JSONObject other, String logicalOperator)
	{
		// append creates the children array on first use, and other also gets logical_operator
		// written into it.
		return criteria.append("children", other.put("logical_operator", logicalOperator));
	}
}
