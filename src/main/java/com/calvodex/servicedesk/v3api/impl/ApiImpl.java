/*
 * Adapts the generic v3 API framework to the service desk platform by answering its callbacks for
 * caching, persistence lookup, encryption, i18n text, placeholder filling, HTML and attachment
 * storage, memory and cost field formatting, and authorization. Most methods hand off to service
 * desk utilities and only adjust arguments, fallbacks and error handling. The larger routines
 * convert additional (UDF) field values between API and storage form:
 * transformInputUDFPickListValue swaps submitted pick list ids for stored display values,
 * transformOutputUDFPickListValue turns stored values back into id and name objects, and
 * validateDynamicFieldValue checks new option values against the option table. Per-request state
 * is shared through APIContext transient values and thread-local maps, such as the bcrypt salt,
 * the set of fields whose description file could not be read, and cached option entity names.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.entity.TemplateEntity;
import com.calvodex.sdpod.v3api.field.validator.CustomFieldValidator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.APIFieldCustomValidator;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

public class ApiImpl implements ApiInterface
{
    private static final Logger LOGGER = Logger.getLogger(ApiImpl.class.getName());
    /**
     * First path token that, together with portal ownership, still lets write operations through
     * on a retired or license-expired helpdesk in authorizeOperation.
     */
    private static final String ENTITY_PORTAL = "portals";

    /**
     * Any exception from the module lookup is treated as a disabled module, so callers get false
     * instead of an error.
     */
    public boolean isModuleEnabled(String module) {
        try {
            return ServiceDeskUtil.getInstance().isModuleEnabled(module);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isDevelopmentBuild()
    {
        return false;
    }

    /**
     * A credential wrapper is handed out only while the authentication layer reports a logged-in
     * user credential; otherwise callers get null.
     */
    public ApiCredential getApiCredential() {
        return (AuthUtil.getUserCredential() != null) ? new ApiCredentialImpl() : null;
    }

    /**
     * The key is cast to String, so non-String keys fail with ClassCastException; the tables list
     * is passed on to the cache utility with the value.
     */
    public void addToCache(Object key, Object value, String cacheSeg, List tables) throws Exception {
        CacheUtil.addToCache((String) key, value, tables);
    }

    public Object getFromDOCache(Object key, String cacheSeg) {
        return CacheUtil.getFromCache((String) key);
    }

    /**
     * Looks the id up in the LRU cache named by the entity's cache key and returns a clone rather
     * than the cached instance. Entities without a cache key, cache misses and lookup errors all
     * yield null, and lookup errors are only logged.
     */
    public Object getFromCache(Entity entity, Long id) {
        EntityBeanObject cachedObj = null;
        String cacheKey = entity.getCacheKey();
        if (cacheKey != null) {
            try {
                EntityBeanObject cachedObject = (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, id);
                cachedObj = cachedObject == null ? null : (EntityBeanObject) cachedObject.clone();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error while getting LRU cache of cache key : {0}", cacheKey);
            }
        }
        return cachedObj;
    }

    /**
     * Keeps the entity's LRU cache in step after an operation: DELETE evicts the id, every other
     * operation stores the bean under the id along with all of the entity's tables. A null object
     * or an entity without a cache key does nothing, and only DataAccessException is logged and
     * swallowed.
     */
    @Override
    public void handleCache(Entity entity, Object cacheObj, Long id, EntityOperation operation) throws Exception {
        if (cacheObj == null) {
            return;
        }
        // A clone is stored, not the caller's object, so the caller's object is not the one held
        // in the cache.
        EntityBeanObject beanObj = (EntityBeanObject) ((EntityBeanObject) cacheObj).clone();
        String cacheKey = entity.getCacheKey();
        List<String> allTables = entity.getAllTables();
        if (cacheKey != null) {
            try {
                if (operation == EntityOperation.DELETE) {
                    CacheUtil.removeFromLRUCache(cacheKey, id);
                } else {
                    CacheUtil.addToLRUCache(cacheKey, id, beanObj, allTables);
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "failed to populate the object in cache : ", e);
            }
        }
    }

    @Override
    public String decrypt(String encrypted) throws Exception {
        return CryptoUtil.decrypt(encrypted);
    }

    /**
     * Produces a one-way password hash with a freshly generated bcrypt salt (cost factor 12). Each
     * call makes a new salt, so hashing the same input twice gives different results.
     */
    public String encrypt(String object) throws Exception {
        String salt = BCrypt.gensalt(12);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null) {
            // The salt is kept on the current request as the "SALT" transient value so later steps
            // of the same request can read the salt used for this hash.
            apiRequest.setTransientValue("SALT",salt);
        }
        // With FIPS mode on the hash uses PBKDF2WithHmacSHA512 instead of bcrypt; the
        // bcrypt-generated salt is passed either way.
        String algorithm = FIPSUtil.isFIPSModeEnabled() ? "PBKDF2WithHmacSHA512" : "bcrypt";
        return AuthUtil.getEncryptedPassword( object,salt,algorithm);
    }

    /**
     * Chooses between three outcomes: dynamic fields are returned unchanged, password fields of
     * user-type entities get the one-way hash from encrypt(String), and everything else, including
     * a null field, gets reversible CryptoUtil encryption.
     */
    public String encrypt(String valueToEncrypt, Field field) throws Exception {
        if(field != null) {
            String entityName = field.getEntity().getName();
            if(field.isDynamicField()) {
                return valueToEncrypt;
            }
            // account_manager counts as a user-type entity only when ServiceDeskUtil reports an
            // MSP or SCP setup.
            if(field.getFieldType() == FieldType.PASSWORD && (entityName.equals("orguser") || entityName.equals("user") || entityName.equals("technician") || (ServiceDeskUtil.isMSPOrSCP() && entityName.equals("account_manager")))) {
                return encrypt(valueToEncrypt);
            }
        }
        return CryptoUtil.encrypt(valueToEncrypt);
    }

    /**
     * Mirrors encrypt(String, Field) for reversible values: dynamic fields pass through as stored.
     * Unlike encrypt, the field must not be null here.
     */
    @Override
    public String decrypt(String encryptedValue, Field field) throws Exception {
        if(field.isDynamicField()) {
            return encryptedValue;
        }
        return CryptoUtil.decrypt(encryptedValue);
    }

    /**
     * Failures other than DataAccessException from the bean lookup are wrapped in a
     * DataAccessException, so callers only have to handle that one type.
     */
    public ReadOnlyPersistence getCachedPersistence() throws Exception {
        try {
            return (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
        } catch (DataAccessException de) {
            throw de;
        } catch (Exception exception) {
            throw new DataAccessException(exception);
        }
    }

    public Persistence getPersistence() throws Exception {
        try {
            return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION;
        } catch (Exception ex) {
            throw new DataAccessException(ex);
        }
    }

    public ReadOnlyPersistence getReadOnlyPersistence() throws Exception {
        try {
            return SDPersistenceBeanUtil.READONLY_PERSISTENCE;
        } catch (Exception ex) {
            throw new DataAccessException(ex);
        }
    }

    public Persistence getSecondaryDBPersistence() throws Exception {
        return null;
    }

    public DButilities getDBUtilitiesInstance() {
        return DBUtilitiesOP.getInstance();
    }

    @Override
    public String getI18nMsg(String i18NKey) {
        return SDPAPIUtil.getI18NString(i18NKey);
    }

    @Override
    public String getI18nMsg(String i18NKey, Object[] params) {
        return SDPAPIUtil.getI18NString(i18NKey, params);
    }

    @Override
    public Long getMandatoryUserID() throws Exception {
        return ServiceDeskUtil.getInstance().getSystemUser();
    }

    public boolean hasValueForOperation(String placeHolder, EntityOperation oper, Object value) {
       return PlaceHolderUtil.hasValueForOperation(placeHolder,oper);
    }

    public Object getDoubleObject(Object value) {
        return SDPAPIUtil.getDoubleObject(value);
    }

    public Object getDateOrDateTimeObject(Object value, Field field) throws Exception {
        return SDPAPIUtil.getDateOrDateTimeObject(value, field);
    }

    public JSONObject getDateTimeObject(Object value) throws Exception {
        return SDPAPIUtil.getDateTimeObject(value);
    }

    public Object getTimeDiffObject(Object value) {
        return SDPAPIUtil.getTimeDiffObject(value);
    }

    /**
     * Reference fields pointing at the media entity are never auto-filled and yield null. Any
     * failure while filling is printed and also gives null, so a broken placeholder leaves the
     * field empty instead of failing the request.
     */
    public Object getPlaceHolderReplaceValue(String toReplace, Field field, EntityOperation operation) throws Exception {
        try
        {
            if ((field != null) && (field.getRefEntity() != null) && field.getRefEntity().getName().equals("media")) {
                return null;
            }
            return PlaceHolderUtil.autoFill(toReplace, field, operation);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    public void addNotiticationJob(HashMap job) {
    }

    public DynamicField getDynamicField(Field udfHolder, EntityBeanObject udfBean){
       return null;
    }

    /**
     * Cleans up in three steps: the entity's inline HTML content, then the HTML attachments by id,
     * then the history files on local disk. File.delete reports failure only through its boolean
     * result, so a file that cannot be removed raises nothing.
     */
    public void deleteHTMLFile(APIRequest apiRequest, Entity entity, Long id, Field field, ArrayList<Long> htmlAttachmentIds, ArrayList<File> historyAttachments) throws Exception {
        InlineImageUtil.getInstance().deleteHTMLContent(apiRequest.navigationInfo,entity, id);
        AttachmentAPIUtil.getInstance().deleteHTMLAttachment(htmlAttachmentIds);
        for(File file : historyAttachments) {
            file.delete();
        }
    }

    /**
     * A null input comes back as null without calling the parser.
     */
    public String extractTextFromHTML(String htmlValue) throws Exception {
        if (htmlValue == null) {
            return htmlValue;
        }
        htmlValue = HtmlParser.getInstance().getPlainTextFromHtml(htmlValue);
        return htmlValue;
    }

    /**
     * Reads the attachment id from the first row of the field's table and returns the attachment
     * text. It returns "" when the table is absent, the id is null or the content is empty.
     */
    public String getDescriptionFromFile(DataObject dobj, Field field, String dfsModule, String suffix, Long id) throws Exception {
        String description="";
        if(dobj.containsTable(field.getTableName())){
            Iterator tmpItr = dobj.getRows(field.getTableName());
            // Only the first row is read; since the table is present this assumes at least one
            // row, as Iterator.next throws on an empty iterator.
            Row tmpRow = (Row)tmpItr.next();
            Long attachID = (Long)tmpRow.get(field.getAttachmetColumnName());
            if(attachID != null){
                try{
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if(content.length() > 0)
                        description = content;
                }
           catch(IOException e){
               // A missing or unreadable file is not an error: the field name is added to the
               // request's "DESC_HTML_FILE_MISSING" set, which is created on first use, and "" is
               // returned.
               APIRequest request = APIContext.getAPIRequest();
               if(request != null) {
                   HashSet<String> missingDescFields = (HashSet<String>)request.getTransientValue("DESC_HTML_FILE_MISSING");
                   missingDescFields = missingDescFields == null ? new HashSet<>() : missingDescFields;
                   missingDescFields.add(field.getName());
                   request.setTransientValue("DESC_HTML_FILE_MISSING", missingDescFields);
               }
           }
            }
        }
        return description;
    }

    public Object getFileObject(Object value, Entity entity) {
        return null;
    }

    public String getHTMLContentFromFile(Entity entity, Long entityId, Field field) throws Exception {
        return null;
    }

    /**
     * The old value comes from the request's stored old bean when one exists, as on an update, and
     * is null otherwise. Both values go to moveContentToFile together with the operation.
     */
    public void storeHTMLContentInFile(APIRequest apiRequest, Entity entity, Long entityId, Field field, EntityBeanObject eObj, DataObject dataObject) throws Exception {
        String oldValue = apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null ? apiRequest.authInfo.oldBean.optString(field) : null;
        String newValue = eObj.optString(field);
        AttachmentAPIUtil.getInstance().moveContentToFile(entity,field, oldValue, newValue, dataObject, apiRequest.operation);
    }

    /**
     * Casts the owning entity's handler to DefaultEntityHandler, so an entity with another handler
     * type fails with ClassCastException.
     */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception{
            Entity entity = udfHolder.getEntity();
            Map<String, Field> dynamicFields = ((DefaultEntityHandler) entity.getHandlerInstance()).getDynamicFields(udfHolder);
            return dynamicFields;
    }

    public Map<String, Field> getTranslationFields(Field translationHolder) throws Exception {
        translationHolder.getEntity();
        return TranslationUtil.getInstance().getTranslationFields(translationHolder);
    }

    public boolean hasValueForOperation(String placeHolder, EntityOperation oper) {
        return PlaceHolderUtil.hasValueForOperation(placeHolder,oper);
    }

    /**
     * Validates one new value for a dynamic field. URL fields must parse as both URL and URI.
     * Selectable fields without a reference entity must name existing, non-deleted options, except
     * for values the record already holds in the database.
     */
    public void validateDynamicFieldValue(DynamicField dynamicField, Object value,Object currentValuesInDB) throws Exception {
            CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(dynamicField.getDisplayType());
            if (cusFieldType.equals(CustomModuleConstants.CustomFieldType.URL)) {
                try {
                    // new URL rejects strings without a known protocol and toURI rejects
                    // characters that are illegal in a URI; either failure becomes error 4001 for
                    // the field.
                    URL url = new URL((String) value);
                    url.toURI();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e, () -> String.format("Invalid value given for url type field :%s", dynamicField.getName()));
                    throw new SDPAPIException(4001, dynamicField.getName()); //URL value has wrong format
                }
            }
            String category = null;
            JSONObject additionalInfo = dynamicField.getAdditionalInfo();
            if (additionalInfo != null) {
                // When additional info is present it must contain a category object with a name,
                // otherwise getJSONObject or getString throws JSONException.
                JSONObject categoryObj = additionalInfo.getJSONObject("category");
                category = categoryObj.getString("name");
            }
            // Collection fields expect a JSONArray of strings and single fields a String; the set
            // removes duplicate entries before counting.
            if (cusFieldType.isSelectable() && dynamicField.getRefEntityName() == null) {
                Set<String> valueList = new HashSet<>();
                if (dynamicField.isCollection()) {
                    JSONArray valArr = (JSONArray) value;
                    for (int i = 0; i < valArr.length(); i++) {
                        valueList.add(valArr.getString(i));
                    }
                } else {
                    valueList.add((String) value);
                }

                // values already stored need no validation
                if (currentValuesInDB != null && currentValuesInDB != JSONObject.NULL) {
                    // Example: input ["A","B","C"] with stored ["A"] leaves {"B","C"} to check; if
                    // every value was already stored the set is empty and no query runs.
                    if (dynamicField.isCollection()) {
                        JSONArray currentValuesArray = new JSONArray(currentValuesInDB.toString());
                        for (int i = 0; i < currentValuesArray.length(); i++) {
                            valueList.remove(currentValuesArray.getString(i));
                        }
                    }
                    else {
                        valueList.remove(currentValuesInDB.toString());
                    }
                }

                // Builds a count query on the option entity's table, filtered by table name,
                // column name, the remaining values and IS_DELETED false.
                if (!valueList.isEmpty()) {
                    Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(dynamicField);
                    String optionTable = optionEntity.getIdentifierField().getTableName();
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(optionTable));
                    // Counting PickListID rows means each value must match exactly one option row
                    // for the count to equal the set size.
                    selectQuery.addSelectColumn(Column.getColumn(optionTable, "PickListID").count());
                    Field udfHolder = dynamicField.getUdfHolder();
                    String tableName = dynamicField.getTableName();
                    // Holders backed by a template table need the table name as the option table
                    // records it. With additional info it is found by reverse lookup in the
                    // category's UDF-table to template-table map; without it the holder's UDF
                    // module name is used.
                    if (udfHolder != null && udfHolder.getUdfTemplateTableName() != null) {
                        if (additionalInfo != null) {
                            Map<String, String> udfTableVsTemplateTableMap = AdditionalFieldUtil.getUDFTableVsTemplateTableMap(category, APIContext.getAPIRequest().entity.getName());
                            for (Map.Entry<String, String> entry : udfTableVsTemplateTableMap.entrySet()) {
                                // The first map entry whose template table equals the field's
                                // table name wins, and its UDF table key replaces the name.
                                if (tableName.equals(entry.getValue())) {
                                        tableName = entry.getKey();
                                        break;
                                }
                            }
                        }
                        else {
                            tableName = udfHolder.getUdfModuleName();
                        }
                    }
                    // For request_maintenance the first character of the table name is dropped
                    // before matching option rows.
                    if (dynamicField.getEntity().getName().equals("request_maintenance")) {
                        tableName = tableName.substring(1);
                    }
                    Criteria criteria = new Criteria(Column.getColumn(optionTable, "TABLENAME"), tableName, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "COLUMNNAME"), dynamicField.getColumnName(), 0));
                    criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "VALUE"), valueList.toArray(), 8, false));
                    criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "IS_DELETED"), false, 0));
                    selectQuery.setCriteria(criteria);
                    long size = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
                    // A count that differs from the number of distinct new values means at least
                    // one value is unknown or deleted, reported as error 4001 with the field name.
                    if (size != valueList.size()){
                        throw new SDPAPIException(4001,dynamicField.getName());
                    }
                }
            }
    }

    public FileObject getFileObject(Field field, Object value) throws Exception {
        return null;
    }

    @Override
    public String getDisplayValue(Field field, Object value) throws Exception
    {
        return SDPAPIUtil.getDisplayValue(field, value);

    }

    public String getContextSpecificSequenceName(String name) {
        return name;
    }

    /**
     * For fields of type "double" validation gets the original input as a string instead of the
     * formatted value; every other type gets the formatted value.
     */
    public Object getFormattedValueForValidation(Field field, Object origValue, Object formattedValue) throws SDPAPIException {
        if (field.getType() != null && field.getType().equals("double")) {
            return origValue.toString();
        }
        return formattedValue;
    }

    public String longdateToString(long id, String format) {
        return DateTime.longdateToString(id, format);
    }

    @Override
    public String getMessageForErrorCode(int errorCode)
    {
        // The code is turned into an i18n key, for example 4001 becomes "apicodes.4001".
        return SDPAPIUtil.getI18NString("apicodes." + errorCode);
    }

    /**
     * Entity names whose UDF pick list values are converted between submitted ids and stored
     * display values by the two transform methods below.
     */
    private final List<String> entitiesForUdfPickListConv = Arrays.asList(new String[]{
            "change",
            "change_template",
            "project",
            "project_template",
            "worklog",
            "orguser",
            "user",
            "technician",
            "purchase_order"
    });

    private final List<String> entitiesForTextToId = Arrays.asList(new String[]{
    });

    /**
     * Rewrites selectable UDF values in inputObj in place so that each holds the stored display
     * value instead of an id or name object. Single pick lists and radios become one string,
     * multi-selects and check boxes become an array of strings, and ids are resolved in at most
     * two UDF_PickListValues queries.
     */
    public void transformInputUDFPickListValue(Field udfHolder, JSONObject inputObj) throws Exception {
        if (entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
            Map<Field, Long> fieldVsPickListId = new HashMap<Field, Long>();
            Map<Field, List<Long>> fieldVsMultiSelectIds = new HashMap<Field, List<Long>>();
            List<Long> fieldIds = new ArrayList<Long>();
            List<Long> multiFieldIds = new ArrayList<Long>();

            // JSONObject.getNames returns null for an empty object, so an empty array stands in
            // and the loop does nothing.
            String[] keys = JSONObject.getNames(inputObj) == null ? new String[0] : JSONObject.getNames(inputObj);
            for (String key : keys) {
                // Null values are skipped and left in the input as they are.
                if (inputObj.isNull(key)) {
                    continue;
                }
                Object value = inputObj.get(key);
                // Every non-null key must be a known dynamic field of the holder; an unknown key
                // fails with error 4011.
                DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, key);
                if (dynamicField == null) {
                    throw new SDPAPIException(4011, key);
                }
                if (dynamicField.isSelectable() && dynamicField.getRefEntity() == null) {
                    List<Long> pickListIds = new ArrayList<>();
                    JSONArray jsonArray;
                    // Multi-select and check box values must already be arrays; single values are
                    // wrapped in a one-element array so one loop handles both shapes.
                    if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
                        jsonArray = (JSONArray) value;
                    } else {
                        jsonArray = new JSONArray();
                        jsonArray.put(value);
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = null;
                        try {
                            // Each element is checked against the IDNameJson template and rejected
                            // with error 4001 when it does not fit.
                            ParameterRule parameterRule = new ParameterRule("input", null);
                            if (dynamicField.getRefEntity() != null) {
                                parameterRule.setJSONTemplate(dynamicField.getRefEntityName() + "_unique");
                            } else {
                                parameterRule.setJSONTemplate("IDNameJson");
                            }
                            jsonObject = JSONTemplateRule.validateJSONObject(new JSONObject(jsonArray.get(i).toString()), parameterRule);
                        } catch (IAMSecurityException e) {
                            throw new SDPAPIException(4001, key);
                        } catch (JSONException exception) {
                            // An element that is not JSON ends the whole method here, so the
                            // remaining keys and both lookups below are not run and inputObj keeps
                            // whatever was changed so far.
                            return;
                        }
                        // A single pick list or radio element with a name replaces the field value
                        // with that name directly; only the first element is used.
                        if (!jsonObject.isNull("name") && (dynamicField.getDisplayType().equals("Pick List") || (dynamicField.getDisplayType().equals("Radio")))) {
                            inputObj.put(key, jsonObject.get("name"));
                            break; // ignore and take directly name from input
                        } else if (jsonObject.isNull("name") && (dynamicField.getDisplayType().equals("Pick List") || (dynamicField.getDisplayType().equals("Radio")))) {
                            fieldVsPickListId.put(dynamicField, jsonObject.getLong("id"));
                            fieldIds.add(dynamicField.getId());
                            break;
                        } else if(jsonObject.isNull("name")) {
                            pickListIds.add(jsonObject.getLong("id"));
                            multiFieldIds.add(dynamicField.getId());
                        }
                    }
                    // Multi-value fields are registered even when all their entries are named, so
                    // the rebuild step below still turns every entry into a plain string.
                    if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
                        fieldVsMultiSelectIds.put(dynamicField, pickListIds);
                    }
                }
            }

            // One query fetches all candidate rows for the queued single-value fields; each field
            // is then matched in memory on both its pick list id and its own field id.
            if(!fieldVsPickListId.isEmpty()){
                SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
                selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldIds.toArray(), 8);
                selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), fieldVsPickListId.values().toArray(), 8)));

                DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
                for (Map.Entry<Field, Long> entry : fieldVsPickListId.entrySet()) { // changing the id to display name of list type fields
                    Field field = entry.getKey();
                    Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), entry.getValue(), 0);
                    filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), ((DynamicField) entry.getKey()).getId(), 0));
                    Row row = null;
                    try {
                        // An id that belongs to no row, or to another field, leaves getRow with
                        // nothing to read, and the failure becomes error 4001 with the field name.
                        row = dataObject.getRow("UDF_PickListValues", filterCriteria);
                        inputObj.put(field.getName(), row.get("VALUE"));
                    }
                    catch (Exception exception) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                }
            }

            // Multi-value fields are rebuilt from the original array: named entries keep their
            // name, id entries are looked up by pick list id and field id.
            if (!fieldVsMultiSelectIds.isEmpty()) {
                List<Long> pickListIds = new ArrayList<Long>();
                fieldVsMultiSelectIds.forEach((k, v) -> pickListIds.addAll(v));
                DataObject dataObject = null;
                // The query runs only when some id was submitted; otherwise the rebuild uses names
                // only and never touches dataObject.
                if (!pickListIds.isEmpty()) {
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
                    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                    Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), multiFieldIds.toArray(), 8);
                    criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), pickListIds.toArray(), 8));
                    selectQuery.setCriteria(criteria);
                    dataObject = DataAccessUtil.getInstance().get(selectQuery);
                }
                for (Map.Entry<Field, List<Long>> entry : fieldVsMultiSelectIds.entrySet()) {
                    Field dynamicField = entry.getKey();
                    JSONArray  convertedArray = new JSONArray();
                    JSONArray jsonArray = inputObj.getJSONArray(dynamicField.getName());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                        if (!jsonObject.isNull("name")) {
                            convertedArray.put(jsonObject.get("name"));
                        } else {
                            Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), jsonObject.get("id"), 0);
                            filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), ((DynamicField) entry.getKey()).getId(), 0));

                            Row row = null;
                            try {
                                row = dataObject.getRow("UDF_PickListValues", filterCriteria);
                                convertedArray.put(row.get("VALUE"));
                            }catch (Exception exception) {
                                throw new SDPAPIException(4001, dynamicField.getName());
                            }
                        }
                    }
                    // Example: [{"name":"Red"},{"id":12}] becomes ["Red", value of pick list 12],
                    // assuming 12 belongs to this field.
                    inputObj.put(dynamicField.getName(), convertedArray);
                }
            }
        }
        else if(entitiesForTextToId.contains(udfHolder.getEntity().getName())){
            AdditionalFieldUtil.convertUdfOptionInputToIdNameJSON(udfHolder,inputObj);
        }
    }

    /**
     * Reverses transformInputUDFPickListValue for output: each stored selectable value becomes
     * {"id","name"} from UDF_PickListValues, and multi-value fields become arrays of such objects.
     * Any failure, including an unknown key, is logged and leaves udfHolderData converted only up
     * to that point.
     */
    public void transformOutputUDFPickListValue(Field udfHolder, JSONObject udfHolderData) {
        if (entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
            try {
                Map<DynamicField, Set<String>> pickListValuesMap = new HashMap<DynamicField, Set<String>>();

                String[] keys = JSONObject.getNames(udfHolderData) == null ? new String[0] : JSONObject.getNames(udfHolderData);
                List<Long> fieldIds = new ArrayList<>();
                List<Long> pickListFieldIds = new ArrayList<Long>();
                for (String key : keys) {
                    DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, key);
                    // Only selectable fields with a non-null stored value are collected, together
                    // with the set of their stored strings.
                    if (dynamicField.isSelectable() && !udfHolderData.isNull(key)) {
                        Set<String> pickListValues = new HashSet<>();
                        if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
                            JSONArray jsonArray = udfHolderData.getJSONArray(key);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                pickListValues.add(jsonArray.getString(i));
                            }
                        } else {
                            pickListValues.add(udfHolderData.getString(key));
                        }
                        fieldIds.add(dynamicField.getId());
                        pickListValuesMap.put(dynamicField, pickListValues);
                        pickListFieldIds.add(dynamicField.getId());
                    }
                }
                if (!pickListValuesMap.isEmpty()) {
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
                    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                    Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldIds.toArray(), 8);
                    List<String> pickListValues = new ArrayList<>();
                    pickListValuesMap.forEach((k, v) -> pickListValues.addAll(v));
                    // The query matches rows whose field is one of the collected fields and whose
                    // value is one of all collected values; each field then filters in memory on
                    // its own id and values.
                    criteria = criteria.or(Column.getColumn("UDF_PickListValues", "FIELD_ID"), pickListFieldIds.toArray(), 8);
                    Criteria criteria2 = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), pickListValues.toArray(), 8));
                    selectQuery.setCriteria(criteria2);

                    DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
                    for (Map.Entry<DynamicField, Set<String>> entry : pickListValuesMap.entrySet()) { // changing the display name to id and name of list type fields
                        DynamicField dynamicField = entry.getKey();
                        Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), entry.getValue().toArray(), 8);
                        filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), entry.getKey().getId(), 0));
                        // Single-value fields take the matching row for the stored value; if none
                        // exists the resulting exception ends conversion through the outer catch.
                        if (!dynamicField.getDisplayType().equals("MultiSelect") && !dynamicField.getDisplayType().equals("CheckBox")) {
                            Row row = dataObject.getRow("UDF_PickListValues", filterCriteria);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", row.get("PickListID"));
                            jsonObject.put("name", row.get("VALUE"));
                            udfHolderData.put(dynamicField.getName(), jsonObject);
                        }
                        else {
                            // Multi-value fields gather every matching row, so stored values with
                            // no option row are simply missing from the output array.
                            Iterator<Row> iterator = dataObject.getRows("UDF_PickListValues", filterCriteria);
                            JSONArray jsonArray = new JSONArray();
                            while (iterator.hasNext()) {
                                Row row = iterator.next();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", row.get("PickListID"));
                                jsonObject.put("name", row.get("VALUE"));
                                jsonArray.put(jsonObject);
                            }
                            udfHolderData.put(dynamicField.getName(), jsonArray);
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Error occurred in deconversion layer of udf pick list values", exception);
            }
        }
    }

    public Map<String, Constraint> getFieldConstraints(Field field) {
        return null;
    }

    public Entity getEntityByName(String name) {
        return null;
    }

    public Entity getEntityByPath(String path) {
        return null;
    }

    public Entity getDynamicEntity(String module, Entity parentEntity){
        return null;
    }

    /**
     * Returns the current helpdesk from the thread-local as a string, or null when it cannot be
     * read; that failure is only logged at FINE level.
     */
    public String getCurrentPortalType() {
        String portal = null;
        try {
            portal = MDHThreadLocal.getHelpdesk().toString();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Cannot get Portal Type : ", e);
        }
        return portal;
    }

    /**
     * Searches the security filter's web contexts for the one ending in the webapps/ROOT
     * directory, for example a path ending in "/webapps/ROOT/" on Unix. If several match the last
     * one wins, and null means none matched.
     */
    public String getSecurityFilterContext() throws Exception{
        String rootContextPath = null;
        Set<String> contextMap = SecurityFilterProperties.getServiceWebContexts();
        for(String path : contextMap) {
            if(path.endsWith(File.separator + "webapps" + File.separator + "ROOT" + File.separator)) {
                rootContextPath = path;
            }
        }
        return rootContextPath;
    }

    /**
     * Wraps the amount as {"value","currency_symbol"} with the base currency symbol; the value is
     * not converted.
     */
    public JSONObject getCostFieldObject(Double valueInBaseCurrency) throws Exception {
        CurrencyUtil util = new CurrencyUtil();
        JSONObject costFieldObject = new JSONObject();
        costFieldObject.put("value", valueInBaseCurrency);
        costFieldObject.put("currency_symbol", util.getBaseCurrencySymbol());
        return costFieldObject;
    }

    public Double getCostFieldValueInBaseCurrency(Double valueInSecondaryCurrency, APIRequest request) throws Exception {
        return valueInSecondaryCurrency;
    }

    /**
     * The name is upper-cased to find the enum constant, so the lookup ignores case once support
     * is confirmed; unsupported names give null.
     */
    public APIFieldCustomValidator getCustomFieldValidatorInstance(String value) {
        if(CustomFieldValidator.isCustomValidationSupported(value)) {
            return CustomFieldValidator.valueOf(value.toUpperCase());
        }
        return null;
    }

    public JSONArray getAllowedValuesForField(Field field) throws Exception{
        return null;
    }

    /**
     * Runs two checks in order: demo builds reject entity and operation pairs that SDPAPIUtil does
     * not allow there, and retired or license-expired helpdesks reject every operation except GET.
     * Both failures use error code 4002 with different message keys.
     */
    public void authorizeOperation(APIRequest apirequest) throws Exception {
        EntityOperation operation = apirequest.operation;
        Entity entity = apirequest.entity;

        if(SDDataManager.getInstance().isDemoBuild() && !SDPAPIUtil.isAPIAllowedInDemoSetup(entity, operation)) {
            throw new SDPAPIException("sdp.setup.orgdef.demoonline.jserror", 4002);
        }

        if(operation != EntityOperation.GET && MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
            // A missing IS_ORG_ADMIN_OPERATION_ENABLED entry in the thread-local map counts as
            // false.
            Boolean isOrgAdminOperationEnabled = MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED") == null ? Boolean.FALSE : (Boolean) MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
			// Writes still pass when org admin operations are enabled, or when the path starts
			// with "portals" and the current user is the portal owner.
			if(!isOrgAdminOperationEnabled && !(ENTITY_PORTAL.equals(apirequest.firstTokenInPath) && MDHSettings.getInstance().isPortalOwner())) {
                throw new SDPAPIException("sdp.api.retiredportal", 4002);
            }
        }
    }

    /**
     * Dynamic fields whose additional info names a category use that category's configured option
     * entity; everything else, including a category without that setting, falls back to the
     * "option" entity.
     */
    @Override
    public Entity getOptionEntityByUDFField(Field field) {
        if(field instanceof DynamicField && ((DynamicField) field).getAdditionalInfo() != null) {
            // Additional info here must carry a category object with a name, otherwise
            // JSONException is thrown.
            String entityName = ((DynamicField) field).getAdditionalInfo().getJSONObject("category").getString("name");
            String optionEntityName = (String) AdditionalFieldUtil.getConfig(entityName, "option_entity");
            if(optionEntityName != null) {
                return Entity.getByName(optionEntityName);
            }
        }
        return Entity.getByName("option");
    }

    /**
     * Same lookup as getOptionEntityByUDFField but keyed by field id and remembered in the API
     * thread-local map, so repeated calls within one thread skip the category lookup.
     */
    public Entity getOptionEntityByUDFFieldId(Long fieldId) {
        try {
            Map threadLocal = APIContext.getThreadLocal();
            // Example: field id 42 uses the key "udf_field_42_option_entity".
            String threadLocalKey = "udf_field_" + fieldId + "_option_entity";
            if(threadLocal.containsKey(threadLocalKey)) {
                return Entity.getByName((String) threadLocal.get(threadLocalKey));
            }
            String category = AdditionalFieldUtil.getCategoryName(fieldId);
            // Only a found option entity name is remembered; fields that fall back to "option" are
            // looked up again on every call.
            if(category != null) {
                String optionEntityName = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
                if(optionEntityName != null) {
                    threadLocal.put(threadLocalKey, optionEntityName);
                    return Entity.getByName(optionEntityName);
                }
            }
        } catch(Exception exception) {
        	LOGGER.log(Level.SEVERE, exception, () -> String.format("unexpected error occurred in getting option entity for field Id :%s", fieldId));
        }
        // Reached when there is no category, no configured option entity, or any error; errors are
        // logged first.
        return Entity.getByName("option");
    }

    /**
     * Asks the entity's additional field category agent for the selection limit of the given field
     * type; any failure, such as an unknown module or category, is logged and yields 25.
     */
    public int getMaxOptionsAllowedToSelect(String entity, String fieldType) {
        SDModule module = SDModuleUtil.getModuleDetails(entity);
        try{
            AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(module.getCategoryName());
            return additionalFieldAgent.getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType.getFieldType(fieldType));
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, ":::::::::::::::::: Error occurred while fetching category for "+entity+" :::::::::::::::::");
            return 25;
        }
    }

    public Long getMemoryValueToStore(Object value, Field field) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // Non-null values must be JSON objects; anything else fails with ClassCastException before
        // validation.
        JSONObject obj = (JSONObject) value;
        return SDPAPIUtil.validateMemoryFieldAndGetBaseValue(obj,field);
    }

    /**
     * Formats with at most three decimals and no trailing zeros: 1.5 prints as "1.5" and 2.0 as
     * "2".
     */
    private final DecimalFormat format = new DecimalFormat("#.###");
    /**
     * Turns a stored byte count into {"unit","value","base_value","display_value"}, scaling by
     * 1024 into the largest unit that keeps the value at or above 1, capped at index 5 of the
     * allowed units list.
     */
    public JSONObject getMemoryFieldObject(Object value, Field field) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        JSONObject obj = new JSONObject();
        Double result = CommonUtil.getLong(value).doubleValue();
        int unitCounter = 0;
        String unit = "";
        // A zero count skips scaling and uses "B"; for example 0 gives value "0" and display value
        // "0 B".
        if (Math.floor(result) == 0) {
            unit = "B";
        }
        else {
            // scale down by 1024 until below one unit step, at most five steps
            while (!(Math.floor(result / 1024) == 0) && (unitCounter != 5)) {
                result = result / 1024;
                unitCounter++;
            }
            // Example: 1536 is divided once to 1.5 with counter 1, because 1.5/1024 floors to 0,
            // so the unit at index 1 is used and the value is "1.5"; 500 stays at index 0.
            unit = (String) SDPAPIConstants.MEMORY_ALLOWED_UNITS.get(unitCounter);
        }
        obj.put("unit", unit);
        obj.put("value", format.format(result));
        // base_value keeps the original unscaled count as a string so the exact size is not lost
        // to rounding.
        obj.put("base_value", value.toString());
        obj.put("display_value", format.format(result)+" "+unit);
        return obj;
    }

    /**
     * For each memory field set on the new bean, validates the submitted object and writes the
     * computed base value back into that same object in place.
     */
    public void checkAndUpdateCustomFields(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest, Entity entity) throws Exception{
        List<Field> fields = EntityFields.getMemoryFields(entity);
        for (Field f : fields) {
            if (!newBean.isNull(f)) {
                Long baseValue = SDPAPIUtil.validateMemoryFieldAndGetBaseValue(newBean.optJSONObject(f), f);
                newBean.optJSONObject(f).put("base_value", baseValue);
            }
        }
    }

    /**
     * Inline images need approval from both the field's category configuration and the field
     * itself; the category check runs first and short-circuits.
     */
    public boolean isInlineImageSupported(DynamicField dynamicField){
        JSONObject category = dynamicField.getAdditionalInfo();
        // Additional info may either wrap the category under "category" or be the category object
        // itself; both shapes end with the object that holds "name".
        if(category.has("category")){
            category = category.getJSONObject("category");
        }
        // The config value is unboxed, so the category must have is_inline_image_supported
        // configured, or a NullPointerException follows.
        boolean isInlineImageSupportForCategory = (Boolean) AdditionalFieldUtil.getConfig(category.getString("name"), "is_inline_image_supported");
        if(isInlineImageSupportForCategory) {
            return AdditionalFieldUtil.isInlineImageSupportForField(dynamicField);
        }
        return false;
    }

    /**
     * Without additional info the result is null; with additional info but no category the value
     * comes back unchanged; otherwise the category decides which part of the value to keep.
     */
    public Object getFieldGroupValue(DynamicField field, Object valueToBeTransformed){
        JSONObject category = field.getAdditionalInfo();
        if(category != null) {
            if(category.isNull("category")) {
                return valueToBeTransformed;
            }
            String categoryName = category.getJSONObject("category").getString("name");
            return AdditionalFieldUtil.getPartialDataForFieldGroup(categoryName, valueToBeTransformed);
        }
        return null;
    }

    /**
     * The list always starts with "fw_default", followed by every helpdesk id known to
     * MDHSettings, converted to strings.
     */
    @Override
    public List<String> getPortals() {
        List<String> portals = new ArrayList<>();
        portals.add("fw_default");
        portals.addAll((Collection) MDHSettings.getInstance().getHelpdeskStatusNameDetails().keySet().stream().map(Object :: toString ).collect(Collectors.toList()));
        return portals;
    }

    /**
     * "fw_default" maps to itself; any other value must be a numeric helpdesk id, or
     * Long.parseLong throws NumberFormatException.
     */
    public String getPortalShortName(String portal) throws Exception {
        String portalShortName = "fw_default";
        if(!portal.equals("fw_default")) {
            portalShortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk(Long.valueOf(Long.parseLong(portal)));
        }
        return portalShortName;
    }

    /**
     * Initialization failures are logged with their cause and rethrown as SDPAPIException 4004, so
     * callers see only the API error.
     */
    public void initDynamicEntities() throws Exception {
        LOGGER.log(Level.INFO, "Going to initialize Dynamic Entities");
        try {
            SDModuleUtil.initializeSDModule();
            LOGGER.log(Level.INFO, "Dynamic Entities initialized successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Dynamic Entities initialization failed", e);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Template entities always keep their JSON; other entities do so only when their handler is a
     * DynamicEntityHandler that reports canExtend. Errors while asking count as false.
     */
    public boolean retainEntityJson(Entity entity) {
        if(entity instanceof TemplateEntity) {
            return true;
        }
        else {
            try {
                if(!(entity.getHandlerInstance() instanceof DynamicEntityHandler)) {
                    return false;
                }
                return ((DynamicEntityHandler) entity.getHandlerInstance()).canExtend();
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while checking canExtend for entity: " + entity.getName(), e);
                return false;
            }
        }
    }

    /**
     * Looks up the translated display name of the given additional field; any error is logged and
     * null returned, so callers must handle a missing translation.
     */
    public String getTranslatedValue(String baseEntityName, Long id) {
        String translatedValue = null;
        try {
            translatedValue = TranslationUtil.getInstance().getTranslatedValue(baseEntityName, "udf_field", id, "display_name");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while translating additional field values" ,e);
        }
        return translatedValue;
    }

    /**
     * When CM backward compatibility is on, flattens the legacy holder object (udf_fields for CI
     * type associations, cm_fields for custom modules) into the top level of the input. Example:
     * {"title":"t","cm_fields":{"x":1}} becomes {"title":"t","x":1}.
     */
    public void transformToDynamicEntityNewFormat(JSONObject inputData, Entity entity) throws Exception{
        if (Boolean.TRUE.equals((Boolean)MDHThreadLocal.getAdditionalInfo("isCMBackwardCompatibilityEnabled"))) {
            // The entity is cast to SDModule, so with the flag on a non-module entity fails with
            // ClassCastException.
            SDModule moduleDetails = (SDModule) entity;
            String holderName = "";
            if(moduleDetails != null){
                if ("ci_type_association".equals(moduleDetails.getCategoryName())) {
                    holderName = "udf_fields";
                } else if ("custom_module".equals(moduleDetails.getCategoryName())) {
                    holderName = "cm_fields";
                }
                if (!holderName.isEmpty()) {
                    // Sub-form input is checked before flattening, and the check runs even when
                    // the holder key is absent.
                    CMApiBackwardCompatibilityUtil.isValidSubFormInput(entity, inputData);
                    if (inputData.has(holderName)) {
                        JSONObject cm_fields_holder = inputData.getJSONObject(holderName);
                        Iterator<String> holder_keys = cm_fields_holder.keys();
                        // Holder keys overwrite top-level keys of the same name, and the holder
                        // itself is removed afterwards.
                        while (holder_keys.hasNext()) {
                            String key = holder_keys.next();
                            Object value = cm_fields_holder.get(key);
                            inputData.put(key, value);
                        }
                        inputData.remove(holderName);
                    }
                }
            }
        }
    }

    /**
     * Reverse of transformToDynamicEntityNewFormat for output: dynamic field values are moved from
     * the top level into the category's holder object. Errors are logged and leave cmData as far
     * as it got.
     */
    public void transformToDynamicEntityOldFormat(JSONObject cmData, Entity entity) {
        try {
            if (Boolean.TRUE.equals((Boolean)MDHThreadLocal.getAdditionalInfo("isCMBackwardCompatibilityEnabled"))) {
                SDModule moduleDetails = (SDModule) entity;
                if(moduleDetails != null) {
                    String holderName = "";
                    Set<String> keysToBeOmitted = new HashSet<>();
                    if ("ci_type_association".equals(moduleDetails.getCategoryName())) {
                        holderName = "udf_fields";
                    } else if ("custom_module".equals(moduleDetails.getCategoryName()))
                    {
                        holderName = "cm_fields";
                        // For custom modules that are not sub-forms, title and description stay at
                        // the top level instead of moving into cm_fields.
                        if (!CustomModuleConstants.CustomEntityType.SUB_FORM.equals(moduleDetails.getCustomEntityType())) {
                            keysToBeOmitted = new HashSet<>(Arrays.asList("title", "description"));
                        }
                    }
                    if (!holderName.isEmpty()) {
                        JSONObject cm_fields_holder = new JSONObject();
                        List<String> keysToBeRemoved = new ArrayList<>();
                        Iterator<String> keys = cmData.keys();
                        // Keys not known to the entity, non-dynamic fields and dummy columns stay
                        // at the top level.
                        while (keys.hasNext()) {
                            String fieldName = keys.next();
                            Field field = EntityFields.getFieldByName(entity, fieldName);
                            if (field != null) {
                                if (!field.isDynamicField() || field.isDummyColumn() || keysToBeOmitted.contains(fieldName)) {
                                    continue;
                                }
                                // Reference fields added "after" with standalone CRUD also stay
                                // outside the holder.
                                if (field.getRefEntity() != null && "after".equals(field.getAddRefEntity()) && field.isStandaloneCRUD()) {
                                    continue;
                                }
                                cm_fields_holder.put(fieldName, cmData.opt(fieldName));
                                keysToBeRemoved.add(fieldName);
                            }
                        }
                        // Removal waits until the key loop ends because removing entries from
                        // cmData while walking its keys iterator would break the iteration.
                        for (String key : keysToBeRemoved) {
                            cmData.remove(key);
                        }
                        // The holder is added even when no field moved, so output for these
                        // categories always carries the key, possibly as an empty object.
                        cmData.put(holderName, cm_fields_holder);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in deconversion layer of dynamic entity old format", e);
        }
    }

    public boolean isUdfHolderBackwardCompatible(URIParseResult uriParseResult, HttpServletRequest request) throws Exception {
        return CMApiBackwardCompatibilityUtil.handleBackwardCompatibilityFromUI(uriParseResult, request);
    }

    public boolean canPerformTranslation(String featureCheckEntityName, String entityName) throws Exception {
        return TranslationUtil.getInstance().canPerformTranslation(featureCheckEntityName, entityName);
    }

    public void storeStringContentInFile(String content, String dfsModuleName, Long entityID, String fileName) throws Exception {
    }

    public void deleteStringFile(String dfsModuleName, Long moduleId, String fileName) throws Exception {
    }

    public String getStringContentFromFile(String dfsModuleName, Long moduleId, String fileName) throws Exception {
        return "";
    }

    /**
     * Asks the entity's handler, which must be a DefaultEntityHandler, for the description size
     * limit of this field; any failure is logged and gives 0.
     */
    public long getHTMLTrimSize(Field field) {
        try {
            DefaultEntityHandler hdlr = (DefaultEntityHandler) field.getEntity().getHandlerInstance();
            return hdlr.getDescriptionSize(field);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting HTML trim size for entity: "+field.getName(), e);
        }
        return 0;
    }

    /**
     * Reads the sortable_fields_only flag from global config; a missing value, anything other than
     * "true" ignoring case, or a lookup error gives false.
     */
    public boolean allowOnlySortableFields() {
        try {
            String isAllowedSort = GlobalConfigUtil.getInstance().getGlobalConfigValue("sortable_fields_only", "allow_sort");
            return Boolean.parseBoolean(isAllowedSort);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while checking global config value", e);
        }
        return false;
    }
}
