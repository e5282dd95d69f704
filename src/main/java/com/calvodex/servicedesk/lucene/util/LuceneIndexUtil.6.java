package com.calvodex.servicedesk.lucene.util;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LuceneIndexUtil {

    private final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    public static final Long OPERATION_UPDATE = 2L;
    /**
     * Keyed by module id. Insertion order is kept.
     */
    private static final HashMap<Long, HashMap<String, String>> ALL_SEARCH_FIELDS = new LinkedHashMap<>();
    /**
     * Module id to its sub-modules. Only the sub-module ids (keys) are read, to merge their search
     * fields.
     */
    private static final HashMap<Long, HashMap<Long, String>> ALL_SUBMODULE_MAP = new LinkedHashMap<>();
    private static final ArrayList<String> INVALID_TABLES = new ArrayList<>();

    private void invalidTableMap()
    {
        INVALID_TABLES.add("Task_Input");
        INVALID_TABLES.add("PendingIndexRecords");
        INVALID_TABLES.add("ACTableColumns");
        INVALID_TABLES.add("DynamicTables");
    }

    /**
     * Builds one JSON document per result row. "id" comes from the first primary key column of
     * baseTable. Empty and null column values are left out. Any exception is logged and ends the
     * loop, so the caller receives the documents built up to that point.
     */
    private JSONArray getJSONDataToIndex(SelectQuery sql, final String baseTable, final Long moduleId) throws Exception {

        final JSONArray jsonArr = new JSONArray();

        SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Long>() {
            @Override
            public Long transform(DataSet ds) {
                try {
                    TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                    String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
                    logger.log(Level.FINE, "Indexing for table {0}", baseTable);
                    boolean isAdminEntity = isAdminEntity(moduleId);
                    String module = isAdminEntity ? getModuleName(moduleId) : null;
                    ArrayList<String> searchFields = null;
                    if (isAdminEntity) {
                        HashMap<String, ArrayList<String>> indexFields = getFieldsForAdminEntity(moduleId);
                        searchFields = indexFields.get("searchFields");
                    }

                    int colCnt = ds.getColumnCount();
                    boolean isPickListTable = "UDF_PickListValues".equals(baseTable);
                    boolean isUserModule = isAdminEntity && "User".equals(module);
                    while (ds.next()) {
                        JSONObject json = new JSONObject();
                        Object pkValue = ds.getValue(pkColumnName);
                        String idValue = pkValue.toString();

                        json.put("id", idValue);
                        if (isAdminEntity) {
                            json.put("module", module);
                        }

                        StringBuilder searchBuilder = isAdminEntity ? new StringBuilder() : null;
                        for (int j = 1; j <= colCnt; j++) {

                            String colName = ds.getColumnName(j);
                            String colVal = ds.getAsString(j);

                            if (colVal != null && !colVal.isEmpty()) {
                                String lowerCol = colName.toLowerCase();

                                // For admin entities, search-field values are joined into the
                                // single "value" text and are not stored as separate keys. The
                                // exception is the User module, which keeps them as separate keys
                                // too.
                                if (isAdminEntity) {
                                    if (searchFields.contains(colName)) {
                                        searchBuilder.append(colVal).append(" ");
                                        if (isUserModule) {
                                            json.put(lowerCol, colVal);
                                        }
                                        continue;
                                    } else if (isPickListTable && "field_id".equals(colName)) {
                                        json.put("field_id", colVal);
                                    }
                                }
                                json.put(lowerCol, colVal);
                            }
                        }

                        if (isAdminEntity) {
                            json.put("value", searchBuilder.toString().trim());
                        }
                        jsonArr.put(json);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting data set {0}", e);
                }
                return null;
            }
        });
        return jsonArr;
    }

    /**
     * Requesters on the Request module get only id, subject and description. Technicians get the
     * configured fields plus "udf_fields". Fields of every registered sub-module are then merged
     * in, and on duplicate names the sub-module entry wins.
     */
    private HashMap<String, String> getFieldsSearch(Long moduleId) throws Exception {

        try {

            boolean isRequestModule = moduleId.equals(getSearchModuleID("Request"));
            boolean isRequester = !ServiceDeskUtil.getInstance().isTechnician();
            HashMap<String, String> allFields = getZSearchFields(moduleId);
            if (allFields != null && isRequestModule) {
                if (isRequester) {
                    allFields = new HashMap<>();
                    allFields.put("workorderid", "workorderid");
                    allFields.put("subject", "subject");
                    allFields.put("description", "description");
                } else {
                    allFields.put("udf_fields", "udf_fields");
                }
            }

            HashMap<Long, String> subModuleFields = ALL_SUBMODULE_MAP.get(moduleId);
            if (subModuleFields != null) {
                Set<Long> subModuleIds = subModuleFields.keySet();
                for (Long subModuleId : subModuleIds) {
                    HashMap<String, String> subFields = ALL_SEARCH_FIELDS.get(subModuleId);
                    if (subFields != null) {
                        allFields.putAll(subFields);
                    }
                }
            }
            return allFields;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while finding the search fields", e);
            throw e;
        }
    }

    private ArrayList<String> getValidSearchFields(String searchData, HashMap<String, String> allFields , Long moduleId) throws Exception {

        try {
            ArrayList<String> validSearchFields = new ArrayList<>();

            // Field names are the text before each colon, split at every colon. For
            // "subject:printer status:open" the candidates are "subject" and "printer status".
            // Only names found in allFields are kept. A colon at index 0 does not count, so such a
            // query searches all fields.
            if (searchData.indexOf(':') > 0) {
                int fromIndex = 0;
                int endIndex = searchData.indexOf(':');
                while (endIndex != -1) {
                    String fieldname = searchData.substring(fromIndex, endIndex).trim();
                    fieldname = fieldname.toLowerCase();
                    if (allFields.containsKey(fieldname)) {
                        validSearchFields.add(allFields.get(fieldname));
                    }
                    // A field may also be registered per portal under "name$helpdeskId". Both the
                    // plain key and the current portal's key are added when present.
                    if (allFields.containsKey(fieldname + "$" + MDHThreadLocal.getHelpdesk())) {
                        validSearchFields.add(allFields.get(fieldname + "$" + MDHThreadLocal.getHelpdesk()));
                    }
                    fromIndex = endIndex + 1;
                    endIndex = searchData.indexOf(':', fromIndex);
                }
            } else {
                validSearchFields = getAllFields(moduleId);
            }
            // If no listed name matched, the search falls back to the same default set as a query
            // without any field prefix.
            if (validSearchFields.isEmpty()) {
                validSearchFields = getAllFields(moduleId);
            }
            logger.log(Level.FINE, "Parsing : {0}", validSearchFields);
            return validSearchFields;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while finding the search fields for solutions : {0}", e);
            throw e;
        }
    }

    /**
     * The Request module limits requesters to three fields. Everyone else searches the combined
     * "all_fields".
     */
    private ArrayList<String> getAllFields(Long moduleId) throws Exception {
        ArrayList<String> validSearchFields;
        boolean isRequestModule = moduleId.equals(getSearchModuleID("Request"));
        boolean isRequester = !ServiceDeskUtil.getInstance().isTechnician();
        if (isRequestModule) {
            if (isRequester) {
                validSearchFields = new ArrayList<>(Arrays.asList("workorderid", "subject", "description"));
            } else {
                validSearchFields = new ArrayList<>(List.of("all_fields"));
            }
        } else {
            validSearchFields = new ArrayList<>(List.of("all_fields"));
        }
        return validSearchFields;
    }

    public Long getModuleId(String module) throws Exception {
        DataObject dobj = getSearchModules();
        Criteria crit = new Criteria(Column.getColumn("SearchModule", "NAME"), module, 0, false);
        Long id = (Long) dobj.getValue("SearchModule", "MODULEID", crit);
        return id;
    }

    public String getModuleName(Long moduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row row = getSearchModules().getRow("SearchModule", criteria);
        return row.getString("NAME");
    }

    /**
     * Returns null when no module matches both the name and the base table.
     */
    public Long getModuleId(String moduleName, String baseTable) throws Exception {
        DataObject dObj = getSearchModules();
        Long moduleId = null;
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false);
        cri = cri.and(new Criteria(Column.getColumn("SearchModule", "BASETABLE"), baseTable, 0, false));
        Row row = dObj.getRow("SearchModule", cri);
        if (row != null) {
            moduleId = (Long) row.get("MODULEID");
        }
        return moduleId;
    }

    /**
     * Builds the field lists for every admin search module in one pass and caches them against the
     * AdminModule table. A module with no "id" field or no other fields gets an empty map with no
     * "searchFields" entry. Returns null for a module that is not an admin module. If building
     * fails, the partial map is returned but not cached.
     */
    public HashMap<String, ArrayList<String>> getFieldsForAdminEntity(Long moduleId) throws Exception {

        HashMap<Long, HashMap<String, ArrayList<String>>> moduleFields = new HashMap<>();
        DataObject adminModules = null;
        try {
            moduleFields = (HashMap<Long, HashMap<String, ArrayList<String>>>) CacheUtil.getFromCache("ADMIN_MODULES");
            if (moduleFields == null) {
                moduleFields = new HashMap<>();
                DataObject searchModules = getSearchModules();
                Iterator<Row> searchModuleIter = searchModules.getRows("SearchModule", new Criteria(Column.getColumn("SearchModule", "ISADMIN"), true, 0));
                while (searchModuleIter.hasNext()) {
                    Row searchModuleRow = searchModuleIter.next();
                    Long adminModuleId = searchModuleRow.getLong("MODULEID");
                    Criteria criteria = new Criteria(Column.getColumn("AdminModule", "MODULEID"), adminModuleId, 0);
                    adminModules = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("AdminModule", criteria);

                    if (adminModules != null && !adminModules.isEmpty()) {
                        HashMap<String, ArrayList<String>> json = new HashMap<>();
                        Iterator<Row> iter = adminModules.getRows("AdminModule");
                        ArrayList<String> searchFields = new ArrayList<>();
                        String idFieldName = "";
                        while (iter.hasNext()) {
                            Row row = iter.next();
                            String fieldType = (String) row.getString("FIELDTYPE");
                            String fieldName = (String) row.getString("FIELDNAME");
                            if ("id".equals(fieldType)) {
                                idFieldName = fieldName;
                            } else {
                                searchFields.add(fieldName);
                            }
                        }
                        if (!idFieldName.isEmpty() && !searchFields.isEmpty()) {
                            json.put("searchFields", searchFields);
                        }
                        moduleFields.put(adminModuleId, json);
                    }
                }
                List tableList = new ArrayList();
                tableList.add("AdminModule");
                CacheUtil.addToCache("ADMIN_MODULES", moduleFields, tableList);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting admin module fields ", ex);
        }
        return moduleFields.get(moduleId);
    }

    /**
     * Maps lowercased AuditOperation names to their ids. The map is cached against the
     * AuditOperation table. The lookup is exact and case sensitive, and an unknown name throws
     * from getLong.
     */
    public Long getOperationId(String operation) throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("AuditOperation");
        JSONObject json = (JSONObject) CacheUtil.getFromCache("AUDIT_OPERATION");
        if (json == null) {
            json = new JSONObject();
            DataObject dobj = DataAccessUtil.getInstance().get("AuditOperation", (Criteria) null);
            Iterator itr = dobj.getRows("AuditOperation");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long operationId = (Long) row.get("OPERATION");
                String operationName = (String) row.get("OPERATIONSTRING");
                json.put(operationName.toLowerCase(), operationId);
            }
            CacheUtil.addToCache("AUDIT_OPERATION", json, tableName);
        }
        Long id = json.getLong(operation);
        return id;
    }

    /**
     * Queues a record in PendingIndexRecords. Nothing is queued unless the helpdesk id, taken from
     * the JSON or else the current thread, is positive. A row is added only when none exists yet
     * for this module and primary key.
     */
    public void addRecordForIndexing(JSONObject json) throws Exception {

        String module = json.getString("module");
        String operation = json.getString("operation");
        Long primaryKeyId = json.getLong("primary_key_id");
        Long helpDeskId;
        if (json.has("helpdesk_id")) {
            helpDeskId = json.getLong("helpdesk_id");
        } else {
            helpDeskId = MDHThreadLocal.getHelpdesk();
        }
        // Operation names are cached in lowercase ("insert", "update", "delete"), so "Add" is
        // mapped to the stored name before the lookup.
        if ("Add".equals(operation)) {
            operation = "insert";
        }

        if (helpDeskId != null && helpDeskId > 0) {//No I18N

            Long moduleId = getModuleId(module);
            Long operationId = getOperationId(operation);
            Criteria crit = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
            crit = crit.and(new Criteria(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), primaryKeyId, 0));
            DataObject dobj = DataAccessUtil.getInstance().get("PendingIndexRecords", crit);//No I18N
            if (!dobj.containsTable("PendingIndexRecords")) {//No I18N
                Long addOperationId = getOperationId("insert");
                Long updateOperationId = getOperationId("update");
                Long delOperationId = getOperationId("delete");
                if ("update".equals(operation)) {
                    crit = new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), addOperationId, 0);
                    crit = crit.or(new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), delOperationId, 0));
                    dobj.deleteRows("PendingIndexRecords", crit);//No I18N
                } else if ("delete".equals(operation)) {
                    crit = new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), addOperationId, 0);
                    crit = crit.or(new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), updateOperationId, 0));
                    dobj.deleteRows("PendingIndexRecords", crit);//No I18N
                }
                Row row = new Row("PendingIndexRecords");//No I18N
                row.set("MODULEID", moduleId);//No I18N
                row.set("PKCOLUMNVALUE", primaryKeyId);//No I18N
                row.set("OPERATIONID", operationId);//No I18N
                row.set("HELPDESKID", helpDeskId);//No I18N
                dobj.addRow(row);
                DataAccessUtil.getInstance().add(dobj);
            }
        }
    }

    /**
     * Collects IndexColumn names from every IndexTable of the module, in table order.
     */
    public ArrayList<String> getModuleColumns(String moduleName) throws Exception {
        Long moduleId = getSearchModuleID(moduleName);
        DataObject dObj = getAllTables(moduleId);
        DataObject columnDObj = getAllIndexConfColumns();
        ArrayList list = new ArrayList();
        Iterator itr = dObj.getRows("IndexTable");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long indextableId = (Long) row.get("INDEXTABLEID");
            Criteria crit = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indextableId, 0);
            Iterator<Row> it = columnDObj.getRows("IndexColumn", crit);
            while (it.hasNext()) {
                Row colRow = it.next();
                String name = colRow.getString("NAME");
                list.add(name);
            }
        }
        return list;
    }

    /**
     * Reindex runs first, for modules whose state is "reindex_triggered". Pending changes are then
     * indexed for every module. The pass also runs while lucene search is disabled, as long as
     * migration is not yet marked complete.
     */
    public void executeIndexing() throws Exception {
        boolean isLuceneEnabled = getInstance().isLuceneSearchEnabled(true);
        String isMigrationComplated = getLuceneSettingValue("Ismigrationcompleted");
        boolean isReindex = "false".equals(isMigrationComplated);
        String isConvIndexingAllowed = getLuceneSettingValue("IsConversationIndex");
        String isArcConvIndexingAllowed = getLuceneSettingValue("IsArcConversationIndex");
        
        if(isLuceneEnabled || isReindex) {//No I18N
            Set<Long> zsModules = getZiaSearchModules().keySet();
            reindexDocuments(zsModules);
            
            for(Long zsModuleId : zsModules) {
                Criteria criteria = new Criteria(Column.getColumn("SearchModule", "ZSMODULEID"), zsModuleId, 0);
                DataObject dObj = getSearchModules().getDataObject("SearchModule", criteria);//No I18N
                if(dObj != null && dObj.containsTable("SearchModule")) {//No I18N
                    
                    Iterator<Row> it = dObj.getRows("SearchModule");//No I18N
                    while (it.hasNext()) {
                        Row row = it.next();
                        String baseTable = (String) row.get("BASETABLE");//No I18N
                        Long moduleId = (Long) row.get("MODULEID");//No I18N
                        
                        // Matches only base tables that contain "Notification" after their first
                        // character. RequestNotification is indexed when IsConversationIndex is
                        // "true", and any other notification table when IsArcConversationIndex is
                        // "true".
                        if(baseTable.indexOf("Notification") > 0) {//No I18N
                            if("RequestNotification".equals(baseTable)) { //No I18N
                                if("true".equals(isConvIndexingAllowed)) { //No I18N
                                    indexDocuments(moduleId, baseTable, false);
                                }
                            }
                            else {
                                if("true".equals(isArcConvIndexingAllowed)) { //No I18N
                                    indexDocuments(moduleId, baseTable, false);
                                }
                            }
                        }
                        else {
                            indexDocuments(moduleId, baseTable, false);
                        }
                        
                    }
                }
            }
            
            if(isReindex) {
                // The setting is read again so it is written only if it is still "false" after the
                // indexing pass.
                if(getLuceneSettingValue("Ismigrationcompleted").equalsIgnoreCase("false")) { //No I18N
                    updateLuceneSettings("Ismigrationcompleted", "true");//No I18N
                }
            }
        }
    }
    
    /**
     * Each module is handled on its own, so a failure is logged and the next module still runs.
     * endReindex sits in finally so a started reindex is always closed. It gets the count of
     * documents indexed before any failure.
     */
    private void reindexDocuments(Set<Long> zsModule) throws Exception {
        for(Long zsModuleId : zsModule) {
            boolean needReindex = "reindex_triggered".equals(getReIndexState(zsModuleId)); //No I18N
            Long reIndexCount = 0L;
            try {
                if(needReindex) {
                    startReindex("1", zsModuleId);//No I18N
                }
                Criteria criteria = new Criteria(Column.getColumn("SearchModule", "ZSMODULEID"), zsModuleId, 0);
                DataObject dObj = getSearchModules().getDataObject("SearchModule", criteria);//No I18N
                if(dObj != null && dObj.containsTable("SearchModule")) {//No I18N
                    
                    Iterator<Row> it = dObj.getRows("SearchModule");//No I18N
                    while (it.hasNext()) {
                        Row row = it.next();
                        String baseTable = (String) row.get("BASETABLE");//No I18N
                        Long moduleId = (Long) row.get("MODULEID");//No I18N
                        reIndexCount = reIndexCount + indexDocuments(moduleId, baseTable, true);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while indexing documents for module id : "+ zsModuleId.toString(), e);//No I18N
            } finally {
                if(needReindex) {
                    endReindex("1", zsModuleId, reIndexCount);//No I18N
                }
            }
        }
    }

    /**
     * Queues Request records as updates in a single batch add. These rows carry no helpdesk id. A
     * failure in the batch add is printed, not rethrown.
     */
    public void updateTagIndexRecords(ArrayList<Long> pkColumnValueList) {
        try {
            Long moduleId = getSearchModuleID("Request");
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            for (Long pkColumnValue : pkColumnValueList) {
                try {
                    Row prow = new Row("PendingIndexRecords");
                    prow.set("MODULEID", moduleId);
                    prow.set("PKCOLUMNVALUE", pkColumnValue);
                    prow.set("OPERATIONID", OPERATION_UPDATE);
                    dObj.addRow(prow);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Unable to insert due to duplicate key in index records", e);
                }
            }
            DataAccessUtil.getInstance().add(dObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads each accessible portal into the thread before checking the user's rights there.
     * Afterwards the thread keeps the last portal loaded, except for Announcement across all
     * portals, where the helpdesk id is cleared. An empty result becomes [0], so callers always
     * get at least one id.
     */
    private ArrayList getPortalIdsForLuceneSearch(Long moduleId) throws Exception {

        ArrayList<Long> searchEnabledPortalIds = new ArrayList<Long>();
        List<Long> accessiblePortalIds = new ArrayList();
        // Search stays within the current portal only when luceneSearchInAllPortal is "false";
        // otherwise all accessible portals are checked.
        if ("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal"))) {
            accessiblePortalIds.add(MDHThreadLocal.getHelpdesk());
        } else {
            accessiblePortalIds.addAll(MDHSettings.getInstance().getAccessiblePortals().keySet());
        }
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        for (Long portalId : accessiblePortalIds) {
            MDHThreadLocal.loadHelpdeskDetails(portalId);
            if (moduleId.equals(getSearchModuleID("Project"))) {
                if (sdpBridge.isUserAllowedToViewProjectsTab()) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Request")) || moduleId.equals(getSearchModuleID("ArcRequest"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("User"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("asset_asset"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Solution"))) {
                String userType = ServiceDeskUtil.getInstance().getUserType();
                // Solutions need the ViewSolutions role for technicians. For requesters, the
                // bridge decides whether they may access solutions.
                if (("Technician".equals(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")) || ("Requester".equals(userType) && sdpBridge.canRequesterAccessSolution())) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Announcement")) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements")) {
                searchEnabledPortalIds.add(portalId);
            }
        }
        if (moduleId.equals(getSearchModuleID("Announcement")) && !("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal")))) {
            MDHThreadLocal.setHelpdeskId(null);
        }
        if (searchEnabledPortalIds.isEmpty()) {
            searchEnabledPortalIds.add(0L);
        }
        return searchEnabledPortalIds;
    }
}
