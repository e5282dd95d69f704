/*
 * Checks how RuleParser turns a JSON array of conditions into a rule and evaluates it against one
 * fixed device holder, ROUTER. Conditions apply left to right, each joined to the result so far by
 * its logical_operator. A condition's children must hold as well. The cases show string matches
 * ignoring case, and a missing field failing "is" but passing "not contains". A second test checks
 * that an unknown condition is refused with error code 4001, and how combine nests two criteria.
 */
package com.calvodex.sdpod.v3api.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.IntegrationEntityDOHolder;

/** Sync-rule filters matched against a reported device. */
class RuleTest
{
	/**
	 * sline_ports holds the string "48", yet the condition "greater than 24" is expected to match
	 * it.
	 */
	private static final IntegrationEntityDOHolder ROUTER = new IntegrationEntityDOHolder("Router", null,
		new JSONObject().put("name", "Core-Router-1").put("sline_vendor", "Acme").put("sline_ports", "48"));

	private static boolean matches(String conditions) throws Exception
	{
		// Parses and evaluates in one step, so a parse error reaches the caller as the exception
		// thrown by matches.
		return RuleParser.getRule(new JSONArray(conditions)).eval(ROUTER);
	}

	@Test
	void conditionsAreJoinedLeftToRightWithTheirChildren() throws Exception
	{
		assertTrue(matches("[{\"field\": \"name\", \"condition\": \"starts with\", \"value\": \"core\"}]"));
		assertTrue(matches("[{\"field\": \"sline_vendor\", \"condition\": \"is\", \"values\": [\"Other\", \"acme\"]},"
			+ " {\"field\": \"sline_ports\", \"condition\": \"greater than\", \"value\": 24, \"logical_operator\": \"and\"}]"));
		// "is not" with a list fails as soon as one listed value matches, here the second.
		assertFalse(matches("[{\"field\": \"sline_vendor\", \"condition\": \"is not\", \"values\": [\"Other\", \"Acme\"]}]"));
		// The first condition is false and the or-joined second is true, so the whole rule is
		// true.
		assertTrue(matches("[{\"field\": \"sline_vendor\", \"condition\": \"is\", \"value\": \"Other\"},"
			+ " {\"field\": \"name\", \"condition\": \"contains\", \"value\": \"router\", \"logical_operator\": \"or\"}]"));
		// The parent condition matches, but its only child reads a field the device lacks, so the
		// rule is false.
		assertFalse(matches("[{\"field\": \"name\", \"condition\": \"contains\", \"value\": \"router\","
			+ " \"children\": [{\"field\": \"sline_missing\", \"condition\": \"is\", \"value\": \"x\"}]}]"));
		assertTrue(matches("[{\"field\": \"sline_missing\", \"condition\": \"not contains\", \"value\": \"x\"}]"));
	}

	@Test
	void unknownConditionIsRefusedAndCriteriaCombine()
	{
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> matches("[{\"field\": \"name\", \"condition\": \"sounds like\", \"value\": \"x\"}]")).getErrorCode());
		// After combine, the first entry under children is expected to be an "is not" condition
		// carrying the AND operator.
		JSONObject criteria = RuleParser.combine(RuleParser.getCriteriaObject("name", "a", 0), RuleParser.getCriteriaObject("status", "RESIGNED", 1), "AND");
		assertEquals("is not", criteria.getJSONArray("children").getJSONObject(0).getString("condition"));
		assertEquals("AND", criteria.getJSONArray("children").getJSONObject(0).getString("logical_operator"));
	}
}
