/*
 * Saves, reads, scopes, deletes and records history for three linked entities: integrations, their
 * settings and their actions. Every operation asks the integration's own service handler, found
 * from the request's id or path parent, to check the licence, validate, test the connection and
 * shape history. An integration save first runs the generic save. It then saves each nested
 * setting and action through their own API, looking up existing ones by name when no id is given.
 * It then reads the integration back and calls the service's callback. Action values are kept in a
 * separate table and are fully replaced on each save.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * The handler of the integration entities: integration (a service, shown with its settings
 * "variables" and its actions "app_service_action"), global_variable (a setting) and
 * app_service_action (an action, with its values "actions"), the last two under their
 * integration (/integrations/<id>/global_variables, /integrations/<id>/app_service_action). Each
 * operation runs the hooks of the service's handler (IntegrationUtil.getIntegrationHandler):
 * the licence, the checks of what is saved, the connection test of an integration, the history
 * of its settings and actions, and the callback after an integration is saved. The settings and
 * actions given with an integration are saved through their own entities: a setting by its name,
 * an action by its id (or name); an action's values replace its stored ones.
 */
public class IntegrationHandler extends DefaultEntityHandler
{
	public IntegrationHandler(Entity entity)
	{
		super(entity);
		// Maps the description field to its column so that changes to it appear in the history.
		historyColumns.put("description", "DESCRIPTION");
	}

	private boolean isIntegration()
	{
		return "integration".equals(entity.getName());
	}

	/** The service the request is about: the integration itself, or the one the record is under. */
	private Long serviceId(APIRequest apiRequest)
	{
		// For an integration the request's own id is the service; for a setting or action it is
		// the parent in the path, or null when there is no path.
		if (isIntegration()) {
			return apiRequest.entityId;
		}
		return apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentId();
	}

