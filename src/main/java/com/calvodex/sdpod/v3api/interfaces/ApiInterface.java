/*
 * Declares every call the API framework makes into the program that hosts it; ApiInterfaceUtil
 * loads the one implementation by class name, and every caller gets that same instance. The
 * methods form groups that work apart from each other: entity and DataObject caches, encryption of
 * field values, localized messages and error texts, conversion of memory and cost values between
 * stored and shown forms, additional-field and pick-list handling, and the operation gate with the
 * portal list. The interface keeps no state; any state lives in the implementation.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.util.List;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The hooks the API framework calls on the program that uses it: caches, encryption, value
 * formats, additional-field values, the operation gate and the portals.
 */
public interface ApiInterface
{
	Object getFromCache(Entity entity, Long id);

	void handleCache(Entity entity, Object cacheObj, Long id, EntityOperation operation) throws Exception;

	void addToCache(Object key, Object value, String cacheSeg, List tables) throws Exception;

	Object getFromDOCache(Object key, String cacheSeg);

	String encrypt(String valueToEncrypt, Field field) throws Exception;

	/**
	 * There are two decrypt forms: one gets only the stored text, the other also gets the field
	 * the value belongs to, as encrypt does.
	 */
	String decrypt(String encrypted) throws Exception;

	String decrypt(String encryptedValue, Field field) throws Exception;

	String getI18nMsg(String i18NKey);

	String getI18nMsg(String i18NKey, Object[] params);

	Long getMandatoryUserID() throws Exception;

	String getDisplayValue(Field field, Object value) throws Exception;

	String getMessageForErrorCode(int errorCode);

	Object getDoubleObject(Object value);

	JSONObject getMemoryFieldObject(Object value, Field field) throws Exception;

	JSONObject getCostFieldObject(Double valueInBaseCurrency) throws Exception;

	Double getCostFieldValueInBaseCurrency(Double valueInSecondaryCurrency, APIRequest request) throws Exception;

	Long getMemoryValueToStore(Object value, Field field) throws Exception;

	void checkAndUpdateCustomFields(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest, Entity entity) throws Exception;

	APIFieldCustomValidator getCustomFieldValidatorInstance(String value);

	void transformInputUDFPickListValue(Field udfHolder, JSONObject inputObj) throws Exception;

	void transformOutputUDFPickListValue(Field udfHolder, JSONObject udfHolderData);

	void validateDynamicFieldValue(DynamicField dynamicField, Object value, Object currentValuesInDB) throws Exception;

	Entity getOptionEntityByUDFField(Field field);

	void authorizeOperation(APIRequest apirequest) throws Exception;

	List<String> getPortals();

	String getCurrentPortalType();
}
