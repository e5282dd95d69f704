package com.calvodex.sdpod.v3api.rulevalidator;

/**
 * The rule validator a handler gives for its entity (CIHandler.getRuleValidatorInstance). No
 * caller asks it for a check, so it holds none.
 */
public class RuleValidator
{
}
