/*
 * Implements the hooks of the "UEM Products" integration. testConnection splits the configured url
 * into protocol, host and port and, for "UEM Products", asks DCAPIChannel to check the server. It
 * turns a failure status into an SDPAPIException or a false result. Callback runs after an add,
 * update or delete: it enables menus, marks the product running, disables some of its menu
 * actions, sets the trust store and keeps the stored custom-truststore flag in line. For "UEM
 * Products" it may also configure this server in Endpoint Central and link or unlink the Mobile
 * Device Manager Plus integration. modifyHistory relabels the uem_product field in history diffs.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class contains the custom code to be called during different stages of 'UEM Products' integration
 * Callback -> Method that are called post executing the basic add/update/delete operation
 * testConnection -> Method that does connection using the parameters given during integration
 * 
 *
 */

public class UEMProductsHandler extends DefaultIntegrationHandler
{
	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static UEMProductsHandler uemProductsHandler = null;
	private static Logger logger = Logger.getLogger(UEMProductsHandler.class.getName());
	
	/**
	 * For this name and BROWSER_SECURITY_PLUS, updateUEMProduct selects every MenuAction row of
	 * the service instead of the narrower criteria used for other products.
	 */
	public static final String ENDPOINT_DLP_PLUS = "Endpoint DLP Plus";
	public static final String BROWSER_SECURITY_PLUS = "Browser Security Plus";
	
