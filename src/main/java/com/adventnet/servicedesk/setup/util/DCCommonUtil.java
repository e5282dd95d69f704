/*
 * Connects this service desk to an external endpoint-management server registered under the "UEM
 * Products" integration key: it checks whether that integration is on, sends site, prompt-setting
 * and asset-deletion requests to it, and checks whether its build is compatible. Most outbound
 * calls go through fetchRemoteResponse, which reads protocol, host and port from the saved
 * integration settings, sends the request with Apache HttpClient, and reports the connection
 * outcome to UEMMetaDataUtil. The XML replies are parsed by createDocument and read by
 * getResponseStatus, which looks for DCStatus elements. handleTwoWaySync pages through the
 * server's users, matches each one to a local login and records role mappings in
 * SDPDCTechRoleMapping. A single shared instance is built lazily by getInstance, and the
 * properties from dc_conf.properties are held in a static field that getValue reads.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil.DCConnectionStatus;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil.ErrorCode;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances come from getInstance; the class can be replaced by a subclass named in GlobalConfig,
 * which is why the constructor and the two-level fetch helpers are protected rather than private.
 */
public class DCCommonUtil {
	
	/**
	 * Shared by every instance and filled once, on the first construction, from
	 * dc_conf.properties; getValue reads it, so an instance must have been constructed before
	 * getValue is called.
	 */
	private static Properties dcConfProperty=null;
	/**
	 * Built when the class loads, so SDDataManager must already be initialised before anything
	 * touches this class.
	 */
	public static final String DC_KEYSTORE_PATH = SDDataManager.getInstance().getRootDir()+File.separator+"conf"+File.separator+"dc_keystore.keystore";
	public static final char[] DC_KEYSTORE_PASSPHRASE={'C','H','A','N','G','E','_','M','E'};
	public static final String DC_PLUGIN_URL = "/servlets/DCPluginServelet";
	/**
	 * Resolved through getServerHome when the class loads, so a later change to the server.home
	 * system property does not move this path.
	 */
	public static final String DC_LICENSE_FILE = DCCommonUtil.getServerHome()+File.separator+"licenses"+File.separator+"temp_license"+File.separator+"desktopcentral.xml";
	/**
	 * Maps a product display name to a short code; getUEMCompatableBuildNumber adds
	 * ".compatible.buildnumber" to the code to form the key it looks up in dc_conf.properties.
	 */
	public static final HashMap PRODUCT_NAME_TO_CODE = new HashMap();
	public static final String SERVLET_URL = "/DCRequestServlet";
	static{
		PRODUCT_NAME_TO_CODE.put("Remote Access Plus", "RAP");
		PRODUCT_NAME_TO_CODE.put("Patch Manager Plus", "PMP");
		PRODUCT_NAME_TO_CODE.put("Endpoint Central", "DCEE");
		PRODUCT_NAME_TO_CODE.put("Device Control Plus", "DCP");
		PRODUCT_NAME_TO_CODE.put("Application Control Plus", "ACP");
		PRODUCT_NAME_TO_CODE.put("Vulnerability Manager Plus", "VMP");
		PRODUCT_NAME_TO_CODE.put("Browser Security Plus", "BMP");
		PRODUCT_NAME_TO_CODE.put("Endpoint DLP Plus", "DLP");
	}
	private static Logger logger = Logger.getLogger(DCCommonUtil.class.getName());
	/**
	 * Cached instance returned by getInstance; once set it is never replaced for the life of the
	 * class.
	 */
	private static DCCommonUtil dcCommonUtil=null;
	
	/**
	 * Prefers the server.home system property; when it is unset, uses the parent of the user
	 * directory reported by ResourcesUtil.
	 */
	private static String getServerHome(){
		String serverHome = System.getProperty("server.home");
		if(serverHome == null) {
			serverHome = ResourcesUtil.getUserDir() + File.separator + "..";
		}
		return serverHome;
    }
	
	/**
	 * The properties are loaded only while the static field is still null, so building a second
	 * instance, such as a subclass made by reflection, does not read the file again.
	 */
	protected DCCommonUtil(){		
		if(dcConfProperty==null){
			getDCProsFromFile();
		}
	}
	
