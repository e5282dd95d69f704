/*
 * Groups several scan helpers: a global flag for remote data import, a workstation-to-domain
 * lookup, and URL trimming to scheme, host and port. It also posts this server's settings to the
 * endpoint-management server and writes the outcome into the caller's JSON. Posting and error
 * logging are separate methods, so the caller decides when a failed hand-over is logged.
 */
package com.calvodex.servicedesk.asset.util;

import java.net.URL;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

/**
 * Scan state shared across the server; the workstations' scanned domains, and this server's
 * settings handed to the endpoint-management server.
 */
public class ScanUtil
{
	/** True while the data received from remote servers is being imported. */
	public static boolean isRemoteDataProcessing = false;

	/** Where the endpoint-management server takes this server's settings. */
	public static final String SDP_CONFIGURATION_URL = "/api/uem/sdpconfiguration";
	private static final ScanUtil INSTANCE = new ScanUtil();

	public static ScanUtil getInstance()
	{
		return INSTANCE;
	}

	/** The domain of the workstation (SystemInfo's DomainInfo), or null. */
	public String getDomainNameForWSid(Long workstationId) throws Exception
	{
		// SystemInfo is inner-joined to DomainInfo on DOMAINID, so a workstation without a
		// matching domain row yields no row and thus the null result.
		SelectQuery query = new SelectQueryImpl(Table.getTable("SystemInfo"));
		query.addJoin(new Join("SystemInfo", "DomainInfo", new String[] {"DOMAINID"}, new String[] {"DOMAINID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationId, 0));
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("DomainInfo", "DOMAINNAME");
	}

	/** The server's address alone: protocol://host[:port], without path, query or trailing slash. */
	public String sanitizeServerUrl(String url) throws Exception
	{
		URL parsed = new URL(url.trim());
		return parsed.getProtocol() + "://" + parsed.getHost() + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
	}

	/**
	 * Hands this server's settings to the endpoint-management server. The response gets its
	 * successMessage, or its errorMessage with dcConfigured false.
	 */
	public void saveSDPConfigurationInEC(JSONObject response, JSONObject configuration) throws Exception
	{
		String answer = DCAPIChannel.post(SDP_CONFIGURATION_URL, DCCommonUtil.getInstance().getDCApiKey(), configuration);
		// A null or non-JSON answer becomes an empty object, which sends the code down the error
		// branch.
		JSONObject result = answer != null && DCCommonUtil.getInstance().isValidJSONObject(answer) ? new JSONObject(answer) : new JSONObject();
		if ("success".equals(result.optString("status"))) {
			response.put("successMessage", result.optString("message"));
		} else {
			response.put("dcConfigured", false);
			// Without a message field, the raw answer text is used, or "null" when nothing came
			// back.
			response.put("errorMessage", result.optString("message", String.valueOf(answer)));
		}
	}

	/** A failed hand-over of this server's settings goes to the error log, for the administrator. */
	public void handleSDPConfigurationInEC()
	{
		ServiceDeskUtil.getInstance().populateErrorLog("Inventory", "This server's settings were not taken by the UEM server", "UEM Products");
	}
}
