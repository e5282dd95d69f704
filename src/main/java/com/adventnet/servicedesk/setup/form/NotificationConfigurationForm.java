/*
 * Holds the notification template editor's four inputs as plain strings, set through the setters
 * by the request binding; nothing is checked or converted, and fields the page does not send stay
 * null.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The notification template editor's form: the notification type, its module, and the template's
 * subject and content.
 */
public class NotificationConfigurationForm extends ActionForm
{
	private String notifType;
	private String module;
	private String subject;
	private String content;

	public String getNotifType()
	{
		return notifType;
	}

	public void setNotifType(String notifType)
	{
		this.notifType = notifType;
	}

	public String getModule()
	{
		return module;
	}

	public void setModule(String module)
	{
		this.module = module;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
