/*
 * Handles the page where central server connection settings are viewed and saved. execute checks
 * that the installation is remote and, when asked, saves the submitted form through
 * addCentralServerDetails, then adds a success or failure message. It then reloads the form from
 * the stored server properties via setServerDetails before forwarding to the settings page. Saving
 * builds one CentralServerSettings row from the form, keeping the stored API key when no new one
 * is given, and stores it. It then adds, updates or removes the custom trust store for the
 * DistributedAssetScan module, depending on protocol and handshake result.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.CentralServerDetailsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CentralServerDetailsAction {

    private Logger logger = Logger.getLogger(CentralServerDetailsAction.class.getName());
	private static final int BUFLEN = 1024;
	SDResourceBundle bnd = null;

    public ActionForward execute(ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception 
	{
		
		CentralServerDetailsForm eiForm = (CentralServerDetailsForm)form;   
		// The user agent and remote address are stored on the form so addCentralServerDetails can
		// pass them to the trust store calls as user_agent and ip_address.
		String userAgent = request.getHeader("user-Agent");
		if(userAgent != null){
            eiForm.setUserAgent(userAgent);
        }
		String ipAddress = request.getRemoteAddr();
		if(ipAddress != null){
            eiForm.setIpaddress(ipAddress);
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin")); 	
		bnd = new SDResourceBundle(request);
	    
		eiForm.getSubmit();
		String fetch = eiForm.getFetch(); 
		// Non-remote installations get the AuthError forward, after the tabName attribute and
		// resource bundle above have already been set.
		if(!AssetUtil.getIsRemote()){
			return mapping.findForward("AuthError");
		}
		try {
			// A non-null fetch value means a save; any value saves, and "true" (case-insensitive)
			// additionally sets fetchSite and turns formSaved back to false.
			if(fetch != null ){
				boolean messageAdded = false;
				try {
					addCentralServerDetails(eiForm); 
					request.setAttribute("formSaved", "true");
					if("true".equalsIgnoreCase(fetch)){
						request.setAttribute("formSaved", "false");
						request.setAttribute("fetchSite", "true");
					}
				} catch (ServiceDeskException sde) {
					logger.log(Level.SEVERE,"Exception : ",sde);
					Hashtable ht = new Hashtable();
					ht.put("ER_PASSWORD_ENCRYPT_FAILED", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
					ht.put("Default_Message", "Error while update the central server settings.");
					AssetUtil.handleException(sde.getErrorCode(), request, ht);
					messageAdded = true;
				} catch(Exception ae){
					ae.printStackTrace();
					String message = "Problem while adding central server details "+ae.getMessage();
					// This exact text is what addCentralServerDetails throws when proxy details
					// cannot be read, so it becomes a short message plus the needToConfigureProxy
					// flag.
					if("Need to configure proxy".equals(ae.getMessage())) {
						message = "Configure proxy";
						request.setAttribute("needToConfigureProxy", "true");
					}
					ServiceDeskUtil.addFailureMessage(request, message, true);
					messageAdded = true;
				}
				
				// The success message is added only when neither catch block ran.
				if(!messageAdded) {
					String message = "Central server details added successfully.";
					ServiceDeskUtil.addSuccessMessage(request, message);
				}
			}
			// Runs after a save too, so the page shows the stored settings; an exception here,
			// such as a non-numeric stored port, forwards to the same page with operation_failed
			// set.
			setServerDetails(eiForm, request);
			return mapping.findForward("centralServerSettingsPage");
		} catch(Exception e){
			e.printStackTrace();
			request.setAttribute("operation_failed", "Problem while fetching central server details : "+e.getMessage());
			return mapping.findForward("centralServerSettingsPage");
		}
    }
        
    /**
     * Copies stored server properties onto the form and request. Missing or empty name, port and
     * protocol leave those form fields as they were, while secureConnection and IsProxyEnabled
     * become null unless stored as exactly "true".
     */
    private void setServerDetails(CentralServerDetailsForm csdForm,HttpServletRequest request) throws Exception {
    	Properties serverProps = ExportImportUtil.getInstance().getServerProps(false);
		String serverName=SecurityUtil.getInstance().removeURLCharacters((String)serverProps.get("ServerName"));
		if(serverName!=null && !serverName.equals("")){
			csdForm.setServerName(serverName);
		}

		// A non-numeric port makes the parse below throw, which reaches execute's outer catch.
		String serverPort=(String)serverProps.get("ServerPort");
		if(serverPort!=null && !serverPort.equals("")){
			// validates that the stored port is numeric
			Long.parseLong(serverPort);
			csdForm.setServerPort(serverPort);
		}

		String serverProtocol=(String)serverProps.get("ServerProtocol");

		
		if(serverProtocol!=null && !serverProtocol.equals("")){

			// Any stored protocol other than exactly "http" is shown as https.
			if(serverProtocol.equals("http")){
				csdForm.setServerProtocol("http");
			}
			else{
				csdForm.setServerProtocol("https");
			}
		}

    	String siteName = (String)serverProps.get("SiteName");
    	// A missing SiteName falls back to the default site name, which is also exposed as the
    	// siteName request attribute.
    	siteName = Objects.isNull(siteName)?ServiceDeskUtil.getInstance().getDefaultSiteName():siteName;
    	request.setAttribute("siteName", siteName);
		csdForm.setSiteName(siteName);
		String secureConnection=(String)serverProps.get("secureConnection");
		if(secureConnection!=null && secureConnection.equals("true")){
			csdForm.setSecureConnection("true");
		}else{
			csdForm.setSecureConnection(null);
		}
		
		String isProxyEnabled=(String)serverProps.get("IsProxyEnabled");
		if(isProxyEnabled!=null && isProxyEnabled.equals("true")){
			csdForm.setIsProxyEnabled("true");
		}else{
			csdForm.setIsProxyEnabled(null);
		}

    }


	/**
	 * Blank server name, port and protocol leave those columns unset. ISTRUSTED and SITENAME are
	 * set in every case, so toAdd is always true by the time the row is saved unless the proxy
	 * lookup throws first.
	 */
	private void addCentralServerDetails(CentralServerDetailsForm csdForm)
			throws Exception {
		boolean toAdd=false;
		DataObject serverConfigDO = ResourcesUtil.getInstance().constructDataObject();
		String serverName=SecurityUtil.getInstance().removeURLCharacters(csdForm.getServerName());
		Row serverConfigurationRow=new Row("CentralServerSettings");
		if(serverName!=null && !serverName.equals("")){
			serverConfigurationRow.set("SERVERNAME",serverName);
			toAdd=true;
		}
		String serverPort=csdForm.getServerPort();
		if(serverPort!=null && !serverPort.equals("")){
			// A non-numeric port throws NumberFormatException here, which execute reports as a
			// failure message.
			serverConfigurationRow.set("SERVERPORT",Long.parseLong(serverPort));
			toAdd=true;
		}

		String serverProtocol=csdForm.getServerProtocol();
		String secure=csdForm.getSecureConnection();

		if(serverProtocol!=null && !serverProtocol.equals("")){
			// Only exactly "https" yields ISHTTPS true; any other non-empty protocol stores false.
			Boolean isHttps=serverProtocol.equals("https")? true:false;
			serverConfigurationRow.set("ISHTTPS",isHttps);
			toAdd=true;
		}

		// Any non-empty secureConnection value marks the server trusted, whereas the trust store
		// step below requires exactly "on".
		if(secure!=null && !secure.equals("")){
			serverConfigurationRow.set("ISTRUSTED",true);
			toAdd=true;
		}else{
			serverConfigurationRow.set("ISTRUSTED",false);
			toAdd=true;
		}

		String apiKey=csdForm.getApiKey();
		if(apiKey!=null && !apiKey.equals("")){
			// The submitted key arrives RSA-encrypted and is decrypted before it is compared with
			// the stored key.
			apiKey=SecurityUtil.getInstance().decryptDataWithRSA(csdForm.getApiKey());
		}

		Properties Props = ExportImportUtil.getInstance().getServerProps(false);
		String currentAPIKey = (String)Props.get("apiKey");
		// A new key is stored only when it is non-empty, not the string "false" and different from
		// the stored key; otherwise the stored key, if any, is written back. For example, stored
		// "k1" with decrypted "k2" stores "k2", while an empty submission keeps "k1"; with
		// neither, APIKEY stays unset.
		if(apiKey!=null && !apiKey.equals("") && !apiKey.equals("false") && (currentAPIKey==null || !currentAPIKey.equals(apiKey))){
			serverConfigurationRow.set("APIKEY",apiKey);
			toAdd=true;
		}else if(currentAPIKey!=null && !currentAPIKey.equals("")){
			serverConfigurationRow.set("APIKEY",currentAPIKey);
			toAdd=true;
		}

		String siteName = csdForm.getSiteName();
		// A null or empty site name is replaced by the default and written back to the form so the
		// page shows it.
		if(Objects.isNull(siteName) || "".equals(siteName)) {
			siteName = ServiceDeskUtil.getInstance().getDefaultSiteName();
			csdForm.setSiteName(siteName);
		}
		serverConfigurationRow.set("SITENAME", siteName);
		toAdd=true;

		String isProxyEnabled=csdForm.getIsProxyEnabled();
		
		// With the proxy option on, ISPROXYSERVER is set true only when the stored proxy row has
		// both host and port, and otherwise stays unset. Any exception while reading that row
		// becomes the "Need to configure proxy" exception that execute recognizes.
		if(isProxyEnabled!=null && !isProxyEnabled.equals("")){
			try {
				DataObject proxySettingDO = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null);
				Row proxySettingRow = proxySettingDO.getFirstRow("NetworkProxyDetails");
				String proxyServerName = (String) proxySettingRow.get("HOST");
				String proxyServerPort = (String) proxySettingRow.get("PORT");
				if (proxyServerName != null && !proxyServerName.equals("") && proxyServerPort != null && !proxyServerPort.equals("")) {
					serverConfigurationRow.set("ISPROXYSERVER", true);
					toAdd = true;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Error while getting proxy details",e);
				throw new Exception("Need to configure proxy");
			}
		} else {
			serverConfigurationRow.set("ISPROXYSERVER", false);
			toAdd = true;
		}
			
		
		serverConfigDO.addRow(serverConfigurationRow);
		if(toAdd){
			// These request details accompany every trust store add, update or removal below.
			JSONObject paramMap = new JSONObject();
			paramMap.put("user_agent", csdForm.getUserAgent());
			paramMap.put("ip_address", csdForm.getIpaddress());

			logger.log(Level.SEVERE,"Going to save central server configurations");
			Criteria serverConfigCriteria= new Criteria(new Column("CentralServerSettings", "SERVERNAME"), null, 1);
			ResourcesUtil.getInstance().delete(serverConfigCriteria);
			ResourcesUtil.getInstance().add(serverConfigDO);
			// Trust store errors are only logged, so the settings saved above remain and execute
			// still reports success.
			try{
				logger.log(Level.INFO,"Going to handle custom trust store");

				// A null protocol, or one other than http and https, leaves the trust store
				// untouched.
				if(serverProtocol != null){
					if(serverProtocol.equals("https")) {
						logger.log(Level.INFO,"https mode");
						// The handshake probe uses the form's proxy flag, host and port; a blank
						// port makes parseInt throw, which the surrounding catch logs.
						JSONObject hStatusRes = PKIXPathUtil.getInstance().getHandshakeStatus(isProxyEnabled, serverName, Integer.parseInt(serverPort));
						logger.log(Level.INFO,"Handshake statue: {0}",new Object[]{hStatusRes});

						// Trust is added or updated only when all four hold: status is "failed",
						// type is "warning", code is 4001 and secureConnection is exactly "on". If
						// any one fails, e.g. a handshake whose status is not "failed", any
						// existing DistributedAssetScan trust store is removed instead.
						if((!hStatusRes.has("status") || (!"failed".equals(hStatusRes.optString("status")))) || (!hStatusRes.has("type") || (!"warning".equals(hStatusRes.optString("type")))) || (!hStatusRes.has("code") || (4001 != Long.parseLong(hStatusRes.optString("code")))) || (secure==null || !secure.equals("on"))) { //if handshake is success or recognized trust uncheck
							logger.log(Level.INFO,"https mode - no need to add trust");
							if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")){
								logger.log(Level.INFO,"Going to undo trust");
								PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScan", null, paramMap);
							}else{
								logger.log(Level.INFO,"no trust to undo");
							}
						}else {
							logger.log(Level.INFO,"https mode - going to add trust");
							// The boolean argument is true when no custom trust store exists yet
							// and false when an existing one is updated.
							if(!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")){
								logger.log(Level.INFO,"Going to add trust");
								PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName,Integer.parseInt(serverPort), true, paramMap);
							}else {
								logger.log(Level.INFO,"Going to update trust");
								PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled, "DistributedAssetScan", serverName,Integer.parseInt(serverPort), false, paramMap);
							}
						}	
					}else if(serverProtocol.equals("http")){
						logger.log(Level.INFO,"http mode");
						if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")){
							logger.log(Level.INFO,"Going to undo trust");
							PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScan", null, paramMap);
						}else{
							logger.log(Level.INFO,"no trust to undo");
						}
					}
				}
			}catch(Exception e){
				logger.log(Level.SEVERE,"Caught Exception while handling trust: HARMLESS");
				e.printStackTrace();
			}
		}
	}
}
