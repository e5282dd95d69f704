package com.calvodex.servicedesk.lucene.util;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class LuceneIndexUtil {

	private final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());

	private static final Long OPERATION_ADD = 1l;
	public static final Long OPERATION_DELETE = 3l;
	private static final Long OPERATION_REINDEX = 4l;

	private static final HashMap<Long, HashMap<String, String>> ALL_SEARCH_FIELDS = new LinkedHashMap<Long, HashMap<String, String>>();

	private String textDataType = "CHAR";

	private static final HashMap<String, HashMap<String, ArrayList<String>>> VALID_COLUMN_MAP = new LinkedHashMap<String, HashMap<String, ArrayList<String>>>();

	private DataObject getAllTables(Long moduleId) throws Exception {
		java.util.List tableName = new ArrayList(1);
		tableName.add("IndexTable");
		DataObject searchIndexTables = null;
		try {
			// The whole IndexTable is cached once under SEARCH_INDEX. If the cache throws, the
			// table is read directly, and either way the result is then filtered to one module.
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


	private String[] getStringArray(Object[] columnNames) {
		String[] tmp = new String[columnNames.length];

		int i = 0;
		for(Object tmpColumnName : columnNames) {
			tmp[i++] = tmpColumnName.toString();
		}
		return tmp;
	}

	private Long[] getLongArray(Object[] columnNames) {
		Long[] tmp = new Long[columnNames.length];

		int i = 0;
		for(Object tmpColumnName : columnNames) {
			// Every element must parse as a long, otherwise NumberFormatException is thrown.
			tmp[i++] = Long.parseLong(tmpColumnName.toString());
		}
		return tmp;
	}

	private void addPKColumnValues(final Set<Long> list, final String tableName, final String pkColumn, final Long moduleId, final Long operationId, final Long helpdeskId) throws Exception {
		final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, pkColumn));
		String module = "PendingIndexRecords".equals(tableName) ? "MODULEID" : "MODULEID";
		String operation = "PendingIndexRecords".equals(tableName) ? "OPERATIONID" : "OPERATIONID";
		String helpdesk = "PendingIndexRecords".equals(tableName) ? "HELPDESKID" : "HELPDESKID";
		Criteria criteria = new Criteria(Column.getColumn(tableName, module), moduleId, 0);
		// A null operation or helpdesk leaves that filter out, so rows of every operation or every
		// helpdesk match.
		if(operationId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, operation), operationId, 0));
		}
		if(helpdeskId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, helpdesk), helpdeskId, 0));
		}
		sql.setCriteria(criteria);
		// Results come back through the shared set, not the return value. A read error is only
		// logged, so the set keeps whatever rows were read before it.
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

	private Set<Long> getAllPKColumnValues(final Long moduleId, final Long operation, final String tableName, final Long helpdeskId) throws Exception {
		// The set drops duplicate keys and iterates from the largest key to the smallest,
		// whichever table the keys came from.
		final Set<Long> list = new TreeSet<Long>(Collections.reverseOrder());
		// ADD reads whichever queue table is named, and any other name gives an empty set. REINDEX
		// always reads ReIndexRecords, and every other operation reads PendingIndexRecords.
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

				// An empty base table queues nothing but still returns "success".
				if(count > 0L) {
					List<String> columns = baseTableObj.getColumnNames();
					Criteria cri = new Criteria(Column.getColumn("ReIndexRecords", "MODULEID"), moduleID, 0);
					cri = cri.and(Column.getColumn("ReIndexRecords", "OPERATIONID"), OPERATION_REINDEX, 0);
					// This module's earlier reindex rows are removed first, so each run queues the
					// current base-table rows afresh.
					SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
					String query = "";
					if(columns != null && columns.contains("HELPDESKID")) {
						// RECORDID and PKCOLUMNVALUE both take the base table's key, and the
						// literal 4 equals OPERATION_REINDEX. For module 12, a base row with key
						// 500 is queued as (500, 12, 500, 4, its HELPDESKID). Tables without
						// HELPDESKID are queued under helpdesk 1.
						query = "insert into ReIndexRecords(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID, HELPDESKID) SELECT " + pkColumnName + "," + moduleID + "," + pkColumnName + ", 4, HELPDESKID FROM " + baseTable;
					} else {
						query = "insert into ReIndexRecords(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID, HELPDESKID) SELECT " + pkColumnName + "," + moduleID + "," + pkColumnName + ", 4, 1 FROM " + baseTable;
					}
					// System notifications are kept out of the reindex queue.
					if("RequestNotification".equalsIgnoreCase(baseTable)) {
						query = query + " WHERE IS_SYSTEM_NOTIFICATION = '0'";
					} else if("Arc_Notification".equalsIgnoreCase(baseTable)) {  //No I18N
						query = query + " WHERE NOTIFICATIONTYPE != 'system_notification'";
					}
					logger.log(Level.INFO, "insert query =  {0}", query);
					// A failed insert is only logged, so the method still reports success and may
					// still move the reindex state.
					try {
						SDQueryExecutor.execUpdate(query);
					} catch(Exception e) {
						logger.log(Level.SEVERE, "Exception while inserting rows to PendingIndexRecords for " + moduleName + " module", e);
					}
					Long zsModuleID = getZSModuleID(moduleID);
					String reIndexState = getReIndexState(zsModuleID);
					// Only a completed reindex is set back to triggered. Any other state is left
					// as it is.
					if("reindex_completed".equals(reIndexState)) {
						updateReindexState(getZSModuleID(moduleID),"reindex_triggered");
					}
				}
				successMsg = "success";
			} else {
				// An unknown module gives this warning key, while an exception below returns its
				// message instead.
				successMsg = "show_warning_message";
			}
		} catch(Exception ex) {
			successMsg = ex.getMessage();
			logger.log(Level.SEVERE, "Exception while populating records for reindexing the data {0}", ex);
		}
		return successMsg;
	}

	public Long getTableCount(final SelectQuery sql, final int column) throws Exception {
		return (Long) SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Long>() {
			@Override
			public Long transform(final DataSet ds) throws SQLException {
				long value = 0L;

				// Returns 0 when there is no row or the value is null. Parsing the value's string
				// form accepts any numeric type the driver returns.
				if(ds.next() && ds.getValue(column) != null) {
					value = Long.parseLong("" + ds.getValue(column)); // NO I18N
				}
				return value;
			}
		});
	}

	/**
	 * reIndexData catches its own exceptions, so one failing module does not stop the remaining
	 * modules.
	 */
	public void triggerFullReindex() throws Exception {
		DataObject dObj = getSearchModules();
		Iterator<Row> it = dObj.getRows("SearchModule");
		while(it.hasNext()) {
			Row row = it.next();
			String moduleName = (String) row.getString("NAME");
			reIndexData(moduleName);
		}
	}

	public void deleteIndexRow(final Long[] pkColumnValue, final String tableName, final String columnName) throws Exception {
		try {
			// The table name is looked up as a search module name. When no module matches, nothing
			// is queued.
			Long moduleID = getSearchModuleID(tableName);
			DataObject deleteIndexDO = DataAccessUtil.getInstance().constructDataObject();
			if(moduleID != null) {
				// Each key gets its own PendingIndexRecords row marked OPERATION_DELETE, and all
				// rows are added in one call.
				for(Long woID : pkColumnValue) {
					Row indexRow = new Row("PendingIndexRecords");
					indexRow.set("MODULEID", moduleID);
					indexRow.set("PKCOLUMNVALUE", woID);
					indexRow.set("OPERATIONID", OPERATION_DELETE);
					deleteIndexDO.addRow(indexRow);
				}
				DataAccessUtil.getInstance().add(deleteIndexDO);
			}
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Unable to add delete operation id {0}", ex);
		}
	}

	private void deleteDir(File file) throws Exception {
		File[] files = file.listFiles();
		for(int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			files[i].delete();
		}
	}

	/**
	 * Deletes depth-first. The folder itself is removed only if it ends up empty, so one file that
	 * cannot be deleted keeps its folder.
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

	public boolean isLuceneSearchEnabled() throws Exception {
		// When the load balancer is enabled, its Lucene-disabled flag must also be off.
		return isLuceneSearchEnabled(false) && (!AELoadbalancerUtil.getInstance().isEnabled() || !AELoadbalancerUtil.getInstance().isLuceneSearchDisabled());
	}

	public boolean isLuceneSearchEnabled(final boolean isSchedule) throws Exception {
		boolean isEnabled = false;
		DataObject dObj = getLuceneSettings();
		if(!dObj.isEmpty() && dObj.containsTable("LuceneSettings")) {
			String enableSearch = getLuceneSettingValue("EnableSearch");
			String isMigrationCompleted = getLuceneSettingValue("IsmigrationCompleted");
			// The scheduled path ignores the migration flag, so indexing can run before migration
			// completes.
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

	public Long getZSFieldsUsage(Long zsModuleId, String fieldKey) throws Exception {
		JSONObject zsModuleDetails = getZSModule(zsModuleId);
		// The key is upper-cased so it matches the ZiaSearchModule column names.
		fieldKey = fieldKey.toUpperCase();
		return zsModuleDetails.getLong(fieldKey);
	}

	public void updateZSFieldsUsage(Long zsModuleId, String fieldKey, Long usageCount) throws Exception {
		UpdateQueryImpl updateZSModule = new UpdateQueryImpl("ZiaSearchModule");
		Criteria criteria = new Criteria(Column.getColumn("ZiaSearchModule", "ZSMODULEID"), zsModuleId, 0, false);
		updateZSModule.setCriteria(criteria);
		fieldKey = fieldKey.toUpperCase();
		updateZSModule.setUpdateColumn(fieldKey, usageCount);
		ResourcesUtil.getInstance().update(updateZSModule);
	}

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

	public void updateModulesUsed(Long moduleId, Long referModuleId) throws Exception {
		List<Long> modulesUsed = getModulesUsed(referModuleId);
		// A mapping is added only when it does not exist yet and the module does not refer to
		// itself.
		if(modulesUsed != null && !modulesUsed.contains(moduleId) && !moduleId.equals(referModuleId)) {
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			Row mappingRow = new Row("AdminModuleMapping");
			mappingRow.set("ADMINMODULEID", referModuleId);
			mappingRow.set("SEARCHMODULEID", moduleId);
			dObj.addRow(mappingRow);
			ResourcesUtil.getInstance().update(dObj);
		}
	}

	public HashMap<String, String> getZSearchFields(Long moduleID) {
		// Returns a copy so callers cannot change the shared map. A module with no entry fails
		// here, because the copy constructor rejects null.
		return new HashMap<String, String>(ALL_SEARCH_FIELDS.get(moduleID));
	}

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
	 * Maps column NAME to ZSFIELDNAME in row order. On error it returns the entries read so far,
	 * which may be none.
	 */
	private HashMap<String, String> getIndexColumnName(Long indexTableID) {
		HashMap<String, String> selectColumnList = new LinkedHashMap<String, String>();
		try {
			Criteria c = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indexTableID, 0);
			DataObject indexColumnDO = getIndexColumn();
			Iterator<Row> it = indexColumnDO.getRows("IndexColumn", c);

			while(it.hasNext()) {
				Row row = it.next();

				String columnName = (String) row.getString("NAME");
				String displayName = (String) row.getString("ZSFIELDNAME");
				selectColumnList.put(columnName, displayName);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while getting index column names ", ex); // NO I18N
		}
		return selectColumnList;
	}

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
	 * Walks up the parent chain from the reference table to the base table, joining each step. The
	 * reference table's key is selected first, then each parent's key.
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
			// Stops early when two adjacent tables share no foreign key, leaving the chain only
			// partly joined.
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
			// The foreign key may point either way, so the column lists are swapped to keep each
			// column paired with its own table.
			if(referTableList.contains(childColumn)) {
				getCriteriaForJoin(refrenceTable, parentTable, childColumnId, parentColumnId, sql);
			} else {
				getCriteriaForJoin(refrenceTable, parentTable, parentColumnId, childColumnId, sql);
			}
			TableDefinition bTableObj = MetaDataUtil.getTableDefinitionByName(parentTable);
			String pkName = (String) bTableObj.getPrimaryKey().getColumnList().get(0);
			sql.addSelectColumn(Column.getColumn(parentTable, pkName));
			// Once the base table has been joined, the walk ends.
			if(parentTable.equalsIgnoreCase(baseTable)) {
				break;
			}
			refrenceTable = parentTable;
			indexTableID = getParentTableID(moduleId, indexTableID);
			// Without a further parent entry, the next step joins straight to the base table.
			if(indexTableID == null) {
				parentTable = baseTable;
			} else {
				parentTable = getParentTable(dObj, indexTableID);
			}
		}
		return sql;
	}

	private void getCriteriaForJoin(String referenceTable, String parentTable, ArrayList<String> childColumnId, ArrayList<String> parentColumnId, SelectQuery sql) {
		for(int i = 0; i < parentColumnId.size(); i++) {
			Criteria criteria = new Criteria(Column.getColumn(referenceTable, childColumnId.get(i)), Column.getColumn(parentTable, parentColumnId.get(i)), 0);
			Join join = new Join(referenceTable, parentTable, criteria, 1);
			sql.addJoin(join);
		}

	}

	private Long getParentTableID(Long moduleId, Long indexTableId) throws Exception {
		DataObject dObj = getAllTables(moduleId);
		return (Long) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), indexTableId, 0)).get("PARENTTABLEID");
	}

	private boolean isValidColumn(String moduleName, String tableName, DataObject addedObj) throws Exception {
		boolean isValidColumn = false;
		// "*" in the valid-column list stands for every CHAR column of the table. The first
		// changed column found makes the method return true.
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

}
