/*
 * Accepts add (POST) and delete (DELETE) requests that create or remove relationships for one of
 * two accepted source systems named by the datafrom parameter, and always answers with a JSON
 * body. doOperation checks the admin role, the server type, the portal type, the required headers
 * and datafrom. It then primes the shared sync state in IntegrationDataSyncUtil, resolves a
 * service ID and passes the parsed input_data to the relationship handler. Any exception becomes
 * one UNKNOWN_ERROR entry, and the finally block resets the sync state and writes the body that
 * constructResponse and getResponse build from the list of status maps.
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

public class IntegrationRelationshipServlet extends HttpServlet {

	/**
	 * Uses the same named logger as the rule servlet, so both write to one log.
	 */
	private static Logger logger = Logger.getLogger("IntegrationDataSync");

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The operation string is passed through to the relationship handler, which is told apart
		// by add or delete.
		doOperation(request, response, "add");
	}

	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doOperation(request, response, "delete");
	}

	private void doOperation(HttpServletRequest request, HttpServletResponse response, String operation) throws ServletException, IOException {

		// Starts empty and is replaced only when the handler returns, so a failure leaves just the
		// error entry that the catch block adds.
		List<HashMap<String, Long>> responseList = new ArrayList<HashMap<String, Long>>();
		// Starts as an empty map, not null, so the debug check in finally still works when
		// validation fails before the configuration is loaded.
		HashMap<String, Object> serviceConf = new HashMap<>();
		try {
			// The checks run in order (role, server, portal, headers, datafrom), and the first
			// failure throws before the sync state is initialised; finally still calls reset.
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				throw new SDPAPIException(4002);
			}
			if (ServiceDeskUtil.getInstance().isRemoteServer()) {
				throw new SDPAPIException(7001);
			}
			String dataFrom = request.getParameter("datafrom");
			String inputData = request.getParameter("input_data");
			if(!MDHSettings.getInstance().isITHelpdesk()){
				throw new SDPAPIException("This operation is not applicable for portals other than IT helpdesk.", 4002);
			}
			// The Referer header is taken as the service URL and Prob-Name as the probe name; both
			// are required.
			String serviceURL = request.getHeader("Referer");
			String probName = request.getHeader("Prob-Name");
			logger.log(Level.INFO, "Data from : " + dataFrom);
			if (serviceURL == null) {
				throw new SDPAPIException("integration.no.url.header", dataFrom, 4001, "Referer");
			}
			if (probName == null) {
				throw new SDPAPIException("integration.no.probName.header", dataFrom, 4001, "Prob-Name");
			}
			// Only these two exact, case-sensitive values get past this check, so the
			// case-insensitive test below only ever sees one of them.
			if (!("OpManager".equals(dataFrom) || "AppManager".equals(dataFrom))) {
				throw new SDPAPIException(4001, "dataFrom");
			}
			// The sync state must be initialised before the setters, and finally clears it on
			// every path.
			IntegrationDataSyncUtil.getInstance().initCurrentSyncObject();
			IntegrationDataSyncUtil.getInstance().setProbName(probName);
			IntegrationDataSyncUtil.getInstance().setServiceURL(serviceURL);
			// One datafrom value maps to a longer service name and the other to its own name
			// before the service ID lookup.
			Long serviceID = IntegrationUtil.getInstance().getServiceID("AppManager".equalsIgnoreCase(dataFrom) ? "Applications Manager"
					: "OpManager");
			serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
			// The debug flag is cast to boolean and defaults to false when absent; input and
			// headers are logged only when it is set.
			if((boolean)serviceConf.getOrDefault("enable_debug_prints", false)) {
				logger.log(Level.INFO, "Input Data : " + inputData);
				logger.log(Level.INFO, "Service URL : " + serviceURL);
				logger.log(Level.INFO, "Prob Name : " + probName);
			}
			responseList = IntegrationDataSyncUtil.getInstance().handleRelationshipCRUDOperation(new JSONObject(inputData),
																						serviceID,
																						operation);
		} 
		catch (Exception e) {
			// Any failure, validation exceptions included, yields a single UNKNOWN_ERROR entry; if
			// the handler throws, its partial work is not returned, because responseList is only
			// assigned after the call completes.
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			HashMap<String, Long> responseMap = new HashMap<String, Long>();
			responseMap.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
			responseList.add(responseMap);
		} 
		finally {
			// Runs on success and failure alike, so the sync state is always reset and a JSON body
			// is always written.
			IntegrationDataSyncUtil.getInstance().resetCurrentSyncObject();
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			response.setCharacterEncoding("UTF-8");
			// The content-disposition header marks the body as a downloadable file.
			response.setHeader("Content-disposition", "attachment; filename=integrationrelationship.json");
			JSONObject apiResponse = constructResponse(responseList);
			out.print(apiResponse);
			out.close();
			if((boolean)serviceConf.getOrDefault("enable_debug_prints", false)) {
				logger.log(Level.INFO, "Response : " + apiResponse);	
			}
		}
	}

	/**
	 * One entry is returned as an object under response_status; zero or several entries become an
	 * array, so an empty list gives an empty array.
	 */
	private JSONObject constructResponse(List<HashMap<String, Long>> responseList) {

		JSONObject toReturnRes = new JSONObject();
		if (responseList.size() == 1) {
			toReturnRes.put("response_status", getResponse(responseList.get(0)));
		} 
		else {
			JSONArray statusArray = new JSONArray();
			for (HashMap<String, Long> responseMap : responseList) {
					statusArray.put((getResponse(responseMap)));
			}
			toReturnRes.put("response_status", statusArray);
		}
		return toReturnRes;
	}

	
	/**
	 * Codes 2000, RELATIONSHIP_AVAILABLE and RELATIONSHIP_BULK_DELETE_SUCCESS are all reported as
	 * status 2000 success; any other code is reported as 4000 failed, with the original code and
	 * its text nested in the message array.
	 */
	private JSONObject getResponse(HashMap<String, Long> responseMap) {

		Long statusCode = responseMap.get("status_code");
		JSONObject jObj = new JSONObject();
		// A plain success copies the source and destination instance and device IDs;
		// JSONObject.put removes a key whose value is null, so IDs missing from the map are simply
		// left out.
		if (statusCode.longValue() == 2000L) {
			jObj.put("status_code", statusCode);
			jObj.put("status", "success");
			jObj.put("destination_instance_id", responseMap.get("destination_instance_id"));
			jObj.put("source_instance_id", responseMap.get("source_instance_id"));
			jObj.put("source_device_id", responseMap.get("source_device_id"));
			jObj.put("destination_device_id", responseMap.get("destination_device_id"));
			if (responseMap.containsKey("id")) {
				jObj.put("id", responseMap.get("id"));
			}
		}
		else if (statusCode.equals(IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE)) {
			// An existing relationship still counts as success and carries the looked-up message
			// instead of the ID fields.
			jObj.put("status_code", 2000L);
			jObj.put("status", "success");
			JSONObject statusObj = new JSONObject();
			statusObj.put("message", IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			jObj.put("message", new JSONArray().put(statusObj));
			if (responseMap.containsKey("id")) {
				jObj.put("id", responseMap.get("id"));
			}
		}
		else if (statusCode.equals(IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS)) {
			jObj.put("status_code", 2000L);
			jObj.put("status", "success");
			JSONObject statusObj = new JSONObject();
			statusObj.put("message", IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			jObj.put("message", new JSONArray().put(statusObj));
		}
		else {
			// Example: a code of UNKNOWN_ERROR gives status_code 4000 and status failed at the top
			// level, and message holds one object whose status_code is UNKNOWN_ERROR and whose
			// text comes from the error code map.
			JSONObject statusObj = new JSONObject();
			statusObj.put("status_code", statusCode);
			statusObj.put("type", "failed");
			statusObj.put("message", IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));

			jObj.put("status_code", 4000L);
			jObj.put("status", "failed");
			jObj.put("message", new JSONArray().put(statusObj));

			// The device ID is reported as ciid only on this failure path.
			if (responseMap.containsKey("sdp_device_id")) {
				jObj.put("ciid", responseMap.get("sdp_device_id"));
			}
			if (responseMap.containsKey("id")) {
				jObj.put("id", responseMap.get("id"));
			}
		}
		return jObj;
	}
}
