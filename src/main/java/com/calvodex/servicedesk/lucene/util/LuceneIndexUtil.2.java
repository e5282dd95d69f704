package com.calvodex.servicedesk.lucene.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.agent.OPSearchAgentAPI;
import com.adventnet.zoho.agent.OPSearchInputQueryObject;
import com.adventnet.zoho.agent.OPSearchResults;
import com.adventnet.zoho.search.Sort;
import com.adventnet.zoho.search.ZSSortField;
import com.adventnet.zoho.search.querybuilder.GetCharTermAttribs;
import com.adventnet.zoho.search.querybuilder.QueryHelper;
import com.adventnet.zoho.search.results.ResultObject;
import com.adventnet.zoho.search.util.QueryUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

public class LuceneIndexUtil {
    private final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    private static final HashMap<Long, HashMap<Long, List<String>>> ALL_REFER_FIELDS = new LinkedHashMap<>();

    /**
     * Searches for records based on the provided search data and entity context.
     *
     * @param moduleId The module id.
     * @param searchData The search criteria.
     * @param userId The user ID
     * @return A list of search results.
     * @throws Exception If an error occurs during the search operation.
     */
    public ArrayList<Long> search(Long moduleId, String searchData, Long userId) throws Exception {
        List<String> result = new ArrayList<>();
        int startIndex = 0;
        // This throws NumberFormatException if the Resultrowsize setting is missing or not
        // numeric.
        int rowCount = Integer.parseInt((getLuceneSettingValue("Resultrowsize")));
        boolean isAscending = !Boolean.parseBoolean(getLuceneSettingValue("IsDescendingOrder"));
        QueryParser.Operator advancedSearchOperator = "AND".equalsIgnoreCase(getLuceneSettingValue("AdvancedSearchOperator")) ? QueryParser.Operator.AND : QueryParser.Operator.OR;
        QueryParser.Operator globalSearchOperator = "AND".equalsIgnoreCase(getLuceneSettingValue("GlobalSearchOperator")) ? QueryParser.Operator.AND : QueryParser.Operator.OR;
        if (searchData != null) {
            searchData = searchData.trim();
        } else {
            logger.log(Level.INFO, "The result set for query : {0} are {1}", new Object[]{searchData, result.toString()});
            return (ArrayList<Long>) result.stream().map(Long::parseLong).collect(Collectors.toList());
        }
        // Lowercasing happens before field prefixes are parsed, so "Subject:x" is looked up as
        // "subject".
        searchData = searchData.toLowerCase();
        ArrayList<String> validSearch = GetCharTermAttribs.getAttribs(searchData);
        // If the analyzer yields no terms, nothing would be matched, so the search ends early with
        // no results.
        if (validSearch.isEmpty()) {
            logger.log(Level.WARNING, "The given search data {0} is not valid for zia search", searchData);
            return new ArrayList<>();
        }
        boolean isExactSearch = Boolean.parseBoolean(getLuceneSettingValue("IsExactSearch"));
        Criteria moduleCrit = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row searchModuleObj = getSearchModules().getRow("SearchModule", moduleCrit);
        String moduleName = (String) searchModuleObj.get("NAME");
        moduleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
        ArrayList<SearchFieldContext> queryMap = getQueryMap(searchData, moduleId);
        Set<String> allAdminFields = new HashSet<>();
        StringBuilder query = new StringBuilder();
        StringBuilder advanceSearchQuery = new StringBuilder();
        for (SearchFieldContext searchCtx : queryMap) {
            String searchTerm = searchCtx.getSearchTerm();
            validSearch = GetCharTermAttribs.getAttribs(searchData);
            if (validSearch.isEmpty()) {
                logger.log(Level.WARNING, "The given search data {0} is not valid for zia search", searchData);
                continue;
            }
            ArrayList<String> searchInFields = new ArrayList<>();
            searchInFields.addAll(searchCtx.getSearchFields());
            boolean isFieldSearch = !searchInFields.contains("all_fields");
            StringBuilder allFieldsAdminQuery = new StringBuilder();
            ArrayList<String> validSearchIn = new ArrayList();
            validSearchIn.addAll(searchInFields);
            ArrayList<String> adminFields = new ArrayList<>();
            // validSearchIn is a copy because getAdminFieldsName removes the admin fields from it.
            // Those fields are then matched only through referred ids and are left out of the
            // direct field query.
            ArrayList<String> adminModules = getAdminFieldsName(validSearchIn, adminFields, moduleId, isFieldSearch);
            allAdminFields.addAll(adminFields);
            if(!adminModules.isEmpty()){
                List<String> moduleIdList = getZSModuleIDList(adminModules);
                Query moduleQuery = QueryHelper.formORCriteriaQuery("module_id", moduleIdList);
                StringBuilder adminQuery = new StringBuilder(getAdminQuery(moduleId, adminModules));
                if (!isExactSearch && !searchCtx.isExactSearch()) {
                    adminQuery.append(QueryUtil.processQuery(searchTerm, moduleQuery.toString(), new String[]{"value"}, true, true, true, true, true, true, true, false, true, false));
                } else {
                    String phraseQuery = QueryUtil.processQuery("\"" + searchTerm + "\"", "", new String[]{"value"}, false, false, false, false, false, false, false, false, true, false);
                    adminQuery = new StringBuilder(combineQueries(QueryParser.Operator.AND, adminQuery.toString(), phraseQuery));
                    // moduleQuery also need to add up here
                    adminQuery = new StringBuilder(combineQueries(QueryParser.Operator.AND, adminQuery.toString(), moduleQuery.toString()));
                }
                logger.log(Level.INFO, "The admin entity query is {0}", adminQuery.toString());
                // We would get the PKID which point to parent enitity if the admin entities are used.
                if (!adminQuery.toString().isEmpty()) {
                    HashMap<String, List<String>> adminSearchMap = new HashMap<>();
                    if (!adminQuery.toString().isEmpty()) {
                        OPSearchInputQueryObject adminSearchInput = new OPSearchInputQueryObject(adminQuery.toString());
                        // Only the first 200 admin records are used. Parent ids referred to only
                        // by later matches are not found.
                        adminSearchInput.setNoOfResults(200);
                        adminSearchInput.setFetchAllFields(true);
                        adminSearchInput.setZuid(userId.toString());
                        adminSearchInput.setValidationDisabled(false);
                        OPSearchResults adminSearchResults = OPSearchAgentAPI.search("1", adminSearchInput);
                        List<ResultObject> results = adminSearchResults.getResults();
                        adminSearchMap = getAdminResultsMap(results);
                    }
                    for (Map.Entry<String, List<String>> entry : adminSearchMap.entrySet()) {
                        String referModule = entry.getKey();
                        List<String> ids = entry.getValue();
                        List<String> referFields = getReferFields(moduleId, referModule);

                        for (String field : referFields) {
                            // A refer field gets an id query only if some term so far chose it as
                            // an admin field. allAdminFields grows across terms.
                            if (!allAdminFields.contains(field)) {
                                continue;
                            }
                            Query fieldQuery = QueryHelper.formORCriteriaQuery(field, ids);
                            // With field prefixes, referred-id matches are joined across terms
                            // with the advanced operator. Without them, they are collected per
                            // term and merged at the end of the loop.
                            if (isFieldSearch) {
                                advanceSearchQuery = new StringBuilder(combineQueries(advancedSearchOperator, advanceSearchQuery.toString(), fieldQuery.toString()));
                            } else {
                                allFieldsAdminQuery = new StringBuilder(combineQueries(QueryParser.Operator.OR, allFieldsAdminQuery.toString(), fieldQuery.toString()));
                            }
                        }
                    }
                }
            }
            HashMap<Long, ArrayList<String>> subModuleFieldsMap = getSubModuleFields(validSearchIn, moduleId, isFieldSearch);
            if (!subModuleFieldsMap.isEmpty()) {
                String subModuleParentIdsQuery =getSubModuleParentIdsFromSearch(moduleId, subModuleFieldsMap, searchTerm, isExactSearch || searchCtx.isExactSearch(), userId);
                if (!subModuleParentIdsQuery.isEmpty()) {
                    if (isFieldSearch) {
                        advanceSearchQuery = new StringBuilder(combineQueries(QueryParser.Operator.OR, advanceSearchQuery.toString(), subModuleParentIdsQuery));
                    } else {
                        allFieldsAdminQuery = new StringBuilder(combineQueries(QueryParser.Operator.OR, allFieldsAdminQuery.toString(), subModuleParentIdsQuery));
                    }
                }
            }
            // When every requested field was taken as an admin or sub-module field, nothing is
            // left for a direct query. The term then counts only through advanceSearchQuery.
            if (validSearchIn.isEmpty() && isFieldSearch) {
                continue;
            }
            String[] fieldsToSearch = isFieldSearch ? validSearchIn.toArray(new String[0]) : new String[]{"all_fields"};
            if (!isExactSearch && !searchCtx.isExactSearch()) {
                boolean enableOR = QueryParser.Operator.OR.equals(globalSearchOperator);
                String fieldQuery = QueryUtil.processQuery(searchTerm, "", fieldsToSearch, enableOR, true, true, true, true, true, true, false, true, false);
                query = new StringBuilder(combineQueries(advancedSearchOperator, query.toString(), fieldQuery));
            } else {
                String fieldQuery = QueryUtil.processQuery("\"" + searchTerm + "\"", "", fieldsToSearch, false, false, false, false, false, false, false, false, true, false);
                query = new StringBuilder(combineQueries(advancedSearchOperator, query.toString(), fieldQuery));
            }
            if (!allFieldsAdminQuery.toString().isEmpty()) {
                // For an all-fields search, a hit in a referred admin or sub-module record counts
                // as a hit on this term, so it is ORed with the term's own query.
                query = new StringBuilder(combineQueries(QueryParser.Operator.OR, query.toString(), allFieldsAdminQuery.toString()));
            }
        }
        // No term produced a query, so no search is sent.
        if (query.toString().isEmpty() && advanceSearchQuery.toString().isEmpty()) {
            return new ArrayList<>();
        }
            StringBuilder scopeQuery = getModuleScope(moduleName, userId);
        StringBuilder extraQuery = new StringBuilder();
        // The portal restriction is added only for modules flagged ISHELPDESKSPECIFIC.
        if (isHelpdeskSpecific(moduleId)) {
            extraQuery = getPortalQuery(moduleId);
        }
        List<String> moduleIds = new ArrayList<>();
        ArrayList<String> fieldsToFetch = new ArrayList<>();
        fieldsToFetch.add("id");
        fieldsToFetch.add("search_module_id");
        // Results are restricted to this module's ZSMODULEID. getPKIds additionally filters on
        // search_module_id.
        moduleIds.add(getZSModuleID(moduleId).toString());
        Query moduleQuery = QueryHelper.formORCriteriaQuery("module_id", moduleIds);
        extraQuery = new StringBuilder(combineQueries(QueryParser.Operator.AND, extraQuery.toString(), moduleQuery.toString()));
        // Term queries and referred-id queries are joined first. Scope, portal and module
        // restrictions are ANDed afterwards, so they apply to every OR branch and no branch can
        // escape them.
        query = new StringBuilder(combineQueries(advancedSearchOperator, query.toString(), advanceSearchQuery.toString()));
        query = new StringBuilder(combineQueries(QueryParser.Operator.AND, query.toString(), scopeQuery.toString()));
        query = new StringBuilder(combineQueries(QueryParser.Operator.AND, query.toString(), extraQuery.toString()));
        logger.log(Level.INFO, "The main query is {0}", query.toString());
        OPSearchInputQueryObject searchInput = new OPSearchInputQueryObject(query.toString());
        // startIndex is always 0, so only the first rowCount results are returned.
        searchInput.setStart(startIndex);
        searchInput.setNoOfResults(rowCount);
        searchInput.setZuid(userId.toString());
        searchInput.setFieldToFetch(fieldsToFetch);
        searchInput.setValidationDisabled(false);
        ZSSortField idSort = new ZSSortField("id", !isAscending);
        Sort sort = new Sort(new ZSSortField[]{idSort});
        searchInput.setSort(new Sort[]{sort});
        OPSearchResults searchResults = OPSearchAgentAPI.search("1", searchInput);
        result = getPKIds(searchResults.getResults(), moduleId);
        logger.log(Level.INFO, "The result set for query : {0} are {1}", new Object[]{searchData, result.toString()});
        return (ArrayList<Long>) result.stream().map(Long::parseLong).collect(Collectors.toList());
    }

