/*
 * Handles POST calls from remote installations. It reads an operation name, checks an API key that
 * must belong to a technician with the SDAdmin role, and then runs one of three actions. GetSites
 * returns the site list as JSON. PushData works out the target site, checks build compatibility
 * and whether scheduled compliance is running, then copies the first uploaded file into a
 * remotedata folder and records it against that site. getSNMPCentralSyncData returns two global
 * SNMP settings. Every rejection is sent as HTTP 406 with a header whose name describes the cause,
 * and no body is written.
 */
package com.adventnet.servicedesk.discoveryServlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class RemoteDataServlet extends HttpServlet
{

    private static final Logger LOGGER = Logger.getLogger(RemoteDataServlet.class.getName());

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, " Remote Data iServlet's doPost called ... ");

        BufferedOutputStream bos = null;
        ObjectOutputStream ostream = null;

        try {
        
    
        // The request parameter wins over the header of the same name. A null or unknown operation
        // matches no branch, so nothing is written and no status is set.
        String operation = request.getParameter("operation");
     
        if(operation==null)
        {
            operation = request.getHeader("operation");
        }
        // siteName is used only by PushData, both for the MSP lookup and for the fallback lookup
        // by organization name.
        String siteName = request.getParameter("siteName");
        String accountName = request.getParameter("accountName");
        String buildNo = request.getParameter("buildnumber");

		// The key is taken from the header first and from the parameter only if the header is
		// absent or empty. An empty string counts as missing.
		String apiKey = request.getHeader("apiKey");
		LOGGER.log(Level.INFO, "API Key is received from the headers for remoteDataServlet");

		DataObject keyDO = null;
		if(apiKey==null || "".equals(apiKey))
		{
            apiKey = request.getParameter("apiKey");
            LOGGER.log(Level.INFO, "API Key is received from the Params for remoteDataServlet");
            if(apiKey==null || "".equals(apiKey))
            {
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                response.setHeader("API Key Missing", "true");  //No I18N
                LOGGER.log(Level.INFO, "API Key is Missing for remoteDataServlet");
                return;
            }		
        }
        try
        {
            // authenticateTech signals a bad key by throwing SDPAPIException. That case gets the
            // same "Authentication Failed" header as an empty result below.
            keyDO = SDPAPIUtil.getInstance().authenticateTech(apiKey);
        }
        catch(SDPAPIException apie)
        {
            LOGGER.log(Level.INFO, "Exception in API Key authentication : {0}",new Object[] {apie.getMessage()});
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            response.setHeader("Authentication Failed", "true");//No I18N
            return;
        }
		boolean authenticated = true;
		Long userId = null;
        // A null or empty key record, or a technician id of -1, marks the caller as not
        // authenticated. A valid technician without the SDAdmin role gets a separate privilege
        // header instead. A null id would fail on unboxing in the comparison and end in the outer
        // catch.
        if (keyDO != null && !keyDO.isEmpty()) {
			userId = SDPAPIUtil.getInstance().getTechnicianID(keyDO);
			if (userId == -1L) {
				authenticated = false;
			} else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                LOGGER.log(Level.INFO, "Not enough privilege to add asset");
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                response.setHeader("Not enough privilege to add asset", "true");//No I18N
                return;
            }
        } else {
            authenticated = false;
        }
        if (authenticated == false) {
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            response.setHeader("Authentication Failed","true"); //No I18N
            return;
        }
        // The JSON is sent as a file attachment, and the writer is closed here so that nothing
        // else is appended.
        if ("GetSites".equals(operation)) {
            response.setContentType("application/json");//No I18N
            response.setCharacterEncoding("utf-8");
            response.setHeader("Content-disposition","attachment; filename=GetSites.json"); //No I18N
            PrintWriter pout = response.getWriter();
			Map map = getSitesForRemote(request, userId);
			JSONObject site = new JSONObject(map);
            pout.print(site);
            pout.flush();
            pout.close();
            return;
        } else if ("PushData".equals(operation)) {
            Long siteId = null;
            // An absent parameter, the literal text "null" or an unparsable number all leave
            // siteId null. A parse error is only printed.
            if ((request.getParameter("siteId")) != null && !"null".equalsIgnoreCase(request.getParameter("siteId"))) {
                try {
                    siteId = new Long(request.getParameter("siteId"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Under an MSP license the id from the parameter is always replaced by a lookup on
            // siteName. A name with no entry gives null, which the name lookup below may then
            // fill.
            if (ServiceDeskUtil.isMSPLicense()) {
                Map hash = MSPFactory.getAccountUtil().getSiteIDWithAccountSiteName();
                siteId = (Long) hash.get(siteName);
            }
            // The fallback applies only when a site name is given and no id has been resolved. If
            // both are missing, siteId stays null and the push goes on without a site.
            if (siteName != null && !"null".equalsIgnoreCase(siteName) && siteId == null) {
                Criteria c = new Criteria(new Column("SDOrganization", "NAME"), siteName, 0);
                DataObject siteDO = DataAccessUtil.getInstance().get("SDOrganization", c);
                if (!siteDO.containsTable("SDOrganization")) {
                    response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    response.setHeader("Site Not Available", "true");//No I18N
                    return;
                }
                siteId = (Long) siteDO.getFirstValue("SDOrganization", "ORG_ID");
            }
            // The check runs only when the caller sends a build number. A result of 0 means
            // compatible, -1 asks the remote side to upgrade, and any other value asks this server
            // to upgrade. Both rejection headers carry this server's build number as their value.
            if (buildNo != null) {
                int buildCompatibility = ExportImportUtil.getInstance().checkBuildCompatabilityForImport(buildNo);
                LOGGER.log(Level.INFO, "buildCompatibility :: {0}", new Object[]{buildCompatibility});
                if (buildCompatibility != 0) {
                    response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    if (buildCompatibility == -1) {
                        response.setHeader("Build doesnt match, upgrade remote", SDDataManager.getInstance().getBuildNumber());//No I18N

                    } else {
                        response.setHeader("Build doesnt match, upgrade central", SDDataManager.getInstance().getBuildNumber());//No I18N
                    }
                    return;
                }
            }
            // A push is refused while scheduled compliance runs. The refusal is also written to
            // the system log before the 406 is returned.
            if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning())
            {
                ServiceDeskUtil.getInstance().populateSystemLog("Scan","Remote data","Unable to scan, CAUSE : Schedule compliance is running","",2,4);   //No I18N
                LOGGER.log(Level.INFO, "schedule compliance is running when Export and push action ---> execute.");
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
		response.setHeader("compliance running", "true");//No I18N
                return;
            }

            // Files land in <server home>/remotedata/. The trailing separator lets the file name
            // be appended directly.
            String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "remotedata" + File.separator;
            String completePath = filePath;         
            boolean isValid = false;

            // Without this multipart attribute, PushData finishes with no file written and no
            // error status. Only the first uploaded item is used, and an empty list would throw
            // and be reported by the outer catch.
            if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
                UploadedFileItem uploadedFileItem = fileList.get(0);

                if (uploadedFileItem.getException() != null) {
                    String errorMessage = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
                    // When the upload layer reports an error, the file is discarded and a 406 with
                    // the write-failure header is returned.
                    response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    response.setHeader("Writing to file failed", "true");//No I18N
                } else {
                    String fileName = uploadedFileItem.getFileName();
                    fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);
                    // The result of mkdirs is ignored because it is false when the folder already
                    // exists. Only the creation matters before the copy.
                    boolean isDir = new File(completePath).mkdirs();
                    completePath = completePath + fileName;
                    FileUtils.copyFile(uploadedFileItem.getUploadedFile(),new File(completePath));
                    isValid = true;
                    // The stored file is recorded only after the copy succeeds, with the adjusted
                    // file name and the resolved siteId, which may be null.
                    ExportImportUtil.getInstance().populateCentralDetails(fileName, siteId);
                }
            }
        } else if("getSNMPCentralSyncData".equals(operation)){      //No I18N
        	LOGGER.log(Level.INFO, " Remote Data Servlet - getSNMPCentralSyncData ... ");
            response.setContentType("application/json");//No I18N
            response.setHeader("Content-disposition","attachment; filename=getSNMPCentralSyncData.json");  //No I18N
            response.setCharacterEncoding("utf-8");
            PrintWriter pout = response.getWriter();
            // A missing or non-numeric config value makes Long.valueOf throw
            // NumberFormatException. That goes to the outer catch, and no JSON is sent.
            Long cModel = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CENTRAL_SNMP_MODEL", "SNMP_SYNC"));
            Long cField = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CENTRAL_SNMP_FIELD", "SNMP_SYNC"));
            JSONObject sync = new JSONObject();
            sync.put("CENTRAL_SNMP_MODEL", cModel);
            sync.put("CENTRAL_SNMP_FIELD", cField);
            pout.print(sync);
            pout.flush();
            pout.close();
        }                
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            response.setHeader("Writing to file failed", "true");
        } finally {
            // Each close has its own try block so that a failure closing one stream does not stop
            // the other from closing.
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (ostream != null) {
                    ostream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }	

	/**
	 * A parameter or header "test" equal to "true" turns the call into a connectivity check that
	 * returns only status=success. Otherwise the map holds every site returned by
	 * getAllSite(true), which GetSites sends as its JSON body.
	 */
	public Map getSitesForRemote(HttpServletRequest request, Long userId) throws Exception {
		Map map = new HashMap();
        String test = request.getParameter("test");
        if (test == null) {
            test = request.getHeader("test");
        }
        if (test != null && "true".equals(test)) { //No Internationalization
            map.put("status", "success");
        } else {
            map.putAll(ServiceDeskUtil.getInstance().getAllSite(true));
        }
		return map;
	}
}
