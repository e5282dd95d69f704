/*
 * Base for the per-module descriptions that multi-level approvals work from. Subclasses fix the
 * mapping-table, column and base-table names in the constructor. The stage column is optional and
 * set afterwards. The only query here finds a record's current stage by joining the mapping table
 * to ApprovalLevel.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

/**
 * What multi-level approvals need to know of a module: the table mapping its records to their
 * approval levels (its level, record and stage columns) and the module's base table with its key.
 * Each module has one handler, which MultiLevelApprovalUtil loads by name (getInstance()).
 */
public abstract class MLAModuleHandler
{
	private final String moduleMappingTable;
	private final String mappingColumnName;
	private final String parentColumnName;
	private final String baseTableName;
	private final String baseColumnName;
	/**
	 * Left null by the constructor, which turns stage lookups off until setStageColumn is called.
	 */
	private String stageColumn;

	/**
	 * The names are fixed for the handler's life; none is checked for null here.
	 */
	protected MLAModuleHandler(String moduleMappingTable, String mappingColumnName, String parentColumnName, String baseTableName, String baseColumnName)
	{
		this.moduleMappingTable = moduleMappingTable;
		this.mappingColumnName = mappingColumnName;
		this.parentColumnName = parentColumnName;
		this.baseTableName = baseTableName;
		this.baseColumnName = baseColumnName;
	}

	public String getModuleMappingTable()
	{
		return moduleMappingTable;
	}

	/** The mapping table's column holding the approval level. */
	public String getMappingColumnName()
	{
		return mappingColumnName;
	}

	/** The mapping table's column holding the module's record. */
	public String getParentColumnName()
	{
		return parentColumnName;
	}

	/** The mapping table's column holding the stage of a level, for modules whose approvals go by stages; else null. */
	public String getStageColumn()
	{
		return stageColumn;
	}

	public void setStageColumn(String stageColumn)
	{
		this.stageColumn = stageColumn;
	}

	public String getBaseTableName()
	{
		return baseTableName;
	}

	public String getBaseColumnName()
	{
		return baseColumnName;
	}

	/**
	 * The stage the record is in now: the stage of its not yet approved level that comes first
	 * (null when the module has no stages or every level is approved).
	 */
	public Long getCurrentStageId(Long moduleId) throws Exception
	{
		if (stageColumn == null) {
			return null;
		}
		// Mapping rows are joined to ApprovalLevel through the level column and filtered against
		// MultiLevelApprovalUtil.approved. They are sorted by LEVEL ascending so the first row is
		// the earliest open level. Example: levels 1 and 2 approved, level 3 open in stage 7,
		// gives 7.
		SelectQuery query = new SelectQueryImpl(Table.getTable(moduleMappingTable));
		query.addJoin(new Join(moduleMappingTable, "ApprovalLevel", new String[] {mappingColumnName}, new String[] {"ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(moduleMappingTable, "*"));
		query.setCriteria(new Criteria(Column.getColumn(moduleMappingTable, parentColumnName), moduleId, 0)
			.and(new Criteria(Column.getColumn("ApprovalLevel", "STATUS_ID"), MultiLevelApprovalUtil.approved, 1)));
		query.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "LEVEL"), true));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue(moduleMappingTable, stageColumn);
	}
}
