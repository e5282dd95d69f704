/*
 * Loads the notification variables properties once, when the single instance is made, and answers
 * every entity.<module> lookup from those loaded properties.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import com.adventnet.servicedesk.notification.util.NotificationStringParser;

/**
 * The entity ids of a module's notification placeholders (entity.<module> in
 * NotificationVariables.properties).
 */
public class DelimiterUtil
{
	private static final DelimiterUtil INSTANCE = new DelimiterUtil();
	private final Properties variables = NotificationStringParser.load("NotificationVariables.properties");

	public static DelimiterUtil getInstance()
	{
		return INSTANCE;
	}

	/** The module's entity id and modified entity id; both are empty for a module without placeholders. */
	public ArrayList getModifiedEntity(String module)
	{
		String ids = module == null ? null : variables.getProperty("entity." + module);
		// A limit of 2 splits only at the first comma, so "12,34,56" gives ["12", "34,56"] and a
		// value without a comma gives a one-element list.
		return new ArrayList<>(Arrays.asList(ids == null ? new String[] {"", ""} : ids.split(",", 2)));
	}
}