    private ArrayList<SearchFieldContext> getQueryMap(String searchData, Long moduleId) throws Exception {
        ArrayList<SearchFieldContext> queryMap = new ArrayList<>();
        HashMap<String, String> searchIn = getFieldsSearch(moduleId);
        ArrayList<String> searchTerms = parseSearchTerms(searchData, searchIn);
        for (String term : searchTerms) {
            processSearchTerm(term, searchIn, moduleId, queryMap);
        }
        return queryMap;
    }

    /**
     * Splits the input into groups, each starting at a recognised field prefix. For example,
     * "subject:printer broken status:open" gives ["subject:printer broken", "status:open"]. Words
     * before the first prefix form their own group.
     */
    private ArrayList<String> parseSearchTerms(String searchData, HashMap<String, String> searchIn) {
        ArrayList<String> terms = getSearchTerms(searchData);
        ArrayList<String> finalTerms = new ArrayList<>();
        StringBuilder group = new StringBuilder();

        for (String term : terms) {
            boolean isFieldTerm = false;
            int colonIndex = term.indexOf(':');
            // A colon at index 0 is not a field prefix. A prefix is recognised by its bare key or
            // by the key with "$" and the current helpdesk appended.
            if (colonIndex > 0) {
                String fieldPart = term.substring(0, colonIndex);
                isFieldTerm = searchIn.containsKey(fieldPart) ||
                        searchIn.containsKey(fieldPart + "$" + MDHThreadLocal.getHelpdesk());
            }

            if (isFieldTerm) {
                if (group.length() > 0) finalTerms.add(group.toString());
                group = new StringBuilder(term);
            } else {
                if (group.length() == 0) {
                    group.append(term);
                } else {
                    group.append(" ").append(term);
                }
            }
        }
        if (group.length() > 0) finalTerms.add(group.toString());
        return finalTerms;
    }

