package com.calvodex.servicedesk.lucene.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.zoho.agent.OPIndexAgentAPI;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends module records to the search index agent in batches and clears the tracking rows for each
 * batch once it has been sent. It also holds the per-module reindex state and builds the select
 * queries used to fetch indexed columns.
 */
public class LuceneIndexUtil
{
    private final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    private static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;
    private static final Long OPERATION_REINDEX = 4L;


    public void indexDocuments(JSONObject inputInfo, Set<Long> pkValuesForAdd, Set<Long> pkValuesForUpdate, Set<Long> pkValuesForDelete, Set<Long> pkValuesForReIndex) throws Exception
    {

        // A missing module_id throws here, before anything is logged or changed.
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
        // If all four sets are empty, nothing is sent and no tracking rows are touched.
        if ((addKeyLen == 0) && (updateKeyLen == 0) && (delKeyLen == 0) && (reIndexKeyLen == 0))
        {
            logger.log(Level.FINE, "No Data Available");
            return;
        }
        // An update is handled as a delete followed by an add, so update ids are merged into both
        // the delete and add sets. This changes the sets the caller passed in. An id in both sets
        // appears once, so the lengths are read again afterwards.
        pkValuesForDelete.addAll(pkValuesForUpdate);
        pkValuesForAdd.addAll(pkValuesForUpdate);
        addKeyLen = pkValuesForAdd.size();
        delKeyLen = pkValuesForDelete.size();
        // Reindex runs first and deletes run before adds, so an updated document is removed before
        // its new version is added. A failure here, including a non-numeric DeleteQuerySize, is
        // only logged, and the add step still runs.
        try
        {
            if (reIndexKeyLen > 0)
            {
                addDocumentsToIndex(inputInfo, pkValuesForReIndex, true);
            }
            if (delKeyLen > 0)
            {
                // The reverse-order TreeSet keeps each batch's ids in descending order. A null id
                // throws when it is added.
                Set<Long> pkValuesDeleteSubList = new TreeSet<Long>(Collections.reverseOrder());
                int deleteQuerySize = Integer.parseInt(getLuceneSettingValue("DeleteQuerySize"));
                JSONArray deleteArray = new JSONArray();
                JSONObject deleteJSON;
                int i = 0;
                for (Long id : pkValuesForDelete)	
                {
                    pkValuesDeleteSubList.add(id);
                    deleteJSON = new JSONObject();
                    // The ZSOID is always "1", the same value the reindex notification uses.
                    deleteJSON.put("ZSOID", "1");
				   // The entity id joins the record id and the module id, for example 42 and 5
				   // give "42_5".
				   deleteJSON.put("ENTITY_ID", id + "_" + moduleId);
					deleteJSON.put("MODULE_ID", getZSModuleID(moduleId).toString());
					deleteJSON.put("CHANGE_TYPE", OPERATION_DELETE.toString());
					 deleteJSON.put("CHANGE_DATA", new JSONObject().put("id", id));
                    deleteArray.put(deleteJSON);
                    // A batch is sent when it reaches the configured size or when the last id is
                    // reached. For example, 1200 ids with a size of 500 are sent as 500, 500 and
                    // 200. If the size is zero or negative, the first test never matches, so
                    // everything goes out in one final batch.
                    if ((pkValuesDeleteSubList.size() == deleteQuerySize) || (i == (pkValuesForDelete.size() - 1)))
                    {
                        // The index agent is told first and the tracking rows are removed
                        // afterwards. If the notification throws, the rows for this batch stay
                        // pending, and the outer catch stops all remaining delete batches.
                        OPIndexAgentAPI.notifyBulkChange(deleteArray);
                        Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0); //No I18N
                        cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValuesDeleteSubList.toArray(),8); //No I18N
                        // Only DELETE tracking rows are removed here. Tracking rows for updated
                        // ids are cleared later by the add step, and only once migration is
                        // completed.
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
            // Asset CMDB modules always use batches of 500 and ignore the IndexquerySize setting.
            if (isAssetCMDB(moduleId))
            {
                indexQuerySize = 500;
            }
            else
            {
                // A missing or non-numeric setting throws here, and the outer catch then skips
                // indexing for every batch.
                indexQuerySize = Integer.parseInt(getLuceneSettingValue("IndexquerySize"));
            }
            int i = 0;
            for (Long id : pkValuesForAdd)
            {
                pkValuesAddSubList.add(id);
                if ((pkValuesAddSubList.size() == indexQuerySize) || (i == (pkValuesForAdd.size() - 1)))
                {
                    logger.log(Level.INFO, "Fetching data from table {0} for module {1}", new Object[]{baseTable, moduleName});
                    long startTime = System.currentTimeMillis();
                    JSONArray dataJsonArr = getModuleData(moduleId, pkValuesAddSubList);
                    // Only the time spent in getModuleData is counted. Notification time and
                    // delete time are not included.
                    queryTime += System.currentTimeMillis() - startTime;
                    // If no data comes back for a batch, nothing is sent, but the batch's tracking
                    // rows below are still deleted. Ids with no data therefore leave the pending
                    // list.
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
                    // Failures while deleting tracking rows are logged per batch and the loop goes
                    // on. A failure in the fetch or notify above ends the whole method through the
                    // outer catch, and that batch's tracking rows are left in place.
                    try
                    {         
                        // Which tracking table is cleared depends on the mode. A reindex clears
                        // ReIndexRecords with REINDEX. A normal run after migration clears
                        // PendingIndexRecords with ADD or UPDATE. A normal run before migration
                        // clears ReIndexRecords with ADD.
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

    public void startReindex(String ZSOID, Long zsModuleID) throws Exception
    {
        String canStartReindex = getReIndexState(zsModuleID);
        // The reindex state moves from reindex_triggered to reindex_in_progress and then to
        // reindex_completed. Any other state, or an unknown module (null state), makes this call
        // do nothing.
        if ("reindex_triggered".equals(canStartReindex))
        {
            // The agent is notified before the state is written. If the update fails, the agent
            // has already been told.
            OPIndexAgentAPI.notifyModuleReindexStartChange(ZSOID, zsModuleID.toString());
            updateReindexState (zsModuleID, "reindex_in_progress");
        }
    }

    public void endReindex(String ZSOID, Long zsModuleID, Long reIndexCount) throws Exception
    {
        String canEndReindex = getReIndexState(zsModuleID);
        // The end notification is sent only while a reindex is in progress, so an end without a
        // matching start does nothing.
        if ("reindex_in_progress".equals(canEndReindex))
        {
            OPIndexAgentAPI.notifyModuleReindexEndChange(ZSOID, zsModuleID.toString(), reIndexCount);
            updateReindexState (zsModuleID, "reindex_completed");
        }
    }

    public JSONObject getZSModule (Long zsModuleID) throws Exception
    {
        HashMap<Long, JSONObject> ziaSearchDetails = getZiaSearchModules();
        return ziaSearchDetails.get(zsModuleID);
    }

    public HashMap<Long, JSONObject> getZiaSearchModules () throws Exception
    {
        List tableName = new ArrayList(1);
        tableName.add("ZiaSearchModule");
        HashMap<Long, JSONObject> ziaSearchDetails = null;
        try
        {
            // The map is cached under the ZiaSearchModule table name. Any cache error falls back
            // to a direct read that is not cached. An empty table gives an empty, non-null map,
            // which does get cached.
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

    public String getReIndexState(Long zsModuleID) throws Exception
    {
        JSONObject ziaSearchDetails = getZSModule(zsModuleID);
        if (ziaSearchDetails != null)
        {
            // A module with no row returns null, and callers treat that as "do not change state".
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


    public SelectQuery getSelectQuery(Long moduleId, String baseTable, String pkColumnName, ArrayList pkColumnValues) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTable));
        Column col = Column.getColumn(baseTable, pkColumnName);
        // Rows come back sorted by primary key, ascending.
        SortColumn sc = new SortColumn(col, true);
        sql.addSortColumn(sc);
        DataObject dObj = getAllTables(moduleId);
        sql.addSelectColumn(Column.getColumn(baseTable, pkColumnName, pkColumnName));
        HashMap<String, String> selectColumnList = getIndexColumnName(getIndexTableID(dObj, baseTable));
        // The primary key is selected twice: once under its own name and once under the alias
        // mapped for it in the index column map.
        sql.addSelectColumn(Column.getColumn(baseTable, pkColumnName, selectColumnList.get(pkColumnName)));
        String selectColumn = null;
        Iterator<String> keyIterator = selectColumnList.keySet().iterator();
        while (keyIterator.hasNext())
        {
            selectColumn = keyIterator.next();
            // The "*" entry and the primary key are skipped, since the key is already selected
            // above.
            if ((selectColumn != null) && (!(selectColumn.equalsIgnoreCase("*")) && !(selectColumn.equalsIgnoreCase(pkColumnName))))
            {
                sql.addSelectColumn(Column.getColumn(baseTable, selectColumn, selectColumnList.get(selectColumn)));
            }
        }

        addJoins(sql, baseTable, moduleId);
        // When pkColumnValues is null, no criteria is set and the query covers the whole base
        // table.
        if (pkColumnValues != null)
        {
            Criteria cri = new Criteria(Column.getColumn(baseTable, pkColumnName), pkColumnValues.toArray(), 8);
            sql.setCriteria(cri);
        }
        logger.log(Level.FINE, "Select Query is calling {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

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
        baseTableObj.getColumnList();
        // Only the first primary key column is used, so for a composite key the criteria covers
        // only that column.
        String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
        sql.addSelectColumn(Column.getColumn(baseTableName, pkColumnName));
        sql.addSelectColumn(Column.getColumn(baseTableName, "HELPDESKID"));
        for (int k = 0; k < subTables.size(); k++)
        {
            String subTable = (String) subTables.get(k);
            // One join is added for each foreign key between the base table and the sub table.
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
            // Rows with no parent table are the roots and need no join.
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
                        // If the parent table defines the first FK column, the parent holds the
                        // key and its columns form the parent side. Otherwise the sides are
                        // swapped. A metadata error here counts as "not defined".
                        definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.FINE, "Exception while getting metadata", e);
                    }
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
                        // Without JOINWITH, the join uses the plain table names. A "*" column
                        // expands to every column of the child table, and a "null" column selects
                        // nothing.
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
                        // A failure on one foreign key is logged at FINE level, and the remaining
                        // keys and tables are still processed.
                        logger.log(Level.FINE, "Exception is getting while trying to join ", ex);
                    }
                }
            }
        }
        
    }

    private String getParentTable(DataObject dObj, Long parentTableId) throws Exception
    {
        // This assumes parentTableId matches an IndexTable row in dObj.
        return (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, 0)).get("NAME");
    }

    private String getParentTableAlias(DataObject dObj, Long parentTableId) throws Exception
    {
        return (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, 0)).get("ALIAS");
    }

    private Long getIndexTableID(DataObject dObj, String tableName) throws Exception
    {
        return (Long) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "NAME"), tableName, 0)).get("INDEXTABLEID");
    }
}