	/**
	 * On the first call, looks up GlobalConfig with CATEGORY "UtilClassInstance" and PARAMETER
	 * "DCCommonUtil". If a row exists, its trimmed PARAMVALUE is loaded by name and built through
	 * its no-argument constructor, so it must be a DCCommonUtil subclass or the cast fails. If no
	 * row exists, the base class is used. Later calls return the cached object without querying
	 * again.
	 */
	public static DCCommonUtil getInstance() throws Exception{
		if(dcCommonUtil==null){
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"UtilClassInstance", QueryConstants.EQUAL);
			crit = crit.and((new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "DCCommonUtil", QueryConstants.EQUAL))); 
			sq.setCriteria(crit);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if(!dObj.isEmpty()){
				Row row = dObj.getRow("GlobalConfig");
				String utilClassName = row.get("PARAMVALUE").toString().trim();
				// Class.forName and newInstance errors, such as a missing class or a constructor
				// that cannot be reached, propagate to the caller and leave the cache null, so the
				// next call tries again.
				dcCommonUtil= (DCCommonUtil)Class.forName(utilClassName).newInstance();
			}
			else{
				dcCommonUtil = new DCCommonUtil();
			}
		}
		return dcCommonUtil;
	}
	
	/**
	 * Returns true only when the integration is registered and its service is also enabled; either
	 * check on its own is not enough.
	 */
	public boolean isDCSeverAndPluginEnabled() throws Exception{
		boolean isModeEnabled = false;
		boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
		String isDCPluginMode = IntegrationUtil.getInstance().isServiceEnabled("UEM Products") ? "true":"false"; 	
		if(isDCIntegrated && isDCPluginMode.equalsIgnoreCase("true")){
			isModeEnabled = true;
		}
		return isModeEnabled;
	}
	/**
	 * Sends one addRemoteOffice request for each site row in the cached SDOrganization data. Any
	 * exception, including one from a single site, stops the loop, is logged, and makes the method
	 * return false; sites after the failing one are not sent.
	 */
	public boolean syncronizeAllSitestoDC(HttpServletRequest request){
		boolean status = true;
		try{
			// When the integration is off, nothing is sent and the method still returns true.
			if(isCompatable())
			{
				DataObject siteData = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
				Iterator sites = siteData.getRows("SDOrganization");
				while(sites.hasNext()){
					syncSiteData((String)((Row)sites.next()).get("NAME"),null);
				}
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "syncronizeAllSitestoDC() Exception : ", e);
			status = false;
		}
		return status;
	}
	
	/**
	 * Builds a GET URL relative to the plugin servlet and sends it through fetchRemoteResponse.
	 * For example, a new name "Main Office" with no old name gives
	 * "/servlets/DCPluginServelet?action=addRemoteOffice&remoteOfficeName=Main+Office&". When
	 * oldSiteName is given it is added as oldRemoteOfficeName, which lets the same action rename a
	 * site.
	 */
	private void syncSiteData(String newSiteName, String oldSiteName) throws Exception{
		
		String servletUrl=DC_PLUGIN_URL;
		servletUrl=addRequestParameter(servletUrl,"action","addRemoteOffice");
		servletUrl=addRequestParameter(servletUrl,"remoteOfficeName",newSiteName);
		if(oldSiteName!=null)
		{
			servletUrl=addRequestParameter(servletUrl,"oldRemoteOfficeName",oldSiteName);
		}
		HashMap headers = new HashMap();
		headers.put("Content-Type","text/xml; charset=\"UTF-8\"");
		// Goes through getInstance so that a subclass installed from GlobalConfig can override how
		// the request is sent.
		String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(servletUrl,headers,null,"GET");
		getResponseStatus(responseFromRemote);	
	}
	/**
	 * Sends the POST itself and then scans the XML reply: the result is true if at least one
	 * DCStatus element has status="success", even when other DCStatus elements report something
	 * else. A reply that cannot be parsed yields false.
	 */
	public boolean getResponseStatus(CloseableHttpClient httpClient, HttpPost method) throws Exception{
		HttpResponse response=httpClient.execute(method);
		boolean status = false;
		Document doc = createDocument(EntityUtils.toString(response.getEntity()));
		if(doc == null){
			return status; 
		}
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("DCStatus");
		for(int i=0;i<list.getLength();i++){
			Node node = list.item( i ); 
			NamedNodeMap map = node.getAttributes();
			Node statusNode = map.getNamedItem("status");
			String statusValue = statusNode.getNodeValue();
			if(statusValue != null && statusValue.equals("success")){
				status=true;
			}
		}
		return status;
	}
	
	/**
	 * Same scan as the overload above, but over a reply that has already been fetched. A null
	 * reply makes createDocument fail inside its own try block and return null, so the result is
	 * false rather than an exception.
	 */
	public boolean getResponseStatus(String response) throws Exception{
		Boolean status = false;
		Document doc = DCCommonUtil.getInstance().createDocument(response);
		if(doc == null){
			return status; 
		}
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("DCStatus");
		for(int i=0;i<list.getLength();i++){
			Node node = list.item( i ); 
			NamedNodeMap map = node.getAttributes();
			Node statusNode = map.getNamedItem("status");
			String statusValue = statusNode.getNodeValue();
			if(statusValue != null && statusValue.equals("success")){
				status = true;
			}
		}
		return status;
	}
	
	/**
	 * Sends one site name with no old name, so the remote side treats it as an add. siteID is not
	 * used. Errors are logged and turned into a false result.
	 */
	public boolean syncronizeSiteToDC(String newSiteName,Long siteID){
		boolean status = true;
		try{
			if(isCompatable())
			{
				syncSiteData(newSiteName,null);
			}	
		
		}catch(Exception e){
			logger.log(Level.WARNING, "syncronizeSiteToDC() Exception : ", e);
			status = false;	
		}
		return status;
	}
	/**
	 * Sends both names so the remote side can rename oldSiteName to newSiteName. siteID is not
	 * used. Errors are logged and give false.
	 */
	public boolean updateSitesToDC(String newSiteName,String oldSiteName,Long siteID){
		boolean status = true;
		try{
			if(isCompatable())
			{
				syncSiteData(newSiteName,oldSiteName);
			}
			
	
		}catch(Exception e){
			logger.log(Level.WARNING, "updateSitesToDC() Exception : ", e);
			status = false;	
		}
		return status;
	}
		
	/**
	 * Joins the configured application base URL with the plugin servlet path, for example a base
	 * URL followed by "/servlets/DCPluginServelet".
	 */
	public String getDCPluginServletURL() throws Exception{
		String baseURL = getDCAppURL();
		String servletUrl=baseURL+DCCommonUtil.DC_PLUGIN_URL;
		return servletUrl;
	}
	
	/**
	 * Adds the parameter to the builder only when the name is not null and the value is neither
	 * null nor the literal text "null"; otherwise the builder is left unchanged.
	 */
	public void addRequestParameter(URIBuilder uriBuilder,String paramName,String paramValue) throws Exception	{
		if(paramName!=null && paramValue!=null && !paramValue.equals("null")){
			uriBuilder.addParameter(paramName, paramValue);
		}
	}
	
	/**
	 * Kept as a separate entry point so that a subclass can apply its own compatibility rule while
	 * callers still use isCompatable.
	 */
	public boolean isCompatable() throws Exception{
		return isDCSeverAndPluginEnabled();
	}
	
	public boolean updateMailServerSettings(HttpServletRequest request){
		return true;	
		}
	
	/**
	 * A null stream gives a new empty Document rather than null. Parse errors are logged and give
	 * null, so callers must check for null. The builder comes from SecurityUtil rather than a
	 * plain DocumentBuilderFactory.
	 */
	public Document createDocument(InputStream ic){
		Document doc=null;
		try{
			DocumentBuilder builder=SecurityUtil.getDocumentBuilder();
			if(ic==null){
				doc = builder.newDocument();
			}else{
				doc = builder.parse(ic);
			}
		}catch(Exception ex){
			logger.log(Level.WARNING, "createDocument() Exception : ", ex);
		}
		return doc;
	}
	
	/**
	 * Reads the DOMAINNAME of the AaaLogin row whose LOGIN_ID matches. Returns null when there is
	 * no such row or when the query fails; the failure is only printed.
	 */
	public String getLoginUserDomainName(Long loginID)
	{
		try{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), loginID, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
			if(userNameDO.size("AaaLogin") <= 0)
			{
				return null;
			}
			Row aaaloginRow = userNameDO.getRow("AaaLogin");
			return (String)aaaloginRow.get("DOMAINNAME");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A file that does not exist gives an empty Properties object instead of an error. Read errors
	 * are logged and whatever was loaded before the error is returned. The finally block closes
	 * the stream again, which covers the case where load throws before the close inside the try
	 * runs.
	 */
	public static Properties getProperties(String confFileName){
		Properties props = new Properties();
		FileInputStream fis = null;
		try{
			if(new File(confFileName).exists()){
				fis=new FileInputStream(confFileName);
				props.load(fis);
				fis.close();
			}
		}catch(Exception ex){
			logger.log(Level.WARNING, "getProperties() Exception : ", ex);
		}finally{
			try{
				if(fis!=null){
					fis.close();
				}
			}catch(Exception exp){
			logger.log(Level.WARNING, "getProperties() fis.close() Exception : ", exp);
			}
		}
		return props;
	}
	/**
	 * Reads <server home>/conf/Asset/dc_conf.properties into the shared static field. If the
	 * server home cannot be found, the error is logged and the field stays null.
	 */
	private void getDCProsFromFile(){
		try{
			String fs=File.separator;
			String home=ServiceDeskUtil.getInstance().getServerHomeDir();
			String dcConfFileName=home+fs+"conf"+fs+"Asset"+fs+"dc_conf.properties";
			dcConfProperty=DCCommonUtil.getProperties(dcConfFileName);
			logger.log(Level.WARNING, "dcConfProperty : {0} ", dcConfProperty);
		}
		catch(Exception e){
			logger.log(Level.WARNING, " getDCProsFromFile() Exception  ", e);
		}
	}
	
	
	
	
	/***
	 * Returns the minimum required Build number of "EndPoint Central" to communicate 
	 * against each one's Asset Explorer build number. Mismatch in this build numbers, may
	 * cause problems.
	 */
	public int getUEMCompatableBuildNumber(int uemBuildNumber){
		// Two older display names are mapped to the single name used as a key in
		// PRODUCT_NAME_TO_CODE before the lookup, so they share one configured build number.
		String uemIntegProdName = UEMMetaDataUtil.getProductName();
		if("UEM Product".equals(uemIntegProdName) || "Endpoint Central(formerly Desktop Central)".equals(uemIntegProdName)){
			uemIntegProdName = "Endpoint Central";
		}
		// A product name that is not in the map makes the code part the text "null", so the key
		// becomes "null.compatible.buildnumber". getValue then usually returns "", and the
		// configured floor is 0.
		String buildNumber = getValue(PRODUCT_NAME_TO_CODE.get(uemIntegProdName) + ".compatible.buildnumber");
		int compatibleBuildNum = 0;
		// Treats null, the literal "null" and "" as not configured. Text that is not a number
		// makes Integer.parseInt throw, and nothing here catches it.
		if(buildNumber != null && !"null".equalsIgnoreCase(buildNumber) && !"".equalsIgnoreCase(buildNumber)){
			compatibleBuildNum = Integer.parseInt(buildNumber);
		}
		// Hard-coded build ranges override the configured value. For example, a server on build
		// 105000000 falls in the first range and needs 112230005; one on 112230101 or above needs
		// 112230401; one below 101223001 keeps the value from the properties file, or 0 when none
		// is set.
		if( (uemBuildNumber >= 101223001) && (uemBuildNumber < 112230101) ){
			compatibleBuildNum = 112230005;
		}else if(uemBuildNumber >= 112230101){
			compatibleBuildNum = 112230401;
		}
		
		
		logger.log(Level.INFO,"compatibleBuildNum : {0}" , compatibleBuildNum);
		return compatibleBuildNum;
	}
    
    /**
     * Looks the key up in the properties loaded when the instance was built and returns "" instead
     * of null when it is absent, so callers can compare the result without a null check.
     */
    public String getValue(String key) {
    	String value=(String)dcConfProperty.get(key);
    	if(value==null) {
    		value="";  // No I18N
    	}
    	return value;
    }
	
	/**
	 * Records whether the integration is registered as the request attribute isDCIntegrated, and
	 * creates an authentication ticket for the request in every case. Only when the integration is
	 * registered does it test the connection: a test that fails or throws stores
	 * isServerRunning=false, adds a combined saved-but-not-connected message, and returns false.
	 */
	public boolean getDCIntegrationParams(HttpServletRequest request, HttpServletResponse response) throws Exception{
		boolean isIntegrationCompatble=false;
		SDResourceBundle bnd=new SDResourceBundle(request);
		boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
		request.setAttribute("isDCIntegrated",isDCIntegrated);
		SDPAuthenticationUtil.getInstance().createAuthendicationTicket(request, response);
		if(isDCIntegrated)
		{
			boolean isServerRunning = false;
			boolean isCertError = false;
			try{
				isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
			}catch(Exception ex){
				// A message that contains "PKIX" marks the failure as a certificate problem; any
				// other exception only leaves isServerRunning false.
				if(ex.getMessage().indexOf("PKIX")>=0){
					isCertError = true;
				}
			}
			request.setAttribute("isServerRunning",isServerRunning);
			if(!isServerRunning){
				isIntegrationCompatble = false;
				ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+ ". " +bnd.getString("sdp.admin.DCServerSettingsAction.failure.connect"));
			}
			else
			{
				isIntegrationCompatble = true;
			}
		}
		return isIntegrationCompatble;
	}
	
    /**
     * Fetches the product metadata with the current API key and checks it. Any failure while
     * fetching is printed and gives false, and in that case the stored compatibility state is not
     * updated.
     */
    public boolean checkDCBuildCompatability() {
		try {
			return checkDCBuildCompatability(DCAPIChannel.getInstance().getProductMeta(getDCApiKey()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }
    /***
     * This method check the build compatability
     */
    public boolean checkDCBuildCompatability(JSONObject productMeta){
    	// Stores the server's build number and the required build number in UEMMetaDataUtil before
    	// comparing them, so both values are recorded even when the check fails. The license
    	// edition, the DC_LICENSE GlobalConfig entry and the Tools add-on flag are updated only
    	// when the build is high enough. A missing or non-numeric buildNumber, or a missing
    	// productCode or productEdition, throws inside the try block; the exception is logged,
    	// false is returned, and the DC_COMPATABLE_BUILD write is skipped.
    	boolean isDCCompable = false;
		try{
			if( productMeta != null && productMeta.has("buildNumber")){
				int uemBuildNumber = Integer.parseInt(productMeta.getString("buildNumber"));
				UEMMetaDataUtil.setBuildNumber(uemBuildNumber);
		    	int compatibleBuildNumber = getUEMCompatableBuildNumber(uemBuildNumber);
		    	UEMMetaDataUtil.setCompatibleBuildNumber(compatibleBuildNumber);
		    	// Fails when the product code is missing
		    	productMeta.getString("productCode");
		    	UEMMetaDataUtil.setLicenseEdition(productMeta.optString("licenseType"));
		    	if(uemBuildNumber >= compatibleBuildNumber){
		    		isDCCompable = true;
		        	String licenseType = productMeta.getString("productEdition");
		        	updateDCLicenseToGlobalConfig(licenseType);
		        	JSONArray addOns = productMeta.optJSONArray("addonsEnabled");
		        	boolean toolsEnabled = false;
		        	if(addOns != null && addOns.length() > 0) {
		        		// Matches only the exact text "Tools". An add-on array without it leaves
		        		// the Tools flag as it was, because the flag is only ever set to true
		        		// here.
		        		for(Object addOn : addOns) {
		        			if("Tools".equals(addOn)) {
		        				toolsEnabled = true;
		        			}
		        		}
		        	}
		        	if(toolsEnabled) {
		        		UEMMetaDataUtil.setIsToolsAddonAvailable(true);
		        	}
		    	}
			}else{
		    	logger.log(Level.INFO ,"Response does not have version info" );
			}
			logger.log(Level.SEVERE,"DC Build Compatability status   : {0}",isDCCompable);
			// Written as the text "true" or "false" under category DESKTOPCENTRAL, including when
			// the metadata had no buildNumber.
			ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL","DC_COMPATABLE_BUILD",String.valueOf(isDCCompable));
		}catch(Exception e){
			logger.log(Level.INFO, "Exception while getting compatibility : {0}",e.getMessage());
			e.printStackTrace();
		}
    	// Runs outside the try block, so the in-memory compatibility flag is updated even when an
    	// exception occurred; in that case it is set to false.
    	UEMMetaDataUtil.setUEMCompatibility(isDCCompable);
    	return isDCCompable;
    } 
	    
	/**
	 * Returns the enabled state as the text "true" or "false", not as a boolean.
	 */
	public String getDCPluginOption() throws Exception {
		String isDCPluginMode = IntegrationUtil.getInstance().isServiceEnabled("UEM Products") ? "true":"false";
		return isDCPluginMode;
	}
	
	/**
	 * The three checks run in order and stop at the first false one, so the connection test and
	 * its request attributes happen only when the API key is valid. When all pass, it builds an
	 * updateRdsPromptSettings GET to the request servlet with the prompt flag, the workstation's
	 * domain and the computer name, sends it with the API key in the Authorization header, and
	 * looks for a ServerStatus element with status="success". A non-numeric wsIdStr or any other
	 * failure is logged at INFO level and not rethrown.
	 */
	public void updateRdsPromptSettingsToDC(HttpServletRequest request, HttpServletResponse response,boolean isPrompt, String wsIdStr){		
		try{
			if(validateAPIKey(request, response) && getDCIntegrationParams(request, response) && UEMMetaDataUtil.isUEMCompatible()){
					String appApiKey = getDCApiKey();
					String servletUrl = SERVLET_URL +"?action=updateRdsPromptSettings";
					StringBuffer url = new StringBuffer(servletUrl);
					url.append("&isPromptEnabled=");
					if(isPrompt){
						url.append("true");
					}
					else{
						url.append("false");
					}
					Long wsId = new Long(wsIdStr);
					url.append("&wsDomainName=");
					String domainName = ScanUtil.getInstance().getDomainNameForWSid(wsId);
					url.append(domainName);
					url.append("&computerName=");
					String computerName = AssetUtil.getInstance().getWorkstationName(wsId);
					url.append(computerName);
					logger.log(Level.INFO, " updateRdsPromptSettingsToDC DCCCC url : ");
					HashMap headers = new HashMap();
					headers.put("Content-Type","text/xml; charset=\"UTF-8\"");
					headers.put("Authorization", appApiKey);
					String responseFromRemote = DCCommonUtil.getInstance().fetchRemoteResponse(url.toString(),headers,null,"GET");
					Document doc = DCCommonUtil.getInstance().createDocument(responseFromRemote); 
					Element root = doc.getDocumentElement();
					NodeList list = root.getElementsByTagName("ServerStatus");
					boolean dcConfigSaved = false;
					for(int i=0;i<list.getLength();i++){
						Node node = list.item( i ); 
						String status = node.getAttributes().getNamedItem("status").getNodeValue();
						// One success among several ServerStatus elements is enough to count the
						// settings as saved.
						if(status.equals("success")){
							dcConfigSaved = true;
						}
					}
					if(!dcConfigSaved){
						logger.log(Level.INFO,"Unknown error while trying to save SDP details in DC");
					}
			}
		}catch(Exception ex){
			logger.log(Level.INFO,"Exception while trying to save SDP details in DC {0}",ex.getMessage());
		}
		return;	
	}
	
	/***
	 * This method updates UEM license into GlobalConfig
	 * @param licenseType UEM license Type
	 */
	public void updateDCLicenseToGlobalConfig(String licenseType){
		try{
			if(licenseType!= null){
				logger.log(Level.INFO, "Update DClicense type in Global config..DClicenseType-> {0}" , licenseType);
				ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL","DC_LICENSE",licenseType);
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while trying to update DC license {0}",e);
		}
		return;	
	}
	
	/**
	 * Asks the remote server to validate the stored key only when the integration is registered;
	 * when it is not, the result is false with no message. Only the text "false", in any letter
	 * case, counts as invalid; null or any other reply counts as valid. When validation throws,
	 * isAPIvalid is set to null and the result is false.
	 */
	public boolean validateAPIKey(HttpServletRequest request, HttpServletResponse response){                            
		boolean isIntegrationCompatble=false;
		try{
			SDResourceBundle bnd=new SDResourceBundle(request);
			boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
			request.setAttribute("isDCIntegrated",isDCIntegrated);
			if(isDCIntegrated)
			{
				String isAPIValid = DCBundlingUtil.getInstance().requestValidateAPIKey();
				request.setAttribute("isAPIvalid",isAPIValid);
				if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false")){
					isIntegrationCompatble=false;
					// The product name is HTML-encoded before it is placed in the user-facing
					// message.
					ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+". "+bnd.getString("sdp.admin.dcconfig.connection.apivalid",new Object[]{IAMEncoder.encodeHTML(DCBundlingUtil.getInstance().getIntegProdName())}));
				}else{
					isIntegrationCompatble=true;
				}
			}
		}catch(Exception ex){
			logger.log(Level.INFO,"Exception while trying validating API Key {0}",ex);
			request.setAttribute("isAPIvalid",null);
		}
		return isIntegrationCompatble;
	}	
	
	/**
	 * Text that is empty or only whitespace gives a new empty Document; anything else is parsed as
	 * XML. A parse error, or a null argument failing at trim(), is logged and gives null.
	 */
	public Document createDocument(String op){
		Document doc=null;
		try{
			DocumentBuilder builder=SecurityUtil.getDocumentBuilder();
			if(op.trim().isEmpty()){
				doc = builder.newDocument();
			}else{
				doc = builder.parse(new InputSource(new StringReader(op)));
			}
		}catch(Exception ex){
			logger.log(Level.WARNING, "createDocument() Exception : ", ex);
		}
		return doc;
	}
	
	/**
	 * Adds "name=value&" to the URL, putting "?" first if the URL has none yet, and URL-encodes
	 * the value as UTF-8. For example, ("/s", "a", "x y") gives "/s?a=x+y&", and calling it again
	 * with ("b", "1") gives "/s?a=x+y&b=1&". A null name, a null value or the literal value "null"
	 * returns the URL unchanged.
	 */
	public String addRequestParameter(String url,String paramName,String paramValue) throws Exception {
		StringBuffer buffer=new StringBuffer(url);
		if(paramName!=null && paramValue!=null && !paramValue.equals("null")){
			if(url.indexOf("?")<0){
				buffer=buffer.append("?");
			}
			buffer.append(paramName); buffer.append("=");
			buffer.append(URLEncoder.encode(paramValue,"UTF-8")); buffer.append("&");
		}
		return buffer.toString();
	} 
	    
	public String getDCAppURL() throws Exception {
		return IntegrationUtil.getInstance().getMEAppURL("UEM Products");
	}
	
	public String getDCApiKey() throws Exception{
		return getDCApiKey(false);
	}
	
	/**
	 * Returns the "value" field of the "accesstoken" integration variable, or null when there is
	 * no such variable or the integration is not registered. For products other than the three
	 * listed names it may also sync the administrator once per process, before returning the key.
	 * Callers pass isSyncTech=true to get the key without triggering that sync.
	 */
	public String getDCApiKey(boolean isSyncTech) throws Exception {
		
    	if(IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
        	Long serviceID = IntegrationUtil.getInstance().getServiceID("UEM Products");
        	JSONObject variables = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
        	String apiKey = variables.has("accesstoken") ? variables.getJSONObject("accesstoken").getString("value") : null;
        	String uemIntegProdName = UEMMetaDataUtil.getProductName();
        	if( !("UEM Product".equals(uemIntegProdName) || "Endpoint Central".equals(uemIntegProdName) || "Endpoint Central(formerly Desktop Central)".equals(uemIntegProdName))){
        		// DCAPIChannel.isAdminSynched is a static flag, so once it is true no later call
        		// in the process repeats the sync.
        		if(!DCAPIChannel.isAdminSynched && !isSyncTech) {
        			Long userID = ServiceDeskUtil.getInstance().getUserID("administrator");
        			if(userID != null){
        				DCBundlingUtil.getInstance().syncTechToDC(userID);
        				JSONObject userMeta = DCAPIChannel.getInstance().getUserMeta(apiKey);
        				if(userMeta != null && userMeta.has("name") ){
        					String userName = userMeta.getString("name");
        					if(userMeta.has("allRoles")){
        						JSONArray allRoles = userMeta.getJSONArray("allRoles");
        						boolean hasAssetRole = false;
    							boolean hasFullRole = false;
    							boolean hasRMC = false;
        						int length = allRoles.length();
        						// The flag is set only after all three integration roles have been
        						// seen, and the roles may appear in any order within the array.
        						for(int i=0;i<length;i++){
        							String role = allRoles.getString(i);
        							if("Integ_Asset".equals(role)){
        								hasAssetRole = true;
        							}else if("Integ_Full".equals(role)){
        								hasFullRole = true;
        							}else if("Integ_RMC".equals(role)){
        								hasRMC = true;
        							}
        							if(hasAssetRole && hasFullRole && hasRMC){
        								DCAPIChannel.isAdminSynched = true;
        							}
        						}
        					}
        					// A remote user whose name is not "admin" also marks the sync as done,
        					// even if it lacks some of the roles, so this branch runs at most
        					// once.
        					if(!"admin".equals(userName) && !DCAPIChannel.isAdminSynched){
        						DCAPIChannel.isAdminSynched = true;
        						logger.log(Level.INFO, "Not trying to sync integ user to UEM." );
        					}
        				}
        			}
        		}
        	}
    		return apiKey;
    	}
    	return null;
    }	
	/**
	 * Sends the request only when the integration is registered; otherwise, or when method is
	 * neither "GET" nor "POST", it returns null. Passing null for protocol, host and port makes
	 * the helpers read those values from the saved integration settings and report the result to
	 * UEMMetaDataUtil.
	 */
	public String fetchRemoteResponse(String url, HashMap<String, String> httpHeaders, StringEntity body,String method)throws Exception {
		String responseString=null;
		if(IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")){
			if(method.equals("GET")){
				responseString = fetchRemoteGetResponse(null,null,null,url,httpHeaders);
			}
			else if(method.equals("POST")){
				responseString = fetchRemotePostResponse(null,null,null,url,httpHeaders,body);
			}
		}
		return responseString;
		
	}
	
	/**
	 * Starts a POST with no retry done yet and no error buffer, so the outcome is reported only
	 * through UEMMetaDataUtil when the settings come from the saved configuration.
	 */
	protected String fetchRemotePostResponse(String protocol,String host,String port,String url, HashMap<String, String> httpHeaders, StringEntity body)throws Exception {
		return fetchRemotePostResponse(protocol,host,port,url,httpHeaders,body,0,null);
	}
	
	/**
	 * Resolves the target, sends one POST, and classifies the outcome. shouldUpdateUEMMeta is true
	 * only when all three connection parts were null and were read from the saved settings; in
	 * that case each outcome is reported to UEMMetaDataUtil. Otherwise the outcome message is
	 * written into exactError, if one was given. tryAgain counts the single retry allowed after a
	 * PKIX failure when a custom truststore is in use.
	 */
	private String fetchRemotePostResponse(String protocol,String host,String port,String url, HashMap<String, String> httpHeaders, StringEntity body, int tryAgain,StringBuilder exactError)throws Exception{
		String responseString = "";
		boolean shouldUpdateUEMMeta = false;
		try {
			String baseUrl = "";
			if(protocol == null && host == null && port == null){
				JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
				protocol = dcAppJSON.get("protocol").toString();
				port = dcAppJSON.get("port").toString();
				host = dcAppJSON.get("server").toString(); //Server Name/IP Address
				shouldUpdateUEMMeta = true;
			}
			// Validates that the port is numeric
			Long.parseLong(port);
			// Only the exact lowercase text "https" selects HTTPS; any other value, including
			// "HTTPS", falls back to plain HTTP.
			if(protocol.equals("https")){
				protocol = "https";
			}else{
				protocol = "http";
			}
			host = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeURLCharacters(host);
            // Only URLs starting with "/" are sent; any other URL throws IAMSecurityException,
            // which the general catch also reports as not running.
            if(url.startsWith("/")) {
				baseUrl = protocol+"://"+host+":"+port + url;
				HttpPost method = new HttpPost(baseUrl); 
				if(httpHeaders != null){
					for(Map.Entry<String, String> entry : httpHeaders.entrySet()){
						method.setHeader(entry.getKey(), entry.getValue());
					}
				}
				method.setHeader("User-Agent",DCBundlingUtil.DC_USER_AGENT);
				if(body != null){
					method.setEntity(body);
				} 
				HttpClientBuilder clientBuilder = HttpClients.custom();
				// Redirects are turned off, and connecting, leasing a connection and reading each
				// wait at most 60000 ms, which is 60 seconds.
				RequestConfig requestConfig = RequestConfig.custom()
						.setRedirectsEnabled(false)
						.setConnectTimeout(60000)
						.setConnectionRequestTimeout(60000)
						.setSocketTimeout(60000)
						.build();
				clientBuilder.setDefaultRequestConfig(requestConfig);
				CloseableHttpClient client=null;
				if(protocol.equals("https")){
					// The label passed here tells the SSL setup whether this request uses the
					// saved settings or is testing a connection before it is saved.
					DCAPIChannel.getInstance().setSSLHandshakeToHttpClient(clientBuilder, shouldUpdateUEMMeta ? "DCAPIChannel" : "DCAPIChannel-testAndSaveConnection");
				}
				client=clientBuilder.build();
				try {
					HttpResponse response = client.execute(method);
					if (response != null && response.getEntity() != null)
					{
						responseString = EntityUtils.toString(response.getEntity());
					}
					method.releaseConnection();
				} finally {
					// The client is closed in finally so that its connections are released even
					// when execute throws.
					client.close();
				}
				// These two checks match text in the reply body because the remote server reports
				// a bad key and a protocol mismatch in the body. Both return the body instead of
				// throwing, so the caller still gets the response text.
				if(responseString.contains("IAM0001") && responseString.contains("Authentication key is invalid")){
					if(shouldUpdateUEMMeta) {
						UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_INVALID_APIKEY);
					}else if(exactError != null){
						exactError.replace(0,exactError.length(),DCConnectionStatus.DC_INVALID_APIKEY.message);
					} 
					return responseString;
				}else if(responseString.contains("The plain HTTP request was sent to HTTPS port")){
					if(shouldUpdateUEMMeta) {
						UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_INVALID_PROTOCOL);
					}else if(exactError != null){
						exactError.replace(0,exactError.length(),DCConnectionStatus.DC_INVALID_PROTOCOL.message);
					} 
					return responseString;
				}
				// Reached only when neither error text is found; with saved settings, this marks
				// the service as up.
				if(shouldUpdateUEMMeta){
					UEMMetaDataUtil.notifyUEMServiceUp();
				}
			} else {
				logger.log(Level.INFO,"Servlet url is not valid");
				throw new IAMSecurityException("EMPTY_VALUE_NOT_ALLOWED");
			}
		} catch(SSLHandshakeException hex){
			// IS_CUSTOM_TRUSTSTORE must be the text "true" for a PKIX failure to trigger a
			// trust-manager refresh and one retry; any other handshake failure is reported as SSL
			// not established and rethrown.
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			if(hex.getMessage().contains("PKIX path building failed") && (isCustomTrusted!=null && isCustomTrusted.equals("true"))){
				if(shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_INVALID_PKIX_PATH);
				}else if(exactError != null){
					exactError.replace(0,exactError.length(),DCConnectionStatus.DC_INVALID_PKIX_PATH.message);
				} 
				if(tryAgain == 0){
					DCBundlingUtil.getInstance().updatePKIXTrustManager();
					// The retry passes the already resolved protocol, host and port, so inside the
					// retry shouldUpdateUEMMeta stays false and its outcome goes only to
					// exactError. With tryAgain set to 1, a second PKIX failure is rethrown
					// instead of retried.
					return fetchRemotePostResponse(protocol, host,port, url, httpHeaders, body, 1,exactError);
				}
			}
			else{
				if(shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}else if(exactError != null){
					exactError.replace(0,exactError.length(),DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED.message);
				} 
			}
			throw hex;
		} catch(MalformedURLException malEx){
			if(shouldUpdateUEMMeta) {
				UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_NOT_RUNNING);
			}else if(exactError != null){
				exactError.replace(0,exactError.length(),DCConnectionStatus.DC_NOT_RUNNING.message);
			}
			throw malEx;
		} catch(FileNotFoundException fnfEx){
			if(shouldUpdateUEMMeta) {
				UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_NOT_RUNNING);
			}else if(exactError != null){
				exactError.replace(0,exactError.length(),DCConnectionStatus.DC_NOT_RUNNING.message);
			}
			throw fnfEx;
		}
		catch(Exception ex){
			// Failures default to not running. In FIPS mode, the exception is first checked for a
			// PKIX failure, which gets the same single retry as above, or for another known
			// handshake error code, which is reported as SSL not established.
			DCConnectionStatus status = DCConnectionStatus.DC_NOT_RUNNING; 
			if(FIPSUtil.isFIPSModeEnabled()){
				ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
				String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
				if(errorCode.equals(ErrorCode.PKIX_FAILED) && (isCustomTrusted!=null && isCustomTrusted.equals("true"))){
				    if(shouldUpdateUEMMeta) {
						UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_INVALID_PKIX_PATH);
					}else if(exactError != null){
						exactError.replace(0,exactError.length(),DCConnectionStatus.DC_INVALID_PKIX_PATH.message);
					} 
					if(tryAgain == 0){
						DCBundlingUtil.getInstance().updatePKIXTrustManager();
						return fetchRemotePostResponse(protocol,host,port, url, httpHeaders, body, 1,exactError);
					}
				}
				else if(!ErrorCode.UNKNOWN_ERROR.equals(errorCode)){
					status = DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED;
				}
			}
			if(shouldUpdateUEMMeta) {
				UEMMetaDataUtil.notifyUEMServiceDown(false,status);
			}else if(exactError != null){
				exactError.replace(0,exactError.length(),status.message);
			} 
			throw ex;
		}
		return responseString;
	}
	
	/**
	 * Starts a GET with no retry done yet and no error buffer, the same way as the POST entry
	 * point.
	 */
	public String fetchRemoteGetResponse(String protocol,String host,String port,String url, HashMap<String, String> httpHeaders)throws Exception {
		return fetchRemoteGetResponse(protocol,host,port,url,httpHeaders,0,null);
	}
	
	/**
	 * Same resolution, retry and reporting as the POST helper, with one addition: the HTTP status
	 * code is read. A 401 or 403 is reported as an invalid key and the body is returned. Any other
	 * status other than 200 is only logged, and the body checks that follow still decide the
	 * outcome, so it can still end with the service marked up.
	 */
	public String fetchRemoteGetResponse(String protocol,String host,String port,String url, HashMap<String, String> httpHeaders,int tryAgain, StringBuilder exactError)throws Exception{
		String responseString = "";
		boolean shouldUpdateUEMMeta = false;
		try {
			String baseUrl = "";
			if(protocol == null && host == null && port == null){
				JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
				protocol = dcAppJSON.get("protocol").toString();
				port = dcAppJSON.get("port").toString();
				host = dcAppJSON.get("server").toString(); //Server Name/IP Address
				shouldUpdateUEMMeta = true;
			}
			// Validates that the port is numeric
			Long.parseLong(port);
			if(protocol.equals("https")){
				protocol = "https";
			}else{
				protocol = "http";
			}
			host = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeURLCharacters(host);
            if(url.startsWith("/")) {
				baseUrl = protocol+"://"+host+":"+port + url;
				HttpGet method = new HttpGet(baseUrl); 
				if(httpHeaders != null){
					for(Map.Entry<String, String> entry : httpHeaders.entrySet()){
						method.setHeader(entry.getKey(), entry.getValue());
					}
				}
				method.setHeader("User-Agent",DCBundlingUtil.DC_USER_AGENT);
				HttpClientBuilder clientBuilder = HttpClients.custom();
				RequestConfig requestConfig = RequestConfig.custom()
						.setRedirectsEnabled(false)
						.setConnectTimeout(60000)
						.setConnectionRequestTimeout(60000)
						.setSocketTimeout(60000)
						.build();
				clientBuilder.setDefaultRequestConfig(requestConfig);
				CloseableHttpClient client=null;
				if(protocol.equals("https")){
					DCAPIChannel.getInstance().setSSLHandshakeToHttpClient(clientBuilder, shouldUpdateUEMMeta ? "DCAPIChannel" : "DCAPIChannel-testAndSaveConnection");
				}
				client=clientBuilder.build();
				int httpStatusCode;
				try {
					HttpResponse response = client.execute(method);
					// -1 stands for a response, or status line, that is missing; it also takes the
					// non-200 branch.
					httpStatusCode = (response != null && response.getStatusLine() != null) ? response.getStatusLine().getStatusCode() : -1;
					if (response != null && response.getEntity() != null)
					{
						responseString = EntityUtils.toString(response.getEntity());
					}
					method.releaseConnection();
				} finally {
					client.close();
				}
				
				if (httpStatusCode != 200) {
					logger.log(Level.WARNING, "DC server returned HTTP status {0} for URL: {1}, Response: {2}", 
							new Object[]{httpStatusCode, baseUrl, responseString.length() > 500 ? responseString.substring(0, 500) : responseString});
					if (httpStatusCode == 401 || httpStatusCode == 403) {
						if(shouldUpdateUEMMeta) {
							UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_INVALID_APIKEY);
						} else if(exactError != null) {
							exactError.replace(0,exactError.length(),DCConnectionStatus.DC_INVALID_APIKEY.message);
						}
						return responseString;
					}
				}
				
				if(responseString.contains("IAM0001") && responseString.contains("Authentication key is invalid")){
					if(shouldUpdateUEMMeta) {
						UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_INVALID_APIKEY);
					}else if(exactError != null){
						exactError.replace(0,exactError.length(),DCConnectionStatus.DC_INVALID_APIKEY.message);
					} 
					return responseString;
				}else if(responseString.contains("The plain HTTP request was sent to HTTPS port")){
					if(shouldUpdateUEMMeta) {
						UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_INVALID_PROTOCOL);
					}else if(exactError != null){
						exactError.replace(0,exactError.length(),DCConnectionStatus.DC_INVALID_PROTOCOL.message);
					} 
					return responseString;
				}
				if(shouldUpdateUEMMeta){
					UEMMetaDataUtil.notifyUEMServiceUp();
				}
			} else {
				logger.log(Level.INFO,"Servlet url is not valid");
				throw new IAMSecurityException("EMPTY_VALUE_NOT_ALLOWED");
			}
		} catch(SSLHandshakeException hex){
			String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
			if(hex.getMessage().contains("PKIX path building failed") && (isCustomTrusted!=null && isCustomTrusted.equals("true"))){
				if(shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_INVALID_PKIX_PATH);
				}else if(exactError != null){
					exactError.replace(0,exactError.length(),DCConnectionStatus.DC_INVALID_PKIX_PATH.message);
				} 
				if(tryAgain == 0){
					DCBundlingUtil.getInstance().updatePKIXTrustManager();
					return fetchRemoteGetResponse(protocol, host,port, url, httpHeaders, 1,exactError);
				}
			}
			else{
				if(shouldUpdateUEMMeta) {
					UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED);
				}else if(exactError != null){
					exactError.replace(0,exactError.length(),DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED.message);
				} 
			}
			throw hex;
		} catch(MalformedURLException malEx){
			if(shouldUpdateUEMMeta) {
				UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_NOT_RUNNING);
			}else if(exactError != null){
				exactError.replace(0,exactError.length(),DCConnectionStatus.DC_NOT_RUNNING.message);
			}
			throw malEx;
		} catch(FileNotFoundException fnfEx){
			if(shouldUpdateUEMMeta) {
				UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_NOT_RUNNING);
			}else if(exactError != null){
				exactError.replace(0,exactError.length(),DCConnectionStatus.DC_NOT_RUNNING.message);
			}
			throw fnfEx;
		}
		catch(Exception ex){
			DCConnectionStatus status = DCConnectionStatus.DC_NOT_RUNNING; 
			if(FIPSUtil.isFIPSModeEnabled()){
				ErrorCode errorCode = PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(ex);
				String isCustomTrusted = DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE");
				if(errorCode.equals(ErrorCode.PKIX_FAILED) && (isCustomTrusted!=null && isCustomTrusted.equals("true"))){
				    if(shouldUpdateUEMMeta) {
						UEMMetaDataUtil.notifyUEMServiceDown(false,DCConnectionStatus.DC_INVALID_PKIX_PATH);
					}else if(exactError != null){
						exactError.replace(0,exactError.length(),DCConnectionStatus.DC_INVALID_PKIX_PATH.message);
					} 
					if(tryAgain == 0){
						DCBundlingUtil.getInstance().updatePKIXTrustManager();
						return fetchRemoteGetResponse(protocol,host,port, url, httpHeaders,1,exactError);
					}
				}
				else if(!ErrorCode.UNKNOWN_ERROR.equals(errorCode)){
					status = DCConnectionStatus.DC_SSL_HANDSHAKE_NOT_ESTABLISHED;
				}
			}
			if(shouldUpdateUEMMeta) {
				UEMMetaDataUtil.notifyUEMServiceDown(false,status);
			}else if(exactError != null){
				exactError.replace(0,exactError.length(),status.message);
			} 
			throw ex;
		}
		return responseString;	
	}
	
	/**
	 * Compares the given values with the saved protocol, port and server as exact strings, using
	 * "" for missing keys, so "HTTPS" and "https" count as different. Any failure reading the
	 * settings gives false.
	 */
	public boolean isSameUEMConfiguration(String protocol, String host, String port){

		try{
			JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
			String oldProtocol = dcAppJSON.optString("protocol", "");
			String oldPort = dcAppJSON.optString("port", "");
			String oldHost = dcAppJSON.optString("server", ""); //Server Name/IP Address
			if(!oldProtocol.equals(protocol) || !oldPort.equals(port) || !oldHost.equals(host)){
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while checking isSameUEMConfiguration", e);
			return false;
		}
	}

	/**
	 * Returns true exactly when org.json can parse the text as an object; a JSONException gives
	 * false.
	 */
	public boolean isValidJSONObject(String response) {
        try {
            new JSONObject(response);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }
	
	/**
	 * Returns true exactly when org.json can parse the text as an array.
	 */
	public boolean isValidJSONArray(String response) {
        try {
            new JSONArray(response);
        } catch (JSONException ne) {
            return false;
        }
        return true;
    }
	
	public boolean deleteMappingDetailsToDC(Long accID, Long siteId) {
		boolean status = true;
		return status;
	}
	
	/**
	 * Delete list of assets from UEM.
	 */
	public void deleteFromUEM(String apiKey) throws Exception {
		ArrayList<Long> resIdsInDC = new ArrayList();
		apiKey = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();
		DataObject obj = DataAccessUtil.getInstance().get("TEMPEXCLUDEDEVICELIST",(Criteria)null);
		Iterator tempExcludeDeviceListRows = obj.getRows("TEMPEXCLUDEDEVICELIST"); 
		while(tempExcludeDeviceListRows.hasNext()){
			Row row = (Row) tempExcludeDeviceListRows.next();
			resIdsInDC.add(row.getLong("UEMRESOURCEID"));
			
		}
		// A null reply skips everything below, so the temporary rows are neither moved nor
		// deleted.
		JSONObject resp = DCAPIChannel.getInstance().deleteWorkstationinDC(resIdsInDC,apiKey);
		if(resp != null){
			// A reply whose workstationStatus.status is false throws DCAPIException before any
			// local change is made.
			if(!resp.getJSONObject("workstationStatus").getBoolean("status")){
				throw new DCAPIException("Failed to delete the asset in desktop central", null);
			}
			Long currentTime=System.currentTimeMillis();
			JSONArray retainedComputerIDs = resp.getJSONObject("workstationStatus").getJSONArray("retainedComputerIDs");
			Iterator<Object> idIter=retainedComputerIDs.iterator();
			HashSet<Long> failedWorkstations = new HashSet();
			while(idIter.hasNext()){
				// Each retained computer ID arrives as a string and is parsed to match the
				// UEMRESOURCEID column of the temporary rows loaded above.
				Long dcId = Long.parseLong((String)idIter.next());
				Row excludeRow = obj.getRow("TEMPEXCLUDEDEVICELIST",new Criteria(Column.getColumn("TEMPEXCLUDEDEVICELIST","UEMRESOURCEID"),dcId,QueryConstants.EQUAL));
				Set setInsert = new HashSet();
				try
				{	
					DataObject excludeDeviceDO = ResourcesUtil.getInstance().constructDataObject();
					Row excludeDeviceRow = new Row("ExcludeDevice");
					excludeDeviceRow.set("DEVICENAME", excludeRow.getString("DEVICENAME"));
					excludeDeviceRow.set("USERID", excludeRow.getLong("USERID"));
					excludeDeviceRow.set("EXCLUDEDTIME", currentTime); 
					excludeDeviceDO.addRow(excludeDeviceRow);
					// Each retained device is added to ExcludeDevice with its name, its user and
					// one shared timestamp. Each new ExcludeDevice row also gets an admin audit
					// entry.
					ResourcesUtil.getInstance().add(excludeDeviceDO);
					setInsert.add(excludeRow.getString("DEVICENAME"));
					Row row;
					Iterator it = excludeDeviceDO.getRows("ExcludeDevice");
					while(it.hasNext()){
						row=(Row)it.next();
						HashMap paraMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "scan_settings_excludeip",row.getLong("EXCLUDEID"),row.getString("DEVICENAME"));
						DataObject dataObject=ResourcesUtil.getInstance().constructDataObject();
						dataObject.addRow(row);
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dataObject, null, paraMap);
					}
				}
				catch (Exception ex) 
				{
					logger.log(Level.INFO, "Exclude Duplicate value - {0} ",ex);
					// When the insert fails, for example because of a duplicate, the temporary
					// row's EXCLUDEID is kept aside so that the delete below leaves that row in
					// place.
					failedWorkstations.add(excludeRow.getLong("EXCLUDEID"));
				}
				// A system log entry is written for every retained ID, including a failed one, in
				// which case the set is empty.
				ServiceDeskUtil.getInstance().populateSystemLog("AESetting", "Scan Exclude", "Added device to Exclude IP/Device list : "+setInsert, "", 2, 1);
			}
			DeleteQueryImpl deleteQuery = new DeleteQueryImpl("TEMPEXCLUDEDEVICELIST");
			// Deletes every temporary row whose EXCLUDEID is not in the failed set, so only rows
			// that could not be moved remain for a later run.
			Criteria deleteCriteria = new Criteria(Column.getColumn("TEMPEXCLUDEDEVICELIST", "EXCLUDEID"), failedWorkstations.toArray(), QueryConstants.NOT_IN);
			deleteQuery.setCriteria(deleteCriteria);
			DeleteUtil.executeDelete(deleteQuery);
		}
	}

	/**
	 * Reads DC_LICENSE from the cached GlobalConfig data instead of the database; returns "" when
	 * the entry is absent or the read fails.
	 */
	public String getDCLicense() {
		String license = "";
		try{
	    	   DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
	    	   Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DESKTOPCENTRAL", QueryConstants.EQUAL);
	           crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DC_LICENSE", QueryConstants.EQUAL));
	           Row row = globalConfigDO.getRow("GlobalConfig", crit);
	           if(row != null){
	        	   license = row.get("PARAMVALUE").toString();
	           }
		   }catch(Exception ex)
		   {
			   ex.printStackTrace();
		   }
		   return license;
	}
	
	/**
	 * Returns true if the technicians in desktop central has access to the remote control of the integrated product.
	 */
	public boolean showUsersOnRemotecontrol(){
		
		// The metadata is fetched before the try block, so an exception thrown by getProductMeta
		// reaches the caller instead of becoming false.
		JSONObject responseJSON = DCAPIChannel.getInstance().getProductMeta(DCBundlingUtil.getDCAPIKey());
		try {
			// Only the codes DCEE, RAP and PMP give true; a missing productCode or any other code
			// gives false.
			if(responseJSON != null && responseJSON.has("productCode") && 
				( responseJSON.optString("productCode").equals("DCEE") ||
					responseJSON.optString("productCode").equals("RAP") ||
					responseJSON.optString("productCode").equals("PMP") ) ){
				return true;
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while processing showUsersOnRemotecontrol",e);
			return false;
		}
		return false;
	}
	
	/**
	 * Checks whether the os.name system property starts with "Windows", which is case-sensitive.
	 */
	public static boolean isWindows(){
		String OS = System.getProperty("os.name");
		if(OS.startsWith("Windows")){
			return true;
		}
		return false;
	}
	
	/**
	 * Runs two paged passes over the remote users: first the ordinary users, then those fetched
	 * with isHiddenUser=true. Each remote user is matched to a local login by name and domain, and
	 * the role mapping rows are kept in one DataObject that is loaded at the start and saved after
	 * each user. Afterwards it may notify admins, run a full sync, delete mapping rows for users
	 * that were not synced, and write a summary to the error log. A failure for one user is
	 * printed and the loop moves on to the next user.
	 */
	public void handleTwoWaySync() throws Exception
	{

		logger.log(Level.INFO, "Two way Sync for UEM Products is started");
		String syncSummary = "Two way sync for UEM Products\n";
		HashSet<Long> syncedUsers = new HashSet<>();
		HashSet<Long> failedUsers = new HashSet<>();
		HashSet<Long> discrepancyUsers = new HashSet<>();
		// IS_OLD_CUSTOMER must be exactly the text "true" to select the hidden-user logic for
		// every open user.
		boolean isOldCustomer=DCBundlingUtil.getInstance().getDCParameter("IS_OLD_CUSTOMER").equals("true");
		logger.log(Level.INFO, "IS_OLD_CUSTOMER : {0} ",isOldCustomer);
		
		JSONObject inputData = new JSONObject().put("fromSDP", true);
		int page=1;
		inputData.put("size", 100); 
		
		JSONArray usersFromUEM = new JSONArray();
		// A one-element array so that addOrUpdateToSDPDCTECHROLEMAPPINGTable can increment the
		// count across calls; the total decides whether admins are notified.
		Long[] technicianDiscrepancyCount = {0L}; 
		
		logger.log(Level.INFO, "Collecting all Data from the SDPDCTECHMAPROLEMAPPING table...");
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDPDCTechRoleMapping"));
		selectQuery.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "ID"));
		selectQuery.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "DCUSERID"));
		selectQuery.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "HASADMINROLE"));
		selectQuery.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "HASINVENTORYROLE"));
		selectQuery.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "HASREMOTEROLE"));
		selectQuery.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "ISDCUSER"));
		selectQuery.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "ISDISCREPANCY"));
		selectQuery.addSelectColumn(Column.getColumn("SDPDCTechRoleMapping", "USERID"));
		
		// Loaded once and then changed in memory by each user's sync, so a later user in the same
		// run sees rows added for earlier users.
		DataObject sdpDCTechRoleMappingDO = DataAccessUtil.getInstance().get(selectQuery);
		

		while(true){
			// page is incremented after use, so the log line below prints page-1 to show the page
			// just fetched.
			inputData.put("page", page++);
			usersFromUEM = DCAPIChannel.getInstance().getUsersWithRoles(inputData);
			logger.log(Level.INFO, "Data Collected from OPEN DC for Page : {0} ;Size : {1} ",new Object[]{page-1, usersFromUEM.length()});
			// An empty page ends the pass. For example, with 200 users, pages 1 and 2 are full and
			// the empty page 3 stops the loop; with 250 users, page 3 has 50 and the size check
			// below stops it.
			if(usersFromUEM.isEmpty()){
				break;
			}
			logger.log(Level.INFO, "Iterating through the users collected from DC...");

			for (int i=0; i<usersFromUEM.length(); i++) {
				try {
					JSONObject currentUEMUser = usersFromUEM.getJSONObject(i);
					long uemId = currentUEMUser.getLong("loginID");
					logger.log(Level.INFO, "Iteration for UEM user ID : {0}",uemId);
					String uemUserName = currentUEMUser.getString("userName");
					String uemUserDomain = currentUEMUser.getString("domainName");
					// The remote side calls the local domain "local" while local logins use "-",
					// and its built-in "admin" matches the local "administrator" login.
					if("local".equals(uemUserDomain)){
						uemUserDomain = "-";
					}
					if("admin".equals(uemUserName) && "-".equals(uemUserDomain)){
						uemUserName = "administrator";
					}
					DataObject techDO = getSDPTechDataObject(uemUserName, uemUserDomain);
					
					// A remote user with no matching local login is skipped in this pass, unlike
					// in the hidden pass below, where it is deleted remotely.
					if(techDO==null){
						logger.log(Level.INFO, "No SDP User found for the UEM User ID : {0} Skipping the iteration.....",uemId);
						continue;
					}
			
					Long sdpUserId = techDO.getRow("AaaLogin").getLong("USER_ID");
					Long sdpAccountId = techDO.getRow("AaaAccount").getLong("ACCOUNT_ID");
					ArrayList sdpRoleList = RoleUtils.getInstance().getImpliedRolesForUserId(sdpUserId);
					logger.log(Level.INFO, "SDP user is found:: SDP user ID: {0} ",sdpUserId);
					// In the ordinary pass, a matched technician without DCAdmin is given it; the
					// hidden pass below takes it away.
					if(!sdpRoleList.contains("DCAdmin")){
						logger.log(Level.INFO, "Enabling the 'Enable to access Endpoint Central and MDM Plugin Functionality' for the SDP User ID : {0}",sdpUserId);
						updateIsDCUserEnabled(sdpUserId, sdpAccountId, true); // Enable the checkbox
					}
					// check the global config and decide the flow
					Boolean alwaysSyncImpliedRoles = GlobalConfigUtil.getInstance().getGlobalConfigValue("ONLY_SYNC_IMPLIED_ROLES", "DESKTOPCENTRAL").equals("true")?Boolean.TRUE:Boolean.FALSE;
					logger.log(Level.INFO, "Always sync technicians based on their implied roles : {0}",alwaysSyncImpliedRoles);
					
					String uemProductName = UEMMetaDataUtil.getProductName();
					boolean isHiddenUserLogic = !uemProductName.equals("Endpoint Central") 
														&& !uemProductName.equals("Endpoint Central(formerly Desktop Central)");
					// The AAA-role logic is used only when ONLY_SYNC_IMPLIED_ROLES is not "true",
					// the customer is not marked old, and the product is one of the two listed
					// names. Every other combination falls through to the implied-role logic with
					// isDCOpenUser=true.
					if(!alwaysSyncImpliedRoles && !isOldCustomer && !isHiddenUserLogic){
						logger.log(Level.INFO, "IS_OLD_CUSTOMER is false, UEM Product is {0}. So, Syncing the user using the AAA user Logic...",uemProductName);
						syncForAAARoles(sdpDCTechRoleMappingDO, sdpUserId, currentUEMUser, sdpRoleList, syncedUsers, discrepancyUsers,technicianDiscrepancyCount);
					}
					else{
						logger.log(Level.INFO, "IS_OLD_CUSTOMER is {0}, UEM Product is {1}. So, Syncing the user using the Hidden user Logic...",new Object[]{isOldCustomer,uemProductName});
						syncForImpliedRoles(techDO,sdpDCTechRoleMappingDO, currentUEMUser, sdpRoleList, syncedUsers, failedUsers,true);
					}
				}
				catch (Exception e) {
					logger.log(Level.WARNING, "Exception while trying to sync the user");
					e.printStackTrace();
				}
		
			}
			// A page of fewer than 100 entries is taken to be the last, which saves one request
			// for an empty page.
			if(usersFromUEM.length() < 100){
				logger.log(Level.INFO, "Skipping the iteration as the size of the page is lesser than 100");
				break;
			}
		}
		
		// Reuses the same input with the hidden-user flag added and the page counter reset, so the
		// second pass pages from the start.
		inputData.put("isHiddenUser", true);
		page=1;
		
		while(true){
			inputData.put("page", page++);
			usersFromUEM = DCAPIChannel.getInstance().getUsersWithRoles(inputData);
			logger.log(Level.INFO, "Data Collected from Hidden DC for Page : {0};Size : {1}",new Object[]{page-1,usersFromUEM.length()});
			if(usersFromUEM.isEmpty()){
				break;
			}
			logger.log(Level.INFO, "Iterating through the users collected from DC...");
			for (int i=0; i<usersFromUEM.length(); i++) {
				try {
					JSONObject currentDCUser = usersFromUEM.getJSONObject(i);
					long uemId = currentDCUser.getLong("loginID");
					logger.log(Level.INFO, "Iteration for UEM user ID : {0}",uemId);
					String uemUserName = currentDCUser.getString("userName");
					String uemUserDomain = currentDCUser.getString("domainName");
					if("local".equals(uemUserDomain)){
						uemUserDomain = "-";
					}
					if("admin".equals(uemUserName) && "-".equals(uemUserDomain)){
						uemUserName = "administrator";
					}
				    DataObject techDO = getSDPTechDataObject(uemUserName, uemUserDomain);
					// A hidden remote user with no matching local login is deleted on the remote
					// side. The outcome is only logged, and the user is added to neither result
					// set.
					if(techDO==null) {
						logger.log(Level.INFO, "No SDP User found for the UEM User ID : {0}. Deleting hidden User...",uemId);
						Properties properties = new Properties();
						properties.put("userName", uemUserName);
						properties.put("domainName", uemUserDomain);
						// Delete the user if no SDP user is found
						DCBundlingUtil.UserCallState callState = DCBundlingUtil.getInstance().updateSDPUserToDC("delete", properties);
						if(callState==DCBundlingUtil.UserCallState.SUCCESS){
							logger.log(Level.INFO, "Hidden User Deleted Successfully");
						}
						else{
							logger.log(Level.INFO, "Hidden User Deletion Failed");
						}
						continue;
					}
					
					Long sdpUserId = techDO.getRow("AaaLogin").getLong("USER_ID");
					Long sdpAccountId = techDO.getRow("AaaAccount").getLong("ACCOUNT_ID");
					ArrayList sdpRoleList = RoleUtils.getInstance().getImpliedRolesForUserId(sdpUserId);
					logger.log(Level.INFO, "SDP user is found:: SDP user ID: {0} ",sdpUserId);
					if(sdpRoleList.contains("DCAdmin")){
						logger.log(Level.INFO, "Disabling the 'Enable to access Endpoint Central and MDM Plugin Functionality' for the SDP User ID : {0}",sdpUserId);
						updateIsDCUserEnabled(sdpUserId, sdpAccountId, false); // Remove the checkbox
					}
					// isDCOpenUser=false records in the mapping table that this user came from the
					// hidden list.
					syncForImpliedRoles(techDO,sdpDCTechRoleMappingDO, currentDCUser, sdpRoleList, syncedUsers, failedUsers,false);
					
				}
				catch (Exception e) {
					logger.log(Level.INFO, "Exception while trying to sync the user");
					e.printStackTrace();
				}

			}
			if(usersFromUEM.length() < 100){
				logger.log(Level.INFO, "Skipping the iteration as the size of the page is lesser than 100");
				break;
			}
		}
		
		
		// To Send Bell Notification to admins about the role discrepancy count
		Boolean allowAdminToGetNotified = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_NOTIFY_ROLE_DISCREPANCIES_ADMIN", "DESKTOPCENTRAL").equals("true")?Boolean.TRUE:Boolean.FALSE;
		// Each admin gets one notification whose module ID is the total count of technicians
		// notified in this run, and only when the ALLOW_NOTIFY_ROLE_DISCREPANCIES_ADMIN setting is
		// "true".
		if(allowAdminToGetNotified && technicianDiscrepancyCount[0] > 0L){
			ArrayList<Long> sdAdmins = ServiceDeskUtil.getInstance().getSDAdminListForITDesk();
			for(Long adminUserId : sdAdmins){
				sendBellNotification(adminUserId, "admin-role-discrepancy", ServiceDeskUtil.getInstance().getSystemUser(),technicianDiscrepancyCount[0]);
			}
		}
		
		// To sync the IT technicians to DC
		if(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_FULL_SYNC_ENABLED", "DESKTOPCENTRAL").equals("true")){
			DCBundlingThread.syncITTechniciansToDC(syncedUsers);
		}
		
		logger.log(Level.INFO, "Deleting the invalid data from the SDPDCTECHMAPROLEMAPPING table...");
		// Uses the set built across both passes, so mapping rows for local users that did not
		// appear remotely, or that failed to sync, are removed.
		deleteInvalidDataFromSDPDCTECHMAPROLEMAPPING(syncedUsers);
		syncSummary+="Total Users Synced : "+syncedUsers.size()+"\n";
		syncSummary+="Total Users Failed : "+failedUsers.size()+"\n";
		syncSummary+="Total Users with Role Discrepancy in SDP : "+discrepancyUsers.size()+"\n";
		logger.log(Level.INFO, syncSummary);
		ServiceDeskUtil.getInstance().populateErrorLog("Inventory", syncSummary,"Technician Sync");
		logger.log(Level.INFO, "Technician Sync is Completed");
	}

	private void deleteInvalidDataFromSDPDCTECHMAPROLEMAPPING(HashSet<Long> syncedUsers) throws Exception {		
		// Deletes every SDPDCTechRoleMapping row whose USERID is not among the synced users.
		Criteria c = new Criteria(new Column("SDPDCTechRoleMapping","USERID"),syncedUsers.toArray(),QueryConstants.NOT_IN);
		ResourcesUtil.getInstance().delete(c);
	}

	/**
	 * A null array, for example a role category the remote user lacks, gives false; otherwise it
	 * needs an exact, case-sensitive match.
	 */
	private boolean dcHasRole(JSONArray roles,String role){
		if(roles == null){
			return false;
		}
		for(int i=0;i<roles.length();i++){
			if(role.equals(roles.getString(i))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first gap found, in a fixed order: 1 for SDAdmin without full access, 2 for
	 * remote control without the RMC role, 3 for inventory viewing without the asset role. For
	 * example, a user with SDAdmin and AERemoteControl who lacks both remote roles gets 1. No gap
	 * gives null.
	 */
	private Long getMessageForMissingRoles(boolean isIntegAsset, boolean isIntegRMC, boolean isIntegFull, ArrayList sdpRoleList){
		if(sdpRoleList.contains("SDAdmin") && !isIntegFull){
			return 1L;
		}
		if(sdpRoleList.contains("AERemoteControl") && !isIntegRMC){
			return 2L;
		}
		if(sdpRoleList.contains("ViewInventoryWS") && !isIntegAsset){
			return 3L;
		}
		return null;
	}
	
	/**
	 * Takes the highest remote role the user holds, in the order full, then RMC, then asset, and
	 * compares it with the remote role derived from the local roles. For example, a user with
	 * Integ_RMC whose local roles map to DCGuest has a discrepancy. A user with none of the three
	 * roles always counts as having a discrepancy.
	 */
	private boolean isHiddenUserHasRoleDiscrepancy(boolean isIntegAsset, boolean isIntegRMC, boolean isIntegFull, ArrayList sdpRoleList){
		String sdpRole = DCBundlingUtil.getInstance().getDCroleforSDPRole(sdpRoleList);
		if(isIntegFull){
			return !sdpRole.equals("DCAdmin");
		}
		if(isIntegRMC){
			return !sdpRole.equals("DCRMC");
		}
		if(isIntegAsset){		
			return !sdpRole.equals("DCGuest");
		}
		return true;
	}

	/**
	 * Builds a DynamicNotifications row with module "integration_key" and a UserNotifications row
	 * for the recipient, then adds both in one call. The user row copies DYNAMICNOTIFICATIONID
	 * from the notification row in the same DataObject, and the stored result updates the
	 * notification cache. ownerId may be null, as it is for technician notices.
	 */
	public void sendBellNotification(Long userId,String notifyType,Long ownerId,Long moduleId) throws Exception{
		DataObject notificationObject = ResourcesUtil.getInstance().constructDataObject();
		Row notificationRow = new Row("DynamicNotifications");
		notificationRow.set("MODULEID", moduleId);
		notificationRow.set("MODULE", "integration_key");
		notificationRow.set("NOTIFY_TIME", System.currentTimeMillis());
		notificationRow.set("NOTIFY_TYPE", notifyType);
		notificationRow.set("OWNERID", ownerId);
		notificationObject.addRow(notificationRow);
		Row users_notifyRow = new Row("UserNotifications");
		users_notifyRow.set("DYNAMICNOTIFICATIONID", notificationRow.get("DYNAMICNOTIFICATIONID"));
		users_notifyRow.set("USERID", userId);
		notificationObject.addRow(users_notifyRow);
		DataObject dataObject = ResourcesUtil.getInstance().add(notificationObject);
		NotificationOperationHandler.getInstance().updateUserNotificationsCache(dataObject);
	}
	
	/**
	 * Adds or removes the DCAdmin SDAuthorizedRole row for the account, and records the change in
	 * the user's department history under userId. It does nothing when the role is already in the
	 * wanted state, so calling it again is harmless.
	 */
	private void updateIsDCUserEnabled(long userId,long accountId,boolean enable) throws Exception{
		
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        selectQuery.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
        Criteria criteria = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), UserAPIUtil.getInstance().getRoleId("DCAdmin") , QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
        if(!dataObject.containsTable("SDAuthorizedRole") && enable){
            Row row = new Row("SDAuthorizedRole");
            row.set("ACCOUNT_ID", accountId);
            row.set("ROLE_ID", UserAPIUtil.getInstance().getRoleId("DCAdmin"));
            dataObject.addRow(row);
            DataAccessUtil.getInstance().update(dataObject);
            // add history - that Enable to access Endpoint Central checkbox is checked for the user
            logger.log(Level.INFO, "Adding the history for the user about enabling the checkbox");
            DataObject userHistoryDO = constructDOForUserDeptHistory(userId);
            Object historyId = CMDBUtil.getInstance().getUserDeptHistoryId(userHistoryDO);
            // 1 : added
            Row historyRow = CMDBUtil.getInstance().constructRowForCIHistory(historyId, "SDAuthorizedRole", "-", "-", "-", "-", "-",
                    1, "DCAdmin", "UserDeptHistoryDetails");
            userHistoryDO.addRow(historyRow);
            DataAccessUtil.getInstance().add(userHistoryDO);
        }
        else if(dataObject.containsTable("SDAuthorizedRole") && !enable){
            // Only the first matching role row is deleted; the query limits the rows to this
            // account and the DCAdmin role.
            Row row = dataObject.getFirstRow("SDAuthorizedRole");
            DataAccessUtil.getInstance().delete(row);
            
            // add history - that Enable to access Endpoint Central checkbox is unchecked for the user
            logger.log(Level.INFO, "Adding the history for the user about disabling the checkbox");
            DataObject userHistoryDO = constructDOForUserDeptHistory(userId);
            Object historyId = CMDBUtil.getInstance().getUserDeptHistoryId(userHistoryDO);
            // 3 : deleted
            Row historyRow = CMDBUtil.getInstance().constructRowForCIHistory(historyId, "SDAuthorizedRole", "-", "-", "-", "-","-", 
                    3, "DCAdmin", "UserDeptHistoryDetails");
            userHistoryDO.addRow(historyRow);
            DataAccessUtil.getInstance().add(userHistoryDO);
        }
	}
	
	
	/**
	 * Finds the mapping row for sdpUserId in the shared DataObject. It changes the row only when
	 * one of the five flags differs, or adds a new row when there is none. A technician notice is
	 * sent only when a row was changed or added with isDiscrepancy true and technician notices are
	 * enabled; that also increments the shared count. The whole DataObject is saved at the end of
	 * every call.
	 */
	private void addOrUpdateToSDPDCTECHROLEMAPPINGTable(long sdpUserId,long uemId,DataObject sdpDCTechRoleMappingDO,boolean isIntegFull,boolean isIntegAsset,boolean isIntegRMC,boolean isDCOpenUser,boolean isDiscrepancy,Long notifyType,Long[] technicianDiscrepancyCount) throws Exception{
		
		Row row = sdpDCTechRoleMappingDO.getRow("SDPDCTechRoleMapping", new Criteria(new Column("SDPDCTechRoleMapping","USERID"), sdpUserId, QueryConstants.EQUAL));
		boolean shouldSendNotification = false;
		Boolean allowTechniciansToGetNotified = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_NOTIFY_ROLE_DISCREPANCIES_TECHNICIAN", "DESKTOPCENTRAL").equals("true")?Boolean.TRUE:Boolean.FALSE;
			
		if(row!=null){
			boolean existingAdminRole = row.getBoolean("HASADMINROLE");
			boolean existingInventoryRole = row.getBoolean("HASINVENTORYROLE");
			boolean existingRemoteRole = row.getBoolean("HASREMOTEROLE");
			boolean existingDCUser = row.getBoolean("ISDCUSER");
			boolean existingDiscrepancy = row.getBoolean("ISDISCREPANCY");
			
			// Only these five flags are compared; a changed DCUSERID on its own does not cause an
			// update.
			if (
			    (isIntegFull != existingAdminRole) ||
			    (isIntegAsset != existingInventoryRole) ||
			    (isIntegRMC   != existingRemoteRole) ||
			    (isDCOpenUser != existingDCUser) ||
				(isDiscrepancy != existingDiscrepancy)
			)
			{
				logger.log(Level.INFO, "SDPDCTECHROLEMAPPING difference detected for SDP User ID: {0} "
					    + "Existing Row Data  => HASADMINROLE={1}, HASINVENTORYROLE={2}, HASREMOTEROLE={3}, ISDCUSER={4}, ISDISCREPANCY={5} "
					    + "| New Incoming Data  => HASADMINROLE={6}, HASINVENTORYROLE={7}, HASREMOTEROLE={8}, ISDCUSER={9}, ISDISCREPANCY={10}",
					    new Object[] {
					    		sdpUserId,
					            existingAdminRole, existingInventoryRole, existingRemoteRole, existingDCUser, existingDiscrepancy,
					            isIntegFull, isIntegAsset, isIntegRMC, isDCOpenUser, isDiscrepancy
					    });

				logger.log(Level.INFO, "Updating the SDPDCTECHROLEMAPPING for the SDP User ID : {0}",sdpUserId);
				logger.log(Level.INFO, "Updating SDPDCTECHROLEMAPPING for SDP User ID: {0} "
						+ "| HASINVENTORYROLE={1}, HASREMOTEROLE={2}, HASADMINROLE={3}, ISDCUSER={4}, DCUSERID={5}, ISDISCREPANCY={6}",
				    new Object[] {
				    		sdpUserId,
				            isIntegAsset, isIntegRMC, isIntegFull, isDCOpenUser, uemId, isDiscrepancy
				    });
				row.set("USERID", sdpUserId);
				row.set("HASINVENTORYROLE", isIntegAsset);
				row.set("HASREMOTEROLE", isIntegRMC);
				row.set("HASADMINROLE", isIntegFull);
				row.set("ISDCUSER", isDCOpenUser);
				row.set("DCUSERID", uemId);
				row.set("ISDISCREPANCY", isDiscrepancy);
				if(isDiscrepancy){
					shouldSendNotification = true;
				}
				sdpDCTechRoleMappingDO.updateRow(row);
			}
		}
		else{
			row = new Row("SDPDCTechRoleMapping");
			row.set("USERID", sdpUserId);
			row.set("HASINVENTORYROLE", isIntegAsset);
			row.set("HASREMOTEROLE", isIntegRMC);
			row.set("HASADMINROLE", isIntegFull);
			row.set("ISDCUSER", isDCOpenUser);
			row.set("DCUSERID", uemId);
			row.set("ISDISCREPANCY", isDiscrepancy);
			if(isDiscrepancy){
				shouldSendNotification = true;
			}
			sdpDCTechRoleMappingDO.addRow(row);
		}
		
		// Send Bell Notification to technician about the role discrepancy
		if(allowTechniciansToGetNotified && shouldSendNotification){
				logger.log(Level.INFO, "Sending Bell Notification for the SDP User ID : {0} as notify type : {1}",new Object[]{sdpUserId,notifyType});
				sendBellNotification(sdpUserId, "technician-role-discrepancy", null, notifyType);
				technicianDiscrepancyCount[0]++;
		}
		DataAccessUtil.getInstance().update(sdpDCTechRoleMappingDO);
	}
	
	

	/**
	 * Reads the remote user's integration roles from the "Integration" category. A local user with
	 * none of ViewInventoryWS, AERemoteControl or DCAdmin is deleted on the remote side and gets
	 * no mapping update. Otherwise the remote user is updated only when its roles differ from
	 * those derived locally, and the mapping row is then written with the remote flags as read. No
	 * remote call, or a successful one, puts the user in syncedUsers; any other call state puts it
	 * in failedUsers.
	 */
	private void syncForImpliedRoles(DataObject techDO, DataObject sdpDCTechRoleMappingDO,JSONObject currentDCUser,ArrayList sdpRoleList,HashSet<Long> syncedUsers,HashSet<Long> failedUsers, boolean isDCOpenUser) throws Exception {
		long uemId = currentDCUser.getLong("loginID");
		Long sdpUserId = techDO.getRow("AaaLogin").getLong("USER_ID");
		JSONObject dcRoleList = currentDCUser.getJSONObject("roles");
		boolean isIntegAsset = dcHasRole(dcRoleList.optJSONArray("Integration"),"Integ_Asset");
		boolean isIntegRMC = dcHasRole(dcRoleList.optJSONArray("Integration"),"Integ_RMC");
		boolean isIntegFull = dcHasRole(dcRoleList.optJSONArray("Integration"),"Integ_Full");
		logger.log(Level.INFO, "UEM User ID : {0} has IntegAsset : {1}; IntegRMC : {2}; IntegFull : {3}",new Object[]{uemId,isIntegAsset, isIntegRMC, isIntegFull});
		DCBundlingUtil.UserCallState callState= null;
		
		if(!(sdpRoleList!=null && (sdpRoleList.contains("ViewInventoryWS") || sdpRoleList.contains("AERemoteControl") || sdpRoleList.contains("DCAdmin")))){
			logger.log(Level.INFO, "Hidden user Doesn't have Required Roles in SDP, SO Deleting the user from DC... UEM User ID : {0}",uemId);
			Properties properties = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(sdpUserId);
			callState = DCBundlingUtil.getInstance().updateSDPUserToDC("delete", properties); // Delete the user
		}
		else{
			boolean isDiscrepancy = isHiddenUserHasRoleDiscrepancy(isIntegAsset, isIntegRMC, isIntegFull, sdpRoleList);
			if(isDiscrepancy){
				logger.log(Level.INFO, "Updating user to DC if any role Discrepancy is detected for UEM User ID : {0}",uemId);
				Properties properties = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(sdpUserId);
				properties.put("sdpRole", DCBundlingUtil.getInstance().getDCroleforSDPRole(sdpRoleList));
				callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save", properties); // Update the hidden user changes to UEM
			}
			// The discrepancy flag is passed as false here, so the implied-role path never sends
			// technician notices and never touches the count.
			addOrUpdateToSDPDCTECHROLEMAPPINGTable(sdpUserId, uemId, sdpDCTechRoleMappingDO, isIntegFull, isIntegAsset, isIntegRMC,isDCOpenUser, false,null,null);
		}
		if(callState!=DCBundlingUtil.UserCallState.SUCCESS && callState!=null){
			failedUsers.add(sdpUserId);
			logger.log(Level.INFO,"User Sync Failed to DC for UEM User ID : {0} SDP User ID : {1}",new Object[]{uemId,sdpUserId});
		}
		else{
			syncedUsers.add(sdpUserId);
			logger.log(Level.INFO,"User Successfully Synced to DC for UEM User ID : {0} SDP User ID : {1}",new Object[]{uemId,sdpUserId});
		}
	}

	/**
	 * Works out each integration level from combinations of remote roles; for example, RMC needs
	 * SOM_Read in "SOM" plus both Tools_Write and Tools_Read in "Tools". The user counts as synced
	 * in every case, and no user is sent to the remote side. A missing-role type goes into
	 * discrepancyUsers, but it is stored as a discrepancy only when the ASSET module is enabled.
	 */
	private void syncForAAARoles(DataObject sdpDCTechRoleMappingDO,Long sdpUserId,JSONObject currentUEMUser,ArrayList sdpRoleList,HashSet<Long> syncedUsers,HashSet<Long> discrepancyUsers,Long[] technicianDiscrepancyCount) throws Exception {
		boolean isAssetModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ASSET");

		syncedUsers.add(sdpUserId); // all users will be synced without adding user to DC
		JSONObject dcRoleList = currentUEMUser.getJSONObject("roles");
		long uemId = currentUEMUser.getLong("loginID");
		boolean isIntegAsset = dcHasRole(dcRoleList.optJSONArray("SOM"),"SOM_Read") && dcHasRole(dcRoleList.optJSONArray("Inventory"),"Inventory_Write");
		boolean isIntegRMC = dcHasRole(dcRoleList.optJSONArray("SOM"),"SOM_Read") && dcHasRole(dcRoleList.optJSONArray("Tools"),"Tools_Write")
								&&	dcHasRole(dcRoleList.optJSONArray("Tools"),"Tools_Read");
		boolean isIntegFull = dcHasRole(dcRoleList.optJSONArray("Common Settings"),"Common_Write") &&
								dcHasRole(dcRoleList.optJSONArray("Configurations"),"Configurations_Read") &&
								dcHasRole(dcRoleList.optJSONArray("Software Deployment"),"SWDeploy_Read") &&
								dcHasRole(dcRoleList.optJSONArray("Patch Management"),"PatchMgmt_Read") &&
								dcHasRole(dcRoleList.optJSONArray("SOM"),"SOM_Admin");
		
		logger.log(Level.INFO, "UEM User ID : {0} has IntegAsset : {1}; IntegRMC : {2}; IntegFull : {3}",new Object[]{uemId,isIntegAsset, isIntegRMC, isIntegFull});
		Long notifyType = getMessageForMissingRoles(isIntegAsset, isIntegRMC, isIntegFull, sdpRoleList);
		if(notifyType!=null){
			logger.log(Level.INFO,"SDP User ID : {0} has missing roles. Missing Role Type : {1}",new Object[]{sdpUserId,notifyType});
			discrepancyUsers.add(sdpUserId);
		}
		
		boolean isDCOpenUser = true;
		boolean isDiscrepancyUser = (notifyType!=null && isAssetModuleEnabled) ?true:false;
		addOrUpdateToSDPDCTECHROLEMAPPINGTable(sdpUserId, uemId, sdpDCTechRoleMappingDO, isIntegFull, isIntegAsset, isIntegRMC,isDCOpenUser, isDiscrepancyUser,notifyType,technicianDiscrepancyCount);
	}

	/**
	 * Joins AaaLogin to AaaAccount on LOGIN_ID and filters on exact name and domain. Returns null
	 * when no login matches, so callers can treat null as no local user.
	 */
	private DataObject getSDPTechDataObject(String name, String domain) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));        
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		
		Join aaaAccountJoin = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);
		selectQuery.addJoin(aaaAccountJoin);
		

		Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), name,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domain,QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		
		DataObject techDO = DataAccessUtil.getInstance().get(selectQuery);
		if(!techDO.containsTable("AaaLogin")) {
			return null;
		}
		
		return techDO;
	}
	
	/**
	 * Builds a history header row with no department, the scheduler edit mode, the system user and
	 * the current time; the caller adds a detail row and saves both.
	 */
	private DataObject constructDOForUserDeptHistory(long userId) throws Exception {
		DataObject userHistoryDO = ResourcesUtil.getInstance().constructDataObject();
		Row userHistoryRow = new Row("UserDeptHistory");
		userHistoryRow.set("USERID", userId);
		userHistoryRow.set("DEPTID", null);
		userHistoryRow.set("EDITMODE", "sdp.common.schedule");
		userHistoryRow.set("UPDATEDBY", ServiceDeskUtil.getInstance().getSystemUser());
		userHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
		userHistoryDO.addRow(userHistoryRow);
		return userHistoryDO;
	}
	
	/**
	 * Sets ISDISCREPANCY to false on every mapping row that has it set, and leaves the other flags
	 * as they are. Failures are printed, not rethrown.
	 */
	public void handleRemoveIntegration(){
		logger.log(Level.INFO, "Handling Remove Integration is Started");
		try{
			// set isDiscrepancy = false for all users
			logger.log(Level.INFO, "Updating as no discrepancy for all users DataObject");
			Criteria discrepancyCriteria = new Criteria(Column.getColumn("SDPDCTechRoleMapping","ISDISCREPANCY"), true, QueryConstants.EQUAL);
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("SDPDCTechRoleMapping");
			updateQuery.setCriteria(discrepancyCriteria);
			updateQuery.setUpdateColumn("ISDISCREPANCY", false);
			ResourcesUtil.getInstance().update(updateQuery);
		}
		catch(Exception e){
			logger.log(Level.WARNING, "Exception while handling Two way Sync");
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes zip files in <root>/logs/UEM logs whose names start with a month, day, year, hour,
	 * minute and second timestamp and that are at least 24 hours old. A missing directory or no
	 * matching files ends the method early. A file that cannot be read is logged and skipped.
	 */
	public void deleteOldLogFiles(){
		try {
			logger.log(Level.INFO , "Handling to delete Old Log Files");
			String dirPath = SDDataManager.getInstance().getRootDir()+File.separator+"logs"+File.separator+"UEM logs";
			File dir = new File(dirPath);
			
			if (!dir.exists() || !dir.isDirectory()) {
				logger.log(Level.INFO, "UEM logs Directory does not exist");
				return;
			}
			
			// Only names in the pattern are considered: a capitalised three-letter month, then
			// underscore-separated numeric fields, then "_uem_<n>_logs_<n>.zip"; any other file in
			// the directory is left alone.
			File[] files = dir.listFiles((d, name) ->
				    name.matches("[A-Z][a-z]{2}_\\d{1,2}_\\d{4}_\\d{1,2}_\\d{1,2}_\\d{1,2}_uem_\\d+_logs_\\d+\\.zip")); 
			
			if (files == null || files.length == 0){
				logger.log(Level.WARNING, "No matching log files found.");
				return;
			}
			String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
			
			for (File file : files) {
				try {
					// File name starts with Mon_day_year_hour_minute_second
					String[] parts = file.getName().split("_");
					// The pattern already guarantees at least six underscore-separated parts
					// before "uem", so this check does not reject any file the filter accepted.
					if (parts.length >= 6) {
						String monthStr = parts[0];
						int day    = Integer.parseInt(parts[1]);
						int year   = Integer.parseInt(parts[2]);
						int hour   = Integer.parseInt(parts[3]);
						int minute = Integer.parseInt(parts[4]);
						int second = Integer.parseInt(parts[5]);
						
						// A month abbreviation that is not in the list leaves month at -1, and the
						// file is kept.
						int month = -1;
						for (int i = 0; i < months.length; i++) {
							if (months[i].equalsIgnoreCase(monthStr)) {
								month = i;
								break;
							}
						}		
						if (month != -1) {
							Calendar fileCal = Calendar.getInstance(Locale.US); // consistent parsing
							// Calendar months start at 0, which matches the index from the months
							// array. The milliseconds are left as they were and are not set from
							// the name.
							fileCal.set(year , month , day, hour, minute, second);

							Date fileDate = fileCal.getTime();
							long diffMillis = System.currentTimeMillis() - fileDate.getTime();
							// The difference is divided by 3,600,000 and rounded down. For
							// example, 90,000,000 ms gives 25 hours and the file is deleted, while
							// 86,399,999 ms gives 23 and the file is kept. A timestamp in the
							// future gives a negative value and is kept.
							long diffHours = diffMillis / (1000 * 60 * 60);
							// If file timestamp is 24 or more hours old, delete it
							if (diffHours >= 24) {
								logger.log(Level.WARNING ,"Deleting old file: {0}" , file.getName());
								// The boolean result of delete is not checked, so a file that
								// cannot be deleted stays and is tried again on the next run.
								file.delete();
							}
						}
					}
				} catch (Exception e) {
					logger.log(Level.WARNING ,"Error processing file: {0}",file.getName());
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING ,"Exception while deleteOldLogFiles");
			e.printStackTrace();
		}
	}
}
