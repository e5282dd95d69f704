/*
 * Holds the values of a settings form as plain properties on top of whatever LanguageForm
 * provides, with a getter and setter for almost every field and no other behaviour. Nearly every
 * value is kept as text, including flags and numeric limits, so parsing and checking are left to
 * whoever reads the form. A few fields start with non-null defaults; two setters ignore null, so
 * those defaults survive a null write. Several accessor names differ from their field names, and
 * under the JavaBeans naming rules the property name comes from the accessor, not the field. No
 * accessor depends on another, so calls may come in any order.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.form.LanguageForm;

/**
 * Has no constructor of its own, so a new instance keeps the field initializers below: explicit
 * defaults where given, otherwise null for references and false for primitive booleans.
 */
public class SettingsForm extends LanguageForm {
	private String dnsName;
	private String attachmentPath;
	/**
	 * Stored as text, so a value such as "abc" is kept as given until a caller tries to turn it
	 * into a number.
	 */
	private String attachmentSize;
	private String showFreeAnswers;
	/**
	 * Reached through getLogCheck/setLogCheck, so the bean property is logCheck, which differs in
	 * case from this field's name.
	 */
	private String logcheck;
	/**
	 * Reached through getSSPCustomizationType/setSSPCustomizationType; by JavaBeans
	 * decapitalization, a name whose first two letters are capitals keeps its case, so the
	 * property is SSPCustomizationType.
	 */
	private String sspCustomizationType;
        private String headSubmit;
        private String taskShow;
	private String reqSearch;
	/**
	 * Reached through getReqDetail/setReqDetail, so the property name is reqDetail with a capital
	 * D.
	 */
	private String reqdetail;
	private String editIncident;
	private String editService;
	private String currency;
	private String currencySymbol;
	private String solSelfApprove;
	private String addUser;
	private String localAuth;
	private String showAssocWS;
	private String addLogin;
	private String emailIDBased;
	private String unAuthorizedView;
	private String processEmailFromNewUser;
	private String quickCreate;
	private String remoteDA;
	private String selectAsset;
	private String reqCloseOption;
	private String reqReOpenOption;
	private String onholdOption;
	private String reqGlobalReOpenOption;
	private String approvalRestrictionType;
	private String advancedApprovalRestriction;
	/**
	 * Reached through getReOpenAge/setReOpenAge, so the property is reOpenAge even though the
	 * field is spelled reopenAge.
	 */
	private String reopenAge;
	private String showSiteDetails;
	private String weekStartDay;
	private String stopTimer;
	private String stopTimerStatus;
	private String showApprovalTab;
	private String mergeTemplates;
	private String disableDefaultTemplate;
	/**
	 * trashTimeLimit, ohVersionDeleteLimit and historyRecordsLimit are limits held as text;
	 * nothing in this class checks that they are numeric or within any range.
	 */
	private String trashTimeLimit;
	private String ohVersionDeleteLimit;
	private String historyRecordsLimit;
	private String allowMobileAppsForRequester;
	private String taskClosed_Completed;
	private String autoSuggestForRequesters;
	private String statusCommentForRequest;
	private String approvalReminder;
	private String stopApprovalReminderNotifBasedOnCount;
	private String approvalClarifReminder;
	private String stopApprovalClarifReminderNotifBasedOnCount ;
	/**
	 * Holds the text "false", not a boolean, until its setter runs; that setter has no null check,
	 * so it can still be set to null.
	 */
	private String cleanClosedWOSystemNotificationEnabled = "false";
	/**
	 * Reached only through getApprovalRequiresLogin/setApprovalRequiresLogin, so the bean property
	 * is approvalRequiresLogin; its setter ignores null, so the "false" default stays until a
	 * non-null value arrives.
	 */
	private String isApprovalLoginEnabled = "false";
	/**
	 * Primitive flags whose accessors drop the "is" prefix, so the properties are
	 * approveIfRequesterIsAppr and approveIfAlreadyApproved.
	 */
	private boolean isApproveIfRequesterIsAppr = false;
	private boolean isApproveIfAlreadyApproved = false;
	private String approvalReplyActionEnabled = "false";
	/**
	 * Starts as "false"; setEnableAcknowledgeNotification skips null, so this field is never null
	 * unless a subclass writes it directly.
	 */
	private String enableAcknowledgeNotification = "false";
	private String reqProjectOption;
	/**
	 * Primitive booleans here start as false by language rule, and their setters take a primitive,
	 * so they can never hold null.
	 */
	private boolean hideSolutionToReq;
	private boolean hideForwardSolutionToReq;
	private String inc_nonOperationalHours;
	private boolean worklogTypeMandatory;
	private String autoFillStartEndTime;
	private boolean enableAccountLocked;
	/**
	 * Boxed Integer with no initializer: it is null until set, and a caller that unboxes it before
	 * then, for example into an int, gets a NullPointerException.
	 */
	private Integer timePeriod;
	private Integer noOfTries;
	private boolean showCostToReq = false;
	private boolean showCostToApprover = false;
	private boolean allowCancelRequestDirectly;
	private String approvalPreview;
	private String printPreview;
	/**
	 * The setter stores the array it is given and the getter returns that same array, so a change
	 * made to an element by either side shows up for the other.
	 */
	private String[] portalList;
	private boolean mandateApprovalComments = false;
    private String actionNameForMandateComments;
	private String userRestrictedFields;
	private String userFieldRestrictionType ;
	private String techRestrictedFields;
	private String techFieldRestrictionType ;
	/**
	 * Boxed flag that starts as Boolean.FALSE, but its setter takes a Boolean, so passing null
	 * replaces the default with null.
	 */
	private Boolean openNotificationAsNewTab = Boolean.FALSE;

