/*
 * Manages LDAP directory connections and imports directory users as application users. Connection
 * settings are saved in the LDAPAdapter and PasswordInfo tables, and saveLdap or
 * getLdapEnumeration turns a saved entry into a JNDI LdapContext. importUsers then runs paged
 * subtree searches through importLdap and getValuesFromLdap, which turn each entry into a map of
 * fields; addUsersInSDP sends that map to the user API as an add or an update. A second pass,
 * importAndAssignManagers, fetches the managers that imported users name and sets each user's
 * REPORTINGTO. All import state lives in instance fields of one shared instance, so an import
 * relies on these calls running in this order on that instance, and an in-progress flag in the
 * external cache reports whether an import is running.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.json.JSONArray;
import org.json.JSONObject;

public class LDAPUtil {

    private static Logger logger = Logger.getLogger(LDAPUtil.class.getName());
    /**
     * Single shared instance that getInstance creates; every caller of getInstance works on the
     * same counters and maps below.
     */
    private static LDAPUtil util = null;
    ADAuthenticationUtil authutil = new ADAuthenticationUtil();
    /**
     * Entries of the current search batch, keyed by their running entry number, each value being
     * that entry's field map; getValuesFromLdap rebuilds it on every call and addUsersInSDP walks
     * it.
     */
    TreeMap usermap = new TreeMap();
    /**
     * Field map of the entry currently being read, from internal field name to value;
     * forSplHandling writes into it, so it must still point at the current entry when that runs.
     */
    TreeMap userlist = new TreeMap();
    /**
     * Import counters: addSuccess counts users created, addFailure counts every failed add, failed
     * update or entry without a login name, and updateSuccess counts updated users.
     * clearImportCount resets them.
     */
    int addSuccess = 0;
    int addFailure = 0;
    int updateSuccess = 0;
    /**
     * Set from datacount by addUsersInSDP, so it holds the number of entries read since the last
     * clearImportCount rather than a per-batch count.
     */
    int totalEntries = 0;
    /**
     * Working values for the entry that addUsersInSDP is processing. user and fullname are cleared
     * for each entry, while dn and department are overwritten only when the entry supplies them.
     */
    String user = null;
    String dn = null;
    String department = null;
    String fullname = "Name not Provided";
    Long ldapid = null;
    /**
     * Running number of search results since the last clearImportCount. It numbers the usermap
     * keys and feeds totalEntries, and the value 1 marks the first entry of the whole import for
     * server type detection.
     */
    int datacount = 0;
    /**
     * User DN to manager DN for each user whose mapped ReportingTo value was read; entries are
     * removed once the manager link is set or the manager cannot be fetched.
     */
    HashMap<String, String> userManagerMap = new HashMap();
    /**
     * DN to user ID of every entry addUsersInSDP has processed in this import, with a null ID when
     * the add or update failed; manager resolution looks DNs up here.
     */
    HashMap<String, Long> userDnVsUserIdMap = new HashMap();
    /**
     * The same two strings are the keys that addToFailedUsersMap writes into each failed entry, so
     * each header names one value of a failed-user row.
     */
    public static final ArrayList<String> FAILED_USERS_CSV_HEADERS = new ArrayList<>(Arrays.asList("Login Name","Error Message"));
    
    /**
     * Creates the instance on the first call and returns the same one afterwards, so all state in
     * the instance fields is shared by every caller.
     */
    public static LDAPUtil getInstance() {

        if (util == null) {
            util = new LDAPUtil();
        }
        return util;
    }
    
    /**
     * Local copy of the in-progress flag, false until set; the external cache value takes
     * precedence whenever it is present.
     */
    private static boolean isLdapImportInProgress = false;
    /**
     * Refreshes the local flag from the external cache key when the cache holds a value; when the
     * key is absent, the last local value is returned.
     */
    private boolean getIsLdapImportInProgress(){
        Object value = ExternalCacheRepositoryImpl.getInstance().getFromCache("LDAPUTIL_ISLDAPIMPORTINPROGRESS");
        if(value != null)
            LDAPUtil.isLdapImportInProgress = (boolean)value;
        return LDAPUtil.isLdapImportInProgress;
    }
    /**
     * Writes both the local field and the cache key so that any reader of the cache sees the same
     * state as this process.
     */
    private void setIsLdapImportInProgress(Boolean value){
        LDAPUtil.isLdapImportInProgress = value;
        ExternalCacheRepositoryImpl.getInstance().addToCache("LDAPUTIL_ISLDAPIMPORTINPROGRESS", value);
    }

    /* To enable LDAP Authentication */
    public void enableLDAPAuthentication() throws Exception {
        // Does nothing when LDAP login is already on. Otherwise it removes the remember-me module,
        // also removes the relational login module when AD authentication is on, and registers the
        // LDAP module at execution order 1. It then writes a system log entry and an audit entry
        // that records is_ldap_auth_enabled going from false to true.
        String pammoduletoDelete = "RememberMeLoginModule";

        boolean isLdapAuthEnabled = isLDAPAuthenticationEnabled();
        if (!isLdapAuthEnabled) {
            deleteAuthModule_LDAP(pammoduletoDelete);
            boolean isADAuthenticationEnabled = authutil.isADAuthenticationEnabled();
            if (isADAuthenticationEnabled) {
                deleteAuthModule_LDAP("SDRelationalLoginModule");
            }
            insertAuthModule_LDAP("LDAPLoginModule");
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "LDAP Authentication enabled", "", 2, 2);
            List<FieldDiff> historyDiffValues = new ArrayList();
            historyDiffValues.add(new FieldDiff("is_ldap_auth_enabled", false, true));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("ldap_auth_edit", "ldap", 1L, null, null, true));
        }

    }

    /**
     * Resolves the module's PAMMODULE_ID from AaaPamModule by name, then adds one SDPamConf row
     * that points at it with EXECORDER 1.
     */
    private void insertAuthModule_LDAP(String moduleName) throws Exception {
        logger.log(Level.INFO, "Going to insert Auth module : {0}", moduleName);
        String tableName = "AaaPamModule";
        DataObject loginModule = getLoginModuleData(moduleName);
        Row row = loginModule.getFirstRow(tableName);
        Long moduleID = (Long) row.get("PAMMODULE_ID");
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row confRow = new Row("SDPamConf");
        confRow.set("PAMMODULE_ID", moduleID);
        confRow.set("EXECORDER", 1);
        dobj.addRow(confRow);
        dobj = ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * Deletes every SDPamConf row that refers to the module's ID, whatever execution order those
     * rows carry.
     */
    private void deleteAuthModule_LDAP(String moduleName) throws Exception {
        logger.log(Level.INFO, "Going to delete Auth module : {0}", moduleName);
        String tableName = "AaaPamModule";
        DataObject loginModule = getLoginModuleData(moduleName);
        Row row = loginModule.getFirstRow(tableName);
        Long moduleID = (Long) row.get("PAMMODULE_ID");
        Criteria ct1 = new Criteria(Column.getColumn("SDPamConf", "PAMMODULE_ID"), moduleID, QueryConstants.EQUAL);
        DBUtilities.getInstance().deleteRecord(ct1);
    }

    /**
     * Selects only the ID and name columns of the AaaPamModule rows whose NAME equals the given
     * module name.
     */
    private DataObject getLoginModuleData(String loginModule) throws Exception {
        String tableName = "AaaPamModule";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));
        sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
        Criteria c = new Criteria(Column.getColumn("AaaPamModule", "NAME"), loginModule, QueryConstants.EQUAL);
        sq.setCriteria(c);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Only reads: returns the LDAPAdapter row for the given ID without changing it;
     * getLdapEnumeration and form filling build on this row.
     */
    public Row editLdap(String ldapId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapId, QueryConstants.EQUAL);
        DataObject ldapDo = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
        Row row = ldapDo.getRow("LDAPAdapter");
        return row;
    }

    public void deleteLdap(ImportLdapUserForm ldapUserForm) throws Exception {
        // Takes the selected adapter IDs and clears the selection held by the form before any
        // delete runs, so the form is left empty whatever the outcome.
        String[] checkbox = ldapUserForm.getCheckbox();
        String[] temp = new String[0];
        ldapUserForm.setCheckbox(temp);
        StringBuffer ldapId = new StringBuffer();
        if (checkbox != null && checkbox.length > 0) {
            // Each ID is parsed with new Long outside the try, so a non-numeric value throws to
            // the caller before anything is deleted. For IDs 3 and 7 the text builds as "3 ,7 ",
            // then "3 ,7 ," has its last character removed to give "3 ,7 " for the system log.
            Long[] ldapList = new Long[checkbox.length];
            for (int m = 0; m < checkbox.length; m++) {
                ldapList[m] = new Long(checkbox[m]);
                ldapId.append(ldapList[m]+" ,");

            }
            ldapId.deleteCharAt(ldapId.length()-1);
            try {
                // All adapters are read before the delete, so the audit below can still name each
                // deleted domain controller; the in-memory result is then filtered with the same
                // IN criteria used for the delete.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LDAPAdapter"));
                selectQuery.addSelectColumn(Column.getColumn("LDAPAdapter", "LDAP_ID"));
                selectQuery.addSelectColumn(Column.getColumn("LDAPAdapter", "DOMAINCONTROLLER"));
                Criteria delcri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapList, QueryConstants.IN);
                DataObject ldapDO = ResourcesUtil.getInstance().get(selectQuery);
                ResourcesUtil.getInstance().delete(delcri);
                Iterator it = ldapDO.getDataObject("LDAPAdapter", delcri).getRows("LDAPAdapter");
                while (it.hasNext()) {
                    List<FieldDiff> historyDiffValues = new ArrayList();
                    Row curRow = (Row) it.next();
                    historyDiffValues.add(new FieldDiff("ldap_domain_controller", curRow.getString("DOMAINCONTROLLER"), null));
                    HashMap paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "ldap_domain_controller", curRow.getLong("LDAP_ID"), null, null, true);
                    paramMap.put("previousValue", curRow.getString("DOMAINCONTROLLER"));
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paramMap);
                }
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Deleted LDAP, LDAPId(s):"+ ldapId, "", 2, 3);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Error in deleting LDAP domain controller", e);
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Failure while deleting LDAP", e.toString(), 1, 3);
            }

        }
    }

    /**
     * Writes the form's settings to the database first and then opens a test connection, which is
     * returned. Because the writes come before the bind, a failing connection still leaves the
     * saved row, logs the error under add or update and rethrows.
     */
    public LdapContext saveLdap(ImportLdapUserForm ldapUserForm, String changePwd) throws Exception {
        DataObject oldDO = null;
        DataObject newDO = null;
        String ldapID = ldapUserForm.getLdapId();
        String DomainController = ldapUserForm.getDomainController();
        logger.log(Level.INFO, "ldapid:::::::{0}", ldapID);
        String ldapDomainName = ldapUserForm.getLdapDomainName();
        logger.log(Level.FINE, "saveLdap ldapDomainName::::::: {0}",SecurityUtil.getInstance().getMaskedContent(ldapDomainName));
        String authType = "";
        String userName = ldapUserForm.getUserName();
        // A non-empty bind user selects SIMPLE authentication and an empty one selects NONE;
        // getLdapEnumeration applies the same rule, and the value is stored in IS_SECURED.
        if (userName != null && !userName.equals("")) {
            authType = "SIMPLE";
        } else {
            authType = "NONE";
        }

        String password = ldapUserForm.getUserPassword();
        // The form sends the password RSA-encrypted; a null or blank value is left untouched.
        if (password != null && !password.trim().equals("")) {
            password = SecurityUtil.getInstance().decryptDataWithRSA(password);
        }
        String baseDN = ldapUserForm.getBaseDn();
        String searchFilter = ldapUserForm.getSearchFilter();
        String factoryName = ldapUserForm.getInitialContextFactory();
        String samAccountName = ldapUserForm.getLoginAttribute();
        String mail = ldapUserForm.getMailAttribute();
        String distinguishedname = ldapUserForm.getDnAttribute();
        String ldapType = ldapUserForm.getLdapType();
        String connectionmode = "";
        // a domain controller on port 636 is reached over SSL
        if (DomainController.endsWith("636")) {
            connectionmode = "SSL";
        }
        boolean isupdate = false;
        StringBuffer ldapbuf = new StringBuffer();
        // Summary of the saved settings for the system log; it carries the bind user name but not
        // the password.
        ldapbuf.append("authType:" + authType + " ,userName:" + userName + " ,Base DN:" + baseDN + " ,");
        ldapbuf.append("searchFilter:" + searchFilter + " ,factoryName:" + factoryName + " ,samAccountName:" + samAccountName + " ,");
        ldapbuf.append("mail:" + mail + " ,distinguishedname:" + distinguishedname + " ,ldapType:" + ldapType + " ,connectionmode:" + connectionmode+", domainname:"+ldapDomainName);
        // Update path: the existing row is cloned before any edits so that the audit diff can
        // compare old and new values.
        if (ldapID != null && !ldapID.trim().equals("")) {
            Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, QueryConstants.EQUAL);
            DataObject dataObj = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
            oldDO = (DataObject) dataObj.clone();
            Row ldapRow = dataObj.getRow("LDAPAdapter");
            this.ldapid = (Long) ldapRow.get("LDAP_ID");
            ldapRow.set("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory");
            ldapRow.set("DOMAINCONTROLLER", DomainController);
            ldapRow.set("IS_SECURED", authType);
            ldapRow.set("USERNAME", userName);
            // When changePwd is null, blank or "false", the stored password is kept and read back
            // decoded, so the connection test below binds with it instead of the form's value.
            // Otherwise the DOMAINPASSWORD of the existing PasswordInfo row is overwritten with
            // the encoded new password.
            if (changePwd == null || changePwd.trim().equals("") || changePwd.equals("false")) {
                password = getLDAPPassword(ldapRow.get("LDAP_ID").toString());
            } else {
                Long passid = (Long) ldapRow.get("PASSWORDID");
                Criteria crit1 = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), passid, QueryConstants.EQUAL);
                DataObject passDO = DataAccessUtil.getInstance().get("PasswordInfo", crit1);
                Row passRow = passDO.getRow("PasswordInfo");
                passRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(password));
                passDO.updateRow(passRow);
                ResourcesUtil.getInstance().update(passDO);
                ldapRow.set("PASSWORDID", passRow.get("PASSWORDID"));
            }
            ldapRow.set("BASE_DN", baseDN);
            ldapRow.set("SEARCH_FILTER", searchFilter);
            ldapRow.set("LOGIN_ATTRIBUTE", samAccountName);
            ldapRow.set("MAIL_ATTRIBUTE", mail);
            ldapRow.set("DN_ATTRIBUTE", distinguishedname);
            ldapRow.set("LDAPSERVER_TYPE", ldapType);
            // Every save clears ISIMPORTED, so isLDAPImported stops counting this adapter until
            // the next import calls setImportedTrue.
            ldapRow.set("ISIMPORTED", false);
            ldapRow.set("DOMAINNAME", ldapDomainName);
            dataObj.updateRow(ldapRow);
            ResourcesUtil.getInstance().update(dataObj);
            newDO = dataObj;
            ldapUserForm.setLdapId(ldapRow.get("LDAP_ID").toString());
            isupdate = true;
        } else {
            // Insert path: the password row and the adapter row go into one DataObject and are
            // added together, with the adapter's PASSWORDID taken from the password row. LDAP_ID
            // is read from the row after the add and copied into the form.
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            Row passRow = new Row("PasswordInfo");
            passRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(password));
            dObj.addRow(passRow);
            Row ldapRow = new Row("LDAPAdapter");
            ldapRow.set("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory");
            ldapRow.set("DOMAINCONTROLLER", DomainController);
            ldapRow.set("IS_SECURED", authType);
            ldapRow.set("USERNAME", userName);
            ldapRow.set("PASSWORDID", passRow.get("PASSWORDID"));
            ldapRow.set("BASE_DN", baseDN);
            ldapRow.set("SEARCH_FILTER", searchFilter);
            ldapRow.set("LOGIN_ATTRIBUTE", samAccountName);
            ldapRow.set("MAIL_ATTRIBUTE", mail);
            ldapRow.set("DN_ATTRIBUTE", distinguishedname);
            ldapRow.set("LDAPSERVER_TYPE", ldapType);
            ldapRow.set("ISIMPORTED", false);
            ldapRow.set("DOMAINNAME", ldapDomainName);
            dObj.addRow(ldapRow);
            ResourcesUtil.getInstance().add(dObj);
            this.ldapid = (Long) ldapRow.get("LDAP_ID");
            ldapUserForm.setLdapId(ldapRow.get("LDAP_ID").toString());
            newDO = dObj;
            isupdate = false;
        }

        String operation = null;
        String currentValue = null;
        // The operation label drives both the system log category and the audit entry; for an add,
        // the audit's current value is the new domain controller.
        if (isupdate) {
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", ldapbuf.toString(), "", 2, 2);
            operation = "edit";           
        } else {
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", ldapbuf.toString(), "", 2, 1);
            operation = "add";
            currentValue = String.valueOf(newDO.getFirstValue("LDAPAdapter", "DOMAINCONTROLLER"));
        }
        //Admin Audit History
        List<FieldDiff> historyDiffValues = getDomainControllerHistoryFieldDiffList(oldDO, newDO);
        // On an add, oldDO is still null, so the diff is computed against no previous values.
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit(operation, "ldap_domain_controller", Long.valueOf(newDO.getFirstValue("LDAPAdapter", "LDAP_ID").toString()), currentValue, null, true));
        int count = 0;
        // The second INITIAL_CONTEXT_FACTORY put replaces factoryName, so the connection always
        // uses com.sun.jndi.ldap.LdapCtxFactory whatever the form held.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factoryName);
        env.put(Context.PROVIDER_URL, DomainController);
        env.put(Context.SECURITY_AUTHENTICATION, authType);
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // For SSL, JVM-wide key store and trust store properties are pointed at
        // jre/lib/security/jssecacerts under the root directory; as system properties, they apply
        // to the whole process. In the non-SSL branch the same four properties are removed, as
        // getLdapEnumeration also does.
        if (connectionmode != null && !connectionmode.equals("null") && "SSL".equals(connectionmode)) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put(Context.REFERRAL, "ignore");
            String rootDir = SDDataManager.getInstance().getRootDir();
            String keystore = rootDir + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
            System.setProperty("javax.net.ssl.keyStore", keystore);
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStore", keystore);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } else {
            Properties prop = System.getProperties();
            prop.remove("javax.net.ssl.keyStore");
            prop.remove("javax.net.ssl.keyStorePassword");
            prop.remove("javax.net.ssl.trustStore");
            prop.remove("javax.net.ssl.trustStorePassword");
            System.setProperties(prop);
        }
        try {
            // The open context goes back to the caller, which passes it on to importUsers for the
            // search.
            LdapContext context = new InitialLdapContext(env, null);
            return context;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error in checking LDAP Domain controller connection", e);
            if (isupdate) {
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Error while updating LDAP - " + ldapbuf.toString(), e.toString(), 1, 2);
            }else{
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Error while Adding LDAP - " + ldapbuf.toString(), e.toString(), 1, 1);
            }
            throw e;
        }
    }

    /**
     * Returns the whole SDLdapFieldMap table, read with null criteria (every row) on a cache miss
     * and then cached under SDLDAPFIELDMAP, registered against that table name.
     */
    public DataObject getSDLdapDataObject() throws Exception {
        String cacheName = "SDLDAPFIELDMAP";
        String tableName = "SDLdapFieldMap";
        DataObject dobj = (DataObject) CacheUtil.getFromCache(cacheName);

        if (dobj == null) {
            Criteria c = null;
            dobj = DataAccessUtil.getInstance().get(tableName, c);
            ArrayList tables = new ArrayList();
            tables.add(tableName);
            CacheUtil.addToCache(cacheName, dobj, tables);

        }

        return dobj;
    }

    /**
     * Builds the SD field to LDAP attribute map. It uses the adapter's own rows with IMPORT true;
     * if there are none, it falls back to rows with a null LDAP_ID, which act as the default
     * mapping; if those are missing too, it throws.
     */
    public HashMap getFieldMappingForLdapId(Long ldapId) throws Exception {
        String tableName = "SDLdapFieldMap";
        String columnName = "LDAP_ID";
        DataObject dobj = getSDLdapDataObject();

        Criteria crit = new Criteria(Column.getColumn(tableName, columnName), ldapId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn(tableName, "IMPORT"), true, QueryConstants.EQUAL));
        Iterator iterator = dobj.getRows(tableName, crit);
        if (!iterator.hasNext()) {
            crit = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "IMPORT"), true, QueryConstants.EQUAL));
            iterator = dobj.getRows(tableName, crit);
        }
        if (!iterator.hasNext()) {
            throw new Exception("No Entry found for importing in SDLdapFieldMap table for Ldap to Requester field mapping.");
        }
        HashMap hm = new HashMap();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String sdField = (String) row.get("SDFIELDNAME");
            String ldapField = (String) row.get("LDAPFIELDNAME");
            // Attribute names are upper-cased because getValuesFromLdap keys entry values by
            // upper-cased attribute ID; for example, a mapping of email to mail is stored as email
            // to MAIL.
            hm.put(sdField, ldapField.toUpperCase());
        }
        return hm;
    }

    /**
     * Marks the adapter as imported; any failure is only logged, so an import that otherwise
     * succeeded is not reported as failed.
     */
    public void setImportedTrue(String ldapID) {
        try {
            Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, QueryConstants.EQUAL);
            DataObject ldapDo = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
            Row row = ldapDo.getRow("LDAPAdapter");
            row.set("ISIMPORTED", true);
            ldapDo.updateRow(row);
            ResourcesUtil.getInstance().update(ldapDo);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while setting isimported true in LdapAdapter table", ex);
        }
    }

    /**
     * Runs one full import and returns its counts under addSuccess, addFailure, updateSuccess and
     * totalEntries, plus errorLogId when any user failed. Exceptions are logged and swallowed, so
     * a failure before the manager pass returns an empty map. The finally block clears the
     * in-progress flag on every path.
     */
    public TreeMap importUsers(LdapContext context, ImportLdapUserForm ldapUserForm) {
        TreeMap countMap = new TreeMap();
        try {
            setIsLdapImportInProgress(true);
            String ldapID = ldapUserForm.getLdapId();
            String baseDN = ldapUserForm.getBaseDn();
            String searchFilter = ldapUserForm.getSearchFilter();
            String ldapType = ldapUserForm.getLdapType();
            String ldapDomainName = ldapUserForm.getLdapDomainName();    
            String ldapDC = (ldapUserForm.getDomainController());
    	    logger.log(Level.INFO, "Ldap Type : {0};  importLdap ldapDomainName : {1}", new Object[]{ldapType,SecurityUtil.getInstance().getMaskedContent(ldapDomainName)});
            String SystemLogMessage = "LDAP import started for " + ldapDC ;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "LDAP", SystemLogMessage, "", 2, 4);
            HashMap importFieldMap = getFieldMappingForLdapId(new Long(ldapID));
            // A "+" in a mapped attribute marks a combined field, such as GIVENNAME+SN, which
            // needs forSplHandling; the test is indexOf greater than 0, so a leading "+" does not
            // count.
            Iterator iter = importFieldMap.values().iterator();
            boolean needsSpecialHandling = false;
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (key.indexOf("+") > 0) {
                    needsSpecialHandling = true;
                }
            }
            // The DN map and the counters are reset so that the counts and manager lookups cover
            // only this run.
            userDnVsUserIdMap = new HashMap();
            clearImportCount();
            HashMap<String, List<HashMap<String, String>>> failedUsersMap = new HashMap<>();         
            // The manager pass has to follow the user pass, because it resolves managers through
            // the DN to ID map that the user pass fills.
            this.importLdap(context, ldapUserForm, ldapType, baseDN, searchFilter, importFieldMap, needsSpecialHandling,failedUsersMap);
            countMap = importAndAssignManagers(context, ldapUserForm, ldapType, baseDN, searchFilter, importFieldMap, needsSpecialHandling,failedUsersMap);
            setImportedTrue(ldapID);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List) null, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("import", "ldap_domain_controller", Long.valueOf(ldapID), null, null, true));
            // With no failures, a scheduled import sends the user-count notification. With
            // failures, a scheduled import sends the failure notification, the failed users are
            // stored as CSV against the log ID in every case, and that ID is returned in countMap.
            int failedUserCount = (int)countMap.get("addFailure");
            SystemLogMessage = "LDAP import completed successfully."+ "\nDomain ID:" + ldapID + "\nDC: " + ldapDC + "\nSearch Filter: " + searchFilter + "\nTotal records: " + countMap.get("totalEntries") + "\nAdded records: " + countMap.get("addSuccess") + "\nOverwritten records: " + countMap.get("updateSuccess") + "\nFailed records: " + countMap.get("addFailure");
            Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "LDAP", SystemLogMessage, "", 2, 4);
            Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
            boolean isScheduledImport = (isSchedule != null) && ("true".equals(isSchedule));
            if(failedUserCount == 0 ){
                if(isScheduledImport){
                    ADUtil.getInstance().updateUserOpNotify(errorLogId, new Long(ldapID),"ldap-user-count",(int)countMap.get("totalEntries"));
                }
            }
            else{
                if(isScheduledImport){
                    ADUtil.getInstance().updateUserOpNotify(errorLogId, new Long(ldapID), "ldap-user-count-failure", (int)countMap.get("totalEntries"));
                }
                ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorLogId,FAILED_USERS_CSV_HEADERS);
                countMap.put("errorLogId", errorLogId);
            }
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                // The bridge class is loaded by name and created by reflection only in a
                // ServiceDesk build, then asked to re-run its subscription update after the
                // import.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.msSubscriptionAction("reupdate");
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Error in importing users from the domain controller", ex);
        }
        finally{
            setIsLdapImportInProgress(false);
        }
        return countMap;
    }

    /**
     * Searches the directory page by page and imports each page through getValuesFromLdap; any
     * exception is written to the system log and rethrown to importUsers.
     */
    public void importLdap(LdapContext context, ImportLdapUserForm ldapUserForm, String ldapType, String baseDN, String searchFilter, HashMap importFieldMap, boolean needsSpecialHandling, HashMap<String, List<HashMap<String, String>>> failedUsersMap) throws Exception {
        try {
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                logger.log(Level.INFO, "###Test searchFilter:{0}",searchFilter);
                // Under an MSP license, a filter token such as <last30days> becomes the UTC
                // instant 30 days before now, formatted as yyyyMMddHHmmss, a dot, one fraction
                // digit and Z. The regex finds the first lastNdays match, but the replacement only
                // hits the angle-bracketed form of it.
                Pattern pattern = Pattern.compile("last(\\d+)days");
                Matcher matcher = pattern.matcher(searchFilter);
                if (matcher.find()) {
                    int numberOfDays = Integer.parseInt(matcher.group(1));
                    logger.log(Level.INFO,"###Test number of days extracted from regex match:{0}",numberOfDays);
                    Instant daysAgo = Instant.now().minus(numberOfDays, ChronoUnit.DAYS);
                    LocalDateTime localDateTime = LocalDateTime.ofInstant(daysAgo, ZoneOffset.UTC);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss.S'Z'");
                    String generalizedTime = localDateTime.format(formatter);
                    searchFilter = searchFilter.replace("<last" + numberOfDays + "days>",generalizedTime);
                }
                logger.log(Level.INFO, "###Test replaced searchFilter:{0}", searchFilter);
            }
            // A null ldapType skips the search entirely, so nothing is imported and no error is
            // raised.
            if (ldapType != null) {
                // The page size defaults to 1000 and is replaced by the GlobalConfig value for
                // category LDAP and parameter PAGE_SIZE when that row exists; a non-numeric value
                // throws NumberFormatException.
                int pageSize = 1000;
                DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                Criteria globalCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LDAP", 2);
                globalCriteria = globalCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PAGE_SIZE", 2));
                Row globalRow = globalDO.getRow("GlobalConfig", globalCriteria);
                if (globalRow != null) {
                    pageSize = Integer.valueOf(globalRow.getString("PARAMVALUE"));
                }
                byte[] cookie = null;
                // The first page is requested with a non-critical paged control. Each loop turn
                // imports one page, takes the cookie from the paged response and requests the next
                // page with a critical control carrying that cookie, until the server returns a
                // null cookie.
                context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, false)});
                do {
                    this.getValuesFromLdap(context, baseDN, searchFilter, ldapUserForm, importFieldMap, needsSpecialHandling,failedUsersMap);
                    Control[] cont = context.getResponseControls();
                    int total;
                    if (cont != null) {
                        for (int i = 0; i < cont.length; ++i) {
                            if (cont[i] instanceof PagedResultsResponseControl) {
                                PagedResultsResponseControl prrc = (PagedResultsResponseControl) cont[i];
                                // The result size is the server's estimate and 0 means unknown; it
                                // is only logged and does not affect the loop.
                                total = prrc.getResultSize();
                                if (total != 0) {
                                    logger.log(Level.INFO, "total : {0}", total);
                                } else {
                                    logger.log(Level.INFO, "total: unknown");
                                }

                                cookie = prrc.getCookie();
                            }
                        }
                    } else {
                        logger.log(Level.INFO, "No controls were sent from the server");
                    }
                    context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, true)});
                } while (cookie != null);
            }
        }
        catch (Exception e) {
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Error while importing users in LDAP", e.toString(), 1, 4);
            throw e;
        }
    }

    /**
     * Resolves manager links after the main import. It snapshots and clears the main counts,
     * imports managers that are not yet known, and adds the manager-pass counts on top. If the
     * main pass had counts of total 10, added 8, failed 1 and updated 1, and the manager pass adds
     * 2 and fails 1, the result is total 13, added 10, failed 2 and updated 1.
     */
    public TreeMap importAndAssignManagers(LdapContext context, ImportLdapUserForm ldapUserForm, String ldapType, String baseDN, String searchFilter, HashMap importFieldMap, boolean needsSpecialHandling,HashMap<String, List<HashMap<String, String>>> failedUsersMap) {
        TreeMap countMap = getImportCount();
        clearImportCount();
        if (userManagerMap.isEmpty()) {
            return countMap;
        }
        // Each turn, getManagerCount first links every user whose manager is already imported and
        // returns how many links are still pending; the loop ends when none remain.
        for (int managerCount = getManagerCount(); managerCount > 0; managerCount = getManagerCount()) {
            HashMap<String, String> managerMap = (HashMap<String, String>) userManagerMap.clone();
            usermap = new TreeMap();
            Iterator itr = managerMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next().toString();
                // The manager DN becomes the search base with the same filter, so a manager is
                // found only if its entry matches that filter. A found manager goes through
                // addUsersInSDP, and its own ReportingTo adds a new pending link, which lets
                // chains of managers climb level by level.
                baseDN = String.valueOf(managerMap.get(key));
                // Managers already imported are skipped here; getManagerCount links them at the
                // start of the next turn.
                if (userDnVsUserIdMap.containsKey(baseDN)) {
                    continue;
                }
                try {
                    boolean result = getValuesFromLdap(context, baseDN, searchFilter, ldapUserForm, importFieldMap, needsSpecialHandling,failedUsersMap);
                    if (!result) {
                        userManagerMap.remove(key);
                        throw new Exception("user details could not be fetched from LDAP domain controller");
                    }
                }
                catch (Exception ex) {
                    // Dropping the pending link on every failure or empty result is what makes the
                    // loop end, since otherwise the same manager would be retried on each turn.
                    userManagerMap.remove(key);
                    logger.log(Level.SEVERE, "Manager - " + SecurityUtil.getInstance().getMaskedContent(baseDN, SecurityUtil.MASKING_TYPE.SUFFIX) + " could not be imported", ex);
                }
            }
        }
        TreeMap countMapAfterImportingManagers = getImportCount();
        // Manager entries are not in the main pass's totalEntries, so the total grows by every
        // manager that was added, failed or updated.
        countMap.put("totalEntries", (int) countMap.get("totalEntries") + (int) countMapAfterImportingManagers.get("addSuccess") + (int) countMapAfterImportingManagers.get("addFailure") + (int) countMapAfterImportingManagers.get("updateSuccess"));
        countMap.put("addSuccess", (int) countMap.get("addSuccess") + (int) countMapAfterImportingManagers.get("addSuccess"));
        countMap.put("addFailure", (int) countMap.get("addFailure") + (int) countMapAfterImportingManagers.get("addFailure"));
        countMap.put("updateSuccess", (int) countMap.get("updateSuccess") + (int) countMapAfterImportingManagers.get("updateSuccess"));
        return countMap;
    }

    /**
     * Walks a clone so that entries can be removed from userManagerMap during the walk. A manager
     * DN mapped to a null ID, meaning its add failed, still counts as resolved: the entry is
     * removed and setReportingTo does nothing.
     */
    public int getManagerCount() {
        String key;
        Iterator itr = ((HashMap<String, String>) userManagerMap.clone()).keySet().iterator();
        while (itr.hasNext()) {
            key = (String) itr.next();
            if (userDnVsUserIdMap.containsKey(userManagerMap.get(key))) {
                setReportingTo(userDnVsUserIdMap.get(key), userDnVsUserIdMap.get(userManagerMap.get(key)));
                userManagerMap.remove(key);
            }
        }
        return userManagerMap.size();
    }

    /**
     * datacount is reset too, so entry numbering, totalEntries and first-entry detection start
     * over from the next search.
     */
    public void clearImportCount() {
        this.totalEntries = 0;
        this.datacount = 0;
        this.addSuccess = 0;
        this.addFailure = 0;
        this.updateSuccess = 0;
    }
    
    /**
     * Adds one failed row under the domain controller key, creating the list on first use. The
     * message is quoted CSV-style with inner quotes doubled, so say "x" becomes "say ""x"""
     * including the outer quotes; a null login name or message becomes an empty string.
     */
    private void addToFailedUsersMap( String domainController, String userName, String errorMessage,HashMap<String,List<HashMap<String,String>>> failedUsersMap){
        HashMap<String, String> failedEntry = new HashMap<>();
        failedEntry.put("Login Name", userName !=null?userName:"");
        String message = errorMessage != null ? errorMessage : "";
        failedEntry.put("Error Message", "\""+message.replace("\"","\"\"")+"\"");
        if(failedUsersMap.containsKey(domainController)){
            failedUsersMap.get(domainController).add(failedEntry);
        }
        else{
            List<HashMap<String,String>> ls = new ArrayList<>();
            ls.add(failedEntry);
            failedUsersMap.put(domainController, ls);
        }
    }

    /**
     * Sets SDUser.REPORTINGTO with a single update query; it does nothing when either ID is null
     * and only logs on error.
     */
    public void setReportingTo(Long userID, Long reportingToID) {
        if (reportingToID != null && userID != null) {
            try {
                UpdateQuery uq = new UpdateQueryImpl("SDUser");
                uq.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL));
                uq.setUpdateColumn("REPORTINGTO", reportingToID);
                ResourcesUtil.getInstance().update(uq);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while trying to update the reportingto id ::" + reportingToID + ":: for the user with id ::" + userID, ex);
            }
        }
    }

    /**
     * Returns a snapshot of the four counters as boxed integers, which later counter changes do
     * not affect.
     */
    public TreeMap getImportCount() {
        TreeMap tm = new TreeMap();
        tm.put("addSuccess", addSuccess);
        tm.put("addFailure", addFailure);
        tm.put("updateSuccess", updateSuccess);
        tm.put("totalEntries", totalEntries);
        return tm;
    }

    /**
     * Turns each entry in usermap into a user API request, adding new users or updating existing
     * ones, and updates the counters, the failed-user map, userManagerMap and userDnVsUserIdMap.
     * Errors are caught per entry and then for the whole batch, so one bad entry does not stop the
     * rest.
     */
    public void addUsersInSDP(ImportLdapUserForm ldapUserForm, HashMap importFieldMap,HashMap<String, List<HashMap<String, String>>> failedUsersMap) {
        String office = null;
        Long accID = null; 
        String defSiteName = null;  
        String ldapDomainName = ldapUserForm.getLdapDomainName();
        String domainName ="-";
        HashMap toBeImportedSDFieldMap = new HashMap();
        // The mapped SD field names are upper-cased so that checks such as jobTitle are made
        // against JOBTITLE regardless of how the mapping was stored.
        Iterator itr = importFieldMap.keySet().iterator();
        while (itr.hasNext()) {
            String key = String.valueOf(itr.next());
            toBeImportedSDFieldMap.put(key.toUpperCase(), importFieldMap.get(key));
        }

        try { 
	    // Under an MSP license, the account comes from the form, its default site name is looked
	    // up and the login lookup uses the LDAP domain name; otherwise the lookup domain is "-".
	    if(ServiceDeskUtil.getInstance().isMSPLicense()){
                accID = new Long(ldapUserForm.getAccountName());
                defSiteName = ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(accID));
                domainName = ldapDomainName;
            }
            this.totalEntries = this.datacount;
            boolean overrideUserSite = false;
            Map<String, Long> loginNameVsUserdsMap = null;
            if(ServiceDeskUtil.getInstance().isMSPLicense()){
                // The account's login-name map serves as a fallback lookup for existing users when
                // the login table query finds none.
                overrideUserSite = MSPFactory.getMSPDeskUtil().overrideUserSite();
                loginNameVsUserdsMap = MSPFactory.getMSPDeskUtil().getLoginNamesVsUserIdsForAccount(accID);
            }
            Set set = this.usermap.keySet();
            itr = set.iterator();
            TreeMap userDataList = new TreeMap();
            boolean isUserExists = false;
            while (itr.hasNext()) {
                if(ServiceDeskUtil.getInstance().isMSPLicense()){                
                    office = defSiteName;
                }
                JSONObject userInputData = new JSONObject();
                // user and fullname are instance fields, so they are cleared for every entry, as is
                // isUserExists, which only an entry with a login name sets.
                this.user = null;
                this.fullname = null;
                isUserExists = false;
                try {
                    userDataList = (TreeMap) this.usermap.get(itr.next());
                    // The copy loses each field as it is handled, so whatever remains at the end
                    // is a candidate for manager links or user-defined fields.
                    TreeMap udfFieldList = (TreeMap) userDataList.clone();
                    udfFieldList.remove("cn");
                    // The name is the display name when present, else the lower-cased login, so a
                    // login of ABC with no display name gives abc.
                    if (userDataList.containsKey("displayname") || userDataList.containsKey("user")) {
                        if (userDataList.get("displayname") != null) {
                            this.fullname = (String) userDataList.get("displayname");
                        } else {
                            this.fullname = userDataList.get("user").toString().toLowerCase();
                        }
                        udfFieldList.remove("displayname");
                        userInputData.put("name", this.fullname);
                    }
                    if (userDataList.containsKey("firstName")) {
                        userInputData.put("first_name", userDataList.get("firstName").toString());
                        udfFieldList.remove("firstName");
                    }
                    if (userDataList.containsKey("middleName")) {
                        userInputData.put("middle_name", userDataList.get("middleName").toString());
                        udfFieldList.remove("middleName");
                    }
                    if (userDataList.containsKey("lastName")) {
                        userInputData.put("last_name", userDataList.get("lastName").toString());
                        udfFieldList.remove("lastName");
                    }
                    userInputData.put("isFrom", "LDAP");
                    if (userDataList.containsKey("ldapid")) {
                        userInputData.put("ldap_id", userDataList.get("ldapid").toString());
                        udfFieldList.remove("ldapid");
                    }
                    if ((userDataList.containsKey("dn"))) {
                        this.dn = (String) userDataList.get("dn");
                        userInputData.put("dn", this.dn);
                        udfFieldList.remove("dn");
                    }
                    String mail = null;
                    // Email, phone, mobile, job title and employee ID are sent only when the entry
                    // has them and the field is mapped; unmapped ones stay in the copy and are
                    // dropped later unless their key starts with udf_.
                    if (userDataList.containsKey("email") && toBeImportedSDFieldMap.containsKey("email".toUpperCase())) {
                        userInputData.put("email_id", (String) userDataList.get("email"));
                        udfFieldList.remove("email");
                        mail = (String) userDataList.get("email");
                    }
                    if (userDataList.containsKey("phone") && toBeImportedSDFieldMap.containsKey("phone".toUpperCase())) {
                        userInputData.put("phone", (String) userDataList.get("phone"));
                        udfFieldList.remove("phone");
                    }
                    if (userDataList.containsKey("mobile") && toBeImportedSDFieldMap.containsKey("mobile".toUpperCase())) {
                        userInputData.put("mobile", (String) userDataList.get("mobile"));
                        udfFieldList.remove("mobile");
                    }
                    if (userDataList.containsKey("jobTitle") && toBeImportedSDFieldMap.containsKey("jobTitle".toUpperCase())) {
                        userInputData.put("jobtitle", userDataList.get("jobTitle"));
                        udfFieldList.remove("jobTitle");
                    }
                    if (userDataList.containsKey("employeeid") && toBeImportedSDFieldMap.containsKey("employeeid".toUpperCase())) {
                        userInputData.put("employee_id", userDataList.get("employeeid"));
                        udfFieldList.remove("employeeid");
                    }

                    if (userDataList.containsKey("user")) {
                        this.user = (String) userDataList.get("user");
                        Long userId = null;                        
                        if (this.user != null) {
                            // The login lookup runs with the AI agent flag forced on, and the
                            // finally block restores the caller's value even if the query throws.
                            boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
                            try {
                                MDHThreadLocal.setAIAgentEnabled(Boolean.TRUE);
                                Criteria c2 = new Criteria(Column.getColumn("AaaLogin", "NAME"), this.user, QueryConstants.EQUAL,false);
                                Criteria cri2 = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false);    
                                c2=c2.and(cri2);
                                userId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", c2, "USER_ID");
                            }
                            finally {
                                MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
                            }
                            // The user is looked up by login name and domain, then, under MSP, by
                            // the account's login map, then by email when email-based import is
                            // on.
                            if (ServiceDeskUtil.getInstance().isMSPLicense() && userId == null) {
                                userId = loginNameVsUserdsMap.get(this.user);
                            }
                            boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
                            // Outside MSP, a user matched by email is discarded when that login
                            // belongs to a domain other than "-", so the entry is treated as new.
                            if (isEmailIDBased && userId == null && userDataList.get("email") != null) {
                                userId = UserAdminUtil.getInstance().findUserByEmailId((String) userDataList.get("email"));
                                if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
                                    Criteria dcri = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL,false);
                                    String domain = (String) DBUtilities.getInstance().getResultObject("AaaLogin", dcri, "DOMAINNAME");
                                    if (domain != null && !domain.equals("-")) {
                                        userId = null;
                                    }
                                }
                            }
                            logger.log(Level.INFO, "userid::::::::::{0}", userId);
                            // A new user gets the lower-cased login and the default password. An
                            // existing user gets its ID, and a password only when it has no login
                            // name yet.
                            if (userId == null) {
                                isUserExists = false;
                                userInputData.put("login_name", this.user.toLowerCase());
                                userInputData.put("password", ServiceDeskUtil.getInstance().getUserExactPassword());
                            } else {
                                isUserExists = true;
                                userInputData.put("login_name", this.user.toLowerCase());
                                if(ServiceDeskUtil.getInstance().getLoginNameFor(userId)==null) {
                                    userInputData.put("password", ServiceDeskUtil.getInstance().getUserExactPassword());
                                }
                                userInputData.put("id", userId.toString());
                            }
                        }
                        udfFieldList.remove("user");
                    }
                    // Secondary emails are split on commas, trimmed, de-duplicated and stripped of
                    // the primary address, which is the new email or else the stored one. For
                    // example, "p, q, ,p" with primary q gives [p].
                    if (userDataList.containsKey("secondaryEmail") && toBeImportedSDFieldMap.containsKey("secondaryEmail".toUpperCase())) {
                        String secondaryEmails = (String) userDataList.get("secondaryEmail");
                        if (secondaryEmails != null) {
                            String[] secondaryEmailsArray = secondaryEmails.split(",");
                            HashSet<String> uniqueSecEmails = new HashSet<>();
                            for (String secEmail : secondaryEmailsArray) {
                                secEmail = secEmail.trim();
                                if (!"".equals(secEmail)) {
                                    uniqueSecEmails.add(secEmail);
                                }
                            }
                            // Try not to add the email that equals to primary email address
                            String oldMail = isUserExists ? ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(userInputData.getLong("id"))) : null;
                            uniqueSecEmails.remove(mail != null ? mail : oldMail);
                            userInputData.put("secondary_emailids", new JSONArray(uniqueSecEmails));
                        }
                        udfFieldList.remove("secondaryEmail");
                    }
                    String deptId = null;
                    // Department handling runs only when department is mapped. A blank LDAP value
                    // counts as none, and outside MSP the office starts empty for each entry.
                    if (toBeImportedSDFieldMap.containsKey("department".toUpperCase())) {
                        this.department = null;                        
                        if(!ServiceDeskUtil.getInstance().isMSPLicense()){
                            office = null;
                        }
                        if (userDataList.get("department") != null) {
                            this.department = (String) userDataList.get("department");
                        }                                                
                        if (this.department != null) {
                            this.department = this.department.trim();
                            if ("".equals(this.department)) {
                                this.department = null;
                            }
                        }
                        // An existing user keeps its stored department when LDAP gives none, and
                        // the office starts from its current site.
                        if (isUserExists) {
                            if (this.department == null) {
                                String userPreDept = ServiceDeskUtil.getInstance().getUserDeptName(new Long(userInputData.getString("id")));
                                this.department = "".equals(userPreDept) ? null : userPreDept;
                            }
                            Long userPreSiteID = ServiceDeskUtil.getInstance().getRequesterSite(new Long(userInputData.getString("id")));
                            office = (String) ServiceDeskUtil.getInstance().getAllSite().get(userPreSiteID);
                        }
                        // A mapped office from LDAP replaces the site, except under MSP for an
                        // existing user when site override is off. Under MSP, a missing office
                        // falls back to the account's default site for new users or when override
                        // is on.
                        if (toBeImportedSDFieldMap.containsKey("office".toUpperCase())) {
                            if (userDataList.get("office") == null) {
                                if (ServiceDeskUtil.getInstance().isMSPLicense() && (!isUserExists || overrideUserSite)) {     				 
                                    office = defSiteName;
                                }
                            }
                            else {
                                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                    if (!isUserExists || overrideUserSite) {
                                        office = (String) userDataList.get("office");
                                    }
                                } else {
                                    office = (String) userDataList.get("office");
                                }
                            }
                        }
                        if (office != null) {
                            office = office.trim();
                            if ("".equals(office)) {
                                office = null;
                            }
                        }
                        // Under MSP, the department ID is resolved within the account. Otherwise
                        // an empty office falls back to the default site before the department ID
                        // is resolved.
                        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                            deptId = CSVUtil.getInstance().getDepartmentID(this.department, office, accID.toString());
                        } else {
                            office = office != null ? office : ServiceDeskUtil.getInstance().getDefaultSiteName();
                            deptId = CSVUtil.getInstance().getDepartmentID(this.department, office, null, null, null, "LDAPImport");
                        }
                        udfFieldList.remove("department");
                    }
                    if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
                        // Outside MSP, when only office is mapped, the department ID is still
                        // resolved from the office. An existing user keeps its stored department,
                        // and its stored site is used when LDAP gives no office.
                        if (!toBeImportedSDFieldMap.containsKey("department".toUpperCase()) && toBeImportedSDFieldMap.containsKey("office".toUpperCase())) {
                            office = (String) userDataList.get("office");
                            if (office != null) {
                                office = office.trim();
                                if ("".equals(office)) {
                                    office = null;
                                }
                            }
                            if (isUserExists) {
                                String userPreDept = ServiceDeskUtil.getInstance().getUserDeptName(new Long(userInputData.getString("id")));
                                this.department = "".equals(userPreDept) ? null : userPreDept;
                                Long userPreSiteID = ServiceDeskUtil.getInstance().getRequesterSite(new Long(userInputData.getString("id")));
                                office = office != null ? office : (String) ServiceDeskUtil.getInstance().getAllSite().get(userPreSiteID);
                            }
                            office = office != null ? office : ServiceDeskUtil.getInstance().getDefaultSiteName();
                            deptId = CSVUtil.getInstance().getDepartmentID(this.department, office, null, null, null, "LDAPImport");
                        }
                    } else if (ServiceDeskUtil.getInstance().isMSPLicense() && deptId == null) {
                        if (!isUserExists || overrideUserSite) {
                            if (toBeImportedSDFieldMap.containsKey("office".toUpperCase())) {
                                if(userDataList.get("office") == null){
                                    office = defSiteName;
                                }else{
                                    office = (String) userDataList.get("office");
                                }
                            }
                            deptId = CSVUtil.getInstance().getDepartmentID(null, office, accID.toString());
                        }
                    }
                    // "None" from the department lookup means no department, so no department
                    // object is sent.
                    if(deptId !=null && !"None".equals(deptId)){
                        JSONObject deptJSON = new JSONObject();
                        deptJSON.put("id", deptId);
                        userInputData.put("department", deptJSON);
                    }
                    udfFieldList.remove("office");
                    JSONObject additionalFieldJSON = new JSONObject();
                    if (udfFieldList.size() > 0) {
                        Set udfset = udfFieldList.keySet();
                        Iterator udfitr = udfset.iterator();
                        while (udfitr.hasNext()) {

                            String sdUDFKey = String.valueOf(udfitr.next());
                            // A mapped ReportingTo value is not sent; it is recorded as this
                            // user's DN to manager DN for the manager pass.
                            if ("ReportingTo".equalsIgnoreCase(sdUDFKey) && toBeImportedSDFieldMap.containsKey("REPORTINGTO")) {
                                String managerDN = String.valueOf(udfFieldList.get(sdUDFKey));
                                userManagerMap.put(this.dn, managerDN);
                                continue;
                            }
                            Boolean isUpdated = false;
                            getAttributeColumnName(sdUDFKey, toBeImportedSDFieldMap);
                            String value = String.valueOf(udfFieldList.get(sdUDFKey));
                            // Only leftover keys starting with udf_ are sent, after UserImportUtil
                            // converts each value for LDAP; other leftovers are dropped.
                            if (!isUpdated && sdUDFKey.startsWith("udf_")) {
                                if (value != null) {
                                    value = UserImportUtil.getProperValueForUDF(sdUDFKey, value, "ldap");
                                    additionalFieldJSON.put(sdUDFKey, value);
                                }
                            }
                        }
                        if (additionalFieldJSON.length() > 0) {
                            userInputData.put("user_udf_fields", additionalFieldJSON);
                        }
                    }
                    Long userID = null;
                    if (this.user != null) {                        
                        DataObject dObject = null;                                
                        if (!isUserExists) {
                            String apiErrorMessage = null;
                            try {
                                userInputData.optString("password");                                
                                APIRequest apiRequest = null;
                                userInputData.put("dataFrom", "LDAP");
                                Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
                                // In an MDH setup, the orguser API is used only for org admin
                                // operations or scheduled imports, and any other MDH call fails
                                // the entry; outside MDH, the user API is used.
                                if ((MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isOrgAdminOperationEnabled()) || (MDHSettings.getInstance().isMDHSetup() && isSchedule != null && "true".equals(isSchedule))) {
                                    apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
                                    
                                } else if (MDHSettings.getInstance().isMDHSetup()) {
                                    throw new Exception("User cannot be added");
                                } else {
                                    apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
                                }
                                JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
                                // When the API reports failure, the first message's messages array
                                // becomes the error text for the failed-user CSV, and the thrown
                                // exception sends the entry to the failure branch.
                                if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                    JSONObject jObj = apiRequest.result.er.getResultJSON(EntityOperation.ADD).optJSONObject("response_status");
                                    if (jObj.optString("status").equals("failed")) {
                                        apiErrorMessage = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").toString();
                                        logger.log(Level.INFO, "API Response : {0}", apiErrorMessage);
                                    }
                                    throw new Exception("User : " + SecurityUtil.getInstance().getMaskedContent(userInputData.getString("name")) + " not imported in LDAP");
                                }
                                this.addSuccess++;
                                // The new ID is read from the orguser result and, when that is
                                // absent, from the user result.
                                JSONObject userResponseJSON = (JSONObject) status.opt("orguser");
                                if(userResponseJSON ==null){
                                    userResponseJSON = (JSONObject) status.opt("user");
                                }
                                userID = userResponseJSON.getLong("id");
                            } 
                            catch (Exception ettn) {
                                logger.log(Level.SEVERE, "Error in Importing User (ADD). Continuing...", ettn);                                
                                this.addFailure++;
                                addToFailedUsersMap(ldapUserForm.getDomainController(), user, apiErrorMessage != null ? apiErrorMessage :ettn.getMessage(), failedUsersMap);
                            } finally {
                                MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
                            }
                        } else {
                            String apiErrorMessage = null;
                            try {
                                // The ID is taken out of the body and passed as the entity ID of
                                // the update call.
                                userID = userInputData.getLong("id");
                                userInputData.remove("id");
                                userInputData.put("dataFrom", "LDAP");
                                APIRequest apiRequest = null;
                                Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
                                if ((MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isOrgAdminOperationEnabled()) || (MDHSettings.getInstance().isMDHSetup() && isSchedule != null && "true".equals(isSchedule))) {
                                    apiRequest = SDPAPIUtil.invokeAPICall("orguser", userID, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
                                } else if (MDHSettings.getInstance().isMDHSetup()) {
                                    throw new Exception("User cannot be updated");
                                } else {
                                    apiRequest = SDPAPIUtil.invokeAPICall("user", userID, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);
                                }
                                if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                    JSONObject jObj = apiRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
                                    if (jObj.optString("status").equals("failed")) {
                                        apiErrorMessage = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").toString();
                                        logger.log(Level.INFO, "API Response: {0}", apiErrorMessage);
                                    }
                                    throw new Exception("User : " + SecurityUtil.getInstance().getMaskedContent(userInputData.getString("name")) + " not updated through LDAP");
                                }
                                logger.log(Level.INFO, "user Updated Successfully using API");
                                this.updateSuccess++;
                            } catch (Exception epn) {
                                logger.log(Level.SEVERE, "Error in Importing User (UPDATE). Continuing...", epn);
                                this.addFailure++;
                                addToFailedUsersMap(ldapUserForm.getDomainController(), user, apiErrorMessage != null ? apiErrorMessage :epn.getMessage(), failedUsersMap);
                            }
                        }
                    } else {
                        // An entry without a login name is counted as a failure and recorded under
                        // its display name.
                        if (this.fullname != null) {
                            logger.log(Level.SEVERE, "Error in Importing User without loginname - {0}", SecurityUtil.getInstance().getMaskedContent(this.fullname));
                        } else {
                            logger.log(Level.SEVERE, "Error in Importing User without loginname");
                        }
                        this.addFailure++;
                        addToFailedUsersMap(ldapUserForm.getDomainController(), fullname, "Login name not available", failedUsersMap);
                    }
                    // A failed entry is stored with a null ID, which lets getManagerCount treat
                    // its DN as handled without setting a link.
                    this.userDnVsUserIdMap.put(this.dn, userID);
                }
                catch (Exception e) {
                    // Failures caught here are only logged, with no counter change and no
                    // failed-user row.
                    logger.log(Level.SEVERE, "Error in processing user imported from LDAP domain controller", e);
                }

            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in adding users in the application", ex);
        }
    }

    /**
     * Returns IMPACTID only for a mapped BusinessImpact field and an empty string otherwise.
     */
    public String getAttributeColumnName(String sdfield, HashMap toBeImportedSDFieldMap) {
        if (!toBeImportedSDFieldMap.containsKey(sdfield.toUpperCase())) {
            return "";
        }
        if ("BusinessImpact".equalsIgnoreCase(sdfield)) {
            if (toBeImportedSDFieldMap.containsKey("BUSINESSIMPACT")) {
                return "IMPACTID";
            }
        }
        return "";
    }

    /**
     * Joins LDAPAdapter to PasswordInfo on PASSWORDID, reads DOMAINPASSWORD and returns it after
     * Encoder.convertFromBase; saveLdap stores passwords through Encoder.convertToNewBase.
     */
    public String getLDAPPassword(String ldapID) throws Exception {
        String password = null;
        SelectQueryImpl selq = new SelectQueryImpl(new Table("LDAPAdapter"));
        selq.addSelectColumn(new Column("LDAPAdapter", "LDAP_ID"));
        selq.addSelectColumn(new Column("PasswordInfo", "DOMAINPASSWORD"));
        selq.addSelectColumn(new Column("PasswordInfo", "PASSWORDID"));
        Criteria crit = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, QueryConstants.EQUAL);
        selq.setCriteria(crit);
        String[] baseTableColumns1 = {"PASSWORDID"};
        Join joinid = new Join("LDAPAdapter", "PasswordInfo", baseTableColumns1, baseTableColumns1, 2);
        selq.addJoin(joinid);
        DataObject daob = ResourcesUtil.getInstance().get(selq);
        Row modulenamerow = daob.getFirstRow("PasswordInfo");
        password = (String) modulenamerow.get("DOMAINPASSWORD");
        password = Encoder.convertFromBase(password);
        return password;
    }

    /**
     * Opens a context from the stored adapter settings and stored password, with the same
     * authentication rule as saveLdap, and writes the ID into the form so that importUsers finds
     * it there.
     */
    public LdapContext getLdapEnumeration(String ldapID, ImportLdapUserForm ldapUserForm) throws Exception {
        Row row = editLdap(ldapID);
        String DomainController = (String) row.get("DOMAINCONTROLLER");
        String authType = "";
        String userName = (String) row.get("USERNAME");
        if (userName != null && !userName.equals("")) {
            authType = "SIMPLE";
        } else {
            authType = "NONE";
        }
        String ldapType = (String) row.get("LDAPSERVER_TYPE");
        String password = getLDAPPassword(ldapID);
        String baseDN = (String) row.get("BASE_DN");
        String searchFilter = (String) row.get("SEARCH_FILTER");
        String factoryName = (String) row.get("INITIAL_CONTEXT_FACTORY");
        ldapUserForm.setLdapId(ldapID);
        logger.log(Level.INFO, "Ldap Type : {0}", ldapType);
        int count = 0;
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.PROVIDER_URL, DomainController);
        env.put(Context.SECURITY_AUTHENTICATION, authType);
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // SSL store properties are always removed here, even for a stored controller on port 636
        // that saveLdap connected to with them.
        Properties prop = System.getProperties();
        prop.remove("javax.net.ssl.keyStore");
        prop.remove("javax.net.ssl.keyStorePassword");
        prop.remove("javax.net.ssl.trustStore");
        prop.remove("javax.net.ssl.trustStorePassword");
        System.setProperties(prop);
        try {
            LdapContext context = new InitialLdapContext(env, null);
            return context;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting LDAP context", e);
            throw e;
        }
    }

    /**
     * True when any adapter has ISIMPORTED set, not one adapter in particular.
     */
    public Boolean isLDAPImported() throws Exception {
        Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "ISIMPORTED"), true, QueryConstants.EQUAL);
        DataObject ldapDO = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
        if (!ldapDO.isEmpty()) {
            return true;
        }
        return false;

    }

    /**
     * Copies the stored adapter into the form, including the decoded password; the domain name is
     * filled only under an MSP license.
     */
    public void setLDAPFormValues(String ldapId, ImportLdapUserForm ldapUserForm, Row ldapRow) throws Exception {
        ldapUserForm.setLdapId(ldapId);
        ldapUserForm.setDomainController((String) ldapRow.get("DOMAINCONTROLLER"));
        ldapUserForm.setSecurityAuthentication((String) ldapRow.get("IS_SECURED"));
        ldapUserForm.setUserName((String) ldapRow.get("USERNAME"));
        ldapUserForm.setUserPassword(getLDAPPassword(ldapId));
        ldapUserForm.setBaseDn((String) ldapRow.get("BASE_DN"));
        ldapUserForm.setSearchFilter((String) ldapRow.get("SEARCH_FILTER"));
        ldapUserForm.setInitialContextFactory((String) ldapRow.get("INITIAL_CONTEXT_FACTORY"));
        ldapUserForm.setLoginAttribute((String) ldapRow.get("LOGIN_ATTRIBUTE"));
        ldapUserForm.setMailAttribute((String) ldapRow.get("MAIL_ATTRIBUTE"));
        ldapUserForm.setDnAttribute((String) ldapRow.get("DN_ATTRIBUTE"));
        ldapUserForm.setLdapType((String) ldapRow.get("LDAPSERVER_TYPE"));
        ldapUserForm.setIsSecured((String) ldapRow.get("IS_SECURED"));
        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
            ldapUserForm.setLdapDomainName((String) ldapRow.get("DOMAINNAME"));
	}
    }

    /**
     * Runs one subtree search, reads every result into an entry field map in usermap and hands the
     * batch to addUsersInSDP. It returns false without importing when the search finds nothing,
     * which the manager pass treats as a failure.
     */
    private boolean getValuesFromLdap(LdapContext context, String baseDN, String searchFilter, ImportLdapUserForm ldapUserForm, HashMap fieldMap, boolean needsSpecialHandling, HashMap<String, List<HashMap<String, String>>> failedUsersMap) throws Exception {
        HashMap variableMap = null;
        this.usermap = new TreeMap();
        String samAccountName = ldapUserForm.getLoginAttribute().toUpperCase();
        String distinguishedname = ldapUserForm.getDnAttribute().toUpperCase();
        String ldapType = ldapUserForm.getLdapType();
        String ldapID = ldapUserForm.getLdapId();
        // Internal field names map to upper-cased LDAP attribute names: the login and DN
        // attributes from the form, plus CN and OU. The mapped fields from fieldMap are added on
        // top, and they win on a shared key.
        HashMap<String, String> baseProps = new HashMap<String, String>();
        baseProps.put("user", samAccountName);
        baseProps.put("distinguishedname", distinguishedname);
        baseProps.put("ldapid", ldapID);
        baseProps.put("cn", "CN");
        baseProps.put("ou", "OU");
        HashMap<String, String> customProps = new HashMap<String, String>();
        Iterator customIter1 = fieldMap.keySet().iterator();
        while (customIter1.hasNext()) {
            String key = (String) customIter1.next();
            String value = (String) fieldMap.get(key);
            customProps.put(key, value);
        }
        // Without a displayname mapping, DISPLAYNAME and FULLNAME are requested anyway, so a name
        // can still be filled.
        if (!customProps.containsKey("displayname")) {
            customProps.put("displayname", "DISPLAYNAME");
            customProps.put("fullname", "FULLNAME");
        }
        baseProps.putAll((Map) customProps);
        boolean isOpenOrNovell = false;
        if (ldapType != null && (ldapType.equals("Novell eDirectory") || ldapType.equals("OpenLDAP"))) {
            isOpenOrNovell = true;
        }
        /* Control the search for the entire subtree */
        SearchControls controls = new SearchControls();
        // Scope 2 is SearchControls.SUBTREE_SCOPE, so the base entry and everything under it are
        // searched.
        controls.setSearchScope(2);
        /* Specify the attributes to be returned */
        Set<String> returningAttrs = new HashSet<String>();
        // Combined attributes are requested both whole and split, so GIVENNAME+SN adds
        // GIVENNAME+SN, GIVENNAME and SN.
        for (String attr : baseProps.values()) {
            returningAttrs.add(attr);
            if (attr != null && attr.indexOf("+") > 0) {
                for (String part : attr.split("\\+")) {
                    returningAttrs.add(part.trim());
                }
            }
        }
        controls.setReturningAttributes(returningAttrs.toArray(new String[0]));
        NamingEnumeration answer = context.search(baseDN, searchFilter, controls);

        if (!answer.hasMoreElements()) {
            logger.log(Level.INFO, "No User is available for Base DN - {0} with Search Filter - {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(baseDN), searchFilter});
            return false;
        }
        while (answer.hasMoreElements()) {
            variableMap = new HashMap();
            // datacount keeps counting across pages and calls, so usermap keys stay unique within
            // the import.
            this.datacount++;
            this.userlist = new TreeMap();
            SearchResult sr = (SearchResult) answer.next();
            String searchstr = sr.toString();
            // The relative name of the result is the text before the first colon of its string
            // form; splHandlingForOpenOrNovell builds the DN from it.
            String openLDAPCN = searchstr.substring(0, searchstr.indexOf(":"));
            Attributes attribs = sr.getAttributes();
            NamingEnumeration en = attribs.getIDs();
            // Only the first entry since the last counter reset is checked: when it lacks
            // distinguishedName, this search treats the server as OpenLDAP or Novell. Later calls
            // rely on the configured type unless they start from entry 1.
            if (this.datacount == 1) {
                en = attribs.getIDs();
                Attribute dnAttr = attribs.get("distinguishedName");

                if (dnAttr == null) {
                    isOpenOrNovell = true;
                }
            }
            // Values are trimmed and multi-valued attributes are joined with commas under the
            // upper-cased attribute ID, so mail values p and q become MAIL=p,q.
            while (en.hasMore()) {
                Attribute attrib = attribs.get((String) en.next());
                NamingEnumeration values = attrib.getAll();
                List<String> multipleValues = new ArrayList<>();
                while (values.hasMore()) {
                    Object currentObj = values.next();
                    String currentValue = null;
                    if (currentObj != null) {
                        currentValue = currentObj.toString();
                        currentValue = currentValue.trim();
                        multipleValues.add(currentValue);
                    }

                }
                if (!multipleValues.isEmpty()) {
                    String uniqueValues = String.join(",", multipleValues);
                    variableMap.put(attrib.getID().toUpperCase(), uniqueValues);
                }
            }
            Iterator propsIterator = baseProps.keySet().iterator();
            while (propsIterator.hasNext()) {
                String fieldName = (String) propsIterator.next();
                String ldapField = baseProps.get(fieldName);

                // Each mapped field with a value is copied into the entry, with distinguishedname
                // stored as dn; a field mapped to CN is also routed to the CN handling on OpenLDAP
                // or Novell.
                if (variableMap.get(ldapField) != null) {
                    if ("distinguishedname".equalsIgnoreCase(fieldName)) {
                        fieldName = "dn";
                    }
                    this.userlist.put(fieldName, variableMap.get(ldapField));

                    if (isOpenOrNovell && "CN".equals(ldapField) && !"CN".equals(fieldName.toUpperCase())) {
                        fieldName = "CN";
                    }
                    if (isOpenOrNovell && (fieldName.toUpperCase().equals("CN") || fieldName.toUpperCase().equals("FULLNAME") || fieldName.toUpperCase().equals("OU"))) {
                        splHandlingForOpenOrNovell(fieldName.toUpperCase(), (String) variableMap.get(ldapField), baseDN, openLDAPCN, this.userlist);
                    }
                }
            }
            // ldapid is always set to the adapter ID, replacing any value read from the directory.
            this.userlist.put("ldapid", ldapID);
            if (needsSpecialHandling) {
                forSplHandling(fieldMap, variableMap);
            }
            this.usermap.put(this.datacount, this.userlist);
            this.department = null;
        }
        // Each search result batch, meaning one page or one manager, is written to the application
        // before the next search runs.
        addUsersInSDP(ldapUserForm, fieldMap,failedUsersMap);
        return true;
    }

    /**
     * For OpenLDAP or Novell, CN builds the entry DN from its relative name and the base, so cn=a
     * under base ou=b gives cn=a,ou=b. FULLNAME and OU fill displayname and department only when
     * those are still empty.
     */
    private void splHandlingForOpenOrNovell(String fieldName, String currentValue, String baseDN, String openLDAPCN, TreeMap userlist) {
        if (fieldName.equals("CN")) {
            // The search base itself (a manager searched by its DN) has an empty relative name.
            String dn = openLDAPCN.isEmpty() ? baseDN : openLDAPCN + "," + baseDN;
            userlist.put("dn", dn);
        } else if (fieldName.equals("FULLNAME")) {
            if (userlist.get("displayname") == null) {
                userlist.put("displayname", currentValue);
            }
        } else if (fieldName.equals("OU")) {
            if (userlist.get("department") == null) {
                userlist.put("department", currentValue);
            }
        }
    }

    /**
     * Builds each combined field by joining the values found for its parts with spaces, skipping
     * missing parts; for GIVENNAME+SN with A and B the result is "A B". When no part has a value,
     * nothing is stored.
     */
    private void forSplHandling(HashMap fieldMap, HashMap variableMap) throws Exception {
        Iterator fieldIter = fieldMap.keySet().iterator();
        while (fieldIter.hasNext()) {
            String key = (String) fieldIter.next();
            String ldapValue = (String) fieldMap.get(key);
            if (ldapValue.indexOf("+") > 0) {
                String[] keySet = ldapValue.split("\\+");
                String finalValue = "";
                for (int l = 0; l < keySet.length; ++l) {
                    String sepKey = keySet[l].trim();
                    String sepVal = (String) variableMap.get(sepKey.toUpperCase());
                    if (sepVal == null)
                        continue;
                    finalValue = finalValue + sepVal + " ";
                }
                if (!finalValue.trim().equals("")) {
                    this.userlist.put(key, finalValue.trim());
                }
            }
        }
    }

    /**
     * True when the cached LDAP login module data is not empty and holds SDPamConf rows, meaning
     * the module is registered; errors are logged and rethrown.
     */
    public boolean isLDAPAuthenticationEnabled() throws Exception {
        boolean result = false;
        try {
            DataObject dObject = ServiceDeskUtil.getInstance().getLoginModuleDO("LDAP_LOGIN_MODULE_DO", "LDAPLoginModule");
            if (!dObject.isEmpty() && dObject.containsTable("SDPamConf")) {
                result = true;
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting isLDAPAuthentication", e);
            throw e;
        }
        return result;

    }
    /**
     * Public view of the in-progress flag, backed by the external cache when it holds a value.
     */
    public boolean isLdapImportInProgress(){
       return getIsLdapImportInProgress();
    }
    /**
     * Maps the audited LDAPAdapter columns to their audit field names and identifies the row by
     * the new LDAP_ID; oldDO is null on an add.
     */
    private static ArrayList<FieldDiff> getDomainControllerHistoryFieldDiffList(DataObject oldDO, DataObject newDO) throws Exception {
        JSONObject historyMapping = new JSONObject();
        JSONObject identifierJson = new JSONObject();
        identifierJson.put("LDAP_ID", String.valueOf(newDO.getFirstValue("LDAPAdapter", "LDAP_ID"))); 
        JSONObject targetJson = new JSONObject();
        targetJson.put("DOMAINCONTROLLER", "domain_controller");
        targetJson.put("USERNAME", "username");
        targetJson.put("BASE_DN", "base_dn");
        targetJson.put("SEARCH_FILTER", "search_filter");
        targetJson.put("LOGIN_ATTRIBUTE", "login_attribute");
        targetJson.put("MAIL_ATTRIBUTE", "mail_attribute");
        targetJson.put("DN_ATTRIBUTE", "dn_attribute");
        targetJson.put("LDAPSERVER_TYPE", "ldapserver_type");
        JSONArray tableFields = new JSONArray();
        JSONObject field = new JSONObject();
        field.put("identifiers", identifierJson);
        field.put("targets", targetJson);
        tableFields.put(field);
   		historyMapping.put("LDAPAdapter", tableFields);
        return AdminAuditHistoryUtil.getFieldDiffForNonEntities(oldDO, newDO, historyMapping);
    }
}
