/*
 * Provides the shared helpers behind multi-level approvals for requests, changes, releases,
 * purchase orders, purchase requests and custom modules. When the class loads, it resolves
 * approval status ids by name and fills a static registry that maps each module to handler,
 * validator, transformer and listener singletons obtained through reflection.
 * getModuleMLAClassFromConfig checks license overrides and module configuration before falling
 * back to that registry. Most instance methods either query the approval tables directly through
 * DataAccessUtil or make internal v3 API calls through SDPAPIUtil on URLs shaped like
 * /<plural>/<id>/approval_levels/<levelId>/approvals/<approvalId>. Module name, module id and
 * fetched approval JSON are memoized as transient values on the current APIRequest, so later calls
 * in one request read what earlier ones stored, while notifications are queued as jobs when the
 * scheduler runs and pending-approval counts sit in an LRU cache keyed by filter name and user id.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field of this class is static, so the one instance handed out by getInstance carries no
 * state of its own. The status ids, the module registry, the supported-module list and the bridge
 * are shared by all callers once the static initializer has run, and every instance method reads
 * them from there.
 */
public class MultiLevelApprovalUtil {

	/**
	 * Created lazily by getInstance and stays null until the first call; the instance is only a
	 * handle for the instance methods below.
	 */
	private static MultiLevelApprovalUtil multiLevelApprovalUtil = null;
	public static final String URL_SEPARATOR = "/";
	/**
	 * Key under which persistJobInputObjectStore nests the JSON-representable entries of a job's
	 * object store inside the job input JSON, so the values travel with the job input as plain
	 * JSON.
	 */
	public static final String APPROVAL_JOB_STORE = "APPROVAL_JOB_STORE";
	private static Logger logger = Logger.getLogger(MultiLevelApprovalUtil.class.getName());
	/**
	 * Static values for Status ID
	 */
	public static Long to_be_sent,approved,denied,pending,deleted,pending_clarification;

	/**
	 * Private so that code outside the class obtains the object only through getInstance.
	 */
	private MultiLevelApprovalUtil(){}

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static MultiLevelApprovalUtil getInstance() throws Exception{
		if(multiLevelApprovalUtil == null){
			multiLevelApprovalUtil = new MultiLevelApprovalUtil();
		}
		return multiLevelApprovalUtil;
	}
	
	/**
	 * Loads the four change-approval collaborators by class name and calls each one's static
	 * getInstance. MSP licenses get the MSP validator and handler, while the transformer and
	 * listener are the same for every license. The map keys "handler", "validator", "transformer"
	 * and "listener" are the className values that getModuleMLAClassFromConfig later looks up in
	 * ALL_INSTANCES. Any reflection failure is only logged, so the map can come back with some or
	 * all keys missing.
	 */
	public static HashMap initializeChangeClasses() throws Exception {
		HashMap map = new HashMap();
		Class handler, validator, transformer, listener;
		Method handlerMethod = null, validatorMethod = null, transformerMethod = null, listenerMethod = null;
		MLAModuleHandler changeApprovalHandler = null;
		try {
			if (!ServiceDeskUtil.isMSPLicense()) {
				validator = Class.forName("com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator");
				handler = Class.forName("com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler");
			} else {
				validator = Class.forName("com.calvodex.servicedesk.changes.validator.MSPChangeApprovalValidator");
				handler = Class.forName("com.calvodex.servicedesk.changes.handler.MSPChangeApprovalHandler");
			}
			transformer = Class.forName("com.calvodex.servicedesk.changes.transformer.ChangeApprovalTransformer");
			listener = Class.forName("com.calvodex.servicedesk.changes.listener.ChangeApprovalListener");
			
			// getMethod with a null parameter list resolves the public no-argument getInstance,
			// and Method.invoke ignores its target for a static method. Each loaded class must
			// therefore expose a static getInstance; if one lacks it, NoSuchMethodException goes
			// to the catch below.
			handlerMethod = handler.getMethod("getInstance", null);
			validatorMethod = validator.getMethod("getInstance", null);
			transformerMethod = transformer.getMethod("getInstance", null);
			listenerMethod = listener.getMethod("getInstance", null);

			// The handler is kept in a local variable as well as in the map, so the stage column
			// can be set on it after the try block ends.
			changeApprovalHandler = (MLAModuleHandler) handlerMethod.invoke(handler, null);
			map.put("handler", changeApprovalHandler);
			map.put("validator", (MLAModuleValidator) validatorMethod.invoke(validator, null));
			map.put("transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, null));
			map.put("listener", (MLAModuleListener) listenerMethod.invoke(listener, null));

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
		}
		// Gives the change handler its stage column, which getLevelIdsDerivedColumn and
		// getStageIdFromDB test before they filter or read by stage; identifyAndSetColumns does
		// not use the table name it is passed.
		identifyAndSetColumns(changeApprovalHandler, changeApprovalHandler.getModuleMappingTable());
		return map;
	}
	
	/**
	 * Same pattern as the change loader: only the handler class depends on the MSP license, and
	 * the handler also receives the stage column once loading is done.
	 */
	public static HashMap initializeReleaseClasses() throws Exception {
		HashMap map = new HashMap();
		Class handler, validator, transformer, listener;
		Method handlerMethod = null, validatorMethod = null, transformerMethod = null, listenerMethod = null;
		MLAModuleHandler releaseApprovalHandler = null;
		try {
			handler = Class.forName(ServiceDeskUtil.isMSPLicense() ? "com.calvodex.servicedesk.release.handler.MSPReleaseApprovalHandler" : "com.calvodex.servicedesk.release.handler.ReleaseApprovalHandler");
			validator = Class.forName("com.calvodex.servicedesk.release.validator.ReleaseApprovalValidator");
			transformer = Class.forName("com.calvodex.servicedesk.release.transformer.ReleaseApprovalTransformer");
			listener = Class.forName("com.calvodex.servicedesk.release.listener.ReleaseApprovalListener");
			
			handlerMethod = handler.getMethod("getInstance", null);
			validatorMethod = validator.getMethod("getInstance", null);
			transformerMethod = transformer.getMethod("getInstance", null);
			listenerMethod = listener.getMethod("getInstance", null);

			releaseApprovalHandler = (MLAModuleHandler) handlerMethod.invoke(handler, null);
			map.put("handler", releaseApprovalHandler);
			map.put("validator", (MLAModuleValidator) validatorMethod.invoke(validator, null));
			map.put("transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, null));
			map.put("listener", (MLAModuleListener) listenerMethod.invoke(listener, null));

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
		}
		identifyAndSetColumns(releaseApprovalHandler, releaseApprovalHandler.getModuleMappingTable());
		return map;
	}
	
	/**
	 * Purchase-order collaborators: the plain validator is loaded first and replaced by the MSP
	 * one under an MSP license. Unlike change and release, this loader never calls
	 * identifyAndSetColumns, and it declares no checked exception because every failure is logged
	 * inside.
	 */
	public static HashMap initializePurchaseClasses() {
		HashMap map = new HashMap();
		Class handler, validator, transformer, listener;
		Method handlerMethod = null, validatorMethod = null, transformerMethod = null, listenerMethod = null;
		try {
			handler = Class.forName("com.calvodex.servicedesk.purchase.handler.PurchaseApprovalHandler");
			validator = Class.forName("com.calvodex.servicedesk.purchase.validator.PurchaseApprovalValidator");
			if (ServiceDeskUtil.isMSPLicense()) {
				validator = Class.forName("com.calvodex.servicedesk.purchase.validator.MSPPurchaseApprovalValidator");
			}
			transformer = Class.forName("com.calvodex.servicedesk.purchase.transformer.PurchaseApprovalTransformer");
			listener = Class.forName("com.calvodex.servicedesk.purchase.listener.PurchaseApprovalListener");

			handlerMethod = handler.getMethod("getInstance", null);
			validatorMethod = validator.getMethod("getInstance", null);
			transformerMethod = transformer.getMethod("getInstance", null);
			listenerMethod = listener.getMethod("getInstance", null);
			map.put("handler", (MLAModuleHandler) handlerMethod.invoke(handler, null));
			map.put("validator", (MLAModuleValidator) validatorMethod.invoke(validator, null));
			map.put("transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, null));
			map.put("listener", (MLAModuleListener) listenerMethod.invoke(listener, null));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
		}
		return map;
	}
	
	/**
	 * Purchase-request collaborators, with one class per role and no license variants; as with
	 * purchase orders, failures are logged and the map may be incomplete.
	 */
	public static HashMap initializePRClasses() {
		HashMap map = new HashMap();
		Class handler, validator, transformer, listener;
		Method handlerMethod = null, validatorMethod = null, transformerMethod = null, listenerMethod = null;
		try {
			handler = Class.forName("com.calvodex.servicedesk.purchase.handler.PRApprovalHandler");
			validator = Class.forName("com.calvodex.servicedesk.purchase.validator.PRApprovalValidator");
			transformer = Class.forName("com.calvodex.servicedesk.purchase.transformer.PRApprovalTransformer");
			listener = Class.forName("com.calvodex.servicedesk.purchase.listener.PRApprovalListener");

			handlerMethod = handler.getMethod("getInstance", null);
			validatorMethod = validator.getMethod("getInstance", null);
			transformerMethod = transformer.getMethod("getInstance", null);
			listenerMethod = listener.getMethod("getInstance", null);

			map.put("handler", (MLAModuleHandler) handlerMethod.invoke(handler, null));
			map.put("validator", (MLAModuleValidator) validatorMethod.invoke(validator, null));
			map.put("transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, null));
			map.put("listener", (MLAModuleListener) listenerMethod.invoke(listener, null));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
		}
		return map;
	}
	
	/**
	 * Map where the key will contain the name of the module and the value will contain another map in which key, value pairs will be containing the class name as key, and an instance of the class as its value
	 */
	private static final HashMap<String, HashMap> ALL_INSTANCES = new HashMap<String, HashMap>();
	
	/**
	 * Module names with built-in multi-level approval support, in registration order.
	 * "custom_module" is a marker that getApprovalSupportedModules filters out before it maps
	 * names to SDModule objects. initialize only appends to this list and never clears it.
	 */
	public static final List<String> MLA_SUPPORTED_MODULES = new ArrayList<>();

	/**
	 * Set only on service desk builds. isWorkFlowApproval answers false whenever the bridge is
	 * still null.
	 */
	private static AeSdpBridgeInterface sdpBridge = null;

	static {
		// The status ids are resolved before the modules are registered. A single exception stops
		// the whole block: every later status field and the module registry stay unset, and the
		// error is only logged.
		try {
			// getApprStatusId returns null when no ApprovalStatusDefinition row carries this exact
			// name, so a renamed status leaves its static field null.
			MultiLevelApprovalUtil.to_be_sent = getApprStatusId("To Be Sent");
			approved = getApprStatusId("Approved");
			denied = getApprStatusId("Denied");
			pending = getApprStatusId("Pending Approval");
			pending_clarification = getApprStatusId("Pending Clarification");
			deleted = getApprStatusId("Deleted");
			
			initialize();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting approvalstatuses", e);
		}
	}
	
	/**
	 * Called once from the static initializer. Service desk builds register request, change and
	 * release, add the custom_module marker and create the bridge, and purchase_order and
	 * purchase_request are registered on every build. initializeRequestClasses has no catch of its
	 * own, so a failure there reaches the static block and nothing after it gets registered.
	 */
	public static void initialize() throws Exception {
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
			ALL_INSTANCES.put("request", initializeRequestClasses());
			ALL_INSTANCES.put("change", initializeChangeClasses());
			ALL_INSTANCES.put("release", initializeReleaseClasses());
			
			MLA_SUPPORTED_MODULES.add("request");
			MLA_SUPPORTED_MODULES.add("change");
			MLA_SUPPORTED_MODULES.add("release");
			MLA_SUPPORTED_MODULES.add("custom_module");

			// The bridge implementation is loaded by name and created with its public no-argument
			// constructor, so its class only has to be on the classpath of service desk builds.
			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		ALL_INSTANCES.put("purchase_order", initializePurchaseClasses());
		ALL_INSTANCES.put("purchase_request", initializePRClasses());
		
		MLA_SUPPORTED_MODULES.add("purchase_order");
		MLA_SUPPORTED_MODULES.add("purchase_request");
	}
	
	/**
	 * Converts the built-in names, except the custom_module marker, to SDModule objects and then
	 * appends every module that ApprovalSDModuleUtil reports as having approvals. Nothing removes
	 * duplicates. getModuleMLAClassFromConfig rebuilds this list on every collaborator lookup, and
	 * dropPendingApprovalsCountCacheForUser uses it to derive per-module cache keys.
	 */
	public List<SDModule> getApprovalSupportedModules() {
		List<SDModule> modules = new ArrayList<>();
		modules.addAll(MLA_SUPPORTED_MODULES.stream().filter(module -> !Objects.equals(module, "custom_module")).map(SDModuleUtil::getModuleDetails).collect(Collectors.toList()));
		modules.addAll(ApprovalSDModuleUtil.getModulesWithApprovals().stream().collect(Collectors.toList()));
		return modules;
	}

    /**
     * Used to build the first path segment of every approval URL in this class. An unknown entity
     * name gets a plain "s" suffix, so "foo" becomes "foos".
     */
    public String getEntityPluralName(String entity_name) {

        Entity entity = Entity.getByName(entity_name);
        return entity != null ? entity.getPluralName() : entity_name + "s";
    }

    /**
     * The stage column is always "StageID", whatever table is passed. Only change and release
     * handlers receive it through their loaders.
     */
    public static void identifyAndSetColumns(MLAModuleHandler mlaModuleHandler, String tableName) {
        mlaModuleHandler.setStageColumn("StageID");
    }

	/**
	 * @param approvalIds
	 * 
	 * 
	 * @return
	 * 
	 *         This method returns rows of ApprovalReminder DataObject for the approver reminders of the given ApprovalIDs
	 */
	public DataObject getApprRemindersDO(Object approvalIds) throws Exception {

		// Selects every reminder column plus ApprovalDetails.APPROVALID through a join on
		// APPROVALID, so each reminder arrives with its approval row in one DataObject.
		SelectQuery sq = new SelectQueryImpl(new Table("ApprovalReminder"));
		sq.addSelectColumn(new Column("ApprovalReminder", "*"));
		sq.addSelectColumn(new Column("ApprovalDetails", "APPROVALID"));
		sq.addJoin(new Join("ApprovalReminder", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1));

		// approvalIds is passed through untouched as the value of the APPROVALID criterion; the
		// method does no conversion of its own.
		Criteria crit = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalIds, 8);
		// Condition added to get only Approver Reminders.
		crit = crit.and(new Criteria(Column.getColumn("ApprovalReminder", "CLARIFICATIONID"), null, 0));
		sq.setCriteria(crit);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);

		return dObj;
	}
	
	/**
	 * The same query as getApprRemindersDO without the CLARIFICATIONID null condition, so
	 * reminders tied to clarifications of these approvals come back as well.
	 */
	public DataObject getApprANDClarifRemindersDO(Object approvalIds) throws Exception {

		SelectQuery sq = new SelectQueryImpl(new Table("ApprovalReminder"));
		sq.addSelectColumn(new Column("ApprovalReminder", "*"));
		sq.addSelectColumn(new Column("ApprovalDetails", "APPROVALID"));
		sq.addJoin(new Join("ApprovalReminder", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1));

		Criteria crit = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalIds, 8);
		sq.setCriteria(crit);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);

		return dObj;
	}

	/**
	 * @param approvalId
	 * To delete the scheduled reminders for a approval.
	 */
	public void deleteReminder(Long approvalId) throws Exception {

		// Approval reminders only: the one-argument form always deletes by APPROVALID.
		deleteReminder(approvalId, false);
	}
	
	/**
	 * With isClarification set, deletes reminder rows whose CLARIFICATIONID matches the id.
	 * Otherwise it deletes by APPROVALID, which has no CLARIFICATIONID condition, so clarification
	 * reminders stored under that approval are removed too.
	 */
	public void deleteReminder(Long approvalOrClarificationId, boolean isClarification) throws Exception {

		if (isClarification) {
			DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalReminder", "CLARIFICATIONID"), approvalOrClarificationId, 0));
		} else {
			DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalReminder", "APPROVALID"), approvalOrClarificationId, 0));
		}
	}

