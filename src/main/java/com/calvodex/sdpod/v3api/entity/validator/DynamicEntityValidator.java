/*
 * Checks a record field by field against the entity metadata before it is stored. validate walks
 * the entity's own fields, skipping identifier and internal ones, and throws an SDPAPIException at
 * the first failed check, so it returns true only when every check passes. For each field the
 * order is: mandatory, unique, custom check, then the additional fields of a holder.
 * validateAndPreProcess hands the pre-processing of the old and new beans to the ApiInterface
 * implementation, together with the current request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.APIFieldCustomValidator;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

/**
 * The generic checks of a record being added (diff null) or updated (diff of the changed
 * fields): mandatory fields (4012), unique fields (4001), custom checks, and the values of
 * additional fields, which first have their pick-list input turned into stored values.
 */
public class DynamicEntityValidator
{
	/**
	 * Entity.getValidatorInstance builds one validator per entity through this constructor and
	 * reuses it.
	 */
	protected Entity entity;

	public DynamicEntityValidator(Entity entity)
	{
		this.entity = entity;
	}

	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		ApiInterface impl = ApiInterfaceUtil.getApiInterfaceImpl();
		// A null diff means add. On update the caller must pass a map, even an empty one, because
		// the unique check reads it.
		EntityOperation operation = diff == null ? EntityOperation.ADD : EntityOperation.UPDATE;
		for (Field field : EntityFields.getFields(entity)) {
			// Identifier and internal fields, auto fields included, are set by the program and are
			// not checked.
			if (field.isIdentifier() || field.isInternal()) {
				continue;
			}
			if (!doNullableCheck(field, operation, currentBean)) {
				throw new SDPAPIException(4012, field.getName());
			}
			if (field.isUnique() && !doIndividualUniqueCheck(field, operation, diff, currentBean)) {
				throw new SDPAPIException("sdp.api.value.exists", 4001);
			}
			String customValidator = field.getCustomValidator();
			// The custom check runs on add, and on update only for fields in the diff; it never
			// runs for an empty value.
			if (customValidator != null && !currentBean.isNull(field) && (diff == null || diff.containsKey(field.getName()))) {
				APIFieldCustomValidator validator = impl.getCustomFieldValidatorInstance(customValidator);
				validator.validate(field, currentBean.opt(field));
			}
			JSONObject values = field.isUDFFieldHolder() ? currentBean.optJSONObject(field) : null;
			if (values != null) {
				// Runs before the value checks below, which read the same values object.
				impl.transformInputUDFPickListValue(field, values);
				// The stored values of the holder come from the request's old bean, and are null
				// on add or when the request carries none.
				JSONObject stored = apiRequest.authInfo == null || apiRequest.authInfo.oldBean == null ? null : apiRequest.authInfo.oldBean.optJSONObject(field);
				for (Field dynamicField : field.getDynamicFields().values()) {
					// Only additional fields with a non-null input value are checked; absent
					// values and JSON null values are skipped.
					if (!values.isNull(dynamicField.getName())) {
						impl.validateDynamicFieldValue((com.calvodex.sdpod.v3api.entity.DynamicField) dynamicField, values.get(dynamicField.getName()),
							stored == null ? null : stored.opt(dynamicField.getName()));
					}
				}
			}
		}
		// Every failure throws, so reaching this line means all fields passed.
		return true;
	}

	/** Fills in what the record's values imply: memory fields get their base value. */
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		ApiInterfaceUtil.getApiInterfaceImpl().checkAndUpdateCustomFields(oldBean, newBean, APIContext.getAPIRequest(), entity);
	}

	/**
	 * Whether the field has the value it must have: a mandatory field must not be empty (on update,
	 * one the caller gave; a stored record without it can still be changed otherwise).
	 */
	protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException
	{
		// On update, a mandatory field missing from the request passes even when it is empty; one
		// sent as null fails, and validate then throws 4012.
		return !field.isMandatory() || !currentBean.isNull(field) || (oper == EntityOperation.UPDATE && !currentBean.isUserGivenField(field.getName()));
	}

	/** Whether no other record has the field's value (checked on add, and on update when it changed). */
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception
	{
		// An empty value, or on update an unchanged field, needs no uniqueness check.
		if (currentBean.isNull(field) || (oper == EntityOperation.UPDATE && !diff.containsKey(field.getName()))) {
			return true;
		}
		// The value is compared as text against the field's column in the field's table.
		Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), currentBean.opt(field).toString(), QueryConstants.EQUAL, false);
		Field idField = entity.getIdentifierField();
		// Added only when the bean has an id; a bean without one is checked against every row.
		if (currentBean.getId() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), currentBean.getId(), 1));
		}
		// Any matching row means the value is already taken; no row means it is unique.
		return DataAccessUtil.getInstance().get(field.getTableName(), criteria).isEmpty();
	}
}
