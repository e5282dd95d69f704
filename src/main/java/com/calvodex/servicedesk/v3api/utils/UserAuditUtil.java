/*
 * Records user actions into a monthly audit table and reads them back as paged JSON or as an
 * export SQL string. addUserAuditLogs turns a JSON description of one action into a row of the
 * current month's USERAUDITLOG_<MON>_<YEAR> table. getUserAuditTableName creates that table on
 * first use, together with an _ADVANCED_LOG side table that keeps names longer than 500
 * characters. getUserAuditLogData picks one or more monthly tables from a display_time search
 * item, builds Criteria from the search JSON, pages across the tables and maps each row through
 * getDataFromRow. getUserAuditQuery and getTotalCountForExport reuse the same table selection and
 * criteria for export. Shared static state is ENTITY_NAME_MAP, its inverse MODULES_MAP (rebuilt by
 * getInstance), and the excluded and capture-get entity arrays loaded from a config file.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.UserAgentReader;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.UserAuditListener;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.security.TrustedProxyUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods keep no per-instance state; everything they share lives in static fields, so every
 * instance, including the throwaway one getInstance makes, sees the same maps and arrays.
 */
public class UserAuditUtil
{

    /**
     * Lazily set by getInstance on its first call and returned from then on.
     */
    private static UserAuditUtil userAuditUtil=null;
    /**
     * Receives one INFO line per stored audit entry and SEVERE lines for failures while storing,
     * exporting or reading config.
     */
    public static final Logger USER_ACCESS_AUDIT_LOGGER = Logger.getLogger("UserAccessAudit");
    /**
     * Upper bound for getUserAuditQuery's date range, in inclusive days as getDaysGap counts them;
     * getUserAuditLogData compares against the same value written as a literal.
     */
    public static final long MAX_AUDIT_DATE_RANGE_DAYS = 90L;
    /**
     * Canonical module name to the entity names that are logged under it; initializeModuleMap
     * inverts it into MODULES_MAP.
     */
    public static final Map<String,List<String>> ENTITY_NAME_MAP = new HashMap<>();
    /**
     * Entity name to canonical module name, used by addUserAuditLogs to rename module and
     * sub_module before storing.
     */
    public static final Map<String,String> MODULES_MAP;
/*
    Map used to add or create combine modules.
    Format of the map is as follows
    moduleName1: [moduleName1, moduleName2,....]
*/

    static
    {
        // Example: a call logged with module "app_service_action" is stored as "webhook". Where a
        // key also appears in its own list, as with "note", the entry maps the name to itself.
        ENTITY_NAME_MAP.put("webhook",Arrays.asList("app_service_action","app_service_actions"));
        ENTITY_NAME_MAP.put("user_notification", Arrays.asList("push_notification"));
        ENTITY_NAME_MAP.put("custom_menu", Arrays.asList("action_menus"));
        ENTITY_NAME_MAP.put("approval_level", Arrays.asList("request_approval_level","change_approval_level","purchase_approval_level","pr_approval_level","release_approval_level","approval_levels"));
        ENTITY_NAME_MAP.put("approval", Arrays.asList("request_approval","change_approval","purchase_approval","pr_approval","release_approval","approvals", "all_modules_approval", "po_approval"));
        ENTITY_NAME_MAP.put("approval_clarification", Arrays.asList("approval_clarifications"));
        ENTITY_NAME_MAP.put("task", Arrays.asList("request_task", "problem_task", "change_task", "release_task", "project_task", "base_task", "cm_task"));
        ENTITY_NAME_MAP.put("task_dependency", Arrays.asList("project_task_template_dependency", "request_task_template_dependency", "problem_task_template_dependency"));
        ENTITY_NAME_MAP.put("worklog", Arrays.asList("request_worklog", "problem_worklog", "change_worklog", "release_worklog", "project_worklog", "base_worklog"));
        ENTITY_NAME_MAP.put("member", Arrays.asList("project_member","project_template_member", "chat_user"));
        ENTITY_NAME_MAP.put("comment", Arrays.asList("solution_comment"));
        ENTITY_NAME_MAP.put("downtime", Arrays.asList("change_downtime", "release_downtime"));
        ENTITY_NAME_MAP.put("change_fafr", Arrays.asList("change_ffr"));
        ENTITY_NAME_MAP.put("change", Arrays.asList("changes", "release_change"));
        ENTITY_NAME_MAP.put("user", Arrays.asList("orguser"));
        ENTITY_NAME_MAP.put("note", Arrays.asList("request_note","note", "release_note", "change_note", "problem_note"));
        ENTITY_NAME_MAP.put("problem", Arrays.asList("problems", "change_problem_association"));
        ENTITY_NAME_MAP.put("problem_custom_trigger", Arrays.asList("problem_custom_trigger", "problem_custom_trigger_group"));
        ENTITY_NAME_MAP.put("active_directory", Arrays.asList("active_directory", "active_directory_domain"));
        ENTITY_NAME_MAP.put("ad_schedule", Arrays.asList("ad_full_sync_schedule", "ad_delta_sync_schedule"));
        ENTITY_NAME_MAP.put("azure_schedule", Arrays.asList("azure_full_sync_schedule", "azure_delta_sync_schedule"));
        // Created empty here and filled only by initializeModuleMap, which getInstance calls;
        // until then no module name is renamed.
        MODULES_MAP = new HashMap<>();
    }

    /**
     * Returns the shared instance, loads the audit config while excluded_entities is still null,
     * and rebuilds MODULES_MAP on every call.
     */
    public static UserAuditUtil getInstance()
    {
        if(userAuditUtil==null)
        {
            userAuditUtil= new UserAuditUtil();
        }
        // initializeExcludedEntities is an instance method that writes only static fields, so any
        // instance can run it. If the config file is missing or has no entities_to_exclude array,
        // the field stays null and the file is read again on the next call.
        if(excluded_entities==null){
            new UserAuditUtil().initializeExcludedEntities();
        }
        // Rebuilding on each call only overwrites the same keys with the same values, so repeated
        // calls leave the map unchanged.
        initializeModuleMap();
        return userAuditUtil;
    }