	public String getUserRestrictedFields() {
		return userRestrictedFields;
	}

	public void setUserRestrictedFields(String userRestrictedFields) {
		this.userRestrictedFields = userRestrictedFields;
	}

	public String getUserFieldRestrictionType() {
		return userFieldRestrictionType;
	}

	public void setUserFieldRestrictionType(String userFieldRestrictionType) {
		this.userFieldRestrictionType = userFieldRestrictionType;
	}

	public String getTechRestrictedFields() {
		return techRestrictedFields;
	}

	public void setTechRestrictedFields(String techRestrictedFields) {
		this.techRestrictedFields = techRestrictedFields;
	}

	public String getTechFieldRestrictionType() {
		return techFieldRestrictionType;
	}

	public void setTechFieldRestrictionType(String techFieldRestrictionType) {
		this.techFieldRestrictionType = techFieldRestrictionType;
	}

	public void setAutoSuggestForRequesters(String autoSuggestForRequesters) {
		this.autoSuggestForRequesters=autoSuggestForRequesters;
	}
	
	public String getAutoSuggestForRequesters() {
		return autoSuggestForRequesters;
	}
                
	public void setApprovalReminder(String approvalReminder) {
		this.approvalReminder=approvalReminder;
	}
	
	public String getApprovalReminder() {
		return approvalReminder;
	}
	
	public void setStopApprovalReminderNotifBasedOnCount(String stopApprovalReminderNotifBasedOnCount) {
		this.stopApprovalReminderNotifBasedOnCount=stopApprovalReminderNotifBasedOnCount;
	}
	
	public String getStopApprovalReminderNotifBasedOnCount() {
		return stopApprovalReminderNotifBasedOnCount;
	}
        
	public void setApprovalClarifReminder(String approvalClarifReminder) {
		this.approvalClarifReminder=approvalClarifReminder;
	}
	
	public String getApprovalClarifReminder() {
		return approvalClarifReminder;
	}
	
	public void setStopApprovalClarifReminderNotifBasedOnCount(String stopApprovalClarifReminderNotifBasedOnCount) {
		this.stopApprovalClarifReminderNotifBasedOnCount=stopApprovalClarifReminderNotifBasedOnCount;
	}
	
