/*
 * Keeps an external full-text search index in step with the database and answers searches against
 * it. Changes are first queued as rows in PendingIndexRecords, or in ReIndexRecords for a full
 * rebuild; executeIndexing later drains those queues per module, builds JSON documents from each
 * base table and its configured joins, sends them to OPIndexAgentAPI in batches and deletes the
 * processed queue rows. A search splits the user text into field-scoped term groups, turns matches
 * in referenced admin modules and submodules into ID filters, adds permission scope and helpdesk
 * filters, and runs the combined query through OPSearchAgentAPI. Index configuration comes from
 * the SearchModule, IndexTable, IndexColumn and ValidColumnConfiguration tables, held partly in
 * CacheUtil entries and partly in static maps that getInstance fills and that configuration edits
 * rebuild. Callers should obtain the object through getInstance so those maps are loaded before
 * any search or queueing runs.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.agent.MEOPBackUpAndRestoreAgentAPI;
import com.adventnet.zoho.agent.OPAgentUtil;
import com.adventnet.zoho.agent.OPIndexAgentAPI;
import com.adventnet.zoho.agent.OPSearchAgentAPI;
import com.adventnet.zoho.agent.OPSearchInputQueryObject;
import com.adventnet.zoho.agent.OPSearchResults;
import com.adventnet.zoho.search.Sort;
import com.adventnet.zoho.search.ZSSortField;
import com.adventnet.zoho.search.querybuilder.GetCharTermAttribs;
import com.adventnet.zoho.search.querybuilder.QueryHelper;
import com.adventnet.zoho.search.results.ResultObject;
import com.adventnet.zoho.search.util.QueryUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.lucene.impl.FailedRowsProcessorImpl;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONObject;

public class LuceneIndexUtil {

    private final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    /**
     * Shared instance, null until the first getInstance call creates and loads it.
     */
    private static LuceneIndexUtil luceneIndex = null;

    /*
     * 1 - to add into index
     * 2 - to update in index
     * 3 - to delete from index
     * 4 - to re-index
     */
    private static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;
    private static final Long OPERATION_REINDEX = 4L;
    private static final int PENDING_INDEX_BATCH_SIZE = 2000;
    private static final String IDFIELD = "id";
    private static final String DATAFIELD = "data";
    private static final String LAST_MODIFIED = "modified";
    private static final String HELPDESKID = "helpdeskid";
    /**
     * Joins a module ID and a primary key in the pendingIndexMap keys, for example "12_3456";
     * populatePendingIndexRecord splits on it again, which works because both parts are numbers
     * and cannot contain the separator.
     */
    public static final String KEYSEPARATOR = "_";
    /**
     * Same character that getValidSearchFields, parseSearchTerms and getSearchContext use as a
     * literal to form helpdesk-specific field keys such as "fieldname$<helpdeskId>".
     */
    public static final String FIELDSEPARATOR = "$";
    private static final String EMPTYSPACE = " ";
    /**
     * These key names match the JSON keys that updateSearchModule and addORUpdateIndexTable read,
     * which spell the same strings out as literals.
     */
    public static final String JOIN_WITH = "joinwith";
    public static final String PARENT_TABLE_ALIAS = "parenttablealias";
    public static final String NAME = "name";
    public static final String ALIAS = "alias";
    public static final String VALID_COLUMN = "validcolumn";
    public static final String DISPLAY_NAME = "displayname";
    public static final String COLUMN_NAME = "columnname";
    public static final String TABLE_NAME = "tablename";
    public static final String TABLE_ALIAS = "tablealias";
    /**
     * The three states form a cycle: reIndexData moves a module from completed to triggered,
     * startReindex from triggered to in progress, and endReindex from in progress back to
     * completed; each step checks the current state first, so a call in the wrong state does
     * nothing.
     */
    private static final String REINDEX_TRIGGERED = "reindex_triggered";
    private static final String REINDEX_IN_PROGRESS = "reindex_in_progress";
    private static final String REINDEX_COMPLETED = "reindex_completed";

    /**
     * Same value as the literal passed as the first argument to the OPSearchAgentAPI and
     * OPIndexAgentAPI calls and written as "ZSOID" in each change record.
     */
    private static final String ZSOID = "1";

    /**
     * Static caches shared by every instance, keyed by search module ID. Inner map values are the
     * search field names for a module. They are cleared and rebuilt by addSearchFields after each
     * change to the index configuration.
     */
    private static final HashMap<Long, HashMap<String, String>> ALL_SEARCH_FIELDS = new LinkedHashMap<>();
    /**
     * Per search module, maps each other module that one of its index columns refers to
     * (REFERMODULEID) onto the search field names of those columns; self references are left out
     * by addSearchFields. getAdminFieldsName and getReferFields read it to turn admin-entity hits
     * into ID filters.
     */
    private static final HashMap<Long, HashMap<Long, List<String>>> ALL_REFER_FIELDS = new LinkedHashMap<>();
    /**
     * Per search module, the IndexSubModuleTable names, filled only by addSubModuleTableName
     * during getInstance; modules with no such rows have no key at all.
     */
    private static final HashMap<Long, List<String>> ALL_SUBMODULE_TABLES = new LinkedHashMap<>();

    /**
     * Per parent search module, maps each submodule ID to its PARENTIDFIELD, the indexed field of
     * the submodule's documents that holds the parent record ID; filled only once by
     * addSubModuleTableMap.
     */
    private static final HashMap<Long, HashMap<Long, String>> ALL_SUBMODULE_MAP = new LinkedHashMap<>();

    /**
     * Primary keys collected per module by updateDocuments for an update pass;
     * updateIndexDocuments sends them to the index and then clears the whole map.
     */
    private static final HashMap<Long, Set<Long>> UPDATE_LUCENE_INDEX = new LinkedHashMap<>();

    /**
     * isValidColumn treats a "*" valid-column entry as "any column of this data type", so only
     * columns of this type can make a joined-table change count.
     */
    private String textDataType = "CHAR";

    /**
     * True only while queue rows are being inserted; indexDocuments returns at once with zero
     * while it is set, so a scheduled run skips the module rather than reading a half-written
     * queue.
     */
    private Boolean isAddingRecords = Boolean.FALSE;

    /**
     * Filled by invalidTableMap during getInstance; isValidTableList rejects any DataObject that
     * contains one of these tables, so such changes are never queued.
     */
    private static final ArrayList<String> INVALID_TABLES = new ArrayList<>();

    /**
     * Module name to (index table name to column names from ValidColumnConfiguration). A change to
     * a joined table queues its base records only when one of these columns changed, as checked by
     * isValidColumn; "*" stands for every text column.
     */
    private static final HashMap<String, HashMap<String, ArrayList<String>>> VALID_COLUMN_MAP = new LinkedHashMap<>();

    /**
     * Same class name that getModuleScope, getPortalIdsForLuceneSearch and getModuleData load
     * reflectively as an AeSdpBridgeInterface.
     */
    private static final String AESDPBRIDGE = "com.adventnet.servicedesk.utils.AeSdpBridgeImpl";


    /**
     * Creates and loads the shared instance on the first call only. The search service API is
     * initialised before any map is filled, then VALID_COLUMN_MAP, INVALID_TABLES, the search and
     * refer field maps and both submodule maps are built. Later configuration edits through
     * updateSearchModule, addORUpdateIndexTable or removeIndexColumnName rebuild VALID_COLUMN_MAP
     * and the field maps, but nothing shown here rebuilds the two submodule maps.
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
     * Reads every SubModuleMapping row and adds one submodule entry per row under its parent
     * module; a repeated module and submodule pair keeps the PARENTIDFIELD of the last row read.
     * Any exception is logged and leaves the map with the entries added so far.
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
     * The whole SearchModule table, cached under SEARCH_MODULES and tied to that table name; when
     * the cache lookup or store throws, the table is read directly and nothing is cached. Most
     * lookups in this class filter this one DataObject in memory rather than querying again.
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
     * Returns the search module whose NAME equals the entity name, ignoring case. Custom modules
     * must have the "lucene" feature enabled and are matched by the lower-cased table name of
     * their identifier field instead of the entity name. Null when nothing matches or when any
     * step throws.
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
                if (searchModuleName.equalsIgnoreCase(entityName)) {
                    return (Long) searchModuleRow.get("MODULEID");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking if search is enabled", e);
        }

        return null;
    }

    /**
     * Reads ISADMIN from the cached SearchModule row of the given module and unboxes it, so the
     * row and its value must be present.
     */
    public boolean isAdminEntity(Long moduleId) throws Exception {
        DataObject searchModules = getSearchModules();
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        return (Boolean) searchModules.getValue("SearchModule", "ISADMIN", criteria);
    }

    /**
     * Rejects the set of changed tables outright if it holds any table in INVALID_TABLES, even
     * when another table in it is indexed. Otherwise it accepts the set as soon as one search
     * module lists any of the tables among its IndexTable rows; for example WorkOrder plus
     * Task_Input is rejected, WorkOrder alone is accepted when some module indexes it.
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
     * Queues index work for inserted or updated rows. The first pass queues base-table rows of
     * every module directly; the second collects modules whose index tables include any touched
     * table; the third traces each changed joined-table row back to base-table IDs through
     * getUpdateQuery. All keys go into one map, so one base record is queued once per module with
     * the last operation seen, and populatePendingIndexRecord writes them. The thread's helpdesk
     * may be replaced for the duration and is restored in the finally block.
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
            // Returning inside the try still runs the finally block, so the helpdesk id changed
            // above is put back.
            if(!isValidTableList(tableList)){
                return;
            }
            // Keys are "moduleId_pk", values the operation; putting the same key again replaces
            // the value, so a record reached by several paths is queued only once.
            HashMap<String, Long> pendingIndexMap = new HashMap<>();
            ArrayList<Long> matchedModules = new ArrayList<>();
            DataObject dObj = getSearchModules();
            Iterator<Row> it = dObj.getRows("SearchModule");
            while (it.hasNext()) {//to update the base table record in pending index record.
                row = it.next();
                String baseTable = (String) row.get("BASETABLE");
                if(tableList.contains(baseTable)){
                    updatePendingIndexRecord((Long) row.get("MODULEID"), baseTable, addedObj, pendingIndexMap);
                }
            }

            // A second scan of all modules: a module matches when any of its IndexTable rows names
            // one of the touched tables, whether or not that table is its base table.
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
                // Only the matched modules are walked in the third pass; each one's exceptions are
                // caught below so one faulty module does not stop the others.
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
                        // Each touched table is checked on its own: row1 requires it to be one of
                        // this module's index tables, row2 only that the module has index rows,
                        // and isValid that a configured valid column of that table actually
                        // changed.
                        for (String joinTable : tableList) {
                            Criteria indexTableNameCrit = new Criteria(Column.getColumn("IndexTable", "NAME"), joinTable, 0);
                            Criteria indexTableModuleCrit = new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, 0);
                            Row row1 = joinedTables.getRow("IndexTable", indexTableNameCrit);
                            Row row2 = joinedTables.getRow("IndexTable", indexTableModuleCrit);
                            boolean isValid = isValidColumn(moduleName, joinTable, addedObj);
                            if (row1 != null && row2 != null && isValid) {
                                // A touched base table is queued the same way as in the first
                                // pass; the map key is identical, so this only refreshes the
                                // operation value.
                                if (joinTable.equalsIgnoreCase(baseTable)) {
                                    updatePendingIndexRecord(moduleId, baseTable, addedObj, pendingIndexMap);
                                    continue;
                                }

                                // Only one row of the joined table is taken from the DataObject,
                                // and the criteria matches it on the first primary-key column
                                // alone.
                                Row tmpRow = addedObj.getRow(joinTable);
                                if(tmpRow != null){
                                    String tmpPKColumnName = (String) tmpRow.getPKColumns().get(0);
                                    tmpCriteria = new Criteria(Column.getColumn(joinTable, tmpPKColumnName), tmpRow.get(tmpPKColumnName), 0);
                                    // The same table can be joined under several parents in one
                                    // module, so each parent gives its own join chain and query;
                                    // every chain that reaches base-table rows queues them.
                                    Set<Long> parentTableIDSet = getParentTableIdList(joinTable, moduleId);
                                    for(Long parentTableID : parentTableIDSet){
                                        // getUpdateQuery joins from the changed table up to the
                                        // base table; with the criteria on the changed row, the
                                        // result holds the related base-table rows, whose keys are
                                        // queued with the operation taken from each fetched row's
                                        // operation index.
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
            // Runs even when no module matched, because the first pass may already have filled the
            // map with base-table rows.
            populatePendingIndexRecord(pendingIndexMap);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while adding to index record {0}", exp);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
    }

    /**
     * The key "12_3456" becomes module 12, primary key 3456. Each entry is added on its own, so
     * one failure, logged only at FINE, does not drop the others. isAddingRecords is true only
     * while the adds run.
     */
    private void populatePendingIndexRecord(HashMap<String, Long> pendingIndexMap) {
        try {
            isAddingRecords = Boolean.TRUE;
            for (Map.Entry<String, Long> entry : pendingIndexMap.entrySet()) {
                // For the key "12_3456" this gives module 12 and primary key 3456.
                String[] keys = entry.getKey().split(KEYSEPARATOR);
                Long moduleId = Long.parseLong(keys[0]);
                Long pkColumnValue = Long.parseLong(keys[1]);
                Long operation = entry.getValue();

                Row row = new Row("PendingIndexRecords");
                row.set("MODULEID", moduleId);
                row.set("PKCOLUMNVALUE", pkColumnValue);
                row.set("OPERATIONID", operation);
                // The helpdesk comes from the thread, which addToIndexRecord has set to a known
                // helpdesk before calling here.
                row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                dataObject.addRow(row);
                // Each row has its own add call, so a record that is already queued and fails to
                // insert only skips that one record.
                try {
                    DataAccessUtil.getInstance().add(dataObject);
                } catch (Exception e) {
                    logger.log(Level.FINE, "Failed to add record to the pendingIndexRecords table", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Failed to add record to the pendingIndexRecords table", e);
        } finally {
            isAddingRecords = Boolean.FALSE;
        }
    }

    /**
     * Turns each base-table row of the DataObject into a map entry keyed "moduleId_pk" using the
     * first primary-key column. A row whose operation index equals OPERATION_ADD is queued as add,
     * every other row as update; for example an inserted row 3456 of module 12 gives "12_3456" to
     * 1. A failure is logged at FINE and keeps the entries already put.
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
     * Handles a removed row in two ways. A row of a module's base table queues a delete of that
     * record. A removed ColumnAliases row for a UDF column queues an update for every record of
     * the UDF table selected by a criteria on that column, but only when the column is a
     * configured valid column of an indexed table, so those documents are rebuilt without it. Rows
     * of any other table do nothing.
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
            String udfTable = removedRow.getString("TABLENAME");
            String udfColumn = removedRow.getString("COLUMNNAME");
            Long categoryId = removedRow.getLong("CATEGORY_ID");
            boolean isUdfField = removedRow.getBoolean("IS_UDF");

            // getAllIndexTables maps index table IDs to names, so containsValue checks that the
            // UDF table is an index table of some module.
            if (isUdfField && getAllIndexTables().containsValue(udfTable)) {
                DataObject dObj = DataAccessUtil.getInstance().get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, 0));
                // The category's BASE_TABLE names the module; getSearchModuleID accepts either a
                // module name or a base table, so a base-table name resolves here.
                String moduleBaseTable = (String) dObj.getFirstValue("EntityCategories", "BASE_TABLE");
                Long moduleId = getSearchModuleID(moduleBaseTable);
                if (moduleId != null) {
                    String moduleName = getModuleName(moduleId);
                    ArrayList<String> validColumnList = VALID_COLUMN_MAP.get(moduleName).get(udfTable);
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
     * Queues one record in PendingIndexRecords under the thread's helpdesk. Because the whole body
     * sits in the try, any Exception, such as a record that is already queued, is only logged at
     * INFO and the flag is cleared after it.
     */
    public void handleIndexRecord(Long moduleId, Long pkColumnValue, Long operation) throws Exception {
        isAddingRecords = Boolean.TRUE;
        try {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("PendingIndexRecords");
            row.set("MODULEID", moduleId);
            row.set("PKCOLUMNVALUE", pkColumnValue);
            row.set("OPERATIONID", operation);
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            dObj.addRow(row);
            DataAccessUtil.getInstance().add(dObj);
        }
        catch(Exception exp) {
            logger.log(Level.INFO, "Failed to index record due to duplicate key", exp);
        }
        isAddingRecords = Boolean.FALSE;
    }

    /**
     * Matches the argument against NAME or BASETABLE, so "Request" and that module's base table
     * both give the same ID; the first matching cached row wins and null means no module.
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
     * Looks the module up by NAME only; null when no module has that name.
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
     * Falls back to the system user when the thread carries no user, so the scope and permission
     * parts of the query are built for that user.
     */
    public ArrayList<Long> search( Long moduleId, String searchData) throws Exception {
         Long userId = MDHThreadLocal.getUserId();
         if(userId == null){
             userId = ServiceDeskUtil.getInstance().getSystemUser();
         }
         return search(moduleId, searchData, userId);
    }


    /**
     * Searches for records based on the provided search data and entity context.
     *
     * @param moduleId The module id.
     * @param searchData The search criteria.
     * @param userId The user ID
     * @return A list of search results.
     * @throws Exception If an error occurs during the search operation.
     */
    public ArrayList<Long> search(Long moduleId, String searchData, Long userId) throws Exception {
        List<String> result = new ArrayList<>();
        int startIndex = 0;
        // The result size, sort direction and both operators come from LuceneSettings on every
        // call; Resultrowsize must hold a number or parseInt throws.
        int rowCount = Integer.parseInt((getLuceneSettingValue("Resultrowsize")));
        boolean isAscending = !Boolean.parseBoolean(getLuceneSettingValue("IsDescendingOrder"));
        // Any value other than "AND", ignoring case, including a missing setting, selects OR.
        QueryParser.Operator advancedSearchOperator = "AND".equalsIgnoreCase(getLuceneSettingValue("AdvancedSearchOperator")) ? QueryParser.Operator.AND : QueryParser.Operator.OR;
        QueryParser.Operator globalSearchOperator = "AND".equalsIgnoreCase(getLuceneSettingValue("GlobalSearchOperator")) ? QueryParser.Operator.AND : QueryParser.Operator.OR;
        // Null input returns an empty list without querying.
        if (searchData != null) {
            searchData = searchData.trim();
        } else {
            logger.log(Level.INFO, "The result set for query : {0} are {1}", new Object[]{searchData, result.toString()});
            return (ArrayList<Long>) result.stream().map(Long::parseLong).collect(Collectors.toList());
        }
        // Lower-cased before tokenising and grouping, so field prefixes such as "Subject:" are
        // matched against the lower-case keys of the field map.
        searchData = searchData.toLowerCase();
        ArrayList<String> validSearch = GetCharTermAttribs.getAttribs(searchData);
        // When the analyser finds no tokens in the whole input, nothing is searched and an empty
        // list is returned.
        if (validSearch.isEmpty()) {
            logger.log(Level.WARNING, "The given search data {0} is not valid for zia search", searchData);
            return new ArrayList<>();
        }
        boolean isExactSearch = Boolean.parseBoolean(getLuceneSettingValue("IsExactSearch"));
        Criteria moduleCrit = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row searchModuleObj = getSearchModules().getRow("SearchModule", moduleCrit);
        String moduleName = (String) searchModuleObj.get("NAME");
        // The sanitised name is what getModuleScope later compares with "Request" and
        // "asset_asset".
        moduleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
        // One context per term group; for example "printer subject:disk full" yields a group
        // "printer" over the default fields and a group "subject:disk full" over the subject
        // field.
        ArrayList<SearchFieldContext> queryMap = getQueryMap(searchData, moduleId);
        Set<String> allAdminFields = new HashSet<>();
        StringBuilder query = new StringBuilder();
        StringBuilder advanceSearchQuery = new StringBuilder();
        // Each context contributes to two builders: query collects direct field matches,
        // advanceSearchQuery collects ID filters from admin and submodule matches in a field
        // search.
        for (SearchFieldContext searchCtx : queryMap) {
            String searchTerm = searchCtx.getSearchTerm();
            validSearch = GetCharTermAttribs.getAttribs(searchData);
            if (validSearch.isEmpty()) {
                logger.log(Level.WARNING, "The given search data {0} is not valid for zia search", searchData);
                continue;
            }
            ArrayList<String> searchInFields = new ArrayList<>();
            searchInFields.addAll(searchCtx.getSearchFields());
            // A context searches specific fields unless its field list holds "all_fields", which
            // getAllFields supplies when no field prefix was recognised.
            boolean isFieldSearch = !searchInFields.contains("all_fields");
            StringBuilder allFieldsAdminQuery = new StringBuilder();
            // A copy of the context's fields, because getAdminFieldsName and getSubModuleFields
            // remove the fields they take over from this list.
            ArrayList<String> validSearchIn = new ArrayList();
            validSearchIn.addAll(searchInFields);
            ArrayList<String> adminFields = new ArrayList<>();
            // adminFields receives the fields of this module that point to other modules, and
            // adminModules the names of those modules; allAdminFields keeps the union over all
            // contexts for the filter below.
            ArrayList<String> adminModules = getAdminFieldsName(validSearchIn, adminFields, moduleId, isFieldSearch);
            allAdminFields.addAll(adminFields);
            if(!adminModules.isEmpty()){
                // The referenced modules are searched first in their own documents: moduleQuery
                // limits to their index module IDs and getAdminQuery to their module names and
                // portal.
                List<String> moduleIdList = getZSModuleIDList(adminModules);
                Query moduleQuery = QueryHelper.formORCriteriaQuery("module_id", moduleIdList);
                StringBuilder adminQuery = new StringBuilder(getAdminQuery(moduleId, adminModules));
                // A wildcard term is processed with moduleQuery as its second argument; an exact
                // term becomes a quoted phrase on the "value" field, which getJSONDataToIndex
                // fills for admin entities with their concatenated search fields, and is then
                // ANDed with the admin and module filters.
                if (!isExactSearch && !searchCtx.isExactSearch()) {
                    adminQuery.append(QueryUtil.processQuery(searchTerm, moduleQuery.toString(), new String[]{"value"}, true, true, true, true, true, true, true, false, true, false));
                } else {
                    String phraseQuery = QueryUtil.processQuery("\"" + searchTerm + "\"", "", new String[]{"value"}, false, false, false, false, false, false, false, false, true, false);
                    adminQuery = new StringBuilder(combineQueries(QueryParser.Operator.AND, adminQuery.toString(), phraseQuery));
                    // moduleQuery also need to add up here
                    adminQuery = new StringBuilder(combineQueries(QueryParser.Operator.AND, adminQuery.toString(), moduleQuery.toString()));
                }
                logger.log(Level.INFO, "The admin entity query is {0}", adminQuery.toString());
                // We would get the PKID which point to parent enitity if the admin entities are used.
                if (!adminQuery.toString().isEmpty()) {
                    HashMap<String, List<String>> adminSearchMap = new HashMap<>();
                    if (!adminQuery.toString().isEmpty()) {
                        OPSearchInputQueryObject adminSearchInput = new OPSearchInputQueryObject(adminQuery.toString());
                        adminSearchInput.setNoOfResults(200);
                        adminSearchInput.setFetchAllFields(true);
                        adminSearchInput.setZuid(userId.toString());
                        adminSearchInput.setValidationDisabled(false);
                        OPSearchResults adminSearchResults = OPSearchAgentAPI.search("1", adminSearchInput);
                        List<ResultObject> results = adminSearchResults.getResults();
                        adminSearchMap = getAdminResultsMap(results);
                    }
                    // Each hit module maps back to the fields of this module that refer to it, and
                    // only fields the user is searching in are kept. Each field becomes an OR over
                    // the hit IDs; for example field lucene_long_3 with hits 5 and 9 matches
                    // records whose lucene_long_3 holds 5 or 9.
                    for (Map.Entry<String, List<String>> entry : adminSearchMap.entrySet()) {
                        String referModule = entry.getKey();
                        List<String> ids = entry.getValue();
                        List<String> referFields = getReferFields(moduleId, referModule);

                        for (String field : referFields) {
                            if (!allAdminFields.contains(field)) {
                                continue;
                            }
                            Query fieldQuery = QueryHelper.formORCriteriaQuery(field, ids);
                            // In a field search the ID filter joins advanceSearchQuery with the
                            // configured advanced operator; in an all-fields search it is ORed
                            // into allFieldsAdminQuery, which is ORed with the direct text match
                            // below.
                            if (isFieldSearch) {
                                advanceSearchQuery = new StringBuilder(combineQueries(advancedSearchOperator, advanceSearchQuery.toString(), fieldQuery.toString()));
                            } else {
                                allFieldsAdminQuery = new StringBuilder(combineQueries(QueryParser.Operator.OR, allFieldsAdminQuery.toString(), fieldQuery.toString()));
                            }
                        }
                    }
                }
            }
            // Submodule fields are moved out of validSearchIn the same way; the submodule search
            // returns an OR over the parent record IDs whose submodule documents match the term.
            HashMap<Long, ArrayList<String>> subModuleFieldsMap = getSubModuleFields(validSearchIn, moduleId, isFieldSearch);
            if (!subModuleFieldsMap.isEmpty()) {
                String subModuleParentIdsQuery =getSubModuleParentIdsFromSearch(moduleId, subModuleFieldsMap, searchTerm, isExactSearch || searchCtx.isExactSearch(), userId);
                if (!subModuleParentIdsQuery.isEmpty()) {
                    if (isFieldSearch) {
                        advanceSearchQuery = new StringBuilder(combineQueries(QueryParser.Operator.OR, advanceSearchQuery.toString(), subModuleParentIdsQuery));
                    } else {
                        allFieldsAdminQuery = new StringBuilder(combineQueries(QueryParser.Operator.OR, allFieldsAdminQuery.toString(), subModuleParentIdsQuery));
                    }
                }
            }
            // When every field of the group was handled as an admin or submodule field, no direct
            // text query is built; in a field search allFieldsAdminQuery stays empty, so nothing
            // is lost by skipping.
            if (validSearchIn.isEmpty() && isFieldSearch) {
                continue;
            }
            String[] fieldsToSearch = isFieldSearch ? validSearchIn.toArray(new String[0]) : new String[]{"all_fields"};
            // A wildcard term uses the global operator to decide how its words combine; an exact
            // term is searched as a quoted phrase. Either result joins query with the advanced
            // operator.
            if (!isExactSearch && !searchCtx.isExactSearch()) {
                boolean enableOR = QueryParser.Operator.OR.equals(globalSearchOperator);
                String fieldQuery = QueryUtil.processQuery(searchTerm, "", fieldsToSearch, enableOR, true, true, true, true, true, true, false, true, false);
                query = new StringBuilder(combineQueries(advancedSearchOperator, query.toString(), fieldQuery));
            } else {
                String fieldQuery = QueryUtil.processQuery("\"" + searchTerm + "\"", "", fieldsToSearch, false, false, false, false, false, false, false, false, true, false);
                query = new StringBuilder(combineQueries(advancedSearchOperator, query.toString(), fieldQuery));
            }
            // For an all-fields search a record matches either on its own text or through a
            // referenced entity or submodule.
            if (!allFieldsAdminQuery.toString().isEmpty()) {
                query = new StringBuilder(combineQueries(QueryParser.Operator.OR, query.toString(), allFieldsAdminQuery.toString()));
            }
        }
        // Nothing searchable was built from any group, so no query runs.
        if (query.toString().isEmpty() && advanceSearchQuery.toString().isEmpty()) {
            return new ArrayList<>();
        }
            // Empty for modules without scoping rules and for unrestricted users; combineQueries
            // then leaves it out.
            StringBuilder scopeQuery = getModuleScope(moduleName, userId);
        StringBuilder extraQuery = new StringBuilder();
        // Only helpdesk-specific modules get the helpdesk filter; the module filter below is
        // always added.
        if (isHelpdeskSpecific(moduleId)) {
            extraQuery = getPortalQuery(moduleId);
        }
        List<String> moduleIds = new ArrayList<>();
        ArrayList<String> fieldsToFetch = new ArrayList<>();
        fieldsToFetch.add("id");
        fieldsToFetch.add("search_module_id");
        // Several search modules may share one index module ID, so the filter here is on the index
        // module and getPKIds later keeps only this search module's documents.
        moduleIds.add(getZSModuleID(moduleId).toString());
        Query moduleQuery = QueryHelper.formORCriteriaQuery("module_id", moduleIds);
        extraQuery = new StringBuilder(combineQueries(QueryParser.Operator.AND, extraQuery.toString(), moduleQuery.toString()));
        // The final shape is (text query, advanced operator, ID filters) AND scope AND (helpdesk
        // filter AND module filter), with each empty part dropped by combineQueries.
        query = new StringBuilder(combineQueries(advancedSearchOperator, query.toString(), advanceSearchQuery.toString()));
        query = new StringBuilder(combineQueries(QueryParser.Operator.AND, query.toString(), scopeQuery.toString()));
        query = new StringBuilder(combineQueries(QueryParser.Operator.AND, query.toString(), extraQuery.toString()));
        logger.log(Level.INFO, "The main query is {0}", query.toString());
        OPSearchInputQueryObject searchInput = new OPSearchInputQueryObject(query.toString());
        // Always the first page of rowCount hits; only the id and search_module_id fields are
        // fetched.
        searchInput.setStart(startIndex);
        searchInput.setNoOfResults(rowCount);
        searchInput.setZuid(userId.toString());
        searchInput.setFieldToFetch(fieldsToFetch);
        searchInput.setValidationDisabled(false);
        // The flag passed to the sort field is the negation of isAscending, which equals the
        // IsDescendingOrder setting.
        ZSSortField idSort = new ZSSortField("id", !isAscending);
        Sort sort = new Sort(new ZSSortField[]{idSort});
        searchInput.setSort(new Sort[]{sort});
        OPSearchResults searchResults = OPSearchAgentAPI.search("1", searchInput);
        result = getPKIds(searchResults.getResults(), moduleId);
        logger.log(Level.INFO, "The result set for query : {0} are {1}", new Object[]{searchData, result.toString()});
        return (ArrayList<Long>) result.stream().map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * Builds the field map for the module, groups the input into terms and turns each group into a
     * context; groups that become empty are dropped.
     */
    private ArrayList<SearchFieldContext> getQueryMap(String searchData, Long moduleId) throws Exception {
        ArrayList<SearchFieldContext> queryMap = new ArrayList<>();
        HashMap<String, String> searchIn = getFieldsSearch(moduleId);
        ArrayList<String> searchTerms = parseSearchTerms(searchData, searchIn);
        for (String term : searchTerms) {
            processSearchTerm(term, searchIn, moduleId, queryMap);
        }
        return queryMap;
    }

    /**
     * A token starting with a recognised "field:" prefix, bare or with the "$helpdeskId" suffix,
     * opens a new group; any other token is appended to the current group with one space. Words
     * before the first field token form their own group, so "printer subject:disk full" gives
     * "printer" and "subject:disk full", while an unknown prefix such as "foo:bar" is treated as
     * plain text.
     */
    private ArrayList<String> parseSearchTerms(String searchData, HashMap<String, String> searchIn) {
        ArrayList<String> terms = getSearchTerms(searchData);
        ArrayList<String> finalTerms = new ArrayList<>();
        StringBuilder group = new StringBuilder();

        for (String term : terms) {
            boolean isFieldTerm = false;
            int colonIndex = term.indexOf(':');
            if (colonIndex > 0) {
                String fieldPart = term.substring(0, colonIndex);
                isFieldTerm = searchIn.containsKey(fieldPart) ||
                        searchIn.containsKey(fieldPart + "$" + MDHThreadLocal.getHelpdesk());
            }

            if (isFieldTerm) {
                if (group.length() > 0) finalTerms.add(group.toString());
                group = new StringBuilder(term);
            } else {
                if (group.length() == 0) {
                    group.append(term);
                } else {
                    group.append(" ").append(term);
                }
            }
        }
        if (group.length() > 0) finalTerms.add(group.toString());
        return finalTerms;
    }

    /**
     * Splits on single spaces outside double quotes, keeping the quotes inside the token and never
     * producing empty tokens; for example "\"out of\" paper" gives the token with quotes and
     * "paper". An unmatched quote makes the rest of the input one token.
     */
    private ArrayList<String> getSearchTerms(String searchData) {
        ArrayList<String> terms = new ArrayList<>();
        StringBuilder currentTerm = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < searchData.length(); i++) {
            char c = searchData.charAt(i);

            if (c == '"') {
                inQuotes = !inQuotes;
                currentTerm.append(c);
            } else if (c == ' ' && !inQuotes) {
                if (currentTerm.length() > 0) {
                    terms.add(currentTerm.toString());
                    currentTerm = new StringBuilder();
                }
            } else {
                currentTerm.append(c);
            }
        }

        if (currentTerm.length() > 0) {
            terms.add(currentTerm.toString());
        }

        return terms;
    }

    /**
     * Adds at most one context for the term to queryMap and returns that same list.
     */
    private ArrayList<SearchFieldContext> processSearchTerm(
            String term, HashMap<String, String> searchIn, Long moduleId,
            ArrayList<SearchFieldContext> queryMap) throws Exception {

        ArrayList<String> validSearchIn = getValidSearchFields(term, searchIn, moduleId);

        SearchFieldContext context = getSearchContext(term, searchIn, validSearchIn);
        if (context != null) {
            queryMap.add(context);
        }

        return queryMap;
    }

    /**
     * Strips the leading recognised field names, so "subject:disk" becomes "disk" and "a:b:x"
     * becomes "x" when a and b are both known. The remainder is escaped; a quoted term or the
     * global exact setting yields a phrase, anything else is wrapped as "*term*". An empty
     * remainder, as in "subject:", returns null.
     */
    private SearchFieldContext getSearchContext(
            String searchTerm,
            HashMap<String, String> searchIn,
            ArrayList<String> validSearchIn) throws Exception {

        boolean isExactSearch = Boolean.parseBoolean(getLuceneSettingValue("IsExactSearch"));
        boolean hasQuotes = searchTerm.length() > 1 && searchTerm.startsWith("\"") && searchTerm.endsWith("\"");

        int colonIndex = searchTerm.indexOf(':');
        if (colonIndex > 0) {
            // The limit of -1 keeps a trailing empty token, and the loop stops before the last
            // token, so the value part is never taken as a field name.
            String[] tokens = searchTerm.split(":", -1);
            StringBuilder fieldPart = new StringBuilder();

            // Check each token for valid field structure
            for (int i = 0; i < tokens.length - 1; i++) {
                String field = tokens[i];
                boolean isValid = searchIn.containsKey(field)
                        || searchIn.containsKey(field + "$" + MDHThreadLocal.getHelpdesk());

                if (!isValid) {
                    break;
                }

                // Append to fieldPart with colon separator
                if (!fieldPart.isEmpty()) {
                    fieldPart.append(":");
                }
                fieldPart.append(field);
            }

            // Split searchTerm if valid field structure was found
            if (!fieldPart.isEmpty() && searchTerm.length() > fieldPart.length()) {
                searchTerm = searchTerm.substring(fieldPart.length() + 1);
                hasQuotes = searchTerm.length() > 1 && searchTerm.startsWith("\"") && searchTerm.endsWith("\"");
            }
        }

        // With the global exact setting the quotes are not stripped and are escaped with the rest;
        // otherwise a quoted term loses its outer quotes before escaping.
        if (isExactSearch) {
            searchTerm = QueryParser.escape(searchTerm);
        } else {
            searchTerm = QueryParser.escape(hasQuotes ? searchTerm.substring(1, searchTerm.length() - 1) : searchTerm);
        }

        if (searchTerm.isEmpty()) return null;

        if (!hasQuotes && !isExactSearch) {
            searchTerm = "*" + searchTerm + "*";
        } else {
            // A quoted term sets the local flag, so the context is marked exact even when the
            // global setting is off.
            isExactSearch = true;
        }

        return new SearchFieldContext(searchTerm, validSearchIn, isExactSearch);
    }

    /**
     * One term group: the processed term, the field names to search and whether it is a phrase
     * search. search copies the field list before changing it, so the list held here stays as
     * built.
     */
    private static class SearchFieldContext {
        private String searchTerm;
        private ArrayList<String> searchFields;
        private boolean isExactSearch;

        public SearchFieldContext(String searchTerm, ArrayList<String> searchFields, boolean isExactSearch) {
            this.searchTerm = searchTerm;
            this.searchFields = searchFields;
            this.isExactSearch = isExactSearch;
        }

        public String getSearchTerm() {
            return searchTerm;
        }

        public ArrayList<String> getSearchFields() {
            return searchFields;
        }

        public boolean isExactSearch() {
            return isExactSearch;
        }
    }

    /**
     * Keeps only hits whose search_module_id, written by getModuleData, equals the requested
     * module, since other search modules may share the index module. The LinkedHashSet drops
     * duplicate IDs while keeping the sorted order of the hits.
     */
    private List<String> getPKIds(List<ResultObject> results, Long parentModuleId) throws Exception {
        Set<String> pkIds = new LinkedHashSet<>();
        for (ResultObject result : results) {
            Long moduleId = Long.parseLong(result.getValue("search_module_id"));
            if(moduleId.equals(parentModuleId)){
                pkIds.add(result.getValue("id"));
            }
        }
        return pkIds.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Module names unknown to SearchModule are skipped; the set removes repeats when several names
     * share an index module, and the returned order is not defined.
     */
    private List<String> getZSModuleIDList(List<String> adminModules) throws  Exception{
        Set<String> moduleIdSet = new HashSet<>();
        for(String moduleName : adminModules){
            Long moduleId = getModuleId(moduleName);
            if(moduleId != null){
                moduleIdSet.add(getZSModuleID(moduleId).toString());
            }
        }
        return new ArrayList<>(moduleIdSet);
    }

    /**
     * This method is to find if the module is helpdesk specific.
     * @param moduleId the module id
     * @return True if yes else false.
     * @throws Exception
     */
    private boolean isHelpdeskSpecific(Long moduleId) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row row = getSearchModules().getRow("SearchModule",criteria);
        return row.getBoolean("ISHELPDESKSPECIFIC");
    }
    /**
     * Fetches the Zohosearch module ID for the given module ID.
     *
     * @param moduleId the module ID
     * @return the ZohoSearch module ID
     * @throws Exception if an error occurs
     */
    private Long getZSModuleID(Long moduleId) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row row = getSearchModules().getRow("SearchModule",criteria);
        return row.getLong("ZSMODULEID");
    }
    /**
     * Combines two queries using the specified operator.
     *
     * @param condition the logical operator to be used for combining queries (e.g., AND, OR)
     * @param query the first query
     * @param criteria the second query
     * @return the combined query as a string, or an empty string if both input queries are empty
     * @throws Exception if any issue occurs during query combination
     */
    private String combineQueries(QueryParser.Operator condition, String query, String criteria) throws Exception{
        // Returning the other side unchanged lets callers start from "" and build queries step by
        // step, for example combineQueries(AND, "", "a") gives "a" without calling QueryHelper.
        if(query.isEmpty()){
            return criteria;
        }
        if(criteria.isEmpty()){
            return query;
        }
        return QueryHelper.combineQueries(condition, new String[]{query, criteria});
    }

    /**
     * Finds the admin entities whose fields refer to the given module and are searched in.
     *
     * @param searchInAdmin list of fields to search in; the admin fields found are removed from it
     * @param adminFields list of admin fields
     * @param moduleId The source module id
     * @param isFieldSearch The boolean to tell if this search matches any of the module fields.
     * @return The list of admin entities
     */
    private ArrayList<String> getAdminFieldsName(ArrayList<String> searchInAdmin, ArrayList<String> adminFields, Long moduleId, boolean isFieldSearch) throws Exception {
        ArrayList<String> adminModule = new ArrayList<>();
        // The map has all the fields in the given admin entity where the module is directly linked to its id column.
        Map<Long, List<String>> referFields = ALL_REFER_FIELDS.get(moduleId).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue())));
        Set<String> adminSearchSet = new HashSet<>(searchInAdmin);
        for (Map.Entry<Long, List<String>> entry : referFields.entrySet()) {
            List<String> fields = entry.getValue();
            // In an all-fields search every referring field is kept, so every referenced module is
            // searched.
            if(isFieldSearch){
                fields.removeIf(field -> !adminSearchSet.contains(field));
            }
            if(!fields.isEmpty()) {
                adminModule.add(getModuleName(entry.getKey()));
                // Removing these fields from the caller's list leaves only the fields that are
                // searched as plain text.
                searchInAdmin.removeAll(fields);
                adminFields.addAll(fields);
            }

        }
        return adminModule;
    }
    /**
     * Constructs and returns the admin entity query for the given module ID and admin fields.
     *
     * @param moduleId the module ID
     * @param adminFields the list of admin fields
     * @return the constructed query as a string
     * @throws Exception if an error occurs during query construction
     */
    public String getAdminQuery(Long moduleId, List<String> adminFields) throws Exception {
        // The names are matched against SearchModule NAME and split into helpdesk-specific admin
        // modules, which are filtered by portal, and portal-wide admin modules, which are not. The
        // result has the shape (portal AND (modules OR option part)) OR portal-wide modules, and
        // is just the portal criteria when neither list has entries.
        List<String> adminModules = getAdminModulesUsed(adminFields, true);
        List<String> portalModules = getAdminModulesUsed(adminFields, false);
        String portalCriteria = getPortalQuery(moduleId).toString();
        if(!adminModules.isEmpty()){
            String fieldQuery = "";
            // "option" hits are limited to option values that belong to option fields of the
            // current entity: module "option" AND field_id among getFieldID's results.
            if (adminModules.contains("option")) {
                List<String> fields = getFieldID(moduleId);
                if(!fields.isEmpty()){
                    fieldQuery = QueryHelper.formORCriteriaQuery("field_id", fields).toString();
                }
                String optionQuery = QueryUtil.processQuery("option", "", new String[]{"module"}, false, false, false, false, false, false, false, false, false, false);
                // The field needed for option is only needed if and only if the option module is present.
                fieldQuery = combineQueries(QueryParser.Operator.AND, optionQuery, fieldQuery);
                // Removing "option" here keeps it out of the plain module OR list, so option
                // values are only found through the field_id limit; the list is a fresh copy from
                // getAdminModulesUsed.
                adminModules.remove("option");
            }
            Query moduleQuery = QueryHelper.formORCriteriaQuery("module", adminModules);
            String adminModuleQuery = combineQueries(QueryParser.Operator.OR, moduleQuery.toString(), fieldQuery);
            portalCriteria = combineQueries(QueryParser.Operator.AND,  portalCriteria, adminModuleQuery);
        }
        String portalModuleQuery = "";
        if(!portalModules.isEmpty()){
            portalModuleQuery = QueryHelper.formORCriteriaQuery("module", portalModules).toString();
        }
        if(portalModuleQuery.isEmpty()){
            return portalCriteria;
        }
        return combineQueries(QueryParser.Operator.OR, portalCriteria, portalModuleQuery);
    }
    /**
     * Retrieves the option field IDs for a given module ID, using the
     * dynamic UDF fields for asset and CMDB modules.
     *
     * @param moduleId the module ID
     * @return a list of field IDs
     * @throws Exception if an error occurs during fetching fields
     */
    public List<String> getFieldID(Long moduleId) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        List<String> fieldIds = new ArrayList<>();
        List<SDModule> entities = new ArrayList<>();
        boolean isAssetCMDB = isAssetCMDB(moduleId);
        if (isAssetCMDB) {
            // asset_asset reads every module of category "asset", the cmdb module every module of
            // category "cmdb".
            String category = getModuleName(moduleId).equals("asset_asset") ? "asset" : "cmdb";
            Predicate<SDModule> predicate = m -> category.equals(m.getCategoryName());
            entities = SDModuleUtil.getAllModuleListByPredicate(predicate);
        } else {
            // Any other module reads the fields of the entity on the thread's API request, which
            // must be an SDModule.
            entities.add((SDModule) apiRequest.entity);
        }

        for (SDModule entity : entities) {
            if (!isAssetCMDB) {
                addOptionFieldID(fieldIds, entity.getFields());
            } else {
                // Fetch UDFHolder fields for Asset and CMDB, using only the first one.
                List<Field> udfHolder = EntityFields.getUDFHolderFields(entity);
                // Entities without a UDF holder field contribute no field IDs.
                if (udfHolder == null || udfHolder.isEmpty()) {
                    continue;
                }
                Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder.get(0));
                addOptionFieldID(fieldIds, udfFields.values());
            }
        }
        return fieldIds;
    }

    /**
     * A field counts when the entity it references, or any ancestor of that entity, is named
     * "option".
     */
    public void addOptionFieldID (List<String> fieldIds, Collection<Field> fields) {
        for (Field field : fields) {
            Entity refEntity = field.getRefEntity();
            if (isOption(refEntity)) {
                fieldIds.add(String.valueOf(field.getId()));
            }
        }
    }

    /**
     * Walks the parent chain until it finds "option" or runs out of parents.
     */
    public boolean isOption(Entity entity) {
        if (entity == null) {
            return false;
        }
        if ("option".equals(entity.getName())) {
            return true;
        }
        return isOption(entity.getParentEntity());
    }

    /**
     * Returns the name of the topmost ancestor of the entity, or its own name when it has no
     * parent.
     */
    public String getLuceneReferModule(Entity entity) {
        if (entity.getParentEntity() == null) {
            return entity.getName();
        }
        return getLuceneReferModule(entity.getParentEntity());
    }

    /**
     * Decided by module name only; these two modules get per-helpdesk indexing, a fixed batch size
     * and UDF-based option fields elsewhere in this class.
     */
    public boolean isAssetCMDB(Long moduleId) throws Exception {
        String moduleName = getModuleName(moduleId);
        return "asset_asset".equals(moduleName) || "cmdb".equals(moduleName);
    }

    /**
     * Returns a copy of the module's fields that refer to the given module, or an empty list when
     * the name is the module itself, is unknown or has no referring fields. The name is resolved
     * through getSearchModuleID, so a base-table name also works.
     */
    public List<String> getReferFields(Long moduleId, String referModuleName) throws Exception {
        List<String> fields = new ArrayList<>();
        Long referModuleId = getSearchModuleID(referModuleName);
        if (moduleId.equals(referModuleId)) {
            return fields;
        }
        List<String> allReferFields = ALL_REFER_FIELDS.get(moduleId).get(referModuleId);
        fields = new ArrayList<>(allReferFields == null ? List.of() : allReferFields);
        return fields;
    }

    /**
     * Groups hit IDs by their "module" value in hit order; hits without an id are skipped.
     */
    public HashMap<String, List<String>> getAdminResultsMap(List<ResultObject> results) {
        HashMap<String, List<String>> adminModuleMap = new HashMap<>();
        for (ResultObject result : results) {
            String module = result.getValue("module");
            String id = result.getValue("id");
            if (id != null) {
                if (adminModuleMap.containsKey(module)) {
                    adminModuleMap.get(module).add(id);
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(id);
                    adminModuleMap.put(module, ids);
                }
            }
        }
        return adminModuleMap;
    }

    /**
     * Extracts submodule fields that match the given valid search fields.
     */
    private HashMap<Long, ArrayList<String>> getSubModuleFields(ArrayList<String> validSearchIn, Long moduleId, boolean isFieldSearch) {
        HashMap<Long, ArrayList<String>> subModuleFieldsMap = new HashMap<>();
        HashMap<Long, String> subModuleDetails = ALL_SUBMODULE_MAP.get(moduleId);
        if (subModuleDetails == null || subModuleDetails.isEmpty()) {
            return subModuleFieldsMap;
        }

        // In a field search a requested field that belongs to a submodule is moved from
        // validSearchIn to that submodule, so a field shared by two submodules goes only to the
        // first one iterated. In an all-fields search every submodule with search fields gets
        // "all_fields".
        for (Long subModuleId : subModuleDetails.keySet()) {
            HashMap<String, String> subFields = ALL_SEARCH_FIELDS.get(subModuleId);
            if (subFields == null || subFields.isEmpty()) {
                continue;
            }

            ArrayList<String> matchingFields = new ArrayList<>();
            if (isFieldSearch) {
                Set<String> allSubModuleZsFields = new HashSet<>(subFields.values());
                Iterator<String> iter = validSearchIn.iterator();
                while (iter.hasNext()) {
                    String field = iter.next();
                    if (allSubModuleZsFields.contains(field)) {
                        matchingFields.add(field);
                        iter.remove(); // Remove matched field from validSearchIn
                    }
                }
            } else {
                matchingFields.add("all_fields");
            }

            if (!matchingFields.isEmpty()) {
                subModuleFieldsMap.put(subModuleId, matchingFields);
            }
        }

        return subModuleFieldsMap;
    }

    /**
     * Searches the submodules of a module and collects the parent record IDs of the matching submodule records.
     * Runs one search per submodule over the fields mapped to it.
     *
     * @param moduleId - Parent module ID
     * @param subModuleFieldsMap - Map of submodule IDs to field lists
     * @param searchTerm - Search term
     * @param isExactSearch - Whether to use exact phrase matching (double quotes)
     * @param userId - User ID for search
     * @return OR query over the parent IDs, or an empty string when nothing matches
     * @throws Exception if search fails
     */
    private String getSubModuleParentIdsFromSearch(Long moduleId, HashMap<Long, ArrayList<String>> subModuleFieldsMap,
                                                    String searchTerm, boolean isExactSearch, Long userId) throws Exception {
        HashMap<Long, String> subModuleDetails = ALL_SUBMODULE_MAP.get(moduleId);
        Set<String> parentIds = new LinkedHashSet<>();

        // Search each submodule separately
        for (Map.Entry<Long, ArrayList<String>> entry : subModuleFieldsMap.entrySet()) {
            Long subModuleId = entry.getKey();
            ArrayList<String> fieldsToSearch = entry.getValue();
            // parentIdField comes from ALL_SUBMODULE_MAP and names the fetched field that carries
            // the parent record ID; submodules without it are skipped.
            String parentIdField = subModuleDetails.get(subModuleId);

            if (fieldsToSearch.isEmpty() || parentIdField == null) {
                continue;
            }

            String subModuleFieldQuery;
            // An exact search uses a quoted phrase, otherwise the term is processed with the first
            // boolean off, unlike the main query, which passes the global operator choice there.
            if (isExactSearch) {
                subModuleFieldQuery = QueryUtil.processQuery("\"" + searchTerm + "\"", "",
                        fieldsToSearch.toArray(new String[0]), false, false, false, false, false, false, false, false, true, false);
            } else {
                subModuleFieldQuery = QueryUtil.processQuery(searchTerm, "",
                        fieldsToSearch.toArray(new String[0]), false, true, true, true, true, true, true, false, true, false);
            }
            if (subModuleFieldQuery.isEmpty()) {
                continue;
            }

            String portalCriteria = "";
            Query subModuleIdFilter = QueryHelper.formORCriteriaQuery("module_id", List.of(getZSModuleID(subModuleId).toString()));
            // The portal filter follows the parent module's helpdesk flag, and the submodule's own
            // index module ID always limits the search.
            StringBuilder portalQuery = isHelpdeskSpecific(moduleId) ? getPortalQuery(moduleId) : new StringBuilder();

            if (!portalQuery.toString().isEmpty()) {
                portalCriteria = combineQueries(QueryParser.Operator.AND, portalQuery.toString(), subModuleIdFilter.toString());
            } else {
                portalCriteria = subModuleIdFilter.toString();
            }
            String subModuleQuery = combineQueries(QueryParser.Operator.AND, subModuleFieldQuery, portalCriteria);

            logger.log(Level.INFO, "The submodule query is {0}", subModuleQuery.toString());

            ArrayList<String> subModuleFieldsToFetch = new ArrayList<>();
            subModuleFieldsToFetch.add("id");
            subModuleFieldsToFetch.add(parentIdField);
            subModuleFieldsToFetch.add("search_module_id");

            OPSearchInputQueryObject subModuleSearchInput = new OPSearchInputQueryObject(subModuleQuery);
            // At most 200 submodule hits are read per submodule, so only their parent IDs reach
            // the filter.
            subModuleSearchInput.setNoOfResults(200);
            subModuleSearchInput.setFieldToFetch(subModuleFieldsToFetch);
            subModuleSearchInput.setZuid(userId.toString());
            subModuleSearchInput.setValidationDisabled(false);
            OPSearchResults subModuleSearchResults = OPSearchAgentAPI.search("1", subModuleSearchInput);
            List<ResultObject> subModuleResults = subModuleSearchResults.getResults();

            // Collect parent IDs
            if (subModuleResults != null && !subModuleResults.isEmpty()) {
                for (ResultObject result : subModuleResults) {
                    String parentId = result.getValue(parentIdField);
                    if (parentId != null) {
                        parentIds.add(parentId);
                    }
                }
            }
        }

        if (parentIds.isEmpty()) {
            return "";
        }

        // Build final OR query over the collected parent IDs
        return QueryHelper.formORCriteriaQuery("id", new ArrayList<>(parentIds)).toString();
    }

    /**
     * Names of admin modules whose ISHELPDESKSPECIFIC equals the flag; a null or empty name list
     * returns every such module.
     */
    public List<String> getAdminModulesUsed(List<String> adminFields, boolean isHelpDeskSpecific) throws Exception {
        ArrayList<String> adminModules = new ArrayList<>();
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "ISADMIN"), true, 0);

        cri = cri.and(new Criteria(Column.getColumn("SearchModule", "ISHELPDESKSPECIFIC"), isHelpDeskSpecific, 0));
        if (adminFields != null && !adminFields.isEmpty()) {
            Criteria fieldCriteria = new Criteria(Column.getColumn("SearchModule", "NAME"), adminFields.toArray(), 8);
            cri = cri.and(fieldCriteria);
        }

        DataObject modules = getSearchModules().getDataObject("SearchModule", cri);
        if (!(modules == null || modules.isEmpty())) {
            Iterator iter = modules.getRows("SearchModule");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                adminModules.add(row.getString("NAME"));
            }
        }
        return adminModules;
    }

    /**
     * When the thread carries the luceneSearchInAllPortal value, whatever it says, and the module
     * is neither Request nor Solution, the filter covers every portal where the user may see the
     * module: one helpdeskid term for one portal, an OR otherwise. getPortalIdsForLuceneSearch
     * returns [0] when no portal qualifies, giving a filter on 0. All other cases filter on the
     * thread's current helpdesk.
     */
    public StringBuilder getPortalQuery(Long moduleId) throws Exception {
        String acrossPortalSearchEnabled = (String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal");

        StringBuilder extraQuery = new StringBuilder();
        if (acrossPortalSearchEnabled != null && !moduleId.equals(getSearchModuleID("Request")) && !moduleId.equals(getSearchModuleID("Solution"))) {
            ArrayList<Long> portalIds = getPortalIdsForLuceneSearch(moduleId);
            if (portalIds.size() == 1) {
                extraQuery = new StringBuilder(QueryUtil.processQuery(portalIds.get(0).toString(), "", new String[]{"helpdeskid"}));
            } else {
                List<String> helpdeskList = portalIds.stream().map(String::valueOf).collect(Collectors.toList());
                extraQuery = new StringBuilder(QueryHelper.formORCriteriaQuery("helpdeskid", helpdeskList).toString());
            }
        } else {
            extraQuery = new StringBuilder(QueryUtil.processQuery(MDHThreadLocal.getHelpdesk().toString(), "", new String[]{"helpdeskid"}));
        }
        return extraQuery;
    }

    /**
     * Builds a JSON criteria tree for LuceneQueryConverter. Request: SDAdmin users get no scope;
     * technicians get one role-based rule (ViewScopedReq, ViewQueueReq or ViewAssociatedSiteData,
     * checked in that order) ORed with sharing rules, and technicians with none of those roles get
     * an empty scope. Requesters see their own requests or ones shared with them, with all
     * requesters, their site or their department. asset_asset uses AssetDataIndexUtil's criteria
     * ANDed; other modules get no scope.
     */
    public StringBuilder getModuleScope(String moduleName, Long userId) throws Exception {
        Long zsModuleId = getZSModuleID(getSearchModuleID(moduleName));
        JSONObject jsonCriteria = new JSONObject();
        if ("Request".equals(moduleName)) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                return new StringBuilder();
            }
            JSONArray criteriaArray = new JSONArray();

            JSONObject requesterCrit = new JSONObject();
            requesterCrit.put("field", "requester");
            requesterCrit.put("condition", "EQUALS");
            requesterCrit.put("value", userId.toString());

            if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                // The technician's queues become string IDs used both for the queue rule and the
                // shared_group rule.
                AeSdpBridgeInterface shareBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                Hashtable shareQueues = shareBridge.getQueuesOfTech(userId);
                List<String> queueIDs = new ArrayList<>();
                if (!shareQueues.isEmpty()) {
                    queueIDs = (List<String>) shareQueues.keySet().stream().map(String::valueOf).collect(Collectors.toList());
                }

                JSONObject ownerCrit = new JSONObject();
                ownerCrit.put("field", "owner");
                ownerCrit.put("condition", "EQUALS");
                ownerCrit.put("value", userId.toString());

                // ViewScopedReq: requests the technician owns or requested.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId)) {
                    criteriaArray.put(ownerCrit);
                    criteriaArray.put(requesterCrit);
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)) {
                    if (queueIDs != null && !queueIDs.isEmpty()) {
                        JSONObject fieldCriteria = new JSONObject();
                        fieldCriteria.put("field", "queue");
                        fieldCriteria.put("condition", "IN");
                        fieldCriteria.put("value", queueIDs);
                        criteriaArray.put(fieldCriteria);
                    }
                    JSONObject userCriteria = new JSONObject();
                    JSONArray groupCriteriaArray = new JSONArray();
                    groupCriteriaArray.put(ownerCrit);
                    groupCriteriaArray.put(requesterCrit);
                    userCriteria.put("operator", "OR");
                    userCriteria.put("criteria", groupCriteriaArray);
                    criteriaArray.put(userCriteria);
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData", userId)) {
                    List<String> sites = TechSiteMappingUtil.getInstance().getAssociatedSites(userId).stream().map(String::valueOf).collect(Collectors.toList());
                    if (!sites.isEmpty()) {
                        JSONObject siteFieldCriteria = new JSONObject();
                        siteFieldCriteria.put("field", "site");
                        siteFieldCriteria.put("condition", "IN");
                        siteFieldCriteria.put("value", sites);
                        criteriaArray.put(siteFieldCriteria);
                    }
                    JSONObject userCriteria = new JSONObject();
                    JSONArray siteCriteriaArray = new JSONArray();
                    siteCriteriaArray.put(ownerCrit);
                    siteCriteriaArray.put(requesterCrit);
                    userCriteria.put("criteria", siteCriteriaArray);
                    userCriteria.put("operator", "OR");
                    criteriaArray.put(userCriteria);
                } else {
                    return new StringBuilder();
                }

                // Sharing rules for technicians: shared with the technician, shared with one of
                // the technician's queues, or shared with all technicians.
                JSONArray shareCriteriaArray = new JSONArray();
                JSONObject sharedTechCrit = new JSONObject();
                sharedTechCrit.put("field", "shared_tech");
                sharedTechCrit.put("condition", "EQUALS");
                sharedTechCrit.put("value", userId.toString());
                shareCriteriaArray.put(sharedTechCrit);

                if (queueIDs != null && !queueIDs.isEmpty()) {
                    JSONObject sharedGroupCrit = new JSONObject();
                    sharedGroupCrit.put("field", "shared_group");
                    sharedGroupCrit.put("condition", "IN");
                    sharedGroupCrit.put("value", queueIDs);
                    shareCriteriaArray.put(sharedGroupCrit);
                }
                JSONObject sharedAllCrit = new JSONObject();
                sharedAllCrit.put("field", "shared_all");
                sharedAllCrit.put("condition", "EQUALS");
                sharedAllCrit.put("value", "technician");
                shareCriteriaArray.put(sharedAllCrit);

                JSONObject shareCrit = new JSONObject();
                shareCrit.put("operator", "OR");
                shareCrit.put("criteria", shareCriteriaArray);
                criteriaArray.put(shareCrit);
            } else {
                criteriaArray.put(requesterCrit);

                JSONArray shareCriteriaArray = new JSONArray();
                JSONObject sharedUserCrit = new JSONObject();
                sharedUserCrit.put("field", "shared_user");
                sharedUserCrit.put("condition", "EQUALS");
                sharedUserCrit.put("value", userId.toString());
                shareCriteriaArray.put(sharedUserCrit);

                JSONObject sharedAllCrit = new JSONObject();
                sharedAllCrit.put("field", "shared_all");
                sharedAllCrit.put("condition", "EQUALS");
                sharedAllCrit.put("value", "requester");
                shareCriteriaArray.put(sharedAllCrit);

                // Site and department rules are added only when the requester has a site or
                // department.
                Long userSiteId = ServiceDeskUtil.getInstance().getUserSite(userId);
                if (userSiteId != null) {
                    JSONObject sharedSiteCrit = new JSONObject();
                    sharedSiteCrit.put("field", "shared_site");
                    sharedSiteCrit.put("condition", "EQUALS");
                    sharedSiteCrit.put("value", userSiteId.toString());
                    shareCriteriaArray.put(sharedSiteCrit);
                }
                Long userDeptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
                if (userDeptId != null) {
                    JSONObject sharedDeptCrit = new JSONObject();
                    sharedDeptCrit.put("field", "shared_dept");
                    sharedDeptCrit.put("condition", "EQUALS");
                    sharedDeptCrit.put("value", userDeptId.toString());
                    shareCriteriaArray.put(sharedDeptCrit);
                }
                JSONObject shareCrit = new JSONObject();
                shareCrit.put("operator", "OR");
                shareCrit.put("criteria", shareCriteriaArray);
                criteriaArray.put(shareCrit);
            }
            // All collected rules are ORed at the top level, so a request matching any one of them
            // is visible.
            jsonCriteria.put("criteria", criteriaArray);
            jsonCriteria.put("operator", "OR");
        } else if ("asset_asset".equals(moduleName)) {
            JSONArray criteriaArray = AssetDataIndexUtil.getInstance().getAssetScopeCriteria(userId);
            if (criteriaArray.isEmpty() == false) {
                jsonCriteria.put("criteria", criteriaArray);
                jsonCriteria.put("operator", "AND");
            }
        }
        // No rules means an empty string, which combineQueries drops, so the search is not
        // restricted.
        if (jsonCriteria.isEmpty()) {
            return new StringBuilder();
        }
        LuceneQueryConverter queryConverter = new LuceneQueryConverter(zsModuleId);
        StringBuilder techScope = new StringBuilder(queryConverter.convert(jsonCriteria));
        return techScope;
    }

    /**
     * Collects the pending records of a module and indexes them; asset and CMDB modules are processed per helpdesk.
     *
     * @param moduleId  Search module ID
     * @param baseTable Table from which the pending records to be added
     * @param isReindex Indicates whether this call is from Reindex operation
     * @return Returns the number of records picked for re-indexing in this operation
     */
    public Long indexDocuments(Long moduleId, String baseTable, boolean isReindex) throws Exception {
        JSONObject inputInfo = new JSONObject();
        inputInfo.put("module_id", moduleId);
        inputInfo.put("base_table", baseTable);
        Long reIndexCount = 0l;
        // Before migration is complete, adds come from ReIndexRecords; afterwards from
        // PendingIndexRecords. Updates and deletes always come from PendingIndexRecords, and a
        // reindex run reads only ReIndexRecords operation 4 rows.
        boolean isMigrationCompleted = "true".equals(getLuceneSettingValue("Ismigrationcompleted"));
        if (isAddingRecords) {
            logger.log(Level.INFO, "INDEXING DOCUMENTS IS DELAYED.");
            return 0l;
        }

        // Each set sorts descending, so records are processed from the highest primary key down.
        Set<Long> pkValuesForAdd = new TreeSet<>(Collections.reverseOrder());
        Set<Long> pkValuesForUpdate = new TreeSet<>(Collections.reverseOrder());
        Set<Long> pkValuesForDelete = new TreeSet<>(Collections.reverseOrder());
        Set<Long> pkValuesForReIndex = new TreeSet<>(Collections.reverseOrder());

        // Asset and CMDB modules are read and sent helpdesk by helpdesk, with the thread set to
        // each helpdesk and restored in the finally block; other modules are read once without a
        // helpdesk filter. An exception ends the helpdesk loop and is logged at INFO.
        if (isAssetCMDB(moduleId)) {
            Long currentHelpdesk = MDHThreadLocal.getHelpdesk();
            try {
                Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
                for (Long helpDeskId : helpdeskIDs) {
                    MDHThreadLocal.setHelpdeskId(helpDeskId);
                    if (isReindex) {
                        pkValuesForReIndex = getAllPKColumnValues(moduleId, OPERATION_REINDEX, "ReIndexRecords", helpDeskId);
                        // The returned count sums only reindex records and stays zero for normal
                        // runs; reindexDocuments passes it to endReindex.
                        reIndexCount += pkValuesForReIndex.size();
                    } else {
                        pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD, "ReIndexRecords", helpDeskId);
                        if (isMigrationCompleted) { // migration completed
                            pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD, "PendingIndexRecords", helpDeskId);
                        }
                        pkValuesForUpdate = getAllPKColumnValues(moduleId, OPERATION_UPDATE, "PendingIndexRecords", helpDeskId);
                        pkValuesForDelete = getAllPKColumnValues(moduleId, OPERATION_DELETE, "PendingIndexRecords", helpDeskId);
                    }
                    inputInfo.put("helpdesk_id", helpDeskId);
                    indexDocuments(inputInfo, pkValuesForAdd, pkValuesForUpdate, pkValuesForDelete, pkValuesForReIndex);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while getting helpdesk specific data to index", e);
            } finally {
                MDHThreadLocal.setHelpdeskId(currentHelpdesk);
            }
        } else {
            if (isReindex) {
                pkValuesForReIndex = getAllPKColumnValues(moduleId, OPERATION_REINDEX, "ReIndexRecords", null);
                reIndexCount += pkValuesForReIndex.size();
            } else {
                pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD, "ReIndexRecords", null);
                if (isMigrationCompleted) { // migration completed
                    pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD, "PendingIndexRecords", null);
                }
                pkValuesForUpdate = getAllPKColumnValues(moduleId, OPERATION_UPDATE, "PendingIndexRecords", null);
                pkValuesForDelete = getAllPKColumnValues(moduleId, OPERATION_DELETE, "PendingIndexRecords", null);
            }
            indexDocuments(inputInfo, pkValuesForAdd, pkValuesForUpdate, pkValuesForDelete, pkValuesForReIndex);
        }
        return reIndexCount;
    }

    public void indexDocuments(JSONObject inputInfo, Set<Long> pkValuesForAdd, Set<Long> pkValuesForUpdate, Set<Long> pkValuesForDelete, Set<Long> pkValuesForReIndex) throws Exception
    {

        // An update is sent as a delete followed by an add: update IDs join both sets after the
        // emptiness check. Reindex records go first, then deletes in batches of DeleteQuerySize,
        // then adds. For example DeleteQuerySize 100 and 250 IDs give batches of 100, 100 and 50,
        // the last sent because its index is the final one.
        Long moduleId = inputInfo.getLong("module_id");
        int delKeyLen;
        Date date = new Date();
        logger.log(Level.FINE, "START time is :::::::::{0}", date.toString());
        int addKeyLen = pkValuesForAdd.size();
        int updateKeyLen = pkValuesForUpdate.size();
        delKeyLen = pkValuesForDelete.size();
        int reIndexKeyLen = pkValuesForReIndex.size();
        logger.log(Level.FINE, "pkValuesForAdd is calling ::::::::::  {0}", addKeyLen);
        logger.log(Level.FINE, "pkValuesForUpdate is calling ::::::::::  {0}", updateKeyLen);
        logger.log(Level.FINE, "pkValuesForDelete is calling ::::::::::  {0}", delKeyLen);
        logger.log(Level.FINE, "pkValuesForReIndex is calling ::::::::::  {0}", reIndexKeyLen);
        // All four sets empty means nothing is queued for this module, so nothing is sent.
        if ((addKeyLen == 0) && (updateKeyLen == 0) && (delKeyLen == 0) && (reIndexKeyLen == 0))
        {
            logger.log(Level.FINE, "No Data Available");
            return;
        }
        // Merging after the check keeps an update-only run from looking empty; sizes are
        // recomputed because the merged sets grew.
        pkValuesForDelete.addAll(pkValuesForUpdate);
        pkValuesForAdd.addAll(pkValuesForUpdate);
        addKeyLen = pkValuesForAdd.size();
        delKeyLen = pkValuesForDelete.size();
        try
        {
            if (reIndexKeyLen > 0)
            {
                addDocumentsToIndex(inputInfo, pkValuesForReIndex, true);
            }
            if (delKeyLen > 0)
            {
                Set<Long> pkValuesDeleteSubList = new TreeSet<Long>(Collections.reverseOrder());
                int deleteQuerySize = Integer.parseInt(getLuceneSettingValue("DeleteQuerySize"));
                JSONArray deleteArray = new JSONArray();
                JSONObject deleteJSON;
                int i = 0;
                for (Long id : pkValuesForDelete)	
                {
                    pkValuesDeleteSubList.add(id);
                    deleteJSON = new JSONObject();
                    deleteJSON.put("ZSOID", "1");
				   // "pk_moduleId", the same ENTITY_ID getModuleData writes, so the delete hits
				   // the document that was added; for example record 3456 of module 12 gives
				   // "3456_12".
				   deleteJSON.put("ENTITY_ID", id + "_" + moduleId);
					deleteJSON.put("MODULE_ID", getZSModuleID(moduleId).toString());
					deleteJSON.put("CHANGE_TYPE", OPERATION_DELETE.toString());
					 deleteJSON.put("CHANGE_DATA", new JSONObject().put("id", id));
                    deleteArray.put(deleteJSON);
                    // A batch is sent when it reaches DeleteQuerySize or when the last ID is
                    // reached.
                    if ((pkValuesDeleteSubList.size() == deleteQuerySize) || (i == (pkValuesForDelete.size() - 1)))
                    {
                        OPIndexAgentAPI.notifyBulkChange(deleteArray);
                        // Only delete-queue rows are removed here; update rows in the batch stay
                        // queued until the add path removes them after the record is sent again.
                        Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0); //No I18N
                        cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValuesDeleteSubList.toArray(),8); //No I18N
                        cri = cri.and(Column.getColumn("PendingIndexRecords", "OPERATIONID"), OPERATION_DELETE , 0); //No I18N
                        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                        pkValuesDeleteSubList.clear();
                        deleteArray.clear();
                    }
                    i++;
                }
            }
        }
        catch (Exception exp)
        {
            logger.log(Level.INFO, "Exception while deleting data from index file  {0}", exp);
        }
        if (addKeyLen > 0)
        {
            long startTime = System.currentTimeMillis();
            addDocumentsToIndex(inputInfo, pkValuesForAdd, false);
            long totalTime = System.currentTimeMillis() - startTime;
            logger.log(Level.INFO, "Time taken for adding documents to index for module id {0} is {1} milliseconds", new Object[]{moduleId, totalTime});
        }
    }

    /**
     * Sends records in batches of 500 for asset and CMDB modules, otherwise IndexquerySize. Each
     * batch is loaded by getModuleData, sent as a reindex or a bulk change, and its queue rows are
     * removed: ReIndexRecords operation 4 for a reindex, PendingIndexRecords add and update rows
     * after migration, ReIndexRecords add rows before it. Queue rows are removed even when no data
     * came back; a fetch or send exception ends the method and leaves the rest queued.
     */
    private void addDocumentsToIndex(JSONObject inputInfo, Set<Long> pkValuesForAdd, boolean reIndex)
    {
        long queryTime = 0L;
        try
        {
            Set<Long> pkValuesAddSubList = new TreeSet<Long>(Collections.reverseOrder());
            String baseTable = inputInfo.getString("base_table");
            Long moduleId = inputInfo.getLong("module_id");
            Long zsModuleId = getZSModuleID(moduleId);
            String moduleName = getModuleName(moduleId);
            boolean isMigrationCompleted = "true".equals(getLuceneSettingValue("Ismigrationcompleted"));
            int indexQuerySize;
            if (isAssetCMDB(moduleId))
            {
                indexQuerySize = 500;
            }
            else
            {
                indexQuerySize = Integer.parseInt(getLuceneSettingValue("IndexquerySize"));
            }
            int i = 0;
            for (Long id : pkValuesForAdd)
            {
                pkValuesAddSubList.add(id);
                // A batch is flushed when full or at the last ID; for example 1200 IDs with a size
                // of 500 give 500, 500 and 200.
                if ((pkValuesAddSubList.size() == indexQuerySize) || (i == (pkValuesForAdd.size() - 1)))
                {
                    logger.log(Level.INFO, "Fetching data from table {0} for module {1}", new Object[]{baseTable, moduleName});
                    long startTime = System.currentTimeMillis();
                    JSONArray dataJsonArr = getModuleData(moduleId, pkValuesAddSubList);
                    queryTime += System.currentTimeMillis() - startTime;
                    if (!dataJsonArr.isEmpty())
                    {
                        if (reIndex)
                        {
                            OPIndexAgentAPI.notifyModuleReindexChange("1", zsModuleId.toString(), dataJsonArr); //No I18N
                        }
                        else
                        {
                            OPIndexAgentAPI.notifyBulkChange(dataJsonArr);
                        }
                    }
                    // A failed queue deletion is logged with the module and keys and the next
                    // batch still runs, so those rows are sent again on a later run.
                    try
                    {         
                        if(reIndex)
                        {
                            Criteria cri = new Criteria(Column.getColumn("ReIndexRecords", "MODULEID"), moduleId, 0); //No I18N
                            cri = cri.and(Column.getColumn("ReIndexRecords", "PKCOLUMNVALUE"), pkValuesAddSubList.toArray(), 8); //No I18N
                            cri = cri.and(Column.getColumn("ReIndexRecords", "OPERATIONID"), OPERATION_REINDEX , 0); //No I18N
                            logger.log(Level.INFO, "Criteria before deletion for module id {0} is {1}",new Object[]{moduleId,cri});
                            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                        }
                        else if (isMigrationCompleted)
                        {
                            Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0); //No I18N
                            cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValuesAddSubList.toArray(), 8); //No I18N
                            cri = cri.and(Column.getColumn("PendingIndexRecords", "OPERATIONID"), new Long[]{OPERATION_ADD, OPERATION_UPDATE}, 8); //No I18N
                            logger.log(Level.INFO, "Criteria before deletion for module id {0} is {1}",new Object[]{moduleId,cri});
                            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                        }
                        else
                        {                            
                            Criteria cri = new Criteria(Column.getColumn("ReIndexRecords", "MODULEID"), moduleId, 0); //No I18N
                            cri = cri.and(Column.getColumn("ReIndexRecords", "PKCOLUMNVALUE"), pkValuesAddSubList.toArray(), 8); //No I18N
                            cri = cri.and(Column.getColumn("ReIndexRecords", "OPERATIONID"), OPERATION_ADD, 0); //No I18N
                            logger.log(Level.INFO, "Criteria before deletion for module id {0} is {1}",new Object[]{moduleId,cri});
                            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                        }
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.INFO, "Module id is {0}", moduleId);
                        logger.log(Level.INFO, "PK column values are {0}", pkValuesAddSubList);
                        logger.log(Level.INFO, "Exception while deletion of entries in PendingIndexRecords", e);
                    }
                    pkValuesAddSubList.clear();
                }
                i++;
            }
        }
        catch (Exception exp)
        {
            logger.log(Level.INFO, "Exception while indexing data  {0}", exp);
        }
        logger.log(Level.INFO, "Total query time is ::::::::: {0}", queryTime);
    }

    /**
     * Only a module in the triggered state notifies the index of a start and moves to in progress;
     * any other state does nothing.
     */
    public void startReindex(String ZSOID, Long zsModuleID) throws Exception
    {
        String canStartReindex = getReIndexState(zsModuleID);
        if ("reindex_triggered".equals(canStartReindex))
        {
            OPIndexAgentAPI.notifyModuleReindexStartChange(ZSOID, zsModuleID.toString());
            updateReindexState (zsModuleID, "reindex_in_progress");
        }
    }

    /**
     * Only a module in progress reports the reindexed count and returns to completed.
     */
    public void endReindex(String ZSOID, Long zsModuleID, Long reIndexCount) throws Exception
    {
        String canEndReindex = getReIndexState(zsModuleID);
        if ("reindex_in_progress".equals(canEndReindex))
        {
            OPIndexAgentAPI.notifyModuleReindexEndChange(ZSOID, zsModuleID.toString(), reIndexCount);
            updateReindexState (zsModuleID, "reindex_completed");
        }
    }

    /**
     * The cached row details of one index module, or null when the ID is unknown.
     */
    public JSONObject getZSModule (Long zsModuleID) throws Exception
    {
        HashMap<Long, JSONObject> ziaSearchDetails = getZiaSearchModules();
        return ziaSearchDetails.get(zsModuleID);
    }

    /**
     * The map from processZSModuleDO, cached under ZIA_SEARCH_MODULE for the ZiaSearchModule
     * table; when the cache throws it is rebuilt from the table without caching.
     */
    public HashMap<Long, JSONObject> getZiaSearchModules () throws Exception
    {
        List tableName = new ArrayList(1);
        tableName.add("ZiaSearchModule");
        HashMap<Long, JSONObject> ziaSearchDetails = null;
        try
        {
            ziaSearchDetails = (HashMap<Long, JSONObject>) CacheUtil.getFromCache("ZIA_SEARCH_MODULE", tableName, false);
            if (ziaSearchDetails == null)
            {
                ziaSearchDetails = processZSModuleDO();
                CacheUtil.addToCache("ZIA_SEARCH_MODULE", ziaSearchDetails, tableName);
            }
        }
        catch(Exception ex)
        {
            ziaSearchDetails = processZSModuleDO();
        }
        return ziaSearchDetails;
    }

    /**
     * Maps each ZSMODULEID to its reindex state and the two field-usage counters that
     * addIndexColumnName advances; an empty table gives an empty map.
     */
    public HashMap<Long, JSONObject> processZSModuleDO () throws Exception
    {
        HashMap<Long, JSONObject> ziaSearchDetails = new HashMap<Long, JSONObject>();
        DataObject ziaSearchDO = DataAccessUtil.getInstance().get("ZiaSearchModule", (Criteria) null);  //No I18N
        if (ziaSearchDO != null && !ziaSearchDO.isEmpty())
        {
            Iterator<Row> iterator = ziaSearchDO.getRows("ZiaSearchModule");
            ziaSearchDetails = new HashMap<Long, JSONObject>();
            while (iterator.hasNext())
            {
                Row row = iterator.next();
                Long zsModuleID = row.getLong("ZSMODULEID");
                JSONObject details = new JSONObject();
                details.put("REINDEXSTATE", row.getString("REINDEXSTATE"));
                details.put("ZSLONGFIELD", row.getLong("ZSLONGFIELD"));
                details.put("ZSSTRINGFIELD", row.getLong("ZSSTRINGFIELD"));
                ziaSearchDetails.put(zsModuleID, details);
            }
        }
        return ziaSearchDetails;
    }

    /**
     * Null when the module is unknown; a row with no REINDEXSTATE has no such key in its JSON, so
     * getString throws.
     */
    public String getReIndexState(Long zsModuleID) throws Exception
    {
        JSONObject ziaSearchDetails = getZSModule(zsModuleID);
        if (ziaSearchDetails != null)
        {
            return ziaSearchDetails.getString("REINDEXSTATE");
        }
        return null;
    }

    public void updateReindexState (Long zsModuleID, String state) throws Exception
    {
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaSearchModule");
        Criteria criteria = new Criteria(Column.getColumn("ZiaSearchModule", "ZSMODULEID"), zsModuleID, 0, false);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("REINDEXSTATE", state);
        ResourcesUtil.getInstance().update(updateQuery);
    }


    /**
     * Selects the primary key twice: aliased as its own column name, which getJSONDataToIndex
     * reads as the record id, and aliased as its index field name from IndexColumn. The other
     * configured columns of the base table follow under their index field names, "*" entries are
     * skipped, addJoins adds the joined tables, rows are sorted by primary key and, when
     * pkColumnValues is not null, limited to those keys.
     */
    public SelectQuery getSelectQuery(Long moduleId, String baseTable, String pkColumnName, ArrayList pkColumnValues) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTable));
        Column col = Column.getColumn(baseTable, pkColumnName);
        SortColumn sc = new SortColumn(col, true);
        sql.addSortColumn(sc);
        DataObject dObj = getAllTables(moduleId);
        sql.addSelectColumn(Column.getColumn(baseTable, pkColumnName, pkColumnName));
        HashMap<String, String> selectColumnList = getIndexColumnName(getIndexTableID(dObj, baseTable));
        sql.addSelectColumn(Column.getColumn(baseTable, pkColumnName, selectColumnList.get(pkColumnName)));
        String selectColumn = null;
        Iterator<String> keyIterator = selectColumnList.keySet().iterator();
        while (keyIterator.hasNext())
        {
            selectColumn = keyIterator.next();
            if ((selectColumn != null) && (!(selectColumn.equalsIgnoreCase("*")) && !(selectColumn.equalsIgnoreCase(pkColumnName))))
            {
                sql.addSelectColumn(Column.getColumn(baseTable, selectColumn, selectColumnList.get(selectColumn)));
            }
        }

        addJoins(sql, baseTable, moduleId);
        if (pkColumnValues != null)
        {
            Criteria cri = new Criteria(Column.getColumn(baseTable, pkColumnName), pkColumnValues.toArray(), 8);
            sql.setCriteria(cri);
        }
        logger.log(Level.FINE, "Select Query is calling {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * Reads the base table's primary key and HELPDESKID plus every column of each given sub table,
     * joined from the base table through each foreign key the metadata defines between them, for
     * the given keys only.
     */
    private SelectQuery getSubSelectQuery(Long moduleID, ArrayList subTables, ArrayList pkColumnValues) throws Exception
    {
        String baseTableName = "";
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleID, 0); // No I18N
        Row row = getSearchModules().getRow("SearchModule", criteria);
        if (row != null)
        {
            baseTableName = (String) row.get("BASETABLE");
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTableName));
        TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTableName);
        // The returned column list is not used; the primary key is taken from the key definition
        // below.
        baseTableObj.getColumnList();
        String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
        sql.addSelectColumn(Column.getColumn(baseTableName, pkColumnName));
        sql.addSelectColumn(Column.getColumn(baseTableName, "HELPDESKID"));
        for (int k = 0; k < subTables.size(); k++)
        {
            String subTable = (String) subTables.get(k);
            sql.addSelectColumn(Column.getColumn(subTable, "*"));
            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(baseTableName, subTable);
            String[] parentColumnId = null;
            String[] childColumnId = null;
            Join join;
            if (fkdList != null)
            {
                for (ForeignKeyDefinition fkd : fkdList)
                {
                    parentColumnId = getStringArray(fkd.getFkColumns().toArray());
                    childColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    join = new Join(baseTableName, subTable, parentColumnId, childColumnId, 1);
                    sql.addJoin(join);
                }
            }
        }
        Criteria cri = new Criteria(Column.getColumn(baseTableName, pkColumnName), pkColumnValues.toArray(), 8);
        sql.setCriteria(cri);
        logger.log(Level.FINE, "sub module query is calling {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * Joins every IndexTable row that has a parent to that parent. The join direction follows
     * whichever table defines the foreign-key column. Without JOINWITH the join is plain and the
     * child's configured columns are selected under their index field names, with "*" expanding to
     * every child column unaliased. With JOINWITH only the foreign key containing that column is
     * used, through aliases, so one table can be joined twice, and "*" is not expanded. A failing
     * join is logged at FINE and skipped.
     */
    private void addJoins(SelectQuery sql, String baseTable, Long moduleId) throws Exception
    {
        DataObject dObj = null;
        dObj = getAllTables(moduleId);
        Row row = null;
        Join join = null;
        String childTable = null;
        String parentTable = null;
        String[] parentColumnId = null;
        String[] childColumnId = null;
        Long parentTableId = null;
        Iterator it = dObj.getRows("IndexTable"); // No I18N
        while (it.hasNext())
        {
            row = (Row) it.next();
            parentTableId = (Long) row.get("PARENTTABLEID");
            if (parentTableId == null)
            {
                continue;
            }
            childTable = (String) row.get("NAME");
            parentTable = getParentTable(dObj, parentTableId);
            String joinWith = (String) row.get("JOINWITH");
            String childTableAlias = (String) row.get("ALIAS");
            Long indexTableID = (Long) row.get("INDEXTABLEID");
            String parentTableAlias = getParentTableAlias(dObj, (Long) row.get("PARENTTABLEID"));
            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
            List<ColumnDefinition> columnList = null;
            if (fkdList != null)
            {
                for (ForeignKeyDefinition fkd : fkdList)
                {
                    String definedColumn = null;
                    try
                    {
                        definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.FINE, "Exception while getting metadata", e);
                    }
                    // When the parent table defines the first foreign-key column, the parent holds
                    // the reference; otherwise the child does and the column lists are swapped.
                    if (definedColumn != null)
                    {
                        parentColumnId = getStringArray(fkd.getFkColumns().toArray());
                        childColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    }
                    else
                    {
                        childColumnId = getStringArray(fkd.getFkColumns().toArray());
                        parentColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    }
                    try
                    {
                        HashMap<String, String> selectColumn = getIndexColumnName(indexTableID);
                        Iterator<String> selectColumnIter = selectColumn.keySet().iterator();
                        if (joinWith == null)
                        {
                            join = new Join(parentTable, childTable, parentColumnId, childColumnId, 1);
                            sql.addJoin(join);
                            String column = null;
                            while (selectColumnIter.hasNext())
                            {
                                column = selectColumnIter.next();
                                String columnAlias = selectColumn.get(column);
                                if ((column.equalsIgnoreCase("*")) || (column.equalsIgnoreCase("null")))
                                {
                                    if (column.equalsIgnoreCase("*"))
                                    {
                                        columnList = MetaDataUtil.getTableDefinitionByName(childTable).getColumnList();
                                        if (columnList != null)
                                        {
                                            for (ColumnDefinition cd : columnList)
                                            {
                                                sql.addSelectColumn(Column.getColumn(childTable, cd.getColumnName()));
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    sql.addSelectColumn(Column.getColumn(childTable, column, columnAlias));
                                }
                            }
                        }
                        else if (fkd.getFkColumns().contains(joinWith))
                        {
                            // The parent alias falls back to the table name, and an aliased join
                            // is only built when the child has an alias.
                            if (parentTableAlias == null)
                            {
                                parentTableAlias = parentTable;
                            }
                            if (childTableAlias != null)
                            {
                                String column = null;
                                join = new Join(parentTable, childTable, parentColumnId, childColumnId, parentTableAlias, childTableAlias, 1);
                                sql.addJoin(join);
                                while (selectColumnIter.hasNext())
                                {
                                    column = selectColumnIter.next();
                                    String columnAlias = selectColumn.get(column);
                                    if ((!column.equalsIgnoreCase("*")) && (!column.equalsIgnoreCase("null")))
                                    {
                                        sql.addSelectColumn(Column.getColumn(childTableAlias, column, columnAlias));
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.log(Level.FINE, "Exception is getting while trying to join ", ex);
                    }
                }
            }
        }
        
    }

    /**
     * NAME of the module's IndexTable row with that ID; the row must exist.
     */
    private String getParentTable(DataObject dObj, Long parentTableId) throws Exception
    {
        return (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, 0)).get("NAME");
    }

    private String getParentTableAlias(DataObject dObj, Long parentTableId) throws Exception
    {
        return (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, 0)).get("ALIAS");
    }

    /**
     * INDEXTABLEID of the module's IndexTable row with that NAME; the row must exist.
     */
    private Long getIndexTableID(DataObject dObj, String tableName) throws Exception
    {
        return (Long) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "NAME"), tableName, 0)).get("INDEXTABLEID");
    }

	/**
	 * The whole IndexTable table is cached under SEARCH_INDEX, and each call filters out the rows
	 * of one module.
	 */
	private DataObject getAllTables(Long moduleId) throws Exception {
		java.util.List tableName = new ArrayList(1);
		tableName.add("IndexTable");
		DataObject searchIndexTables = null;
		try {
			searchIndexTables = (DataObject) CacheUtil.getFromCache("SEARCH_INDEX");
			if (searchIndexTables == null) {
				searchIndexTables = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", (Criteria) null);
				CacheUtil.addToCache("SEARCH_INDEX", searchIndexTables, tableName);
			}
		} catch (Exception ex) {
			searchIndexTables = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", (Criteria) null);
		}
		return searchIndexTables.getDataObject("IndexTable", new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, 0));
	}


	/**
	 * Each element is converted with toString, so a null element throws.
	 */
	private String[] getStringArray(Object[] columnNames) {
		String[] tmp = new String[columnNames.length];

		int i = 0;
		for(Object tmpColumnName : columnNames) {
			tmp[i++] = tmpColumnName.toString();
		}
		return tmp;
	}

	/**
	 * Each element is parsed from its string form, so it must hold a whole number.
	 */
	private Long[] getLongArray(Object[] columnNames) {
		Long[] tmp = new Long[columnNames.length];

		int i = 0;
		for(Object tmpColumnName : columnNames) {
			tmp[i++] = Long.parseLong(tmpColumnName.toString());
		}
		return tmp;
	}

	/**
	 * Adds the queued keys of one module to the caller's set, filtered further by operation and
	 * helpdesk when those are not null. The set removes duplicate keys; a read error is logged and
	 * keeps the keys added so far.
	 */
	private void addPKColumnValues(final Set<Long> list, final String tableName, final String pkColumn, final Long moduleId, final Long operationId, final Long helpdeskId) throws Exception {
		final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, pkColumn));
		String module = "PendingIndexRecords".equals(tableName) ? "MODULEID" : "MODULEID";
		String operation = "PendingIndexRecords".equals(tableName) ? "OPERATIONID" : "OPERATIONID";
		String helpdesk = "PendingIndexRecords".equals(tableName) ? "HELPDESKID" : "HELPDESKID";
		Criteria criteria = new Criteria(Column.getColumn(tableName, module), moduleId, 0);
		if(operationId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, operation), operationId, 0));
		}
		if(helpdeskId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, helpdesk), helpdeskId, 0));
		}
		sql.setCriteria(criteria);
		SDQueryExecutor.execQuery(sql,new SDQueryExecutor.SDDataSetTransformer<Long>() {
			@Override
			public Long transform(final DataSet ds) {
				try {
					while(ds.next()) {
						list.add(ds.getAsLong(pkColumn));
					}
				} catch(final Exception e) {
					logger.log(Level.SEVERE, "Exception while getting the pending records", e);
				}
				return null;
			}
		});
	}

	/**
	 * Adds read the named queue table and any other table name gives an empty set; reindex always
	 * reads ReIndexRecords; update and delete read PendingIndexRecords. The set sorts descending.
	 */
	private Set<Long> getAllPKColumnValues(final Long moduleId, final Long operation, final String tableName, final Long helpdeskId) throws Exception {
		final Set<Long> list = new TreeSet<Long>(Collections.reverseOrder());
		if(OPERATION_ADD.equals(operation)) {
			if("PendingIndexRecords".equals(tableName)) {
				addPKColumnValues(list, "PendingIndexRecords", "PKCOLUMNVALUE", moduleId, OPERATION_ADD, helpdeskId);
			} else if("ReIndexRecords".equals(tableName)) {
				addPKColumnValues(list, "ReIndexRecords", "PKCOLUMNVALUE", moduleId, OPERATION_ADD, helpdeskId);
			}
		} else if(OPERATION_REINDEX.equals(operation)) {
			addPKColumnValues(list, "ReIndexRecords", "PKCOLUMNVALUE", moduleId, OPERATION_REINDEX, helpdeskId);
		} else {
			addPKColumnValues(list, "PendingIndexRecords", "PKCOLUMNVALUE", moduleId, operation, helpdeskId);
		}
		return list;
	}

	/**
	 * Replaces the module's reindex queue: old operation 4 rows are deleted, then one INSERT
	 * SELECT copies every base-table key into ReIndexRecords, with RECORDID equal to the key and
	 * HELPDESKID from the base table or the literal in the statement. System notifications are
	 * left out for the two notification tables. A completed module then moves to triggered, so the
	 * next executeIndexing run wraps the reindex in start and end notices.
	 */
	public String reIndexData(final String moduleName) throws Exception {
		String successMsg = "";
		try {
			String baseTable = getBaseTableName(moduleName);
			Long moduleID = getSearchModuleID(moduleName);
			if(baseTable != null && moduleID != null) {
				TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
				String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);

				SelectQuery countQuery = new SelectQueryImpl(Table.getTable(baseTable));
				countQuery.addSelectColumn(Column.getColumn(baseTable, pkColumnName).count());
				long count = getTableCount(countQuery, 1);

				// An empty base table skips the queue but still returns "success".
				if(count > 0L) {
					List<String> columns = baseTableObj.getColumnNames();
					Criteria cri = new Criteria(Column.getColumn("ReIndexRecords", "MODULEID"), moduleID, 0);
					cri = cri.and(Column.getColumn("ReIndexRecords", "OPERATIONID"), OPERATION_REINDEX, 0);
					SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
					String query = "";
					if(columns != null && columns.contains("HELPDESKID")) {
						query = "insert into ReIndexRecords(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID, HELPDESKID) SELECT " + pkColumnName + "," + moduleID + "," + pkColumnName + ", 4, HELPDESKID FROM " + baseTable;
					} else {
						query = "insert into ReIndexRecords(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID, HELPDESKID) SELECT " + pkColumnName + "," + moduleID + "," + pkColumnName + ", 4, 1 FROM " + baseTable;
					}
					if("RequestNotification".equalsIgnoreCase(baseTable)) {
						query = query + " WHERE IS_SYSTEM_NOTIFICATION = '0'";
					} else if("Arc_Notification".equalsIgnoreCase(baseTable)) {  //No I18N
						query = query + " WHERE NOTIFICATIONTYPE != 'system_notification'";
					}
					logger.log(Level.INFO, "insert query =  {0}", query);
					// A failed insert is only logged; the state change and the "success" result
					// still follow.
					try {
						SDQueryExecutor.execUpdate(query);
					} catch(Exception e) {
						logger.log(Level.SEVERE, "Exception while inserting rows to PendingIndexRecords for " + moduleName + " module", e);
					}
					Long zsModuleID = getZSModuleID(moduleID);
					String reIndexState = getReIndexState(zsModuleID);
					if("reindex_completed".equals(reIndexState)) {
						updateReindexState(getZSModuleID(moduleID),"reindex_triggered");
					}
				}
				successMsg = "success";
			} else {
				successMsg = "show_warning_message";
			}
		} catch(Exception ex) {
			// The exception message is returned in place of "success" and "show_warning_message",
			// so callers must treat any other value as an error.
			successMsg = ex.getMessage();
			logger.log(Level.SEVERE, "Exception while populating records for reindexing the data {0}", ex);
		}
		return successMsg;
	}

	/**
	 * Reads the first row's value at the given column position and parses it as a long; no row or
	 * a null value gives 0.
	 */
	public Long getTableCount(final SelectQuery sql, final int column) throws Exception {
		return (Long) SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Long>() {
			@Override
			public Long transform(final DataSet ds) throws SQLException {
				long value = 0L;

				if(ds.next() && ds.getValue(column) != null) {
					value = Long.parseLong("" + ds.getValue(column)); // NO I18N
				}
				return value;
			}
		});
	}

	/**
	 * Queues every search module for reindexing; reIndexData reports failures only through its
	 * ignored return value, so one failing module does not stop the others.
	 */
	public void triggerFullReindex() throws Exception {
		DataObject dObj = getSearchModules();
		Iterator<Row> it = dObj.getRows("SearchModule");
		while(it.hasNext()) {
			Row row = it.next();
			String moduleName = row.getString("NAME");
			reIndexData(moduleName);
		}
	}

	/**
	 * Resolves the module by NAME or BASETABLE and queues a delete for each key under the thread's
	 * helpdesk with one add call; an exception from it is logged and nothing is thrown. An unknown
	 * module queues nothing.
	 */
	public void deleteIndexRow(final Long[] pkColumnValue, final String tableName, final String columnName) throws Exception {
		try {
			Long moduleID = getSearchModuleID(tableName);
			DataObject deleteIndexDO = DataAccessUtil.getInstance().constructDataObject();
			if(moduleID != null) {
				for(Long woID : pkColumnValue) {
					Row indexRow = new Row("PendingIndexRecords");
					indexRow.set("MODULEID", moduleID);
					indexRow.set("PKCOLUMNVALUE", woID);
					indexRow.set("OPERATIONID", OPERATION_DELETE);
					indexRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
					deleteIndexDO.addRow(indexRow);
				}
				DataAccessUtil.getInstance().add(deleteIndexDO);
			}
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Unable to add delete operation id {0}", ex);
		}
	}

	/**
	 * Deletes each entry listed directly in the directory without descending into subdirectories.
	 */
	private void deleteDir(File file) throws Exception {
		File[] files = file.listFiles();
		for(int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			files[i].delete();
		}
	}

	/**
	 * Deletes files and then subfolders depth first; the folder itself is removed only if it is
	 * empty afterwards, so an entry that could not be deleted keeps its parent folders.
	 */
	private void deleteThisFolder(File delFolder) {
		logger.log(Level.INFO, "{0} exists(): {1}", new Object[]{String.valueOf(delFolder), delFolder != null && delFolder.exists()});
		if (delFolder != null && delFolder.exists()) {
			// All entries of the folder
			String[] list = delFolder.list();
			// Delete every entry
			for (String temp : list) {
				File delFile = new File(delFolder, temp);
				// if the entry is a directory call method recursively, otherwise simply delete the file
				if (delFile.isDirectory()) {
					deleteThisFolder(delFile);
				} else {
					delFile.delete();
				}
			}
			// Delete folder when empty
			if (delFolder.list().length == 0) {
				delFolder.delete();
			}
		}
	}

	/**
	 * Needs search enabled with migration complete and, when the load balancer is enabled, the
	 * load balancer must not have search disabled.
	 */
	public boolean isLuceneSearchEnabled() throws Exception {
		return isLuceneSearchEnabled(false) && (!AELoadbalancerUtil.getInstance().isEnabled() || !AELoadbalancerUtil.getInstance().isLuceneSearchDisabled());
	}

	/**
	 * The scheduled check ignores migration, so indexing runs while migration is pending; an empty
	 * or missing LuceneSettings table gives false.
	 */
	public boolean isLuceneSearchEnabled(final boolean isSchedule) throws Exception {
		boolean isEnabled = false;
		DataObject dObj = getLuceneSettings();
		if(!dObj.isEmpty() && dObj.containsTable("LuceneSettings")) {
			String enableSearch = getLuceneSettingValue("EnableSearch");
			String isMigrationCompleted = getLuceneSettingValue("IsmigrationCompleted");
			if(isSchedule) {
				isEnabled = enableSearch.equalsIgnoreCase("true");
			} else {
				isEnabled = enableSearch.equalsIgnoreCase("true") && isMigrationCompleted.equalsIgnoreCase("true");
			}
		}
		return isEnabled;
	}

	public void updateLuceneSettings(String category, String paramValue) throws Exception {
		UpdateQueryImpl updateLuceneSetting = new UpdateQueryImpl("LuceneSettings");
		Criteria criteria = new Criteria(Column.getColumn("LuceneSettings", "CATEGORY"), (Object) category, 0, false);
		updateLuceneSetting.setCriteria(criteria);
		updateLuceneSetting.setUpdateColumn("VALUE", paramValue);
		ResourcesUtil.getInstance().update(updateLuceneSetting);
	}

	/**
	 * The key is upper-cased, so "ZSStringField" reads the ZSSTRINGFIELD entry processZSModuleDO
	 * stored.
	 */
	public Long getZSFieldsUsage(Long zsModuleId, String fieldKey) throws Exception {
		JSONObject zsModuleDetails = getZSModule(zsModuleId);
		fieldKey = fieldKey.toUpperCase();
		return zsModuleDetails.getLong(fieldKey);
	}

	/**
	 * The upper-cased key is used directly as the ZiaSearchModule column to update.
	 */
	public void updateZSFieldsUsage(Long zsModuleId, String fieldKey, Long usageCount) throws Exception {
		UpdateQueryImpl updateZSModule = new UpdateQueryImpl("ZiaSearchModule");
		Criteria criteria = new Criteria(Column.getColumn("ZiaSearchModule", "ZSMODULEID"), zsModuleId, 0, false);
		updateZSModule.setCriteria(criteria);
		fieldKey = fieldKey.toUpperCase();
		updateZSModule.setUpdateColumn(fieldKey, usageCount);
		ResourcesUtil.getInstance().update(updateZSModule);
	}

	/**
	 * IDs of the search modules recorded as using the given admin module.
	 */
	public List<Long> getModulesUsed(Long moduleId) throws Exception {
		List<Long> moduleList = new ArrayList<Long>();
		DataObject mappingDO = ResourcesUtil.getInstance().get("AdminModuleMapping", new Criteria(Column.getColumn("AdminModuleMapping", "ADMINMODULEID"), moduleId, 0));
		if(mappingDO != null && !mappingDO.isEmpty() && mappingDO.containsTable("AdminModuleMapping")) {
			Iterator<Row> rowIterator = mappingDO.getRows("AdminModuleMapping");
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				Long searchModuleId = (Long) row.get("SEARCHMODULEID");
				moduleList.add(searchModuleId);
			}
		}
		return moduleList;
	}

	/**
	 * Records once that moduleId uses referModuleId; an existing mapping or a module referring to
	 * itself adds nothing.
	 */
	public void updateModulesUsed(Long moduleId, Long referModuleId) throws Exception {
		List<Long> modulesUsed = getModulesUsed(referModuleId);
		if(modulesUsed != null && !modulesUsed.contains(moduleId) && !moduleId.equals(referModuleId)) {
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			Row mappingRow = new Row("AdminModuleMapping");
			mappingRow.set("ADMINMODULEID", referModuleId);
			mappingRow.set("SEARCHMODULEID", moduleId);
			dObj.addRow(mappingRow);
			ResourcesUtil.getInstance().update(dObj);
		}
	}

	/**
	 * Returns a copy, so callers such as getFieldsSearch can add entries without changing the
	 * static map.
	 */
	public HashMap<String, String> getZSearchFields(Long moduleID) {
		return new HashMap<String, String>(ALL_SEARCH_FIELDS.get(moduleID));
	}

	/**
	 * PARENTTABLEID of every module row with that table name; a row without a parent adds null.
	 */
	private Set<Long> getParentTableIdList(String tableName, Long moduleId) throws Exception {
		Set<Long> parentTableSet = new HashSet<Long>();
		DataObject baseTableDO = getAllTables(moduleId);
		Criteria criteria = new Criteria(Column.getColumn("IndexTable", "NAME"), (Object) tableName, 0, false);
		Iterator it = baseTableDO.getRows("IndexTable", criteria);
		while(it.hasNext()) {
			Row row = (Row) it.next();
			parentTableSet.add(row.getLong("PARENTTABLEID"));
		}
		return parentTableSet;
	}

	/**
	 * Replaces query-syntax characters with "-"; for example "a(b):c" becomes "a-b--c".
	 */
	private String getSpcialCharactersValue(String content) throws Exception {
		// Replace special characters with '-'
		content = content.replaceAll("\\^","-");
		content = content.replaceAll("\\(","-");
		content = content.replaceAll("\\)","-");
		content = content.replaceAll("\\}","-");
		content = content.replaceAll("\\{","-");
		content = content.replaceAll("\\[","-");
		content = content.replaceAll("\\]","-");
		content = content.replaceAll("\"","-");
		content = content.replaceAll(";","-");
		content = content.replaceAll(":","-");
		return content;
	}

	/**
	 * Index column NAME to ZSFIELDNAME for one index table, in the order the rows are read; empty
	 * when the lookup fails.
	 */
	private HashMap<String, String> getIndexColumnName(Long indexTableID) {
		HashMap<String, String> selectColumnList = new LinkedHashMap<String, String>();
		try {
			Criteria c = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indexTableID, 0);
			DataObject indexColumnDO = getIndexColumn();
			Iterator<Row> it = indexColumnDO.getRows("IndexColumn", c);

			while(it.hasNext()) {
				Row row = it.next();

				String columnName = row.getString("NAME");
				String displayName = row.getString("ZSFIELDNAME");
				selectColumnList.put(columnName, displayName);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while getting index column names ", ex); // NO I18N
		}
		return selectColumnList;
	}

	/**
	 * The whole IndexColumn table, cached under INDEX_COLUMN; getAllIndexConfColumns caches the
	 * same table under SEARCH_INDEX_COLUMN.
	 */
	private DataObject getIndexColumn() throws Exception {
		java.util.List tableNames = new ArrayList(1);
		tableNames.add("IndexColumn");
		DataObject indexColumn = null;
		try {
			indexColumn = (DataObject) CacheUtil.getFromCache("INDEX_COLUMN");
			if (indexColumn == null) {
				indexColumn = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", (Criteria) null);
				CacheUtil.addToCache("INDEX_COLUMN", indexColumn, tableNames);
			}
		} catch(Exception ex) {
			indexColumn = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", (Criteria) null);
		}
		return indexColumn;
	}

	/**
	 * Builds a query from a changed joined table up to the base table: each step joins the current
	 * table to its parent through the first foreign key between them and selects the parent's
	 * primary key. The walk stops when no foreign key links the pair or the parent is the base
	 * table; when the IndexTable chain has no further parent, the base table is taken as the next
	 * parent. For A under B under the base: A to B, then B to base.
	 */
	private SelectQuery getUpdateQuery(Long moduleId, String baseTable, String refrenceTable, Long indexTableID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable(refrenceTable));
		DataObject dObj = getAllTables(moduleId);
		String parentTable = getParentTable(dObj, indexTableID);

		TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(refrenceTable);
		String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
		sql.addSelectColumn(Column.getColumn(refrenceTable, pkColumnName));
		while(true) {
			List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(refrenceTable, parentTable);
			if(fkdList == null || fkdList.isEmpty()) {
				break;
			}
			ArrayList<String> parentColumnId = new ArrayList<String>();
			ArrayList<String> childColumnId = new ArrayList<String>();
			ForeignKeyDefinition fkd = fkdList.get(0);
			parentColumnId.addAll(fkd.getFkColumns());
			childColumnId.addAll(fkd.getFkRefColumns());
			String childColumn = childColumnId.get(0);
			List referTableList = MetaDataUtil.getTableDefinitionByName(refrenceTable).getColumnNames();
			// When the referenced column exists in the current table, the lists are passed one way
			// round, otherwise swapped, so each join compares the current table's column with the
			// parent's.
			if(referTableList.contains(childColumn)) {
				getCriteriaForJoin(refrenceTable, parentTable, childColumnId, parentColumnId, sql);
			} else {
				getCriteriaForJoin(refrenceTable, parentTable, parentColumnId, childColumnId, sql);
			}
			TableDefinition bTableObj = MetaDataUtil.getTableDefinitionByName(parentTable);
			String pkName = (String) bTableObj.getPrimaryKey().getColumnList().get(0);
			sql.addSelectColumn(Column.getColumn(parentTable, pkName));
			if(parentTable.equalsIgnoreCase(baseTable)) {
				break;
			}
			refrenceTable = parentTable;
			indexTableID = getParentTableID(moduleId, indexTableID);
			if(indexTableID == null) {
				parentTable = baseTable;
			} else {
				parentTable = getParentTable(dObj, indexTableID);
			}
		}
		return sql;
	}

	/**
	 * Adds one join per column pair, each built from a single equality criteria between the two
	 * tables.
	 */
	private void getCriteriaForJoin(String referenceTable, String parentTable, ArrayList<String> childColumnId, ArrayList<String> parentColumnId, SelectQuery sql) {
		for(int i = 0; i < parentColumnId.size(); i++) {
			Criteria criteria = new Criteria(Column.getColumn(referenceTable, childColumnId.get(i)), Column.getColumn(parentTable, parentColumnId.get(i)), 0);
			Join join = new Join(referenceTable, parentTable, criteria, 1);
			sql.addJoin(join);
		}

	}

	/**
	 * PARENTTABLEID of the module's IndexTable row with that ID; null for a root row, which
	 * getUpdateQuery uses to switch to the base table.
	 */
	private Long getParentTableID(Long moduleId, Long indexTableId) throws Exception {
		DataObject dObj = getAllTables(moduleId);
		return (Long) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), indexTableId, 0)).get("PARENTTABLEID");
	}

	/**
	 * True when any configured valid column of the table changed in any row of the DataObject,
	 * where a row counts when getOriginalValue and get return different references. A "*" entry
	 * checks every column of the textDataType type. A table with no valid columns never counts.
	 */
	private boolean isValidColumn(String moduleName, String tableName, DataObject addedObj) throws Exception {
		boolean isValidColumn = false;
		ArrayList<String> validcolumnList = VALID_COLUMN_MAP.get(moduleName).get(tableName);
		if(validcolumnList != null) {
			for(String columnName : validcolumnList) {
				Iterator rowItr = addedObj.getRows(tableName);
				while(rowItr.hasNext()) {
					Row daobRow = (Row) rowItr.next();
					List<ColumnDefinition> columnList = null;
					if(columnName.equalsIgnoreCase("*")) {
						columnList = MetaDataUtil.getTableDefinitionByName(tableName).getColumnList();
						if(columnList != null) {
							for(ColumnDefinition cd : columnList) {
								if(cd.getDataType().equals(textDataType) && (daobRow.getOriginalValue(cd.getColumnName()) != daobRow.get(cd.getColumnName()))) {
									isValidColumn = true;
									break;
								}
							}
						}
					} else if(daobRow.getOriginalValue(columnName) != daobRow.get(columnName)) {
						isValidColumn = true;
						break;
					}
				}
			}
		}
		return isValidColumn;
	}


    /**
     * Appends the four table names each time it runs; getInstance calls it once.
     */
    private void invalidTableMap()
    {
        INVALID_TABLES.add("Task_Input");
        INVALID_TABLES.add("PendingIndexRecords");
        INVALID_TABLES.add("ACTableColumns");
        INVALID_TABLES.add("DynamicTables");
    }

    /**
     * Turns each result row into a JSON object keyed by the lower-cased column labels, with "id"
     * from the primary-key column and empty values skipped. For admin entities the configured
     * search fields are joined with spaces into "value" instead of kept, except that the User
     * module keeps them too, and "module" is added; for example NAME "Disk" and DESCRIPTION "Fast"
     * give value "Disk Fast". A failure is logged and returns the rows built so far.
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
     * Starts from a copy of the module's display-name map. Request limits requesters to three
     * fields and gives technicians "udf_fields". Every submodule's search fields are merged in, so
     * prefixes can target submodule fields. Exceptions are logged and rethrown.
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

    /**
     * Each segment ending with a colon is trimmed, lower-cased and looked up bare and with the
     * "$helpdeskId" suffix; for example "subject:status:open" checks "subject" and "status". Each
     * segment runs from just after the previous colon. No recognised field falls back to
     * getAllFields.
     */
    private ArrayList<String> getValidSearchFields(String searchData, HashMap<String, String> allFields , Long moduleId) throws Exception {

        try {
            ArrayList<String> validSearchFields = new ArrayList<>();

            if (searchData.indexOf(':') > 0) {
                int fromIndex = 0;
                int endIndex = searchData.indexOf(':');
                while (endIndex != -1) {
                    String fieldname = searchData.substring(fromIndex, endIndex).trim();
                    fieldname = fieldname.toLowerCase();
                    if (allFields.containsKey(fieldname)) {
                        validSearchFields.add(allFields.get(fieldname));
                    }
                    if (allFields.containsKey(fieldname + "$" + MDHThreadLocal.getHelpdesk())) {
                        validSearchFields.add(allFields.get(fieldname + "$" + MDHThreadLocal.getHelpdesk()));
                    }
                    fromIndex = endIndex + 1;
                    endIndex = searchData.indexOf(':', fromIndex);
                }
            } else {
                validSearchFields = getAllFields(moduleId);
            }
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
     * Requesters on Request search three fixed fields; every other case searches "all_fields".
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

    /**
     * Matches NAME only; null when no module has that name.
     */
    public Long getModuleId(String module) throws Exception {
        DataObject dobj = getSearchModules();
        Criteria crit = new Criteria(Column.getColumn("SearchModule", "NAME"), module, 0, false);
        Long id = (Long) dobj.getValue("SearchModule", "MODULEID", crit);
        return id;
    }

    /**
     * The cached row must exist, otherwise getString is called on null.
     */
    public String getModuleName(Long moduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row row = getSearchModules().getRow("SearchModule", criteria);
        return row.getString("NAME");
    }

    /**
     * Both NAME and BASETABLE must match; null when no row does.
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
     * Built once for every admin module and cached under ADMIN_MODULES for the AdminModule table.
     * A row with FIELDTYPE "id" marks the id field, all others are search fields, and
     * "searchFields" is set only when both exist. Returns null for a module that is not an admin
     * module or has no AdminModule rows.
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
                            String fieldType = row.getString("FIELDTYPE");
                            String fieldName = row.getString("FIELDNAME");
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
     * AuditOperation names are stored lower-cased, so the argument must be lower case; an unknown
     * name makes getLong throw.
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
     * Queues one record described by module, operation, primary_key_id and an optional helpdesk_id
     * that defaults to the thread's. "Add" is read as "insert", and the operation ID is looked up
     * in AuditOperation. Nothing is queued unless the helpdesk ID is positive and the record has
     * no PendingIndexRecords row for that module and key.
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
     * NAME of every IndexColumn row of the module's index tables; repeated names stay.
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
     * Scheduled entry. Runs when search is enabled, ignoring migration, or when migration is not
     * yet done. Reindexes triggered modules first, then drains each search module's pending queue;
     * a notification base table is drained only when its setting is "true". After a migration run
     * the migration setting becomes "true".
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
                        
                        // For example "Arc_Notification" has "Notification" at index 4 and uses
                        // the archive setting, RequestNotification uses IsConversationIndex, and a
                        // name starting with "Notification" takes the normal branch.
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
                // The setting is read again, so only a value that is still "false" is changed.
                if(getLuceneSettingValue("Ismigrationcompleted").equalsIgnoreCase("false")) { //No I18N
                    updateLuceneSettings("Ismigrationcompleted", "true");//No I18N
                }
            }
        }
    }
    
    /**
     * For each index module a triggered state is wrapped in startReindex and endReindex, the end
     * running in finally with the summed count even after an exception. Modules not triggered
     * still send any ReIndexRecords rows, without start or end notices.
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
     * Queues an update for each Request record under one add call; the rows carry no HELPDESKID
     * value, and a failure is printed rather than thrown.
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
     * Afterwards the thread's original portal is loaded again, except for Announcement across all
     * portals, where the helpdesk id is cleared. An empty result becomes [0], so callers always
     * get at least one id.
     */
    private ArrayList getPortalIdsForLuceneSearch(Long moduleId) throws Exception {

        ArrayList<Long> searchEnabledPortalIds = new ArrayList<Long>();
        List<Long> accessiblePortalIds = new ArrayList();
        // Exactly "false", ignoring case, limits the check to the current portal; any other value,
        // including none, checks every accessible portal.
        if ("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal"))) {
            accessiblePortalIds.add(MDHThreadLocal.getHelpdesk());
        } else {
            accessiblePortalIds.addAll(MDHSettings.getInstance().getAccessiblePortals().keySet());
        }
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
        // Each portal is loaded into the thread so the role checks see that portal's settings; the
        // finally block reloads the original one.
        for (Long portalId : accessiblePortalIds) {
            MDHThreadLocal.loadHelpdeskDetails(portalId);
            // Project, Request or ArcRequest, User, asset_asset, Solution and Announcement each
            // have their own permission check; any other module adds no portal and ends with [0].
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
                if (("Technician".equals(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")) || ("Requester".equals(userType) && sdpBridge.canRequesterAccessSolution())) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Announcement")) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements")) {
                searchEnabledPortalIds.add(portalId);
            }
        }
        } finally {
            if (currentHelpdeskId != null) {
                MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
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

    /**
     * The whole IndexColumn table, cached under SEARCH_INDEX_COLUMN; when the cache throws it is
     * read directly.
     */
    private DataObject getAllIndexConfColumns() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("IndexColumn");
        DataObject searchIndexColumns = null;
        Criteria crit = null;
        try {
            searchIndexColumns = (DataObject) CacheUtil.getFromCache("SEARCH_INDEX_COLUMN");
            if (searchIndexColumns == null) {
                searchIndexColumns = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", crit);
                CacheUtil.addToCache("SEARCH_INDEX_COLUMN", searchIndexColumns, tableName);
            }
        } catch (Exception ex) {
            searchIndexColumns = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", crit);
        }
        return searchIndexColumns;
    }

    /**
     * Null when the category is missing, so callers that parse the value throw.
     */
    public String getLuceneSettingValue(String categoryName) throws Exception {
        String columnValue = null;
        DataObject luceneDO = this.getLuceneSettings();
        Criteria criteria = new Criteria(Column.getColumn("LuceneSettings", "CATEGORY"), categoryName, 0, false);
        Row luceneSettingRow = luceneDO.getRow("LuceneSettings", criteria);
        if (luceneSettingRow != null) {
            columnValue = (String) luceneSettingRow.get("VALUE");
        }
        logger.log(Level.FINE, "luceneSettingRow {0}", columnValue);
        return columnValue;
    }

    /**
     * Cached under LUCENE_SETTINGS for the LuceneSettings table, read directly when the cache
     * throws.
     */
    public DataObject getLuceneSettings() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("LuceneSettings");
        DataObject luceneSettings;
        try {
            luceneSettings = (DataObject) CacheUtil.getFromCache("LUCENE_SETTINGS", tableName, false);
            if (luceneSettings == null) {
                luceneSettings = DataAccessUtil.getInstance().get("LuceneSettings", (Criteria) null);
                CacheUtil.addToCache("LUCENE_SETTINGS", luceneSettings, tableName);
            }
        } catch (Exception ex) {
            luceneSettings = DataAccessUtil.getInstance().get("LuceneSettings", (Criteria) null);
        }
        return luceneSettings;
    }

    /**
     * Expects a "SearchModule" array whose first object holds name, isHelpdeskSpecific and
     * basetable, plus the "IndexTable" and "IndexColumn" arrays that updateSearchModule reads. It
     * reserves a free index module ID, adds a ZiaSearchModule row with zero counters in the
     * completed state together with the SearchModule row, then adds tables and columns. Without a
     * free ID nothing is created.
     */
    public void createSearchModule(JSONObject searchModuleObject) {
        try {
            JSONArray searchModule = searchModuleObject.getJSONArray("SearchModule");
            JSONObject searchModuleJSONObject = searchModule.getJSONObject(0);
            String moduleName = searchModuleJSONObject.getString("name");
            boolean isHelpdeskSpecific = searchModuleJSONObject.getBoolean("isHelpdeskSpecific");
            Long zsModuleId = this.getAvailableSearchModuleID();
            if (zsModuleId != null) {
                String baseTable = searchModuleJSONObject.getString("basetable");
                DataObject searchModuleDO = ResourcesUtil.getInstance().constructDataObject();
                Row ziaSearchRow = new Row("ZiaSearchModule");
                ziaSearchRow.set("ZSMODULEID", zsModuleId);
                ziaSearchRow.set("ZSSTRINGFIELD", Long.valueOf(0));
                ziaSearchRow.set("ZSLONGFIELD", Long.valueOf(0));
                ziaSearchRow.set("REINDEXSTATE", "reindex_completed");
                searchModuleDO.addRow(ziaSearchRow);
                Row searchRow = new Row("SearchModule");
                searchRow.set("NAME", moduleName);
                searchRow.set("BASETABLE", baseTable);
                searchRow.set("INDEXBYFIELD", Boolean.valueOf(true));
                searchRow.set("ISHELPDESKSPECIFIC", isHelpdeskSpecific);
                searchRow.set("ZSMODULEID", zsModuleId);
                searchModuleDO.addRow(searchRow);
                ResourcesUtil.getInstance().add(searchModuleDO);
                this.updateSearchModule(searchModuleObject, moduleName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while adding the search module {0}", ex);
        }
    }

    /**
     * First ID in the inclusive ZSModuleStart to ZSModuleEnd range not used by a ZiaSearchModule
     * row; for 100 to 105 with 100 and 101 taken it returns 102.
     */
    public Long getAvailableSearchModuleID() throws Exception {
        Long zsModuleStart = Long.parseLong(this.getLuceneSettingValue("ZSModuleStart"));
        Long zsModuleEnd = Long.parseLong(this.getLuceneSettingValue("ZSModuleEnd"));
        Set<Long> ziaSearchModuleIDs = this.getZiaSearchModules().keySet();
        for (Long id = zsModuleStart; id <= zsModuleEnd; id++) {
            if (!ziaSearchModuleIDs.contains(id)) {
                return id;
            }
        }
        logger.log(Level.SEVERE, "No available module id is present in the given range.");
        return null;
    }

    /**
     * Adds the index tables first, then each IndexColumn entry whose tablename is among them. Its
     * comma lists are paired by position: the j-th columnname, displayname, tablealias,
     * refermodules and fieldtypes belong together. Columns already on that index table are
     * skipped, "technician" refers to the "user" module, and an unknown refer module skips the
     * column. A shorter list throws, ending the whole update before the maps are rebuilt.
     */
    public void updateSearchModule(JSONObject updateIndexColObject, String moduleName) {
        try {
            Long moduleID = this.getSearchModuleID(moduleName);
            JSONArray indexColumn = updateIndexColObject.getJSONArray("IndexColumn");
            JSONArray indexTable = updateIndexColObject.getJSONArray("IndexTable");
            addORUpdateIndexTable(indexTable, moduleID);
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < indexTable.length(); i++) {
                JSONObject obj = indexTable.getJSONObject(i);
                names.add(obj.getString("name"));
            }
            for (int i = 0; i < indexColumn.length(); i++) {
                JSONObject indexColumnJSONObject = indexColumn.getJSONObject(i);
                String tableName = indexColumnJSONObject.has("tablename") ? indexColumnJSONObject.getString("tablename") : null;
                if (names.contains(tableName)) {
                    String columnName = indexColumnJSONObject.has("columnname") ? indexColumnJSONObject.getString("columnname") : null;
                    String displayName = indexColumnJSONObject.has("displayname") ? indexColumnJSONObject.getString("displayname") : null;
                    String validColumns = indexColumnJSONObject.has("validcolumn") ? indexColumnJSONObject.getString("validcolumn") : null;
                    String tableAlias = indexColumnJSONObject.has("tablealias") ? indexColumnJSONObject.getString("tablealias") : null;
                    String fieldType = indexColumnJSONObject.has("fieldtypes") ? indexColumnJSONObject.getString("fieldtypes") : null;
                    String referModules = indexColumnJSONObject.has("refermodules") ? indexColumnJSONObject.getString("refermodules") : null;
                    if (tableAlias != null && !tableAlias.isEmpty()) {
                        if (columnName != null && !columnName.isEmpty() && displayName != null && !displayName.isEmpty()) {
                            String[] columnNames = columnName.split(",");
                            String[] displayNames = displayName.split(",");
                            String[] indexTableIds = tableAlias.split(",");
                            String[] referModuleNames = referModules.split(",");
                            String[] fieldTypes = fieldType.split(",");
                            for (int j = 0; j < columnNames.length; j++) {
                                Long indexTableID = getIndexTableID(indexTableIds[j], moduleID);
                                if (!this.getIndexColumnName(indexTableID).containsKey(columnNames[j])) {
                                    Long referModuleId = null;
                                    if ("technician".equalsIgnoreCase(referModuleNames[j])) {
                                        referModuleId = this.getModuleId("user");
                                    } else {
                                        referModuleId = this.getModuleId(referModuleNames[j]);
                                    }
                                    if (referModuleId != null) {
                                        this.addIndexColumnName(columnNames[j], displayNames[j], indexTableID, referModuleId, fieldTypes[j], moduleID);
                                        updateModulesUsed(moduleID, referModuleId);
                                    }
                                }
                            }
                        }
                        // Valid columns pair with tablealias by position too; a name already in
                        // VALID_COLUMN_MAP for that table is not added again.
                        if (validColumns != null && !validColumns.isEmpty()) {
                            String[] validColumn = validColumns.split(",");
                            String[] indexTableIds = tableAlias.split(",");
                            for (int k = 0; k < validColumn.length; k++) {
                                List validColumnList = VALID_COLUMN_MAP.get(moduleName).get(indexColumnJSONObject.getString("tablename"));
                                Long indexTableID = getIndexTableID(indexTableIds[k], moduleID);
                                if (validColumnList == null || !validColumnList.contains(validColumn[k])) {
                                    this.addValidColumnName(validColumn[k], indexTableID);
                                }
                            }
                        }
                    }
                }
            }
            this.isValidColumnMap();
            addSearchFields();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the column details in index column table {0}", ex);
        }
    }

    /**
     * Adds an IndexTable row only for an alias not yet stored as ALIAS or NAME of the module. The
     * parent ID is resolved from parenttablealias when the child is added, so the parent must
     * already be stored. Each row has its own add call, and the maps are rebuilt at the end.
     */
    private void addORUpdateIndexTable(JSONArray indexTableArray, Long moduleID) {
        try {
            for (int i = 0; i < indexTableArray.length(); i++) {
                DataObject indexTableDO = ResourcesUtil.getInstance().constructDataObject();
                JSONObject indexTableJSONObject = indexTableArray.getJSONObject(i);
                String indexTableName = indexTableJSONObject.getString("name");
                String alias = indexTableJSONObject.getString("alias");
                if (this.getIndexTableID(alias, moduleID) == null) {
                    Row indexRow = new Row("IndexTable");
                    indexRow.set("MODULEID", moduleID);
                    indexRow.set("NAME", indexTableName);
                    if (indexTableJSONObject.has("joinwith")) {
                        indexRow.set("JOINWITH", indexTableJSONObject.getString("joinwith"));
                    }
                    indexRow.set("ALIAS", alias);
                    if (indexTableJSONObject.has("parenttablealias")) {
                        indexRow.set("PARENTTABLEID", this.getIndexTableID(indexTableJSONObject.getString("parenttablealias"), moduleID));
                    }
                    indexTableDO.addRow(indexRow);
                    ResourcesUtil.getInstance().add(indexTableDO);
                }
            }
            this.isValidColumnMap();
            addSearchFields();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the table details in index table {0}", ex);
        }
    }

    /**
     * Allocates the next index field from the module's string or long counter; any type other than
     * "String" is long. A counter of 7 on a string column gives "lucene_char_7" and advances the
     * counter to 8. Nothing is added once the counter exceeds the ZSStringFieldLimit or
     * ZSLongFieldLimit setting; a counter equal to the limit is still used.
     */
    private void addIndexColumnName(String columnName, String displayName, Long indexTableID, Long referModuleID, String fieldType, Long moduleID) {
        try {
            Long zsModuleId = getZSModuleID(moduleID);
            boolean isStringType = fieldType.equalsIgnoreCase("String");
            String fieldKey = isStringType ? "ZSStringField" : "ZSLongField";
            Long fieldID = getZSFieldsUsage(zsModuleId, fieldKey);
            Long fieldLimit = Long.parseLong(this.getLuceneSettingValue(fieldKey + "Limit"));
            if (fieldID > fieldLimit) {
                logger.log(Level.SEVERE, "The field limit has been reached. Please contact the administrator to increase the limit.");
                return;
            }
            String fieldPrefix = isStringType ? "lucene_char_" : "lucene_long_";
            DataObject indexColumnDO = ResourcesUtil.getInstance().constructDataObject();
            Row indexColumnRow = new Row("IndexColumn");
            indexColumnRow.set("INDEXTABLEID", indexTableID);
            indexColumnRow.set("NAME", columnName);
            indexColumnRow.set("REFERMODULEID", referModuleID);
            indexColumnRow.set("ZSFIELDNAME", fieldPrefix + fieldID);
            indexColumnRow.set("DISPLAYNAME", displayName.toLowerCase());
            indexColumnDO.addRow(indexColumnRow);
            ResourcesUtil.getInstance().add(indexColumnDO);
            updateZSFieldsUsage(zsModuleId, fieldKey, fieldID + 1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the column details in index column table {0}", ex);
        }
    }

    private void addValidColumnName(String columnName, Long indexTableID) {
        try {
            DataObject validIndexColumnDO = ResourcesUtil.getInstance().constructDataObject();
            Row validColumnNameRow = new Row("ValidColumnConfiguration");
            validColumnNameRow.set("INDEXTABLEID", indexTableID);
            validColumnNameRow.set("NAME", columnName);
            validIndexColumnDO.addRow(validColumnNameRow);
            ResourcesUtil.getInstance().add(validIndexColumnDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the column details in index column table {0}", ex);
        }
    }

    /**
     * INDEXTABLEID of the module's IndexTable row whose ALIAS or NAME equals the value.
     */
    private Long getIndexTableID(String alias, Long moduleID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("IndexTable", "ALIAS"), alias, 0, false);
        cri = cri.or(new Criteria(Column.getColumn("IndexTable", "NAME"), alias, 0, false));
        Criteria cri1 = new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleID, 0);
        cri = cri.and(cri1);
        DataObject indexTableDORow = this.getAllTables(moduleID);
        Long indexTableID = (Long) indexTableDORow.getValue("IndexTable", "INDEXTABLEID", cri);
        return indexTableID;
    }

    /**
     * Rebuilt from scratch: per module, its ValidColumnConfiguration rows are grouped by the name
     * of their index table via getAllIndexTables. Every module gets an entry, empty when nothing
     * is configured, and two index tables with the same name share one list.
     */
    private void isValidColumnMap() throws Exception {
        try {
            VALID_COLUMN_MAP.clear();
            Iterator moduleIter = this.getSearchModules().getRows("SearchModule");
            while (moduleIter.hasNext()) {
                Row row = (Row) moduleIter.next();
                Long moduleID = (Long) row.get("MODULEID");
                String moduleName = (String) row.get("NAME");
                List<Long> indexTableIDs = new ArrayList<Long>();
                HashMap<String, ArrayList<String>> tableMap = new HashMap<String, ArrayList<String>>();
                Iterator tableIter = this.getAllTables(moduleID).getRows("IndexTable");
                while (tableIter.hasNext()) {
                    Row tableRow = (Row) tableIter.next();
                    indexTableIDs.add((Long) tableRow.get("INDEXTABLEID"));
                }
                Criteria criteria = new Criteria(Column.getColumn("ValidColumnConfiguration", "INDEXTABLEID"), indexTableIDs.toArray(), 8);
                DataObject validColumnDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ValidColumnConfiguration", criteria);
                Iterator validIter = validColumnDO.getRows("ValidColumnConfiguration");
                while (validIter.hasNext()) {
                    Row validRow = (Row) validIter.next();
                    String columnName = (String) validRow.get("NAME");
                    Long indextableID = validRow.getLong("INDEXTABLEID");
                    String indexTableName = (String) this.getAllIndexTables().get(indextableID);
                    if (tableMap.containsKey(indexTableName)) {
                        ArrayList<String> validColumnList = tableMap.get(indexTableName);
                        validColumnList.add(columnName);
                        tableMap.put(indexTableName, validColumnList);
                        continue;
                    }
                    ArrayList<String> columnNameList = new ArrayList<String>();
                    columnNameList.add(columnName);
                    tableMap.put(indexTableName, columnNameList);
                }
                VALID_COLUMN_MAP.put(moduleName, tableMap);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the ValidColumnConfiguration table.", ex);
        }
    }

    /**
     * INDEXTABLEID to NAME across all modules, cached under INDEX_TABLE; when the cache lookup
     * throws, null is returned.
     */
    private HashMap getAllIndexTables() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("IndexTable");
        HashMap searchIndexTables = null;
        try {
            searchIndexTables = (HashMap) CacheUtil.getFromCache("INDEX_TABLE", tableName, true);
            if (searchIndexTables == null) {
                searchIndexTables = new HashMap();
                DataObject searchIndexDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", (Criteria) null);
                Iterator it = searchIndexDO.getRows("IndexTable");
                while (it.hasNext()) {
                    Row indexRow = (Row) it.next();
                    Long indexTableID = indexRow.getLong("INDEXTABLEID");
                    String name = indexRow.getString("NAME");
                    searchIndexTables.put(indexTableID, name);
                }
                CacheUtil.addToCache("INDEX_TABLE", searchIndexTables, tableName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the IndexTable.");
            ex.printStackTrace();
        }
        return searchIndexTables;
    }

    /**
     * Resolves the name as getSearchEnabledModuleID does, asks the index to delete every document
     * of the module's index module, then deletes the SearchModule rows with that name; the rows
     * are deleted even when no index module ID is set.
     */
    public void deleteSearchModule(Entity entity) throws Exception{
        String entityName = entity.getName();
        if (entity instanceof SDModule && ((SDModule) entity).isCustomModule()) {
            Field idField = entity.getIdentifierField();
            if (idField != null) {
                entityName = idField.getTableName().toLowerCase();
            }
        }
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "NAME"), entityName, 0);
        DataObject dataObject = ResourcesUtil.getInstance().get("SearchModule", cri);
        if (dataObject != null && dataObject.containsTable("SearchModule")) {
            Row row = dataObject.getFirstRow("SearchModule");
            Long zsModuleID = row.getLong("ZSMODULEID");
            if (zsModuleID != null) {
                JSONObject deleteModuleObject = new JSONObject();
                deleteModuleObject.put("module_id", zsModuleID);
                OPIndexAgentAPI.indexForDeleteByCriteriaChange("1", zsModuleID.toString(), deleteModuleObject);
            }
        }
        ResourcesUtil.getInstance().delete(cri);
    }

    /**
     * Rebuilds both field maps from scratch: each IndexColumn row with a NAME maps its display
     * name to its index field, and a row referring to another module adds its field under that
     * module. A repeated display name keeps the last row read; ArcConversation also gets
     * arc_conv_description.
     */
    private void addSearchFields() throws Exception {
        ALL_SEARCH_FIELDS.clear();
        ALL_REFER_FIELDS.clear();
        Iterator<Row> it = getSearchModules().getRows("SearchModule");
        while (it.hasNext()) {
            Row row = it.next();
            Long moduleID = (Long) row.get("MODULEID");
            String name = row.getString("NAME");
            DataObject indexTableObj = getAllTables(moduleID);
            ArrayList<Long> indexTableIDS = new ArrayList<>();
            Iterator<Row> indexTableItr = indexTableObj.getRows("IndexTable");
            while (indexTableItr.hasNext()) {
                Row indexTableRow = indexTableItr.next();
                indexTableIDS.add(indexTableRow.getLong("INDEXTABLEID"));
            }
            Criteria colCri = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indexTableIDS.toArray(), 8);
            DataObject indexColObj = getAllIndexConfColumns();
            HashMap<String, String> searchMap = new HashMap<>();
            HashMap<Long, List<String>> referFieldsMap = new HashMap<>();
            Iterator<Row> indexColItr = indexColObj.getRows("IndexColumn", colCri);
            while (indexColItr.hasNext()) {
                Row indexColRow = indexColItr.next();
                String columnName = indexColRow.getString("NAME");
                if (columnName != null) {
                    String displayName = indexColRow.getString("DISPLAYNAME");
                    String zsFieldName = indexColRow.getString("ZSFIELDNAME");
                    Long referModuleID = indexColRow.getLong("REFERMODULEID");
                    if (displayName != null) {
                        searchMap.put(displayName, zsFieldName);
                    }
                    if (!referModuleID.equals(moduleID)) {
                        referFieldsMap.computeIfAbsent(referModuleID, k -> new ArrayList<String>()).add(zsFieldName);
                    }
                }
            }
            if ("ArcConversation".equals(name)) {
                searchMap.put("arc_conv_description", "arc_conv_description");
            }
            ALL_SEARCH_FIELDS.put(moduleID, searchMap);
            ALL_REFER_FIELDS.put(moduleID, referFieldsMap);
        }
    }

    /**
     * Deletes the named IndexColumn and ValidColumnConfiguration rows of one index table and drops
     * the table row once it has no columns left, then rebuilds the maps. The field counters are
     * not lowered, so removed field names are not handed out again.
     */
    public void removeIndexColumnName(String moduleName, String tableName, String[] columnNames) throws Exception {
        Long moduleID = getModuleId(moduleName);
        Long indexTableID = getIndexTableID(tableName, moduleID);
        Criteria colCri = new Criteria(Column.getColumn("IndexColumn", "NAME"), columnNames, 8);
        colCri = colCri.and(new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indexTableID, 0));
        ResourcesUtil.getInstance().delete(colCri);
        colCri = new Criteria(Column.getColumn("ValidColumnConfiguration", "NAME"), columnNames, 8);
        colCri = colCri.and(new Criteria(Column.getColumn("ValidColumnConfiguration", "INDEXTABLEID"), indexTableID, 0));
        ResourcesUtil.getInstance().delete(colCri);
        colCri = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indexTableID, 0);
        DataObject dObj = ResourcesUtil.getInstance().get("IndexColumn", colCri);
        // Drop the index table once it has no columns left
        if (dObj == null || dObj.isEmpty()) {
            colCri = new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), indexTableID, 0);
            ResourcesUtil.getInstance().delete(colCri);
        }
        this.isValidColumnMap();
        addSearchFields();
    }
  
  /**
   * Deletes descendants before the row itself; for table 5 with child 7 and grandchild 9 the
   * deletions run 9, 7, 5.
   */
  public void deleteIndexTableRow(Long moduleID, Long parentTableID) throws Exception {
    Criteria c = new Criteria(Column.getColumn("IndexTable", "PARENTTABLEID"), parentTableID, 0);
    DataObject DO = getAllTables(moduleID).getDataObject("IndexTable", c);
    if (DO != null && !DO.isEmpty()) {
      Iterator<Row> iterator = DO.getRows("IndexTable");
      while (iterator.hasNext()) {
        Row indexTableRow = iterator.next();
        Long indexTableID = indexTableRow.getLong("INDEXTABLEID");
        deleteIndexTableRow(moduleID, indexTableID);
      }
    } 
    
    logger.log(Level.INFO, "Deleting the IndexTable id ::::: {0}", new Object[] { parentTableID });
    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableID, 0));
  }
  
  /**
   * True when no element is larger than the one before; empty and one-element lists count as
   * descending, and each element must parse as a long.
   */
  private static boolean isListDescending(List<String> list) {
    int size = list.size();
    for (int i = 1; i < size; i++) {
      
      long val1 = Long.parseLong(list.get(i));
      long val2 = Long.parseLong(list.get(i - 1));
      if (val1 > val2) {
        return false;
      }
    } 
    return true;
  }
  
  /**
   * WorkOrder and the two notification tables are loaded through the bridge, Resources and CI
   * through AssetDataIndexUtil, and any other table through getSelectQuery with rows grouped per
   * record. Each record becomes an add change whose ENTITY_ID is "pk_moduleId" and whose data
   * carries search_module_id, which getPKIds uses to separate modules sharing one index module.
   */
  public JSONArray getModuleData(Long moduleId, Set<Long> pkIdSet) throws Exception {
    String table = getBaseTableName(moduleId);
    String pkColumnName = "";
    JSONArray dataArray = null;
    JSONArray indexArray = new JSONArray();
    ArrayList pkIdList = pkIdSet.stream().map(String::valueOf).collect(Collectors.toCollection(ArrayList::new));
    AeSdpBridgeInterface sdpBridge = null;
    
    boolean needBridge = ("WorkOrder".equals(table) || "RequestNotification".equals(table) || "Arc_Notification".equals(table));

    if (needBridge) {
      sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
    }
    if ("WorkOrder".equals(table)) {
      dataArray = sdpBridge.getWODataToIndex(pkIdList);
    } else if ("RequestNotification".equals(table)) {
      dataArray = sdpBridge.getConversationDataToIndex(pkIdList);
    } else if ("Arc_Notification".equals(table)) {
      dataArray = sdpBridge.getArcConversationDataToIndex(pkIdList);
    } else if ("Resources".equals(table) || "CI".equals(table)) {
      dataArray = AssetDataIndexUtil.getInstance().getAssetCIDataToIndex(pkIdList, moduleId);
    } else {
      TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(table);
      pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);

      SelectQuery sql = getSelectQuery(moduleId, table, pkColumnName, pkIdList);
      dataArray = getJSONDataToIndex(sql, table, moduleId);
      
      dataArray = groupJSONData(dataArray);
    } 
    
    if (dataArray != null && !dataArray.isEmpty()) {
      for (int i = 0; i < dataArray.length(); i++) {
        JSONObject dataJson = dataArray.getJSONObject(i);
        
        JSONObject indexJson = new JSONObject();
        indexJson.put("ZSOID", "1");
        indexJson.put("ENTITY_ID", dataJson.getLong("id") + "_" + moduleId);
        indexJson.put("MODULE_ID", getZSModuleID(moduleId));
        indexJson.put("CHANGE_TYPE", OPERATION_ADD.toString());
        dataJson.put("search_module_id", moduleId.toString());
        indexJson.put("CHANGE_DATA", dataJson);
        // The data object is stored in the change by reference, so removing the primary-key field
        // here still changes what is sent; for the bridge and asset tables the name is empty and
        // nothing is removed.
        pkColumnName = pkColumnName.toLowerCase();
        
        HashMap<String, String> searchFields = getFieldsSearch(moduleId);
        if (searchFields != null && !searchFields.containsValue(pkColumnName)) {
          dataJson.remove(pkColumnName);
        }
        indexArray.put(indexJson);
      } 
    }

    return indexArray;
  }
  
  /**
   * The module's row must exist.
   */
  private String getBaseTableName(Long moduleId) throws Exception {
    Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
    Row row = getSearchModules().getRow("SearchModule", criteria);
    return row.getString("BASETABLE");
  }
  
  /**
   * Joins can give several rows per record; rows are merged per id, and each field joins its
   * distinct values in first-seen order with spaces, so two rows of record 7 with tag "a" and "b"
   * give tag "a b". Record order is not kept.
   */
  private JSONArray groupJSONData(JSONArray dataArray) {
    Map<Long, Map<String, Set<String>>> groupedData = new HashMap<>();
    for (int i = 0; i < dataArray.length(); i++) {
      JSONObject data = dataArray.getJSONObject(i);
      Long id = data.getLong("id");
      groupedData.putIfAbsent(id, new HashMap<>());
      for (String key : data.keySet()) {
        if (!key.equals("id")) {
          groupedData.get(id).computeIfAbsent(key, k -> new LinkedHashSet<>()).add(data.getString(key));
        }
      } 
    } 
    JSONArray resultArray = new JSONArray();
    for (Map.Entry<Long, Map<String, Set<String>>> entry : groupedData.entrySet()) {
      JSONObject groupedJSON = new JSONObject();
      groupedJSON.put("id", entry.getKey().toString());
      for (Map.Entry<String, Set<String>> fieldEntry : entry.getValue().entrySet())
        groupedJSON.put(fieldEntry.getKey(), String.join(" ", fieldEntry.getValue())); 
      resultArray.put(groupedJSON);
    } 
    return resultArray;
  }
  
  /**
   * Picks the sub tables for the helpdesk from a copy of the cache. For the default helpdesk,
   * tables ending in "_" plus another helpdesk ID are dropped; for any other helpdesk only tables
   * ending in its own ID stay. With helpdesk 302 and tables UDF_A, UDF_A_302, UDF_A_305, only
   * UDF_A_302 stays. Tables with one column are skipped, the rest are read four at a time and
   * merged into the records.
   */
  private JSONArray mergeUDFData(JSONArray dataArray, Long moduleId, ArrayList pkValuesAddSubList, Long helpdeskID) throws Exception {
    List<String> cachedSubTables = ALL_SUBMODULE_TABLES.get(moduleId);
    // Filter a copy so the shared cache keeps the tables of every helpdesk
    ArrayList<String> indexSubTable = cachedSubTables != null ? new ArrayList<>(cachedSubTables) : null;
    if (helpdeskID != null && indexSubTable != null)
    {
      if (helpdeskID.equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
        Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
        helpdeskIDs.remove(helpdeskID);
        for (Long portalID : helpdeskIDs) {
          indexSubTable.removeIf(element -> element.endsWith("_" + portalID));
        }
      } else {
        indexSubTable.removeIf(element -> !element.endsWith("_" + helpdeskID));
      } 
    }
    ArrayList<String> subTablesList = new ArrayList<>();
    JSONArray udfArray = new JSONArray();
    int indexQuerySize = Integer.parseInt(getLuceneSettingValue("IndexquerySize"));
    if (indexSubTable != null && !indexSubTable.isEmpty()) {
      for (int k = 0; k < indexSubTable.size(); k++) {
        if (MetaDataUtil.getTableDefinitionByName(indexSubTable.get(k)).getColumnList().size() > 1)
        {
          subTablesList.add(indexSubTable.get(k));
        }
        // Query the sub tables in batches of four
        if (subTablesList.size() == 4 || k == indexSubTable.size() - 1) {
          SelectQuery sql = getSubSelectQuery(moduleId, subTablesList, pkValuesAddSubList);
          sql.setRange(new Range(1, indexQuerySize));
          udfArray.putAll(getJSONDataToIndex(sql, indexSubTable.get(k), moduleId));
          subTablesList.clear();
        } 
      } 
    }
    return mergeJSONArray(dataArray, udfArray);
  }
  
  /**
   * Keyed by the integer id: sub-table values overwrite or add fields of the matching record, and
   * sub-table rows with an unknown id become records of their own; the result order is not
   * defined.
   */
  private JSONArray mergeJSONArray(JSONArray dataArray, JSONArray udfArray) {
    Map<Integer, JSONObject> map = new HashMap<>();
    for (int i = 0; i < dataArray.length(); i++) {
      JSONObject obj = dataArray.getJSONObject(i);
      int id = obj.getInt("id");
      map.put(Integer.valueOf(id), new JSONObject(obj.toMap()));
    } 
    for (int j = 0; j < udfArray.length(); j++) {
      JSONObject obj = udfArray.getJSONObject(j);
      int id = obj.getInt("id");
      if (map.containsKey(Integer.valueOf(id))) {
        JSONObject existingObj = map.get(Integer.valueOf(id));
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
          String key = it.next();
          existingObj.put(key, obj.get(key));
        } 
        continue;
      } 
      map.put(Integer.valueOf(id), new JSONObject(obj.toMap()));
    } 
    
    JSONArray resultArray = new JSONArray();
    for (JSONObject value : map.values()) {
      resultArray.put(value);
    }
    return resultArray;
  }
  
  /**
   * Builds ALL_SUBMODULE_TABLES once during getInstance; modules with no IndexSubModuleTable rows
   * are left out.
   */
  private void addSubModuleTableName() throws Exception {
    Iterator it = getSearchModules().getRows("SearchModule");
    while (it.hasNext()) {
      Row row = (Row)it.next();
      Long moduleID = (Long)row.get("MODULEID");
      
      Criteria indexSubCri = new Criteria(Column.getColumn("IndexSubModuleTable", "MODULEID"), moduleID, 0);
      DataObject indexSubTableDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexSubModuleTable", indexSubCri);
      ArrayList<String> tableNames = new ArrayList<>();
      Iterator indexSubTableItr = indexSubTableDO.getRows("IndexSubModuleTable", indexSubCri);
      while (indexSubTableItr.hasNext()) {
        Row indexSubTableRow = (Row)indexSubTableItr.next();
        tableNames.add(indexSubTableRow.getString("NAME"));
      } 
      if (!tableNames.isEmpty())
        ALL_SUBMODULE_TABLES.put(moduleID, tableNames); 
    } 
  }
  
  /**
   * Restores the index from the backup path and rethrows any failure after logging it.
   */
  public void restoreIndexFromBackup(String backupPath, String password) throws Exception {
    logger.log(Level.INFO, "Restoring index from {0}", backupPath);
    try {
      MEOPBackUpAndRestoreAgentAPI.restore("1", backupPath, password);
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception while restoring index from backup {0}", ex);
      throw ex;
    } 
  }
  
  /**
   * Queues every row of each admin module's base table as an add, with the default helpdesk for
   * helpdesk-specific modules and no helpdesk otherwise. Each module's rows go in one add call; an
   * exception ends the loop for the remaining modules.
   */
  public void populateAdminRecords() {
    try {
      Criteria criteria = new Criteria(Column.getColumn("SearchModule", "ISADMIN"), Boolean.valueOf(true), 0);
      DataObject adminModules = getSearchModules().getDataObject("SearchModule", criteria);
      Iterator<Row> iterator = adminModules.getRows("SearchModule");
      while (iterator.hasNext()) {
        Row row = iterator.next();
        Long moduleId = row.getLong("MODULEID");
        String moduleName = row.getString("NAME");
        String baseTable = row.getString("BASETABLE");
        boolean isHelpdeskSpecific = row.getBoolean("ISHELPDESKSPECIFIC");
        TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
        String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
        
        Long helpdeskId = isHelpdeskSpecific ? MDHSettings.getInstance().getDefaultHelpdeskId() : null;
        
        logger.log(Level.INFO, "Adding static data for module {0} and base table is {1}", new Object[] { moduleName, baseTable });
        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTable));
        sql.addSelectColumn(Column.getColumn(baseTable, pkColumnName));
        DataObject pkDO = DataAccessUtil.getInstance().get(sql);
        if (pkDO != null && !pkDO.isEmpty()) {
          DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
          Iterator<Row> iter = pkDO.getRows(baseTable);
          while (iter.hasNext()) {
            Row pkRow = iter.next();
            Long pkId = pkRow.getLong(pkColumnName);
            Row insertRow = new Row("PendingIndexRecords");
            insertRow.set("MODULEID", moduleId);
            insertRow.set("PKCOLUMNVALUE", pkId);
            insertRow.set("OPERATIONID", Long.valueOf(1L));
            insertRow.set("HELPDESKID", helpdeskId);
            dataObject.addRow(insertRow);
          } 
          DataAccessUtil.getInstance().add(dataObject);
        } 
      } 
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while populating the data", e);
    } 
  }
  
  /**
   * Walks the base table's keys in pages of 2000 ordered by key, with the thread set to the given
   * helpdesk and restored afterwards. A delete sends each page straight to the index as delete
   * changes; an update collects the keys in UPDATE_LUCENE_INDEX for updateIndexDocuments. Another
   * page follows only when the last one held exactly 2000 rows, so any other operation stops after
   * the first page.
   */
  public void updateDocuments(String baseTable, String pkColumnName, Long moduleId, Long helpdeskId, Long operation) {
    int offset = 0;
    int fetchedRowCount = 0;
    Long portalID = MDHThreadLocal.getHelpdesk();
    try {
      MDHThreadLocal.setHelpdeskId(helpdeskId);
      do {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
        selectQuery.addSelectColumn(Column.getColumn(baseTable, pkColumnName));
        
        // Archived notifications are limited to the helpdesk through their work order, since the
        // notification rows are filtered only by this join.
        if ("Arc_Notification".equals(baseTable)) {
          Join join = new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, 2);
          Join join1 = new Join("Arc_Notify_WorkOrder", "Arc_WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2);
          selectQuery.addJoin(join);
          selectQuery.addJoin(join1);
          
          selectQuery.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"));
          selectQuery.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"));
          selectQuery.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
          
          Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder", "HELPDESKID"), helpdeskId, 0);
          selectQuery.setCriteria(criteria);
        } else if ("PortalUsers".equals(baseTable)) {
          selectQuery.addSelectColumn(Column.getColumn(baseTable, "ID"));
        } 
        
        // Fetch the records page by page, 2000 at a time
        DataAccessUtil.setRangeWithSort(selectQuery, new Range(offset, 2000), new SortColumn[] { new SortColumn(Column.getColumn(baseTable, pkColumnName), true) });
        DataObject baseTableDO = DataAccessUtil.getInstance().get(selectQuery);
        // A page holding the base table is processed and the offset advanced; otherwise the method
        // returns.
        if (baseTableDO == null || baseTableDO.containsTable(baseTable))
        {
          if (OPERATION_DELETE.equals(operation)) {
            JSONArray deleteArray = new JSONArray();
            fetchedRowCount = 0;
            Iterator<Row> iterator = baseTableDO.getRows(baseTable);
            while (iterator.hasNext()) {
              Row baseRow = iterator.next();
              Long pkValue;

              pkValue = baseRow.getLong(pkColumnName);
              JSONObject deleteJSON = new JSONObject();
              deleteJSON.put("ZSOID", "1");
              deleteJSON.put("ENTITY_ID", pkValue + "_" + moduleId);
              deleteJSON.put("MODULE_ID", getZSModuleID(moduleId).toString());
              deleteJSON.put("CHANGE_TYPE", operation.toString());
              deleteJSON.put("CHANGE_DATA", new JSONObject().put("id", pkValue));
              deleteArray.put(deleteJSON);
              fetchedRowCount++;
            } 
            if (fetchedRowCount > 0) {
              logger.log(Level.INFO, "Deleting {0} records from index for module {1} and helpdesk {2}", new Object[] { Integer.valueOf(fetchedRowCount), moduleId, helpdeskId });
              OPIndexAgentAPI.notifyBulkChange(deleteArray);
            } 
          } else if (OPERATION_UPDATE.equals(operation)) {

            fetchedRowCount = 0;
            Set<Long> updateSet = new HashSet<>();
            Iterator<Row> iterator = baseTableDO.getRows(baseTable);
            while (iterator.hasNext()) {
              Row baseRow = iterator.next();
              Long pkValue;
              pkValue = baseRow.getLong(pkColumnName);

              updateSet.add(pkValue);
              fetchedRowCount++;
            }
            if (fetchedRowCount > 0)
            {
              UPDATE_LUCENE_INDEX.computeIfAbsent(moduleId, k -> new HashSet<>()).addAll(updateSet);
            }
          }
          offset += 2000;
          continue;
        }   return;
      } while (fetchedRowCount == 2000);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while reindexing the data {0}", e);
    } finally {
      MDHThreadLocal.setHelpdeskId(portalID);
    } 
  }
  
  /**
   * Sends each collected module's keys as updates, so indexDocuments deletes and re-adds every
   * record; the empty add and delete sets must be mutable, because indexDocuments merges the
   * update keys into them. The map is cleared afterwards, including on modules that had no keys.
   */
  public void updateIndexDocuments() throws Exception {
    Iterator<Map.Entry<Long, Set<Long>>> iterator = UPDATE_LUCENE_INDEX.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Long, Set<Long>> entry = iterator.next();
      Long moduleId = entry.getKey();
      Set<Long> pkIdSet = entry.getValue();
      
      if (pkIdSet != null && !pkIdSet.isEmpty()) {
        logger.log(Level.INFO, "Updating {0} records in index for module {1} after index deletion", new Object[] { Integer.valueOf(pkIdSet.size()), moduleId });
        JSONObject inputInfo = new JSONObject();
        inputInfo.put("module_id", moduleId);
        inputInfo.put("base_table", getBaseTableName(moduleId));
        indexDocuments(inputInfo, new HashSet<>(), pkIdSet, new HashSet<>(), new HashSet<>());
      } 
    } 
    UPDATE_LUCENE_INDEX.clear();
  }
  
}
