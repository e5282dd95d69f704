/*
 * Form bean for one choice-list entry, holding its id and name as plain strings with getters and
 * setters and no checks.
 */
package com.adventnet.servicedesk.helpdesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * One entry of a choice list: its id (the value) and its name (the text shown).
 */
public class CommonListForm extends ActionForm
{
	private String id;
	private String name;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
