/*
 * Serves the user audit log endpoint. A non-export POST makes sure the audit table exists and then
 * records the posted entries. An export POST either refuses or queues a one-time background job
 * that builds the export file. A GET returns a filterable module list, a single audit row, or the
 * paged audit log data. Every path except the non-export POST writes one JSON body in a finally
 * block. The audit table is looked up per request, so the table check must run before any entries
 * are added.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAuditServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String actionStr = req.getParameter("action");
        // Any action other than "export", including a missing one, takes the recording path. That
        // path writes no response body, and it does nothing at all for a helpdesk that is retired
        // or whose license has expired.
        if(!"export".equals(actionStr)) {
            if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                String tableName = getTableName();
                TableDefinition refTableDef = getTableDefinition(tableName);
                // A null definition means the table is not defined yet, so it is created before
                // processRequestData inserts rows into it. Errors from these helpers are rethrown
                // unchecked and leave doPost, because this branch has no catch.
                if (refTableDef == null) {
                    createAuditTable(tableName);
                }
                processRequestData(req);
            }
        }
        else{
            JSONObject resJSOn = new JSONObject();
            try{
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                SDResourceBundle bnd = new SDResourceBundle( userId);

                //Check for export in progresss
                SelectQuery exportQuery = new SelectQueryImpl(new Table("AuditLogExport"));
                exportQuery.addSelectColumn(Column.getColumn("AuditLogExport", "ID"));
                Criteria exportCriteria = new Criteria(Column.getColumn("AuditLogExport", "EXPORTEDBY"),userId,0)
                .and(new Criteria(Column.getColumn("AuditLogExport", "STATUSID"),0,0));
                exportQuery.setCriteria(exportCriteria); 
                DataObject exportDO = DataAccessUtil.getInstance().get(exportQuery);
                if(exportDO != null && !exportDO.isEmpty()){
                    JSONObject respStatus = new JSONObject();
                    respStatus.put("status_code", 2000L);
                    respStatus.put("status", "success");
                    respStatus.put("message", bnd.getString("audit.log.export.inprogress"));
		            resJSOn.put("response_status", respStatus);
                    // The return still runs the finally block, so the message is written to the
                    // response.
                    return;
                }
                long totalRowsCount = UserAuditUtil.getInstance().getTotalCountForExport(req);
                Object configVal = UserAuditUtil.getInstance().getAuditLogConfigValue("max_export_rows");
                // Falls back to a cap of 2500000 rows when no "max_export_rows" value is
                // configured. A configured value that is not numeric throws NumberFormatException,
                // which the outer catch turns into a 400 response.
                long maxRowsConfigValue = configVal != null? Long.parseLong(String.valueOf(configVal)) : 2500000L;
                // The comparison is strict. For example, with a limit of 1000, a request that
                // matches exactly 1000 rows is refused with status code 4001.
                if(totalRowsCount < maxRowsConfigValue) {
                    String fileType = "XLS";
                    String fileName = "AUDIT_LOG"; 
                    String str_input_data = req.getParameter("input_data");
                    // input_data must hold an "export" object, or getJSONObject throws and the
                    // request fails with 400. The "format" and "title" keys are optional and
                    // default to XLS and AUDIT_LOG.
                    JSONObject inputJson = new JSONObject(str_input_data);
                    JSONObject exportParams = inputJson.getJSONObject("export");
                    if(exportParams.has("format")){
                        fileType = exportParams.getString("format");
                    } 
                    if(exportParams.has("title")){
                        fileName = exportParams.getString("title");
                    } 

                    String sqlQuery = UserAuditUtil.getInstance().getUserAuditQuery(req);
                    Long exportId = null;
                    // If inserting the tracking row fails, the error is only printed and exportId
                    // stays null. The job is still queued, just without an EXPORT_ID key.
                    try {
                        DataObject auditLogExportDO = DataAccessUtil.getInstance().constructDataObject();
                        Row exportRow = new Row("AuditLogExport");
                        exportRow.set("EXPORTTIME", System.currentTimeMillis());
                        exportRow.set("EXPORTEDBY", userId);
                        // FILEID starts as -1, because no file exists until the job produces one.
                        exportRow.set("FILEID", -1L);
                        exportRow.set("STATUSID", 0);
                        auditLogExportDO.addRow(exportRow);
                        DataObject addedDO = DataAccessUtil.getInstance().add(auditLogExportDO);
                        // Reads back the ID of the row that was just added from the data object
                        // that add returns. This ID is the one passed to the job as EXPORT_ID.
                        exportId = (Long) addedDO.getFirstRow("AuditLogExport").get("ID");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The job receives everything it needs to build and deliver the file by
                    // itself: the prepared SQL text, the row count, the file type and name, the
                    // user id and the user's email address.
                    JSONObject JobInputJson = new JSONObject();
                    JobInputJson.put("TOTAL_ROWS_COUNT", totalRowsCount);
                    JobInputJson.put("SQL_QUERY", sqlQuery);
                    JobInputJson.put("FILE_TYPE", fileType);
                    JobInputJson.put("FILE_NAME", fileName);
                    JobInputJson.put("USER_ID", userId);
                    JobInputJson.put("USER_EMAIL", ServiceDeskUtil.getInstance().getUserEMailID(userId));
                    if(exportId != null) {
                        JobInputJson.put("EXPORT_ID", exportId);
                    }
                    JobInput jobInput = new JobInput(JobInputJson);
                    JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.AUDIT_LOG_EXPORT_JOB);
                    JSONObject respStatus = new JSONObject();
                    respStatus.put("status_code", 2000L);
                    respStatus.put("status", "success");
                    respStatus.put("message", bnd.getString("audit.log.export.initiated"));
		            resJSOn.put("response_status", respStatus);
                    return;

                }
                else{
                    JSONObject respStatus = new JSONObject();
                    respStatus.put("status_code", 4001L);
                    respStatus.put("status", "failure");
                    respStatus.put("message", bnd.getString("audit.log.export.exceed.max.rows", new Object[]{maxRowsConfigValue}));
		            resJSOn.put("response_status", respStatus);
                }
            }
            catch(Exception e){
				e.printStackTrace();
				JSONObject innerJson = new JSONObject();
				innerJson.put("status", "failure");
				innerJson.put("status_code", 400);
				innerJson.put("message", e.getMessage());
				resJSOn.put("response_status", innerJson);
				resp.setStatus(400);
			}
			finally{
				// Runs on every exit from the export branch, including the early returns, so
				// exactly one JSON object is written and the writer is closed.
				resp.setContentType("application/json;charset=UTF-8");
				resp.setHeader("Content-disposition","attachment; filename=userAudit.json");
				PrintWriter out = resp.getWriter();
				out.print(resJSOn);
				out.close();
			}
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        JSONObject resJSOn = new JSONObject();
        try{
            String actionStr = req.getParameter("action");
            // A non-empty action other than "modules" or "sub_modules" skips every branch and
            // returns an empty JSON object.
            if(actionStr != null && !actionStr.isEmpty()){
                if( ("modules".equals(actionStr)) || ("sub_modules".equals(actionStr)) ){
                    String searchStr = "";
                    JSONObject inputJson = new JSONObject(req.getParameter("input_data"));
                    if(inputJson != null && !inputJson.isEmpty() ){
                        JSONObject listInfo = inputJson.getJSONObject("list_info");
                        if(listInfo != null && listInfo.has("search_criteria")){
                            JSONArray searchCrit = listInfo.getJSONArray("search_criteria");
                            int len = searchCrit.length();
                            if(len != 0){
                                // Only entries whose field is "name" set the search text, and each
                                // one overwrites the last, so the final matching entry wins. Only
                                // the first value of that entry is used.
                                for(int i = 0; i < len; i++){
                                    JSONObject obj = searchCrit.optJSONObject(i);
                                    String field = obj.optString("field");
                                    if("name".equals(field)){
                                        searchStr = obj.getJSONArray("values").getString(0);
                                    }
                                }
                            }
                        }
                    }
                    UserAuditUtil userAuditUtil = UserAuditUtil.getInstance();
                    Map<String, Object> customEntity = userAuditUtil.getAuditCustomEntityProps(actionStr);
                    JSONArray modulesArray = new JSONArray();
                    for (Map.Entry<String, Object> entry : customEntity.entrySet()) {
                        // The cap stops this loop once 100 entries are kept. Filtered-out entries
                        // do not count toward it, and web tab modules added afterwards are not
                        // capped.
                        if(modulesArray.length() >= 100){
                            break;
                        }
                        JSONObject moduleObj = new JSONObject();
                        String key = entry.getKey();
                        String translatedVal = "";
                        String displayVal = entry.getValue().toString();
                        if(displayVal != null){
                            moduleObj.put("id",key);
                            translatedVal = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayVal);
                            moduleObj.put("name",translatedVal);
                        }
                        // The match is a case-insensitive substring test on the translated name,
                        // and an empty search text keeps every entry. For example, searching "req"
                        // keeps an entry translated as "Requests".
                        if ( !(translatedVal.toLowerCase().contains(searchStr.toLowerCase())) && !(searchStr.equals("")) && !(searchStr.isEmpty()) ) {
                            continue;
                        }
                        modulesArray.put(moduleObj);
                    }

                    // Custom web tab modules use the module name as id and the plural display name
                    // as name. They are filtered the same way, on the untranslated display name.
                    List<SDModule> customModules = SDModuleUtil.getWebTabCustomModules(false);
                    for (SDModule module : customModules) {
                        JSONObject tabDetails = new JSONObject();
                        tabDetails.put("id", module.getName());
                        String moduleDisplayName = module.getDisplayPluralName();
                        tabDetails.put("name", moduleDisplayName);
                        if(!(moduleDisplayName.toLowerCase().contains(searchStr.toLowerCase())) && !(searchStr.isEmpty())){
                            continue;
                        }
                        modulesArray.put(tabDetails);
                    }
                    // Both groups are merged and then sorted together by name before they are
                    // returned.
                    JSONArray sortedModulesArray = userAuditUtil.sortJsonArray(modulesArray,"name");
                    JSONObject responsStatus = new JSONObject();
                    responsStatus.put("status_code", 2000L);
                    responsStatus.put("status", "success");
                    resJSOn.put("response_status",responsStatus);
                    resJSOn.put("modules",sortedModulesArray);
                }
            }
            else{
                // A non-numeric id throws NumberFormatException and produces the 400 response.
                Long id = req.getParameter("id") != null ? Long.parseLong(req.getParameter("id")) : null;
                String tableName = req.getParameter("table_name");
                // A single-row lookup needs both id and table_name. If either one is missing, the
                // request falls through to the general log listing.
                if(id != null && tableName != null){
                    // The table name comes from the request, so it is checked with isTableExists
                    // first. An unknown table returns status_code 4000 with no data.
                    boolean isValidTable =  UserAuditUtil.getInstance().isTableExists(tableName);
                    if(!isValidTable){
                        resJSOn.put("response_status", new JSONObject().put("status_code",4000l).put("status","failure"));
                    }
                    else{
                        resJSOn = UserAuditUtil.getInstance().getuserAuditRow(tableName,id);
                    }
                }
                else{
                    resJSOn = UserAuditUtil.getInstance().getUserAuditLogData(req);
                }
            }
            // On a "_total_count" URL, the built response is replaced by only the count, read from
            // list_info.total_count. If that key is missing, getJSONObject throws before clear, so
            // the 400 status is added to the response that was already built.
            if (req.getRequestURL().toString().contains("_total_count")) {
                long totalCount = resJSOn.getJSONObject("list_info").getLong("total_count");
                resJSOn.clear();
                resJSOn.put("_total_count", new JSONObject().put("user_audit_logs", totalCount));
            }
            
        }
        catch(Exception e){
            e.printStackTrace();
            JSONObject innerJson = new JSONObject();
            innerJson.put("status", "failure");
            innerJson.put("status_code", 400);
            innerJson.put("message", e.getMessage());
            resJSOn.put("response_status", innerJson);
            resp.setStatus(400);
        }
        finally{
            resp.setContentType("application/json;charset=UTF-8");
            resp.setHeader("Content-disposition","attachment; filename=userAudit.json");
            PrintWriter out = resp.getWriter();
            out.print(resJSOn);
            out.close();
        }
    }

    /**
     * Checked exceptions from the lookup are wrapped unchecked, so they propagate out of doPost.
     */
    private String getTableName(){
        try {
            return  UserAuditUtil.getInstance().getUserAuditTableName();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null result is treated by doPost as "table not created yet". A MetaDataException is
     * rethrown unchecked instead of being read as a missing table.
     */
    private TableDefinition getTableDefinition(String tableName) {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new RuntimeException(e);
        }
    }

    private void createAuditTable(String tableName){
        try {
            UserAuditUtil.getInstance().createUserAuditDynamicTable( tableName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * A missing input_data parameter does nothing. Parse or insert failures are printed and
     * swallowed, so the caller cannot tell whether any entry was recorded.
     */
    private void processRequestData(HttpServletRequest req){
        try {
            String inputData = req.getParameter("input_data");
            if(inputData != null){
                JSONObject userObj = new JSONObject(inputData);
                UserAuditUtil.getInstance().addUserAuditLogs(userObj, req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