	@Override
	public boolean testConnection(APIRequest req, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception{
		// The integration name picks the branches below: only "UEM Products" reads
		// is_custom_truststore and runs the live server check.
		final String name = ebo.getString("name");
		
		String uemProductName = null;
		try {
			JSONObject variables = getVariableMap(ebo.getJSONArray("variables"), name);
			// Without a url variable there is nothing to reach, so the request is accepted as it
			// stands.
			if(!variables.has("url")) {  //No I18N
				return true;
			}
			// A diff that contains is_enabled skips the live check, so enabling or disabling works
			// even while the server is unreachable.
			if(diff.containsKey("is_enabled")) {  //No I18N
				return true;
			}
			Map<String, Object> result = IntegrationUtil.getInstance().processURL(variables.getString("url"));
			Long port = (Long)result.get("appServerPort"); //No I18N
			String server = (String)result.get("appServerName"); //No I18N
			String protocol = (String)result.get("appProtocol");  //No I18N
			// accesstoken wins over apiKey; if neither is present the check runs with a null key.
			String apiKey = variables.has("accesstoken") ? variables.getString("accesstoken") : variables.has("apiKey") ? variables.getString("apiKey") : null;
			Boolean isUEMCustomTrustStoreEnabled=false;
			if(variables.has("uemProduct")){
				uemProductName=variables.getString("uemProduct");
			}
			
			// If the request carries no uemProduct, the value already stored for the integration
			// is used instead.
			if(uemProductName==null && name.equals("UEM Products")){
				JSONObject ecObj = IntegrationUtil.getInstance().getIntegrationVariable("uemProduct",name);
				if(!ecObj.isEmpty()){
					uemProductName = ecObj.getString("value");
				}
			}
			
			String status = "success";
			JSONObject paramMap =new JSONObject();
			
			if("UEM Products".equals(name)) {
				// getString throws when is_custom_truststore is missing; the catch block below
				// then turns that into a false result.
				isUEMCustomTrustStoreEnabled = variables.getString("is_custom_truststore").equals("true");
			}
			
			// When processURL yields no server, or the name is not "UEM Products", status stays
			// "success" and the method returns true without contacting anything.
			if(server != null && "UEM Products".equals(name)) {
				status =DCAPIChannel.getInstance().checkTestConnection(protocol,server, port, name, apiKey,uemProductName,isUEMCustomTrustStoreEnabled,paramMap);
			}
			logger.log(Level.INFO, "status : "+status);
			if(status.equals("success")){ //No I18N
				return true;
			}
			else if(status.contains("UEM-failure")) { //No I18N
				String errorI18NKey = status.split("@").length > 1 ? status.split("@")[1] : UEMMetaDataUtil.DCConnectionStatus.DC_NOT_RUNNING.message ;
				errorI18NKey = "alert."+errorI18NKey;
				// SSL handshake and PKIX path errors carry a JSON payload with the product and
				// key, not message arguments, so callers can offer trust-store handling.
				if("alert.sdp.uem.sslhandshake.failed".equals(errorI18NKey) || "alert.sdp.uem.pkix.path.invalid".equals(errorI18NKey)) { //No I18N
					throw new SDPAPIException(4001, "variables", new JSONObject().put("uemProduct",uemProductName).put("errorI18NKey",errorI18NKey));
				}
				throw new SDPAPIException(errorI18NKey, new Object[] {uemProductName}, 4001, "variables");
			}else if("incorrect_product".equals(status)) { //No I18N
				throw new SDPAPIException(4001, "variables", new JSONObject().put("errorI18NKey", "api.associatedapplications.update.prodname.failure")); //No I18N
			}
			// Any other status counts as a failed connection.
			return false;
		}
		catch(Exception ex) {
			// Only SDPAPIException reaches the caller; every other error, including missing
			// variables, gives false.
			if(ex instanceof SDPAPIException) {
				throw ex;
			}
			return false;
		}
	}
	
	@Override
	public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject inp)
	{
		String name = output.getString("name");
		try
		{
			JSONObject variables = getVariableMap(inp.getJSONArray("variables"), name);
			
			// Menus are enabled on ADD, or on UPDATE only when the output carries variables.
			if((operation.equals(EntityOperation.ADD)) || (operation.equals(EntityOperation.UPDATE) && output.has("variables"))) {  //No I18N
				if(variables.has("url")) //No I18N
				{
					IntegrationUtil.getInstance().updateMenusForMEApp(output.getLong("id"), true);
				}
			}
				
			// uemProduct, url and is_custom_truststore must all be in the input variables; if any
			// is missing, the exception is caught at the end and the remaining steps are skipped.
			String uemProductName = variables.getString("uemProduct");
			DCBundlingUtil.getInstance().markUEMProductAsRunning(uemProductName);
			updateUEMProduct(uemProductName);
			Map<String, Object> result = IntegrationUtil.getInstance().processURL(variables.getString("url"));
			Long port = (Long) result.get("appServerPort"); //No I18N
			String server = (String) result.get("appServerName"); //No I18N
			String protocol = (String) result.get("appProtocol"); //No I18N
			String sanitisedBaseUrl = protocol + "://" + server + ":" + port;
			boolean isUEMCustomTrustStoreEnabled = variables.getString("is_custom_truststore").equals("true");
			DCAPIChannel.getInstance().setTrustStoreForUEM(protocol, server, port, isUEMCustomTrustStoreEnabled,"DCAPIChannel",new JSONObject());
			
			UEMMetaDataUtil.notifyUEMServiceUp();
			
			// When a custom trust store exists for DCAPIChannel and the DC parameter is "true",
			// the response reports it, and a stored flag of false is overwritten with true.
			if((PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel"))
					&& (DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE").equals("true"))) {
				JSONObject isCustomTrustStore = new JSONObject();
				isCustomTrustStore.put("is_custom_truststore",true);
				output.put("isCustomTrustStore",isCustomTrustStore);
				if(!isUEMCustomTrustStoreEnabled) {
					// Finds the is_custom_truststore variable row of this integration by its id.
					Criteria varCrit = new Criteria(Column.getColumn("GlobalVariable", "GROUPID"), output.getLong("id"), 0).and(new Criteria(Column.getColumn("GlobalVariable", "VARIABLEKEY"), "is_custom_truststore", 0));
					DataObject varDO = DataAccessUtil.getInstance().get("GlobalVariable", varCrit);
					Row varRow = varDO.getFirstRow("GlobalVariable");
					// If no such row exists, nothing is written.
					if(varRow != null) {
						varRow.set("VARIABLEVALUE", "true");//No I18N
						varDO.updateRow(varRow);
						ResourcesUtil.getInstance().update(varDO);
					}
				}
			}
			
			if(name.equals("UEM Products"))
			{
				DCCommonUtil.getInstance().checkDCBuildCompatability();
				int ecBuildNumber = UEMMetaDataUtil.getBuildNumber();
				
				// Configuring this server in Endpoint Central is attempted only for builds
				// numbered 114254001 or higher.
				boolean isSupported =  ecBuildNumber >= 114254001;
				logger.log(Level.INFO, "UEM Product Name : {0} {1} for UEM to SDP/AE configuration in this build {2}",new Object[] {uemProductName, (isSupported ? "supported" : "not supported"), ecBuildNumber});
				
				if(isSupported) {
					configureSDPInEC();
				}
				// Linking with Mobile Device Manager Plus happens only in service desk builds.
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
				{
					boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
					Long mdmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
					// The bridge implementation is loaded by name at run time.
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
					boolean isDCMDMPSame = sdpBridge.isDCMDMPSame();
					// For Endpoint Central, the MDM integration gets this url and access token
					// when MDM is not integrated on its own or already shares the server.
					if(uemProductName.equals("Endpoint Central")) 
					{
						if(!isMDMPIntegrated || isDCMDMPSame)
						{
							if(mdmpServiceID != null)
							{
								JSONObject urlJson = new JSONObject();
								urlJson.put("name","url");
								urlJson.put("value",sanitisedBaseUrl); //No I18N
								
								JSONObject apiKeyjson = new JSONObject();
								apiKeyjson.put("name","accesstoken");
								apiKeyjson.put("value",variables.get("accesstoken"));
								apiKeyjson.put("is_encrypted",true);
								
								JSONArray variablesJson = new JSONArray();
								variablesJson.put(urlJson);
								variablesJson.put(apiKeyjson);
								
								JSONObject integrationJson = new JSONObject();
								integrationJson.put("id",mdmpServiceID);
								integrationJson.put("name","Mobile Device Manager Plus");
								integrationJson.put("description","Mobile Device Manager Plus Integration details");
								integrationJson.put("variables",variablesJson);
								
								// Tells the update to skip the MDM connection test, since the same
								// server and key were just used here.
								HashMap transientObj = new HashMap();
								transientObj.put("SKIP_TEST_CONNECTION_FOR_MDM",Boolean.TRUE);
								
								if(mdmpServiceID != null)
								{
									SDPAPIUtil.invokeUpdateAPI("integration",mdmpServiceID,null,integrationJson,APIContext.getLoggedInUserId(),Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.TRUE,transientObj,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true));
								}
								IntegrationUtil.getInstance().updateMenusForMEApp(mdmpServiceID, true);
								// Records that both integrations now point at the same server.
								sdpBridge.updateDCMDMPSameParam();
							}
						}
					}
					else
					{
						// Any other product unlinks an MDM integration that shared this server:
						// its Basic action is deleted and IS_DC_MDMP_SAME is reset to "false".
						if(mdmpServiceID != null && isMDMPIntegrated && isDCMDMPSame)
						{
							Long mdmActionID = IntegrationUtil.getInstance().getActionID("Basic",mdmpServiceID);
							IntegrationUtil.getInstance().deleteServiceAction(mdmActionID);
							GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME","MOBILEDEVICEMANAGERPLUS","false");
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Errors are only logged; the callback never fails the surrounding operation, but
			// every step after the error is skipped.
			logger.log(Level.SEVERE, "Execption occured on callback => {0}", new Object[]{name});
			ex.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless the EC_SILENT_INTEGRATION parameter is exactly "true".
	 */
	public void configureSDPInEC() throws Exception {
		logger.log(Level.INFO,"Configuring SDP in EC");
		String isSilentIntegrationEnabled = DCBundlingUtil.getInstance().getDCParameter("EC_SILENT_INTEGRATION"); //No I18N
		if(isSilentIntegrationEnabled !=null && isSilentIntegrationEnabled.equals("true")) {
			String sdpServer = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
			sdpServer = ScanUtil.getInstance().sanitizeServerUrl(sdpServer);
			URL url = new URL(sdpServer);
			String dbStoredProtocol = url.getProtocol();
			String dbStoredHost = url.getHost();
			// URL.getPort returns -1 when the web URL has no explicit port, and that -1 is sent as
			// serverPort.
			int dbStoredPort = url.getPort();
			String ecSilentInallationAPIKey = DCBundlingUtil.getInstance().getSDPAPIKeyforEC();
			JSONObject sdpConfigMap = new JSONObject();
			sdpConfigMap.put("serverProtocol",dbStoredProtocol);
			sdpConfigMap.put("serverName", dbStoredHost);
			sdpConfigMap.put("sdpAuthKey",ecSilentInallationAPIKey);
			sdpConfigMap.put("serverPort",dbStoredPort);
			sdpConfigMap.put("isPlugInMode","true");
			JSONObject responseJSON =new JSONObject();
			// dcConfigured starts as true, and after the save call the object is checked for
			// successMessage and errorMessage.
			responseJSON.put("dcConfigured",true);
			ScanUtil.getInstance().saveSDPConfigurationInEC(responseJSON,sdpConfigMap);
			logger.log(Level.INFO, "SDP/AE server configuration in EC status {0}", new Object[]{responseJSON.optBoolean("dcConfigured")});
			if(responseJSON.has("successMessage")) {
				logger.log(Level.INFO, "SDP/AE server configuration in EC response message {0}", new Object[]{responseJSON.optString("successMessage")});
			}
			if(responseJSON.has("errorMessage")) {
				logger.log(Level.INFO, "SDP/AE server configuration in EC error message {0}", new Object[]{responseJSON.optString("errorMessage")});
				// If an errorMessage is present, the follow-up handler runs after the message is
				// logged.
				ScanUtil.getInstance().handleSDPConfigurationInEC();
			}
		}
	}
	
	/**
	 * Lazily creates the shared instance on its first call.
	 */
	public static UEMProductsHandler getInstance() throws Exception {
		if(uemProductsHandler == null) {
			uemProductsHandler = new UEMProductsHandler();
		}
		return uemProductsHandler;
	}
	
	/**
	 * Endpoint Central keeps all its menus; for other products, matching MenuAction rows of the
	 * "UEM Products" service are disabled. A null name throws inside the try, so the error is only
	 * printed.
	 */
	public void updateUEMProduct(String productName) {
		try {
			if(!productName.equals("Endpoint Central")) 
			{
				Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products");
				Criteria app_crit = null;
				if(productName.equals(ENDPOINT_DLP_PLUS) || productName.equals(BROWSER_SECURITY_PLUS))
				{
					app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, 0);
				}
				else {
					// Other products add conditions on INTERNAL_NAME "dc_remote_control" and NAME
					// "Remote Control" to the service match.
					app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, 0).and(new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_remote_control" , 1));//No I18N
					app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "NAME"), "Remote Control" , 1));//No I18N
					// Remote Access Plus adds one more condition, on INTERNAL_NAME "dc_tools".
					if(productName.equals("Remote Access Plus")) {
						app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_tools" , 1));//No I18N
					}
				}
				DataObject  appMenuDO = DataAccessUtil.getInstance().get("MenuAction", app_crit); //No I18N
				Iterator rowItr=appMenuDO.getRows("MenuAction");//No I18N
				while(rowItr.hasNext()) {
					//Disabling this menu now
					Row menuRow = (Row)rowItr.next();
					menuRow.set("ISENABLED",false);
					appMenuDO.updateRow(menuRow);
				}
				// All disabled rows are written back in one update after the loop; if nothing
				// matched, the update has no rows to change.
				ResourcesUtil.getInstance().update(appMenuDO);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public JSONObject modifyHistory(JSONObject history) throws Exception {
        // A history with no diff array falls back to an empty one, so the loop does nothing.
        JSONArray diff = history.optJSONArray("diff", new JSONArray());
        int size = diff.length();
        for (int i = 0; i < size; i++) {
        	JSONObject diffObj = diff.getJSONObject(i);
            JSONObject field = diffObj.optJSONObject("field", new JSONObject());
            // Entries without a field object get an empty default and are skipped; matching
            // entries are changed in place, so the same history object is returned.
            if (field.optString("name").equals("uem_product")) {
                diffObj.getJSONObject("field").put("display_name", SDPAPIUtil.getI18NString("sdp.admin.dcserversettings.productname"));
            }
        }
        return history;
    }
}