    /**
     * Splits on single spaces outside double quotes and keeps the quotes in the token. For
     * example, "\"foo bar\" baz" gives ["\"foo bar\"", "baz"]. An unbalanced quote keeps the rest
     * of the input as one term.
     */
    private ArrayList<String> getSearchTerms(String searchData) {
        ArrayList<String> terms = new ArrayList<>();
        StringBuilder currentTerm = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < searchData.length(); i++) {
            char c = searchData.charAt(i);

            if (c == '"') {
                inQuotes = !inQuotes;
                currentTerm.append(c);
            } else if (c == ' ' && !inQuotes) {
                if (currentTerm.length() > 0) {
                    terms.add(currentTerm.toString());
                    currentTerm = new StringBuilder();
                }
            } else {
                currentTerm.append(c);
            }
        }

        if (currentTerm.length() > 0) {
            terms.add(currentTerm.toString());
        }

        return terms;
    }

    private ArrayList<SearchFieldContext> processSearchTerm(
            String term, HashMap<String, String> searchIn, Long moduleId,
            ArrayList<SearchFieldContext> queryMap) throws Exception {

        ArrayList<String> validSearchIn = getValidSearchFields(term, searchIn, moduleId);

        SearchFieldContext context = getSearchContext(term, searchIn, validSearchIn);
        if (context != null) {
            queryMap.add(context);
        }

        return queryMap;
    }

    private SearchFieldContext getSearchContext(
            String searchTerm,
            HashMap<String, String> searchIn,
            ArrayList<String> validSearchIn) throws Exception {

        boolean isExactSearch = Boolean.parseBoolean(getLuceneSettingValue("IsExactSearch"));
        boolean hasQuotes = searchTerm.length() > 1 && searchTerm.startsWith("\"") && searchTerm.endsWith("\"");

        int colonIndex = searchTerm.indexOf(':');
        if (colonIndex > 0) {
            String[] tokens = searchTerm.split(":", -1);
            StringBuilder fieldPart = new StringBuilder();

            // Check each token for valid field structure
            for (int i = 0; i < tokens.length - 1; i++) {
                String field = tokens[i];
                boolean isValid = searchIn.containsKey(field)
                        || searchIn.containsKey(field + "$" + MDHThreadLocal.getHelpdesk());

                if (!isValid) {
                    break;
                }

                // Append to fieldPart with colon separator
                if (!fieldPart.isEmpty()) {
                    fieldPart.append(":");
                }
                fieldPart.append(field);
            }

            // Split searchTerm if valid field structure was found
            if (!fieldPart.isEmpty() && searchTerm.length() > fieldPart.length()) {
                // The +1 skips the colon after the last valid prefix. The quote check is repeated
                // because only the value part counts.
                searchTerm = searchTerm.substring(fieldPart.length() + 1);
                hasQuotes = searchTerm.length() > 1 && searchTerm.startsWith("\"") && searchTerm.endsWith("\"");
            }
        }

        // With global exact search, quotes stay in the escaped term. Otherwise the surrounding
        // quotes are stripped before escaping.
        if (isExactSearch) {
            searchTerm = QueryParser.escape(searchTerm);
        } else {
            searchTerm = QueryParser.escape(hasQuotes ? searchTerm.substring(1, searchTerm.length() - 1) : searchTerm);
        }

        // An empty value, such as "subject:" or "\"\"", produces no context, and the term is
        // dropped.
        if (searchTerm.isEmpty()) return null;

        if (!hasQuotes && !isExactSearch) {
            // Unquoted terms become contains matches. For example, "printer" becomes "*printer*".
            searchTerm = "*" + searchTerm + "*";
        } else {
            // A quoted term is marked exact even when global exact search is off.
            isExactSearch = true;
        }

        return new SearchFieldContext(searchTerm, validSearchIn, isExactSearch);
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
            return searchTerm;
        }

        public ArrayList<String> getSearchFields() {
            return searchFields;
        }

        public boolean isExactSearch() {
            return isExactSearch;
        }
    }

    /**
     * Only hits whose search_module_id equals the requested module id are kept. The LinkedHashSet
     * keeps the sorted order and drops repeated ids. A hit without search_module_id makes
     * parseLong throw.
     */
    private List<String> getPKIds(List<ResultObject> results, Long parentModuleId) throws Exception {
        Set<String> pkIds = new LinkedHashSet<>();
        for (ResultObject result : results) {
            Long moduleId = Long.parseLong(result.getValue("search_module_id"));
            if(moduleId.equals(parentModuleId)){
                pkIds.add(result.getValue("id"));
            }
        }
        return pkIds.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Names that resolve to no module id are skipped. The set removes duplicates but does not keep
     * input order.
     */
    private List<String> getZSModuleIDList(List<String> adminModules) throws  Exception{
        Set<String> moduleIdSet = new HashSet<>();
        for(String moduleName : adminModules){
            Long moduleId = getModuleId(moduleName);
            if(moduleId != null){
                moduleIdSet.add(getZSModuleID(moduleId).toString());
            }
        }
        return new ArrayList<>(moduleIdSet);
    }

    /**
     * This method is to find if the module is helpdesk specific.
     * @param moduleId the module id
     * @return True if yes else false.
     * @throws Exception
     */
    private boolean isHelpdeskSpecific(Long moduleId) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row row = getSearchModules().getRow("SearchModule",criteria);
        return row.getBoolean("ISHELPDESKSPECIFIC");
    }
    /**
     * Fetches the Zohosearch module ID for the given module ID.
     *
     * @param moduleId the module ID
     * @return the ZohoSearch module ID
     * @throws Exception if an error occurs
     */
    private Long getZSModuleID(Long moduleId) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row row = getSearchModules().getRow("SearchModule",criteria);
        return row.getLong("ZSMODULEID");
    }
    /**
     * Combines two queries using the specified operator.
     *
     * @param condition the logical operator to be used for combining queries (e.g., AND, OR)
     * @param query the first query
     * @param criteria the second query
     * @return the combined query as a string, or an empty string if both input queries are empty
     * @throws Exception if any issue occurs during query combination
     */
    private String combineQueries(QueryParser.Operator condition, String query, String criteria) throws Exception{
        // Returning the other operand when one side is empty lets callers build up from "" without
        // a dangling operator. Two empty inputs give "".
        if(query.isEmpty()){
            return criteria;
        }
        if(criteria.isEmpty()){
            return query;
        }
        return QueryHelper.combineQueries(condition, new String[]{query, criteria});
    }

    /**
     * Finds the admin entities whose fields refer to the given module and are searched in.
     *
     * @param searchInAdmin list of fields to search in; the admin fields found are removed from it
     * @param adminFields list of admin fields
     * @param moduleId The source module id
     * @param isFieldSearch The boolean to tell if this search matches any of the module fields.
     * @return The list of admin entities
     */
    private ArrayList<String> getAdminFieldsName(ArrayList<String> searchInAdmin, ArrayList<String> adminFields, Long moduleId, boolean isFieldSearch) throws Exception {
        // Both lists passed in are modified. Admin fields are removed from searchInAdmin and
        // appended to adminFields. When isFieldSearch is false, every refer field of an admin
        // entity counts.
        ArrayList<String> adminModule = new ArrayList<>();
        // The map has all the fields in the given admin entity where the module is directly linked to its id column.
        Map<Long, List<String>> referFields = ALL_REFER_FIELDS.get(moduleId).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue())));
        Set<String> adminSearchSet = new HashSet<>(searchInAdmin);
        for (Map.Entry<Long, List<String>> entry : referFields.entrySet()) {
            List<String> fields = entry.getValue();
            if(isFieldSearch){
                fields.removeIf(field -> !adminSearchSet.contains(field));
            }
            if(!fields.isEmpty()) {
                adminModule.add(getModuleName(entry.getKey()));
                searchInAdmin.removeAll(fields);
                adminFields.addAll(fields);
            }

        }
        return adminModule;
    }
    /**
     * Constructs and returns the admin entity query for the given module ID and admin fields.
     *
     * @param moduleId the module ID
     * @param adminFields the list of admin fields
     * @return the constructed query as a string
     * @throws Exception if an error occurs during query construction
     */
    public String getAdminQuery(Long moduleId, List<String> adminFields) throws Exception {
        List<String> adminModules = getAdminModulesUsed(adminFields, true);
        List<String> portalModules = getAdminModulesUsed(adminFields, false);
        String portalCriteria = getPortalQuery(moduleId).toString();
        if(!adminModules.isEmpty()){
            String fieldQuery = "";
            // The option module is matched only together with this module's option field ids. It
            // is removed so it is not also matched by module name alone. With no field ids, only
            // the option query itself is used.
            if (adminModules.contains("option")) {
                List<String> fields = getFieldID(moduleId);
                if(!fields.isEmpty()){
                    fieldQuery = QueryHelper.formORCriteriaQuery("field_id", fields).toString();
                }
                String optionQuery = QueryUtil.processQuery("option", "", new String[]{"module"}, false, false, false, false, false, false, false, false, false, false);
                // The field needed for option is only needed if and only if the option module is present.
                fieldQuery = combineQueries(QueryParser.Operator.AND, optionQuery, fieldQuery);
                adminModules.remove("option");
            }
            Query moduleQuery = QueryHelper.formORCriteriaQuery("module", adminModules);
            String adminModuleQuery = combineQueries(QueryParser.Operator.OR, moduleQuery.toString(), fieldQuery);
            portalCriteria = combineQueries(QueryParser.Operator.AND,  portalCriteria, adminModuleQuery);
        }
        String portalModuleQuery = "";
        if(!portalModules.isEmpty()){
            portalModuleQuery = QueryHelper.formORCriteriaQuery("module", portalModules).toString();
        }
        if(portalModuleQuery.isEmpty()){
            return portalCriteria;
        }
        return combineQueries(QueryParser.Operator.OR, portalCriteria, portalModuleQuery);
    }
    /**
     * Retrieves the option field IDs for a given module ID, using the
     * dynamic UDF fields for asset and CMDB modules.
     *
     * @param moduleId the module ID
     * @return a list of field IDs
     * @throws Exception if an error occurs during fetching fields
     */
    public List<String> getFieldID(Long moduleId) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        List<String> fieldIds = new ArrayList<>();
        List<SDModule> entities = new ArrayList<>();
        boolean isAssetCMDB = isAssetCMDB(moduleId);
        if (isAssetCMDB) {
            // asset_asset uses the "asset" category. Every other asset or CMDB module uses "cmdb".
            String category = getModuleName(moduleId).equals("asset_asset") ? "asset" : "cmdb";
            Predicate<SDModule> predicate = m -> category.equals(m.getCategoryName());
            entities = SDModuleUtil.getAllModuleListByPredicate(predicate);
        } else {
            // For other modules, the entity of the current API request is used, so this needs a
            // request context.
            entities.add((SDModule) apiRequest.entity);
        }

        for (SDModule entity : entities) {
            if (!isAssetCMDB) {
                addOptionFieldID(fieldIds, entity.getFields());
            } else {
                // Fetch UDFHolder fields for Asset and CMDB, using only the first one.
                List<Field> udfHolder = EntityFields.getUDFHolderFields(entity);
                // Entities without a UDF holder field are skipped. Only the first holder's dynamic
                // fields are read.
                if (udfHolder == null || udfHolder.isEmpty()) {
                    continue;
                }
                Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder.get(0));
                addOptionFieldID(fieldIds, udfFields.values());
            }
        }
        return fieldIds;
    }
}
