/*
 * Loads the notification-variable properties once, at class initialization. getOptionsForType
 * turns a notification type into the placeholder options a template editor offers, with labels
 * from the request's resource bundle. It is the only reader of the loaded properties.
 */
package com.adventnet.servicedesk.notification.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The placeholders of notification templates, from NotificationVariables.properties.
 */
public class NotificationStringParser
{
	private static final NotificationStringParser INSTANCE = new NotificationStringParser();
	/**
	 * Loaded at class initialization, so a missing resource makes the load fail and the class with
	 * it.
	 */
	private final Properties variables = load("NotificationVariables.properties");

	public static NotificationStringParser getInstance()
	{
		return INSTANCE;
	}

	/** The properties file of that name on the class path. */
	public static Properties load(String resource)
	{
		Properties properties = new Properties();
		try (InputStream in = NotificationStringParser.class.getClassLoader().getResourceAsStream(resource)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	/**
	 * The placeholders offered for the subject (forSubject) or the content of a notification type:
	 * id is the variable, name its text. The entry whose key is the longest beginning of the type
	 * is used; a type with none gets an empty list.
	 */
	public List getOptionsForType(HttpServletRequest request, String notifType, boolean forSubject)
	{
		String suffix = forSubject ? ".subject" : ".content";
		String value = null;
		// Tries ever shorter prefixes of the type and stops at the first hit. For "RequestNew"
		// with forSubject it looks up "RequestNew.subject", then "RequestNe.subject", and so on.
		for (int i = notifType.length(); i > 0 && value == null; i--) {
			value = variables.getProperty(notifType.substring(0, i) + suffix);
		}
		ArrayList<CommonListForm> options = new ArrayList<>();
		if (value != null) {
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
			for (String variable : value.split(",")) {
				CommonListForm option = new CommonListForm();
				option.setId(variable.trim());
				// The label key drops the variable's first character, so "$Name" gives
				// sdp.notification.variable.Name; a missing key throws MissingResourceException.
				option.setName(bundle.getString("sdp.notification.variable." + variable.trim().substring(1)));
				options.add(option);
			}
		}
		return options;
	}
}
