/*
 * Adds only a three-argument constructor to RuleValidator; an instance behaves exactly as a plain
 * RuleValidator.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The rule validator of CIs. The entity, record and rule context it is made for are not kept:
 * nothing reads them.
 */
public class CIRuleValidator extends RuleValidator
{
	public CIRuleValidator(Entity entity, EntityBeanObject currentBean, String ruleContext)
	{
	}
}
