package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Checks a record against the rules of an entity in a rule context; a handler gives the one
 * for its entity.
 */
public class RuleValidator
{
	protected final Entity entity;
	protected final EntityBeanObject currentBean;
	protected final String ruleContext;

	public RuleValidator(Entity entity, EntityBeanObject currentBean, String ruleContext)
	{
		this.entity = entity;
		this.currentBean = currentBean;
		this.ruleContext = ruleContext;
	}
}