	public String getStopApprovalClarifReminderNotifBasedOnCount() {
		return stopApprovalClarifReminderNotifBasedOnCount;
	}
        
	public void setCleanClosedWOSystemNotificationEnabled(String cleanClosedWOSystemNotificationEnabled) {
		this.cleanClosedWOSystemNotificationEnabled=cleanClosedWOSystemNotificationEnabled;
	}
	
	public String getCleanClosedWOSystemNotificationEnabled() {
		return cleanClosedWOSystemNotificationEnabled;
	}
        
	public void setApprovalReplyActionEnabled(String approvalReplyActionEnabled) {
		this.approvalReplyActionEnabled=approvalReplyActionEnabled;
	}
	
	public String getApprovalReplyActionEnabled() {
		return approvalReplyActionEnabled;
	}
        
    /**
     * The null check keeps the previous value when null is passed: after construction,
     * setEnableAcknowledgeNotification(null) leaves "false" in place. Any non-null text, including
     * "", replaces it.
     */
    public void setEnableAcknowledgeNotification(String enableAcknowledgeNotification) {
        if(enableAcknowledgeNotification != null){
            this.enableAcknowledgeNotification = enableAcknowledgeNotification;
        }
    }

    public String getEnableAcknowledgeNotification() {
        return enableAcknowledgeNotification;
    }

	public void setStatusCommentForRequest(String statusCommentForRequest) {
		this.statusCommentForRequest = statusCommentForRequest;
	}

	public String getStatusCommentForRequest() {
		return statusCommentForRequest;
	}

	public void setEmailIDBased(String emailIDBased) {
		this.emailIDBased = emailIDBased;
	}

	public String getEmailIDBased() {
		return emailIDBased;
	}
	
	public String getSolSelfApprove() {
		return solSelfApprove;
	}

	public void setSolSelfApprove(String solSelfApprove) {
		this.solSelfApprove = solSelfApprove;
	}

	public String getDnsName() {
		return dnsName;
	}

	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	public String getShowFreeAnswers() {
		return showFreeAnswers;
	}

	/**
	 * The parameter is named showAnswers, but it is written to showFreeAnswers, and the property
	 * stays showFreeAnswers because it is named from the accessors.
	 */
	public void setShowFreeAnswers(String showAnswers) {
		this.showFreeAnswers = showAnswers;
	}
	public String getTaskShow() {
		return taskShow;
	}

	public void setTaskShow(String taskShow) {
		this.taskShow = taskShow;
	}
	public String getReqSearch() {
		return reqSearch;
	}

	public void setReqSearch(String reqSearch) {
		this.reqSearch = reqSearch;
	}
	/**
	 * Reads the field logcheck; together with setLogCheck this forms the logCheck property.
	 */
	public String getLogCheck() {
		return logcheck;
	}

	public void setLogCheck(String logcheck) {
		this.logcheck = logcheck;
	}

	/**
	 * The space before the parenthesis does not affect the method name; the property is
	 * SSPCustomizationType.
	 */
	public String getSSPCustomizationType () {
		return sspCustomizationType;
	}

	public void setSSPCustomizationType (String sspCustomizationType) {
		this.sspCustomizationType = sspCustomizationType;
	}

	public String getHeadSubmit() {
		return headSubmit;
	}

	public void setHeadSubmit(String headSubmit) {
		this.headSubmit = headSubmit;
	}
	/**
	 * Reads reqdetail; together with setReqDetail this forms the reqDetail property.
	 */
	public String getReqDetail() {
		return reqdetail;
	}

	public void setReqDetail(String reqdetail) {
		this.reqdetail = reqdetail;
	}
	public String getEditIncident() {
		return editIncident;
	}

	public void setEditIncident(String editIncident) {
		this.editIncident = editIncident;
	}
	public void setApprovalPreview(String approvalPreview) {
		this.approvalPreview = approvalPreview;
	}

	public String getApprovalPreview() {
		return approvalPreview;
	}
	public void setPrintPreview(String printPreview) {
		this.printPreview = printPreview;
	}

