package com.calvodex.servicedesk.lucene.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.agent.OPSearchAgentAPI;
import com.adventnet.zoho.agent.OPSearchInputQueryObject;
import com.adventnet.zoho.agent.OPSearchResults;
import com.adventnet.zoho.search.querybuilder.QueryHelper;
import com.adventnet.zoho.search.results.ResultObject;
import com.adventnet.zoho.search.util.QueryUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONObject;

public class LuceneIndexUtil {

    private final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());

    /*
     * 1 - to add into index
     * 2 - to update in index
     * 3 - to delete from index
     * 4 - to re-index
     */
    private static final Long OPERATION_ADD = 1L;
    /**
     * Update and delete codes are public; add and reindex are used only within this class.
     */
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;
    private static final Long OPERATION_REINDEX = 4L;

    /**
     * Static caches shared by every instance, keyed by search module ID. Inner map values are the
     * search field names for a module.
     */
    private static final HashMap<Long, HashMap<String, String>> ALL_SEARCH_FIELDS = new LinkedHashMap<>();
    /**
     * Module ID, then referenced module ID, then the fields that refer to it.
     */
    private static final HashMap<Long, HashMap<Long, List<String>>> ALL_REFER_FIELDS = new LinkedHashMap<>();
    /**
     * Module ID, then submodule ID, then the field holding the parent record ID.
     */
    private static final HashMap<Long, HashMap<Long, String>> ALL_SUBMODULE_MAP = new LinkedHashMap<>();
    private Boolean isAddingRecords = Boolean.FALSE;

    /**
     * Appends to the caller's list without checking for duplicates. Only fields whose referenced
     * entity is an option are added.
     */
    public void addOptionFieldID (List<String> fieldIds, Collection<Field> fields) {
        for (Field field : fields) {
            Entity refEntity = field.getRefEntity();
            if (isOption(refEntity)) {
                fieldIds.add(String.valueOf(field.getId()));
            }
        }
    }

    /**
     * An entity counts as an option if it, or any ancestor, is named "option". A null entity or
     * the end of the chain gives false.
     */
    public boolean isOption(Entity entity) {
        if (entity == null) {
            return false;
        }
        if ("option".equals(entity.getName())) {
            return true;
        }
        return isOption(entity.getParentEntity());
    }

    /**
     * Walks up to the root entity and returns its name. entity must not be null.
     */
    public String getLuceneReferModule(Entity entity) {
        if (entity.getParentEntity() == null) {
            return entity.getName();
        }
        return getLuceneReferModule(entity.getParentEntity());
    }

    /**
     * Asset and CMDB modules are indexed per helpdesk in indexDocuments.
     */
    public boolean isAssetCMDB(Long moduleId) throws Exception {
        String moduleName = getModuleName(moduleId);
        return "asset_asset".equals(moduleName) || "cmdb".equals(moduleName);
    }

    public List<String> getReferFields(Long moduleId, String referModuleName) throws Exception {
        List<String> fields = new ArrayList<>();
        Long referModuleId = getSearchModuleID(referModuleName);
        // A module never refers to itself, so this gives an empty list.
        if (moduleId.equals(referModuleId)) {
            return fields;
        }
        // moduleId must already have an entry in ALL_REFER_FIELDS. The result is a fresh list, so
        // callers can change it without touching the cache.
        List<String> allReferFields = ALL_REFER_FIELDS.get(moduleId).get(referModuleId);
        fields = new ArrayList<>(allReferFields == null ? List.of() : allReferFields);
        return fields;
    }

    public HashMap<String, List<String>> getAdminResultsMap(List<ResultObject> results) {
        HashMap<String, List<String>> adminModuleMap = new HashMap<>();
        for (ResultObject result : results) {
            String module = result.getValue("module");
            String id = result.getValue("id");
            // Results without an id are skipped, and IDs are grouped under their module value.
            if (id != null) {
                if (adminModuleMap.containsKey(module)) {
                    adminModuleMap.get(module).add(id);
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(id);
                    adminModuleMap.put(module, ids);
                }
            }
        }
        return adminModuleMap;
    }

    /**
     * Extracts submodule fields that match the given valid search fields.
     */
    private HashMap<Long, ArrayList<String>> getSubModuleFields(ArrayList<String> validSearchIn, Long moduleId, boolean isFieldSearch) {
        HashMap<Long, ArrayList<String>> subModuleFieldsMap = new HashMap<>();
        HashMap<Long, String> subModuleDetails = ALL_SUBMODULE_MAP.get(moduleId);
        // Modules without submodules give an empty map and leave validSearchIn unchanged.
        if (subModuleDetails == null || subModuleDetails.isEmpty()) {
            return subModuleFieldsMap;
        }

        for (Long subModuleId : subModuleDetails.keySet()) {
            HashMap<String, String> subFields = ALL_SEARCH_FIELDS.get(subModuleId);
            if (subFields == null || subFields.isEmpty()) {
                continue;
            }

            ArrayList<String> matchingFields = new ArrayList<>();
            if (isFieldSearch) {
                Set<String> allSubModuleZsFields = new HashSet<>(subFields.values());
                Iterator<String> iter = validSearchIn.iterator();
                while (iter.hasNext()) {
                    String field = iter.next();
                    if (allSubModuleZsFields.contains(field)) {
                        matchingFields.add(field);
                        // Removing the matched field from the caller's list means a field shared
                        // by several submodules goes only to the first submodule in the map's
                        // iteration order. Whatever is left in validSearchIn afterwards matched no
                        // submodule.
                        iter.remove(); // Remove matched field from validSearchIn
                    }
                }
            } else {
                // Without a field search, every submodule that has search fields is searched
                // across all of its fields.
                matchingFields.add("all_fields");
            }

            if (!matchingFields.isEmpty()) {
                subModuleFieldsMap.put(subModuleId, matchingFields);
            }
        }

        return subModuleFieldsMap;
    }

    /**
     * Searches the submodules of a module and collects the parent record IDs of the matching submodule records.
     * Runs one search per submodule over the fields mapped to it.
     *
     * @param moduleId - Parent module ID
     * @param subModuleFieldsMap - Map of submodule IDs to field lists
     * @param searchTerm - Search term
     * @param isExactSearch - Whether to use exact phrase matching (double quotes)
     * @param userId - User ID for search
     * @return OR query over the parent IDs, or an empty string when nothing matches
     * @throws Exception if search fails
     */
    private String getSubModuleParentIdsFromSearch(Long moduleId, HashMap<Long, ArrayList<String>> subModuleFieldsMap,
                                                    String searchTerm, boolean isExactSearch, Long userId) throws Exception {
        HashMap<Long, String> subModuleDetails = ALL_SUBMODULE_MAP.get(moduleId);
        // Parent IDs found through several submodules appear once, in the order they were first
        // seen.
        Set<String> parentIds = new LinkedHashSet<>();

        // Search each submodule separately
        for (Map.Entry<Long, ArrayList<String>> entry : subModuleFieldsMap.entrySet()) {
            Long subModuleId = entry.getKey();
            ArrayList<String> fieldsToSearch = entry.getValue();
            // A submodule with no parent ID field registered, or with no fields to search, is
            // skipped.
            String parentIdField = subModuleDetails.get(subModuleId);

            if (fieldsToSearch.isEmpty() || parentIdField == null) {
                continue;
            }

            String subModuleFieldQuery;
            // Exact search wraps the whole term in double quotes so it is matched as one phrase.
            if (isExactSearch) {
                subModuleFieldQuery = QueryUtil.processQuery("\"" + searchTerm + "\"", "",
                        fieldsToSearch.toArray(new String[0]), false, false, false, false, false, false, false, false, true, false);
            } else {
                subModuleFieldQuery = QueryUtil.processQuery(searchTerm, "",
                        fieldsToSearch.toArray(new String[0]), false, true, true, true, true, true, true, false, true, false);
            }
            if (subModuleFieldQuery.isEmpty()) {
                continue;
            }

            String portalCriteria = "";
            Query subModuleIdFilter = QueryHelper.formORCriteriaQuery("module_id", List.of(getZSModuleID(subModuleId).toString()));
            // The portal restriction applies only to helpdesk-specific modules.
            StringBuilder portalQuery = isHelpdeskSpecific(moduleId) ? getPortalQuery(moduleId) : new StringBuilder();

            if (!portalQuery.toString().isEmpty()) {
                portalCriteria = combineQueries(QueryParser.Operator.AND, portalQuery.toString(), subModuleIdFilter.toString());
            }
            String subModuleQuery = combineQueries(QueryParser.Operator.AND, subModuleFieldQuery, portalCriteria);

            logger.log(Level.INFO, "The submodule query is {0}", subModuleQuery.toString());

            ArrayList<String> subModuleFieldsToFetch = new ArrayList<>();
            subModuleFieldsToFetch.add("id");
            subModuleFieldsToFetch.add(parentIdField);
            subModuleFieldsToFetch.add("search_module_id");

            OPSearchInputQueryObject subModuleSearchInput = new OPSearchInputQueryObject(subModuleQuery);
            // At most 200 hits are read per submodule, so parent IDs beyond that are not
            // collected.
            subModuleSearchInput.setNoOfResults(200);
            subModuleSearchInput.setFieldToFetch(subModuleFieldsToFetch);
            subModuleSearchInput.setZuid(userId.toString());
            subModuleSearchInput.setValidationDisabled(false);
            OPSearchResults subModuleSearchResults = OPSearchAgentAPI.search("1", subModuleSearchInput);
            List<ResultObject> subModuleResults = subModuleSearchResults.getResults();

            // Collect parent IDs
            if (subModuleResults != null && !subModuleResults.isEmpty()) {
                for (ResultObject result : subModuleResults) {
                    String parentId = result.getValue(parentIdField);
                    if (parentId != null) {
                        parentIds.add(parentId);
                    }
                }
            }
        }

        // An empty string signals that no submodule record matched.
        if (parentIds.isEmpty()) {
            return "";
        }

        // Build final OR query over the collected parent IDs
        return QueryHelper.formORCriteriaQuery("id", new ArrayList<>(parentIds)).toString();
    }

    public List<String> getAdminModulesUsed(List<String> adminFields, boolean isHelpDeskSpecific) throws Exception {
        ArrayList<String> adminModules = new ArrayList<>();
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "ISADMIN"), true, 0);

        cri = cri.and(new Criteria(Column.getColumn("SearchModule", "ISHELPDESKSPECIFIC"), isHelpDeskSpecific, 0));
        // A null or empty list applies no name filter, so every admin module with the given
        // helpdesk flag is returned.
        if (adminFields != null && !adminFields.isEmpty()) {
            Criteria fieldCriteria = new Criteria(Column.getColumn("SearchModule", "NAME"), adminFields.toArray(), 8);
            cri = cri.and(fieldCriteria);
        }

        DataObject modules = getSearchModules().getDataObject("SearchModule", cri);
        if (!(modules == null || modules.isEmpty())) {
            Iterator iter = modules.getRows("SearchModule");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                adminModules.add(row.getString("NAME"));
            }
        }
        return adminModules;
    }

    public StringBuilder getPortalQuery(Long moduleId) throws Exception {
        String acrossPortalSearchEnabled = (String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal");

        StringBuilder extraQuery = new StringBuilder();
        // The cross-portal scope is used only when the thread-local flag is present. Request and
        // Solution always use the current helpdesk alone.
        if (acrossPortalSearchEnabled != null && !moduleId.equals(getSearchModuleID("Request")) && !moduleId.equals(getSearchModuleID("Solution"))) {
            ArrayList<Long> portalIds = getPortalIdsForLuceneSearch(moduleId);
            // A single portal gives a plain term query, and several give an OR of helpdesk IDs.
            if (portalIds.size() == 1) {
                extraQuery = new StringBuilder(QueryUtil.processQuery(portalIds.get(0).toString(), "", new String[]{"helpdeskid"}));
            } else {
                List<String> helpdeskList = portalIds.stream().map(String::valueOf).collect(Collectors.toList());
                extraQuery = new StringBuilder(QueryHelper.formORCriteriaQuery("helpdeskid", helpdeskList).toString());
            }
        } else {
            extraQuery = new StringBuilder(QueryUtil.processQuery(MDHThreadLocal.getHelpdesk().toString(), "", new String[]{"helpdeskid"}));
        }
        return extraQuery;
    }

    public StringBuilder getModuleScope(String moduleName, Long userId) throws Exception {
        Long zsModuleId = getZSModuleID(getSearchModuleID(moduleName));
        JSONObject jsonCriteria = new JSONObject();
        if ("Request".equals(moduleName)) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                return new StringBuilder();
            }
            JSONArray criteriaArray = new JSONArray();

            JSONObject requesterCrit = new JSONObject();
            requesterCrit.put("field", "requester");
            requesterCrit.put("condition", "EQUALS");
            requesterCrit.put("value", userId.toString());

            if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                AeSdpBridgeInterface shareBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                Hashtable shareQueues = shareBridge.getQueuesOfTech(userId);
                List<String> queueIDs = new ArrayList<>();
                if (!shareQueues.isEmpty()) {
                    // Queue IDs are the keys of the returned table, turned into strings.
                    queueIDs = (List<String>) shareQueues.keySet().stream().map(String::valueOf).collect(Collectors.toList());
                }

                JSONObject ownerCrit = new JSONObject();
                ownerCrit.put("field", "owner");
                ownerCrit.put("condition", "EQUALS");
                ownerCrit.put("value", userId.toString());

                // Roles are checked in this order and the first match wins. A technician holding
                // none of the three gets an empty scope.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId)) {
                    criteriaArray.put(ownerCrit);
                    criteriaArray.put(requesterCrit);
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)) {
                    // With no queues, the queue clause is left out and only the owner-or-requester
                    // group remains.
                    if (queueIDs != null && !queueIDs.isEmpty()) {
                        JSONObject fieldCriteria = new JSONObject();
                        fieldCriteria.put("field", "queue");
                        fieldCriteria.put("condition", "IN");
                        fieldCriteria.put("value", queueIDs);
                        criteriaArray.put(fieldCriteria);
                    }
                    JSONObject userCriteria = new JSONObject();
                    JSONArray groupCriteriaArray = new JSONArray();
                    groupCriteriaArray.put(ownerCrit);
                    groupCriteriaArray.put(requesterCrit);
                    userCriteria.put("operator", "OR");
                    userCriteria.put("criteria", groupCriteriaArray);
                    criteriaArray.put(userCriteria);
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData", userId)) {
                    List<String> sites = (List<String>) TechSiteMappingUtil.getInstance().getAssociatedSites(userId).stream().map(String::valueOf).collect(Collectors.toList());
                    if (!sites.isEmpty()) {
                        JSONObject siteFieldCriteria = new JSONObject();
                        siteFieldCriteria.put("field", "site");
                        siteFieldCriteria.put("condition", "IN");
                        siteFieldCriteria.put("value", sites);
                        criteriaArray.put(siteFieldCriteria);
                    }
                    JSONObject userCriteria = new JSONObject();
                    JSONArray siteCriteriaArray = new JSONArray();
                    siteCriteriaArray.put(ownerCrit);
                    siteCriteriaArray.put(requesterCrit);
                    userCriteria.put("criteria", siteCriteriaArray);
                    userCriteria.put("operator", "OR");
                    criteriaArray.put(userCriteria);
                } else {
                    return new StringBuilder();
                }

                // Every technician branch that gets here also gets the sharing clauses. With
                // queues {5, 7} and ViewQueueReq, a request matches on queue IN [5, 7], or owner
                // or requester, or shared_tech, shared_group IN [5, 7], or shared_all =
                // technician.
                JSONArray shareCriteriaArray = new JSONArray();
                JSONObject sharedTechCrit = new JSONObject();
                sharedTechCrit.put("field", "shared_tech");
                sharedTechCrit.put("condition", "EQUALS");
                sharedTechCrit.put("value", userId.toString());
                shareCriteriaArray.put(sharedTechCrit);

                if (queueIDs != null && !queueIDs.isEmpty()) {
                    JSONObject sharedGroupCrit = new JSONObject();
                    sharedGroupCrit.put("field", "shared_group");
                    sharedGroupCrit.put("condition", "IN");
                    sharedGroupCrit.put("value", queueIDs);
                    shareCriteriaArray.put(sharedGroupCrit);
                }
                JSONObject sharedAllCrit = new JSONObject();
                sharedAllCrit.put("field", "shared_all");
                sharedAllCrit.put("condition", "EQUALS");
                sharedAllCrit.put("value", "technician");
                shareCriteriaArray.put(sharedAllCrit);

                JSONObject shareCrit = new JSONObject();
                shareCrit.put("operator", "OR");
                shareCrit.put("criteria", shareCriteriaArray);
                criteriaArray.put(shareCrit);
            } else {
                // Non-technicians match on being the requester or through sharing. The site and
                // department clauses are added only when those values exist.
                criteriaArray.put(requesterCrit);

                JSONArray shareCriteriaArray = new JSONArray();
                JSONObject sharedUserCrit = new JSONObject();
                sharedUserCrit.put("field", "shared_user");
                sharedUserCrit.put("condition", "EQUALS");
                sharedUserCrit.put("value", userId.toString());
                shareCriteriaArray.put(sharedUserCrit);

                JSONObject sharedAllCrit = new JSONObject();
                sharedAllCrit.put("field", "shared_all");
                sharedAllCrit.put("condition", "EQUALS");
                sharedAllCrit.put("value", "requester");
                shareCriteriaArray.put(sharedAllCrit);

                Long userSiteId = ServiceDeskUtil.getInstance().getUserSite(userId);
                if (userSiteId != null) {
                    JSONObject sharedSiteCrit = new JSONObject();
                    sharedSiteCrit.put("field", "shared_site");
                    sharedSiteCrit.put("condition", "EQUALS");
                    sharedSiteCrit.put("value", userSiteId.toString());
                    shareCriteriaArray.put(sharedSiteCrit);
                }
                Long userDeptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
                if (userDeptId != null) {
                    JSONObject sharedDeptCrit = new JSONObject();
                    sharedDeptCrit.put("field", "shared_dept");
                    sharedDeptCrit.put("condition", "EQUALS");
                    sharedDeptCrit.put("value", userDeptId.toString());
                    shareCriteriaArray.put(sharedDeptCrit);
                }
                JSONObject shareCrit = new JSONObject();
                shareCrit.put("operator", "OR");
                shareCrit.put("criteria", shareCriteriaArray);
                criteriaArray.put(shareCrit);
            }
            jsonCriteria.put("criteria", criteriaArray);
            // The top-level operator is OR, so any one clause in criteriaArray is enough to match.
            jsonCriteria.put("operator", "OR");
        } else if ("asset_asset".equals(moduleName)) {
            JSONArray criteriaArray = AssetDataIndexUtil.getInstance().getAssetScopeCriteria(userId);
            if (criteriaArray.isEmpty() == false) {
                jsonCriteria.put("criteria", criteriaArray);
                // Asset scope clauses are combined with AND, unlike Request, and only when the
                // list is non-empty.
                jsonCriteria.put("operator", "AND");
            }
        }
        // Modules other than Request and asset_asset always reach here with no criteria and get an
        // empty builder.
        if (jsonCriteria.isEmpty()) {
            return new StringBuilder();
        }
        LuceneQueryConverter queryConverter = new LuceneQueryConverter(zsModuleId);
        StringBuilder techScope = new StringBuilder(queryConverter.convert(jsonCriteria));
        return techScope;
    }

    /**
     * Collects the pending records of a module and indexes them; asset and CMDB modules are processed per helpdesk.
     *
     * @param moduleId  Search module ID
     * @param baseTable Table from which the pending records to be added
     * @param isReindex Indicates whether this call is from Reindex operation
     * @return Returns the number of records picked for re-indexing in this operation
     */
    public Long indexDocuments(Long moduleId, String baseTable, boolean isReindex) throws Exception {
        JSONObject inputInfo = new JSONObject();
        inputInfo.put("module_id", moduleId);
        inputInfo.put("base_table", baseTable);
        // Only reindex runs add to this count; a normal add, update or delete run returns 0.
        Long reIndexCount = 0l;
        boolean isMigrationCompleted = "true".equals(getLuceneSettingValue("Ismigrationcompleted"));
        // While this flag is set, the call returns 0 before reading any pending records.
        if (isAddingRecords) {
            logger.log(Level.INFO, "INDEXING DOCUMENTS IS DELAYED.");
            return 0l;
        }

        // Sorted in reverse so primary keys are handed on highest first, with duplicates
        // collapsed. Sets not filled by the chosen mode stay empty, so a reindex run never adds,
        // updates or deletes, and a normal run never reindexes.
        Set<Long> pkValuesForAdd = new TreeSet<>(Collections.reverseOrder());
        Set<Long> pkValuesForUpdate = new TreeSet<>(Collections.reverseOrder());
        Set<Long> pkValuesForDelete = new TreeSet<>(Collections.reverseOrder());
        Set<Long> pkValuesForReIndex = new TreeSet<>(Collections.reverseOrder());

        if (isAssetCMDB(moduleId)) {
            Long currentHelpdesk = MDHThreadLocal.getHelpdesk();
            // The thread-local helpdesk is switched for each helpdesk and restored in finally. An
            // exception in one helpdesk stops the rest; it is logged, not rethrown, and the count
            // gathered so far is still returned.
            try {
                Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
                for (Long helpDeskId : helpdeskIDs) {
                    MDHThreadLocal.setHelpdeskId(helpDeskId);
                    if (isReindex) {
                        pkValuesForReIndex = getAllPKColumnValues(moduleId, OPERATION_REINDEX, "ReIndexRecords", helpDeskId);
                        reIndexCount += pkValuesForReIndex.size();
                    } else {
                        // Add candidates come from ReIndexRecords until migration is marked
                        // complete. After that, the PendingIndexRecords set replaces them rather
                        // than being merged with them.
                        pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD, "ReIndexRecords", helpDeskId);
                        if (isMigrationCompleted) { // migration completed
                            pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD, "PendingIndexRecords", helpDeskId);
                        }
                        pkValuesForUpdate = getAllPKColumnValues(moduleId, OPERATION_UPDATE, "PendingIndexRecords", helpDeskId);
                        pkValuesForDelete = getAllPKColumnValues(moduleId, OPERATION_DELETE, "PendingIndexRecords", helpDeskId);
                    }
                    // inputInfo is reused across the loop, so helpdesk_id is overwritten for each
                    // helpdesk before indexing.
                    inputInfo.put("helpdesk_id", helpDeskId);
                    indexDocuments(inputInfo, pkValuesForAdd, pkValuesForUpdate, pkValuesForDelete, pkValuesForReIndex);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while getting helpdesk specific data to index", e);
            } finally {
                MDHThreadLocal.setHelpdeskId(currentHelpdesk);
            }
        } else {
            if (isReindex) {
                pkValuesForReIndex = getAllPKColumnValues(moduleId, OPERATION_REINDEX, "ReIndexRecords", null);
                reIndexCount += pkValuesForReIndex.size();
            } else {
                pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD, "ReIndexRecords", null);
                if (isMigrationCompleted) { // migration completed
                    pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD, "PendingIndexRecords", null);
                }
                pkValuesForUpdate = getAllPKColumnValues(moduleId, OPERATION_UPDATE, "PendingIndexRecords", null);
                pkValuesForDelete = getAllPKColumnValues(moduleId, OPERATION_DELETE, "PendingIndexRecords", null);
            }
            indexDocuments(inputInfo, pkValuesForAdd, pkValuesForUpdate, pkValuesForDelete, pkValuesForReIndex);
        }
        return reIndexCount;
    }
}
