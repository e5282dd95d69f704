/*
 * Looks up the TechnicianKey row for an API key and reads the technician's user id from that row.
 * authenticateTech must run first, because getTechnicianID only reads the DataObject it returns.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

/**
 * The technician behind an API key (the TechnicianKey table).
 */
public final class SDPAPIUtil
{
	private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

	private SDPAPIUtil()
	{
	}

	public static SDPAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/** The key's TechnicianKey row; an unknown key is refused. */
	public DataObject authenticateTech(String apiKey) throws Exception
	{
		DataObject keyDO = DataAccessUtil.getInstance().get("TechnicianKey", new Criteria(Column.getColumn("TechnicianKey", "TECHNICIAN_KEY"), apiKey, 0));
		// When no row matches, the key is refused with an SDPAPIException instead of returning an
		// empty object.
		if (keyDO.isEmpty()) {
			throw new SDPAPIException("Invalid API key");
		}
		return keyDO;
	}

	/** The technician's user id from authenticateTech's result, or -1 when it holds none. */
	public Long getTechnicianID(DataObject keyDO) throws Exception
	{
		Object userId = keyDO.containsTable("TechnicianKey") ? keyDO.getFirstValue("TechnicianKey", "USERID") : null;
		// A missing table or a null USERID gives -1. Any other value is cast to Long, so the
		// column must hold one.
		return userId == null ? -1L : (Long) userId;
	}
}