	public String getPrintPreview() {
		return printPreview;
	}
	public String getEditService() {
		return editService;
	}

	public void setEditService(String editService) {
		this.editService = editService;
	}
	
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}
	
	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}
	public String getUnAuthorizedView() {
		return unAuthorizedView;
	}

	public void setUnAuthorizedView(String unAuthorizedView) {
		this.unAuthorizedView = unAuthorizedView;
	}
	public void setAddUser(String addUser) {
		this.addUser = addUser;
	}

	public String getAddUser() {
		return addUser;
	}
	
	public void setLocalAuth(String localAuth) {
		this.localAuth = localAuth;
	}

	public String getLocalAuth() {
		return localAuth;
	}
	public void setAddLogin(String addLogin) {
		this.addLogin = addLogin;
	}

	public String getAddLogin() {
		return addLogin;
	}
	public void setProcessEmailFromNewUser(String processEmailFromNewUser) {
		this.processEmailFromNewUser = processEmailFromNewUser;
	}

	public String getProcessEmailFromNewUser() {
		return processEmailFromNewUser;
	}
	

	public void setQuickCreate(String quickCreate) {
		this.quickCreate = quickCreate;
	}

	public String getQuickCreate() {
		return quickCreate;
	}
	
	public String getShowAssocWS() {
		return showAssocWS;
	}

	public void setShowAssocWS(String showAssocWS) {
		this.showAssocWS = showAssocWS;
	}
	public String getRemoteDA() {
		return remoteDA;
	}

	public void setRemoteDA(String remoteDA) {
		this.remoteDA = remoteDA;
	}
	public void setSelectAsset(String selectAsset) {
		this.selectAsset = selectAsset;
	}

	public String getSelectAsset() {
		return selectAsset;
	}
	public String getReqCloseOption() {
		return reqCloseOption;
	}

	public void setReqCloseOption(String reqCloseOption) {
		this.reqCloseOption = reqCloseOption;
	}

	public String getReqReOpenOption() {
		return reqReOpenOption;
	}

	public void setReqReOpenOption(String reqReOpenOption) {
		this.reqReOpenOption = reqReOpenOption;
	}

	public String getReqGlobalReOpenOption() {
		return reqGlobalReOpenOption;
	}

	public void setReqGlobalReOpenOption(String reqGlobalReOpenOption) {
		this.reqGlobalReOpenOption = reqGlobalReOpenOption;
	}

	public void setApprovalRestrictionType(String approvalRestrictionType){
		this.approvalRestrictionType=approvalRestrictionType;
	}
	public String getApprovalRestrictionType() {
		return approvalRestrictionType;
	}

	public void setAdvancedApprovalRestriction(String advancedApprovalRestriction){
		this.advancedApprovalRestriction=advancedApprovalRestriction;
	}
	public String getAdvancedApprovalRestriction() {
		return advancedApprovalRestriction;
	}

	public String getOnholdOption() {
		return onholdOption;
	}

	public void setOnholdOption(String onholdOption) {
		this.onholdOption = onholdOption;
	}

	/**
	 * Reads reopenAge; together with setReOpenAge this forms the reOpenAge property.
	 */
	public String getReOpenAge() {
		return reopenAge;
	}

	public void setReOpenAge(String reopenAge) {
		this.reopenAge = reopenAge;
	}

	public String getWeekStartDay() {
		return weekStartDay;
	}

	public void setWeekStartDay(String weekStartDay) {
		this.weekStartDay = weekStartDay;
	}

	public void setStopTimer(String stopTimer) {
		this.stopTimer = stopTimer;
	}

	public String getStopTimer() {
		return stopTimer;
	}

	/**
	 * The parameter named status is written to stopTimerStatus; the value is stored with no check
	 * against any set of allowed statuses.
	 */
	public void setStopTimerStatus(String status) {
		this.stopTimerStatus = status;
	}

	public String getStopTimerStatus() {
		return stopTimerStatus;
	}

	/**
	 * The parameter name is shared with setStopTimerStatus, but this setter writes
	 * showApprovalTab, and the two fields are independent.
	 */
	public void setShowApprovalTab(String status) {
		this.showApprovalTab = status;
	}

	public String getShowApprovalTab() {
		return showApprovalTab;
	}
	public String getShowSiteDetails() {
		return showSiteDetails;
	}

	public void setShowSiteDetails(String showSiteDetails) {
		this.showSiteDetails = showSiteDetails;
	}

	public void setDisableDefaultTemplate(String disableDefaultTemplate) {
		this.disableDefaultTemplate = disableDefaultTemplate;
	}

	public String getDisableDefaultTemplate () {
        	return disableDefaultTemplate;
	}

	 public String getTrashTimeLimit () {
                return trashTimeLimit;
        }

        public void setTrashTimeLimit (String trashTimeLimit) {
                this.trashTimeLimit = trashTimeLimit;
        }
        /**
         * The parameter deleteLimit is stored as given in ohVersionDeleteLimit; no conversion is
         * done.
         */
        public void setOhVersionDeleteLimit(String deleteLimit) {
        	this.ohVersionDeleteLimit = deleteLimit;
        }
        public String getOhVersionDeleteLimit () {
        	return ohVersionDeleteLimit;
        }
	public void setMergeTemplates(String mergeTemplates) {
		this.mergeTemplates = mergeTemplates;
	}

	public String getMergeTemplates() {
		return mergeTemplates;
	}

	public String getAttachmentSize() {
		return attachmentSize;
	}

	public void setAttachmentSize(String attachmentSize) {
		this.attachmentSize = attachmentSize;
	}
	public String getReqProjectOption() {
		return reqProjectOption;
	}

	public void setReqProjectOption(String reqProjectOption) {
		this.reqProjectOption = reqProjectOption;
	}
	public String getAllowMobileAppsForRequester() {
		return allowMobileAppsForRequester;
	}

	/**
	 * The parameter tempAllowMobileAppsForRequester is stored unchanged in
	 * allowMobileAppsForRequester.
	 */
	public void setAllowMobileAppsForRequester(String tempAllowMobileAppsForRequester) {
		this.allowMobileAppsForRequester = tempAllowMobileAppsForRequester;
	}
    
 	/**
 	 * The underscore is part of the name, so the bean property is inc_nonOperationalHours.
 	 */
 	public String getInc_nonOperationalHours()
	{
		return inc_nonOperationalHours;
	}
	public void setInc_nonOperationalHours(String inc_nonOperationalHours)
	{
		this.inc_nonOperationalHours = inc_nonOperationalHours;
	}
        
        public String getAutoFillStartEndTime() {
        	return autoFillStartEndTime;
        }

        public void setAutoFillStartEndTime(String autoFillStartEndTime) {
        	this.autoFillStartEndTime = autoFillStartEndTime;
      }

	/**
	 * Boolean properties here use a "get" read method rather than "is"; JavaBeans accepts either
	 * for a boolean, so the property is still hideSolutionToReq.
	 */
	public void setHideSolutionToReq(boolean hideSolutionToReq){
		this.hideSolutionToReq=hideSolutionToReq;
	}

	public boolean getHideSolutionToReq(){
		return this.hideSolutionToReq;
	}
	
	public void setHideForwardSolutionToReq(boolean hideForwardSolutionToReq){
		this.hideForwardSolutionToReq=hideForwardSolutionToReq;
	}

	public boolean getHideForwardSolutionToReq(){
		return this.hideForwardSolutionToReq;
	}

	public void setEnableAccountLocked(boolean enableAccountLocked){
		this.enableAccountLocked=enableAccountLocked;
	}

	/**
	 * A plain flag with no link to timePeriod or noOfTries; any relation between the three is left
	 * to callers.
	 */
	public boolean getEnableAccountLocked(){
		return this.enableAccountLocked;
	}

      /**
       * Returns null until setTimePeriod is called with a value, because the field has no
       * initializer.
       */
      public Integer getTimePeriod() {
                return timePeriod;
        }

       public void setTimePeriod(Integer timePeriod) {
                this.timePeriod = timePeriod;
        }

	public Integer getNoOfTries() {
		return noOfTries;
	}

	/**
	 * Accepts null as well as any integer, negative or zero included; nothing here bounds the
	 * count.
	 */
	public void setNoOfTries(Integer noOfTries) {
		this.noOfTries = noOfTries;
	}
       /**
        * Starts as the text "DueBy"; the setter below has no null check, so it can overwrite that
        * default with null.
        */
       private String backupTechConfiguration = "DueBy";
       public void setBackupTechConfiguration (String backupTechConfiguration) {
           this.backupTechConfiguration = backupTechConfiguration ;
       }
       public String getBackupTechConfiguration () {
           return backupTechConfiguration ;
       }
	
	//Proxy changes start
	private String proxyServer = null;
	/**
	 * Proxy settings start as null; the explicit initializers match the language default, and null
	 * means no value has been set yet.
	 */
	private String proxyPort = null;
	private String proxyUsername = null;
	private String proxyPassword = null;
	/**
	 * Kept separately from proxyPassword: setProxyPassword does not change this flag and
	 * setProxyPasswordSet does not change the password, so a caller must set both for them to
	 * agree.
	 */
	private boolean proxyPasswordSet = false;
	private String allowNonLoginSolutionView;
	
	public String getProxyServer() {
		return proxyServer;
	}

	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}
	
	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}
	
	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}
	
	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	
	/**
	 * The only accessor here that uses the "is" prefix; the property it forms is proxyPasswordSet.
	 */
	public boolean isProxyPasswordSet() {
		return proxyPasswordSet;
	}

	public void setProxyPasswordSet(boolean proxyPasswordSet) {
		this.proxyPasswordSet = proxyPasswordSet;
	}
	//Proxy changes end
	
	public void setAllowNonLoginSolutionView (String allowNonLoginSolutionView){
	    this.allowNonLoginSolutionView = allowNonLoginSolutionView;
	}
	public String getAllowNonLoginSolutionView(){
	    return allowNonLoginSolutionView;
	}
       /**
        * Declared after other members but, like every field initializer, set before any
        * constructor body runs, so it reads false from the start.
        */
       private boolean showAllSites = false;   
        public void setShowAllSites(boolean showAllSites){
	    this.showAllSites = showAllSites;
	}
	public boolean getShowAllSites(){
	    return this.showAllSites;
	}
	
	private boolean hideReqHistoryForRequester = false;
	private String allowTechToCreateRT;

        public void setHideReqHistoryForRequester(boolean hideReqHistoryForRequester){
            this.hideReqHistoryForRequester=hideReqHistoryForRequester;
        }

        public boolean getHideReqHistoryForRequester(){
                return this.hideReqHistoryForRequester;
        }
    
        public void setWorklogTypeMandatory(boolean worklogTypeMandatory){
            this.worklogTypeMandatory=worklogTypeMandatory;
        }

        public boolean getWorklogTypeMandatory(){
                return this.worklogTypeMandatory;
        }
      
        /**
         * Like setEnableAcknowledgeNotification, this setter ignores null:
         * setApprovalRequiresLogin(null) keeps the current value, which is "false" on a new
         * instance.
         */
        public void setApprovalRequiresLogin(String isApprovalLoginEnabled) {
            if(isApprovalLoginEnabled != null){
                this.isApprovalLoginEnabled = isApprovalLoginEnabled;
            }
        }

        /**
         * Returns the field isApprovalLoginEnabled; the accessor name, not the field name, gives
         * the property approvalRequiresLogin.
         */
        public String getApprovalRequiresLogin() {
            return this.isApprovalLoginEnabled;
        }
	
	public void setShowCostToApprover(boolean showCostToApprover)
    {
        this.showCostToApprover=showCostToApprover;
    }    
    public boolean getShowCostToApprover()
    {
        return this.showCostToApprover;
    }
	 public void setShowCostToReq(boolean showCostToReq)
    {
        this.showCostToReq=showCostToReq;
    }    
    public boolean getShowCostToReq()
    {
        return this.showCostToReq;
    }
    /**
     * Keeps the caller's array reference rather than a copy, so later changes to its elements also
     * change what getPortalList returns.
     */
    public void setPortalList(String[] portalList){
        this.portalList=portalList;
    }
    public String[] getPortalList(){
        return portalList;
    }
    /**
     * Writes isApproveIfRequesterIsAppr; the property is approveIfRequesterIsAppr because the "is"
     * in the field name is not part of the accessor names.
     */
    public void setApproveIfRequesterIsAppr(boolean isApproveIfRequesterIsAppr) {
        this.isApproveIfRequesterIsAppr = isApproveIfRequesterIsAppr;
    }

    public boolean getApproveIfRequesterIsAppr() {
        return this.isApproveIfRequesterIsAppr;
    }
    public void setApproveIfAlreadyApproved(boolean isApproveIfAlreadyApproved) {
        this.isApproveIfAlreadyApproved = isApproveIfAlreadyApproved;
    }

    public boolean getApproveIfAlreadyApproved() {
        return this.isApproveIfAlreadyApproved;
    }
    
    /**
     * The accessor names give the property allowTechCreateReplyTemplate, while the value is stored
     * in allowTechToCreateRT.
     */
    public void setAllowTechCreateReplyTemplate(String allowTechToCreateRT){
        this.allowTechToCreateRT = allowTechToCreateRT;
    }
    public String getAllowTechCreateReplyTemplate(){
        return this.allowTechToCreateRT;
    }
    /**
     * moveStatus, moveConfiguration and moveClosureCode have no access modifier, so code in the
     * same package can read or write them directly without going through these accessors.
     */
    String moveStatus = null;
    public String getMoveStatus(){
        return this.moveStatus;
    }
    public void setMoveStatus(String moveStatus){
        this.moveStatus=moveStatus;
    }
    String moveConfiguration =null;
    public String getMoveConfiguration(){
        return this.moveConfiguration;
    }
    public void setMoveConfiguration(String moveConfiguration){
        this.moveConfiguration=moveConfiguration;
    }
    String moveClosureCode =null;
    public String getMoveClosureCode(){
        return this.moveClosureCode;
    }
    public void setMoveClosureCode(String moveClosureCode){
        this.moveClosureCode=moveClosureCode;
    }
    
    /**
     * Starts as null; the getter returns that null until setAllowLoginClose is called.
     */
    private String allowLoginClose ;
    public String getAllowLoginClose() {
        return this.allowLoginClose;
    }
    public void setAllowLoginClose(String allowLoginClose) {
        this.allowLoginClose=allowLoginClose;
    }
    
    private String allowNotificationPreferencesModification ;
    /**
     * The parameter named value is stored unchanged in allowNotificationPreferencesModification.
     */
    public void setAllowNotificationPreferencesModification(String value) {
            this.allowNotificationPreferencesModification = value;
    }

    public String getAllowNotificationPreferencesModification() {
            return this.allowNotificationPreferencesModification;
    }   

    /**
     * Primitive flag, so this returns false rather than null when nothing has been set.
     */
    public boolean getAllowCancelRequestDirectly() {
        return this.allowCancelRequestDirectly;
    }

    public void setAllowCancelRequestDirectly(boolean allowCancelRequestDirectly) {
        this.allowCancelRequestDirectly=allowCancelRequestDirectly;
    }
    /**
     * mandateApprovalComments and actionNameForMandateComments are stored independently; nothing
     * here requires an action name when the flag is true.
     */
    public boolean getMandateApprovalComments() {
        return this.mandateApprovalComments;
    }
    public void setMandateApprovalComments(boolean mandateApprovalComments) {
        this.mandateApprovalComments=mandateApprovalComments;
    }

    public String getActionNameForMandateComments() {
        return actionNameForMandateComments;
    }
    public void setActionNameForMandateComments(String actionNameForMandateComments) {
        this.actionNameForMandateComments = actionNameForMandateComments;
    }
    private String appTimeZone;
    private String appDateFormat;
    private String appTimeFormat;
    /**
     * These Boolean fields start as autoboxed false, but their setters take Boolean, so null can
     * replace any of them and a caller that unboxes the getter's result would then get a
     * NullPointerException.
     */
    private Boolean langOverwrite = false;
    private Boolean siteTimezoneOverwrite = false;
    private Boolean personalizeTimezoneOverwrite = false;
    private Boolean dateFormatOverwrite = false;
    private Boolean timeFormatOverwrite = false;

	/**
	 * Holds the whole value as one String; nothing here splits it into separate entries.
	 */
	private String hideLLMConfigurationVendorsList;

    /**
     * The timezone, date format and time format are stored as text without being parsed, so a bad
     * pattern or zone id is not caught here.
     */
    public void setAppTimeZone(String timezone) {
        this.appTimeZone=timezone;
    }

    public String getAppTimeZone() {
        return appTimeZone;
    }  

    public void setAppDateFormat(String dateformat) {
        this.appDateFormat=dateformat;
    }

    public String getAppDateFormat() {
        return appDateFormat;
    }  

    public void setAppTimeFormat(String timeformat) {
        this.appTimeFormat=timeformat;
    }

    public String getAppTimeFormat() {
        return appTimeFormat;
    }  

    public Boolean getLangOverwrite() {
        return langOverwrite;
    }

    public void setLangOverwrite(Boolean langOverwrite) {
        this.langOverwrite = langOverwrite;
    }

    public Boolean getSiteTimezoneOverwrite() {
        return siteTimezoneOverwrite;
    }

    public void setSiteTimezoneOverwrite(Boolean siteTimezoneOverwrite) {
        this.siteTimezoneOverwrite = siteTimezoneOverwrite;
    }

    public Boolean getPersonalizeTimezoneOverwrite() {
        return personalizeTimezoneOverwrite;
    }

    public void setPersonalizeTimezoneOverwrite(Boolean personalizeTimezoneOverwrite) {
        this.personalizeTimezoneOverwrite = personalizeTimezoneOverwrite;
    }

    public Boolean getDateFormatOverwrite() {
        return dateFormatOverwrite;
    }

    public void setDateFormatOverwrite(Boolean dateFormatOverwrite) {
        this.dateFormatOverwrite = dateFormatOverwrite;
    }

    public Boolean getTimeFormatOverwrite() {
        return timeFormatOverwrite;
    }

    public void setTimeFormatOverwrite(Boolean timeFormatOverwrite) {
        this.timeFormatOverwrite = timeFormatOverwrite;
    }
    /**
     * Returns the text exactly as it was set; converting it into a numeric limit is left to the
     * caller.
     */
    public String getHistoryRecordsLimit() {
        return historyRecordsLimit;
    }

    public void setHistoryRecordsLimit(String historyRecordsLimit) {
        this.historyRecordsLimit = historyRecordsLimit;
    }
    /**
     * Accepts null, which replaces the Boolean.FALSE default, so getOpenNotificationAsNewTab can
     * return null after such a call.
     */
    public void setOpenNotificationAsNewTab(Boolean openNotificationAsNewTab){
        this.openNotificationAsNewTab = openNotificationAsNewTab;
        
    }
    public Boolean getOpenNotificationAsNewTab(){
        return this.openNotificationAsNewTab;
                
    }

    public String getHideLLMConfigurationVendorsList() {
        return hideLLMConfigurationVendorsList;
    }

    /**
     * Stores the value as given, null included, with no trimming or checking.
     */
    public void setHideLLMConfigurationVendorsList(String hideLLMConfigurationVendorsList) {
        this.hideLLMConfigurationVendorsList = hideLLMConfigurationVendorsList;
    }
}
