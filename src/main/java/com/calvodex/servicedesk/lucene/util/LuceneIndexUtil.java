package com.calvodex.servicedesk.lucene.util;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.agent.OPAgentUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.lucene.impl.FailedRowsProcessorImpl;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LuceneIndexUtil {

    private final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    private static LuceneIndexUtil luceneIndex = null;

    private static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;
    private static final Long OPERATION_REINDEX = 4L;
    private static final int PENDING_INDEX_BATCH_SIZE = 2000;
    private static final String IDFIELD = "id";
    private static final String DATAFIELD = "data";
    private static final String LAST_MODIFIED = "modified";
    private static final String HELPDESKID = "helpdeskid";
    public static final String KEYSEPARATOR = "_";
    public static final String FIELDSEPARATOR = "$";
    private static final String EMPTYSPACE = " ";
    public static final String JOIN_WITH = "joinwith";
    public static final String PARENT_TABLE_ALIAS = "parenttablealias";
    public static final String NAME = "name";
    public static final String ALIAS = "alias";
    public static final String VALID_COLUMN = "validcolumn";
    public static final String DISPLAY_NAME = "displayname";
    public static final String COLUMN_NAME = "columnname";
    public static final String TABLE_NAME = "tablename";
    public static final String TABLE_ALIAS = "tablealias";
    private static final String REINDEX_TRIGGERED = "reindex_triggered";
    private static final String REINDEX_IN_PROGRESS = "reindex_in_progress";
    private static final String REINDEX_COMPLETED = "reindex_completed";

    private static final String ZSOID = "1";

    private static final HashMap<Long, HashMap<String, String>> ALL_SEARCH_FIELDS = new LinkedHashMap<>();
    private static final HashMap<Long, HashMap<Long, List<String>>> ALL_REFER_FIELDS = new LinkedHashMap<>();
    private static final HashMap<Long, List<String>> ALL_SUBMODULE_TABLES = new LinkedHashMap<>();

    private static final HashMap<Long, HashMap<Long, String>> ALL_SUBMODULE_MAP = new LinkedHashMap<>();

    private static final HashMap<Long, Set<Long>> UPDATE_LUCENE_INDEX = new LinkedHashMap<>();

    private String textDataType = "CHAR";

    private Boolean isAddingRecords = Boolean.FALSE;

    private static final ArrayList<String> INVALID_TABLES = new ArrayList<>();

    private static final HashMap<String, HashMap<String, ArrayList<String>>> VALID_COLUMN_MAP = new LinkedHashMap<>();

    private static final String AESDPBRIDGE = "com.adventnet.servicedesk.utils.AeSdpBridgeImpl";


    /**
     * Built once; later calls return the same instance. The search service API is set up before
     * any index maps are loaded, and the loaders run in this order, each filling one of the static
     * maps.
     */
    public static LuceneIndexUtil getInstance() throws Exception {
        if (luceneIndex == null) {
            OPAgentUtil.initSearchServiceAPI(Class.forName(FailedRowsProcessorImpl.class.getName()));
            luceneIndex = new LuceneIndexUtil();
            luceneIndex.isValidColumnMap();
            luceneIndex.invalidTableMap();
            luceneIndex.addSearchFields();
            luceneIndex.addSubModuleTableName();
            luceneIndex.addSubModuleTableMap();
        }
        return luceneIndex;
    }

    /**
     * Groups SubModuleMapping rows by SEARCHMODULEID, mapping SUBMODULEID to PARENTIDFIELD. A
     * repeated pair keeps the last row read. On an exception the rows read so far stay in the map.
     */
    private void addSubModuleTableMap() {
        try {
            DataObject subModuleDO = DataAccessUtil.getInstance().get("SubModuleMapping", (Criteria) null);
            if (subModuleDO != null && subModuleDO.containsTable("SubModuleMapping")) {
                Iterator<Row> iter = subModuleDO.getRows("SubModuleMapping");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Long moduleId = row.getLong("SEARCHMODULEID");
                    Long subModuleId = row.getLong("SUBMODULEID");
                    String subModuleName = row.getString("PARENTIDFIELD");
                    if (!ALL_SUBMODULE_MAP.containsKey(moduleId)) {
                        ALL_SUBMODULE_MAP.put(moduleId, new HashMap<>());
                    }
                    ALL_SUBMODULE_MAP.get(moduleId).put(subModuleId, subModuleName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding sub module map", e);
        }
    }

    /**
     * Reads SearchModule through the cache under the key "SEARCH_MODULES", tied to the
     * SearchModule table. If the cache fails, it reads from the database directly and does not
     * cache the result.
     */
    public DataObject getSearchModules() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("SearchModule");
        DataObject searchModules = null;
        try {
            searchModules = (DataObject) CacheUtil.getFromCache("SEARCH_MODULES");
            if (searchModules == null) {
                searchModules = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule", (Criteria) null);
                CacheUtil.addToCache("SEARCH_MODULES", searchModules, tableName);
            }
        }catch(Exception ex){
            searchModules = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule", (Criteria) null);
        }
        return searchModules;
    }

    /**
     * Returns null when no module name matches, when an error occurs, or for a custom module
     * without the "lucene" feature. A custom module is matched by the lowercased table of its
     * identifier field rather than by its entity name.
     */
    public Long getSearchEnabledModuleID(Entity entity) {
        try {
            DataObject searchModules = getSearchModules();
            String entityName = entity.getName();
            if (entity instanceof SDModule) {
                if (((SDModule) entity).isCustomModule()) {
                    if (!((SDModule) entity).isFeatureEnabled("lucene")) {
                        return null;
                    }
                    Field idField = entity.getIdentifierField();
                    if (idField != null) {
                        entityName = idField.getTableName().toLowerCase();
                    }
                }
            }
            Iterator<Row> itr = searchModules.getRows("SearchModule");
            while (itr.hasNext()) {
                Row searchModuleRow = itr.next();
                String searchModuleName = (String) searchModuleRow.get("NAME");
                // Names are compared ignoring case, and the first matching row wins.
                if (searchModuleName.equalsIgnoreCase(entityName)) {
                    return (Long) searchModuleRow.get("MODULEID");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking if search is enabled", e);
        }

        return null;
    }

    public boolean isAdminEntity(Long moduleId) throws Exception {
        DataObject searchModules = getSearchModules();
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        return (Boolean) searchModules.getValue("SearchModule", "ISADMIN", criteria);
    }

    /**
     * Any table from INVALID_TABLES rejects the whole list. Otherwise the list is valid if at
     * least one search module indexes at least one of its tables.
     */
    private boolean isValidTableList(List tableList) throws Exception{
        for (Object invalidTable : INVALID_TABLES) {
            if (tableList.contains(invalidTable)) {
                return false;
            }
        }
        Iterator it = getSearchModules().getRows("SearchModule");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            DataObject dObj = getAllTables((Long) row.get("MODULEID"));
            Criteria cri = new Criteria(Column.getColumn("IndexTable", "NAME"), getStringArray(tableList.toArray()), 8);
            if (dObj.getRow("IndexTable", cri) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects pending index entries for every search module touched by the added or changed rows,
     * then writes them in one batch. The thread's helpdesk is switched only for this call and is
     * restored in the finally block, even when it was null.
     */
    public void addToIndexRecord(DataObject addedObj) throws Exception {
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
        if (currentHelpdeskID == null || !helpdeskIDs.contains(currentHelpdeskID)) {
            // fall back to the default helpdesk when the current one is unset or unknown
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        }
        try {
            Row row = null;
            List<String> tableList = addedObj.getTableNames();
            if(!isValidTableList(tableList)){
                return;
            }
            // Keyed by module id and base-table primary key, so a record reached through several
            // tables is queued once. The last operation put for a key wins.
            HashMap<String, Long> pendingIndexMap = new HashMap<>();
            ArrayList<Long> matchedModules = new ArrayList<>();
            DataObject dObj = getSearchModules();
            Iterator<Row> it = dObj.getRows("SearchModule");
            // First pass: rows of a module's own base table map straight to entries without any
            // join query.
            while (it.hasNext()) {//to update the base table record in pending index record.
                row = it.next();
                String baseTable = (String) row.get("BASETABLE");
                if(tableList.contains(baseTable)){
                    updatePendingIndexRecord((Long) row.get("MODULEID"), baseTable, addedObj, pendingIndexMap);
                }
            }

            Iterator<Row> it1 = getSearchModules().getRows("SearchModule");
            while (it1.hasNext()) {
                row = it1.next();
                Long moduleId = (Long) row.get("MODULEID");
                DataObject allTables = getAllTables(moduleId);
                Criteria indexTableNameCrit = new Criteria(Column.getColumn("IndexTable", "NAME"), getStringArray(tableList.toArray()), 8);
                if (allTables.getRow("IndexTable", indexTableNameCrit) != null) { //Possible modules contains added Tables which is need to update in index record
                    matchedModules.add(moduleId);
                }
            }

            if(!matchedModules.isEmpty()){
                SelectQuery sql = null;
                Criteria searchModuleCrit = new Criteria(Column.getColumn("SearchModule", "MODULEID"), getLongArray(matchedModules.toArray()), 8);
                Iterator<Row> it2 = getSearchModules().getRows("SearchModule", searchModuleCrit);

                while (it2.hasNext()) {
                    row = it2.next();
                    String moduleName = (String) row.get("NAME");
                    String baseTable = (String) row.get("BASETABLE");
                    Long moduleId = (Long) row.get("MODULEID");
                    try {
                        DataObject joinedTables = getAllTables(moduleId);
                        Criteria tmpCriteria = null;
                        // Tables that are not the base table are joined back to the base table
                        // through each parent table. The changed row's first primary key column is
                        // the filter, so only base records linked to that row are queued.
                        for (String joinTable : tableList) {
                            Criteria indexTableNameCrit = new Criteria(Column.getColumn("IndexTable", "NAME"), joinTable, 0);
                            Criteria indexTableModuleCrit = new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, 0);
                            Row row1 = joinedTables.getRow("IndexTable", indexTableNameCrit);
                            Row row2 = joinedTables.getRow("IndexTable", indexTableModuleCrit);
                            boolean isValid = isValidColumn(moduleName, joinTable, addedObj);
                            if (row1 != null && row2 != null && isValid) {
                                // The base table can also appear here; it goes to the same map key
                                // as in the first pass.
                                if (joinTable.equalsIgnoreCase(baseTable)) {
                                    updatePendingIndexRecord(moduleId, baseTable, addedObj, pendingIndexMap);
                                    continue;
                                }

                                Row tmpRow = addedObj.getRow(joinTable);
                                if(tmpRow != null){
                                    String tmpPKColumnName = (String) tmpRow.getPKColumns().get(0);
                                    tmpCriteria = new Criteria(Column.getColumn(joinTable, tmpPKColumnName), tmpRow.get(tmpPKColumnName), 0);
                                    Set<Long> parentTableIDSet = getParentTableIdList(joinTable, moduleId);
                                    for(Long parentTableID : parentTableIDSet){
                                        sql = getUpdateQuery(moduleId, baseTable, joinTable, parentTableID);
                                        sql.setCriteria(tmpCriteria);
                                        DataObject tmpDObj = DataAccessUtil.getInstance().get(sql);
                                        if(tmpDObj != null){
                                            updatePendingIndexRecord(moduleId, baseTable, tmpDObj, pendingIndexMap);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while processing module {0} for indexing {1}", new Object[]{moduleName, e});
                    }
                }
            }
            populatePendingIndexRecord(pendingIndexMap);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while adding to index record {0}", exp);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
    }

    /**
     * The key "12_3456" becomes module 12, primary key 3456. All entries go in with a single add,
     * so one failure drops the whole batch, logged only at FINE. isAddingRecords is true only
     * while the add runs.
     */
    private void populatePendingIndexRecord(HashMap<String, Long> pendingIndexMap) {
        try {
            isAddingRecords = Boolean.TRUE;
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            for (Map.Entry<String, Long> entry : pendingIndexMap.entrySet()) {
                String[] keys = entry.getKey().split(KEYSEPARATOR);
                Long moduleId = Long.parseLong(keys[0]);
                Long pkColumnValue = Long.parseLong(keys[1]);
                Long operation = entry.getValue();

                Row row = new Row("PendingIndexRecords");
                row.set("MODULEID", moduleId);
                row.set("PKCOLUMNVALUE", pkColumnValue);
                row.set("OPERATIONID", operation);
                dataObject.addRow(row);
            }
            DataAccessUtil.getInstance().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.FINE, "Failed to add record to the pendingIndexRecords table", e);
        } finally {
            isAddingRecords = Boolean.FALSE;
        }
    }

    /**
     * Only the first primary key column of the base table is used. A row whose operation index
     * equals OPERATION_ADD is queued as an add, and any other row as an update. For example,
     * module 12 with pk 3456 is stored under "12_3456".
     */
    private void updatePendingIndexRecord(Long moduleId,String baseTable,DataObject addedObj, HashMap<String, Long> pendingIndexMap) {
        try {
            TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
            Iterator<Row> it = addedObj.getRows(baseTable);
            while (it.hasNext()) {
                Row row = it.next();
                Long pkColumnValue = row.getLong(pkColumnName);
                Long operation = row.getOperationIndex() == OPERATION_ADD.longValue() ? OPERATION_ADD : OPERATION_UPDATE;
                pendingIndexMap.put(moduleId + KEYSEPARATOR + pkColumnValue, operation);
            }
        } catch (Exception ex) {
            logger.log(Level.FINE, "Failed to add record to the pendingIndexMap", ex);
        }
    }

    /**
     * A removed base-table row queues a delete for its module. A removed ColumnAliases row for a
     * UDF column on an indexed table queues updates for that module's records, so their indexed
     * data is rebuilt without the column.
     */
    public void deleteFromIndexRecord(Row removedRow) throws Exception{
        String baseTable = removedRow.getOriginalTableName();
        Row row = getSearchModules().getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "BASETABLE"), baseTable, 0, false));
        if(row != null) {
            Long moduleId = (Long) row.get("MODULEID");
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
            handleIndexRecord(moduleId, (Long) removedRow.get(pkColumnName), OPERATION_DELETE);
        }
        else if("ColumnAliases".equals(baseTable)){
            String udfTable = (String) removedRow.getString("TABLENAME");
            String udfColumn = removedRow.getString("COLUMNNAME");
            Long categoryId = removedRow.getLong("CATEGORY_ID");
            boolean isUdfField = removedRow.getBoolean("IS_UDF");

            if (isUdfField && getAllIndexTables().containsValue(udfTable)) {
                DataObject dObj = DataAccessUtil.getInstance().get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, 0));
                String moduleBaseTable = (String) dObj.getFirstValue("EntityCategories", "BASE_TABLE");
                // The category's base table is resolved through getSearchModuleID, which also
                // matches BASETABLE, so a base table name is accepted here.
                Long moduleId = getSearchModuleID(moduleBaseTable);
                if (moduleId != null) {
                    String moduleName = getModuleName(moduleId);
                    ArrayList<String> validColumnList = VALID_COLUMN_MAP.get(moduleName).get(udfTable);
                    // Only columns that the module's valid-column map already lists for this UDF
                    // table trigger reindexing.
                    if (validColumnList != null && validColumnList.contains(udfColumn)) {
                        TableDefinition UDFTableObj = MetaDataUtil.getTableDefinitionByName(udfTable);
                        String pkColumnName = (String) UDFTableObj.getPrimaryKey().getColumnList().get(0);
                        SelectQuery sql = new SelectQueryImpl(Table.getTable(udfTable));
                        sql.addSelectColumn(Column.getColumn(udfTable, pkColumnName));
                        sql.addSelectColumn(Column.getColumn(udfTable, udfColumn));
                        Criteria criteria = new Criteria(Column.getColumn(udfTable, udfColumn), null, 1);
                        sql.setCriteria(criteria);
                        DataObject idsToIndex = DataAccessUtil.getInstance().get(sql);
                        if (idsToIndex != null && idsToIndex.containsTable(udfTable)) {
                            Iterator iter = idsToIndex.getRows(udfTable);
                            while (iter.hasNext()) {
                                Row rowObj = (Row) iter.next();
                                handleIndexRecord(moduleId, rowObj.getLong(pkColumnName), OPERATION_UPDATE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues one record. Any failure is logged at INFO and not rethrown, so a second entry for the
     * same record does not abort the caller. The isAddingRecords flag is cleared either way.
     */
    public void handleIndexRecord(Long moduleId, Long pkColumnValue, Long operation) throws Exception {
        isAddingRecords = Boolean.TRUE;
        try {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("PendingIndexRecords");
            row.set("MODULEID", moduleId);
            row.set("PKCOLUMNVALUE", pkColumnValue);
            row.set("OPERATIONID", operation);
            dObj.addRow(row);
            DataAccessUtil.getInstance().add(dObj);
        }
        catch(Exception exp) {
            logger.log(Level.INFO, "Failed to index record due to duplicate key", exp);
        }
        isAddingRecords = Boolean.FALSE;
    }

    /**
     * Matches either the module name or its base table, so callers may pass either one. Returns
     * null when neither matches.
     */
    public Long getSearchModuleID(String moduleName) throws Exception{
        Long moduleId = null;
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false);
        Criteria cri1 = new Criteria(Column.getColumn("SearchModule", "BASETABLE"), moduleName, 0, false);
        cri = cri.or(cri1);
        Row row = getSearchModules().getRow("SearchModule", cri);
        if(row != null){
            moduleId = (Long) row.get("MODULEID");
        }
        return moduleId;
    }

    /**
     * Returns null when no module has this name.
     */
    public String getBaseTableName(String moduleName) throws Exception {
        String baseTableName = null;
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false);
        Row row = getSearchModules().getRow("SearchModule", criteria);
        if(row != null) {
            baseTableName = (String) row.get("BASETABLE");
        }
        logger.log(Level.FINE, "baseTableName is {0}", baseTableName);
        return baseTableName;
    }

    /**
     * Falls back to the system user when no user is set on the current thread.
     */
    public ArrayList<Long> search( Long moduleId, String searchData) throws Exception {
         Long userId = MDHThreadLocal.getUserId();
         if(userId == null){
             userId = ServiceDeskUtil.getInstance().getSystemUser();
         }
         return search(moduleId, searchData, userId);
    }

}
