package com.calvodex.servicedesk.lucene.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.zoho.agent.OPIndexAgentAPI;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import java.util.ArrayList;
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
    /**
     * Static caches shared by every instance, keyed by SearchModule MODULEID. They are cleared and
     * rebuilt by addSearchFields after each change to the index configuration.
     */
    private static final HashMap<Long, HashMap<String, String>> ALL_SEARCH_FIELDS = new LinkedHashMap<>();
    private static final HashMap<Long, HashMap<Long, List<String>>> ALL_REFER_FIELDS = new LinkedHashMap<>();
    /**
     * Module name, then IndexTable NAME, then the valid column names of that table. It is rebuilt
     * in full by isValidColumnMap.
     */
    private static final HashMap<String, HashMap<String, ArrayList<String>>> VALID_COLUMN_MAP = new LinkedHashMap<>();

    /**
     * Reads every IndexColumn row of every module, using the cached copy when there is one. If the
     * cache throws, it reads straight from persistence so the caller still gets rows.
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

    public DataObject getLuceneSettings() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("LuceneSettings");
        DataObject luceneSettings;
        // If the cache fails, the settings are read directly so lookups still work. The cache is
        // skipped in that case.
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
     * Only the first SearchModule entry is used. If getAvailableSearchModuleID finds no free id,
     * nothing is written and the error has already been logged there.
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
                // The string and long field counters both start at zero for a new module.
                ziaSearchRow.set("ZSSTRINGFIELD", Long.valueOf(0));
                ziaSearchRow.set("ZSLONGFIELD", Long.valueOf(0));
                ziaSearchRow.set("REINDEXSTATE", "reindex_completed");
                // The ZiaSearchModule and SearchModule rows go into one DataObject, so they are
                // added by a single add call.
                searchModuleDO.addRow(ziaSearchRow);
                Row searchRow = new Row("SearchModule");
                searchRow.set("NAME", moduleName);
                searchRow.set("BASETABLE", baseTable);
                searchRow.set("INDEXBYFIELD", Boolean.valueOf(true));
                searchRow.set("ISHELPDESKSPECIFIC", isHelpdeskSpecific);
                searchRow.set("ZSMODULEID", zsModuleId);
                searchModuleDO.addRow(searchRow);
                ResourcesUtil.getInstance().add(searchModuleDO);
                // This runs after the add so that getSearchModuleID can find the new module by
                // name.
                this.updateSearchModule(searchModuleObject, moduleName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while adding the search module {0}", ex);
        }
    }

    /**
     * Scans the inclusive range from ZSModuleStart to ZSModuleEnd and returns the first id not yet
     * used. For example, a range of 100 to 102 with 100 and 101 taken returns 102. A missing
     * setting makes Long.parseLong throw NumberFormatException.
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
     * The index tables are created first, so the table aliases in the column entries resolve to
     * INDEXTABLEIDs in the loop below.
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
            // A column entry is processed only when its tablename also appears as a name in this
            // payload's IndexTable array.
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
                            // The comma-separated lists are parallel by position. With columnname
                            // "a,b", tablealias "t1,t2" and refermodules "user,site", column a
                            // goes to t1 and refers to user, and b goes to t2 and refers to site.
                            String[] columnNames = columnName.split(",");
                            String[] displayNames = displayName.split(",");
                            String[] indexTableIds = tableAlias.split(",");
                            String[] referModuleNames = referModules.split(",");
                            String[] fieldTypes = fieldType.split(",");
                            for (int j = 0; j < columnNames.length; j++) {
                                Long indexTableID = getIndexTableID(indexTableIds[j], moduleID);
                                // Columns already present on the table are skipped, so sending the
                                // same payload twice does not add them again.
                                if (!this.getIndexColumnName(indexTableID).containsKey(columnNames[j])) {
                                    Long referModuleId = null;
                                    // A refer module of "technician" is stored against the "user"
                                    // module.
                                    if ("technician".equalsIgnoreCase(referModuleNames[j])) {
                                        referModuleId = this.getModuleId("user");
                                    } else {
                                        referModuleId = this.getModuleId(referModuleNames[j]);
                                    }
                                    // Columns whose refer module cannot be resolved are silently
                                    // skipped.
                                    if (referModuleId != null) {
                                        this.addIndexColumnName(columnNames[j], displayNames[j], indexTableID, referModuleId, fieldTypes[j], moduleID);
                                        updateModulesUsed(moduleID, referModuleId);
                                    }
                                }
                            }
                        }
                        if (validColumns != null && !validColumns.isEmpty()) {
                            // The validcolumn list pairs with the tablealias list by position, the
                            // same way as the column names.
                            String[] validColumn = validColumns.split(",");
                            String[] indexTableIds = tableAlias.split(",");
                            for (int k = 0; k < validColumn.length; k++) {
                                List validColumnList = VALID_COLUMN_MAP.get(moduleName).get(indexColumnJSONObject.getString("tablename"));
                                Long indexTableID = getIndexTableID(indexTableIds[k], moduleID);
                                // The check uses VALID_COLUMN_MAP as it was built before this loop
                                // started.
                                if (validColumnList == null || !validColumnList.contains(validColumn[k])) {
                                    this.addValidColumnName(validColumn[k], indexTableID);
                                }
                            }
                        }
                    }
                }
            }
            // After the writes, the valid-column cache and the search-field caches are rebuilt so
            // readers see the new configuration.
            this.isValidColumnMap();
            addSearchFields();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the column details in index column table {0}", ex);
        }
    }

    /**
     * Each table is added in its own call before the next entry is examined. A parenttablealias
     * must therefore name a table that comes earlier in the array or is already stored.
     */
    private void addORUpdateIndexTable(JSONArray indexTableArray, Long moduleID) {
        try {
            for (int i = 0; i < indexTableArray.length(); i++) {
                DataObject indexTableDO = ResourcesUtil.getInstance().constructDataObject();
                JSONObject indexTableJSONObject = indexTableArray.getJSONObject(i);
                String indexTableName = indexTableJSONObject.getString("name");
                String alias = indexTableJSONObject.getString("alias");
                // Tables whose alias, or name, already resolves in this module are left untouched.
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
     * Field types other than "String" (compared case-insensitively) are stored as long fields. The
     * ZS field name is the prefix plus the current counter. For example, a string counter of 5
     * gives "lucene_char_5", and the counter is then stored as 6.
     */
    private void addIndexColumnName(String columnName, String displayName, Long indexTableID, Long referModuleID, String fieldType, Long moduleID) {
        try {
            Long zsModuleId = getZSModuleID(moduleID);
            boolean isStringType = fieldType.equalsIgnoreCase("String");
            String fieldKey = isStringType ? "ZSStringField" : "ZSLongField";
            Long fieldID = getZSFieldsUsage(zsModuleId, fieldKey);
            Long fieldLimit = Long.parseLong(this.getLuceneSettingValue(fieldKey + "Limit"));
            // Only a counter above the ZSStringFieldLimit or ZSLongFieldLimit setting is refused.
            // In that case nothing is written and the counter stays as it was.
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
            // The counter is advanced only after the row has been added. If the add throws, the
            // counter keeps its old value.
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
     * Matches (ALIAS = alias OR NAME = alias) AND MODULEID = moduleID. The lookup runs against the
     * module's table DataObject from getAllTables rather than a new query.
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
     * Rebuilds VALID_COLUMN_MAP. It is cleared first, so if an exception stops the loop, the map
     * holds only the modules already processed.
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
                    // Lists are keyed by table NAME rather than alias, so two tables with the same
                    // name in one module share a single list.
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
     * Maps INDEXTABLEID to NAME for every IndexTable row across all modules. Exceptions are
     * logged, and whatever has been built so far is returned.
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

    public void deleteSearchModule(Entity entity) throws Exception{
        String entityName = entity.getName();
        // A custom module is looked up by the lowercased table name of its identifier field rather
        // than by its entity name.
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
                // The index agent is told to drop the module's documents before the SearchModule
                // row is deleted, because the ZSMODULEID is read from that row.
                OPIndexAgentAPI.indexForDeleteByCriteriaChange("1", zsModuleID.toString(), deleteModuleObject);
            }
        }
        // The delete runs even when no SearchModule row was found.
        ResourcesUtil.getInstance().delete(cri);
    }

    /**
     * Rebuilds ALL_SEARCH_FIELDS, which maps module id to display name to ZS field name, and
     * ALL_REFER_FIELDS, which maps module id to refer module id to a list of ZS field names.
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
            // The filter is applied to the cached set of all IndexColumn rows, not sent as a new
            // query.
            Criteria colCri = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indexTableIDS.toArray(), 8);
            DataObject indexColObj = getAllIndexConfColumns();
            HashMap<String, String> searchMap = new HashMap<>();
            HashMap<Long, List<String>> referFieldsMap = new HashMap<>();
            Iterator<Row> indexColItr = indexColObj.getRows("IndexColumn", colCri);
            while (indexColItr.hasNext()) {
                Row indexColRow = indexColItr.next();
                String columnName = indexColRow.getString("NAME");
                // Rows without a NAME are skipped entirely. Rows without a DISPLAYNAME are left
                // out only of the search map.
                if (columnName != null) {
                    String displayName = indexColRow.getString("DISPLAYNAME");
                    String zsFieldName = indexColRow.getString("ZSFIELDNAME");
                    Long referModuleID = indexColRow.getLong("REFERMODULEID");
                    if (displayName != null) {
                        // When two columns share a display name, the one iterated last wins.
                        searchMap.put(displayName, zsFieldName);
                    }
                    // Columns that refer back to their own module are not counted as refer fields.
                    if (!referModuleID.equals(moduleID)) {
                        referFieldsMap.computeIfAbsent(referModuleID, k -> new ArrayList<String>()).add(zsFieldName);
                    }
                }
            }
            if ("ArcConversation".equals(name)) {
                // ArcConversation gets one extra search field, which maps to itself.
                searchMap.put("arc_conv_description", "arc_conv_description");
            }
            ALL_SEARCH_FIELDS.put(moduleID, searchMap);
            ALL_REFER_FIELDS.put(moduleID, referFieldsMap);
        }
    }

    /**
     * Removes the given columns from both IndexColumn and ValidColumnConfiguration for the one
     * table. The table is matched by alias or name within the module.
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
        // The caches are rebuilt so that the removed columns stop appearing in the search and
        // refer maps.
        this.isValidColumnMap();
        addSearchFields();
    }
}