    /**
     * Builds one audit row, plus an advanced-log row for long names, from the keys of data and
     * stores them in the current month's table. Any exception is caught and sent to the system
     * error log instead of reaching the caller. A null request is replaced by the request bound to
     * the current thread.
     */
    public void addUserAuditLogs(JSONObject data, HttpServletRequest request) throws Exception
    {
        try {
            // Resolving the table first may create the month's tables as a side effect, even when
            // the entry is then skipped as excluded.
            String tableName = getUserAuditTableName();
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            DataObject userAccessDo = DataAccessUtil.getInstance().constructDataObject();
            String module = data.optString("module");
            // The exclusion check uses the module name as given, before the MODULES_MAP rename, so
            // the config must list incoming names such as "request_task" rather than "task".
            boolean isEntityExcludedForUserAccessLog = isEntityPresent(module,"excluded");
            if(isEntityExcludedForUserAccessLog || MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentHelpdeskId)){
                return;
            }
            // optLong yields 0 for a missing or non-numeric module_id, so both cases, and an
            // explicit 0, are stored as null.
            Long entityId = data.optLong("module_id") == 0 ? null : data.optLong("module_id") ;
            String userAccessAction = data.optString("action").toLowerCase();
            String name = data.optString("name");
            // NAME is 500 characters wide, so a longer name keeps only its first 498 characters
            // here, and the full text goes to the advanced log below. For example, a 600-character
            // name stores 498 characters in NAME. optString returns "" for a missing name, and
            // that is stored as null.
            String trimmedName = ((name != null && name.length() > 500) ? name.substring(0, 498) :
               ("".equalsIgnoreCase(name) ? null : name));
            boolean isAdminEntity = data.optBoolean("isAdminEntity");
            Long userId = null;
            // An explicit userId of 0 falls back to the current user, just as a missing key does.
            if(data.has("userId"))
            {
                long tempUserId = data.optLong("userId");
                userId = (tempUserId == 0L ? sdUtil.getUserId() : tempUserId);
            }
            else
            {
                userId = sdUtil.getUserId();
            }
            // Entries for the authentication module are kept even when no user is resolved; any
            // other module with no user is dropped without writing.
            if(userId==null && !"authentication".equalsIgnoreCase(module))
            {
                return;
            }
            String userType = null;
            // The user type is looked up only for a resolved user outside authentication. In an
            // ESM directory, or during an org-admin operation, it is overridden with "Org Admin".
            if(userId!=null && !"authentication".equalsIgnoreCase(module))
            {
                userType=sdUtil.getUserType(userId);
                if(MDHThreadLocal.isESMDirectory() || MDHThreadLocal.isOrgAdminOperationEnabled())
                {
                    userType = "Org Admin";
                }
            }
            // The rename runs after the exclusion check and the user-type lookup, so only the
            // stored MODULE value changes.
            if(MODULES_MAP.containsKey(module))
            {
                module = MODULES_MAP.get(module); //Renaming of module names if required
            }
            // The action was lowercased above, so these matches hold for any input casing. Status
            // edits are stored as the plain words "disabled" and "enabled".
            if("status_disabled_edit".equals(userAccessAction))
            {
                userAccessAction="disabled";
            }
            if("status_enabled_edit".equals(userAccessAction))
            {
                userAccessAction="enabled";
            }
            // A call made with an integration key is attributed to the system user. Its type names
            // the key, for example "Integration Key (Sync)" for a key named Sync, replacing
            // whatever user and type were worked out above.
            String integrationKey= MDHThreadLocal.getIntegrationKey();
            if (integrationKey!=null){
                DataObject integrationKeyInfo=IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(integrationKey);
                Row integrationKeyRow=integrationKeyInfo.getRow("IntegrationKeyDefinition");
                userId=ServiceDeskUtil.getInstance().getSystemUser();
                String integrationKeyName=integrationKeyRow.getString("NAME");
                userType="Integration Key ("+integrationKeyName+")";
            }
            Row userAccessRow = new Row(tableName);
            String requestPath = null;
            String clientIPAddress = null;
            // Callers such as logUserAuditforGetCall pass null, and this fallback still gives them
            // an IP address, a link and header-based client detection.
            if (request == null) {
                request = SecurityUtil.getCurrentRequest();
            }
            // An explicit mode in data wins. Otherwise detectClientTypeUsingHttpRequest decides,
            // and it returns "NA" only when no request is available.
            String mode = "NA";
            if(data.has("mode")){
                mode = data.getString("mode");
            } else{
                mode = detectClientTypeUsingHttpRequest(request);
            }
            // With no request at all, LINK and IP_ADDRESS are stored as null.
            if (request != null) {
                requestPath = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request));
                clientIPAddress = TrustedProxyUtil.getClientIP(request);
            }
            String userAgent = null;
            // An explicit userAgent in data wins. Otherwise the header is read from the thread's
            // current request, not from the request argument.
            if(data.has("userAgent")){
                userAgent = data.getString("userAgent");
            }else{
                HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
                userAgent = httpServletRequest != null ? httpServletRequest.getHeader("USER-AGENT") : null;
            }
            // A caller that gives no status_code is recorded with 200.
            long statusCode = 200L;
            if(data.has("status_code")){
                statusCode = data.getLong("status_code");
            }
            userAccessRow.set("IP_ADDRESS", clientIPAddress);
            userAccessRow.set("ACCESS_TIME", System.currentTimeMillis());
            userAccessRow.set("CLIENT_TYPE", mode);
            userAccessRow.set("MODULE", module);
            userAccessRow.set("NAME", trimmedName);
            userAccessRow.set("MODULE_ID", entityId);
            userAccessRow.set("ACTION", userAccessAction);
            userAccessRow.set("LINK", requestPath);
            userAccessRow.set("USERID", userId);
            userAccessRow.set("USER_TYPE", userType);
            // While a helpdesk is being created, a positive id is stored negated, so 42 becomes
            // -42. Zero, negative and null ids are stored unchanged.
            userAccessRow.set("HELPDESKID", currentHelpdeskId != null ?
                (data.optBoolean("isHelpDeskCreationInProcess") && currentHelpdeskId > 0 ? -currentHelpdeskId : currentHelpdeskId) : null
            );
            userAccessRow.set("ISADMINENTITY", isAdminEntity);
            userAccessRow.set("USER_AGENT",userAgent);
            userAccessRow.set("STATUS_CODE",statusCode);
            // getLong throws on a non-numeric historyId, and that exception lands in the catch
            // below, so no entry is written.
            if(data.has("historyId"))
            {
                userAccessRow.set("HISTORY_ID",data.getLong("historyId"));
            }
            // Sub-module columns are written only for a non-empty sub_module, renamed through
            // MODULES_MAP like the module. A missing or zero sub_module_id becomes null.
            String subModule = data.optString("sub_module");
            if(subModule!=null && !"".equalsIgnoreCase(subModule))
            {
                if(MODULES_MAP.containsKey(subModule))
                {
                    subModule = MODULES_MAP.get(subModule);
                }
                Long subModule_id = data.optLong("sub_module_id") == 0 ? null : data.optLong("sub_module_id");
                userAccessRow.set("SUB_MODULE",subModule);
                userAccessRow.set("SUBMODULE_ID",subModule_id);
            }
            userAccessDo.addRow(userAccessRow);
            // The advanced row is added only when the original name was over 500 characters and
            // the side table exists. Its LOG_ID is copied from the main row's ID, and both rows go
            // into the same DataObject so one add call stores them together.
            if (name != null && name.length() > 500) {

                String advancetableName = getAdvLogTableName(tableName);
                if (isTableExists(advancetableName)) {
                    Row advLogRow = new Row(advancetableName);
                    advLogRow.set("LOG_ID", userAccessRow.get("ID"));
                    advLogRow.set("ADDITIONAL_INFO", name);
                    userAccessDo.addRow(advLogRow);
                }
            }
            USER_ACCESS_AUDIT_LOGGER.log(Level.INFO,"Adding the entity - " + module + " Operation Name - " + userAccessAction);
            DataAccessUtil.getInstance().add(userAccessDo);
        } catch (Exception e) {
            try
            {
                // The failed entry's data JSON is kept in the system error log. If that also
                // fails, the logger records it; in both cases the exception stops here.
                ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Audit Log", "Failed to capture the audit log action\n Data: " + data, e.toString(), 1, 7);
            }
            catch(Exception ex)
            {
                USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE,"Exception while logging user audit capture failure ",ex);
            }
            e.printStackTrace();
        }
    }

    /**
     * Decides the client label in a fixed precedence: a user agent containing "mobile" in any case
     * or "SDP" exactly gives "mobile", then X-Client-Type, then a Postman user agent, then
     * Apiclient, and otherwise "others". Apiclient values are lowercased after renaming, so
     * "sdp_web" yields "application" and "doc-tool" yields "api doc tool".
     */
    private static String detectClientTypeUsingHttpRequest(HttpServletRequest request) {
        if (request == null) {
            return "NA"; // Return NA if the request is not available in this case.
        }

        String userAgent = request.getHeader("User-Agent");
        String customClientType = request.getHeader("X-Client-Type"); // A custom header to define the API client
        String apiClient = request.getHeader("Apiclient");
        // && binds tighter than ||, so each half is a null-guarded test of its own. Only the
        // "mobile" test ignores case.
        if (userAgent != null && userAgent.toLowerCase().contains("mobile") || userAgent!=null && userAgent.contains("SDP")) {
            return "mobile";
        } else if (customClientType != null) {
            return customClientType.toLowerCase();
        } else if (userAgent != null && userAgent.toLowerCase().contains("postman")) {
            return "postman";
        } else if (apiClient != null) {
            if("sdp_web".equals(apiClient))
            {
                apiClient="Application";
            }
            else if("doc-tool".equals(apiClient))
            {
                apiClient="API Doc tool";
            }
            return apiClient.toLowerCase();
        }else {
            return "others";
        }

    }

    /**
     * Module names for which addUserAuditLogs stores nothing. Null until the config is read or
     * when it has no entities_to_exclude array, and a null array excludes nothing.
     */
    public static JSONArray excluded_entities = null;
    /**
     * Entity names read from the config's entities_for_get array and checked through
     * isEntityPresent with "capture_get".
     */
    public static JSONArray capture_get_entities= null;

    /**
     * Reads user-audit/user_audit_config.json under the conf directory and sets whichever arrays
     * it holds. A missing file leaves both untouched, and read or parse errors are printed and
     * swallowed.
     */
    private void initializeExcludedEntities() {
        try {
            String configLocation = SDDataManager.getInstance().getConfDir() + File.separator + "user-audit" + File.separator + "user_audit_config.json"; // local file
            if(new File(configLocation).exists()) {
                String jsonString = new String(Files.readAllBytes(Paths.get(configLocation)));
                JSONObject jsonObject = new JSONObject(jsonString);
                if(jsonObject.has("entities_to_exclude")) {
                    excluded_entities = jsonObject.getJSONArray("entities_to_exclude");
                }
                if(jsonObject.has("entities_for_get")) {
                    capture_get_entities = jsonObject.getJSONArray("entities_for_get");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact, case-sensitive match against the configured array. Any property other than "excluded"
     * or "capture_get" searches an empty array and returns false, as does an array the config
     * file does not give.
     */
    private boolean isEntityPresent(String module, String property) {
        boolean isPresent = false;
        JSONArray entitesList = new JSONArray();
        if ("excluded".equals(property)) {
            entitesList = excluded_entities;
        } else if ("capture_get".equals(property)) {
            entitesList = capture_get_entities;
        }

        for (int i = 0; entitesList != null && i < entitesList.length(); i++) {
            Object currentEntity = entitesList.get(i);
            // JSONArray entries are compared with equals, so a non-string entry never matches, and
            // a null module matches nothing.
            if (currentEntity.equals(module)) {
                isPresent = true;
                break;
            }
        }
        return isPresent;
    }

    /**
     * Serves one page of audit rows across monthly tables. It reads list_info from the input_data
     * parameter, picks tables from the display_time range, and walks them asking for one row more
     * than the page to detect further rows. It returns user_audit_logs with the caller's list_info
     * updated in place. When the URL contains "_total_count" only counts are computed and no rows
     * are fetched.
     */
    public JSONObject getUserAuditLogData(HttpServletRequest request) throws Exception {
        String str_input_data = request.getParameter("input_data");
        JSONObject list_info = null;
        if (str_input_data!=null && !str_input_data.isEmpty())
        {
            try
            {
                JSONObject input_data = new JSONObject(str_input_data);
                list_info = input_data.optJSONObject("list_info");
            }
            catch (JSONException e)
            {

                // Malformed input_data is printed and ignored, so the defaults below apply.
                e.printStackTrace();
            }
        }
        int start_index = 0;
        int row_count = 100;
        Long techId = ServiceDeskUtil.getInstance().getUserId();
        String sort_field = "ACCESS_TIME";
        // Without list_info the order stays ascending (true). Once list_info is given, the order
        // is ascending only when sort_order is "asc" or "A".
        boolean sort_order = true;
        Object search_criteria = null;
        Integer totalRowCount = 0;
        Integer tempStartIndex=null;
        boolean isTodayFilter=false;
        boolean isCountCall=request.getRequestURL().toString().contains("_total_count");
        if (list_info != null) {
            start_index = list_info.optInt("start_index", start_index);
            row_count = list_info.optInt("row_count", row_count);
            // Pages larger than 100 rows are refused with SDPAPIException(4001, "row_count").
            if(row_count > 100)
            {
                throw new SDPAPIException(4001, "row_count");
            }
            // Uppercased here; getUserAuditRows lowercases it again before its own lookup.
            sort_field = list_info.optString("sort_field",sort_field).toUpperCase();
            sort_order = list_info.has("sort_order") && ("asc".equals(list_info.get("sort_order")) || "A".equals(list_info.get("sort_order")));
            if (list_info.has("search_criteria")) {
                search_criteria = list_info.get("search_criteria");
            }
        }

        List<String> tableNames = new ArrayList<>();
        // Without search criteria only the current month's table is read.
        if(search_criteria==null){
            tableNames.add(getUserAuditTableName());
        }
        else {
            Hashtable fromTotimestamp = determine_From_To_Times(search_criteria);
            Long fromDate = (Long) fromTotimestamp.get("date1");
            Long toDate = (Long) fromTotimestamp.get("date2");
            // The range counts inclusive days, so a span covering January, February and March of a
            // non-leap year is 90 days and passes, while one extra day fails. Missing bounds give
            // -1 and also pass.
            if(getDaysGap(fromDate,toDate) > 90) {
                throw new SDPAPIException(4001, "display_time");
            }
            if (fromDate != null && toDate != null) {
                tableNames = getAllTableNames(fromDate, toDate);
            }
        }

        // Missing or unusable date bounds, or a range for which no monthly table is defined, fall
        // back to the current month.
        if (tableNames.size() == 0) {
            String currentMonthTable = getUserAuditTableName();
            tableNames.add(currentMonthTable);
        }
        // getAllTableNames returns months oldest first and the loop below walks from the end, so
        // by default the newest month is read first. An ascending time sort reverses the list so
        // the oldest month is read first.
        if (sort_order && "time.display_value".equalsIgnoreCase(sort_field) && tableNames.size() > 1) {
            Collections.reverse(tableNames);
        }
        JSONArray resJson = new JSONArray();
        // The one extra row past the page tells the code whether more rows exist, and it is
        // removed before returning.
        int remainingRowsToFetch = row_count + 1;
        boolean has_more_rows = false;
        Integer currRowCount=0;
        for (int i = tableNames.size() - 1; i >= 0; i--){
            String tableName = tableNames.get(i);
            int tableRowCount=0;
            // With list_info present, the count always uses the search criteria being applied.
            // Without list_info, the else branch runs with null criteria and counts the whole
            // table.
            if(list_info!=null  && !list_info.has("search_criteria")) {
                tableRowCount = Math.toIntExact(getRowCount(tableName, search_criteria));
            }
            else {
                Object searchCriteria=null;
                if(list_info!=null  && list_info.has("search_criteria")) {
                    searchCriteria = list_info.get("search_criteria");
                }
                isTodayFilter=isTodayFilterApplied(searchCriteria);
                    if (isTodayFilter && !isCountCall) {
                        // For a "today" filter outside count calls no count query is run; the
                        // table is treated as holding exactly start_index + row_count rows.
                        tableRowCount = start_index + row_count;
                    }
                    else {
                        tableRowCount = Math.toIntExact(getRowCount(tableName, searchCriteria));
                    }

            }
            totalRowCount += tableRowCount;
            // Table row count is still summed once no rows are left to be fetched
            if(remainingRowsToFetch != 0)
            {
                // A table that lies wholly before the requested offset is skipped, and the offset
                // shrinks by its size. For example, start 150 with a 120-row table moves on with
                // start 30 for the next table; continue bypasses the reset below, so the reduced
                // offset carries over.
                if(start_index > tableRowCount) {
                    start_index -= tableRowCount;
                    continue;
                }
                int rowsFromFilteredTable = remainingRowsToFetch;
                // When the page would run past this table's end, only the rows left in it, from
                // start_index (counted from 1; a later table's 0 stands for its first row), are
                // asked for, capped by what is still needed. Example: 80 rows, start 50 and 101
                // still needed gives min(101, 31) = 31.
                if (start_index + row_count > tableRowCount) {
                    rowsFromFilteredTable = Math.min(remainingRowsToFetch, tableRowCount - Math.max(start_index, 1) + 1);
                }
                // Count calls skip the query but still reduce remainingRowsToFetch, so the loop's
                // bookkeeping matches a real fetch.
                if(!isCountCall)
                getUserAuditRows(tableName, start_index, rowsFromFilteredTable, resJson, techId, sort_order, sort_field, search_criteria, list_info);
                remainingRowsToFetch -= rowsFromFilteredTable;
            }
            // tempStartIndex keeps the offset used in the last table that was read, and later
            // tables start at their first row.
            tempStartIndex=start_index;
            start_index=0;
            // Reaching exactly zero means the page plus the extra row was gathered.
            if(remainingRowsToFetch == 0){
                has_more_rows= true;
            }
        }
        Integer search_criteria_idx=null;
        if(list_info!=null) {
            // This is the caller's original start_index, and it stays null when no list_info was
            // sent.
            search_criteria_idx = list_info.optInt("start_index", start_index);
        }
        // The summed total overrides the extra-row signal. If it does not reach past the page's
        // last row, start_index (counted from 1) + row_count - 1, there are no more rows.
        if(search_criteria_idx != null && totalRowCount < Math.max(search_criteria_idx, 1) + row_count)
        {
            has_more_rows=false;
        }
        // A "today" search uses estimated table counts, so the rows actually fetched decide
        // whether more rows exist.
        if(isTodayFilter && resJson.length()>row_count)
        {
            has_more_rows=true;
        }
        if(has_more_rows)
        {
            // The extra row is dropped only when has_more_rows is still set, so a short final page
            // keeps all its rows.
            resJson.remove(resJson.length() - 1); // Remove extra one
        }
        JSONObject res = new JSONObject();
        res.put("status_code", 2000);
        res.put("status", "success");
        JSONObject resultObj = new JSONObject();
        if(tableNames.size()>0){
            resultObj.put("response_status", res);
            resultObj.put("user_audit_logs", resJson);
            if(list_info == null)
            {
                JSONObject l_info = new JSONObject();
                l_info.put("has_more_rows", has_more_rows);
                resultObj.put("list_info", l_info);
            }
            else
            {
                // The caller's list_info object is echoed back and changed in place.
                resultObj.put("list_info", list_info);

                list_info.put("has_more_rows", has_more_rows);
                list_info.put("get_total_count", false);
                // The reported row_count is narrowed step by step. With 130 rows in total, start
                // 101 and a page of 100, the first check gives 29, the second gives 130 - 101 + 1
                // = 30, and the third does not apply, so 30 is reported.
                currRowCount=row_count;
                if(tempStartIndex!=null && tempStartIndex + row_count > totalRowCount){
                    currRowCount=totalRowCount - tempStartIndex;

                }if (totalRowCount < search_criteria_idx + row_count){
                    currRowCount=totalRowCount-search_criteria_idx + 1;
                }if (!has_more_rows && totalRowCount > search_criteria_idx + row_count){
                    currRowCount=totalRowCount;
                }
                // A null tempStartIndex means every table was skipped as lying before the offset,
                // so the page is reported as empty.
                if(tempStartIndex==null){
                    currRowCount=0;
                }
                if(isTodayFilter && !isCountCall){
                    currRowCount=resJson.length();
                }
                list_info.put("row_count", currRowCount);
                list_info.put("sort_order", sort_order ? "asc" : "desc");
                list_info.put("total_count", totalRowCount);
            }
        }else{
            resultObj.put("userAuditLog", "No tables to fetch data.");
        }
        return resultObj;
    }
    /**
     * Maps month 1 to 12 onto the uppercase English short names that getUserAuditTableName also
     * produces, so table names built here match the ones created there. Any other number throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String getMonthAbbreviation(int month) {
        String[] monthAbbreviations = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
        return monthAbbreviations[month - 1];
    }
    /**
     * Counts IDs in one monthly table under the same search criteria and helpdesk restriction that
     * getUserAuditRows applies, so per-table counts line up with the rows fetched. A
     * searchCriteria that is neither a JSONObject nor a JSONArray, such as null, counts without
     * any search filter.
     */
    private Long getRowCount(String tableName, Object searchCriteria) throws Exception
    {
        SelectQueryImpl countQuery=new SelectQueryImpl(new Table(tableName));
        countQuery.addSelectColumn(Column.getColumn(tableName,"ID").count());
        Criteria crit=null;
        if (searchCriteria instanceof JSONObject)
        {
            crit=getCriteriaFromInput(tableName,(JSONObject)searchCriteria);
        }
        if (searchCriteria instanceof JSONArray)
        {
            crit=getCriteriaFromInput(tableName,(JSONArray)searchCriteria);
        }
        // In a multi-helpdesk setup outside the ESM directory, only rows of the current helpdesk
        // are counted.
        if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory())
        {
            Criteria helpdeskCrit = new Criteria(new Column(tableName, "HELPDESKID"),MDHThreadLocal.getHelpdesk(), 0);
            crit = (crit != null) ? crit.and(helpdeskCrit) : helpdeskCrit;
        }
        countQuery.setCriteria(crit);
        return DButilities.getInstance().executeAndGetCountFromDB(countQuery, 1);
    }

    /**
     * Fetches one entry by id from the given monthly table, joined to its advanced-log table on ID
     * = LOG_ID, and maps it through getDataFromRow. It returns an empty object when the id is not
     * found or any step fails.
     */
    public JSONObject getuserAuditRow(String tableName, long id)
    {

        JSONObject userAuditRow = new JSONObject();
        try{
            SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
            sq.addJoin(new Join(tableName, getAdvLogTableName(tableName),
                    new String[]{"ID"}, new String[]{"LOG_ID"}, 1));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            sq.addSelectColumn(Column.getColumn(getAdvLogTableName(tableName), "*"));
            Criteria crit = new Criteria(new Column(tableName, "ID"), id, 0);
            sq.setCriteria(crit);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if(!dObj.isEmpty()) {
                Row row = dObj.getRow(tableName);
                Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                Map<String, Object> moduleEntityProps = getAuditCustomEntityProps("module");
                Map<String, Object> subModuleEntityProps = getAuditCustomEntityProps("sub_modules");
                userAuditRow= getDataFromRow(row, moduleEntityProps, subModuleEntityProps,
                        helpdeskDetails, bnd, ServiceDeskUtil.getInstance().getUserId());
                Row advLogRow = dObj.getRow(getAdvLogTableName(tableName));
                // When an advanced-log row exists, its full text replaces the name that was cut
                // short at write time.
                if(advLogRow!=null){
                    userAuditRow.put("name", advLogRow.get("ADDITIONAL_INFO"));
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return userAuditRow;
    }

    /**
     * Appends one JSON object per row to resObj, the accumulator shared across tables, after
     * selecting ID, ACCESS_TIME and the requested fields. Requested fields are mapped from API
     * names to columns; unknown names are used as uppercased column names. The same criteria,
     * helpdesk restriction, sort and Range as the count path are applied.
     */
    private void getUserAuditRows(String tableName, int start_index, int nowOfRows, JSONArray resObj, Long techId,
                                  boolean sort_order, String sort_field, Object search_fields, JSONObject list_info) throws Exception {

        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        ServiceDeskUtil.getInstance();
        JSONArray fields_required = list_info != null ? list_info.optJSONArray("fields_required") : null;
        sq.addSelectColumn(Column.getColumn(tableName, "ID"));
        sq.addSelectColumn(Column.getColumn(tableName, "ACCESS_TIME"));

        int len = 0;
        if (fields_required != null)
        {
            len = fields_required.length();
        }
        for (int i = 0; i < len; i++) {
            // The field is uppercased before the case-insensitive comparisons, so they still
            // match. "time" is skipped because ACCESS_TIME is always selected above.
            String fieldName = fields_required.getString(i).toUpperCase();
            if ("performed_from".equalsIgnoreCase(fieldName)) {
                fieldName = "USER_AGENT";
            } else if ("info".equalsIgnoreCase(fieldName)) {
                fieldName = "NAME";
            } else if ("helpdesk".equalsIgnoreCase(fieldName)) {
                fieldName = "HELPDESKID";
            } else if ("username".equalsIgnoreCase(fieldName)) {
                fieldName = "USERID";
            } else if ("status".equalsIgnoreCase(fieldName)) {
                fieldName = "STATUS_CODE";
            }
            if("time".equalsIgnoreCase(fieldName) || fieldName.isEmpty()) {
                continue;
            }
            sq.addSelectColumn(Column.getColumn(tableName, fieldName));
        }
        Criteria crit=null;
        if (search_fields!=null)
        {
            if (search_fields instanceof JSONObject)
            {
                crit=getCriteriaFromInput(tableName,(JSONObject)search_fields);
            }
            else{
                crit=getCriteriaFromInput(tableName,(JSONArray)search_fields);
            }
        }
        if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory())
        {
            Criteria helpdeskCrit = new Criteria(new Column(tableName, "HELPDESKID"),MDHThreadLocal.getHelpdesk(),0);
            crit = (crit != null) ? crit.and(helpdeskCrit) : helpdeskCrit;
        }
        if (crit != null) {
            sq.setCriteria(crit);
        }
        Map<String, String> sortFieldMap = new HashMap<>();
        sortFieldMap.put("table_name", "ID");
        sortFieldMap.put("module.display_value", "MODULE");
        sortFieldMap.put("helpdesk.display_value", "HELPDESKID");
        sortFieldMap.put("sub_module.display_value", "SUB_MODULE");
        sortFieldMap.put("status", "STATUS_CODE");
        sortFieldMap.put("user_type", "USER_TYPE");
        sortFieldMap.put("action", "ACTION");
        sortFieldMap.put("name", "NAME");
        sortFieldMap.put("module_id", "MODULE_ID");
        sortFieldMap.put("submodule_id", "SUBMODULE_ID");
        sortFieldMap.put("client_type", "CLIENT_TYPE");
        sortFieldMap.put("ip_address", "IP_ADDRESS");
        // sort_field arrives uppercased, so it is lowercased before the lookup. For example,
        // "MODULE.DISPLAY_VALUE" sorts by MODULE, while anything unmapped, including
        // "time.display_value", sorts by ACCESS_TIME.
        sort_field = sortFieldMap.getOrDefault(sort_field.toLowerCase(), "ACCESS_TIME");

        SortColumn sortCol = new SortColumn(tableName, sort_field, sort_order);
        Range range = new Range(start_index, nowOfRows);
        DataAccessUtil.setRangeWithSort(sq, range, new SortColumn[]{sortCol});

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (!dObj.isEmpty())
        {
            Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            Map<String, Object> moduleEntityProps = getAuditCustomEntityProps("module");
            Map<String, Object> subModuleEntityProps = getAuditCustomEntityProps("sub_modules");
            Iterator iterator = dObj.getRows(tableName);
            SDDataManager.getInstance().isDemoBuild();
            while (iterator.hasNext())
            {
                JSONObject currentRow = new JSONObject();
                Row row = (Row) iterator.next();
                currentRow = getDataFromRow(row, moduleEntityProps, subModuleEntityProps, helpdeskDetails, bnd, techId);
                resObj.put(currentRow);
            }
        }
    }

    /**
     * Maps a condition name to the numeric comparator that the Criteria constructors take. "equal"
     * and "contains" match only in that exact case, while "eq", "between" and "in" ignore case.
     * Any other name, such as "is", gives -1.
     */
    private int getCondition(String condition)
    {
        int res=-1;
        if("equal".equals(condition) || "eq".equalsIgnoreCase(condition))
        {
            res=0;
        }
        else if("contains".equals(condition))
        {
            res=12;
        }
        else if("between".equalsIgnoreCase(condition))
        {
            res=14;
        }
        else if("in".equalsIgnoreCase(condition))
        {
            res=8;
        }
        return res;
    }

    /**
     * Lists the monthly audit tables from the start month to the end month, oldest first, keeping
     * only tables that have a definition. The parameters are primitive longs, so callers must have
     * both bounds.
     */
    private static List<String> getAllTableNames(long startTimestamp, long endTimestamp) throws MetaDataException {
        List<String> tableNames = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimestamp);

        while (calendar.getTimeInMillis() <= endTimestamp) {
            String tableName = "USERAUDITLOG_" + getMonthAbbreviation(calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.YEAR);
            TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            if(refTableDef!=null){
                tableNames.add(tableName);
            }
            calendar.add(Calendar.MONTH, 1);
            // Moving to day 1 keeps the walk from passing the end month. Starting on 31 January
            // with an end of 5 March, the walk goes to 28 or 29 February, then 1 February, then 1
            // March, which is still within the range; without the reset it would reach 28 March
            // and skip March.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }

        return tableNames;
    }

    /**
     * Counts calendar days inclusively in the server's default zone, so two times on the same day
     * give 1 and 1 January to 31 March of a non-leap year gives 89 + 1 = 90. Either bound being
     * null gives -1.
     */
    public long getDaysGap(Long fromDate, Long toDate) {
        if (fromDate != null && toDate != null) {
            ZoneId zone = ZoneId.systemDefault();

            // Convert each long timestamp to LocalDate
            LocalDate fromLocalDate = new Date(fromDate).toInstant().atZone(zone).toLocalDate();
            LocalDate toLocalDate = new Date(toDate).toInstant().atZone(zone).toLocalDate();
            return ChronoUnit.DAYS.between(fromLocalDate, toLocalDate) + 1;
        }
        return -1;
    }

    /**
     * Defines a monthly audit table with its columns, a foreign key from USERID to SDUser, an
     * index on ACCESS_TIME and a composite index on HELPDESKID and ACCESS_TIME, then creates its
     * advanced-log table. On MSSQL it also adds full-text indexes on NAME and USER_AGENT. A
     * failure there is only logged and skips the remaining full-text statements; any other failure
     * is printed and rethrown.
     */
    public void createUserAuditDynamicTable(String tableName) throws Exception {
        try {

            DynamicMetaDataUtil.createDynamicTable(tableName, null, "ID", Boolean.FALSE, "Asset");

            DynamicMetaDataUtil.addDynamicColumn(tableName, "USERID", "BIGINT", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "USER_TYPE", "CHAR", 200, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "IP_ADDRESS", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "ACCESS_TIME", "BIGINT", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "CLIENT_TYPE", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "MODULE", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "NAME", "CHAR", 500, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "SUB_MODULE", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "MODULE_ID", "BIGINT", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "SUBMODULE_ID", "BIGINT", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "ACTION", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "LINK", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "HELPDESKID", "BIGINT", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "ISADMINENTITY", "BOOLEAN", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "USER_AGENT", "CHAR", 200, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "HISTORY_ID", "BIGINT", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "STATUS_CODE", "BIGINT", 100, null, true);
            DynamicMetaDataUtil.addForeignKey(tableName, "SDUser", "USERID", "USERID", 1);
            DynamicMetaDataUtil.addIndexColumn(tableName, "ACCESS_TIME");
            DynamicMetaDataUtil.addCompositeIndex(tableName, Arrays.asList("HELPDESKID", "ACCESS_TIME"), tableName + "_HelpdeskAccessTime");
            createUserAuditAdvanceLogTable(tableName);
            try
            {
                String databaseServerType= ConnectionUtil.getActiveDBServer();
                if ("mssql".equalsIgnoreCase(databaseServerType))
                {
                    SDQueryExecutor.execUpdate("CREATE FULLTEXT CATALOG USERAUDIT AS DEFAULT;");
                    SDQueryExecutor.execUpdate("CREATE FULLTEXT INDEX ON "+tableName+" (NAME) KEY INDEX "+tableName+"_pk ON USERAUDIT",-1);
                    SDQueryExecutor.execUpdate("CREATE FULLTEXT INDEX ON "+tableName+" (USER_AGENT) KEY INDEX "+tableName+"_pk ON USERAUDIT",-1);
                    SDQueryExecutor.execUpdate("ALTER FULLTEXT INDEX ON "+tableName+" START FULL POPULATION;");
                }
            }
            catch(Exception e){
                USER_ACCESS_AUDIT_LOGGER.log(Level.INFO,"Exception while creating full text index for user audit log table - "+tableName, e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Builds the current month's table name, for example USERAUDITLOG_MAR_ followed by the
     * four-digit year in March. It creates the table, and separately its advanced-log table, when
     * either is not yet defined, so every call may change the schema.
     */
    public String getUserAuditTableName() throws Exception {

        StringBuilder sb = new StringBuilder();
        sb.append("USERAUDITLOG_");
        LocalDate currentDate = LocalDate.now();
        Year currentYear = Year.now();
        // Locale.ENGLISH keeps the month abbreviation independent of the server locale, so it
        // matches the names from getMonthAbbreviation.
        String abbreviatedMonth = currentDate.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        sb.append(abbreviatedMonth.toUpperCase()).append("_");
        sb.append(currentYear);
        String tableName = sb.toString();
        TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        if(refTableDef==null) {
            createUserAuditDynamicTable(tableName);
        }
        String advancedLogTableName = getAdvLogTableName(tableName);
        if(!isTableExists(advancedLogTableName)){
            createUserAuditAdvanceLogTable(tableName);
        }
        return tableName;
    }

    /**
     * Builds the ACCESS_TIME range for a display_time item. A value like "$(today)" is stripped to
     * "today" and resolved to two bounds for the current user. A value not in $( ) form, or
     * "custom_range", gives no criterion. When "values" is present, each entry is taken as a
     * millisecond bound.
     */
    private Criteria getTimeCritetria(JSONObject searech_criteria, String value, String tableName, Long userId) throws Exception {
        Criteria timeCri=null;
        if(!searech_criteria.has("values")) {
            if (value.startsWith("$(")) {
                value = value.substring(value.indexOf("$(") + 2, value.length() - 1);
            } else {
                value = null;
            }
            if (value != null && !value.equals("custom_range")) {
                Hashtable daterange = DateTime.determine_From_To_Times(value, userId);
                long fromdate = (Long) daterange.get("date1");
                long todate = (Long) daterange.get("date2");
                timeCri = new Criteria(new Column(tableName, "ACCESS_TIME"), new Long[]{fromdate, todate}, 14);
            }
        }
        else{
            JSONArray valuesInp = (JSONArray) searech_criteria.get("values");
            int valuesInpLength = valuesInp.length();
            Long[] newValues = new Long[valuesInpLength];
            for (int i = 0; i < valuesInpLength; i++) {
                newValues[i] = valuesInp.getLong(i);
            }
            timeCri = new Criteria(new Column(tableName, "ACCESS_TIME"), newValues, 14);
        }
        return timeCri;
    }
    /**
     * Turns one search item into a Criteria on the given monthly table, then ANDs in its children
     * recursively. field and condition are required because getString throws without them. A
     * "values" array forces the "in" condition. Display aliases are first mapped onto column
     * names, and user and helpdesk names are resolved to ids through createCriteriaForTable.
     */
    private Criteria getCriteriaFromInput(String tableName, JSONObject searech_criteria) throws Exception
    {
        Criteria criteria = null;
        String field = searech_criteria.getString("field");
        String value = null;
        JSONArray valuesArray = new JSONArray();
        String condition = searech_criteria.getString("condition");
        if(searech_criteria.has("value"))
        {
            value = searech_criteria.getString("value");
        }
        else if(searech_criteria.has("values"))
        {
            valuesArray = searech_criteria.optJSONArray("values");
            // The condition sent with a values array is ignored, since a list always becomes an
            // "in" test.
            condition="in";
        }
        if ("module.display_value".equalsIgnoreCase(field))
        {
            field = "module";
        }
        else if ("sub_module.display_value".equalsIgnoreCase(field))
        {
            field = "sub_module";
        }
        else if ("time.display_value".equalsIgnoreCase(field))
        {
            // ACCESS_TIME is not one of the special cases below, so a time.display_value search
            // becomes a direct column test with the given condition.
            field = "ACCESS_TIME";
        }
        else if ("helpdesk.display_value".equalsIgnoreCase(field))
        {
            field = "helpdeskid";
        }
        else if ("status".equalsIgnoreCase(field)) {
            field = "STATUS_CODE";
        }
        else if ("username.id".equalsIgnoreCase(field)) {
            field = "USERID";
        }
        else if ("module.id".equalsIgnoreCase(field)) {
            field = "MODULE";
        }
        else if ("sub_module.id".equalsIgnoreCase(field)) {
            field = "SUB_MODULE";
        }

        Long userId=ServiceDeskUtil.getInstance().getUserId();
        if ("username".equalsIgnoreCase(field))
        {
            // Usernames are matched against AaaUser.FIRST_NAME, and the matches become a test on
            // this table's USERID.
            criteria =createCriteriaForTable("AaaUser","FIRST_NAME", value, valuesArray, condition, tableName);
        }
        else if ("helpdeskid".equalsIgnoreCase(field))
        {
            criteria =createCriteriaForTable("helpdeskdetails","DISPLAYNAME", value, valuesArray, condition, tableName);
        }
        else if("display_time".equalsIgnoreCase(field)){

            Criteria timeCri = getTimeCritetria(searech_criteria, value, tableName, userId);

            if(criteria==null){
                criteria=timeCri;
            }
            else
            {
                criteria.and(timeCri);
            }
        }
        else if(("module_id".equalsIgnoreCase(field)) || ("submodule_id".equalsIgnoreCase(field))){
            // These ids compare with equality against value, which is null when the item gave
            // "values" instead.
            criteria = new Criteria(new Column(tableName, field.toUpperCase()), value, 0);
        }
        else if(("module_id".equals(field)))
        {
        }
        else
        {
            if ("in".equals(condition)) {
                // An "in" list passes the array's elements as plain Java objects to the criterion.
                criteria = new Criteria(new Column(tableName, field.toUpperCase()), valuesArray.toList().toArray(), 8);
            }
            else{
                criteria = new Criteria(new Column(tableName, field.toUpperCase()), value, getCondition(condition));
            }
        }
        if(searech_criteria.has("children")){
            JSONArray childrenArray=searech_criteria.getJSONArray("children");
            for(int j=0;j<childrenArray.length();j++)
            {
                JSONObject currChildJson=childrenArray.getJSONObject(j);
                Criteria childcrit=getCriteriaFromInput(tableName,currChildJson);
               if(criteria==null){
                   criteria=childcrit;
               }
               else
                   criteria=criteria.and(childcrit);
            }
        }
        return criteria;
    }

    /**
     * ANDs the criteria of each item in order, skipping items that yield none. An empty array
     * gives null, and callers then apply no search filter.
     */
    private Criteria getCriteriaFromInput(String tableName, JSONArray searech_criteria) throws Exception
    {
        Criteria criteria=null;
        for(int i=0;i<searech_criteria.length();i++)
        {
            JSONObject searchObj = searech_criteria.getJSONObject(i);
            Criteria cri=getCriteriaFromInput(tableName,searchObj);
            if(cri!=null) {
            if(criteria==null){
                criteria=cri;
            }
            else
            {
                criteria=criteria.and(cri);
            }}
        }
        return criteria;
    }
    /**
     * Resolves a display value to ids with a lookup query, then ORs equality tests on the audit
     * table's USERID, for AaaUser matched by USER_ID, or on HELPDESKID, matched by ID. When
     * nothing matches it returns a USERID = -1 test instead of null, so the search still filters
     * rather than being dropped.
     */
    private Criteria createCriteriaForTable(String tableName, String columnName, String value, JSONArray valuesArray, String condition, String auditTableName) throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria crit = null;
        if("in".equals(condition))
        {
            crit = new Criteria(new Column(tableName,columnName),valuesArray.toList().toArray(),8);
        }
        else {
            crit = new Criteria(new Column(tableName, columnName), value, getCondition(condition));
        }
        if (crit != null) {
            sql.setCriteria(crit);
        }
        Boolean oldAIAgentInfo=MDHThreadLocal.isAllAIAgentsEnabled();
        DataObject dObj=null;
        try {
             // The lookup runs with the thread's fetch-all-AI-agents flag set to true, and finally
             // restores the previous value even if the query throws.
             MDHThreadLocal.fetchAllAIAgents(Boolean.TRUE);
             dObj = DataAccessUtil.getInstance().get(sql);
        }
        finally {
            MDHThreadLocal.fetchAllAIAgents(oldAIAgentInfo);
        }
        Criteria userCri=null;
        String tableColumnName = "AaaUser".equalsIgnoreCase(tableName) ? "USER_ID" : "ID";
        String currUserCriColumn = "AaaUser".equalsIgnoreCase(tableName) ? "USERID" : "HELPDESKID";
        if(dObj!=null && !dObj.isEmpty()){
            Iterator iterator = dObj.getRows(tableName);
            while (iterator.hasNext()) {
                Row currRow = (Row) iterator.next();
                Long id = currRow.getLong(tableColumnName);
                Criteria curUserCri = new Criteria(new Column(auditTableName, currUserCriColumn), id, 0);
                if (userCri == null) {
                    userCri = curUserCri;
                } else
                    userCri = userCri.or(curUserCri);

            }
        }
        else {
            userCri = new Criteria(new Column(auditTableName, "USERID"), -1, 0);
        }
        return userCri;
    }

    /**
     * Loads module-name-to-i18n-key properties from conf/user-audit under the root directory:
     * sub_entity.properties for "sub_modules", and entity.properties for any other action. A file
     * that cannot be read gives an empty map, so callers fall back to raw module names.
     */
    public Map getAuditCustomEntityProps(String action) throws Exception {
        String fileName = "entity.properties";
        if ("sub_modules".equals(action)) {
            fileName = "sub_entity.properties";
        }
        String filePath = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "user-audit" + File.separator + fileName;
        try(FileInputStream fipStream = new FileInputStream(filePath))
        {
            Properties auditEntityProps = new Properties();
            auditEntityProps.load(fipStream);
            return auditEntityProps;
        }
        catch(Exception ex)
        {
            USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE,"Exception when trying to close file input stream when getting custom entity map",ex);
            return new HashMap<>();
        }
    }

    /**
     * Returns the first top-level item whose field is "display_time"; children are not searched.
     * When there is none, the empty object means callers' optString calls return "".
     */
    private JSONObject getDisplayTimeFieldJSON(Object searchCriteria)
    {
        JSONObject displayTimeObj = new JSONObject(); //Blank objet is initialized which will help in a need for loop in caller
        if (searchCriteria instanceof JSONObject)
        {
            JSONObject obj = (JSONObject)searchCriteria;
            String field = obj.optString("field");
            if ("display_time".equals(field))
            {
                displayTimeObj = obj;
            }
        }
        else if (searchCriteria instanceof JSONArray) {
            JSONArray searchArray = (JSONArray)searchCriteria;
            int len = searchArray.length();
            for(int i=0; i < len; i++) {
                JSONObject obj = searchArray.optJSONObject(i);
                String field = obj.optString("field");
                if ("display_time".equals(field)) {
                    displayTimeObj = obj;
                    break;
                }
            }
        }
        return displayTimeObj;
    }
    /**
     * Extracts date bounds from the display_time item: "is" resolves a named range after stripping
     * "$(" and ")", and "between" needs exactly two values. Any other condition leaves both bounds
     * unset.
     */
    private Hashtable determine_From_To_Times(Object searchCriteria) throws Exception {
        Hashtable htab = new Hashtable();
        JSONObject searchObj = getDisplayTimeFieldJSON(searchCriteria);
        String fieldVal=searchObj.optString("value");
        String condition=searchObj.optString("condition");
        Long fromdate=null;
        Long todate=null;
        if("is".equals(condition))
        {
            if(!"".equals(fieldVal))
            {
                if(fieldVal.startsWith("$("))
                {
                    fieldVal=fieldVal.substring(fieldVal.indexOf("$(")+2,fieldVal.length()-1);
                }
                Hashtable daterange = DateTime.determine_From_To_Times(fieldVal,ServiceDeskUtil.getInstance().getUserId());
                fromdate = (Long)daterange.get("date1");
                todate = (Long)daterange.get("date2");
            }
        }
        else if("between".equals(condition))
        {
            JSONArray values=searchObj.optJSONArray("values");
            int length = values.length();
            if (length == 2)
            {
                fromdate = values.getLong(0);
                todate = values.getLong(1);
            }
        }
        // A Hashtable takes no nulls: a missing bound is left out, and reads as null.
        if (fromdate != null) {
            htab.put("date1",fromdate);
        }
        if (todate != null) {
            htab.put("date2",todate);
        }
        return htab;
    }

    /**
     * Picks a display label for an entity: name, then title, then subject, then the message of a
     * broadcast_message. It returns "" when none is present.
     */
    public String getEntityName(EntityBeanObject entitObj) {
        String name = "";
        if (entitObj.has("name")) {
            return entitObj.get("name").toString();
        }
        if (entitObj.has("title")) {
            return entitObj.get("title").toString();
        }
        if (entitObj.has("subject")) {
            return entitObj.get("subject").toString();
        }
        if ("broadcast_message".equals(entitObj.getEntityOrRelationName()) && entitObj.has("message")){
            return entitObj.get("message").toString();
        }
        return name;
    }

    /**
     * True only for the condition "is" with the value "$(today)" on the display_time item.
     */
    public boolean isTodayFilterApplied(Object searchCriteria) throws Exception {
       boolean isTodayFilter=false;
        JSONObject searchObj = getDisplayTimeFieldJSON(searchCriteria);
        String fieldVal=searchObj.optString("value");
        String condition=searchObj.optString("condition");
        if("is".equals(condition) && !"".equals(fieldVal) && fieldVal.startsWith("$("))
        {
            fieldVal=fieldVal.substring(fieldVal.indexOf("$(")+2,fieldVal.length()-1);
            if(fieldVal.equals("today")){
                isTodayFilter=true;
            }
        }

        return isTodayFilter;
    }
    /**
     * Operator precedence groups this as (not a web client, or an Apiclient of "doc-tool") and not
     * internal, OR a mobile client, OR an external call, OR an entity with a UserAuditListener. So
     * any one of the last three allows the audit even for internal calls.
     */
    public boolean isUserAduitAllowed(APIRequest apiRequest) {
        return  (!apiRequest.isFromWebClient() ||
                 (apiRequest.getTransientValue("Apiclient") != null
                  && "doc-tool".equals(apiRequest.getTransientValue("Apiclient")))) &&
                 !apiRequest.isInternalCall() || apiRequest.isFromMobileClient() ||
                 apiRequest.isExternalCall() ||  isUserAuditListenerExists(apiRequest.entity);
    }

    /**
     * True when any listener on the entity is a UserAuditListener. A null entity, a null listener
     * list or an exception gives false.
     */
    public boolean isUserAuditListenerExists(Entity entity) {
        boolean isauditListenerExists = false;
        try {
            if(entity!=null)
            {
                List<EntityListener> listeners = entity.getListeners();
                if(listeners!=null){
                    for(EntityListener listener : listeners){
                        if(UserAuditListener.class.isInstance(listener)) {
                            isauditListenerExists=true;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isauditListenerExists;
    }

    /**
     * Records read access: "get" when the request has an entity id and "list" otherwise. For a
     * nested path the parent is logged as the module and the requested entity as the sub-module. A
     * user reading their own user record, a chat list and nested asset_asset reads are not logged.
     * Exceptions are printed and swallowed.
     */
    public void logUserAuditforGetCall(APIRequest apiRequest) {
            try {
                if (isUserAduitAllowed(apiRequest) && !apiRequest.isInternalCall()) {
                    boolean skiplog=false;
                    Long entityId = apiRequest.entityId;
                    JSONObject data = new JSONObject();
                    String action = entityId==null ? "list" : "get";
                    String entityName = apiRequest.entity.getName();
                    if (apiRequest.navigationInfo!=null){
                        data.put("module",apiRequest.navigationInfo.getParentEntity().getName());
                        data.put("module_id",apiRequest.navigationInfo.getParentId());
                        data.put("sub_module",entityName);
                        if("get".equals(action))
                        data.put("sub_module_id", entityId);
                    }
                    else {
                        data.put("module", entityName);
                        if("get".equals(action))
                        data.put("module_id", entityId);
                    }
                    data.put("action", action);

                    if("user".equals(entityName) && "get".equals(action) && ServiceDeskUtil.getInstance().getUserId().equals(entityId)) // agent can fetch their agent information.
                    {
                        skiplog=true;
                    }
                    if("chat".equals(entityName) && "list".equals(action)){
                        skiplog=true;
                    }
                    if(apiRequest.navigationInfo!=null && "asset_asset".equalsIgnoreCase(entityName)){
                        skiplog=true;
                    }
                    if(!skiplog) {
                        // Passing null makes addUserAuditLogs take the request bound to the
                        // current thread.
                        addUserAuditLogs(data, null);
                    }

                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
    }

    public JSONArray sortJsonArray (JSONArray jsonArr, final String key) {
        return sortJsonArray(jsonArr,key,"asc"); //asc sort order is default
    }
    /**
     * Sorts objects by the string under key, ignoring case; any order other than "asc" sorts
     * descending. Every element must hold a string under key, or the comparison throws.
     */
    public JSONArray sortJsonArray (JSONArray jsonArr, final String key, final String order) {

        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.getJSONObject(i));
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = new String();
                String valB = new String();

                valA = (String) a.get(key);
                valB = (String) b.get(key);
                return "asc".equalsIgnoreCase(order) ?
                        valA.toLowerCase().compareTo(valB.toLowerCase()) : valB.toLowerCase().compareTo(valA.toLowerCase());
            }
        });

        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    /**
     * Reduces a raw user-agent header to "browser-OS", filling either missing part with Unknown
     * Browser or Unknown OS. A null input gives "Unknown Browser-Unknown OS", and a parser
     * exception returns the header unchanged.
     */
    public String getUserAgent(String userAgentData) throws Exception{
        try {
            if(userAgentData != null){
                UserAgentReader userAgentParser = new UserAgentReader(userAgentData);
                String separator = "-";
                userAgentData = (userAgentParser.getBrowserName() == null?"Unknown Browser":userAgentParser.getBrowserName()) + separator +
                    (userAgentParser.getBrowserOperatingSystem() == null?"Unknown OS":userAgentParser.getBrowserOperatingSystem());
            }else{
                userAgentData = "Unknown Browser-Unknown OS";
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return  userAgentData;
    }
    /**
     * Inverts ENTITY_NAME_MAP: each listed entity name maps to its key. Keys that are not listed
     * in their own list are left unmapped and pass through unrenamed.
     */
    private static void initializeModuleMap(){

        for (Map.Entry<String, List<String>> entry : ENTITY_NAME_MAP.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            for (String value : values) {
                MODULES_MAP.put(value, key);
            }
        }
    }

    /**
     * Logs a convenience operation, named as the action, for non-internal, non-GET calls. A single
     * entity id gives one entry. For a bulk call the same JSON is reused with module_id
     * overwritten, giving one entry per id. With neither, nothing is logged; exceptions are
     * printed and swallowed.
     */
    public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest) {
        try {
            String convenienceOperationName = apiRequest.convenienceOperationName;
            if((!apiRequest.isInternalCall()) && !apiRequest.operation.equals(EntityOperation.GET)) {
                JSONObject userAuditObject = new JSONObject();
                userAuditObject.put("action", convenienceOperationName);
                userAuditObject.put("module", apiRequest.entity.getName());
                Long entityId = apiRequest.entityId;
                if (entityId != null)
                {
                    userAuditObject.put("module_id", entityId);
                    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
                }
                else
                {
                    Long[] entityIds = apiRequest.inputData.getEntityIDs();
                    if (entityIds != null)
                    {
                        for (int i = 0; i < entityIds.length; i++)
                        {
                            userAuditObject.put("module_id", entityIds[i]);
                            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Side table holding the full text of names longer than 500 characters, keyed by LOG_ID.
     */
    public String getAdvLogTableName(String tableName){
        return tableName+"_ADVANCED_LOG";
    }
    /**
     * Answers from table metadata; a lookup error counts as not existing.
     */
    public boolean isTableExists(String tableName) {
        boolean isTableExists=false;
        try {
            TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            if (refTableDef != null) {
                isTableExists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTableExists;
    }

    /**
     * Creates the side table with LOG_ID tied by foreign key to the main table's ID. Errors are
     * printed and not rethrown, so getUserAuditTableName still returns the main table name.
     */
    public void createUserAuditAdvanceLogTable(String tableName)
    {
        try {
            String advancedLogTableName = getAdvLogTableName(tableName);
            DynamicMetaDataUtil.createDynamicTable(advancedLogTableName, null, "ID", Boolean.FALSE, "Asset");
            DynamicMetaDataUtil.addDynamicColumn(advancedLogTableName, "LOG_ID", "BIGINT", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(advancedLogTableName, "ADDITIONAL_INFO", "CHAR", -1, null, true);
            DynamicMetaDataUtil.addForeignKey(advancedLogTableName, tableName, "LOG_ID", "ID", 1);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Maps a stored row to the API shape, resolving the user name, localized module and sub-module
     * labels, the helpdesk name, formatted time and parsed user agent. Fields whose columns are
     * null are left out.
     */
    private JSONObject getDataFromRow(Row row, Map moduleEntityProps, Map subModuleEntityProps, Map helpdeskDetails, SDResourceBundle bnd, Long techId) throws Exception {
        JSONObject currentRow = new JSONObject();

        if (row != null) {
            Long userId = row.getLong("USERID");
            String module = row.getString("MODULE");
            Long helpdeskID = row.getLong("HELPDESKID");
            String subModule = row.getString("SUB_MODULE") != null ? row.getString("SUB_MODULE").toLowerCase() : null;
            Long access_time = row.getLong("ACCESS_TIME");

            currentRow.put("id", row.getLong("ID"));
            if (userId != null) {
                String userName = ServiceDeskUtil.getInstance().getUserName(userId);
                currentRow.put("username", userName);
            }

            JSONObject module_obj = new JSONObject();
            if (module != null) {
                module_obj.put("entity_name", module);
                String I18NKeyModuleName = "-";
                if (moduleEntityProps.containsKey(module)) {
                    I18NKeyModuleName = moduleEntityProps.get(module).toString();
                }
                // Any module containing "cm_" gets its names from CustomModuleUtil. Asset entities
                // share the "common.asset" label. Other modules use their property-file key, or
                // the lowercased raw name when none exists.
                if (module.contains("cm_")) {
                    CustomModuleUtil.setModuleNamesInModuleObj(helpdeskID, module_obj);
                } else if(AssetModuleAPIUtil.getInstance().isAssetModuleEntity(module)){
                    module_obj.put("display_value",bnd.getString("common.asset"));
                }
                else {
                    module_obj.put("display_value", "-".equalsIgnoreCase(I18NKeyModuleName) ? module.toLowerCase() : bnd.getString(I18NKeyModuleName));
                }
                currentRow.put("module", module_obj);
            }

            JSONObject subModObj = new JSONObject();
            if (subModule != null) {
                subModObj.put("entity_name", subModule);
                String I18NKeySubModuleName = "-";
                if (subModuleEntityProps.containsKey(subModule)) {
                    I18NKeySubModuleName = subModuleEntityProps.get(subModule).toString();
                }
                if (subModule.contains("cm_")) {
                    CustomModuleUtil.setModuleNamesInModuleObj(helpdeskID, subModObj);
                } else {
                    subModObj.put("display_value", "-".equalsIgnoreCase(I18NKeySubModuleName) ? subModule.toLowerCase() : bnd.getString(I18NKeySubModuleName));
                }
                currentRow.put("sub_module", subModObj);
            }
            // helpdeskDetails is keyed by helpdesk id. An id it does not hold gives a null
            // display_value, and a null id omits the helpdesk object entirely.
            String portalName = (String) helpdeskDetails.get(helpdeskID);
            JSONObject helpdeskObj = new JSONObject();
            if (helpdeskID != null) {
                helpdeskObj.put("display_value", portalName);
                helpdeskObj.put("value", helpdeskID);
                currentRow.put("helpdesk", helpdeskObj);
            }
            JSONObject timeObj = new JSONObject();
            if (access_time != null) {
                timeObj.put("value", access_time);
                timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(techId, access_time, "N/A"));
                currentRow.put("time", timeObj);
            }
            Long userAuditUserID = row.getLong("USERID");
            if (userAuditUserID != null) {
                currentRow.put("user_id", userAuditUserID);
            }
            String IP_Address = row.getString("IP_ADDRESS");
            if (IP_Address != null) {
                currentRow.put("ip_address", IP_Address);
            }
            String clientType = row.getString("CLIENT_TYPE");
            if (clientType != null) {
                currentRow.put("client_type", clientType);
            }
            Long moduleId = row.getLong("MODULE_ID");
            if (moduleId != null) {
                currentRow.put("module_id", moduleId);
            }
            String action = row.getString("ACTION");
            if (action != null) {
                currentRow.put("action", action);
            }
            String name = row.getString("NAME");
            // Names are not returned when browsing from the ESM directory.
            if (name != null && !MDHThreadLocal.isESMDirectory()) {
                currentRow.put("name", name);
            }
            Long submoduleId = row.getLong("SUBMODULE_ID");
            if (submoduleId != null) {
                currentRow.put("submodule_id", submoduleId);
            }
            String userAgent = row.getString("USER_AGENT");
            if (userAgent != null) {
                currentRow.put("performed_from", getUserAgent(userAgent));
            }
            Long statusCode = row.getLong("STATUS_CODE");
            if (statusCode != null) {
                currentRow.put("status", statusCode);
            }
            String userType = row.getString("USER_TYPE");
            if (userType != null) {
                currentRow.put("user_type", userType);
            }

            // table_name carries the monthly table the row came from, which getuserAuditRow needs
            // along with the id.
            currentRow.put("table_name", row.getTableName());

        }
        return currentRow;

    }
    /**
     * Builds export SQL: one select per monthly table in the display_time range, joined by UNION
     * ALL and ordered by access time. It returns null when there is no input_data, no list_info or
     * no table in the range. The range must carry both bounds, because getAllTableNames takes
     * primitive longs. A range over MAX_AUDIT_DATE_RANGE_DAYS is refused, and errors are logged
     * and rethrown.
     */
    public String getUserAuditQuery(HttpServletRequest request) throws Exception {
        String str_input_data = request.getParameter("input_data");
        JSONObject list_info = null;

        // Parse the input data
        if (str_input_data != null && !str_input_data.isEmpty()) {
            try {
                JSONObject input_data = new JSONObject(str_input_data);
                list_info = input_data.optJSONObject("list_info");

                // If no list_info, nothing to fetch.
                if (list_info == null) {
                    return null;
                }

                Object search_fields = list_info.opt("search_criteria");
                Hashtable fromToTimes = determine_From_To_Times(search_fields);
                Long fromDate = (Long) fromToTimes.get("date1");
                Long toDate = (Long) fromToTimes.get("date2");

                long daysGap = getDaysGap(fromDate, toDate);
                if (daysGap > MAX_AUDIT_DATE_RANGE_DAYS) {
                    throw new SDPAPIException(4001, "display_time");
                }

                List<String> tableNames = getAllTableNames(fromDate, toDate);
                if (tableNames.isEmpty()) {
                    return null;
                }

                // Export defaults to descending, unlike getUserAuditLogData.
                String sort_order = list_info.optString("sort_order", "DESC");
                // Only a fixed direction keyword is put into the SQL text
                String sortDirection = "asc".equalsIgnoreCase(sort_order) ? "ASC" : "DESC";
                JSONArray fields_required = list_info.optJSONArray("fields_required");

                SelectQueryImpl baseQuery = buildQueryForTable(tableNames.get(0), fields_required, search_fields);

                StringBuilder queryString = new StringBuilder(RelationalAPI.getInstance().getSelectSQL(baseQuery));

                if (tableNames.size() > 1) {
                    for (int i = 1; i < tableNames.size(); i++) {
                        SelectQueryImpl unionQuery = buildQueryForTable(tableNames.get(i), fields_required, search_fields);
                        queryString.append(" UNION ALL ").append(RelationalAPI.getInstance().getSelectSQL(unionQuery));
                    }
                }

                StringBuilder finalQuery = new StringBuilder();
                finalQuery.append("SELECT * FROM (");
                finalQuery.append(queryString);
                finalQuery.append(") AS UnionResult ORDER BY ");
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                // Sorting uses the same localized label that buildQueryForTable gives ACCESS_TIME
                // as its alias, so the two bundle keys must stay the same. Double quotes make the
                // label one identifier.
                finalQuery.append(" \"" + bnd.getString("user.audit.date.logged") + "\" ");
                finalQuery.append(" " + sortDirection);
                return finalQuery.toString();
            } catch (Exception e) {
                USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Exception while parsing input data for user audit logs", e);
                throw e;
            }
        }
        return null;
    }

    /**
     * Builds one table's select for export, aliasing each column with a localized label so the
     * labels become export headers. ACCESS_TIME always comes first. Requested fields map the same
     * way as in getUserAuditRows, and unmapped columns are aliased by their own name. Search and
     * helpdesk criteria match the paged view.
     */
    private SelectQueryImpl buildQueryForTable(String tableName, JSONArray fields_required, Object search_fields) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        SDResourceBundle resourceBundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Map<String, String> columnAliasMap = new HashMap<>();
        columnAliasMap.put("USERID", resourceBundle.getString("sdp.admin.email.incoming.username"));
        columnAliasMap.put("MODULE", resourceBundle.getString("gdpr.field.module"));
        columnAliasMap.put("SUB_MODULE", resourceBundle.getString("sdp.support.errorlog.listview.submodule"));
        columnAliasMap.put("MODULE_ID", resourceBundle.getString("sdp.approval.moduleid"));
        columnAliasMap.put("SUBMODULE_ID", resourceBundle.getString("user.audit.sub.module.id"));
        columnAliasMap.put("CLIENT_TYPE", resourceBundle.getString("user.audit.client.type"));
        columnAliasMap.put("IP_ADDRESS", resourceBundle.getString("ae.cmdb.source.ipAddress"));
        columnAliasMap.put("ACTION", resourceBundle.getString("user.audit.action"));
        columnAliasMap.put("ACCESS_TIME", resourceBundle.getString("user.audit.date.logged"));
        columnAliasMap.put("HELPDESKID", resourceBundle.getString("sdp.admin.leftpanel.helpdesk"));
        columnAliasMap.put("NAME", resourceBundle.getString("common.info"));
        columnAliasMap.put("USER_AGENT", resourceBundle.getString("user.audit.performed.from"));
        columnAliasMap.put("STATUS_CODE", resourceBundle.getString("common.status"));
        columnAliasMap.put("USER_TYPE",resourceBundle.getString("mdm.user_type")  );

        // Add ACCESS_TIME first
        Column accessTimeColumn = new Column(tableName, "ACCESS_TIME");
        accessTimeColumn.setColumnAlias(columnAliasMap.getOrDefault("ACCESS_TIME", "ACCESS_TIME"));
        sq.addSelectColumn(accessTimeColumn);

        // Add other columns based on 'fields_required'
        if (fields_required != null) {
            int len = fields_required.length();
            for (int i = 0; i < len; i++) {
                String fieldName = fields_required.getString(i).toUpperCase();
                if ("performed_from".equalsIgnoreCase(fieldName)) {
                    fieldName = "USER_AGENT";
                } else if ("info".equalsIgnoreCase(fieldName)) {
                    fieldName = "NAME";
                } else if ("helpdesk".equalsIgnoreCase(fieldName)) {
                    fieldName = "HELPDESKID";
                } else if ("username".equalsIgnoreCase(fieldName)) {
                    fieldName = "USERID";
                } else if ("status".equalsIgnoreCase(fieldName)) {
                    fieldName = "STATUS_CODE";
                }
                if("time".equalsIgnoreCase(fieldName) || fieldName.isEmpty()) {
                    continue;
                }
                sq.addSelectColumn(new Column(tableName, fieldName, columnAliasMap.getOrDefault(fieldName, fieldName)));
            }
        }

        // Apply search criteria from the request
        Criteria crit = null;
        if (search_fields != null) {
            if (search_fields instanceof JSONObject) {
                crit = getCriteriaFromInput(tableName, (JSONObject) search_fields);
            } else {
                crit = getCriteriaFromInput(tableName, (JSONArray) search_fields);
            }
        }

        // Apply helpdesk filter if in MDH setup
        if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
            Criteria helpdeskCrit = new Criteria(new Column(tableName, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            crit = (crit != null) ? crit.and(helpdeskCrit) : helpdeskCrit;
        }

        if (crit != null) {
            sq.setCriteria(crit);
        }

        return sq;
    }

    /**
     * Returns the localized label for a module or sub-module, or the lowercased name when no key
     * exists. For modules it passes "modules", which getAuditCustomEntityProps treats like any
     * non-"sub_modules" action and reads entity.properties. It returns "" if anything throws.
     */
    public String getModuleName(String moduleName, boolean is_submodule) {
        try {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            String I18NKeyModuleName = "-";
            Map<String, Object> moduleEntityProps = is_submodule ? getAuditCustomEntityProps("sub_modules") : getAuditCustomEntityProps("modules");
            if (moduleEntityProps.containsKey(moduleName)) {
                I18NKeyModuleName = moduleEntityProps.get(moduleName).toString();
            }
            return "-".equalsIgnoreCase(I18NKeyModuleName) ? moduleName.toLowerCase() : bnd.getString(I18NKeyModuleName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sums per-table counts over the display_time range with the same criteria as the paged view.
     * Without both bounds, getAllTableNames cannot unbox them, and the catch returns the running
     * total, 0 at that point. Other errors are logged and give the total summed so far.
     */
    public Long getTotalCountForExport(HttpServletRequest request)
    {
        Long totalCount = 0L;
        try
        {
            String str_input_data = request.getParameter("input_data");
            JSONObject list_info = null;
            if (str_input_data!=null && !str_input_data.isEmpty())
            {
                JSONObject input_data = new JSONObject(str_input_data);
                list_info = input_data.optJSONObject("list_info");
                if (list_info != null)
                {
                    Object search_fields = list_info.opt("search_criteria");
                    Hashtable fromToTimes = determine_From_To_Times(search_fields);
                    Long fromDate = (Long) fromToTimes.get("date1");
                    Long toDate = (Long) fromToTimes.get("date2");
                    List<String> tableNames = getAllTableNames(fromDate, toDate);
                    if (!tableNames.isEmpty())
                    {
                        for (String tableName : tableNames)
                        {
                            totalCount += getRowCount(tableName, search_fields);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE,"Exception while calculating total count for user audit export",e);
        }

        return totalCount;
    }
    /**
     * Replaces each $name token that has a non-null value: $user_name, $export_link, $expiry_date
     * and $org_name. StringUtils.replace substitutes every occurrence. For example, "Hi
     * $user_name, see $foo" gets the user name while $foo stays as written.
     */
    public String replaceWithDollarVars(String sub, Long userId, String exportLink, String expiryTime) throws Exception {
        Pattern pattern = Pattern.compile("\\$[a-zA-Z_]+");
        Matcher matcher = pattern.matcher(sub);
        HashMap<String, String> dollarVars = new HashMap<>();
        String replacedsub = sub;
        dollarVars.put("$user_name", String.valueOf(ServiceDeskUtil.getInstance().getUserName(userId)));
        dollarVars.put("$export_link", exportLink);
        dollarVars.put("$expiry_date", expiryTime );
        dollarVars.put("$org_name", ServiceDeskUtil.getInstance().getOrganizationAddress());

        while (matcher.find()) {
            if (dollarVars.containsKey(matcher.group(0)) &&
                    (dollarVars.get(matcher.group(0)) != null && !"${transcript}".equals(matcher.group(0)))) {
                replacedsub = StringUtils.replace(replacedsub, matcher.group(0), dollarVars.get(matcher.group(0)));
            }
        }
        return replacedsub;
    }
/**
 * Returns the expiry time of the export whose FILEID matches, formatted for the current user. It
 * returns "" when no row exists or the query fails.
 */
public String getAuditExportExpiryTime(Long exportFileId)
{
    String expiryTime="";
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("AuditLogExport"));
            sq.addSelectColumn(Column.getColumn("AuditLogExport", "EXPIRYTIME"));
            sq.addSelectColumn(Column.getColumn("AuditLogExport", "ID"));
            sq.setCriteria(new Criteria(new Column("AuditLogExport", "FILEID"), exportFileId, 0));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            if (!dataObject.isEmpty()) 
            {
                Row row = dataObject.getFirstRow("AuditLogExport");
                Long expiryTimeLong = (Long ) row.get("EXPIRYTIME");
                expiryTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),expiryTimeLong,"N/A");
            }
        }catch (Exception e) {
            USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE,"Exception while fetching audit export file expiry time",e);
        }
        return expiryTime;
    }
    /**
     * Reads a PARAM_VALUE by PARAM_NAME from the whole AuditLogConfig table. The table is cached
     * under AUDITLOGCONFIG on first use and filtered in memory afterwards. An unknown key or an
     * error gives null.
     */
    public Object getAuditLogConfigValue(String key)
    {
        Object value=null;

            try {
                DataObject dataObject=(DataObject) CacheUtil.getFromCache("AUDITLOGCONFIG");
                if(dataObject==null) {
                    SelectQueryImpl sq = new SelectQueryImpl(new Table("AuditLogConfig"));
                    sq.addSelectColumn(Column.getColumn("AuditLogConfig", "ID"));
                    sq.addSelectColumn(Column.getColumn("AuditLogConfig", "PARAM_NAME"));
                    sq.addSelectColumn(Column.getColumn("AuditLogConfig", "PARAM_VALUE"));
                    dataObject = DataAccessUtil.getInstance().get(sq);
                    ArrayList<String> list = new ArrayList<String>();
                    list.add("AuditLogConfig");
                    CacheUtil.addToCache("AUDITLOGCONFIG", dataObject, list);
                }
                if(!dataObject.isEmpty()) {

                    Criteria crit = new Criteria(new Column("AuditLogConfig", "PARAM_NAME"), key, 0);
                    Row row = dataObject.getRow("AuditLogConfig", crit);
                    if(row != null){
                        value = row.get("PARAM_VALUE");
                    }
                }
            }catch (Exception e) {
                USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE,"Exception while fetching audit log config value for key: "+key,e);
            }

        return value;
    }



}
