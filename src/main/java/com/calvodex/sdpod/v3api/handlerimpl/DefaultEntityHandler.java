/*
 * The generic CRUD engine for entities described by metadata. handleOperation sends convenience
 * and HTTP operations to add, update, bulk update, delete, get and list. Reads go through
 * DataAccessUtil into EntityBeanObject beans via convertToJSON, fillBean and outputValue. Writes
 * turn beans back into rows via convertToDO, updateDOForEdit, fillRow and columnValue. authorize
 * stores an AuthInfo on the request that later hooks read, and history rows are added to the same
 * DataObject as the write they record.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.DynamicEntityValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The generic handler: add, get, update, delete and list of an entity's records over its tables,
 * as its metadata describes them, with history rows, the metainfo of its fields and the allowed
 * values of its reference fields. Entity handlers override the protected hooks.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler
{
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

	/**
	 * The comparator code that comparator() gives for contains and like; searchCriteria wraps such
	 * values in asterisks.
	 */
	private static final int LIKE = 2;

	/**
	 * The entity this handler serves, set once in the constructor and read by every method.
	 */
	protected Entity entity;
	/** The history JSON keys and the history table's columns they come from. */
	protected Map<String, String> historyColumns;

	public DefaultEntityHandler(Entity entity)
	{
		this.entity = entity;
		// Subclasses may change or add entries; getHistoryJSON reads every entry, and keys other
		// than id, operation, time and by go through transformHistoryValue.
		historyColumns = new HashMap<>();
		historyColumns.put("id", "HISTORYID");
		historyColumns.put("operation", "OPERATION");
		historyColumns.put("time", "OPERATIONTIME");
		historyColumns.put("by", "OPERATIONOWNERID");
	}

	/**
	 * The API interface implementation, looked up again on each call.
	 */
	protected static ApiInterface impl()
	{
		return ApiInterfaceUtil.getApiInterfaceImpl();
	}

	// ---------------------------------------------------------------- dispatch

	/**
	 * Serves the request: metainfo, history and allowed_values are the convenience operations
	 * every entity has; any other one gives 4007. Otherwise the HTTP operation decides; an update
	 * or delete without a record id works on the "ids" given.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		String operation = apiRequest.convenienceOperationName;
		if (operation != null) {
			switch (operation) {
				case "metainfo":
					// Only metainfo authorizes here; history and allowed_values authorize inside
					// their own methods.
					authorize(apiRequest, operation, null, null);
					return result(new EntityOrRelationshipResponse("metainfo"), getMetaInfoFor(apiRequest));
				case "history":
					return history(apiRequest);
				case "allowed_values":
					return allowedValues(apiRequest);
				default:
					throw new SDPAPIException(4007);
			}
		}
		switch (apiRequest.operation) {
			case ADD:
				return add(apiRequest);
			case UPDATE:
				// An update with a path id returns the one updated record; without one it updates
				// each id in the input.
				return apiRequest.entityId != null ? single(apiRequest, update(apiRequest, apiRequest.entityId)) : bulkUpdate(apiRequest);
			case DELETE:
				return delete(apiRequest);
			default:
				// A GET without an id lists records; with an id it reads and authorizes that
				// record.
				if (apiRequest.entityId == null) {
					return list(apiRequest);
				}
				EntityBeanObject bean = getForRequest(apiRequest, apiRequest.entityId);
				// Internal calls do not count as the user viewing the record.
				if (!apiRequest.isInternalCall()) {
					handleRecentItem(apiRequest, bean);
				}
				return single(apiRequest, bean);
		}
	}

	private APIResult single(APIRequest apiRequest, EntityBeanObject bean) throws Exception
	{
		// The same transformer hook that list() calls for each row, here with no list info.
		entity.getTransformerInstance().transformEntityJSON(bean, null, null, apiRequest.navigationInfo);
		return result(new EntityOrRelationshipResponse(responseName(apiRequest, false)), bean);
	}

	/** Under a record's field (the path's token) the field's name, singular for one record; else the entity's name or plural. */
	protected String responseName(APIRequest apiRequest, boolean list)
	{
		Field path = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getRefField();
		if (path == null) {
			return list ? entity.getPluralName() : entity.getName();
		}
		// The singular comes from the path field: approval_levels gives approval_level, and
		// replies gives reply (ies becomes y, then a trailing s is dropped if one is left).
		return list ? path.getName() : path.getName().replaceFirst("ies$", "y").replaceFirst("s$", "");
	}

	public static APIResult result(EntityOrRelationshipResponse response, Object data)
	{
		// Every response built here carries an empty message set.
		response.setData(data);
		response.addMessages(new EntityMessages());
		return new APIResult(response);
	}

	// ---------------------------------------------------------------- authorization and licence

	/**
	 * The user must hold every role in definedRoles and, for an operation the metadata gives roles
	 * for, one of those. Internal calls run with the calling code's authority and pass.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// A null request is treated as internal.
		if (apiRequest == null || apiRequest.isInternalCall()) {
			return true;
		}
		// Every definedRoles role must be held, while the metadata's roles for the operation need
		// only one match.
		if (definedRoles != null) {
			for (Object role : definedRoles) {
				if (!apiRequest.isUserInRole(role.toString())) {
					return false;
				}
			}
		}
		// The operation's lower-case name picks the metadata roles, so UPDATE reads update; a
		// missing operation counts as get.
		String operation = info.originalEntityOperation == null ? "get" : info.originalEntityOperation.name().toLowerCase();
		JSONArray anyOf = entity.getRoles(operation);
		// An operation with no roles listed is open to anyone who passed definedRoles.
		if (anyOf.isEmpty()) {
			return true;
		}
		for (Object role : anyOf) {
			if (apiRequest.isUserInRole(role.toString())) {
				return true;
			}
		}
		return false;
	}

	/** Whether the edition and its module switches allow this API; the base allows it. */
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest)
	{
		return true;
	}

	/** Builds the request's AuthInfo and asks isAuthorized; a refusal gives 4002. */
	protected void authorize(APIRequest apiRequest, String operationName, EntityBeanObject oldBean, EntityBeanObject bean) throws Exception
	{
		AuthInfo info = new AuthInfo(operationName, apiRequest.operation, apiRequest.navigationInfo);
		info.oldBean = oldBean;
		// isGetList is true only for a plain list: a GET with no record id and no convenience
		// operation.
		info.isGetList = apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null && apiRequest.convenienceOperationName == null;
		// Stored before the check so that isAuthorized overrides, and later updateDOForEdit
		// reading oldBean, see it.
		apiRequest.authInfo = info;
		if (!isAuthorized(info, null, bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
	}

	private String operationName(APIRequest apiRequest)
	{
		// A history call gives history and a plain update gives update.
		return apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : apiRequest.operation.name().toLowerCase();
	}

	// ---------------------------------------------------------------- read

	/** The record of that id, or 4007 when there is none; from the entity's cache when it has one. */
	public EntityBeanObject get(Long id) throws Exception
	{
		// Only entities with a cache key consult the cache; a miss falls through to the database.
		if (entity.getCacheKey() != null) {
			EntityBeanObject cached = (EntityBeanObject) impl().getFromCache(entity, id);
			if (cached != null) {
				return cached;
			}
		}
		DataObject dobj = DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
		// Every table is left-joined, so the entity's own table is absent only when no row has the
		// id.
		if (!dobj.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007);
		}
		// The bean carries the navigation info of the current context request, not of a request
		// passed in.
		EntityBeanObject bean = convertToJSON(APIContext.getAPIRequest(), dobj);
		// The freshly read bean is handed to the cache handler as a GET.
		impl().handleCache(entity, bean, id, EntityOperation.GET);
		return bean;
	}

	private EntityBeanObject getForRequest(APIRequest apiRequest, Long id) throws Exception
	{
		EntityBeanObject bean = get(id);
		// Authorization runs after the read, so an unknown id gives 4007 before any role check.
		authorize(apiRequest, operationName(apiRequest), null, bean);
		return bean;
	}

	/** The partial fields of the record, or null when there is no such record. */
	@Override
	public JSONObject getPartialData(Long id) throws Exception
	{
		EntityBeanObject bean;
		try {
			bean = get(id);
		} catch (SDPAPIException notFound) {
			return null;
		}
		JSONObject partial = new JSONObject();
		for (String key : entity.getPartialFields()) {
			// putOpt skips partial fields that the bean lacks.
			partial.putOpt(key, bean.opt(key));
		}
		return partial;
	}

	/** The records of the given ids (the request's "ids", or its record) with their beans. */
	protected List<Map.Entry<Long, EntityBeanObject>> getIdEboPairs(APIRequest apiRequest) throws Exception
	{
		// The input's ids win over its single id; each is read with get, so one missing id throws
		// 4007 and stops the whole list.
		Long[] ids = apiRequest.inputData.getEntityIDs() != null ? apiRequest.inputData.getEntityIDs() : new Long[] {apiRequest.inputData.getEntityId()};
		List<Map.Entry<Long, EntityBeanObject>> pairs = new ArrayList<>();
		for (Long id : ids) {
			pairs.add(new AbstractMap.SimpleEntry<>(id, get(id)));
		}
		return pairs;
	}

	/** All the entity's tables, left-joined, for the record of that id. */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
	{
		Field idField = entity.getIdentifierField();
		List<String> tables = entity.getAllTablesForGetOperation();
		boolean[] leftJoins = new boolean[tables.size()];
		// Every table is left-joined, so a record with no rows in secondary tables is still found.
		Arrays.fill(leftJoins, true);
		SelectQuery query = QueryConstructor.get(tables, leftJoins, new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL));
		// UDF holder tables are appended too, so their values come back in the same read.
		for (Field holder : EntityFields.getUDFHolderFields(entity)) {
			UDFValueHandler.appendTableToQuery(query, holder, true);
		}
		return query;
	}

	/** The rows of a collection field: its table's rows whose "fk" column holds the record's id. */
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
		query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
		// The collection table must name its key column like the owning entity's identifier
		// column, because that name is looked up in the field's own table.
		query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getEntity().getIdentifierField().getColumnName()), id, QueryConstants.EQUAL));
		return query;
	}

	/** The record in the DataObject as a bean; fields of tables the DataObject lacks are left out. */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, apiRequest == null ? null : apiRequest.navigationInfo);
		// raw keeps the stored column values by field name so that outputValue can resolve fields
		// whose entity is named by another field.
		Map<String, Object> raw = new HashMap<>();
		for (Field field : EntityFields.getFields(entity)) {
			// Dummy and collection fields have no single column value in the record's row.
			if (!field.isDummyColumn() && !field.isCollection() && dobj.containsTable(field.getTableName())) {
				raw.put(field.getName(), dobj.getFirstValue(field.getTableName(), field.getColumnName()));
			}
		}
		fillBean(bean, raw);
		Long id = bean.getId();
		for (Field field : EntityFields.getFields(entity)) {
			// Collections are read only once the bean has an id, with one query per field; three
			// matching rows give an array of three shown values.
			if (field.isCollection() && id != null) {
				JSONArray values = new JSONArray();
				Iterator<?> rows = DataAccessUtil.getInstance().get(getSelectQueryForCollectionField(field, id)).getRows(field.getTableName());
				while (rows.hasNext()) {
					values.put(outputValue(field, ((Row) rows.next()).get(field.getColumnName()), raw));
				}
				bean.put(field, values);
			} else if (field.isUDFFieldHolder() && dobj.containsTable(field.getTableName())) {
				// A holder's dynamic fields are gathered into one nested object put under the
				// holder field.
				JSONObject holder = new JSONObject();
				for (Field dynamicField : field.getDynamicFields().values()) {
					holder.put(dynamicField.getName(), outputValue(dynamicField, dobj.getFirstValue(dynamicField.getTableName(), dynamicField.getColumnName()), raw));
				}
				bean.put(field, holder);
			}
		}
		return bean;
	}

	/** Puts the raw column values, as their fields show them, into the bean. */
	private void fillBean(EntityBeanObject bean, Map<String, Object> raw) throws Exception
	{
		for (Map.Entry<String, Object> entry : raw.entrySet()) {
			Field field = EntityFields.getFieldByName(entity, entry.getKey());
			// Password fields are never put into a bean.
			if (field.getFieldType() != FieldType.PASSWORD) {
				bean.put(field, outputValue(field, entry.getValue(), raw));
			}
		}
	}

	/**
	 * A column value as the field shows it: a referred record's partial data (the entity of a
	 * "ref_by" field is the module held by the field it names), a date-time object, a memory
	 * object, a decrypted value.
	 */
	protected Object outputValue(Field field, Object value, Map<String, Object> raw) throws Exception
	{
		if (value == null) {
			// A stored null is shown as JSON null.
			return JSONObject.NULL;
		}
		Entity ref = field.getRefEntity();
		// With no fixed referred entity, the entity is the module whose id another field of the
		// same record holds, looked up through that module's details.
		if (ref == null && field.getRefEntityByField() != null && raw.get(field.getRefEntityByField()) != null) {
			ref = Entity.getByName(SDModuleUtil.getModuleDetails(CommonUtil.getLong(raw.get(field.getRefEntityByField()))).getName());
		}
		// A field that names its entity through another field is treated as a reference even when
		// that other field is empty.
		if (ref != null || field.getRefEntityByField() != null) {
			JSONObject partial = ref == null ? null : ((PreDefaultEntityHandler) ref.getHandlerInstance()).getPartialData(CommonUtil.getLong(value));
			if (ref == null) {
				// With no entity found, the reference is shown as just {id}.
				return new JSONObject().put("id", value);
			}
			// A referred record that no longer exists still shows as {id} instead of failing.
			return EntityBeanObject.getNewBeanObject(ref, partial == null ? new JSONObject().put("id", value) : partial);
		}
		// Date-times become the bean's date-time object, and memory, cost and double values go
		// through the interface implementation. Encrypted text is decrypted, and anything else is
		// returned as stored.
		switch (field.getFieldType()) {
			case DATETIME:
				return EntityBeanObject.dateTimeObject(CommonUtil.getLong(value));
			case MEMORY:
				return impl().getMemoryFieldObject(value, field);
			case COST:
				return impl().getCostFieldObject(Double.valueOf(value.toString()));
			case DOUBLE:
				return impl().getDoubleObject(value);
			default:
				return field.isEncrypted() ? impl().decrypt(value.toString(), field) : value;
		}
	}

	/** The name of a referred record, for history. */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception
	{
		Entity ref = field.getRefEntity();
		JSONObject partial = ref == null ? null : ((PreDefaultEntityHandler) ref.getHandlerInstance()).getPartialData(CommonUtil.getLong(value));
		// Falls back to the raw value when the field has no fixed entity or the record is gone.
		return partial == null ? value : partial.opt("name");
	}

	// ---------------------------------------------------------------- list

	/** The list query's tables, joined, with no columns selected yet. */
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
	{
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTablesForListView());
	}

	/** Narrows a list query to what the entity shows; the base shows every record. */
	public void applyEntityScope(SelectQuery query)
	{
	}

	/** Narrows a list query to what the request's user may see; the base leaves it as it is. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
	}

	/** The criteria of a named filter (list_info.filter_by); the base knows none. */
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException
	{
		return null;
	}

	/** The criteria of one search condition on a field. */
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception
	{
		return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), val, comparator);
	}

	private APIResult list(APIRequest apiRequest) throws Exception
	{
		// The list is authorized as a get before anything is read.
		authorize(apiRequest, "get", null, null);
		ListInfo listInfo = apiRequest.inputData.getListInfo();
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		String table = entity.getTableName();
		// Every joined table's columns are selected so fields of secondary tables can be read from
		// the joined rows.
		for (Table listTable : query.getTableList()) {
			query.addSelectColumn(Column.getColumn(listTable.getTableName(), "*"));
		}
		// Narrowing order: entity scope, the user's scoping rules, the path's parent, the named
		// filter, search_criteria and search_text, each merged onto the criteria so far.
		applyEntityScope(query);
		applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria criteria = SDPAPIUtil.mergeCriteria(query.getCriteria(), parentCriteria(apiRequest.navigationInfo));
		if (listInfo.getFilterBy() != null) {
			Object filter = getCriteriaForFilter(listInfo.getFilterBy(), entity.getName());
			// A filter name the handler does not know gives null, and so 4001.
			if (filter == null) {
				throw new SDPAPIException(4001, "filter_by");
			}
			criteria = SDPAPIUtil.mergeCriteria(criteria, (Criteria) filter);
		}
		if (listInfo.getSearchCriteria() != null) {
			criteria = SDPAPIUtil.mergeCriteria(criteria, searchCriteria(listInfo.getSearchCriteria()));
		}
		if (listInfo.getSearchText() != null) {
			criteria = SDPAPIUtil.mergeCriteria(criteria, fullTextSearchCriteria(listInfo.getSearchText()));
		}
		query.setCriteria(criteria);
		// Without a sort field the list comes in id order.
		Field sortField = listInfo.getSortField() == null ? entity.getIdentifierField() : EntityFields.getFieldByName(entity, listInfo.getSortField());
		// An unknown or dummy sort field gives 4001 on sort_field.
		if (sortField == null || sortField.isDummyColumn()) {
			throw new SDPAPIException(4001, "sort_field");
		}
		query.addSortColumn(new SortColumn(Column.getColumn(sortField.getTableName(), sortField.getColumnName()), listInfo.isAscending()));
		DataObject dobj = DataAccessUtil.getInstance().get(query);

		// Joined secondary rows can repeat a record's row, so ids seen already are skipped.
		List<Long> seen = new ArrayList<>();
		JSONArray records = new JSONArray();
		Iterator<?> rows = dobj.getRows(table);
		// Paging is done in memory over all matching rows with a 1-based start_index: start 11 and
		// row_count 10 skip the first 10 distinct records and keep the next 10, while total still
		// counts them all.
		int skip = listInfo.getStartIndex() - 1;
		int total = 0;
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long id = CommonUtil.getLong(row.get(entity.getIdentifierField().getColumnName()));
			if (seen.contains(id)) {
				continue;
			}
			seen.add(id);
			total++;
			if (total > skip && records.length() < listInfo.getRowCount()) {
				Map<String, Object> raw = new HashMap<>();
				for (Field field : EntityFields.getFields(entity)) {
					// A field of another table is read from that table's row joined to the record's.
					Row fieldRow = field.isDummyColumn() || field.isCollection() ? null : table.equals(field.getTableName()) ? row : dobj.getRow(field.getTableName(), row);
					if (fieldRow != null) {
						raw.put(field.getName(), fieldRow.get(field.getColumnName()));
					}
				}
				EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, apiRequest.navigationInfo);
				fillBean(bean, raw);
				entity.getTransformerInstance().transformEntityJSON(bean, listInfo, null, apiRequest.navigationInfo);
				records.put(bean);
			}
		}
		// has_more_rows compares the count with what was skipped plus returned; total 25, start 11
		// and 10 returned give true because 25 > 20.
		JSONObject info = new JSONObject().put("start_index", listInfo.getStartIndex()).put("row_count", records.length())
			.put("has_more_rows", total > skip + records.length());
		// total_count is added only when the input asks for it, as the _total_count operation
		// does.
		if (listInfo.isTotalCountNeeded()) {
			info.put("total_count", total);
		}
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(responseName(apiRequest, true));
		response.setListInfo(info);
		return result(response, records);
	}

	/** The records under the path's parent record: those whose field referring to the parent's entity holds its id (all when no field does). */
	protected Criteria parentCriteria(NavigationInfo parent)
	{
		// With no parent the loop runs over an empty list and gives null. Otherwise the first
		// non-collection field of the entity's own table that refers to the parent's entity wins.
		for (Field field : parent == null ? List.<Field>of() : EntityFields.getFields(entity)) {
			if (!field.isCollection() && parent.getParentEntity().getName().equals(field.getRefEntityName()) && entity.getTableName().equals(field.getTableName())) {
				return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), parent.getParentId(), QueryConstants.EQUAL);
			}
		}
		return null;
	}

	/**
	 * Whether the record of that id is under the path's parent record: one the parent's field named
	 * by the path holds, or one of the records parentCriteria selects (any when it selects all).
	 */
	public boolean isUnderParent(Long id, NavigationInfo parent) throws Exception
	{
		Field held = parent.getRefField();
		// When the path names a collection field of the parent, the id is looked for in the parent
		// handler's collection rows for that parent.
		if (held != null && held.isCollection()) {
			SelectQuery query = ((DefaultEntityHandler) parent.getParentEntity().getHandlerInstance()).getSelectQueryForCollectionField(held, parent.getParentId());
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(held.getTableName(), held.getColumnName()), id, QueryConstants.EQUAL)));
			return !DataAccessUtil.getInstance().get(query).isEmpty();
		}
		Criteria criteria = parentCriteria(parent);
		Field idField = entity.getIdentifierField();
		// With no referring field every id counts as under the parent; otherwise the record must
		// meet both the parent criterion and its id.
		return criteria == null || !DataAccessUtil.getInstance().get(idField.getTableName(),
			criteria.and(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL))).isEmpty();
	}

	/**
	 * The records whose documents in the search index match the text (LuceneIndexUtil.search); the
	 * entity's module ("ci" is "cmdb") must be a search module and search on, else 4001.
	 */
	private Criteria fullTextSearchCriteria(String text) throws Exception
	{
		Entity module = SDModuleUtil.getModuleDetails(entity.getName());
		LuceneIndexUtil lucene = LuceneIndexUtil.getInstance();
		// The module details are preferred, and the entity itself is used when it is not a module.
		Long moduleId = lucene.getSearchEnabledModuleID(module != null ? module : entity);
		if (moduleId == null || !lucene.isLuceneSearchEnabled()) {
			throw new SDPAPIException(4001, "search_text");
		}
		List<Long> ids = lucene.search(moduleId, text);
		Field idField = entity.getIdentifierField();
		Column id = Column.getColumn(idField.getTableName(), idField.getColumnName());
		// No hits give an id-equals-null criterion, which matches no record, instead of an empty
		// IN list.
		return ids.isEmpty() ? new Criteria(id, null, QueryConstants.EQUAL) : new Criteria(id, ids.toArray(), QueryConstants.IN);
	}

	/**
	 * search_criteria: conditions {field, condition, value or values, logical_operator, children}.
	 * A field "x.id" is the reference field x; conditions are is (=), is not (!=), contains (like),
	 * in, not in, greater than (gt), greater or equal (gte), lesser than (lt), lesser or equal (lte).
	 */
	private Criteria searchCriteria(JSONArray conditions) throws Exception
	{
		Criteria criteria = null;
		for (Object item : conditions) {
			JSONObject condition = (JSONObject) item;
			// A trailing .id is stripped, so status.id searches the status field.
			String name = condition.getString("field").replaceFirst("\\.id$", "");
			Field field = EntityFields.getFieldByName(entity, name);
			if (field == null || field.isDummyColumn()) {
				throw new SDPAPIException(4001, condition.getString("field"));
			}
			int comparator = comparator(condition.optString("condition", "is"));
			// values wins over value when both are given.
			Object value = condition.has("values") ? condition.get("values") : condition.opt("value");
			// Java arrays and collections are wrapped into a JSONArray so both forms are handled
			// alike.
			if (value != null && (value.getClass().isArray() || value instanceof java.util.Collection)) {
				value = JSONObject.wrap(value);
			}
			if (value instanceof JSONArray) {
				List<Object> values = new ArrayList<>();
				for (Object one : (JSONArray) value) {
					values.add(columnValue(field, one));
				}
				// Only in and not in keep the whole list; any other comparator uses the first
				// value, so is with values [3,4] compares with 3.
				value = comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN ? values.toArray() : values.get(0);
			} else {
				value = columnValue(field, value);
			}
			if (comparator == LIKE) {
				// contains with value abc gives the pattern *abc*.
				value = "*" + value + "*";
			}
			Criteria one = getCriteriaForField(field, value, comparator);
			JSONArray children = condition.optJSONArray("children");
			if (children != null) {
				// Children are merged with their own condition first, so together they form one
				// term.
				one = SDPAPIUtil.mergeCriteria(one, searchCriteria(children));
			}
			// Conditions fold left to right, each ORed with all before it when its
			// logical_operator is OR and ANDed otherwise; A, B(OR), C gives ((A or B) and C), and
			// the first condition's operator is ignored.
			criteria = criteria == null ? one : ("OR".equalsIgnoreCase(condition.optString("logical_operator")) ? criteria.or(one) : criteria.and(one));
		}
		return criteria;
	}

	/** The comparator code of a search condition (0 =, 1 !=, 2 like, 4 >=, 5 >, 6 <=, 7 <, 8 in, 9 not in). */
	private static int comparator(String condition) throws SDPAPIException
	{
		// Matching ignores case; anything not listed gives 4001 on condition.
		switch (condition.toLowerCase()) {
			case "is": case "=": case "eq": return 0;
			case "is not": case "!=": case "neq": return 1;
			case "contains": case "like": return LIKE;
			case "greater or equal": case "gte": return 4;
			case "greater than": case "gt": return 5;
			case "lesser or equal": case "lte": return 6;
			case "lesser than": case "lt": return 7;
			case "in": return QueryConstants.IN;
			case "not in": return QueryConstants.NOT_IN;
			default: throw new SDPAPIException(4001, "condition");
		}
	}

	// ---------------------------------------------------------------- write

	/** The value the field's column stores for the bean's value; a reference is checked to exist (4001). */
	protected Object columnValue(Field field, Object value) throws Exception
	{
		// Both Java null and JSON null store a null.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (field.getRefEntity() != null || field.getRefEntityByField() != null) {
			// A reference may come as {id}, as {name} or as a bare id.
			Long id = value instanceof JSONObject ? refId(field, (JSONObject) value) : CommonUtil.getLong(value);
			// Only fields with a fixed referred entity have the record's existence checked here.
			if (id != null && field.getRefEntity() != null && ((PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getPartialData(id) == null) {
				throw new SDPAPIException(4001, field.getName());
			}
			return id;
		}
		switch (field.getFieldType()) {
			case BOOLEAN:
				// Text is read with Boolean.valueOf, which gives true only for true in any case.
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			case LONG:
				return CommonUtil.getLong(value);
			case DATETIME:
				// A date-time object goes through the bean's converter; anything else is read as a
				// long.
				return value instanceof JSONObject ? new EntityBeanObject().getDateTimeValue((JSONObject) value) : CommonUtil.getLong(value);
			case DOUBLE:
				return Double.valueOf(value.toString());
			case MEMORY:
				return impl().getMemoryValueToStore(value, field);
			case COST:
				// A cost may be an object whose value key holds the amount; it is converted into
				// the base currency for the current request.
				Object amount = value instanceof JSONObject ? ((JSONObject) value).get("value") : value;
				return impl().getCostFieldValueInBaseCurrency(Double.valueOf(amount.toString()), APIContext.getAPIRequest());
			default:
				// Everything else is stored as text, encrypted when the field is marked encrypted.
				return field.isEncrypted() ? impl().encrypt(value.toString(), field) : value.toString();
		}
	}

	/** The id of a referred record given as {id} or {name}; null for an empty object. */
	private static Long refId(Field field, JSONObject value) throws Exception
	{
		// An id wins over a name when both are given.
		if (!value.isNull("id")) {
			return CommonUtil.getLong(value.get("id"));
		}
		Entity ref = field.getRefEntity();
		// Neither an id nor a name, or a name for a field with no fixed entity, gives null, which
		// columnValue stores as null.
		if (value.isNull("name") || ref == null) {
			return null;
		}
		Field nameField = EntityFields.getFieldByName(ref, "name");
		Field idField = ref.getIdentifierField();
		// The name is matched exactly, using the referred entity's list query.
		SelectQuery query = ((DefaultEntityHandler) ref.getHandlerInstance()).getSelectQueryWithoutSelectColumns();
		query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
		query.setCriteria(new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), value.getString("name"), QueryConstants.EQUAL));
		DataObject found = DataAccessUtil.getInstance().get(query);
		// No record with that name gives 4001 on the referring field; with several, the first
		// row's id is used.
		if (!found.containsTable(idField.getTableName())) {
			throw new SDPAPIException(4001, field.getName());
		}
		return CommonUtil.getLong(found.getFirstValue(idField.getTableName(), idField.getColumnName()));
	}

	/**
	 * Sets the record's row from the bean: a new record's every value, a changed record's values
	 * that the caller gave or that differ from the stored ones, and the record-keeping fields. The
	 * values of a UDF holder go into its table's row for the record (added when missing).
	 */
	private void fillRow(DataObject dobj, Row row, EntityBeanObject bean, EntityBeanObject oldBean) throws Exception
	{
		String table = entity.getTableName();
		// Record-keeping _by fields take the logged-in user, or the system user when there is
		// none.
		Long userId = APIContext.getLoggedInUserId() != null ? APIContext.getLoggedInUserId() : ServiceDeskUtil.getInstance().getSystemUser();
		for (Field field : EntityFields.getFields(entity)) {
			if (field.isUDFFieldHolder()) {
				// A holder's values go to its own row; the loop then goes on, and the continue
				// below keeps the holder out of the record's own row.
				fillHolderRow(dobj, row, field, bean.optJSONObject(field));
			}
			if (field.isCollection() && bean.has(field) && !table.equals(field.getTableName()) && entity.getAllTables().contains(field.getTableName())) {
				// A collection kept in one of the entity's other tables is rewritten only when the
				// bean holds the field.
				fillCollectionRows(dobj, field, bean.opt(field));
			} else if (!field.isIdentifier() && !field.isDummyColumn() && !field.isCollection() && !field.isUDFFieldHolder() && !table.equals(field.getTableName())
				&& bean.has(field) && (oldBean == null || bean.isUserGivenField(field.getName())) && !MetaDataUtil.getForeignKeys(table, field.getTableName()).isEmpty()) {
				// Reached for a plain field of another table when the bean has it, it is new or
				// user-given, and a foreign key links the two tables.
				referredRow(dobj, field.getTableName()).set(field.getColumnName(), columnValue(field, bean.opt(field)));
			}
			// Past here only the plain fields of the record's own table remain.
			if (field.isIdentifier() || field.isDummyColumn() || field.isCollection() || field.isUDFFieldHolder() || !table.equals(field.getTableName())) {
				continue;
			}
			String auto = field.getAuto();
			if (auto != null) {
				// An auto value starting with updated is set on every write and any other only on
				// add; one ending in _by gets the user id, the rest get the current time in
				// milliseconds.
				if (oldBean == null || auto.startsWith("updated")) {
					row.set(field.getColumnName(), auto.endsWith("_by") ? userId : Long.valueOf(System.currentTimeMillis()));
				}
			} else if (bean.has(field) && (oldBean == null || bean.isUserGivenField(field.getName()) || !Objects.equals(String.valueOf(bean.opt(field)), String.valueOf(oldBean.opt(field))))) {
				// On update, a value is written when the caller gave it or when its text differs
				// from the stored bean's; values merged in from the old bean compare equal and are
				// left alone.
				row.set(field.getColumnName(), columnValue(field, bean.opt(field)));
			} else if (oldBean == null && bean.getParentInfo() != null && bean.getParentInfo().getEntityIdInPath(field.getRefEntityName()) != null) {
				// On add, a field the input left out takes the id of the matching record in the
				// path, so adding under /<parent>/5/... fills a field referring to the parent's
				// entity with 5.
				row.set(field.getColumnName(), bean.getParentInfo().getEntityIdInPath(field.getRefEntityName()));
			}
		}
	}

	/**
	 * The record's row of another of the entity's tables (one its row refers to, or one referring to
	 * it): the stored one, marked changed, or a new one linked to the rows of the entity's tables it
	 * is joined with by a foreign key, whichever side holds the key.
	 */
	private Row referredRow(DataObject dobj, String table) throws Exception
	{
		// An existing row is marked for update because the caller is about to set a value on it.
		Row referred = dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
		if (referred != null) {
			dobj.updateRow(referred);
			return referred;
		}
		referred = new Row(table);
		dobj.addRow(referred);
		// For each foreign key between one of the entity's tables and the new table, the key
		// values are copied in whichever direction the key runs.
		for (String referring : entity.getAllTables()) {
			for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(referring, table)) {
				Row row = dobj.containsTable(referring) ? dobj.getFirstRow(referring) : null;
				// When refers is true the entity's table holds the key and takes it from the new
				// row; otherwise the new row holds the key and copies it from the entity's row.
				boolean refers = fk.getTableName().equalsIgnoreCase(referring);
				// Tables with no row in the DataObject are skipped.
				for (int i = 0; row != null && i < fk.getFkColumns().size(); i++) {
					if (!refers) {
						referred.set(fk.getFkColumns().get(i), row.get(fk.getFkRefColumns().get(i)));
						continue;
					}
					row.set(fk.getFkColumns().get(i), referred.get(fk.getFkRefColumns().get(i)));
					dobj.updateRow(row);
				}
			}
		}
		return referred;
	}

	/**
	 * Writes a collection field kept in one of the entity's tables: the rows of values no longer
	 * given are deleted and rows are added for new values, each referring to the record's row of the
	 * entity's table it refers to (a new one when there is none).
	 */
	private void fillCollectionRows(DataObject dobj, Field field, Object values) throws Exception
	{
		String table = field.getTableName();
		// wanted holds the new values in stored form; anything other than an array counts as an
		// empty list and removes every row.
		List<Object> wanted = new ArrayList<>();
		if (values instanceof JSONArray) {
			for (Object value : (JSONArray) values) {
				wanted.add(columnValue(field, value));
			}
		}
		List<Row> stored = new ArrayList<>();
		if (dobj.containsTable(table)) {
			dobj.getRows(table).forEachRemaining(r -> stored.add((Row) r));
		}
		for (Row row : stored) {
			// Each stored value that is still wanted is crossed off once, so duplicates match one
			// row each. Stored [1,2] with [2,3] given deletes 1's row and leaves 3 to add.
			if (!wanted.remove(row.get(field.getColumnName()))) {
				dobj.deleteRow(row);
			}
		}
		for (String holder : entity.getAllTables()) {
			// Only the first foreign key from the collection table to one of the entity's tables
			// is used; the return ends the method after adding rows under it.
			for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(table, holder)) {
				// The holder row is the loaded one, or a new one built and linked by referredRow.
				Row holderRow = dobj.containsTable(holder) ? dobj.getFirstRow(holder) : referredRow(dobj, holder);
				for (Object value : wanted) {
					Row row = new Row(table);
					row.set(field.getColumnName(), value);
					for (int i = 0; i < fk.getFkColumns().size(); i++) {
						row.set(fk.getFkColumns().get(i), holderRow.get(fk.getFkRefColumns().get(i)));
					}
					dobj.addRow(row);
				}
				return;
			}
		}
	}

	private void fillHolderRow(DataObject dobj, Row row, Field holder, JSONObject values) throws Exception
	{
		if (values == null) {
			return;
		}
		String holderTable = holder.getTableName();
		// A holder kept in the record's own table writes straight into the record's row.
		boolean own = holderTable.equals(entity.getTableName());
		Row holderRow = own ? row : (dobj.containsTable(holderTable) ? dobj.getFirstRow(holderTable) : null);
		boolean added = holderRow == null;
		if (added) {
			String idColumn = entity.getIdentifierField().getColumnName();
			holderRow = new Row(holderTable);
			// A new holder row takes the record's id under the identifier's column name.
			holderRow.set(idColumn, row.get(idColumn));
		}
		for (Field dynamicField : holder.getDynamicFields().values()) {
			// Only the dynamic fields present in the input are written; the others keep their
			// stored values.
			if (values.has(dynamicField.getName())) {
				holderRow.set(dynamicField.getColumnName(), columnValue(dynamicField, values.get(dynamicField.getName())));
			}
		}
		if (added) {
			dobj.addRow(holderRow);
		} else if (!own) {
			dobj.updateRow(holderRow);
		}
	}

	/** A new DataObject holding the row of the record being added. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(entity.getTableName());
		// The row is added before filling so that referredRow and collection rows can link to it.
		dobj.addRow(row);
		fillRow(dobj, row, apiRequest.inputData.getCurrentBeanObject(), null);
		return dobj;
	}

	/** Writes the changed values of the record being updated into its row. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		Row row = dobj.getFirstRow(entity.getTableName());
		// The old bean comes from authInfo, which authorize set in update(), so authorization must
		// run first.
		fillRow(dobj, row, apiRequest.inputData.getCurrentBeanObject(), apiRequest.authInfo.oldBean);
		dobj.updateRow(row);
	}

	/** Each reference the caller gave must be one of its field's allowed values for the record (4001 otherwise); the id found is kept on it. */
	private void checkReferences(EntityBeanObject input, Long id) throws Exception
	{
		for (String key : input.keySet()) {
			Field field = EntityFields.getFieldByName(entity, key);
			Object value = input.get(key);
			// Only user-given, non-empty reference objects of fields with a fixed referred entity
			// are checked.
			if (input.isUserGivenField(key) && field.getRefEntity() != null && !field.isDummyColumn() && value instanceof EntityBeanObject
				&& !((EntityBeanObject) value).isEmpty()) {
				// id is null on add; on update it lets the allowed values depend on the record.
				Long refId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, id, (EntityBeanObject) value, null);
				if (refId == null) {
					throw new SDPAPIException(4001, key);
				}
				((EntityBeanObject) value).put("id", refId);
			}
		}
	}

	/** Unknown input fields give 4011; fields the program sets are not taken from input. */
	private void checkInput(APIRequest apiRequest, EntityBeanObject input) throws Exception
	{
		if (input == null) {
			throw new SDPAPIException(4012, entity.getName());
		}
		// The loop runs over a copy of the keys because keys are removed inside it.
		for (String key : new ArrayList<>(input.keySet())) {
			Field field = EntityFields.getFieldByName(entity, key);
			if (field == null) {
				throw new SDPAPIException(4011, key);
			}
			// Internal and identifier fields are dropped without an error.
			if (field.isInternal() || field.isIdentifier()) {
				input.remove(key);
			}
		}
	}

	private APIResult add(APIRequest apiRequest) throws Exception
	{
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		// A new record's values that the input does not give come from the entity's new record (a
		// module's entity, such as asset_workstation, gives its module).
		EntityBeanObject blank = entity.getNewBeanObject();
		// Values the input already has win; a null input skips this fill and then fails in
		// checkInput with 4012.
		for (String key : blank.keySet()) {
			if (bean != null && !bean.has(key)) {
				bean.put(key, blank.get(key));
			}
		}
		checkInput(apiRequest, bean);
		authorize(apiRequest, operationName(apiRequest), null, bean);
		// References are checked after authorization and before validation, so only authorized
		// callers reach the allowed-values queries.
		checkReferences(bean, null);
		DynamicEntityValidator validator = entity.getValidatorInstance();
		validator.validate(null, bean, apiRequest);
		validator.validateAndPreProcess(null, bean);
		DataObject dobj = convertToDO(apiRequest);
		// The add assigns the identifier, which is read back from the DataObject just below.
		DataAccessUtil.getInstance().add(dobj);
		Field idField = entity.getIdentifierField();
		Long id = CommonUtil.getLong(dobj.getFirstValue(idField.getTableName(), idField.getColumnName()));
		// History rows go into the same DataObject, so a second write stores them when history is
		// on.
		addHistoryForOperation(id, "create", null, dobj, null, apiRequest.navigationInfo, null, bean);
		if (entity.isHistoryNeeded()) {
			DataAccessUtil.getInstance().update(dobj);
		}
		// The response is read back from the database, so it shows the stored and transformed
		// values.
		return single(apiRequest, get(id));
	}

	/** Updates one record with the request's input and gives its new state. */
	private EntityBeanObject update(APIRequest apiRequest, Long id) throws Exception
	{
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		checkInput(apiRequest, input);
		// The stored record is read with the full get query; the bean built from it is both the
		// authorization context and the base for the diff.
		DataObject olddo = DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
		if (!olddo.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007);
		}
		EntityBeanObject oldBean = convertToJSON(apiRequest, olddo);
		authorize(apiRequest, operationName(apiRequest), oldBean, input);
		checkReferences(input, id);
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : input.keySet()) {
			Field field = EntityFields.getFieldByName(entity, key);
			// Values are compared through comparable, so a reference {id:3} and a bare 3 count as
			// equal.
			if (APIFrameworkUtil.valueDiffers(comparable(oldBean.opt(key)), comparable(input.get(key)), field)) {
				diff.put(key, new FieldDiff(key, oldBean.opt(key), input.get(key)));
			}
		}
		// merged starts from the input and takes every other stored value, so validators and
		// fillRow see the whole record.
		EntityBeanObject merged = EntityBeanObject.getNewBeanObject(entity, input, apiRequest.navigationInfo);
		EntityBeanObject stored = (EntityBeanObject) oldBean.clone();
		for (String key : stored.keySet()) {
			if (!merged.has(key)) {
				merged.put(key, stored.get(key));
			}
		}
		// The merged bean replaces the input for updateDOForEdit and the hooks it calls.
		apiRequest.inputData.setCurrentBeanObject(merged);
		DynamicEntityValidator validator = entity.getValidatorInstance();
		validator.validate(diff, merged, apiRequest);
		validator.validateAndPreProcess(oldBean, merged);
		// Working on a clone keeps olddo as the before-state for the history diff.
		DataObject newdo = (DataObject) olddo.clone();
		updateDOForEdit(apiRequest, newdo);
		DataAccessUtil.getInstance().update(newdo);
		addHistoryForOperation(id, "edit", null, newdo, olddo, apiRequest.navigationInfo, oldBean, merged);
		if (entity.isHistoryNeeded()) {
			DataAccessUtil.getInstance().update(newdo);
		}
		// The cache entry is dropped as for a delete, and the get that follows reads the new
		// state.
		impl().handleCache(entity, merged, id, EntityOperation.DELETE);
		return get(id);
	}

	private static Object comparable(Object value)
	{
		// An object with an id compares by the id's text, anything else by its own text, and JSON
		// null as null.
		if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
			return ((JSONObject) value).get("id").toString();
		}
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}

	private APIResult bulkUpdate(APIRequest apiRequest) throws Exception
	{
		Long[] ids = apiRequest.inputData.getEntityIDs();
		if (ids == null) {
			throw new SDPAPIException(4012, "ids");
		}
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(entity.getPluralName());
		JSONArray updated = new JSONArray();
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		for (Long id : ids) {
			EntityMessages messages = new EntityMessages();
			try {
				// Each id gets its own copy of the input, because update replaces the current bean
				// and drops keys from it.
				apiRequest.inputData.setCurrentBeanObject((EntityBeanObject) input.clone());
				updated.put(update(apiRequest, id));
			} catch (SDPAPIException e) {
				messages.addMessage(e.toMessage());
			}
			// Every id gets a message set, which is empty for a success.
			response.addMessages(messages, id);
		}
		response.setData(updated);
		return new APIResult(response);
	}

	// ---------------------------------------------------------------- delete

	/** Deletes the record's row of the entity's table. */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
	{
		Field idField = entity.getIdentifierField();
		// entityDO is not used here; only the row of the entity's table matching the id is
		// deleted.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), entityJSON.getId(), QueryConstants.EQUAL));
	}

	/** Deletes the record; the messages are those of its response (the base adds none). */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON, EntityMessages messages) throws Exception
	{
		handleDelete(entityDO, apiRequest, entityJSON);
	}

	/** Whether a delete writes a history row first. */
	protected boolean isHistoryToBeCapturedForDelete()
	{
		return entity.isHistoryNeeded();
	}

	/** Runs once the records are deleted, for what hangs on them; the base has nothing more to do. */
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException
	{
	}

	/** Deletes the record, or each of the "ids"; a failure of one of several is reported with its id. */
	private APIResult delete(APIRequest apiRequest) throws Exception
	{
		boolean bulk = apiRequest.entityId == null;
		// A single delete uses the path id; without one the input's ids are required.
		Long[] ids = bulk ? apiRequest.inputData.getEntityIDs() : new Long[] {apiRequest.entityId};
		if (ids == null) {
			throw new SDPAPIException(4012, "ids");
		}
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(entity.getPluralName());
		List<Long> deleted = new ArrayList<>();
		for (Long id : ids) {
			EntityMessages messages = new EntityMessages();
			try {
				DataObject dobj = DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
				if (!dobj.containsTable(entity.getTableName())) {
					throw new SDPAPIException(4007);
				}
				EntityBeanObject bean = convertToJSON(apiRequest, dobj);
				// The stored bean serves as both the old and the new bean for authorization.
				authorize(apiRequest, operationName(apiRequest), bean, bean);
				// History goes in its own add before the delete, so the row is written before the
				// record's rows go.
				if (isHistoryToBeCapturedForDelete()) {
					DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
					addHistoryForOperation(id, "delete", null, historyDO, dobj, apiRequest.navigationInfo, bean, null);
					DataAccessUtil.getInstance().add(historyDO);
				}
				handleDelete(dobj, apiRequest, bean, messages);
				impl().handleCache(entity, bean, id, EntityOperation.DELETE);
				deleted.add(id);
			} catch (SDPAPIException e) {
				// A single delete rethrows, so its failure is the request's error; in a bulk
				// delete it is reported under the id.
				if (!bulk) {
					throw e;
				}
				messages.addMessage(e.toMessage());
			}
			response.addMessages(messages, bulk ? id : null);
		}
		// markAsDeleted runs once, after the loop, with only the ids actually deleted.
		markAsDeleted(entity, deleted.toArray(new Long[0]), List.of(apiRequest));
		return new APIResult(response);
	}

	// ---------------------------------------------------------------- history

	/** The history table's values of one history row: its operation, time, user and description. */
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		r.set(historyColumns.get("operation"), operation);
		r.set(historyColumns.get("time"), System.currentTimeMillis());
		r.set(historyColumns.get("by"), userId);
		if (desc != null) {
			// DESCRIPTION is set only when a description is given.
			r.set("DESCRIPTION", desc);
		}
	}

	/** One diff row per changed field, under the history row. */
	protected void fillHistoryDiffRow(Entity entity, List<FieldDiff> diffs, String hisdiff, DataObject newdo, DataObject olddo, Row historyRow) throws Exception
	{
		for (FieldDiff diff : diffs) {
			Row row = new Row(hisdiff);
			// Diff rows refer to the history row by its HISTORYID and are added to the same
			// DataObject as that row.
			row.set("HISTORYID", historyRow.get("HISTORYID"));
			row.set("COLUMNNAME", diff.getFieldOrColName());
			row.set("UDF_HOLDER", diff.getUdfHolder());
			// Values are stored as text, and null stays null.
			row.set("PREVVALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
			row.set("CURRENTVALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
			newdo.addRow(row);
		}
	}

	/** The operation name a history row records; the base records it as given. */
	protected String getOperationNameForHistory(Entity entity, String operation, Map<String, Long> entityIDMap)
	{
		return operation;
	}

	protected String getColumnNameForHistoryDiff(Field field)
	{
		return field.getName();
	}

	/** The changed fields between the stored and the new DataObject; none for an add. */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
	{
		List<FieldDiff> diffs = new ArrayList<>();
		if (olddo == null || newdo == null) {
			return diffs;
		}
		for (Field field : EntityFields.getFields(entity)) {
			// Fields with no single column, internal and password fields, and fields whose table
			// either side lacks are left out.
			if (field.isDummyColumn() || field.isCollection() || field.isInternal() || field.isUDFFieldHolder() || field.getFieldType() == FieldType.PASSWORD
				|| !olddo.containsTable(field.getTableName()) || !newdo.containsTable(field.getTableName())) {
				continue;
			}
			Object oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
			Object newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
			if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
				// Changed references are recorded by the referred records' names instead of their
				// ids.
				if (field.getRefEntityName() != null) {
					oldVal = oldVal == null ? null : getNameForReferEntity(oldVal, field);
					newVal = newVal == null ? null : getNameForReferEntity(newVal, field);
				}
				diffs.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
			}
		}
		return diffs;
	}

	/**
	 * Adds a history row (and its diff rows) for the operation into newdo. An edit that changed
	 * nothing gets none.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		// Nothing is recorded for entities without history.
		if (!entity.isHistoryNeeded() || newdo == null) {
			return new ArrayList<>();
		}
		// A delete records no diffs, and neither does a create, because getDiff gives an empty
		// list without olddo.
		List<FieldDiff> diffs = "delete".equals(operation) ? new ArrayList<>() : getDiff(olddo, newdo);
		if ("edit".equals(operation) && diffs.isEmpty()) {
			return diffs;
		}
		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
		Row row = new Row(entity.getHistoryTable());
		Long userId = APIContext.getLoggedInUserId() != null ? APIContext.getLoggedInUserId() : ServiceDeskUtil.getInstance().getSystemUser();
		fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
		// The history row refers to the record through the entity's history foreign-key column.
		row.set(entity.getHistoryFKCol(), id);
		newdo.addRow(row);
		if (entity.getHistoryDiffTable() != null) {
			fillHistoryDiffRow(entity, diffs, entity.getHistoryDiffTable(), newdo, olddo, row);
		}
		return diffs;
	}

	/** A history value other than the operation, time and user, as shown. */
	protected String transformHistoryValue(String hisField, Object val)
	{
		return String.valueOf(val);
	}

	/** One diff as shown: the field as {name, display_name}. */
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff)
	{
		Field field = EntityFields.getFieldByName(entity, histDiff.getString("field"));
		histDiff.put("field", new JSONObject().put("name", histDiff.getString("field")).put("display_name", field == null ? histDiff.getString("field") : field.getDisplayValue()));
		return histDiff;
	}

	/** The history rows (oldest first) with their diffs, as shown. */
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception
	{
		JSONArray history = new JSONArray();
		Iterator<?> rows = dob.getRows(historyTable);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject json = new JSONObject();
			// Null columns are left out of the entry.
			for (Map.Entry<String, String> column : historyColumns.entrySet()) {
				Object value = row.get(column.getValue());
				if (value == null) {
					continue;
				}
				switch (column.getKey()) {
					case "id": case "operation":
						json.put(column.getKey(), value);
						break;
					case "time":
						json.put("time", EntityBeanObject.dateTimeObject(CommonUtil.getLong(value)));
						break;
					case "by":
						// by shows the user's partial data, or just {id} when the user is gone.
						JSONObject user = ((PreDefaultEntityHandler) Entity.getByName("user").getHandlerInstance()).getPartialData(CommonUtil.getLong(value));
						json.put("by", user == null ? new JSONObject().put("id", value) : user);
						break;
					default:
						json.put(column.getKey(), transformHistoryValue(column.getKey(), value));
				}
			}
			JSONArray diffs = new JSONArray();
			// Diffs are picked for each history row by HISTORYID, in the order historyDiffDO holds
			// them.
			if (hisdiff != null && historyDiffDO.containsTable(hisdiff)) {
				Iterator<?> diffRows = historyDiffDO.getRows(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL));
				while (diffRows.hasNext()) {
					Row diff = (Row) diffRows.next();
					diffs.put(transformHistoryDiffJson(new JSONObject().put("field", diff.get("COLUMNNAME")).putOpt("previous_value", diff.get("PREVVALUE"))
						.putOpt("current_value", diff.get("CURRENTVALUE"))));
				}
			}
			json.put("diff", diffs);
			history.put(json);
		}
		return history;
	}

	private APIResult history(APIRequest apiRequest) throws Exception
	{
		// Only single records of entities with history have it; anything else gives 4007.
		if (!entity.isHistoryNeeded() || apiRequest.entityId == null) {
			throw new SDPAPIException(4007);
		}
		// get throws 4007 for a missing record before the role check.
		authorize(apiRequest, "history", null, get(apiRequest.entityId));
		String historyTable = entity.getHistoryTable();
		SelectQuery query = new SelectQueryImpl(Table.getTable(historyTable));
		query.addSelectColumn(Column.getColumn(historyTable, "*"));
		query.setCriteria(new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), apiRequest.entityId, QueryConstants.EQUAL));
		// Sorted by history id ascending, which puts entries oldest first.
		query.addSortColumn(new SortColumn(Column.getColumn(historyTable, historyColumns.get("id")), true));
		DataObject dob = DataAccessUtil.getInstance().get(query);
		String hisdiff = entity.getHistoryDiffTable();
		DataObject diffDO = DataAccessUtil.getInstance().constructDataObject();
		// Diff rows for all the history ids come in one query, ordered by diff id.
		if (hisdiff != null && dob.containsTable(historyTable)) {
			List<Object> ids = new ArrayList<>();
			dob.getRows(historyTable).forEachRemaining(r -> ids.add(((Row) r).get("HISTORYID")));
			SelectQuery diffQuery = new SelectQueryImpl(Table.getTable(hisdiff));
			diffQuery.addSelectColumn(Column.getColumn(hisdiff, "*"));
			diffQuery.setCriteria(new Criteria(Column.getColumn(hisdiff, "HISTORYID"), ids.toArray(), QueryConstants.IN));
			diffQuery.addSortColumn(new SortColumn(Column.getColumn(hisdiff, "HISTORYDIFFID"), true));
			diffDO = DataAccessUtil.getInstance().get(diffQuery);
		}
		return result(new EntityOrRelationshipResponse("history"), getHistoryJSON(dob, historyTable, hisdiff, diffDO, apiRequest.entityId, null));
	}

	// ---------------------------------------------------------------- metainfo

	/** Whether the field is shown in the metainfo for this input (its "context"). */
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
	{
		return true;
	}

	/** The entity's name, display name and shown fields with their type, lookup entity and flags. */
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject fields = new JSONObject();
		for (Field field : EntityFields.getFields(entity)) {
			if (!includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
				continue;
			}
			// A field is a lookup when it refers to an entity, fixed or named by another field;
			// internal and identifier fields are read-only and are no form fields, nor are dummy
			// columns.
			JSONObject json = new JSONObject().put("name", field.getName()).put("display_name", field.getDisplayValue())
				.put("type", field.getRefEntityName() != null || field.getRefEntityByField() != null ? "lookup" : field.getType())
				.put("mandatory", field.isMandatory()).put("read_only", field.isInternal() || field.isIdentifier())
				.put("form_field", !field.isInternal() && !field.isIdentifier() && !field.isDummyColumn());
			// putOpt leaves lookup_entity out when no fixed entity name is set.
			json.putOpt("lookup_entity", field.getRefEntityName());
			fields.put(field.getName(), json);
		}
		return new JSONObject().put("name", entity.getName()).put("display_name", entity.getDisplayValue()).put("fields", fields);
	}

	// ---------------------------------------------------------------- allowed values

	/** The base criteria this entity puts on its records offered to another entity's field; the base puts none. */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		return crit;
	}

	/** Narrows the records offered to this entity's reference field; the base leaves them as they are. */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		return baseCrit;
	}

	/**
	 * The query of the records the reference field may take: the referred entity's records under
	 * its base criteria, narrowed by this entity's handler, and further by extra criteria.
	 */
	public SelectQuery getAllowedValuesQuery(Field field, Long id, Object data, Criteria extra, APIRequest apiRequest) throws Exception
	{
		Entity ref = field.getRefEntity();
		DefaultEntityHandler refHandler = (DefaultEntityHandler) ref.getHandlerInstance();
		ArrayList<Join> joins = new ArrayList<>();
		// The referred entity's handler sets the base criteria and may add joins, and this handler
		// then narrows them for its own field.
		Criteria criteria = refHandler.getBaseCriteriaForAllowedValues(null, entity, field, id, data, null, joins, apiRequest);
		criteria = modifyCriteriaForReferEntityAllowedValues(criteria, ref, id, field, data, null, joins, apiRequest);
		SelectQuery query = refHandler.getSelectQueryWithoutSelectColumns();
		for (Join join : joins) {
			query.addJoin(join);
		}
		// Only list tables that are actually in the query get their columns selected.
		for (String table : ref.getAllTablesForListView()) {
			if (query.getTableList().contains(Table.getTable(table))) {
				query.addSelectColumn(Column.getColumn(table, "*"));
			}
		}
		// The extra criteria are merged last.
		query.setCriteria(SDPAPIUtil.mergeCriteria(criteria, extra));
		return query;
	}

	/** GET .../_allowed_values/<field>: the records a reference field may take, as partial data. */
	private APIResult allowedValues(APIRequest apiRequest) throws Exception
	{
		Field field = apiRequest.convenienceOperationParam == null ? null : EntityFields.getFieldByName(entity, apiRequest.convenienceOperationParam);
		// The field must be a reference with a fixed entity; anything else gives 4001 on field.
		if (field == null || field.getRefEntity() == null) {
			throw new SDPAPIException(4001, "field");
		}
		// Builds its AuthInfo directly with the referring field instead of calling authorize, so
		// isAuthorized can judge by the field.
		AuthInfo info = new AuthInfo("allowed_values", apiRequest.operation, apiRequest.navigationInfo);
		info.referringField = field;
		apiRequest.authInfo = info;
		if (!isAuthorized(info, null, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		Entity ref = field.getRefEntity();
		Field idField = ref.getIdentifierField();
		// apiRequest.entityId is the referring record and is null when no record id is in the
		// path.
		DataObject dobj = DataAccessUtil.getInstance().get(getAllowedValuesQuery(field, apiRequest.entityId, null, null, apiRequest));
		JSONArray values = new JSONArray();
		List<Object> seen = new ArrayList<>();
		// A result without the id table gives an empty list.
		Iterator<?> rows = dobj.containsTable(idField.getTableName()) ? dobj.getRows(idField.getTableName()) : List.of().iterator();
		while (rows.hasNext()) {
			Object refId = ((Row) rows.next()).get(idField.getColumnName());
			// Joined rows may repeat an id, so each referred record is shown once, in query order.
			if (!seen.contains(refId)) {
				seen.add(refId);
				values.put(((PreDefaultEntityHandler) ref.getHandlerInstance()).getPartialData(CommonUtil.getLong(refId)));
			}
		}
		return result(new EntityOrRelationshipResponse(ref.getPluralName()), values);
	}

	// ---------------------------------------------------------------- other hooks

	/** The additional fields of a UDF holder of this entity. */
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
		return udfHolder.getDynamicFields();
	}

	/** The largest stored size of an HTML field's text; the base sets no limit (0). */
	public long getDescriptionSize(Field field)
	{
		return 0;
	}

	/** Called after a record is read by a user; the base keeps no recent items. */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception
	{
	}

	protected static void logError(Exception e)
	{
		// Logs at SEVERE with the exception's message and stack trace.
		LOGGER.log(Level.SEVERE, e.getMessage(), e);
	}
}