	private static DefaultIntegrationHandler service(Long serviceId) throws Exception
	{
		// With no service id known, a default handler supplies the hooks, so callers never receive
		// null.
		return serviceId == null ? new DefaultIntegrationHandler() : IntegrationUtil.getInstance().getIntegrationHandler(serviceId);
	}

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest)
	{
		try {
			return service(serviceId(apiRequest)).isApiAllowedForCurrentLicense(apiRequest);
		} catch (Exception e) {
			// Any failure in finding the service or checking the licence denies the API rather
			// than propagating.
			logError(e);
			return false;
		}
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		// Only plain adds and updates get the hooks below; convenience operations, gets, lists and
		// deletes go straight to the generic handler.
		boolean save = apiRequest.convenienceOperationName == null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE);
		// An update without an entity id, that is a bulk update, also skips the hooks.
		if (!save || input == null || (apiRequest.operation == EntityOperation.UPDATE && apiRequest.entityId == null)) {
			return super.handleOperation(apiRequest);
		}
		DefaultIntegrationHandler service = service(serviceId(apiRequest));
		EntityBeanObject stored = apiRequest.entityId == null ? null : get(apiRequest.entityId);
		// The merged bean is the stored record with the input keys laid over it. For example,
		// stored {name:"a", url:"x"} and input {url:"y"} give merged {name:"a", url:"y"} and a
		// single diff url x→y.
		EntityBeanObject merged = stored == null ? EntityBeanObject.getNewBeanObject(entity, apiRequest.navigationInfo) : (EntityBeanObject) stored.clone();
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : input.keySet()) {
			merged.put(key, input.get(key));
			diff.put(key, new FieldDiff(key, stored == null ? null : stored.opt(key), input.get(key)));
		}
		// Validation sees the whole record as it would be after the save, plus the diff of the
		// given keys only.
		if (!service.commonValidation(apiRequest, merged, diff)) {
			throw new SDPAPIException(4001, entity.getName());
		}
		// Only integrations are connection-tested, and a failure stops the save before anything is
		// written.
		if (isIntegration() && !service.testConnection(apiRequest, merged, diff)) {
			throw new SDPAPIException("sdp.integration.connection.failed", 4001);
		}
		// The encrypted flag is read from the merged bean, so a setting already stored as
		// encrypted has a newly given value encrypted even when the input omits the flag. A null
		// value is left as is.
		if ("global_variable".equals(entity.getName()) && merged.optBoolean("is_encrypted") && input.has("value") && !input.isNull("value")) {
			// The value is replaced in the request's input bean before the generic save runs.
			input.put("value", CryptoUtil.encrypt(input.get("value").toString()));
		}
		// The record itself is saved first, because its id is needed as the parent of the nested
		// settings and actions.
		APIResult result = super.handleOperation(apiRequest);
		Long id = ((EntityBeanObject) result.er.getData()).getId();
		if (isIntegration()) {
			saveRecords(apiRequest, id, "global_variable", input.optJSONArray("variables"));
			saveRecords(apiRequest, id, "app_service_action", input.optJSONArray("app_service_action"));
		} else if ("app_service_action".equals(entity.getName()) && input.has("actions")) {
			saveActionValues(id, input.getJSONArray("actions"));
		} else {
			// Settings, and actions saved without values, return the generic result unchanged and
			// skip the re-read and the callback.
			return result;
		}
		// The record is read again after the nested saves so the reply is built from stored data.
		EntityBeanObject output = get(id);
		entity.getTransformerInstance().transformEntityJSON(output, null, null, apiRequest.navigationInfo);
		if (isIntegration()) {
			// The callback runs last, after the settings and actions are saved, and receives both
			// the shown record and the raw input.
			service.Callback(apiRequest, apiRequest.operation, output, input);
		}
		return result(new EntityOrRelationshipResponse(entity.getName()), output);
	}

	/**
	 * Adds or updates, through the record entity's API under the integration, each given record:
	 * the stored one of the same id, or else of the same name, is updated.
	 */
	private void saveRecords(APIRequest apiRequest, Long serviceId, String entityName, JSONArray records) throws Exception
	{
		// A missing array leaves the stored records untouched; an empty array does nothing either,
		// since nothing is deleted here.
		if (records == null) {
			return;
		}
		Entity recordEntity = Entity.getByName(entityName);
		String table = recordEntity.getTableName();
		String parentColumn = parentField(recordEntity).getColumnName();
		String nameColumn = EntityFields.getFieldByName(recordEntity, "name").getColumnName();
		String url = "integrations/" + serviceId + "/" + recordEntity.getPluralName();
		for (Object one : records) {
			// Each record is parsed again from its text, so removing the id below does not change
			// the request's input.
			JSONObject record = new JSONObject(one.toString());
			Long id = record.has("id") ? record.getLong("id") : null;
			// The id is passed separately to the update call, so it is taken out of the body.
			record.remove("id");
			// Without an id, a record whose name matches one already under this integration
			// updates it instead of adding a duplicate.
			if (id == null && record.has("name")) {
				Criteria criteria = new Criteria(Column.getColumn(table, parentColumn), serviceId, 0).and(new Criteria(Column.getColumn(table, nameColumn), record.get("name"), 0));
				id = (Long) DataAccessUtil.getInstance().get(table, criteria).getFirstValue(table, recordEntity.getIdentifierField().getColumnName());
			}
			// Each record goes through the full add or update API of its own entity at the
			// integration's path, so the hooks in this class run again for it.
			APIRequest request = id == null
				? SDPAPIUtil.invokeAddAPI(entityName, url, record, apiRequest.userId, false, false, false, false, null, false, false)
				: SDPAPIUtil.invokeUpdateAPI(entityName, id, url, record, apiRequest.userId, false, false, false, false, null, false, false);
			// Saving stops at the first record whose call fails, and the error carries that call's
			// first message.
			if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
				throw new SDPAPIException(request.er.getMessages().get(0).getMessages().get(0).getMessageJSON().optString("message"), 4001);
			}
		}
	}

	/** Replaces the action's values {key, value, type, is_encrypted}; a value marked encrypted is stored encrypted. */
	private static void saveActionValues(Long actionId, JSONArray values) throws Exception
	{
		// All stored values of the action are deleted first, so an empty array leaves the action
		// with no values.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AppAction", "ACTIONID"), actionId, 0));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		for (Object one : values) {
			// Each element must be a JSON object.
			JSONObject value = (JSONObject) one;
			boolean encrypted = value.optBoolean("is_encrypted");
			Row row = new Row("AppAction");
			row.set("ACTIONID", actionId);
			row.set("ACTIONKEY", value.getString("key"));
			// A null value is stored as null whether or not it is marked encrypted; other values
			// are stored as text.
			row.set("ACTIONVALUE", value.isNull("value") ? null : (encrypted ? CryptoUtil.encrypt(value.get("value").toString()) : value.get("value").toString()));
			row.set("ACTIONTYPE", value.optString("type", null));
			row.set("IS_ENCRYPTED", encrypted);
			dobj.addRow(row);
		}
		DataAccessUtil.getInstance().add(dobj);
	}

	/** An integration with its settings and actions; an action with its values. */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		if (isIntegration()) {
			// Both lists are read by the integration's id and sorted by ascending record id.
			bean.put("variables", records("global_variable", bean.getId()));
			bean.put("app_service_action", records("app_service_action", bean.getId()));
		} else if ("app_service_action".equals(entity.getName())) {
			bean.put("actions", records("app_action", bean.getId()));
		}
		return bean;
	}

	/** The partial fields of the record, read from its row (without its settings or actions). */
	@Override
	public JSONObject getPartialData(Long id) throws Exception
	{
		Field idField = entity.getIdentifierField();
		DataObject dobj = DataAccessUtil.getInstance().get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, 0));
		// An unknown id returns null rather than an empty object.
		if (dobj.isEmpty()) {
			return null;
		}
		JSONObject partial = new JSONObject();
		for (String key : entity.getPartialFields()) {
			// putOpt skips null columns, so fields with no value are absent from the result.
			partial.putOpt(key, dobj.getFirstValue(entity.getTableName(), EntityFields.getFieldByName(entity, key).getColumnName()));
		}
		return partial;
	}

	/** The records of the entity under the parent record, oldest first, as they are shown. */
	private static JSONArray records(String entityName, Long parentId) throws Exception
	{
		Entity recordEntity = Entity.getByName(entityName);
		Field idField = recordEntity.getIdentifierField();
		Field parentField = parentField(recordEntity);
		SelectQuery query = new SelectQueryImpl(Table.getTable(recordEntity.getTableName()));
		// Only the ids of the rows are used here; each full record is then loaded through its own
		// entity handler.
		query.addSelectColumn(Column.getColumn(recordEntity.getTableName(), "*"));
		query.setCriteria(new Criteria(Column.getColumn(recordEntity.getTableName(), parentField.getColumnName()), parentId, 0));
		query.addSortColumn(new SortColumn(Column.getColumn(recordEntity.getTableName(), idField.getColumnName()), true));
		JSONArray records = new JSONArray();
		DefaultEntityHandler handler = (DefaultEntityHandler) recordEntity.getHandlerInstance();
		for (Iterator<?> rows = DataAccessUtil.getInstance().get(query).getRows(recordEntity.getTableName()); rows.hasNext();) {
			EntityBeanObject record = handler.get(((Row) rows.next()).getLong(idField.getColumnName()));
			// Each record is transformed into its shown form with no navigation info.
			recordEntity.getTransformerInstance().transformEntityJSON(record, null, null, null);
			records.put(record);
		}
		return records;
	}

	/** The field holding the record above a setting, action or action value (its internal reference field), or null. */
	private static Field parentField(Entity recordEntity)
	{
		// Takes the first internal field that references another entity; an entity with no such
		// field gets null, and the callers here treat that as having no parent.
		return EntityFields.getFields(recordEntity).stream().filter(f -> f.isInternal() && f.getRefEntityName() != null).findFirst().orElse(null);
	}

	/** A setting or action is added under the integration of the request's path. */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		Field parent = parentField(entity);
		if (parent != null) {
			// A setting or action can only be added through a path naming its integration;
			// otherwise error 4012 names the parent field.
			if (apiRequest.navigationInfo == null) {
				throw new SDPAPIException(4012, parent.getName());
			}
			// The parent is always taken from the path, overriding any value in the input.
			dobj.getFirstRow(entity.getTableName()).set(parent.getColumnName(), apiRequest.navigationInfo.getParentId());
		}
		return dobj;
	}

	/** A list of settings or actions holds those of the integration of the request's path. */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		Field parent = parentField(entity);
		// Without a path the list is not narrowed to one integration.
		if (parent != null && apiRequest.navigationInfo != null) {
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn(entity.getTableName(), parent.getColumnName()), apiRequest.navigationInfo.getParentId(), 0)));
		}
	}

	/**
	 * A setting's or action's change is recorded in its integration's history by the service's
	 * handler, with its diffs as that handler shows them; a setting's diffs start with its name.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		if (isIntegration()) {
			// An integration's own changes use the generic history; settings and actions are
			// recorded under their integration instead.
			return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		}
		// For adds and edits the new bean is used, and for deletes the old one.
		EntityBeanObject bean = newBean != null ? newBean : oldBean;
		// Without a path, the integration is read from the bean's parent reference object.
		Long serviceId = info != null ? info.getParentId() : bean.getJSONObject(parentField(entity).getName()).getLong("id");
		List<FieldDiff> diffs = new ArrayList<>();
		if ("create".equals(operation)) {
			for (String key : new String[] {"value", "type"}) {
				// A new setting records its value and type when they are not null; a new action
				// records no field diffs here.
				if ("global_variable".equals(entity.getName()) && !newBean.isNull(key)) {
					diffs.add(new FieldDiff(key, null, newBean.get(key)));
				}
			}
		} else if ("edit".equals(operation)) {
			diffs.addAll(getDiff(olddo, newdo));
		}
		// A setting's entry is led by its name, so it can be told apart in the integration's
		// history. For example, an edit of the value alone gives [name, value]. An edit with no
		// changes stays empty, and a delete gets only the name.
		if ("global_variable".equals(entity.getName()) && !("edit".equals(operation) && diffs.isEmpty()) && diffs.stream().noneMatch(d -> "name".equals(d.getFieldOrColName()))) {
			diffs.add(0, new FieldDiff("name", oldBean == null ? null : oldBean.optString("name", null), bean.optString("name", null)));
		}
		DefaultIntegrationHandler service = service(serviceId);
		// The service handler may rewrite the diffs, for instance to change how values are shown.
		diffs = service.transFromDiff(newBean, diffs, olddo, newdo, entity.getName());
		// The entry is filed under the integration's navigation, not under the setting or action
		// itself.
		NavigationInfo serviceInfo = new NavigationInfo(Entity.getByName("integration"), serviceId, null, null);
		return service.addHistoryForOperation(id, "create".equals(operation) ? "add" : operation, desc, newdo, olddo, serviceInfo, oldBean, newBean, entity.getName(), diffs);
	}

	/** Deleting several settings at once is recorded only when the service's handler says so. */
	@Override
	protected boolean isHistoryToBeCapturedForDelete()
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		try {
			// Only bulk deletes of settings, which have no single entity id, ask the service; a
			// lookup failure falls back to the generic rule.
			if ("global_variable".equals(entity.getName()) && apiRequest != null && apiRequest.entityId == null) {
				return service(serviceId(apiRequest)).HistoryforVariablesBulkDelete();
			}
		} catch (Exception e) {
			logError(e);
		}
		return super.isHistoryToBeCapturedForDelete();
	}

	/** Before an action is deleted, the sync links made through it are cleared. */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
	{
		if ("app_service_action".equals(entity.getName())) {
			// The integration id is read from the action's shown record before that record is
			// deleted.
			IntegrationDataSyncUtil.getInstance().preDeleteAction(entityJSON.getJSONObject("integration").getLong("id"), entityJSON.getId());
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/** After several settings were deleted at once, the service's handler is told. */
	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException
	{
		// The bulk delete is judged by the first request of the batch.
		APIRequest apiRequest = reqList.get(0);
		if ("global_variable".equals(entity.getName()) && apiRequest.entityId == null) {
			try {
				Long serviceId = serviceId(apiRequest);
				// The flag is true only when every requested id was deleted. For example, 3 ids
				// requested with 2 deleted gives false.
				service(serviceId).handleVariablesBulkDelete(IntegrationUtil.getInstance().getIntegrationServiceName(serviceId), ids.length == apiRequest.inputData.getEntityIDs().length);
			} catch (Exception e) {
				logError(e);
				// Any failure in telling the service becomes error 4004 for the whole delete.
				throw new SDPAPIException(4004);
			}
		}
	}

	/** The integration's history, each entry as the service's handler shows it. */
	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception
	{
		JSONArray history = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
		// The history's entity id is used as the service id, since settings and actions are
		// recorded under their integration.
		DefaultIntegrationHandler service = service(entityId);
		JSONArray shown = new JSONArray();
		for (Object entry : history) {
			// Each entry is replaced by the service handler's version of it, in the same order.
			shown.put(service.modifyHistory((JSONObject) entry));
		}
		return shown;
	}
}
