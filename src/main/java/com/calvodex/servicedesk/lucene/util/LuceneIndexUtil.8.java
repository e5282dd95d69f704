package com.calvodex.servicedesk.lucene.util;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.zoho.agent.MEOPBackUpAndRestoreAgentAPI;
import com.adventnet.zoho.agent.OPIndexAgentAPI;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

  public class LuceneIndexUtil {
  
  private final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
  private static final Long OPERATION_ADD = 1L;
  public static final Long OPERATION_UPDATE = 2L;
  public static final Long OPERATION_DELETE = 3L;
  /**
   * Shared by all instances. It is filled by addSubModuleTableName and read by mergeUDFData.
   */
  private static final HashMap<Long, List<String>> ALL_SUBMODULE_TABLES = new LinkedHashMap<>();
  /**
   * Maps a module ID to the primary keys that updateDocuments queued for update. It is drained by
   * updateIndexDocuments.
   */
  private static final HashMap<Long, Set<Long>> UPDATE_LUCENE_INDEX = new LinkedHashMap<>();
  
  public void deleteIndexTableRow(Long moduleID, Long parentTableID) throws Exception {
    Criteria c = new Criteria(Column.getColumn("IndexTable", "PARENTTABLEID"), parentTableID, 0);
    DataObject DO = getAllTables(moduleID).getDataObject("IndexTable", c);
    if (DO != null && !DO.isEmpty()) {
      Iterator<Row> iterator = DO.getRows("IndexTable");
      while (iterator.hasNext()) {
        Row indexTableRow = iterator.next();
        Long indexTableID = indexTableRow.getLong("INDEXTABLEID");
        // Child rows are deleted depth first, before the row itself.
        deleteIndexTableRow(moduleID, indexTableID);
      }
    } 
    
    logger.log(Level.INFO, "Deleting the IndexTable id ::::: {0}", new Object[] { parentTableID });
    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableID, 0));
  }
  
  /**
   * Returns true for an empty or one-element list and when neighbours are equal. "5","5","3" gives
   * true and "3","5" gives false. A non-numeric element throws NumberFormatException.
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
  
  public JSONArray getModuleData(Long moduleId, Set<Long> pkIdSet) throws Exception {
    String table = getBaseTableName(moduleId);
    String pkColumnName = "";
    JSONArray dataArray = null;
    JSONArray indexArray = new JSONArray();
    ArrayList pkIdList = pkIdSet.stream().map(String::valueOf).collect(Collectors.toCollection(ArrayList::new));
    AeSdpBridgeInterface sdpBridge = null;
    
    boolean needBridge = ("WorkOrder".equals(table) || "RequestNotification".equals(table) || "Arc_Notification".equals(table));

    if (needBridge) {
      // The bridge is created only for these three tables, which are the only branches below that
      // use it.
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
        // ENTITY_ID joins record and module ids, so id 42 in module 7 gives "42_7". The delete
        // entries in updateDocuments are built the same way, so both refer to one document.
        indexJson.put("ENTITY_ID", dataJson.getLong("id") + "_" + moduleId);
        indexJson.put("MODULE_ID", getZSModuleID(moduleId));
        indexJson.put("CHANGE_TYPE", OPERATION_ADD.toString());
        dataJson.put("search_module_id", moduleId.toString());
        indexJson.put("CHANGE_DATA", dataJson);
        pkColumnName = pkColumnName.toLowerCase();
        
        HashMap<String, String> searchFields = getFieldsSearch(moduleId);
        if (searchFields != null && !searchFields.containsValue(pkColumnName)) {
          // dataJson is the same object already stored under CHANGE_DATA, so removing the key here
          // still strips it from the queued entry. The key is kept when it is one of the search
          // fields or when getFieldsSearch returns null. For the bridge and asset branches
          // pkColumnName is never read from a table definition.
          dataJson.remove(pkColumnName);
        }
        indexArray.put(indexJson);
      } 
    }

    return indexArray;
  }
  
  private String getBaseTableName(Long moduleId) throws Exception {
    Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
    Row row = getSearchModules().getRow("SearchModule", criteria);
    return row.getString("BASETABLE");
  }
  
  private JSONArray groupJSONData(JSONArray dataArray) {
    Map<Long, Map<String, Set<String>>> groupedData = new HashMap<>();
    for (int i = 0; i < dataArray.length(); i++) {
      JSONObject data = dataArray.getJSONObject(i);
      Long id = data.getLong("id");
      groupedData.putIfAbsent(id, new HashMap<>());
      for (String key : data.keySet()) {
        if (!key.equals("id")) {
          // Rows sharing an id, as a join gives one per child row, become one object. Each field
          // keeps its distinct values in first-seen order, joined by spaces: two rows with id 5
          // and tag "a" and "b" give {"id":"5","tag":"a b"}. getString throws for a value that is
          // not a string.
          groupedData.get(id).computeIfAbsent(key, k -> new LinkedHashSet<>()).add(data.getString(key));
        }
      } 
    } 
    JSONArray resultArray = new JSONArray();
    // Output order follows the HashMap, not the input order.
    for (Map.Entry<Long, Map<String, Set<String>>> entry : groupedData.entrySet()) {
      JSONObject groupedJSON = new JSONObject();
      groupedJSON.put("id", entry.getKey().toString());
      for (Map.Entry<String, Set<String>> fieldEntry : entry.getValue().entrySet())
        groupedJSON.put(fieldEntry.getKey(), String.join(" ", fieldEntry.getValue())); 
      resultArray.put(groupedJSON);
    } 
    return resultArray;
  }
  
  private JSONArray mergeUDFData(JSONArray dataArray, Long moduleId, ArrayList pkValuesAddSubList, Long helpdeskID) throws Exception {
    List<String> cachedSubTables = ALL_SUBMODULE_TABLES.get(moduleId);
    // Filter a copy so the shared cache keeps the tables of every helpdesk
    ArrayList<String> indexSubTable = cachedSubTables != null ? new ArrayList<>(cachedSubTables) : null;
    if (helpdeskID != null && indexSubTable != null)
    {
      // The default helpdesk keeps tables without a helpdesk suffix and drops those ending in "_"
      // plus another helpdesk's ID. Any other helpdesk keeps only tables ending in "_" plus its
      // own ID. For helpdesk 3, "T_3" stays and "T" is dropped.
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
    // The setting must parse as an int. It caps the rows each batch query returns.
    int indexQuerySize = Integer.parseInt(getLuceneSettingValue("IndexquerySize"));
    if (indexSubTable != null && !indexSubTable.isEmpty()) {
      for (int k = 0; k < indexSubTable.size(); k++) {
        // A table with a single column is not added to the batch.
        if (MetaDataUtil.getTableDefinitionByName(indexSubTable.get(k)).getColumnList().size() > 1)
        {
          subTablesList.add(indexSubTable.get(k));
        }
        // Query the sub tables in batches of four
        if (subTablesList.size() == 4 || k == indexSubTable.size() - 1) {
          SelectQuery sql = getSubSelectQuery(moduleId, subTablesList, pkValuesAddSubList);
          sql.setRange(new Range(1, indexQuerySize));
          // The whole batch is passed under the name of the table at position k.
          udfArray.putAll(getJSONDataToIndex(sql, indexSubTable.get(k), moduleId));
          subTablesList.clear();
        } 
      } 
    }
    return mergeJSONArray(dataArray, udfArray);
  }
  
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
          // UDF fields overwrite same-named fields of the base row. Ids found only in udfArray
          // become rows of their own.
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
      // Modules without sub tables get no entry, so mergeUDFData finds null and merges no UDF
      // data. A rerun replaces existing entries.
      if (!tableNames.isEmpty())
        ALL_SUBMODULE_TABLES.put(moduleID, tableNames); 
    } 
  }
  
  public void restoreIndexFromBackup(String backupPath, String password) throws Exception {
    logger.log(Level.INFO, "Restoring index from {0}", backupPath);
    try {
      MEOPBackUpAndRestoreAgentAPI.restore("1", backupPath, password);
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception while restoring index from backup {0}", ex);
      // Logged and rethrown so the caller still sees the failure.
      throw ex;
    } 
  }
  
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
        
        // Helpdesk-specific modules are queued under the default helpdesk; others get a null
        // HELPDESKID.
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
            // 1 is the value of OPERATION_ADD.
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
  
  public void updateDocuments(String baseTable, String pkColumnName, Long moduleId, Long helpdeskId, Long operation) {
    int offset = 0;
    int fetchedRowCount = 0;
    Long portalID = MDHThreadLocal.getHelpdesk();
    try {
      MDHThreadLocal.setHelpdeskId(helpdeskId);
      do {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
        selectQuery.addSelectColumn(Column.getColumn(baseTable, pkColumnName));
        
        if ("Arc_Notification".equals(baseTable)) {
          // Limits archived notifications to those linked to a work order of the given helpdesk.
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
        // When the result holds no base table rows the method returns, which also ends paging.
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
              // Nothing is indexed here. The keys are collected per module in the shared map and
              // indexed later by updateIndexDocuments.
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
      // Restores the caller's helpdesk even after an exception; otherwise the thread-local would
      // keep helpdeskId.
      MDHThreadLocal.setHelpdeskId(portalID);
    } 
  }
  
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
    // Cleared only after every module was indexed. If indexDocuments throws, the collected keys
    // stay for the next call.
    UPDATE_LUCENE_INDEX.clear();
  }
  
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
      return this.searchTerm;
    }
    
    public ArrayList<String> getSearchFields() {
      return this.searchFields;
    }
    
    public boolean isExactSearch() {
      return this.isExactSearch;
    }
  }
}
