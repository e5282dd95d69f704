package com.adventnet.iam.security;

/**
 * Stand-in for the maker's security filter: the rule an input parameter is checked against,
 * here the name of the JSON template its value must follow.
 */
public class ParameterRule
{
	private final String name;
	private String jsonTemplate;

	public ParameterRule(String name, Object rule)
	{
		this.name = name;
	}

	public void setJSONTemplate(String jsonTemplate)
	{
		this.jsonTemplate = jsonTemplate;
	}

	public String getName()
	{
		return name;
	}

	public String getJSONTemplate()
	{
		return jsonTemplate;
	}
}
