/*
 * Handles GET and POST requests that push module records from one of two accepted source systems,
 * and writes a JSON status body in every case. doOperation validates the caller and headers and
 * primes the shared sync state in IntegrationDataSyncUtil. When no service configuration exists
 * yet, it checks that the target module is enabled and creates the configuration under a lock. It
 * then reloads the configuration, checks again the module named by sync_to, and passes the parsed
 * input to the module listener. Errors become UNKNOWN_ERROR entries, and getResponse uses the
 * configuration to choose the ID field name.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationRuleServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger("IntegrationDataSync");

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doOperation(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doOperation(request, response);
	}

	private void doOperation(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		List<HashMap<String, Object>> responseList = new ArrayList<HashMap<String, Object>>();
		// These stay null until they are set, so the catch and finally blocks see how far
		// processing got; the generic catch passes inputData and serviceID, possibly null, to the
		// failure recorder.
		HashMap<String, Object> serviceConf = null;
		JSONObject inputData = null;
		Long serviceID = null;
		try {
			// All processing is inside the admin check; non-admin callers reach the else branch,
			// which throws 4002.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				if (ServiceDeskUtil.getInstance().isRemoteServer()) {
					throw new SDPAPIException("apicodes.7001", 7001);
				}
				if(!MDHSettings.getInstance().isITHelpdesk()){
					throw new SDPAPIException("This operation is not applicable for portals other than IT helpdesk.", 4002);
				}
				String dataFrom = request.getParameter("datafrom");
				String inputDataStr = request.getParameter("input_data");
				String serviceURL = request.getHeader("Referer");
				String probName = request.getHeader("Prob-Name");
				// opm_edition is optional and is stored in the sync state only when present.
				String opmEdition = request.getHeader("opm_edition");

				logger.log(Level.INFO, "Data from : " + dataFrom);
				if (serviceURL == null) {
					throw new SDPAPIException("integration.no.url.header", dataFrom, 4001, "Referer");
				}
				if (probName == null) {
					throw new SDPAPIException("integration.no.probName.header", dataFrom, 4001, "Prob-Name");
				}
				if (!("OpManager".equals(dataFrom) || "AppManager".equals(dataFrom))) {
					throw new SDPAPIException(4001, "dataFrom");
				}
				// Init must come before the setters, and finally resets the state on every path.
				IntegrationDataSyncUtil.getInstance().initCurrentSyncObject();
				IntegrationDataSyncUtil.getInstance().setProbName(probName);
				IntegrationDataSyncUtil.getInstance().setServiceURL(serviceURL);
				if(opmEdition != null) {
					IntegrationDataSyncUtil.getInstance().setOPMEdition(opmEdition);
				}
				// Parsing happens before the service lookup, so malformed input_data lands in the
				// generic catch with both inputData and serviceID still null.
				inputData = new JSONObject(inputDataStr);
				serviceID = IntegrationUtil.getInstance().getServiceID("AppManager".equalsIgnoreCase(dataFrom)
						? "Applications Manager"
						: "OpManager");
				// Only this source updates its stored URL from the request on each call.
				if("OpManager".equals(dataFrom)) {
					IntegrationDataSyncUtil.getInstance().checkAndUpdateOPMUrl(request);
				}
				serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
				// With no configuration yet, the target module is checked first: if an earlier
				// configuration names sync_to, that module must be enabled, and with no earlier
				// configuration CMDB must be enabled; any other sync_to value passes with no
				// check.
				if(serviceConf == null) {
					HashMap<String, Object> firstServiceConf = IntegrationDataSyncUtil.getInstance().getFirstServiceConf(serviceID);
					if(firstServiceConf != null) {
						String syncTo = (String) firstServiceConf.get("sync_to");
						if("asset".equals(syncTo)) {
							if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
								throw new SDPAPIException("apicodes.7001", 7001);
							}
						}
						else if("cmdb".equals(syncTo)) {
							if(!ServiceDeskUtil.getInstance().isCMDBEnabled(request)) {
								throw new SDPAPIException("apicodes.7001", 7001);
							}
						}
					}
					else {
						if(!ServiceDeskUtil.getInstance().isCMDBEnabled(request)) {
							throw new SDPAPIException("apicodes.7001", 7001);
						}
					}
					//we have to add configuration.
					if("AppManager".equalsIgnoreCase(dataFrom)) {
						// The lookup is repeated under this servlet instance's lock, so two
						// requests served by it cannot both see null and both add a configuration.
						synchronized (this) {
							serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
							if(serviceConf == null) {
								IntegrationDataSyncUtil.getInstance().addAPMIntegrationConf(request);
							}	
						}
					}
					else if("OpManager".equalsIgnoreCase(dataFrom)) {
						synchronized (this) {
							serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
							if(serviceConf == null) {
								IntegrationDataSyncUtil.getInstance().addOPMIntegrationConf(request);
							}	
						}
					}
				}
				// Reloaded after the optional add so that a newly created configuration is used.
				serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
				if((boolean)serviceConf.getOrDefault("enable_debug_prints", false)) {
					logger.log(Level.INFO, "Input Data : " + inputDataStr);
					logger.log(Level.INFO, "Service URL : " + serviceURL);
					logger.log(Level.INFO, "Prob Name : " + probName);
				}
				// The module check is repeated against the current configuration, because the
				// block above ran only when none existed.
				String syncTo = (String) serviceConf.get("sync_to");
				if("asset".equals(syncTo)) {
					if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
						throw new SDPAPIException("apicodes.7001", 7001);
					}
				}
				else if("cmdb".equals(syncTo)) {
					if(!ServiceDeskUtil.getInstance().isCMDBEnabled(request)) {
						throw new SDPAPIException("apicodes.7001", 7001);
					}
				}
				// The listener's list replaces the empty one; each map holds a status code and may
				// carry sdp_device_id, id, message and response.
				responseList = IntegrationDataSyncUtil.getInstance().handleModuleCRUDListener(inputData, serviceID);
			} 
			else {
				throw new SDPAPIException(4002);
			}
		} 
		catch (SDPAPIException e) {
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			HashMap<String, Object> responseMap = new HashMap<String, Object>();
			responseMap.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
			responseMap.put("message", e.getMessage());
			responseList.add(responseMap);
		} 
		catch (Exception e) {
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			HashMap<String, Object> responseMap = new HashMap<String, Object>();
			responseMap.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
			responseList.add(responseMap);
			IntegrationDataSyncUtil.getInstance().addUnknowFailureInfo(inputData, serviceID);
		} 
		finally {
			IntegrationDataSyncUtil.getInstance().resetCurrentSyncObject();
			response.setContentType("application/json");
			response.setHeader("Content-disposition", "attachment; filename=integrationrule.json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			// serviceConf is still null here when validation failed early, and getResponse then
			// keeps ciid as the ID field.
			JSONObject apiResponse = constructResponse(responseList, serviceConf);
			out.print(apiResponse);
			out.close();
			// The response is logged only when a configuration was loaded and its debug flag is
			// set.
			if (serviceConf != null && (boolean)serviceConf.get("enable_debug_prints")) {
				logger.log(Level.INFO, "Response : " + apiResponse);
			}
		}
	}

	/**
	 * One entry gives an object for response_status plus its response, if any, under device_info;
	 * otherwise both are arrays, and entries with no response add nothing to device_info, so the
	 * two arrays can differ in length.
	 */
	private JSONObject constructResponse(List<HashMap<String, Object>> responseList, HashMap<String, Object> serviceConf) {

		JSONObject toReturnRes = new JSONObject();
		if (responseList.size() == 1) {
			toReturnRes.put("response_status", getResponse(responseList.get(0), serviceConf));
			if (responseList.get(0).get("response") != null) {
				toReturnRes.put("device_info", responseList.get(0).get("response"));
			}
		} 
		else {
			JSONArray statusArray = new JSONArray();
			JSONArray dataArray = new JSONArray();
			for (HashMap<String, Object> responseMap : responseList) {
				statusArray.put((getResponse(responseMap, serviceConf)));
				if (responseMap.get("response") != null) {
					dataArray.put(responseMap.get("response"));
				}
			}
			toReturnRes.put("response_status", statusArray);
			toReturnRes.put("device_info", dataArray);
		}
		return toReturnRes;
	}

	private JSONObject getResponse(HashMap<String, Object> responseMap, HashMap<String, Object> serviceConf) {

		Long statusCode = (Long) responseMap.get("status_code");
		// The ID key defaults to ciid and becomes asset_id only when sync_to is asset; for
		// example, sync_to asset with sdp_device_id 12 gives asset_id 12.
		String idField = "ciid";
		if(serviceConf != null && serviceConf.containsKey("sync_to")) {
			Object syncTo = serviceConf.get("sync_to");
			if("asset".equals(syncTo)) {
				idField = "asset_id";
			}
		}
		JSONObject jObj = new JSONObject();
		// On success the listener's message, if present, is copied as is, with no wrapping array.
		if (statusCode.longValue() == 2000L) {
			jObj.put("status_code", statusCode);
			jObj.put("status", "success");
			jObj.put(idField, responseMap.get("sdp_device_id"));
			if (responseMap.containsKey("id")) {
				jObj.put("id", responseMap.get("id"));
			}
			if (responseMap.containsKey("message")) {
				jObj.put("message", responseMap.get("message"));
			}
		} 
		else {
			JSONObject statusObj = new JSONObject();
			statusObj.put("status_code", statusCode);
			statusObj.put("type", "failed");
			// A message on the map, such as one set by the SDPAPIException catch, wins over the
			// code map's text.
			statusObj.put("message", (responseMap.get("message") != null
					? responseMap.get("message")
					: IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode)));

			// Every non-2000 code is reported at the top level as 4000 failed, and the real code
			// is kept inside the message object.
			jObj.put("status_code", 4000L);
			jObj.put("status", "failed");
			jObj.put("message", new JSONArray().put(statusObj));

			if (responseMap.containsKey("sdp_device_id")) {
				jObj.put(idField, responseMap.get("sdp_device_id"));
			}
			if (responseMap.containsKey("id")) {
				jObj.put("id", responseMap.get("id"));
			}
		}
		return jObj;
	}
}