	/**
	 * Builds a subquery, not a result: it selects the handler's mapping column from the module
	 * mapping table for one module record, optionally narrowed by stage ids and extra criteria.
	 * getApprovalLevelSelectQuery places the returned DerivedColumn as the criteria value on
	 * ApprovalLevel.id, so level lookups never load the mapping rows. For example, a change with
	 * id 42 and stage 3 yields mapping rows whose parent column holds 42 and whose StageID holds
	 * 3.
	 */
	public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long[] stageIds, Criteria criteria) throws Exception {

		MLAModuleHandler mlaModuleHandler = getMlaModuleHandler(module);

		String mappingTable = mlaModuleHandler.getModuleMappingTable();
		String mappingColumn = mlaModuleHandler.getMappingColumnName();
		// Retrieving all approval level ids mapped to the module instance

		SelectQuery levelIdsSQ = new SelectQueryImpl(new Table(mappingTable));
		levelIdsSQ.addSelectColumn(Column.getColumn(mappingTable, mappingColumn));
		Criteria cri = new Criteria(Column.getColumn(mappingTable, mlaModuleHandler.getParentColumnName()), moduleId, 0);
		// The stage condition is added only when the handler has a stage column and the caller
		// passed stage ids; with either missing, levels from every stage are included.
		if(mlaModuleHandler.getStageColumn() != null && stageIds != null){
			cri = cri.and(Column.getColumn(mappingTable, mlaModuleHandler.getStageColumn()), stageIds, 8);
		}
		if (criteria != null) {
			cri = cri.and(criteria);
		}
		levelIdsSQ.setCriteria(cri);
		DerivedColumn levelIds = new DerivedColumn(mappingColumn, levelIdsSQ);

		return levelIds;
	}

	/**
	 * A null stage id becomes a null array, which turns the stage filter off instead of matching
	 * an empty set.
	 */
	public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long stageId, Criteria criteria) throws Exception {

		return getLevelIdsDerivedColumn(moduleId, module, stageId != null ? new Long[]{stageId} : null, criteria);
	}

	/**
	 * Joins each approval level to its ApprovalDetails rows through approval_level_id.
	 * activeLevels drops deleted levels. approvalCondition keeps approval rows whose ISDELETED is
	 * false or has no value, so levels whose joined approval columns are empty are not filtered
	 * out by that condition.
	 */
	public SelectQuery getApprovalLevelsWithApprovalsSQL(Object levelIds, boolean approvalCondition, boolean activeLevels) {
		SelectQuery sq = new SelectQueryImpl(new Table("ApprovalLevel"));
		sq.addSelectColumn(new Column("ApprovalLevel", "*"));
		// Retrieving all records from Approval details Table for the Approval
		// LevelIDs
		sq.addSelectColumn(new Column("ApprovalDetails", "*"));
		sq.addJoin(new Join("ApprovalLevel","ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 1));

		Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, 8);
		if (activeLevels) {
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0));
		}
		if (approvalCondition) {
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0).or(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), null, 0)));
		}
		sq.setCriteria(criteria);
		return sq;
	}

	/**
	 * selectColumns is a single column name, such as "*" for every column. Deleted levels are
	 * excluded and the rows are sorted by the level column, which getCurrentLevelIds relies on
	 * when it applies a range to take the first level or levels.
	 */
	public SelectQuery getApprovalLevelSelectQuery(Object levelIds, String selectColumns) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("ApprovalLevel"));
		sq.addSelectColumn(new Column("ApprovalLevel", selectColumns));
		sq.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, 8).and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0)));
		sq.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
		return sq;
	}

	/**
	 * Every non-null DataObject is updated inside one SDTxHandler transaction, and the updated
	 * copies come back in input order. Null entries are skipped, so the result can be shorter than
	 * the input and positions need not line up with it.
	 */
	public ArrayList<DataObject> updateInTxn(final List<DataObject> dObjs) throws Exception {
		final ArrayList<DataObject> returnDOs = new ArrayList<>();
		SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
			@Override
			public void execute() throws Exception {

				DataObject dObj;
				for (Iterator itr = dObjs.iterator(); itr.hasNext();) {
					dObj = (DataObject) itr.next();
					if (dObj != null) {
						dObj = ResourcesUtil.getInstance().update(dObj);
						returnDOs.add(dObj);
					}
				}
			}
		});
		return returnDOs;
	}
	
	/* Used for Approvals */
    public ArrayList<Long> getCurrentLevelIds(Long moduleId, String module, Long stageId) throws Exception {

        // The result stays empty until rows are read; an empty list is turned into null before
        // returning, so callers test for null, not for emptiness.
        ArrayList<Long> levelIds = new ArrayList<Long>();
        // When a stage is given, the lookup only goes ahead if it is the module record's current
        // stage. A stale stage id therefore yields null, which isCurrentLevel reads as "not
        // current".
        if (stageId != null) {
        	MLAModuleHandler mlaModuleHandler = getMlaModuleHandler(module);
            Long currentStageId = mlaModuleHandler.getCurrentStageId(moduleId);
            if (!stageId.equals(currentStageId)) {
                return null;
            }
        }
        // Levels are drawn from the mapping subquery for this record and stage, restricted to
        // non-deleted levels and sorted by level number.
        SelectQuery sq = getApprovalLevelSelectQuery(getLevelIdsDerivedColumn(moduleId, module, stageId, null), "*");
        Boolean isWorkFlowApproval = isWorkFlowApproval(module, moduleId);
        // Workflow approvals may have several levels open at once: every level in the pending,
        // pending-clarification or to-be-sent status is eligible, up to a configured cap. The cap
        // is clamped to the range 1 to 50 on the way in, so -3 becomes 1, 10 stays 10 and 80
        // becomes 50.
        if (isWorkFlowApproval) {
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), new Object[]{pending, pending_clarification, to_be_sent}, 8)));
            int range = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedWorkFlowApprovalLevels", "ApprovalRestriction");
            range = range < 0 ? 1 : range > 50 ? 50 : range;
            DataAccessUtil.setRangeWithSort(sq, new Range(0, range));
        } else {
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), approved, 1)));
            DataAccessUtil.setRangeWithSort(sq, new Range(0, 1));
        }

        DataObject currentLevelDO = DataAccessUtil.getInstance().get(sq);
        Iterator<Row> currentLevelRows = currentLevelDO.getRows("ApprovalLevel");
        while (currentLevelRows.hasNext()) {
            Row row = currentLevelRows.next();
            levelIds.add((Long) row.get("id"));
        }
        // Neither branch above returns an empty list; callers receive null both for "no open
        // level" and for a stage mismatch.
        if (levelIds.isEmpty()) {
            return null;
        }
        return levelIds;
    }
	
	/**
	 * Extends the levels-with-approvals query with the ApprovalReminder rows of each approval,
	 * joined on APPROVALID, so levels, approvals and their reminders arrive in one DataObject.
	 */
	public DataObject getApprovalLevelWithApprovalsReminderDO(Object levelIds, boolean approvalCondition, boolean activeLevels) throws Exception {
		SelectQuery sq = getApprovalLevelsWithApprovalsSQL(levelIds, approvalCondition, activeLevels);
		sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
		sq.addJoin(new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1));

		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		return dObj;
	}

	/**
	 * Computes the approval percentage as it would be if the acting approval took statusId.
	 * Deleted approvals are ignored. Other approved entries count as approved, while the acting
	 * approval counts only through statusId. Every entry not in to-be-sent counts as sent.
	 * Example: four live approvals, one still to be sent and two others approved, with the acting
	 * one being approved, gives (2 + 1) / 3 × 100 = 100. Five sent, two others approved and the
	 * acting one denied gives 2 / 5 × 100 = 40.
	 */
	public float getApprovedPercent(JSONArray approvals, Long statusId, Long approvalId) throws DataAccessException {
		float approvedCount = 0, sentCount = 0;
		for (int i = 0; i < approvals.length(); i++) {
			JSONObject approval = approvals.getJSONObject(i);
			Long currApprovalId = approval.getLong("id");
			if(!approval.getBoolean("deleted")) {
				Long currStatusId = approval.getJSONObject("status").getLong("id");
				if (approved.equals(currStatusId) && !currApprovalId.equals(approvalId)) {
					approvedCount++;
				}
				if (!to_be_sent.equals(currStatusId)) {
					sentCount++;
				}
			}
		}
		if (Objects.equals(statusId, approved)) {
			approvedCount++;
		}
		// With nothing sent, the method returns 0 instead of dividing by zero; this also covers an
		// empty approvals array.
		if (sentCount == 0) {
			return 0;
		}
		return (approvedCount / sentCount) * 100;
	}
	
	/**
	 * ANDs the new criteria onto whatever the query already holds, or installs it as the only
	 * criteria when the query has none, so earlier conditions are never dropped.
	 */
	public void addCriteria(SelectQuery sql, Criteria newCriteria) {
        Criteria existingCriteria = sql.getCriteria();
        Criteria finalCriteria = null;
        if (existingCriteria == null) {
            finalCriteria = newCriteria;
        }
        else {
            finalCriteria = existingCriteria.and(newCriteria);
        }
        sql.setCriteria(finalCriteria);
    }
	
	/**
	 * Requires a current API request whose "approval_module" transient is already set, as
	 * getModule or getPortalId set it. The method reads the first mapping row whose mapping column
	 * equals the level id and returns its stage. It returns null when the handler has no stage
	 * column or the row's stage column has no value.
	 */
	public Long getStageIdFromDB(Long approvalLevelId) throws Exception {
		String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = getMlaModuleHandler(module);
		if(mlaModuleHandler.getStageColumn() != null) {
			String mappingTable = mlaModuleHandler.getModuleMappingTable();
			String mappingColumn = mlaModuleHandler.getMappingColumnName();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(mappingTable));
			sql.setCriteria(new Criteria(Column.getColumn(mappingTable, mappingColumn), approvalLevelId, 0));
			sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			Row row = dObj.getFirstRow(mappingTable);
			if(row.get(mlaModuleHandler.getStageColumn()) != null) {
				return (Long)row.get(mlaModuleHandler.getStageColumn());
			}
		}
		return null;
	}

	/**
	 * 
	 * To get the approval module name
	 * @param entityName 
	 * @param navigationInfo
	 * @return 
	 */
	public String getModule(String entityName, NavigationInfo navigationInfo) {

		// Resolution order matters: a module already cached on the request wins outright, then the
		// entity name and navigation path decide, and the outcome, null included, is cached at the
		// end for later calls in the same request.
		String module = null;
		Entity entity = Entity.getByName(entityName);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Because the cached value short-circuits everything below, the first module resolved in a
		// request sticks. getPortalId overrides the cache and restores it around its own lookup
		// for that reason.
		if (apiRequest != null && apiRequest.getTransientValue("approval_module") != null) {
			return (String) apiRequest.getTransientValue("approval_module");
		}
		if (entityName.equals("approval_history")) {
			module = (String) APIContext.getAPIRequest().getTransientValue("approval_module");
		} else
			if (entityName.equals("approval_level") || (entity != null && isDescendantOfApprovalLevel(entity)) || entityName.contains("approval_levels")) {

			module = navigationInfo.getParentEntity().getName();
		} else if (entityName.equals("approval") || entityName.equals("approvals") || (entity != null && isDescendantOfApproval(entity))) {
			module = navigationInfo.getGrandParentInfo().getParentEntity().getName();

		} else if ("orguser".equals(entityName) && isDescendantOfApprovalLevel(navigationInfo.getParentEntity())) {
			module = navigationInfo.getGrandParentInfo().getParentEntity().getName();
		} else
			if (("role".equals(entityName) || "department".equals(entityName) || "domain".equals(entityName) || "orguser".equals(entityName)) && navigationInfo != null && navigationInfo.getGrandParentInfo() != null && navigationInfo.getGrandParentInfo().getGrandParentInfo() != null && navigationInfo.getGrandParentInfo().getGrandParentInfo().getParentEntity() != null && isDescendantOfApprovalLevel(navigationInfo.getGrandParentInfo().getGrandParentInfo().getParentEntity())) {
			module = navigationInfo.getGrandParentInfo().getGrandParentInfo().getGrandParentInfo().getParentEntity().getName();
		} else
			if ("user".equals(entityName) || "orguser".equals(entityName) || "org_role".equals(entityName)) {
			module = navigationInfo.getGrandParentInfo().getGrandParentInfo().getParentEntity().getName();

		} else if ("media".equals(entityName)) {
			module = navigationInfo.getGrandParentInfo().getGrandParentInfo().getGrandParentInfo().getParentEntity().getName();
		} else if (entityName.equals("sdp_approval_status")) {
			module = navigationInfo.getGrandParentInfo().getParentEntity().getName();
		}else if (entityName.equals("approval_custom_trigger") || entityName.equals("approval_level_custom_trigger")) {
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			String extended_module = null;
			if("metainfo".equals(apiRequest.convenienceOperationName) && inputJSON != null && inputJSON.has("extended_module")) {
				extended_module = inputJSON.getString("extended_module");
			}else {
				JSONObject currentBean = apiRequest.inputData.getCurrentBeanObject();
				if(currentBean!=null && currentBean.has("extended_module") && !currentBean.isNull("extended_module")){
					extended_module = currentBean.getJSONObject("extended_module").getString("name");
				}
			}
			// Only request approval levels and request approvals support approval custom triggers.
			if(extended_module!=null && (extended_module.equals("request_approval_level") || extended_module.equals("request_approval"))) {
				return "request";
			}else {
				return null;
			}
		} else if (navigationInfo != null) {
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
			int no_of_parent_entites = entityIDMap.size();
			String entities[] = entityIDMap.keySet().toArray(new String[no_of_parent_entites]);
			module = entities[no_of_parent_entites - 1];
		}else if("FOR_GET_ALL".equals(entityName) && navigationInfo == null) {
			JSONObject input_data = APIContext.getAPIRequest().inputData.getInputJSON();
			if(input_data != null)
			{
				JSONObject entity_json = input_data.optJSONObject("entity");
				if(entity_json != null && !entity_json.equals(JSONObject.NULL))
				{
					Set<String> keys = entity_json.keySet();
					module = keys.iterator().next(); //module name given in the input entity
				}
			}
		}
			
		else {
			module = entityName;
		}
		// The null result from an unmatched branch is cached as well, so a later call in the same
		// request falls through to the entity-name logic again, because only a non-null cached
		// value returns early.
		if (apiRequest != null) {
			apiRequest.setTransientValue("approval_module", module);
		}

		return module;
	}
	
	/**
	 * Uses the current request's own entity and navigation path; with no request in context, the
	 * result is null.
	 */
	public String getModule() {

		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null) {
			return getModule(apiRequest.entity.getName(), apiRequest.navigationInfo);
		}
		return null;
	}

	/**
	 * Counterpart of getModule() for the module record id, with the same null result when no
	 * request is in context.
	 */
	public Long getModuleId() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null) {
			return getModuleId(apiRequest.entity.getName(), apiRequest.navigationInfo);
		}
		return null;
	}
	
	/**
	 * Returns the id cached on the request as "approval_module_id" when one exists. Otherwise it
	 * picks the id by substring tests on the entity name. Clarification names are tested first and
	 * level names before plain approval names, because names such as "approval_clarification" and
	 * "approval_level" also contain "approval". So a level entity takes the parent id, and an
	 * approval entity takes the grandparent's parent id.
	 */
	public Long getModuleId(String entityName, NavigationInfo navInfo) {

		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null && apiRequest.getTransientValue("approval_module_id") !=null) {
			return (Long) apiRequest.getTransientValue("approval_module_id");
		}
		Long moduleId = null;
		// A clarification sits below module, level and approval, so the module id is read as the
		// value of the last key of the entity-id map instead of being counted in hops.
		if (entityName.contains("clarification")) {

			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(navInfo);
			int no_of_parent_entites = entityIDMap.size();
			String entities[] = entityIDMap.keySet().toArray(new String[no_of_parent_entites]);
			moduleId = entityIDMap.get(entities[no_of_parent_entites - 1]);
		} else if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
			moduleId = navInfo.getParentId();
		} else if (entityName.contains("approval") || entityName.contains("approvals")) {
			moduleId = navInfo.getGrandParentInfo().getParentId();
		} else if ("user".equals(entityName)) {
			moduleId = navInfo.getGrandParentInfo().getGrandParentInfo().getParentId();
		} else if("FOR_GET_ALL".equals(entityName) && navInfo == null) {
			JSONObject input_data = APIContext.getAPIRequest().inputData.getInputJSON();
			if(input_data != null)
			{
				JSONObject entity_json = input_data.optJSONObject("entity");
				if(entity_json != null && !entity_json.equals(JSONObject.NULL))
				{
					Set<String> keys = entity_json.keySet();
					String module = keys.iterator().next(); //module name given in the input entity
					moduleId = entity_json.optJSONObject(module).optLong("id");
				}
			}
		}
		// Cached even when null; unlike getModule, a cached null is not a hit on the next call,
		// because the early return needs a non-null value.
		if (apiRequest != null) {
			apiRequest.setTransientValue("approval_module_id", moduleId);
		}
		return moduleId;
	}
	
	/**
	 * A bulk action is an approve or reject convenience operation issued on a request with no
	 * navigation path. Requires a current API request, since it is dereferenced without a check.
	 */
	public boolean isBulkApprovalAction() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		return apiRequest.navigationInfo == null && apiRequest.convenienceOperationName != null && (apiRequest.convenienceOperationName.equals("approve") || apiRequest.convenienceOperationName.equals("reject"));
	}

	/**
	 * This will return the approval level id.
	 * 
	 * @param entityName
	 * @return
	 */
	public Long getApprovalLevelId(String entityName) {

		// Works on the current request's navigation info in every branch below, so the entityName
		// argument only chooses which branch runs.
		Long approvalLevelId = null;
		// For clarification entities the entity-id map is scanned completely, without a break, so
		// when several keys contain "approval_level" the last one in iteration order wins.
		if (entityName.contains("clarification")) {
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(APIContext.getAPIRequest().navigationInfo);
			for (Map.Entry<String, Long> it : entityIDMap.entrySet()) {

				String key = it.getKey();
				if (key.equals("approval_level") || key.equals("approval_levels") || key.contains("approval_level")) {
					approvalLevelId = entityIDMap.get(it.getKey());
				}
			}
		} else if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
			// For a level entity the level is the request's own entity id.
			approvalLevelId = APIContext.getAPIRequest().entityId;
		} else if (entityName.contains("approval") || entityName.contains("approvals")) {
			// For an approval entity the level is the direct parent in the path.
			approvalLevelId = APIContext.getAPIRequest().navigationInfo.getParentId();
		} else {
			// Any other entity first asks the path for an "approval_level" id. Failing that, it
			// takes the first map entry whose entity is approval_level or a descendant of it; the
			// result is null when there is no navigation info at all.
			if (APIContext.getAPIRequest().navigationInfo != null) {
				approvalLevelId = APIContext.getAPIRequest().navigationInfo.getEntityIdInPath("approval_level");
				if (approvalLevelId == null) {
					Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(APIContext.getAPIRequest().navigationInfo);
					for (Map.Entry<String, Long> it : entityIDMap.entrySet()) {
						Entity entity = Entity.getByName(it.getKey());
						if (it.getKey().equals("approval_level") || it.getKey().equals("approval_levels") || (entity != null && isDescendantOfApprovalLevel(entity))) {
							approvalLevelId = entityIDMap.get(it.getKey());
							break;
						}
					}
				}
			}
		}
		return approvalLevelId;
	}

	/**
	 * This will return the approval id.
	 * 
	 * @param entityName
	 * @return
	 */
	public Long getApprovalId(String entityName) {

		Long approvalId = null;
		// Scans the current request's path and stops at the first entry that is the approval
		// entity, its plural key or a descendant of approval; the result is null when no such
		// entry exists.
		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(APIContext.getAPIRequest().navigationInfo);
		for (Map.Entry<String, Long> it : entityIDMap.entrySet()) {
			Entity entity = Entity.getByName(it.getKey());
			if (it.getKey().equals("approval") || it.getKey().equals("approvals") || (entity != null && isDescendantOfApproval(entity))) {
				approvalId = entityIDMap.get(it.getKey());
				break;
			}
		}

		return approvalId;
	}

	/**
	 * Follows the module entity's approval_levels field to its referenced entity, so modules with
	 * their own level sub-entity get that name. "approval_level" is returned when module is null.
	 */
	public String getApprovalLevelEntityName(String module) {
		String entityName = "approval_level";
		if (module != null) {
			try {
				entityName = Entity.getByName(module).getFieldByName("approval_levels").getRefEntityName();
			} catch (Exception e) {
				SDModule sdModule = ApprovalSDModuleUtil.getModulesWithApprovals().stream().filter(sdmodule -> sdmodule.getName().equals(module)).findFirst().get();
				if(StringUtil.isNumeric(module) || sdModule.isCustomModule()) {
					entityName = "approval_level";
				}
				logger.log(Level.WARNING, "{0} is not available as a field for the module :: {1} ", new Object[] { "approval_levels", module });
				logger.log(Level.INFO, "Error trace:", e);
			}
		}
		return entityName;
	}

	/**
	 * Chains from the level entity name to the approvals field of that entity. Any exception, such
	 * as an unknown entity, keeps the default "approval" and logs a warning.
	 */
	public String getApprovalEntityName(String module) {
		String entityName = "approval";
		if (module != null) {
			try {
				String approvalLevelEntity = getApprovalLevelEntityName(module);
				entityName = Entity.getByName(approvalLevelEntity).getFieldByName("approvals").getRefEntityName();
			} catch (Exception e) {
				logger.log(Level.WARNING, "{0} is not available as a field for the module :: {1}", new Object[] { "approvals", module });
			}
		}
		return entityName;
	}

	/**
	 * @param module
	 * @return approval_clarification for the given module.
	 */
	public String getApprovalClarificationEntityName(String module) {
		// The third step of the chain: module to level entity to approval entity to the
		// clarifications field. Each step falls back to its own default, so an unresolvable module
		// still yields a clarification name derived from the default "approval" entity.
		String entityName = "approval_clarification";
		if (module != null) {
			try {
				String approvalEntity = getApprovalEntityName(module);
				entityName = Entity.getByName(approvalEntity).getFieldByName("clarifications").getRefEntityName();
			} catch (Exception e) {
				logger.log(Level.WARNING, "{0} is not available as a field for the module :: {1}", new Object[] { "clarifications", module });
			}
		}
		return entityName;
	}

	/**
	 * Returns a boxed TRUE for the approval entity itself or any entity declared as its
	 * descendant, and FALSE for an entity that CommonUtil does not accept as valid.
	 */
	public static Boolean isDescendantOfApproval(Entity entity) {
		if (CommonUtil.isValid(entity)) {
			Entity approvalEntity = Entity.getByName("approval");
			return entity.equals(approvalEntity) || entity.isDescendantOf(approvalEntity);
		}
		return Boolean.FALSE;
	}

	/**
	 * Same test against approval_level; getModule and getApprovalLevelId use it to treat
	 * module-specific level entities like the base level entity.
	 */
	public static Boolean isDescendantOfApprovalLevel(Entity entity) {
		if (CommonUtil.isValid(entity)) {
			Entity approvalLevelEntity = Entity.getByName("approval_level");
			return entity.equals(approvalLevelEntity) || entity.isDescendantOf(approvalLevelEntity);
		}
		return Boolean.FALSE;
	}

	/**
	 * The stage comes from the request's "stageid" transient, and getCurrentLevelIds answers null
	 * for a stage mismatch or when no level is open, so both cases return false.
	 */
	public boolean isCurrentLevel(APIRequest apiRequest, Long moduleId, Long levelId, String module) throws Exception {

		ArrayList<Long> currentLevelIds = getCurrentLevelIds(moduleId, module, (Long) apiRequest.getTransientValue("stageid"));
		if (currentLevelIds != null && currentLevelIds.contains(levelId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reverse lookup over the cached id-to-name map. containsValue rejects unknown names before
	 * the loop. When two statuses share a name, the first key in HashMap iteration order is
	 * returned.
	 */
	public static Long getApprStatusId(String apprStatusName) throws Exception {
		HashMap statusMap = getApprStatusMap();
		if (statusMap.containsValue(apprStatusName)) {
			Set keySet = statusMap.keySet();
			Iterator it = keySet.iterator();
			while (it.hasNext()) {
				Long key = (Long) it.next();
				if (statusMap.get(key).toString().equals(apprStatusName)) {
					return key;
				}
			}
		}
		return null;
	}

	/**
	 * Reads STATUSID to STATUSNAME from the cache first. On a miss it loads the whole
	 * ApprovalStatusDefinition table and caches the map registered against that table name, so the
	 * static status ids and getApprStatusName share one copy.
	 */
	public static HashMap getApprStatusMap() throws Exception {
		HashMap statusMap = null;
		List tableNames = new ArrayList();
		tableNames.add("ApprovalStatusDefinition");
		statusMap = (HashMap) CacheUtil.getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
		if (statusMap == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
			sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
			statusMap = new HashMap();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
			}
			CacheUtil.addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
		}
		return statusMap;
	}
	
	/**
	 * The API counterpart of getCurrentLevelIds. It lists non-deleted levels of the record,
	 * optionally narrowed to a stage, with a status criterion "is not" approved, takes the first
	 * 10 by creation time ascending and returns their ids, or null when none come back.
	 */
	public ArrayList<Long> getCurrentLevelIdsAPI(Long moduleId, String module, Long stageId)throws Exception{
    	
    	String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels";
        JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
        JSONArray children_criteria = new JSONArray();
        if(stageId != null)
        {
        	children_criteria.put(getChildCriteria("stage.id", stageId, "=", "AND"));
        }
        children_criteria.put(getChildCriteria("status.id", approved,"is not","AND"));
        searchCriteria.put("children", children_criteria);
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 10);
        listInfo.put("sort_field", "created_on");
        listInfo.put("sort_order", "asc");
        listInfo.put("search_criteria", searchCriteria);
    	JSONArray levelJSON = SDPAPIUtil.invokeListAPICall(getApprovalLevelEntityName(module), listInfo, url, null, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
    	if(levelJSON.length() == 0)
    	{
    		return null;
    	}
    	ArrayList<Long> levelIds = new ArrayList<Long>();
    	for(int i = 0 ; i < levelJSON.length(); i++)
    	{
    		levelIds.add(levelJSON.getJSONObject(i).getLong("id"));
    	}
    	return levelIds;
    }
	
	/**
	 * Asks the _total_count convenience operation for the number of non-deleted levels of the
	 * record. The stage child criterion is attached only when a stage id is given, and the
	 * apiRequest argument is not read.
	 */
	public Integer getApprovalLevelCount(Long moduleId, Long stageId, String module, APIRequest apiRequest)throws Exception {
		String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + "_total_count";
        JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
        JSONArray children_criteria = new JSONArray();
        if(stageId !=null)
        {
        	children_criteria.put(getChildCriteria("stage.id", stageId, "=", "AND"));
        	searchCriteria.put("children", children_criteria);
        }
        JSONObject input = new JSONObject();
        input.put("list_info", new JSONObject().put("search_criteria", searchCriteria)) ;
        APIRequest levelCountRequest = SDPAPIUtil.invokeConvenienceOperation(getApprovalLevelEntityName(module), null, url, EntityOperation.GET, input, null, "_total_count", null, true, true, false, false, null, false);
        JSONObject json = levelCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.FINE, "API response status for getApprovalLevelCount ::{0}", json.optJSONObject("response_status"));
    	// The count is read from _total_count.approval_levels of the GET result JSON.
    	return levelCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
    }
	
	/**
	 * Lists the first 100 non-deleted approvals of one level, starting at index 1, through the
	 * module-specific approval entity; any approvals beyond the first 100 are not fetched.
	 */
	public JSONArray getApprovalsAPI(Long moduleId, String module, APIRequest apiRequest, Long levelId) throws Exception {
		
		
		String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + levelId + "/" + "approvals";
    	JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
    	JSONObject listInfo = new JSONObject().put("search_criteria", searchCriteria);
    	listInfo.put("row_count", 100).put("start_index", 1);
    	JSONArray approvalJSON = SDPAPIUtil.invokeListAPICall(getApprovalEntityName(module), listInfo, url, null, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
		return approvalJSON;
	}
	/**
	 * Skips the API layer and asks the level entity's handler for partial data directly. The
	 * handler must be a PreDefaultEntityHandler, or the cast fails.
	 */
	public JSONObject getApprovalLevelPartialData(Long moduleId, String module,  Long levelId, APIRequest apiRequest) throws Exception{
		
		Entity approvalLevelEntity = Entity.getByName(getApprovalLevelEntityName(module));
		PreDefaultEntityHandler handler = (PreDefaultEntityHandler)approvalLevelEntity.getHandlerInstance();
		return handler.getPartialData(levelId);
	}
	
	/**
	 * Performs a GET on one level as the request's user. replaceApprovalVariables relies on the
	 * returned JSON holding the "approvals" array for the $ApprovalLevel block. Without an
	 * apiRequest no call is made and an empty object comes back.
	 */
	public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception {
		
		String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + levelId;
		JSONObject levelJSON = new JSONObject();
		if(apiRequest!=null) {
			JSONObject resultJSON = SDPAPIUtil.invokeGetAPI(getApprovalLevelEntityName(module), levelId, url, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET);
			logger.log(Level.INFO, "API response status for getApprovalLevelWithApprovalsAPI {0}", resultJSON.optJSONObject("response_status"));
			levelJSON = resultJSON.optJSONObject("approval_level");
		}
		return levelJSON;
	}
	
	/**
	 * Same shape as the level fetch, one path segment deeper; the result is the "approval" object,
	 * or an empty object when apiRequest is null.
	 */
	public JSONObject getApproval(Long moduleId, String module, Long levelId, APIRequest apiRequest,Long approvalId) throws Exception {
		
		String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + levelId + "/" + "approvals" + "/" + approvalId;
		JSONObject approvalJSON = new JSONObject();
		if(apiRequest!=null) {
			JSONObject resultJSON = SDPAPIUtil.invokeGetAPI(getApprovalEntityName(module), approvalId, url, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET);
			logger.log(Level.INFO, "API status response for getApproval {0}",resultJSON.optJSONObject("response_status"));
			approvalJSON = resultJSON.optJSONObject("approval");
		}
		return approvalJSON;
	}
	
	/**
	 * Memoizes the approval on the request. On a miss it derives level id, module and module id
	 * from the request path, which also caches approval_module and approval_module_id. It then
	 * fetches the approval and stores both it and its nested "approval_level" as transients for
	 * later calls.
	 */
	public JSONObject getApprovalJSONFromAPIRequest(APIRequest apiRequest, Long approvalId) throws Exception {
		
		JSONObject approvalJSON = (JSONObject)apiRequest.getTransientValue("approval");
		if(approvalJSON == null)
		{
			String entityName = apiRequest.getEntityOrRelationshipName();
			Long apporvalLevelId = getApprovalLevelId(entityName);
			String module = getModule(entityName, apiRequest.navigationInfo);
			Long moduleId = getModuleId(entityName, apiRequest.navigationInfo);
			approvalJSON = getApproval(moduleId, module, apporvalLevelId, apiRequest, approvalId);
			apiRequest.setTransientValue("approval", approvalJSON);
			JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
			apiRequest.setTransientValue("approval_level", levelJSON);
		}
		return approvalJSON;
	}
	/**
	 * Maps the rule value to a message key suffix: "all" becomes "sdp.approval.everyone_approves",
	 * "anyone" becomes "sdp.approval.anyone_approves", and so on. An all-digit value such as "60"
	 * is a percentage and uses "sdp.approval.percent_to_approve" with 60 as its argument, while
	 * any other value is used as a suffix unchanged. The localized text is stored as
	 * rule.display_value.
	 */
	public void addDisplayNameForApprovalRule(JSONObject levelJSON) throws Exception {
		String rule_value = levelJSON.getJSONObject("rule").getString("value");
		if(rule_value.equals("anyone"))
		{
			rule_value = "anyone_approves";
		}
		else if(rule_value.equals("all"))
		{
			rule_value = "everyone_approves";
		}
		
		else if(rule_value.equals("first_response"))
		{
			rule_value = "first_response_action";
		}
		else if(rule_value.equals("majority"))
		{
			rule_value = "majority_approves";
		}
		String rule_name = rule_value.matches("\\d+")?SDPAPIUtil.getI18NString("sdp.approval.percent_to_approve", new String[]{rule_value}):SDPAPIUtil.getI18NString("sdp.approval."+rule_value);
		levelJSON.getJSONObject("rule").put("display_value", rule_name);
	}
	/**
	 * The apiRequest is only used as a switch here: its presence makes the private method derive
	 * the level entity name from the module.
	 */
	public boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, APIRequest apiRequest) throws Exception {
		return isAllApprovalLevelApproved(module, moduleId, stageId, apiRequest, null);
	}
	
	/**
	 * For callers without a request: the level entity name is supplied instead of being looked up.
	 */
	public boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, String levelEntityName) throws Exception {
		return isAllApprovalLevelApproved(module, moduleId, stageId, null, levelEntityName);
	}
	
	/**
	 * Counts non-deleted levels of the record, optionally in one stage, whose status "is not"
	 * approved, and reports true when the count is zero. When both apiRequest and levelEntityName
	 * are null, no call is made, the count stays 0 and the result is true.
	 */
	private boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, APIRequest apiRequest, String levelEntityName) throws Exception {
        String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + "_total_count";
        JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
        JSONArray children_criteria = new JSONArray();
        if(stageId != null)
        {
            children_criteria.put(getChildCriteria("stage.id", stageId, "=", "AND"));
        }
        children_criteria.put(getChildCriteria("status.id", approved, "is not", "AND"));
        searchCriteria.put("children", children_criteria);
        JSONObject input = new JSONObject();
        input.put("list_info", new JSONObject().put("search_criteria", searchCriteria)) ;
        int count = 0;
        if(apiRequest != null) {
            count = SDPAPIUtil.invokeConvenienceOperation(getApprovalLevelEntityName(module), null, url, EntityOperation.GET, input, null, "_total_count", null, true, true, false, false, null, false).result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
        }
        else if(levelEntityName != null) {
            count = SDPAPIUtil.invokeConvenienceOperation(levelEntityName, null, url, EntityOperation.GET, input, null, "_total_count", null, true, true, false, false, null, false).result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
        }
        return count == 0;
    }
	
	/**
	 * Finds the level that follows currentLevelId by asking for levels with a greater id, sorted
	 * by creation time ascending, and returns the first id or null. getApprovalLevels overwrites
	 * row_count with 100, so it is the sort order, not the row count, that picks the answer.
	 */
	public Long getNextLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, Long currentLevelId) throws Exception {
		
		JSONArray children_criteria = new JSONArray();
		children_criteria.put(getChildCriteria("id", currentLevelId, "gt" , "AND"));
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 1);
		listInfo.put("sort_field", "created_on");
		listInfo.put("sort_order", "asc");
		
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");		
		JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, searchCriteria, children_criteria, apiRequest, listInfo);
		if(levelJSON.length() == 0)
    	{
    		return null;
    	}
		return levelJSON.getJSONObject(0).getLong("id");
	}
	
	/**
	 * Fetches the most recently created level, with the caller's criteria used as the search
	 * criteria, and pairs it with its approvals as {"approval_level": ..., "approval": [...]}; the
	 * result is null when no level matches.
	 */
	public JSONObject getLastApprovalLevelAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, JSONObject deleteSearchCriteria) throws Exception {
		
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 1);
		listInfo.put("sort_field", "created_on");
		listInfo.put("sort_order", "desc");
		JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, deleteSearchCriteria, null, apiRequest, listInfo);
		if(levelJSON == null || levelJSON.length() == 0)
    	{
    		return null;
    	}
		Long levelId = levelJSON.getJSONObject(0).getLong("id");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("approval_level", levelJSON.getJSONObject(0));
		jsonObject.put("approval", getApprovalsAPI(moduleId, module, apiRequest, levelId));
		return jsonObject;
	}
	
	/**
	 * The caller's request supplies the user id and any cached module JSON; the level entity name
	 * is derived from the module.
	 */
	public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, JSONArray children_criteria, APIRequest apiRequest, JSONObject listInfo)throws Exception {
		
		return getApprovalLevels(module, moduleId, stageId,  searchCriteria, children_criteria, apiRequest, listInfo, null);
	}
	/**
	 * For callers without a request: no user id or cached module JSON is passed, and the given
	 * level entity name is carried through.
	 */
	public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, JSONArray children_criteria, JSONObject listInfo, String levelEntityName)throws Exception {
		
		return getApprovalLevels(module, moduleId, stageId,  searchCriteria, children_criteria, null, listInfo, levelEntityName);
	}
	/**
	 * Merges the criteria pieces into one list_info and calls the list API on
	 * /<plural>/<moduleId>/approval_levels. The caller's children array and listInfo are modified
	 * in place: a stage condition is appended, search_criteria is set and paging is forced to rows
	 * 1 to 100.
	 */
	private JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, JSONArray children_criteria, APIRequest apiRequest, JSONObject listInfo, String levelEntityName)throws Exception {
		
		String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);

		if(children_criteria==null) {
			children_criteria = new JSONArray();
		}
        if(stageId != null)	{
            children_criteria.put(getChildCriteria("stage.id", stageId, "=", "AND"));
        }
		
        // With a base search criteria the children hang below it. Otherwise the first child
        // becomes the whole criteria, so any further children are not applied.
        if(children_criteria.length()>0) {
        	if(searchCriteria!=null) {
        		searchCriteria.put("children", children_criteria);
        	}else {
        		//In case no search criteria - use simply first children as search criteria.
        		searchCriteria = children_criteria.getJSONObject(0);
        	}
        }
        if(listInfo==null) {
        	listInfo = new JSONObject();
        }
        if(searchCriteria!=null) {
        	listInfo.put("search_criteria", searchCriteria);
        }
        // This overrides any row_count or start_index the caller set, so at most 100 levels come
        // back.
        listInfo.put("row_count", 100).put("start_index", 1);
        Long userId = apiRequest!=null?apiRequest.userId:null;

    	String convOperation = null,convenienceOperationParam = null,firstTokenInPath = null;
    	// The URL parse below needs entity metadata, so the method fails with an SDPAPIException
    	// before making any call if entities are not initialized.
    	if (!Entity.isInitialized()) {
			throw new SDPAPIException(12000);
		}
		// Extra convenience operation parameters eg:- /requests/_filters -> conv
		// operation "_filters"
		if (url != null) {
			// The URL is parsed into navigation info, convenience operation and first path token,
			// which the list call needs in addition to the raw URL.
			URIParseResult uriContext = EntityLocator.getURIParseResult(url);
			navInfo = uriContext.navigationInfo;
			convOperation = uriContext.convenienceOperationName;
			convenienceOperationParam = uriContext.convenienceOperationParam;
			firstTokenInPath = uriContext.firstTokenInPath;
		}
		// Transient values for the list handler: the stage id, plus any module JSON the caller's
		// request cached under module name followed by id, for example "change42".
		HashMap transObj = new HashMap();
		transObj.put("stageid", stageId);
		if(apiRequest!=null && apiRequest.getTransientValue(module+moduleId)!=null) {
			
			transObj.put(module+moduleId, (JSONObject) apiRequest.getTransientValue(module+moduleId));
		}
		JSONArray levelJSON = SDPAPIUtil.invokeListAPICall(getApprovalLevelEntityName(module), new JSONObject().put("list_info", listInfo), navInfo, url, firstTokenInPath, userId,true,false, convOperation, convenienceOperationParam, transObj, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		return levelJSON;
	}
	
	/**
	 * Builds one child condition in the list API's search format, for example
	 * {"field":"stage.id","value":3,"condition":"=","logical_operator":"AND"}.
	 */
	public JSONObject getChildCriteria(String field, Object value, String condition, String operator) {
		
		JSONObject criteria = new JSONObject();
		criteria.put("field", field);
		criteria.put("value", value);
		criteria.put("condition", condition);
		criteria.put("logical_operator", operator);
		return criteria;
	}
	
	/**
	 * Builds a top-level condition without a logical operator; callers hang further conditions
	 * under its "children" key.
	 */
	public JSONObject getSearchCriteria(String field, Object value, String condition) {
		JSONObject criteria = new JSONObject();
		criteria.put("field", field);
		criteria.put("value", value);
		criteria.put("condition", condition);
		return criteria;
	}
	
	/**
	 * Unlike the other loaders, this one has no try/catch, so a missing class or getInstance
	 * propagates out of initialize. The MSP handler is checked before the SCP one, so the MSP
	 * handler is chosen when both license checks hold.
	 */
	public static HashMap initializeRequestClasses() throws Exception {
		HashMap map = new HashMap();
		Class handler, validator, transformer, listener;
		Method handlerMethod = null, validatorMethod = null, transformerMethod = null, listenerMethod = null;
		handler = Class.forName("com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler");
		if (ServiceDeskUtil.isMSPLicense()) {
			handler = Class.forName("com.calvodex.servicedesk.workorder.approval.handler.MSPRequestMLAHandler");
		}else if (ServiceDeskUtil.isSCPLicense()) {
			handler = Class.forName("com.calvodex.servicedesk.workorder.approval.handler.SCPRequestMLAHandler");       	
		}
		validator = Class.forName("com.calvodex.servicedesk.workorder.approval.validator.RequestMLAValidator");
		transformer = Class.forName("com.calvodex.servicedesk.workorder.approval.transformer.RequestMLATransformer");
		listener = Class.forName("com.calvodex.servicedesk.workorder.approval.listener.RequestMLAListener");
		
		handlerMethod = handler.getMethod("getInstance", null);
		validatorMethod = validator.getMethod("getInstance", null);
		transformerMethod = transformer.getMethod("getInstance", null);
		listenerMethod = listener.getMethod("getInstance", null);

		map.put("handler", (MLAModuleHandler) handlerMethod.invoke(handler, null));
		map.put("validator", (MLAModuleValidator) validatorMethod.invoke(validator, null));
		map.put("transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, null));
		map.put("listener", (MLAModuleListener) listenerMethod.invoke(listener, null));
		
		return map;
	}
	
	/**
	 * Looks the status up in the same cached map as getApprStatusId and returns defaultValue for
	 * an id that is absent, including null.
	 */
	public static String getApprStatusName(Long statusId, String defaultValue) throws Exception {
		HashMap statusMap = getApprStatusMap();
		if (statusMap.containsKey(statusId)) {
			return (String) statusMap.get(statusId);
		}
		return defaultValue;
	}

	/**
	 * Fills level placeholders from the given level JSON. The description gets HTML-encoded values
	 * and the full $ApprovalLevel block. The subject is not encoded, and its $ApprovalLevel
	 * becomes just the level name. $ApprovalLevel is replaced last on purpose: it is a prefix of
	 * the other two names, and replacing it first would turn "$ApprovalLevelName" into the block
	 * followed by "Name".
	 */
	public void replaceApprovalVariables(JSONObject notificationContent, JSONObject levelJSON) throws Exception {
		String subject = notificationContent.has("title")?notificationContent.getString("title"):notificationContent.getString("subject");
		String description = notificationContent.getString("description");
		String[] variables = { "$ApprovalLevelName", "$ApprovalLevelNumber", "$ApprovalLevel" };

		for (String variable : variables) {
			String replacedString = getLevelReplacedString(variable, levelJSON, true);
			// Pattern.quote makes the leading "$" literal, and quoteReplacement keeps "$" or "\"
			// inside level or approver names from being read as group references.
			description = RegExUtils.replaceAll(description, Pattern.quote(variable), java.util.regex.Matcher.quoteReplacement(replacedString));
		}
		for (String variable : variables) {
			// To remove ApprovalLevelName if ApprovalLevel variable is present.
			String replacedString = variable.equals("$ApprovalLevel")?getLevelReplacedString("$ApprovalLevelName", levelJSON, false) : getLevelReplacedString(variable, levelJSON, false);
			subject = RegExUtils.replaceAll(subject, Pattern.quote(variable), java.util.regex.Matcher.quoteReplacement(replacedString));
		}

		// The subject is written back under the key it was read from, so a "title" input never
		// gains a "subject" key.
		if(notificationContent.has("title")) {
			notificationContent.put("title", subject);
		}else {
			notificationContent.put("subject", subject);
		}
		
		notificationContent.put("description", description);
	}
	
	/**
	 * 
	 * @param apiRequest
	 * @param notificationContent
	 * @param entityId
	 * @throws Exception
	 */
	public void replaceApprovalVariables(APIRequest apiRequest, JSONObject notificationContent, Long entityId) throws Exception {
		String moduleName = null;
		// For an approval path such as /changes/5/approval_levels/3/approvals the grandparent info
		// exists and names the change. For a level path only the parent exists, and it holds the
		// module.
		if(apiRequest.navigationInfo.getGrandParentInfo() != null) {
			moduleName = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
		}else {
			moduleName = apiRequest.navigationInfo.getParentEntity().getName();
		}
		String subject = notificationContent.has("title")?notificationContent.getString("title"):notificationContent.getString("subject");
		String description = notificationContent.getString("description");
		Long levelId = null;
		JSONObject levelObj = new JSONObject();
		String[] variables = { "$ApprovalLevelName", "$ApprovalLevelNumber", "$ApprovalLevel" };

		int variablesLength = variables.length;
		// Level data is loaded lazily, only when the description holds a variable. Partial data
		// serves the name and number. The full level, with its approvals, is always fetched for
		// "$ApprovalLevel". Because "$ApprovalLevel" is last in the array, the shorter-data
		// variables are always handled before it.
		for (int i = 0; i < variablesLength; i++) {
			String variable = variables[i];
			if (description.contains(variable)) {
				// The level id is resolved from the request path only once and reused for every
				// later variable.
				levelId = levelId == null ? getApprovalLevelId(apiRequest.entity.getName()): levelId;
				if (variable.equals("$ApprovalLevel")) {
					levelObj = getApprovalLevelWithApprovalsAPI(entityId, moduleName, levelId, apiRequest);
				} else if (levelObj.isEmpty()) {
					levelObj = getApprovalLevelPartialData(entityId, moduleName, levelId, apiRequest);
				}
				String replacedString = getLevelReplacedString(variable, levelObj, true);
				description = RegExUtils.replaceAll(description, Pattern.quote(variable), java.util.regex.Matcher.quoteReplacement(replacedString));
			}
		}
		// The subject reuses whatever level data the description loop loaded, and fetches partial
		// data only if that loop loaded nothing.
		for (int i = 0; i < variablesLength; i++) {
			String variable = variables[i];
			if (subject.contains(variable)) {
				if (levelObj.isEmpty()) {
					levelId = getApprovalLevelId(apiRequest.entity.getName());
					levelObj = getApprovalLevelPartialData(entityId, moduleName, levelId, apiRequest);
				}
				// To remove ApprovalLevelName if ApprovalLevel variable is present.
				String replacedString = variable.equals("$ApprovalLevel")?getLevelReplacedString("$ApprovalLevelName", levelObj, false) : getLevelReplacedString(variable, levelObj, false);
				subject = RegExUtils.replaceAll(subject, Pattern.quote(variable), java.util.regex.Matcher.quoteReplacement(replacedString));
			}
		}

		if(notificationContent.has("title")) {
			notificationContent.put("title", subject);
		}else {
			notificationContent.put("subject", subject);
		}
		
		notificationContent.put("description", description);
	}

	/**
	 * Returns the replacement text for one placeholder. The name is HTML-encoded only when encode
	 * is set. The $ApprovalLevel block always encodes the name and needs the "approvals" array, so
	 * partial level data will not serve it. Deleted approvals are left out of the block, and any
	 * other variable yields an empty string.
	 */
	private String getLevelReplacedString(String variable, JSONObject levelObj, boolean encode) throws Exception {
		Object replacedString = "";
		switch (variable) {
		case "$ApprovalLevelName":
			replacedString = encode ? APIFrameworkUtil.encodeHTML(levelObj.getString("name")) : levelObj.getString("name");
			break;
		case "$ApprovalLevelNumber":
			replacedString = levelObj.getLong("level");
			break;
		case "$ApprovalLevel":
			StringBuilder level = new StringBuilder();
			// Labels come from a resource bundle built for the current user id, so the block's
			// captions follow that user and not the recipient.
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			level.append(bnd.getString("approval.level.name")+ " - " + APIFrameworkUtil.encodeHTML(levelObj.getString("name")) + "<br>");
			level.append(bnd.getString("approval.level.label")+ " - " + levelObj.getLong("level") + "<br>");
			level.append(bnd.getString("approval.approvals")+ " : <br>");
			JSONArray approvals = levelObj.getJSONArray("approvals");
			for (int i = 0; i < approvals.length(); i++) {
				JSONObject approval = approvals.getJSONObject(i);
				if(!approval.getBoolean("deleted")) {
					level.append(bnd.getString("sdp.common.name") +" - "+ approval.getJSONObject("approver").getString("name"));
					String email = approval.getJSONObject("approver").get("email_id").toString();
					level.append(", "+bnd.getString("sdp.admin.orgrole.import.key2") +" - "+ email + "<br>");
				}
			}
			replacedString = level.toString();
			break;
		default:
			replacedString = "";

		}
		return replacedString != null ? replacedString.toString() : "";
	}
	
	/**
	 * Returns the HELPDESKID of the module record. Any failure falls back to the default helpdesk
	 * id. The "approval_module" transient is set to this module for the duration of the lookup, so
	 * code that reads it during the handler lookup sees this module, and the finally block
	 * restores the earlier value, null included.
	 */
	public Long getPortalId(String module,Long moduleId) throws Exception{
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		String apireq_module = null;
		if(apiRequest!=null){
			if(apiRequest.getTransientValue("approval_module")!=null){
				apireq_module = (String)apiRequest.getTransientValue("approval_module");
			}
			apiRequest.setTransientValue("approval_module", module);
		}
		
		try{	
	    MLAModuleHandler mlaModuleHandler = getMlaModuleHandler(module);
		String baseTableName = mlaModuleHandler.getBaseTableName();
		String primaryColumnName = mlaModuleHandler.getBaseColumnName();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTableName));
		sql.addSelectColumn(Column.getColumn(baseTableName, primaryColumnName));
		sql.addSelectColumn(Column.getColumn(baseTableName, "HELPDESKID"));

		Criteria crit = new Criteria(Column.getColumn(baseTableName, primaryColumnName), new Long(moduleId), 0);
        sql.setCriteria(crit);
        DataObject dO = DataAccessUtil.getInstance().get(sql);
		Long helpDeskId = (Long)dO.getFirstValue(baseTableName, "HELPDESKID");
	    
		return helpDeskId;
		}catch(Exception e ) {
			logger.log(Level.SEVERE, "Exception while getting portalID for module and moduleId:: ", moduleId);
			return MDHSettings.getInstance().getDefaultHelpdeskId();
		}finally{
			if(apiRequest!= null ) {
				apiRequest.setTransientValue("approval_module", apireq_module);
			}
		}
	}
	
	public void populateApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdstoTitle, HashMap<Long, String> approvalIdstoDesc, ArrayList<Long> approvalIds) throws Exception {
	    // Uses the generic notification tables; the release and request variants below pass their
	    // own table pairs to the same query.
	    populateApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, approvalIds, "Notification", "NotificationToDesc");
	}
	
	/**
	 * Runs one query across all helpdesks that joins Approval_Messageid to the notification table
	 * and then to its description table. For each approval it keeps the title and description of
	 * the notification with the latest date. Example: approval 9 with notifications dated 100 and
	 * 250 ends up with the title and description of the one dated 250. Any exception is logged,
	 * leaving the maps partly filled.
	 */
	public void populateApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdstoTitle, HashMap<Long, String> approvalIdstoDesc, ArrayList<Long> approvalIds, String notification_table, String notification_desc_table) throws Exception {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Approval_Messageid"));
			sql.addSelectColumn(Column.getColumn("Approval_Messageid", "*"));
			sql.addSelectColumn(Column.getColumn(notification_table, "NOTIFICATIONID"));
			sql.addSelectColumn(Column.getColumn(notification_table, "MESSAGEID"));
			sql.addSelectColumn(Column.getColumn(notification_table, "NOTIFICATIONTITLE"));
			sql.addSelectColumn(Column.getColumn(notification_table, "NOTIFICATIONDATE"));
			Join join = new Join("Approval_Messageid", notification_table, new String[] { "MESSAGEID" }, new String[] { "MESSAGEID" }, 1);
			sql.addJoin(join);
			sql.addSelectColumn(Column.getColumn(notification_desc_table, "NOTIFICATIONID"));
			sql.addSelectColumn(Column.getColumn(notification_desc_table, "DESCRIPTION"));
			join = new Join(notification_table, notification_desc_table, new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, 1);
			sql.addJoin(join);
			Criteria cri = new Criteria(Column.getColumn("Approval_Messageid", "APPROVALID"), approvalIds.toArray(), 8);
			sql.setCriteria(cri);
			Map<Long, Long> latestDateMap = new HashMap<Long, Long>();
			DataObject notifDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
            if (notifDO.containsTable(notification_table)) {
                for (Iterator it = notifDO.getRows("Approval_Messageid"); it.hasNext();) {
                    Row apprMsgRow = (Row) it.next();
                    Long approvalId = apprMsgRow.getLong("APPROVALID");
                    
                    
                    // Notification rows are matched back by MESSAGEID inside the fetched
                    // DataObject, so no further query runs per approval.
                    Criteria crit = new Criteria(Column.getColumn(notification_table, "MESSAGEID"), apprMsgRow.getString("MESSAGEID"), 0);
                    Row notifRow = notifDO.getRow(notification_table, crit);
                    if(notifRow != null){
                        Long notDate = notifRow.getLong("NOTIFICATIONDATE");
                        String title = notifRow.getString("NOTIFICATIONTITLE");
                        Long notiID = notifRow.getLong("NOTIFICATIONID");

                        crit = new Criteria(Column.getColumn(notification_desc_table, "NOTIFICATIONID"), notiID, 0);
                        Row notifDescRow = notifDO.getRow(notification_desc_table, crit);
                        String desc = notifDescRow.getString("DESCRIPTION");
                       
                        // The description is cut to 500 characters of un-HTML'd text and then
                        // stripped of HTML before it is stored.
                        desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 500);
                        desc = ServiceDeskUtil.getInstance().getHTMLStrippedValue(desc);
                        // The comparison is strictly greater, so when two notifications share the
                        // latest date, the one met first is kept.
                        if (latestDateMap.containsKey(approvalId)) {
                            Long currDate = latestDateMap.get(approvalId);
                            if (notDate > currDate) {
                                latestDateMap.put(approvalId, notDate);
                                approvalIdstoTitle.put(approvalId, title);
                                approvalIdstoDesc.put(approvalId, desc);
                            }
                        }
                        else {
                            latestDateMap.put(approvalId, notDate);
                            approvalIdstoTitle.put(approvalId, title);
                            approvalIdstoDesc.put(approvalId, desc);
                        }
                    }
                }
            }
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while getting title and desc mapped to latest approval", e);
		}

	}
	
	public void populateReleaseApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdstoTitle, HashMap<Long, String> approvalIdstoDesc, ArrayList<Long> releaseApprovalIds) throws Exception {
        populateApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, releaseApprovalIds, "RELEASENOTIFICATION", "RELEASENOTIFICATIONTODESC");
    }
	
	public void populateRequestApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdstoTitle, HashMap<Long, String> approvalIdstoDesc, ArrayList<Long> requestApprovalIDs) throws Exception {
        populateApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, requestApprovalIDs, "RequestNotification", "RequestNotificationToDesc");
    }
    
	/**
	 * Starts from a fixed list of fields for the all-approvals list and appends only those
	 * requested fields that appear in the allow-list. approval_level.request.total_cost is added
	 * only for technicians, or when the ServiceCost setting UserTypesToView is not "None".
	 */
	public void setDefaultReqFieldsForAllApprovals(ListInfo listInfo) throws Exception{
		
		List<String> defaultReqFields = new ArrayList<String>(Arrays.asList("approval_level.name","approver","sent_on","action_taken_on","status","comments","associated_entity","approval_level.change.priority","approval_level.change_stage","approval_level.change.emergency","approval_level.change.title","approval_level.request.subject","approval_level.request.requester","approval_level.request.priority","approval_level.release.title","approval_level.release.priority","approval_level.release.release_requester","approval_level.change.change_requester","approval_level.purchase_order.id","approval_level.purchase_order.name","approval_level.purchase_order.custom_po_id","approval_level.purchase_order.requested_by","approval_level.purchase_request.id","approval_level.purchase_request.title","approval_level.purchase_request.requested_by","approval_level.purchase_request.priority"));
		List<String> allowedFields = new ArrayList<String>(Arrays.asList("moduleId", "module","moduleTitle","approval_name","status.name","comments","subject","sent_on","action_taken_on","requester_name","priority","description","helpdesk_name","approval.notification_details","key","approval_level.request.is_service_request","approval_level.request.created_time","approval_level.purchase_request.created_date","approval_level.purchase_order.created_date","approval_level.release.created_time","approval_level.change.created_time"));
		List<String> incomingReqFields = listInfo.getRequiredFields();
		List<String> fieldsToBeIncluded = new ArrayList<>();
		if(incomingReqFields != null) {
			for(String field:incomingReqFields) {
				if(allowedFields.contains(field)) {
					fieldsToBeIncluded.add(field);
				}
			}
			if(fieldsToBeIncluded.size()>0) {
				defaultReqFields.addAll(fieldsToBeIncluded);
			}
		}
		String total_cost_col = "approval_level.request.total_cost";
		defaultReqFields.remove(total_cost_col);
		if(ServiceDeskUtil.getInstance().isTechnician() || !Objects.equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost"), "None")) {
			defaultReqFields.add(total_cost_col);
		}
		listInfo.setFieldsRequired(defaultReqFields);
	}
	
	/**
	 * Walks the level's approvals array and stops at the entry whose id equals apporvalId,
	 * returning that entry.
	 */
	public JSONObject getApprovalJSONFormLevelJSON(JSONObject levelJSON, Long apporvalId) {
		JSONObject approvalJSON = new JSONObject();
		JSONArray approvals = levelJSON.optJSONArray("approvals");
		for(int i = 0 ; i< approvals.length(); i++) {
			approvalJSON = (JSONObject) approvals.get(i);
			Long  appr_id = approvalJSON.getLong("id");
			if(appr_id.equals(apporvalId)) {
				break;
			}
		}
		approvals = new JSONArray().put(approvalJSON);
		return approvalJSON;
	}
	
	/**
	 * Reads the clarification limit from the approval configuration and parses it as an int. When
	 * it is unset, 1000 is used; a non-numeric value throws NumberFormatException.
	 */
	public int getMaxAllowedApprovalClarification() throws Exception {
        String count = ApprovalConfigUtil.getInstance().getApprovalConfigValue("Clarification_And_Reply_Count","Approval_Clarification");
        return count!=null ? Integer.parseInt(count) : 1000;
    }
	
	/**
	 * Same pattern for replies per clarification, with 100 when the setting is unset.
	 */
	public int getMaxAllowedClarificationReplies() throws Exception {
        String count = ApprovalConfigUtil.getInstance().getApprovalConfigValue("Clarification_Reply_Count","Approval_Clarification");
        return count!=null ? Integer.parseInt(count): 100;
    }
	
	/**
	 * reply_count is read with optInt, so a clarification without that key counts as 0 replies.
	 */
	public int getReplyCount(Long clarificationId, APIRequest apiRequest) throws Exception{
		
		JSONObject clarificationJSON = getClarificationJSON(clarificationId, apiRequest);
		return clarificationJSON.optInt("reply_count");
	}
	
	/**
	 * Resolution order: the request's own entity id, then a parent whose entity name contains
	 * "clarification", as in .../clarifications/8/replies, then the same test on the
	 * "original_navigation_info" transient; null if none applies.
	 */
	public Long getClarificationId(APIRequest apiRequest) {
	    
	    if(apiRequest.entityId != null) {
	        return apiRequest.entityId;
	    }
	    NavigationInfo navigationInfo = apiRequest.navigationInfo;
	    if(navigationInfo != null && navigationInfo.getParentEntity().getName().contains("clarification")) {
            return navigationInfo.getParentId();
        }
	    navigationInfo = (NavigationInfo)apiRequest.getTransientValue("original_navigation_info");
	    if(navigationInfo != null && navigationInfo.getParentEntity().getName().contains("clarification")) {
            return navigationInfo.getParentId();
        }
	    return null;
	}
	
	/**
	 * Requires the level_id, approval_id, approval_module_id and approval_module transients. It
	 * lists up to 100 replies and returns the largest id, so replies 14, 22 and 19 give 22, while
	 * no replies give null.
	 */
	public Long getCurrentReply( Long clarificationId,  APIRequest apiRequest) throws Exception {
		
		Long apporvalLevelId = (Long) apiRequest.getTransientValue("level_id");
		Long apporvalId = (Long) apiRequest.getTransientValue("approval_id");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		String module = (String) apiRequest.getTransientValue("approval_module");
		String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + apporvalLevelId + "/" + "approvals" + "/" + apporvalId + "/" + "clarifications" + "/" + clarificationId + "/" + "replies";
		
		NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
		JSONObject input = new JSONObject();
		JSONObject listinfo = new JSONObject().put("row_count", 100).put("start_index", 1);
        input.put("list_info", listinfo);
        APIRequest resultRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, nav, url, null, null, true, false, null, null, null, true);
        JSONObject json = SDPAPIUtil.isAPICallSuccessfull(resultRequest) ? resultRequest.result.er.getResultJSON(EntityOperation.GET) : resultRequest.er.getResultJSON(EntityOperation.GET);
        JSONArray replies = json.optJSONArray("replies");
        Long latestReplyId = null;
        for(int i = 0;i < replies.length(); i ++){
            Long replyId = replies.getJSONObject(i).getLong("id");
            latestReplyId = latestReplyId == null ? replyId :  replyId > latestReplyId ? replyId :  latestReplyId;
        }
        return latestReplyId;
	}
	
	/**
	 * Relies on the same four transients as getCurrentReply to rebuild the clarification's URL,
	 * then fetches it as the request's user.
	 */
	public JSONObject getClarificationJSON(Long clarificationId, APIRequest apiRequest) throws Exception {
		
		Long apporvalLevelId = (Long) apiRequest.getTransientValue("level_id");
		Long apporvalId = (Long) apiRequest.getTransientValue("approval_id");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		String module = (String) apiRequest.getTransientValue("approval_module");
		String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + apporvalLevelId + "/" + "approvals" + "/" + apporvalId + "/" + "clarifications" + "/" + clarificationId;
		
		APIRequest resultRequest = SDPAPIUtil.invokeGetAPI("approval_clarification", clarificationId, url, apiRequest.userId, true, true, false, null);
        JSONObject clarificationJSON = resultRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("clarification");
        return clarificationJSON;
	}
	
	/**
	 * 
	 * This method is used to get the count of the clarifications that are pending for the approval.
	 * @param module
	 * @param moduleId
	 * @param approvalLevelId 
	 * @param approvalId
	 * @return
	 * @throws Exception 
	 */
	public Integer getPendingClarificationCount (String module,  Long moduleId, Long approvalLevelId, Long approvalId, APIRequest apiRequest) throws Exception{
		
		String url = "";
		String output_entity = "clarifications"; 
		JSONObject input = new JSONObject();
		// With both a level and an approval, the count covers that approval's clarifications and
		// comes back under "clarifications". Otherwise it covers every clarification of the module
		// record through /approval_clarifications, and the count key becomes
		// "approval_clarifications".
		if((approvalLevelId != null) && (approvalId != null)){
			url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals" + "/" + approvalId;
			url += "/" + "clarifications";
		}else{
			url = "/" + "approval_" + "clarifications";
			//To get the count of clarifications for the module.
			JSONObject moduleJson = new JSONObject().put("id", moduleId);
			input.put("entity", new JSONObject().put(module, moduleJson));
			input.put("for", "entity_clarifications");
			output_entity = "approval_clarifications";
		}
        // Only unresolved clarifications are counted.
        JSONObject searchCriteria = getSearchCriteria("is_resolved", false, "=");
        NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
        input.put("list_info", new JSONObject().put("search_criteria", searchCriteria)) ;
        APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, nav, url, null, null, true, false, "_total_count", null, null, true);
        JSONObject json = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response status for getPendingClarificationCount:: {0}", json.optJSONObject("response_status"));
    	return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt(output_entity);
		
	}
	
	/**
	 * Same two scopes as getPendingClarificationCount but without the is_resolved filter, so
	 * resolved and open clarifications are both counted.
	 */
	public Integer getClarificationsRaised(String module,  Long moduleId, Long approvalLevelId, Long approvalId, APIRequest apiRequest) throws Exception{
		
	    String url = "";
		String output_entity = "clarifications";
		JSONObject input = new JSONObject();
	    if((approvalLevelId != null) && (approvalId != null)){
            url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals" + "/" + approvalId;
            url += "/" + "clarifications";
        }else{
            url = "/" + "approval_" + "clarifications";
            //To get the count of clarifications for the module.
            JSONObject moduleJson = new JSONObject().put("id", moduleId);
            input.put("entity", new JSONObject().put(module, moduleJson));
            input.put("for", "entity_clarifications");
            output_entity = "approval_clarifications";
        }
		NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
        APIRequest allClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, nav, url, null, null, true, false, "_total_count", null, null, true);
        JSONObject json = allClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getAllClarificationsCount: {0} ", json.optJSONObject("response_status"));
    	return allClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt(output_entity);
		
	}
	
	/**
	 * Counts approvals in one level whose status is pending clarification and that are not
	 * deleted; deleteApproverClarifications uses a zero result to move the whole level back to
	 * pending.
	 */
	public Integer getPendingClarificationApprovalCount (String module,  Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception{
		
		String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
		NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
		JSONObject input = new JSONObject();
        JSONObject searchCriteria = getSearchCriteria("status", pending_clarification, "=");
        JSONArray children_criteria = new JSONArray();
        children_criteria.put(getChildCriteria("deleted", false, "=", "AND"));
        searchCriteria.put("children", children_criteria);
        input.put("list_info", new JSONObject().put("search_criteria", searchCriteria)) ;
        APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall(getApprovalEntityName(module), input, nav, url, null, null, true, false, "_total_count", null, null, false);
        JSONObject json = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getPendingClarificationApprovalCount:{0} ", json.optJSONObject("response_status"));
    	return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approvals");
		
	}
	
	/**
	 * Counts the clarifications raised for the approvals of the given level.
	 * @param module
	 * @param moduleId
	 * @param approvalLevelId
	 * @param apiRequest
	 * @return
	 * @throws Exception
	 */
	public Integer getClarificationsAndRepliesCountForLevel(String module,  Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception{
		
		// Counts clarification rows straight from the database by joining clarification to
		// approval to the module mapping table. The mapping columns are named EntityID and LevelID
		// in this query and are not taken from the handler. Query failures are logged and give 0.
		MLAModuleHandler mlaModuleHandler = getMlaModuleHandler(module);
		String mappingTable = mlaModuleHandler.getModuleMappingTable();
		SelectQueryImpl clarifSQImpl = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
		clarifSQImpl.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
		clarifSQImpl.addSelectColumn(Column.getColumn("ApprovalClarification", "APPROVALID"));
		Join apprJoin = new Join("ApprovalClarification", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
		clarifSQImpl.addJoin(apprJoin);
		clarifSQImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		Join apprLvlJoin = new Join("ApprovalDetails", mappingTable, new String[]{"approval_level_id"}, new String[]{"LevelID"}, 1);
		clarifSQImpl.addJoin(apprLvlJoin);
		clarifSQImpl.addSelectColumn(Column.getColumn(mappingTable, "*"));
		Criteria crit = new Criteria(Column.getColumn(mappingTable, "EntityID"), moduleId, 0);
		crit = crit.and(new Criteria(Column.getColumn(mappingTable, "LevelID"), approvalLevelId, 0));
		clarifSQImpl.setCriteria(crit);
		int count = 0;
		try {
			DataObject dob = DataAccessUtil.getInstance().get(clarifSQImpl);
			if (!dob.isEmpty() && dob.containsTable("ApprovalClarification")) {
				count = dob.size("ApprovalClarification");
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting clarifications and replies count for a level ", e);
		}
		
		return count;
	}
	
	
	/**
	 * API total of the module record's clarifications, narrowed to one level when an id is given;
	 * the value is read from _total_count.approval_clarifications.
	 */
	public Integer getClarificationCountForLevel(String module,  Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception{
		
		String url = "/approval_clarifications";
		JSONObject input = new JSONObject();
		JSONObject listinfo = new JSONObject().put("row_count", 100).put("start_index", 1);
        input.put("list_info", listinfo);
        JSONObject moduleJson = new JSONObject().put("id", moduleId);
        input.put("entity", new JSONObject().put(module, moduleJson));
        input.put("for", "entity_clarifications");
        if(approvalLevelId != null){
            input.put("approval_level", new JSONObject().put("id", approvalLevelId));
        }
        APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false, "_total_count", null, null, false);
        JSONObject json = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getClarificationCountForLevel:{0} ", json.optJSONObject("response_status"));
    	return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_clarifications");
		
	}
	
	/**
	 * Returns up to 100 clarification JSON objects for the module record, narrowed to one level
	 * when an id is given.
	 */
	public JSONArray getClarificationsForLevelIds(String module,  Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception{
		
		String url = "/approval_clarifications";
		JSONObject list_info = new JSONObject();
        list_info.put("row_count", 100);
        list_info.put("start_index", 1);
        JSONObject input = new JSONObject();
        input.put("list_info", list_info);
        JSONObject moduleJson = new JSONObject().put("id", moduleId);
        input.put("entity", new JSONObject().put(module, moduleJson));
        input.put("for", "entity_clarifications");
        if(approvalLevelId != null){
            input.put("approval_level", new JSONObject().put("id", approvalLevelId));
        }
        APIRequest levelRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false, null, null, null, true);
        JSONObject json = levelRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getApprovalLevelCount: {0}",json.optJSONObject("response_status"));
    	return json.getJSONArray("approval_clarifications");
	}
	 /**
	  * Returns the COMMENTID of every clarification whose approval belongs to one of the given
	  * level ids; the list is empty when none match.
	  */
	 public ArrayList getClarificationsForLevelIds(ArrayList approvalLevelIds) throws Exception{
	     
	     ArrayList<Long> clarifications = new ArrayList<Long>();
	     SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
         sq.addJoin(new Join("ApprovalClarification", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1));
         sq.addSelectColumn(new Column("ApprovalClarification", "*"));
	     sq.addSelectColumn(new Column("ApprovalDetails", "APPROVALID"));
         sq.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelIds.toArray(), 8));
         DataObject dObj = DataAccessUtil.getInstance().get(sq);
         if(!dObj.isEmpty() && dObj.containsTable("ApprovalClarification")) {
             Iterator<Row> clarificationItr = dObj.getRows("ApprovalClarification");
             while(clarificationItr.hasNext()){
                 Row clarificationRow = clarificationItr.next();
                 clarifications.add((Long)clarificationRow.get("COMMENTID"));
             }
         }
         return clarifications;
	 }
	
	 /**
	  * The delete runs only when clarifications were found, so an empty id list touches nothing.
	  */
	 public void deleteApprovalClarifications(ArrayList approvalLevelId) throws Exception {
		 ArrayList<Long> clarifications = getClarificationsForLevelIds(approvalLevelId);
		 if(clarifications.size() > 0 ) {
			 DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalClarification", "COMMENTID"), clarifications.toArray(), 8));
		 }
	}
	 
	/**
	 * A module can receive notifications through the API only if its entity defines a
	 * "notifications" field. An unknown module throws inside the lookup and yields false.
	 */
	public boolean canSendNotificationUsingAPI(String module) {
		try {
			Field field = Entity.getByName(module).getFieldByName("notifications");
			if( field != null) {
				return true;
			}
		}catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Copies the store's String, Number, Boolean and JSON values into a JSON object under
	 * APPROVAL_JOB_STORE, so a Long module id survives while other object types are logged and
	 * left out. Null values fail every instanceof test and are dropped without a log line.
	 */
	public void persistJobInputObjectStore(JSONObject jobInputJSON, JobInputObjectStore jobInputObjectStore) throws Exception {
		if(jobInputJSON == null || jobInputObjectStore == null) {
			return;
		}
		JSONObject storeJSON = new JSONObject();
		Enumeration<String> keys = jobInputObjectStore.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Object value = jobInputObjectStore.getObject(key);
			if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
				storeJSON.put(key, value);
			} else {
				if (value != null) {
					logger.log(Level.INFO, "Not persisting job input object store entry {0}, as {1} is not JSON representable", new Object[] { key, value.getClass() });
				}
			}
		}
		jobInputJSON.put(APPROVAL_JOB_STORE, storeJSON);
    }
	
	/**
	 * Attachments are checked first: references to the module record's own attachments are copied
	 * onto the notification, and the array is replaced, or removed when it ends up empty, if its
	 * length changed. The notification is then queued as a one-time job when the scheduler runs,
	 * or sent inline otherwise. Errors are logged and not thrown, and the thread's helpdesk id is
	 * restored on the way out.
	 */
	public void sendApprovalNotification(JSONObject notificationJSON, String entityName, Long entityId, String module, Long moduleId, Long helpdeskId, String notifyFrom) {

		Long current_helpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			if(notificationJSON.has("attachments")){
				JSONArray attachmentArray = (JSONArray) notificationJSON.get("attachments");
				int origAttachmentsCount = attachmentArray.length();
				attachmentArray = getInstance().validateAttachmentsInNotification(attachmentArray, module, moduleId);
				int modifiedAttachmentsCount = attachmentArray.length();
				if(modifiedAttachmentsCount != origAttachmentsCount) {
					logger.log(Level.WARNING, "Illegitimate attachments are present. Still proceeding with notification..");
					if(modifiedAttachmentsCount == 0) {
						notificationJSON.remove("attachments");
					}
					else {
						notificationJSON.put("attachments", attachmentArray);
					}
				}
			}
			if(JobScheduler.isJobSchedulerRunning())
			{
				// The job input carries the entity name, id and sender. The object store is both
				// serialized into that JSON and handed to the queue alongside it.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", entityName);
				jsonObject.put("NOTIFY_FROM", notifyFrom);
				jsonObject.put("ENTITY_ID", entityId);
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				jobInputObjectStore.addObject("data", notificationJSON);
				jobInputObjectStore.addObject("module", module);
				jobInputObjectStore.addObject("moduleId", moduleId);
				jobInputObjectStore.addObject("helpdeskId", helpdeskId);
				persistJobInputObjectStore(jsonObject, jobInputObjectStore);
				JobInput jobInput = new JobInput(jsonObject);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
			}
			else {
				sendApprovalNotificationImmediately(notificationJSON, module, moduleId, helpdeskId);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while sending approval notification mails", e);
		}
		finally {
			MDHThreadLocal.setHelpdeskId(current_helpdeskId);
		}
	}
	
	/**
	 * Expects the payload under "notification" and runs in the target helpdesk when one is given,
	 * restoring the thread's helpdesk afterwards. Modules with a notifications sub-entity get an
	 * API add as the system user, with "title" moved to "subject". All other modules get
	 * URL-encoded title and descriptions persisted through NotificationFactory.
	 */
	public void sendApprovalNotificationImmediately(JSONObject notificationObj, String module, Long moduleId, Long helpdeskId) {

		Long current_helpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			JSONObject notificationJSON = notificationObj.getJSONObject("notification");
			String subject = notificationJSON.has("subject")?notificationJSON.optString("subject"):notificationJSON.optString("title");

			// has_attachments is dropped when no attachments remain, which happens when the
			// attachment check emptied the array.
			if (!notificationJSON.has("attachments")) {
				notificationJSON.remove("has_attachments");
			}
			if(helpdeskId != null) {
				MDHThreadLocal.setHelpdeskId(helpdeskId);
			}
			if (canSendNotificationUsingAPI(module)) {
				notificationJSON.put("subject", subject);
				notificationJSON.remove("title");
				JSONArray toAddress = notificationJSON.optJSONArray("to");
				// optJSONArray gives null for a missing or non-array "to", and putting null
				// removes the key in org.json, so only an array value survives this step.
				notificationJSON.put("to", toAddress);
				notificationJSON.put("content_type", "text/html");
				notificationJSON.put("is_public", true);
				
				Field field = Entity.getByName(module).getFieldByName("notifications");
				String url1 = Entity.getByName(module).getPath() + "/" + moduleId + "/" + "notifications";
				APIRequest notifAppiReq = SDPAPIUtil.invokeAddAPI(field.getRefEntityName(), url1, notificationJSON, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, false);
				if(!SDPAPIUtil.isAPICallSuccessfull(notifAppiReq)) {
					JSONObject notification_err_response = notifAppiReq.er.getResultJSON(EntityOperation.ADD);
					logger.log(Level.INFO, "Error while sending approval mail using v3 api ::: {0}", notification_err_response);
				}
				
			} else {
				String desc = notificationJSON.optString("description");
				String dbDescription = notificationJSON.optString("db_description");
				// When db_description is missing or blank, it reuses the description before both
				// are URL-encoded as UTF-8.
				if(dbDescription == null || "".equals(dbDescription)) {
					dbDescription = desc;
				}
				notificationJSON.put("description", URLEncoder.encode(desc, "UTF-8"));
				notificationJSON.put("db_description", URLEncoder.encode(dbDescription, "UTF-8"));
				notificationJSON.put("title", URLEncoder.encode(subject, "UTF-8"));
				NotificationFactory.getInstance().persistNotificationJSON(notificationObj, module, moduleId).get("messageId").toString();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while sending approval notification mails", e);
		}
		finally {
			MDHThreadLocal.setHelpdeskId(current_helpdeskId);
		}
	}
	
	/*
	 * Replaces the clarification variables in every value of the notification JSON.
	 */
	public JSONObject replaceClarificationVariables(JSONObject notificationJSON, EntityBeanObject clarificationBean) throws Exception{
		
		// Without a module context, the $ClarificationLink portal falls back to the bean's own
		// parents or to the current helpdesk.
		return replaceClarificationVariables(notificationJSON, clarificationBean, null, null);
	}
	
	/**
	 * Replaces clarification placeholders in every value of the JSON, so every value must be a
	 * string for getString to succeed. The recipient's user rows are loaded once, from to_user_id,
	 * before the loop. "$CommentDate" precedes "$Comments" in the array, but neither name is a
	 * prefix of the other, so the order does not change the result.
	 */
	public JSONObject replaceClarificationVariables(JSONObject notificationJSON, EntityBeanObject clarificationBean, String module, Long moduleId) throws Exception{

		Long to_user_id = clarificationBean.optLong("to_user_id");
		DataObject userDO = getUserDO(to_user_id);
		String[] variables = { "$CommentDate", "$Comments", "$ClarificationStatus", "$Commenter", "$FullName", "$FirstName", "$MiddleName", "$LastName", "$ClarificationLink"};
		for (Iterator it = notificationJSON.keys(); it.hasNext();) {
			String key = (String) it.next();
			String content = notificationJSON.getString(key);

			for (int i = 0; i < variables.length; i++) {
				String variable = variables[i];
				if (content.contains(variables[i])) {
					String str = getReplacedString(variable, clarificationBean, userDO, module, moduleId);
					content = content.replaceAll(Pattern.quote(variable), java.util.regex.Matcher.quoteReplacement(str));
				}
			}
			notificationJSON.put(key, content);
		}
		return notificationJSON;
	}
	
	
	/**
	 * Builds the text for one placeholder. Comment content and commenter names are HTML-encoded,
	 * the status is the literal "Resolved" or "Pending", name parts come from the user DataObject
	 * and turn into "" when absent, and any unknown variable also gives "".
	 */
	private String getReplacedString(String variable, EntityBeanObject clarificationBean, DataObject userDO, String module, Long moduleId) throws Exception {
        Object replacedString = "";
        switch (variable) {
        case "$CommentDate":
            JSONObject createdTime = clarificationBean.optJSONObject("created_time");
            if (createdTime != null) {
                replacedString = createdTime.optString("display_value");
            }
            break;
        case "$Comments":
            replacedString = IAMEncoder.encodeHTML(clarificationBean.optString("content"));
            break;
        case "$ClarificationStatus":
            replacedString = clarificationBean.optBoolean("is_resolved") ? "Resolved" : "Pending";
            break;
        case "$Commenter":
            JSONObject createdBy = clarificationBean.optJSONObject("created_by");
            if (createdBy != null) {
                replacedString = IAMEncoder.encodeHTML(createdBy.optString("name"));
            }
            break;
        case "$FullName":
            replacedString = userDO.getFirstValue("AaaUser", "FIRST_NAME");
            break;
        case "$FirstName":
            replacedString = userDO.getFirstValue("SDUser", "FIRSTNAME");
            break;
        case "$MiddleName":
            replacedString = userDO.getFirstValue("SDUser", "MIDDLENAME");
            break;
        case "$LastName":
            replacedString = userDO.getFirstValue("SDUser", "LASTNAME");
            break;
        case "$ClarificationLink":
            
            replacedString = ServiceDeskUtil.getInstance().getScheme() + "://"+ServiceDeskUtil.getInstance().getSDWebUrl(); 
            NavigationInfo parentInfo = clarificationBean.getParentInfo();
            EntityBeanObject childBean = clarificationBean;
            EntityBeanObject moduleBean = null;
            String moduleName = null;
            // Climbs the clarification's parent chain while parent beans exist, so clarification,
            // approval, level, change ends at the change bean and its entity name. The portal id
            // then comes from that bean, else from the module arguments, else from the current
            // helpdesk.
            while(parentInfo != null){
                String parentEntityName = parentInfo.getParentEntity().getName();
                EntityBeanObject parentBean = (EntityBeanObject) childBean.getParentObject(parentEntityName);
                if(parentBean == null){
                    break;
                }
               moduleName = parentEntityName;
               moduleBean = parentBean;
               childBean = parentBean;
               parentInfo = parentInfo.getGrandParentInfo();
            }
            Long clarificationPortalID = null;
            if(moduleBean != null){
                clarificationPortalID = getPortalId(moduleName,moduleBean.getLong("id"));
            }
            else if(module != null && moduleId != null){
                clarificationPortalID = getPortalId(module, moduleId);
            }
            else{
                clarificationPortalID = MDHThreadLocal.getHelpdesk();
            }
            replacedString = replacedString + "/ui/home?view_type=my_view&nmi_preview=true&PORTALID" + "=" + clarificationPortalID;
            break;
        default:
            replacedString = "";
        }
        return replacedString != null ? replacedString.toString() : "";
    }
	
	/**
	 * Joins AaaUser to SDUser on the user id so that both the first name from AaaUser and the
	 * split name parts from SDUser come back for one user.
	 */
	public DataObject getUserDO(Long user_id) throws Exception {

		SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
		userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		userSQImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		userSQImpl.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
		userSQImpl.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
		userSQImpl.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
		Join sduserJoin = new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1);
		userSQImpl.addJoin(sduserJoin);
		Criteria idCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), user_id, 0);
		userSQImpl.setCriteria(idCriteria);
		return DataAccessUtil.getInstance().get(userSQImpl);
	}

    /**
     * Works only on request approvals. For the given approvers it deletes clarifications whose
     * approval and level are both in pending clarification and whose approval is not deleted. It
     * then sets each affected approval back to pending, and sets the level back to pending as well
     * once no approval in it remains in pending clarification. Failures are logged, not thrown.
     */
    public void deleteApproverClarifications(String[] approverIds, APIRequest apiRequest){
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
        sq.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
        sq.addSelectColumn(Column.getColumn("ApprovalClarification", "APPROVALID"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "ISDELETED"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
        Join approvaljoin = new Join("ApprovalClarification", "ApprovalDetails", new String[] { "APPROVALID" }, new String[] { "APPROVALID" }, 1);
        sq.addJoin(approvaljoin);
        Join leveljoin = new Join("ApprovalDetails", "ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "id" }, 1);
        sq.addJoin(leveljoin);
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "status_id"));
        String module = "request";
        MLAModuleHandler mlaModuleHandler = getMlaModuleHandler(module);
        String mappingTable = mlaModuleHandler.getModuleMappingTable();
        String mappingColumn = mlaModuleHandler.getMappingColumnName();
        Join modulejoin = new Join("ApprovalLevel", mappingTable, new String[] { "id" },new String[] { mappingColumn }, 1);
        sq.addJoin(modulejoin);
        sq.addSelectColumn(Column.getColumn(mappingTable, "*"));

        // Approver ids arrive as strings and are used as the criteria value without conversion.
        Criteria apprCriteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverIds, 8);
        sq.setCriteria(apprCriteria);
        
        HashMap<Long, Long> clarificationApprlsToLevlMap = new HashMap<>();
        HashMap<Long, Long> clarificationApprlsToModuleMap = new HashMap<>();
        ArrayList<Long> clarificationTobeDeleted = new ArrayList<>();
        try {
            DataObject clarifDO = ResourcesUtil.getInstance().get(sq);
            if (!clarifDO.isEmpty() && clarifDO.containsTable("ApprovalClarification")) {
                Iterator it = clarifDO.getRows("ApprovalClarification");
                while (it.hasNext()) {
                	 Row clarifRow = (Row)it.next();
                	 Long clarificationId = clarifRow.getLong("COMMENTID");
                	 Row apprRow = clarifDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), clarifRow.getLong("APPROVALID"), 0));
                	 Long approvalId = apprRow.getLong("APPROVALID");
                	 if((apprRow.getLong("STATUSID").equals(MultiLevelApprovalUtil.pending_clarification))) {
                		 Row levelRow = clarifDO.getRow("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), apprRow.getLong("approval_level_id"), 0));
                		 	if((levelRow.getLong("status_id").equals(pending_clarification)) && !apprRow.getBoolean("ISDELETED")){
                		 		// The first clarification of an approval records its level and
                		 		// module record, and only if a mapping row exists. Later
                		 		// clarifications of the same approval are then deleted without
                		 		// another lookup.
                		 		if(clarificationApprlsToLevlMap.containsKey(approvalId)) {
                		 			clarificationTobeDeleted.add(clarificationId);
                		 		}else {
                		 			Row moduleRow = clarifDO.getRow(mappingTable, new Criteria(Column.getColumn(mappingTable, mappingColumn), levelRow.getLong("id"), 0));
                		 			if(moduleRow!= null) {
                		 				clarificationApprlsToModuleMap.put(approvalId, moduleRow.getLong(mlaModuleHandler.getParentColumnName()));
                				 		clarificationTobeDeleted.add(clarificationId);
                				 		clarificationApprlsToLevlMap.put(approvalId, apprRow.getLong("approval_level_id"));
                		 			}
                		 		}
                			}
                	}
                }
                // Rows are removed from the fetched DataObject and the DataObject is then written
                // back, which persists the deletions.
                if(clarificationTobeDeleted.size() > 0) {
                	clarifDO.deleteRows("ApprovalClarification", new Criteria(Column.getColumn("ApprovalClarification", "COMMENTID"), clarificationTobeDeleted.toArray(), 8));
                	clarifDO = DataAccessUtil.getInstance().update(clarifDO);
                }
                if(clarificationApprlsToLevlMap.size() > 0) {
                    // The "from_delete_user" flag travels as a transient to the update calls, so
                    // their handlers can tell this cleanup apart from a normal status change.
                    HashMap<String, String> transObj = new HashMap<>();
                    transObj.put("from_delete_user", "true");
	                Iterator<Long> it1 = clarificationApprlsToLevlMap.keySet().iterator();
                    while (it1.hasNext()) {
	                	Long approvalId = it1.next();
	                	Long approvalLevelId = clarificationApprlsToLevlMap.get(approvalId);
	                	Long moduleId = clarificationApprlsToModuleMap.get(approvalId);
	                	
	                    MultiLevelApprovalUtil.getInstance().changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, ServiceDeskUtil.getInstance().getSystemUser(), transObj);	
	            		int pending_clarif_appr_count = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, null);
	            		if(pending_clarif_appr_count == 0){
	            			MultiLevelApprovalUtil.getInstance().changeLevelStatusToPending(module, moduleId, approvalLevelId, ServiceDeskUtil.getInstance().getSystemUser(), transObj);
	            		}
	                }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Error while deleting approver clarifications",e);
        }
   }
    
    /**
     * Sets the approval to pending through the update API, recording action_by and
     * action_taken_on, with the system user when userId is null. It then writes an ApprovalHistory
     * row with the pending status in a separate update.
     */
    public void changeApprovalStatusToPending(String module, Long moduleId, Long approvalLevelId, Long approvalId, Long userId, HashMap<String, String> transObj) throws Exception {

		Long time = System.currentTimeMillis();
		userId = (userId == null) ? ServiceDeskUtil.getInstance().getSystemUser() : userId;
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Long statusId = pending;
		
		JSONObject approvalUpdateJSON = new JSONObject();
		JSONObject userJson = new JSONObject();
		userJson.put("id", userId);
		approvalUpdateJSON.put("action_by", userJson);
		approvalUpdateJSON.put("action_taken_on",time);
		approvalUpdateJSON.put("status", new JSONObject().put("id", statusId));
		
		String approvalUrl = "/" + getEntityPluralName(module)+ "/" + moduleId + "/" + "approval_levels" + "/" + approvalLevelId+ "/" + "approvals" + "/" + approvalId;
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(approvalUrl);
		APIRequest apprReq = SDPAPIUtil.invokeUpdateAPI(getApprovalEntityName(module), approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, transObj, false, false);
		
		Row historyRow = getApprovalHistoryRow(approvalLevelId, approvalId, userId, statusId,null);
		dObj.addRow(historyRow);
		DataAccessUtil.getInstance().update(dObj);

	}
    
    /**
     * Builds an unsaved history row stamped with the current time; COMMENTS is set only when
     * comments are given, and callers add the row to a DataObject and persist it themselves.
     */
    public Row getApprovalHistoryRow(Long approvalLevelId, Long approvalId,  Long userId, Long statusId, String comments) {

		Row historyRow = new Row("ApprovalHistory");
		historyRow.set("ACTION_DATE", Long.valueOf(System.currentTimeMillis()));
		historyRow.set("APPROVALID", approvalId);
		historyRow.set("APPROVAL_LEVEL_ID", approvalLevelId);
		historyRow.set("APPROVEDBY", userId);
		if(comments != null) {
			historyRow.set("COMMENTS",  comments);
		}
		historyRow.set("STATUSID", statusId);
		return historyRow;
	}
    
    /**
     * Sets the level status to pending through the update API and writes a level-only history row
     * with no APPROVALID. When a request is in context and the call succeeds, the returned level
     * JSON is stored as both "updatedLevelJSON" and "approval_level". Any exception is logged.
     */
    public void changeLevelStatusToPending(String module, Long moduleId, Long approvalLevelId, Long userId, HashMap<String, String> transObj) {
		try {
			Long time = System.currentTimeMillis();
			userId = (userId == null) ? ServiceDeskUtil.getInstance().getSystemUser() : userId;
			String url = "/" + getEntityPluralName(module) + "/" + moduleId + "/approval_levels/" + approvalLevelId;
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);

			JSONObject approvalLevelUpdateJson = new JSONObject();
			JSONObject userJson = new JSONObject();
			userJson.put("id", userId);
			approvalLevelUpdateJson.put("status", new JSONObject().put("id", pending));
			APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI(getApprovalLevelEntityName(module), approvalLevelId, url, approvalLevelUpdateJson, userId, true, true, false, false, transObj, false, false);
			APIRequest apiRequest = APIContext.getAPIRequest();
			if(apiRequest!=null && SDPAPIUtil.isAPICallSuccessfull(updateRequest)) {
				JSONObject newApprovalJSON = updateRequest.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("approval_level");
				apiRequest.setTransientValue("updatedLevelJSON", newApprovalJSON);
				apiRequest.setTransientValue("approval_level", newApprovalJSON);
			}
			Row historyRow = new Row("ApprovalHistory");
			historyRow.set("ACTION_DATE", Long.valueOf(System.currentTimeMillis()));
			historyRow.set("APPROVAL_LEVEL_ID", approvalLevelId);
			historyRow.set("APPROVEDBY", userId);
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			historyRow.set("STATUSID", pending);
			dObj.addRow(historyRow);
			DataAccessUtil.getInstance().update(dObj);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while changing level statis to pending", e);
		}

	}
    
	/**
	 * To check whether the given user is approver or not.
	 * 
	 * @param module
	 * @param module_id
	 * @param userId
	 * @return
	 */
	public boolean isApprover(String module, Long module_id, Long userId) {
    	
    	boolean isApprover = false;
    	try {
    		// Built-in modules resolve through SDModuleUtil; other names are searched among the
    		// modules that have approvals.
    		SDModule sdModule = SDModuleUtil.getModuleDetails(module);
    		if(sdModule == null) {
    			List<SDModule> modules = ApprovalSDModuleUtil.getModulesWithApprovals();
    			sdModule = modules.stream().filter(sdmodule -> sdmodule.getName().equals(module)).findFirst().get();
                if(sdModule == null) {
                	modules.stream().filter(sdmodule -> sdmodule.getApiPluralName().equals(module)).findFirst().get();
                }
    		}
    		String instanceTable = sdModule.getIdentifierField().getTableName();
            // Custom modules keep their level mapping in a table named by ApprovalSDModuleUtil,
            // while built-ins use the handler's table. Without a mapping table nobody counts as an
            // approver.
            String mappingTable  = sdModule.isCustomModule() ? ApprovalSDModuleUtil.getApprovalMappingTable(sdModule.getId()) : getMlaModuleHandler(module).getModuleMappingTable();
            if(mappingTable == null) {
            	return false;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(mappingTable));
            // The columns that link the mapping table to the module's instance table and to
            // ApprovalLevel are looked up from metadata, not hard-coded.
            String referringEntityColumn = SDPMetaDataUtil.getReferringColumnName(instanceTable, mappingTable);
            String referringLevelColumn = SDPMetaDataUtil.getReferringColumnName("ApprovalLevel", mappingTable);
            query.addSelectColumn(Column.getColumn(mappingTable, referringLevelColumn));
            query.addJoin(new Join(mappingTable, "ApprovalDetails", new String[]{referringLevelColumn}, new String[]{"approval_level_id"}, 2));
            // The instance join is narrowed to one record when module_id is given; otherwise any
            // record of the module qualifies.
            Criteria joinCrit = new Criteria(Column.getColumn(mappingTable, referringEntityColumn), Column.getColumn(instanceTable, sdModule.getIdentifierField().getColumnName()), 0);
            if (module_id != null) {
                joinCrit = new Criteria(Column.getColumn(mappingTable, referringEntityColumn), module_id, 0).and(joinCrit);
            }
            query.addJoin(new Join(mappingTable, instanceTable, joinCrit, 2));
            query.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            query.addSelectColumn(Column.getColumn(instanceTable, sdModule.getIdentifierField().getColumnName()));
            // Qualifying approvals are not deleted, pass the status criterion built on to_be_sent,
            // and name this user as approver. One sorted row is enough to answer yes, and any
            // exception answers false.
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0);
            crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), to_be_sent, 1));
            Criteria crit1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
            query.setCriteria(crit.and(crit1));
            query.addSortColumn(new SortColumn(Column.getColumn("ApprovalDetails", "APPROVALID"), (boolean)Boolean.TRUE));
            Range range = new Range(1, 1);
            query.setRange(range);
            DataObject dob = DataAccessUtil.getInstance().get(query);
            if(dob.isEmpty()) {
            	return false;
            }
            return true;
    	}catch (Exception e) {
		}
    	return isApprover;
    }
    
	/**
	 * To get all your approvals (Approver as a user or user as an org role, group).
	 * 
	 * @param userId
	 * @return
	 * @throws Exception 
	 */
    private JSONArray getAllApprovalsForUser(Long userId,JSONArray search_criteria) throws Exception {

    	// Lists up to 100 approvals under the "all_my_approvals" filter as the given user, adding
    	// the search criteria only when it is non-empty. On failure the error result JSON is read
    	// instead, and it usually has no "approvals" array, so the result can be null.
    	String url = "/approvals";
		NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
		JSONObject filter = new JSONObject().put("name", "all_my_approvals");
		JSONObject list = new JSONObject().put("filter_by", filter).put("row_count", "100");
		
		if(search_criteria!=null && search_criteria.length()>0){
			list.put("search_criteria", search_criteria);
		}
		JSONObject input = new JSONObject().put("list_info", list);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("all_modules_approval", input, nav, url, null, userId, true, false, null, null, null, true);
        JSONObject json = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.GET) : apiRequest.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.FINE, "API response for getAllApprovalsForUser "+json);
        return json.optJSONArray("approvals");
	}

	/**
	 * To get pending approvals for a user (Approver as a user or user as an org role, group).
	 * 
	 * @param userId
	 * @return
	 * @throws Exception 
	 */
	public JSONArray getPendingApprovalsForUser(Long userId) throws Exception {
		// Same call with the "my_pending_approvals" filter and no search criteria; up to 100 rows
		// come back as the given user.
		String url = "/approvals";
		NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
		JSONObject filter = new JSONObject().put("name", "my_pending_approvals");
		JSONObject list = new JSONObject().put("filter_by", filter).put("row_count", "100");
		JSONObject input = new JSONObject().put("list_info", list);
	    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("all_modules_approval", input, nav, url, null, userId, true, false, null, null, null, true);
	    JSONObject json = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.GET) : apiRequest.er.getResultJSON(EntityOperation.GET);
	    logger.log(Level.FINE, "API response for getPendingApprovalsForUser: {0}", json.optJSONObject("response_status"));
	    return json.optJSONArray("approvals");
    }
	
	/**
	 * To get the count of approvals of a user for the given filter.
	 * 
	 * @param userId
	 * @param filterName
	 * @return
	 * @throws Exception 
	 */
	public int getPendingApprovalsCountForUser(Long userId, String filterName) throws Exception {

	    // Counts are cached under "<filter>_<userId>", for example "my_pending_approvals_55". On a
	    // miss the API total is fetched, and only pending-approval filters are cached, so every
	    // other filter calls the API each time.
	    Integer usersApprovalCount = (Integer)CacheUtil.getFromLRUCommonCache("USER_PENDING_APPROVALS_COUNT",filterName+"_"+userId);
	    if(usersApprovalCount == null)
	    {
    	    String url = "/approvals";
    	    NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
    	    JSONObject filter = new JSONObject().put("name", filterName);
    	    JSONObject list = new JSONObject().put("filter_by", filter);
    	    JSONObject input = new JSONObject().put("list_info", list);
    	    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("all_modules_approval", input, nav, url, null, userId, true, false, "_total_count", null, null, true);
    	    JSONObject json = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.GET) : apiRequest.er.getResultJSON(EntityOperation.GET);
    	    logger.log(Level.FINE, "API response for getPendingApprovalsCountForUser {0}", json.optJSONObject("response_status"));
    	    Integer appCount = json.getJSONObject("_total_count").getInt("approvals");
    	    if(isPendingApprovalsFilter(filterName)){
    	        addPendingApprovalsCountInCache(filterName+"_"+userId, appCount);
    	    }
    	    return appCount;
	    }
	    else{
	        return usersApprovalCount;
	    }
    }
	
	/**
	 * Builds a JSON object keyed by filter name, each value coming from the cached-or-fetched
	 * count; a null or empty filter list returns an empty object.
	 */
	public JSONObject getModulePendingApprovalsCountForUser(Long userId, JSONArray filterNames) throws Exception {		  

	    JSONObject modulePendingApprovalsCount = new JSONObject();
	    
        if (filterNames != null && filterNames.length()>0)
        {
            for (int i= 0 ; i < filterNames.length() ; i++) {
                modulePendingApprovalsCount.put(filterNames.getString(i), getPendingApprovalsCountForUser(userId, filterNames.getString(i)));
            }
        }
        return modulePendingApprovalsCount;
    }
	
	/**
	 * 
	 * Clear the cache for the pending approvals count of the user 
	 */
	public void dropPendingApprovalsCountCacheForUser(Long userId) throws Exception{
	    	    
	    // Removes each supported module's key "my_<module>_pending_approvals_<userId>", for
	    // example "my_change_pending_approvals_7", and finally the overall pending key for the
	    // user.
	    List<SDModule> allModules = MultiLevelApprovalUtil.getInstance().getApprovalSupportedModules();
        for (SDModule module : allModules) 
        {
            String filter = "my_" + module.getName() + "_pending_approvals";
            Integer count = (Integer) CacheUtil.getFromLRUCommonCache("USER_PENDING_APPROVALS_COUNT", filter + "_" + userId);
    	    if(count != null){
    	        CacheUtil.removeFromLRUCommonCache("USER_PENDING_APPROVALS_COUNT", filter + "_" + userId);
    	    }
        }
	 
	    CacheUtil.removeFromLRUCommonCache("USER_PENDING_APPROVALS_COUNT","my_pending_approvals"+"_"+userId);
	}
	
	
	/**
	 * 
	 * Clear the cache for all users pending approvals count
	 */
	public void dropPendingApprovalsCountCache() throws Exception{
	    // Stores null as the whole USER_PENDING_APPROVALS_COUNT common-cache entry, registered
	    // against ApprovalDetails and ApprovalLevel, so the cached counts of every user are
	    // affected at once.
	    ArrayList<String> tableNames = new ArrayList<String>(Arrays.asList("ApprovalDetails","ApprovalLevel"));
	    CacheUtil.addToCommonCache("USER_PENDING_APPROVALS_COUNT",null, tableNames);  
        
	}
	
	/**
	 * The fixed pending-filter names answer true at once. For a custom module, the
	 * "approval_module" transient must hold the numeric module id, and the filter must equal
	 * "my_<module name>_pending_approvals". A missing request, a non-numeric module or no match
	 * answers false.
	 */
	public boolean isPendingApprovalsFilter(String filterName) throws Exception
	{
	    if("my_pending_approvals".equals(filterName) || "my_request_pending_approvals".equals(filterName) || "my_change_pending_approvals".equals(filterName) || "my_release_pending_approvals".equals(filterName) || "my_purchase_pending_approvals".equals(filterName)){
	        return true;
	    }
	    else{
	        try{
	            //Pending approvals filter of the custom module
	            Long cm_module_id = Long.valueOf((String) APIContext.getAPIRequest().getTransientValue("approval_module"));
	            SDModule sdModule = ApprovalSDModuleUtil.getModulesWithApprovals().stream()
	                    .filter(sdmodule -> sdmodule.getId().equals(cm_module_id))
	                    .findFirst().get();
	            String moduel_pending_filter_name = "my_" + sdModule.getName() + "_pending_approvals";
	            return moduel_pending_filter_name.equals(filterName);
	        }
	        catch(Exception e){
	            return false;
	        }
	    }
	}
	
	/**
	 * 
	 * Get display name for the pending approval filters, with the module name taken from the filter name.
	 */
	public String getDisplayNameForApprovalFilters(JSONObject filterDetails) throws Exception
	{
    	// The lazy pattern captures the text between the first and second underscore, so
    	// "my_change_pending_approvals" gives "change", which is capitalized to "Change" and
    	// passed as the argument to the localized display name.
    	String moduleName = RegExUtils.replaceAll(filterDetails.getString("name"), ".*?_(.*?)_.*", "$1");
    	moduleName = moduleName.substring(0,1).toUpperCase() + moduleName.substring(1);
    	return SDPAPIUtil.getI18NString(filterDetails.getString("display_name"), new Object[]{moduleName});
	}
	
	/**
	 * 
	 * Update the pending approvals count of user in Cache.
	 */
	public void updatePendingApprovalsCountInCache(String userKey,Integer count) throws Exception {
	    
	    
	    // Updates the entry in place when one exists and adds it otherwise, so both paths register
	    // the value against ApprovalDetails and ApprovalLevel.
	    Integer usersApprovalCount = (Integer)CacheUtil.getFromLRUCommonCache("USER_PENDING_APPROVALS_COUNT",userKey);
        if(usersApprovalCount == null){
            addPendingApprovalsCountInCache(userKey, count);
        }
        else{
            ArrayList<String> tableNames = new ArrayList<String>(Arrays.asList("ApprovalDetails","ApprovalLevel"));
            CacheUtil.updateToLRUCommonCache("USER_PENDING_APPROVALS_COUNT", userKey, count, tableNames);   
        }
        
	}
	
	/**
	 * 
	 * To add the pending approvals count into cache. 
	 */
	private void addPendingApprovalsCountInCache(String userKey,Integer count)throws Exception{
	    // The table list ties this cache entry to ApprovalDetails and ApprovalLevel, the same
	    // dependency the update path registers.
	    ArrayList<String> tableNames = new ArrayList<String>(Arrays.asList("ApprovalDetails","ApprovalLevel"));
        CacheUtil.addToLRUCommonCache("USER_PENDING_APPROVALS_COUNT", userKey, count, tableNames);
	}
	
	 /**
	  * Rebuilds a criteria tree, swapping the table of every leaf whose column alias equals table
	  * for modified_table while keeping column name, alias, value, comparator and case
	  * sensitivity. Compound nodes are rebuilt from their rewritten children with AND or OR chosen
	  * from the operator text. A null input gives null, and leaves on other tables are kept as
	  * they are.
	  */
	 public Criteria getModifiedCriteria(Criteria main_crit, String table, String modified_table) {

        if (main_crit == null)
            return null;

        Criteria modified_crit = main_crit;
        Criteria left_crit = main_crit.getLeftCriteria();
        Criteria right_crit = main_crit.getRightCriteria();

        if (left_crit == null && right_crit == null) { // single Criteria
            Column column = main_crit.getColumn();
            String table_alias = column.getTableAlias();

            if (table.equals(table_alias)) {
                Column modified_column = Column.getColumn(modified_table, column.getColumnName(), column.getColumnAlias());
                modified_crit = new Criteria(modified_column, main_crit.getValue(), main_crit.getComparator(), main_crit.isCaseSensitive());
            }
        } else { // ANDed or ORed Criteria
            String operator = main_crit.getOperator();
            left_crit = getModifiedCriteria(left_crit, table, modified_table);
            right_crit = getModifiedCriteria(right_crit, table, modified_table);
            modified_crit = (operator.indexOf("AND") > 0) ? left_crit.and(right_crit) : left_crit.or(right_crit);
        }

        return modified_crit;
    }
	 
	 /**
	  * Org roles sorted by name, cached as "ORG_ROLES" and registered against the OrgRoles table.
	  * Failures are logged and can leave the result null.
	  */
	 public DataObject getOrgRoles() throws Exception {

	        DataObject orgRolesDO = null;
	        ArrayList<String> tableName = new ArrayList<String>();
	        tableName.add("OrgRoles");

	        try {
	            orgRolesDO = (DataObject) CacheUtil.getFromCache("ORG_ROLES", tableName, (boolean) Boolean.FALSE);
	            if (orgRolesDO == null) {
	                SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
	                sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
	                sql.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"), (boolean) Boolean.TRUE));
	                orgRolesDO = DataAccessUtil.getInstance().get(sql);
	                CacheUtil.addToCache("ORG_ROLES", orgRolesDO, tableName);
	            }
	        } catch (Exception ex) {
	            logger.log(Level.SEVERE, "Exception while getting orgRoles", ex);
	        }
	        return orgRolesDO;
	    }
	 
	 
	    /**
	     * Loads a level with its non-deleted approvals; the two getExisting methods below both
	     * read from this query.
	     */
	    private DataObject getApprovalsInLevel(Long levelId) throws Exception {

	        SelectQuery select = getApprovalLevelsWithApprovalsSQL(new Long[]{levelId},true,true);
	        return DataAccessUtil.getInstance().get(select);
	    }
	    
	    /**
	     * When the module_id's are from different helpdesk we cant  update easily. 
	     * So we get the corresponding helpdesk where the modules are to get the approvers of that helpdesk.
	     * 
	     */
	    public HashMap<Long, Long> getModuleHelpdeskMap(ArrayList moduleIds, String module) throws Exception {

	    	// Maps each module record id to its HELPDESKID through the handler's base table; ids
	    	// with no row are simply absent from the map.
	    	HashMap<Long, Long> moduleHelpdeskMap = new HashMap<Long, Long>();
	        
	        MLAModuleHandler mlaModuleHandler = getMlaModuleHandler(module);
			String baseTableName = mlaModuleHandler.getBaseTableName();
			String primaryColumnName = mlaModuleHandler.getBaseColumnName();
	        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTableName));
			sql.addSelectColumn(Column.getColumn(baseTableName, primaryColumnName));
			sql.addSelectColumn(Column.getColumn(baseTableName, "HELPDESKID"));
			sql.setCriteria(new Criteria(Column.getColumn(baseTableName, primaryColumnName),moduleIds.toArray(), 8));
	        DataObject dObj = DataAccess.get(sql);
	        Iterator itr = dObj.getRows(baseTableName);
	        while(itr.hasNext()) {
	        	Row row = (Row)itr.next();
	        	moduleHelpdeskMap.put(row.getLong(primaryColumnName),row.getLong("HELPDESKID"));
	        }
	        
	        return moduleHelpdeskMap;
	    }

	    /**
	     * Collects leaf columns depth-first, left before right, into the given list, so (A and B)
	     * or C yields A, B, C. A null criteria throws, so callers check for null first.
	     */
	    public void getCriteriaList(Criteria criteria,ArrayList<Column> criteriaColumns){
	    	Criteria leftCriteria = criteria.getLeftCriteria();
	    	Criteria rightCriteria = criteria.getRightCriteria();
	    	if(leftCriteria==null && rightCriteria==null)
	    	{
	    		criteriaColumns.add(criteria.getColumn());
	    		return;
	    	}
	    	getCriteriaList(leftCriteria,criteriaColumns);
	    	getCriteriaList(rightCriteria,criteriaColumns);
	    	
	    }
	    
	    /**
	     * Rebuilds a pending-approvals query rooted at ApprovalDetails. Select, group-by and sort
	     * columns are kept only when their table is in reqTables, and joins are kept when their
	     * referenced table is requested or used by the criteria or the kept columns. Each kept
	     * join is re-added with one join type chosen below, and the criteria are copied whole.
	     * Aliases map to tables through the original joins only, so an alias that appears in no
	     * join resolves to null and its columns are dropped.
	     */
	    public SelectQuery ModifyQueryForModulePendingApprovals (SelectQuery sql,ArrayList<String> reqTables){

	    	ArrayList<Join> joins = (ArrayList<Join>) sql.getJoins();
	    	HashMap<String,String>  tableAliasToTable= new HashMap<>();
	        for(Join join:joins) {
	        	tableAliasToTable.put(join.getBaseTableAlias(), join.getBaseTableName());
	        	tableAliasToTable.put(join.getReferencedTableAlias(),join.getReferencedTableName());
	        }
	        HashSet<String> requiredTables = new HashSet<>();
	       
	        
	        // getting all the tables in criteria
	        Criteria criteria = sql.getCriteria();
	        ArrayList<Column> criteriaColumns = new  ArrayList<Column>();
	        if(criteria!=null) {
	        
		        getCriteriaList(criteria, criteriaColumns);
		        for(Column critCol:criteriaColumns) {
		        	requiredTables.add(tableAliasToTable.get(critCol.getTableAlias()));
		        }
	        }
	        //Getting tables in select Columns
	        List<Column> selectColumns = sql.getSelectColumns();
	        List<Column> modSelectColumns = new ArrayList<Column>();
	        for(Column selectCol:selectColumns) {
	        	if(reqTables.contains(tableAliasToTable.get(selectCol.getTableAlias()))) {
	        		requiredTables.add(tableAliasToTable.get(selectCol.getTableAlias()));
	        		modSelectColumns.add(selectCol);
	        		
	        	}
	        }
	        //Getting tables in group by
	        List<Column> groupByColumns = sql.getGroupByColumns();
	        List<Column> modGroupByColumns = new ArrayList<Column>();
	        for(Column gbCol:groupByColumns) {
	        	
	        	if(reqTables.contains(tableAliasToTable.get(gbCol.getTableAlias()))) {
	        		requiredTables.add(tableAliasToTable.get(gbCol.getTableAlias()));
	        		modGroupByColumns.add(gbCol);
	        		
	        	}
	        }
	        //Getting tables in orderbyColumns
	        List<SortColumn> orderByColumns = sql.getSortColumns();
	        List<SortColumn> modOrderByColumns = new ArrayList<SortColumn>();
	        for(SortColumn sortCol:orderByColumns) {
	        	if(reqTables.contains(tableAliasToTable.get(sortCol.getTableAlias()))) {
	        		requiredTables.add(tableAliasToTable.get(sortCol.getTableAlias()));
	        		modOrderByColumns.add(sortCol);
	        	}
	        }
	        //now requiredtables are gained, from original sql we have to take the requred joins.
	        
	        int joinType = 2;
	        if(reqTables.contains("PurchaseOrder")) {
	        	joinType = 1;//To include the purchase requests that are not used for purchase orders
	        }
	        
	        SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));//Used Approvals Table as this is one necessary table
	        for(Join join:joins) {
	        	String refTable = join.getReferencedTableName();
	        	if(reqTables.contains(refTable) || requiredTables.contains(refTable)) {
	        		if(join.getCriteria() != null) {
						modifiedSql.addJoin(new Join(join.getBaseTableName(), join.getBaseTableAlias(), join.getReferencedTableName(), join.getReferencedTableAlias(), join.getCriteria(), joinType));
						
					}else {
						modifiedSql.addJoin(new Join(join.getBaseTableName(),join.getReferencedTableName(),join.getBaseTableColumns(),join.getReferencedTableColumns(),join.getBaseTableAlias(),join.getReferencedTableAlias(),joinType));
					}
	        	  
	        	}
	        }
	        
	        
	        modifiedSql.setCriteria(criteria);
	        modifiedSql.addSelectColumns(modSelectColumns);
	        modifiedSql.addGroupByColumns(modGroupByColumns);
	        modifiedSql.addSortColumns(modOrderByColumns);
	        // The original range is applied again together with the kept sort columns, because the
	        // paging needs a defined order.
	        if(sql.getRange()!=null) {
				DataAccessUtil.setRangeWithSort(modifiedSql, sql.getRange(), modOrderByColumns.toArray(new SortColumn[modOrderByColumns.size()]));
	        }
	        return modifiedSql; 
	    	
	    }
	    
	    /**
	     * One slot per approval row of the level, preferring the on-behalf approver over the
	     * approver when both exist. The result is null when the level has no ApprovalDetails rows.
	     */
	    public Long[] getExistingApproversInLevel( Long approvalLevelId) throws Exception {

	        Long[] approverIds = null;
	        DataObject approvalsDO = getApprovalsInLevel(approvalLevelId);
	        if (approvalsDO.containsTable("ApprovalDetails")) {
	            approverIds = new Long[approvalsDO.size("ApprovalDetails")];
	            int index = 0;
	            Iterator iter = approvalsDO.getRows("ApprovalDetails");
	            while (iter.hasNext()) {
	                Row approvalsRow = (Row) iter.next();
	                if(approvalsRow.getLong("OBO_APPROVERID") != null) {
	                	approverIds[index] = approvalsRow.getLong("OBO_APPROVERID");
	                }else {
	                	approverIds[index] = approvalsRow.getLong("APPROVERID");
	                }
	                index++;
	            }
	        }
	        return approverIds;
	    }
	    
	    /**
	     * The array has one slot per approval row; rows without an org role leave their slot null,
	     * so callers must skip nulls.
	     */
	    public Long[] getExistingOrgRolesInLevel( Long approvalLevelId) throws Exception {

	        Long[] roleIds = null;
	        DataObject approvalsDO = getApprovalsInLevel(approvalLevelId);
	        if (approvalsDO.containsTable("ApprovalDetails")) {
	            roleIds = new Long[approvalsDO.size("ApprovalDetails")];
	            int index = 0;
	            Iterator iter = approvalsDO.getRows("ApprovalDetails");
	            while (iter.hasNext()) {
	                Row approvalsRow = (Row) iter.next();
	                if(approvalsRow.getLong("ORG_ROLEID") != null) {
	                	roleIds[index] = approvalsRow.getLong("ORG_ROLEID");
	                }
	                index++;
	            }
	        }
	        return roleIds;
	    }
	    
	    /**
	     * Returns a single navigation path, /<plural>/<id>/attachments, for the module record. A
	     * blank plural name falls back to module + "s".
	     */
	    public ArrayList<NavigationInfo> getModuleNavInfo(Long moduleId, String module) throws Exception {

	    	ArrayList<NavigationInfo> navInfoList = new ArrayList<NavigationInfo>();
			Entity entity =  Entity.getByName(module);

			String pluralName = null;
			if (entity != null) {
				pluralName = entity.getPluralName();
			}
			pluralName = pluralName != null && !"".equals(pluralName.trim()) ? pluralName : module + "s";
			String urlPath = "/" + pluralName + "/" + moduleId + "/" + "attachments";
			NavigationInfo navigationInfo =  APIFrameworkUtil.getNavigationInfo(urlPath);
			navInfoList.add(navigationInfo);
			
			return navInfoList;
		}
	    
	    /**
	     * Requires a current API request: its user id lists the record's attachments, and its
	     * request path becomes the parent URL under which the referenced attachments are copied.
	     */
	    public JSONArray validateAttachmentsInNotification(JSONArray attachmentArray, String module, Long moduleId) throws Exception {

			ArrayList<NavigationInfo> navInfoList = getModuleNavInfo( moduleId, module);
			APIRequest apiRequest = APIContext.getAPIRequest();
			attachmentArray = modifyAttachmentsObject(attachmentArray, moduleId, null, apiRequest.userId, null, apiRequest.reqPath, navInfoList);

			return attachmentArray;
		}
	    
	    /**
	     * Collects every attachment at the path into outputArr keyed by id, so repeated ids
	     * collapse to one entry. While has_more_rows is set it calls itself with start_index 100
	     * higher, so 1 becomes 101 and then 201. A failed call throws SDPAPIException.
	     */
	    public void getAllAttachmentsBasedOnNav(NavigationInfo navInfo, JSONObject inputData,HashMap<Long, JSONObject> outputArr,Long userId) throws Exception{

			   APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", inputData, navInfo, null, null, userId, false, false, null, null, null, false);
			   if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
			       JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
                   if(!JSONObject.NULL.equals(resultJSON)) {
                       JSONArray attachments = resultJSON.optJSONArray(navInfo.getRefField().getName());
                       if(attachments != null && attachments.length() > 0){
                           for(int i = 0; i < attachments.length(); i++) {
                               JSONObject attachObj = attachments.optJSONObject(i);
                               if (!JSONObject.NULL.equals(attachObj)) {
                                   outputArr.put(attachObj.optLong("id"), attachObj);
                               }
                           }
                       }
                       
                       Boolean hasMore = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");
                       if(hasMore){
                           logger.log(Level.INFO, "Fetching next set of 100 values");
                           JSONObject listInfo = inputData.optJSONObject("list_info");
                           listInfo.put("start_index",listInfo.optInt("start_index") + 100);
                           inputData.put("list_info",listInfo);
                           getAllAttachmentsBasedOnNav(navInfo, inputData, outputArr, userId);
                       }
                   }
			   }
			   else {
			       throw new SDPAPIException(4001, "copied_from");
			   }
			}
	    
	    /**
	     * Returns null for null input. Attachments that belong to the listed parent records are
	     * copied onto a notification through AttachmentUtil and added as their copies, while every
	     * other entry is kept as given. A copy failure is only logged, so affected attachments can
	     * be missing from the result.
	     */
	    public JSONArray modifyAttachmentsObject(JSONArray attachArray, Long entityID, Long copiedFromModuleID, Long userId, String copiedFromModule, String parentURL, ArrayList<NavigationInfo> navInfoList) throws Exception {
			
			JSONArray newAttachments = null;
			if(attachArray != null ) {
				HashMap<Long, JSONObject> parentAttachments = new HashMap<Long, JSONObject>();//To get all parent attachments info
				if(navInfoList != null){
					for (Iterator itr = navInfoList.iterator(); itr.hasNext();) {
						NavigationInfo navInfo = (NavigationInfo) itr.next();
						JSONObject listInfo = new JSONObject();
						listInfo.put("start_index", "1");
						listInfo.put("row_count", "100");
						getAllAttachmentsBasedOnNav(navInfo, new JSONObject().put("list_info", listInfo), parentAttachments, userId);
					}
				}
				
				ArrayList<Long> attachmentsToCopy = new ArrayList<Long>();
				newAttachments = new JSONArray();
				for(int i = 0; i < attachArray.length(); i++) {
					JSONObject attachObj = attachArray.optJSONObject(i);
					if (!JSONObject.NULL.equals(attachObj)) {
						Long attachmentId = attachObj.optLong("id");
						if(parentAttachments.containsKey(attachmentId))
						{
							attachmentsToCopy.add(attachmentId);
						}
						else{
						    newAttachments.put(attachObj);
						}
					}
				}
				if(attachmentsToCopy.size() > 0){
					NavigationInfo newNav = SDPAPIUtil.getNavigationInfo(parentURL);
					APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachmentsToCopy, newNav, Entity.getByName("notification"), null, userId,"attachments" , "request");
					if(apiResult.er.getData() != null) {
					    // The copy result may be one object or an array; both are normalized to an
					    // array before they are appended.
					    JSONArray copiedAttachments = apiResult.er.getData() instanceof JSONObject ? new JSONArray().put((Object) apiResult.er.getData()) : new JSONArray((Object) apiResult.er.getData());
					    newAttachments.putAll(copiedAttachments);
					}
					if(apiResult.er.getFinalStatus() == MessageType.FAILED){
				        logger.log(Level.SEVERE, "Error while copying attachments to notification:{0} ", apiResult.er.getResultJSON(EntityOperation.ADD).optJSONObject("response_status"));
					}
				}
			}
			return newAttachments;
		}
	    
	    /**
	     * Reads the ALL_STATUS setting of SHOW_PENDING_APPROVALS; a missing value or an exception
	     * gives false.
	     */
	    public boolean showAllPendingApproval(){
	        
	       try{
	           boolean showAllPendingApproval = false;
	           String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALL_STATUS", "SHOW_PENDING_APPROVALS");
	           showAllPendingApproval = value!= null ? Boolean.parseBoolean(value): false;
	           return showAllPendingApproval;
	       }
	       catch(Exception xion){
	           logger.log(Level.SEVERE, "Exception while getting showAllPendingApproval ", xion);
	       }
	       
	       return false;
	    }
	    
	    /**
	     * License-specific collaborator class names keyed "<module>_<role>". The SCP request
	     * handler is put after the MSP one, so under both licenses the SCP name is the one kept.
	     */
	    private HashMap<String, String> getMSPRelatedMLAClasses(){
	    	
	    	HashMap<String, String> map = new HashMap<>();
	    	if(ServiceDeskUtil.isMSPLicense()) {
	    		map.put("purchase_order_validator", "com.calvodex.servicedesk.purchase.validator.MSPPurchaseApprovalValidator");
	    		map.put("release_handler", "com.calvodex.servicedesk.release.handler.MSPReleaseApprovalHandler");
	    		map.put("change_handler", "com.calvodex.servicedesk.changes.handler.MSPChangeApprovalHandler");
	    		map.put("change_validator", "com.calvodex.servicedesk.changes.validator.MSPChangeApprovalValidator");
	    		map.put("request_handler", "com.calvodex.servicedesk.workorder.approval.handler.MSPRequestMLAHandler");
	    	}
	    	if(ServiceDeskUtil.isSCPLicense()) {
	    		map.put("request_handler", "com.calvodex.servicedesk.workorder.approval.handler.SCPRequestMLAHandler");
	    	}
	    	return map;
	    }
	    
	    /**
	     * Resolves one collaborator in this order: license-specific class name, then for dynamic
	     * entities the class named in the "mla_module_classes" configuration, then the
	     * ALL_INSTANCES registry, then classObject. A module outside the supported list is still
	     * accepted when it is inactive, not a draft and created by the current user. Example:
	     * under an MSP license, "change" with "handler" finds "change_handler". Any exception
	     * falls back to the registry.
	     */
	    public Object getModuleMLAClassFromConfig(String module, String className, Object classObject) {

    		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
    		try {
    			SDModule sdModule = getApprovalSupportedModules().stream().filter(entity1 -> entity1.getName().equals(module)).findFirst().orElse(null);

    			if(sdModule == null){
    				SDModule inActiveSDModule = SDModuleUtil.getModuleDetails(module);
    				if (!inActiveSDModule.isDraft() && !inActiveSDModule.isActive() && inActiveSDModule.getCreatedBy().equals(SDPAPIUtil.getCurrentUser())) {
    					sdModule = inActiveSDModule;
    				}

    			}

    			if(sdModule != null) {
    				String moduelMLAClass = null;
    				if (getMSPRelatedMLAClasses().containsKey(module+"_"+className)) {
    					moduelMLAClass = getMSPRelatedMLAClasses().get(module+"_"+className);
    				}else if(sdModule.isDynamicEntity()) {
    					JSONObject configJSON = null;
    					if (sdModule.isCustomModule()) {
    						// Custom module configuration is read inside the module's own
    						// helpdesk; the finally block restores the thread's helpdesk id.
    						MDHThreadLocal.setHelpdeskId(sdModule.getHelpdeskId());
    						configJSON =  SDConfigurationUtil.getSubEntityConfigurations(sdModule, "approval_levels");
    					}else {
    						configJSON =  SDConfigurationUtil.getSubEntityConfigurations(sdModule.getName(), "approval_levels");
    					}
    					if(configJSON != null) {
    						if(configJSON.has("mla_module_classes")) {
    							moduelMLAClass = configJSON.getJSONObject("mla_module_classes").getString(className);
    						}
    					}
    				}
    				if(moduelMLAClass != null) {
    					// Configured class names are loaded and their getInstance invoked on every
    					// lookup, not cached in the registry.
    					Class handler = Class.forName(moduelMLAClass);
    					Method handlerMethod = handler.getMethod("getInstance", null);
    					return handlerMethod.invoke(handler, null);
    				}else {
    					// A module with a registry entry returns that entry's value even when it
    					// is null for this role; classObject is used only when the module has no
    					// registry entry at all.
    					return ALL_INSTANCES.get(module) != null ?  ALL_INSTANCES.get(module).get(className) : classObject;
    				}
    			}else {
    				return ALL_INSTANCES.get(module) != null ?  ALL_INSTANCES.get(module).get(className) : classObject;
    			}
    		}catch (Exception e) {
    			return ALL_INSTANCES.get(module) != null ?  ALL_INSTANCES.get(module).get(className) : classObject;
    		}finally {
    			MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
    		}


    	}
	    
	    /**
	     * Passes null as the default, so unknown modules yield a null handler, while the validator
	     * and transformer lookups below default to fresh base instances.
	     */
	    public MLAModuleHandler getMlaModuleHandler(String module) {

	    	MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) getModuleMLAClassFromConfig(module, "handler",null);
	    	return mlaModuleHandler;
	    }
	    
	    public MLAModuleValidator getMlaModuleValidator(String module){

	    	return  (MLAModuleValidator) getModuleMLAClassFromConfig(module, "validator", new MLAModuleValidator());
	    }
	    
	    public MLAModuleListener getMlaModuleListener(String module) {

	    	return (MLAModuleListener) getModuleMLAClassFromConfig(module, "listener",null);
	    }
	    
	    public MLAModuleTransformer getMlaModuleTransformer(String module)
	    {

	    	return (MLAModuleTransformer)  getModuleMLAClassFromConfig(module, "transformer", new MLAModuleTransformer());
	    }
	    
	    /**
	     * Level descendants count when the request or its original authorized operation is DELETE
	     * and the call is internal. Approval descendants count when the system user performs a
	     * DELETE. Any exception answers false.
	     */
	    public static boolean isFromCMSubEntityDelete(APIRequest apiRequest) {
	    	try {
	    		Entity entity = apiRequest.entity;
	    		if( isDescendantOfApprovalLevel (entity) ) {
	    			if( (apiRequest.authInfo!=null && EntityOperation.DELETE.equals(apiRequest.authInfo.originalEntityOperation)  ) || apiRequest.operation.equals(EntityOperation.DELETE)  ) {
	    				if(apiRequest.isInternalCall()) {
	    					return true;
	    				}
	    			}
	    		}
	    		else if( isDescendantOfApproval(entity) ) {
	    			if(apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) && EntityOperation.DELETE.equals(apiRequest.operation)   ) {
	    				return true;
	    			}
	    		}
	    		return false;
	    	}catch (Exception e) {
			}
	    	return false;
	    }
	    
	    /**
	     * Appends a history row to the module entity's history table, owned by the current user
	     * when no owner is given. fillHistoryDiffRow reads the last row of that table, so this
	     * must run first.
	     */
	    public static DataObject fillHistoryRow(String cm_module, DataObject dobj, String operation, Long operationOwnerId, Long instanceId) throws Exception {
	        operationOwnerId = (operationOwnerId == null) ? ServiceDeskUtil.getInstance().getUserId() : operationOwnerId;
	        Row r = new Row(Entity.getByName(cm_module).getHistoryTable());
	        r.set("OPERATION", operation);
	        r.set("OPERATIONOWNERID", operationOwnerId);
	         r.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
	        r.set("INSTANCE_ID", instanceId);
	        dobj.addRow(r);
	        return dobj;
	    }

	  
	    /**
	     * The diff row is linked to the HISTORYID of the last history row in the DataObject, and
	     * PREV_VALUE is set only when a previous value exists.
	     */
	    public static DataObject fillHistoryDiffRow(String cm_module, DataObject dobj, String columnName, Object prevValue, Object currentValue) throws Exception {
	       
	        Row historyDiffRow1 = new Row(Entity.getByName(cm_module).getHistoryDiffTable());
	        historyDiffRow1.set("COLUMNNAME", columnName);
	        if (prevValue != null) {
	            historyDiffRow1.set("PREV_VALUE", prevValue);
	        }
	        historyDiffRow1.set("CURRENT_VALUE", currentValue);
	        historyDiffRow1.set("HISTORYID", dobj.getLastRow(Entity.getByName(cm_module).getHistoryTable()).get("HISTORYID"));
	        dobj.addRow(historyDiffRow1);
	        return dobj;
	    }
	    
	    /**
	     * "comments" is localized directly. For other names, the entity is the operation name up
	     * to its last underscore, so "approval_update" gives "approval", and only fields of the
	     * approval entity are translated. An operation name with no underscore makes substring
	     * throw.
	     */
	    public String getDisplayNameForDiffColumn(String operationName, String fieldOrColumnName) {
	    	
	    	if("comments".equals(fieldOrColumnName)) {
	    		fieldOrColumnName = SDPAPIUtil.getI18NString("sdp.common.comments");
	    	}
	    	else {
				String entityName = operationName.substring(0,operationName.lastIndexOf("_"));
				if(entityName.equals("approval")) {
					Entity approvalEntity = Entity.getByName("approval");
					if(approvalEntity.getFieldByName(fieldOrColumnName)!=null){
						fieldOrColumnName = SDPAPIUtil.getI18NString(approvalEntity.getFieldByName(fieldOrColumnName).getDisplayKey());
					}
				}
			}
	    	return fieldOrColumnName;
	    }
	    
	    /**
	     * Get the name of the given refEntity Id.
	     * @param entityName
	     * @param refEntityID
	     * @return
	     * @throws Exception 
	     */
	    public Object getReferEntityValue(String entityName, Long refEntityID) throws Exception {
	    	
	    	// Partial data is looked up by entity and id, and only its "name" is returned; null or
	    	// empty data gives null.
	    	JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName(entityName), refEntityID);
	    	if(partialData!=null && partialData.length()!=0) {
	    		return partialData.getString("name");
	    	}
	    	return null;
	    }
	    
	    
	    /**
	     * Memoized per thread under "WORK_FLOW_APPROVAL_<entity><id>", for example
	     * "WORK_FLOW_APPROVAL_change42". Without a bridge the answer is false and is not stored.
	     */
	    public boolean isWorkFlowApproval(String entity, Long entityId) {
            if(MDHThreadLocal.getAdditionalInfo("WORK_FLOW_APPROVAL_" + entity + entityId) != null) {
                return (Boolean) MDHThreadLocal.getAdditionalInfo("WORK_FLOW_APPROVAL_" + entity + entityId);
            }
            if(sdpBridge != null) {
                boolean isWorkFlowapproval = sdpBridge.isWorkFlowApproval(entity, entityId);
                MDHThreadLocal.setAdditionalInfo("WORK_FLOW_APPROVAL_" + entity + entityId, isWorkFlowapproval);
                return isWorkFlowapproval;
            }
            return false;
        }
	    
	    /**
	     * The is_trashed flag is used when present; otherwise a non-null deleted_time marks the
	     * record as trashed. The entity handler must be a DefaultEntityHandler.
	     */
	    public boolean isTrashed(String module, Long moduleId) throws Exception {

			DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(module).getHandlerInstance();
			JSONObject json = handler.get(moduleId);
			if (json.has("is_trashed")) {
				return json.getBoolean("is_trashed");
			} else {
				return !(json.isNull("deleted_time"));
			}
		}
	    
	    /**
	     * Reads the APPROVAL_STATUS column of the module record from the table and primary column
	     * of the entity's identifier field.
	     */
	    public Long getApprovalStatusId(String module, Long moduleId) throws Exception {

	    	Entity entity = Entity.getByName(module);
			String mainTable = entity.getIdentifierField().getTableName();
			String pkCol = entity.getIdentifierField().getColumnName();
			Criteria crit = new Criteria(Column.getColumn(mainTable, pkCol), moduleId, 0);
			return DataAccessUtil.getInstance().get(mainTable, crit).getFirstRow(mainTable).getLong("APPROVAL_STATUS");
		}
}
