/*
 * Holds request context in one HashMap per thread: the user id, the current helpdesk id, flags for
 * validation, organization-admin and AI-agent behaviour, and a nested map of free-form values.
 * Each thread gets its own empty map on first access. Values stay with that thread until remove()
 * clears them, so work on a pooled thread must end with remove() or the next task inherits them.
 * All keys are plain strings in one map, so a raw put through get() can overwrite any typed value.
 */
package com.calvodex.mdh;

import java.util.HashMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The request thread's context: the signed-in user, the current helpdesk (portal) and additional
 * values that the code hands on along the thread.
 */
public final class MDHThreadLocal
{
	private static final String USER_ID = "USER_ID";
	private static final String HELPDESK_ID = "HELPDESK_ID";
	private static final String ADDITIONAL_INFO = "ADDITIONAL_INFO";

	/**
	 * Because of withInitial, get() never returns null, and after remove() the next call starts
	 * with a fresh empty map.
	 */
	private static final ThreadLocal<HashMap<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	private MDHThreadLocal()
	{
	}

	public static HashMap<String, Object> get()
	{
		// Returns the live map, not a copy, so a caller's changes are seen by every accessor on
		// this thread.
		return CONTEXT.get();
	}

	public static void remove()
	{
		CONTEXT.remove();
	}

	public static Long getUserId()
	{
		// Null when unset, and a non-Long value stored under this key throws ClassCastException
		// here.
		return (Long) get().get(USER_ID);
	}

	public static void setUserId(Long userId)
	{
		get().put(USER_ID, userId);
	}

	public static void removeUser()
	{
		get().remove(USER_ID);
	}

	public static Long getHelpdesk()
	{
		return (Long) get().get(HELPDESK_ID);
	}

	public static void setHelpdeskId(Long helpdeskId)
	{
		get().put(HELPDESK_ID, helpdeskId);
	}

	public static void removeHelpdesk()
	{
		get().remove(HELPDESK_ID);
	}

	/** Makes the helpdesk the thread's current one; an unknown helpdesk is refused. */
	public static void loadHelpdeskDetails(Long helpdeskId) throws Exception
	{
		// The lookup runs before the set, so an unknown id throws and leaves the previous helpdesk
		// in place.
		DataObject helpdeskDO = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, 0));
		if (helpdeskDO.isEmpty()) {
			throw new IllegalArgumentException("No helpdesk with id " + helpdeskId);
		}
		setHelpdeskId(helpdeskId);
	}

	/** Whether the thread's work skips the check that users belong to the current helpdesk (null when never set). */
	public static Boolean skipUserValidation()
	{
		// Callers that unbox this must handle null.
		return (Boolean) get().get("SKIP_USER_VALIDATION");
	}

	public static void setUserSkipValidation(Boolean skip)
	{
		get().put("SKIP_USER_VALIDATION", skip);
	}

	/** Whether the thread works in the directory above the helpdesks (no current helpdesk). */
	public static boolean isESMDirectory()
	{
		// True both before any helpdesk is set and after removeHelpdesk or remove.
		return getHelpdesk() == null;
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> additionalInfo()
	{
		// Creates the nested map on first use, so even getAdditionalInfo or removeAdditionalInfo
		// leaves an empty map behind.
		return (HashMap<String, Object>) get().computeIfAbsent(ADDITIONAL_INFO, k -> new HashMap<String, Object>());
	}

	public static Object getAdditionalInfo(String key)
	{
		return additionalInfo().get(key);
	}

	public static void setAdditionalInfo(String key, Object value)
	{
		additionalInfo().put(key, value);
	}

	public static void removeAdditionalInfo(String key)
	{
		additionalInfo().remove(key);
	}

	/** The integration key the thread's API call was made with, or null (sign-in here is by technician key only). */
	public static String getIntegrationKey()
	{
		// Read straight from the shared map, so only a put of INTEGRATION_KEY into get() sets it.
		return (String) get().get("INTEGRATION_KEY");
	}

	/** Whether the thread acts as an organization administrator across helpdesks (off unless set). */
	public static boolean isOrgAdminOperationEnabled()
	{
		// Boolean.TRUE.equals turns null or any non-Boolean value into false.
		return Boolean.TRUE.equals(get().get("ORG_ADMIN_OPERATION"));
	}

	/** Whether the thread's user look-ups include AI agents' logins (off unless set). */
	public static boolean isAIAgentEnabled()
	{
		return Boolean.TRUE.equals(get().get("AI_AGENT_ENABLED"));
	}

	public static void setAIAgentEnabled(Boolean enabled)
	{
		get().put("AI_AGENT_ENABLED", enabled);
	}

	/** Whether user look-ups of the thread include every AI agent (null when never set). */
	public static Boolean isAllAIAgentsEnabled()
	{
		return (Boolean) get().get("ALL_AI_AGENTS");
	}

	public static void fetchAllAIAgents(Boolean enabled)
	{
		get().put("ALL_AI_AGENTS", enabled);
	}
}
