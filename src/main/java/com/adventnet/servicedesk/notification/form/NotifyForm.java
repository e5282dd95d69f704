/*
 * Form bean that holds the notify screen's fields as plain strings. The framework fills it through
 * the setters and an action reads it back through the getters. Nothing here parses or checks a
 * value, so an empty field reaches the reader as null or blank text.
 */
package com.adventnet.servicedesk.notification.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The notify form: the record (module and id), the mail's to and cc addresses, recipient user,
 * subject and description, whom it goes to, and submit (set when the form is posted).
 */
public class NotifyForm extends ActionForm
{
	private String submit;
	private String id;
	private String to;
	private String ccAddress;
	private String userID;
	private String subject;
	private String desc;
	private String module;
	/**
	 * Held as text like every other field, so any check of ids or addresses is left to whoever
	 * reads the form.
	 */
	private String notifyTo;

	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submit)
	{
		this.submit = submit;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public String getCcAddress()
	{
		return ccAddress;
	}

	public void setCcAddress(String ccAddress)
	{
		this.ccAddress = ccAddress;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getModule()
	{
		return module;
	}

	public void setModule(String module)
	{
		this.module = module;
	}

	public String getNotifyTo()
	{
		return notifyTo;
	}

	public void setNotifyTo(String notifyTo)
	{
		this.notifyTo = notifyTo;
	}
}
