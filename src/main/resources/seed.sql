-- First-start data: the default helpdesk, organization and site, the system user, one
-- administrator holding every role, and the settings rows the jobs read. The administrator's API
-- key is not here: the start generates it at random.

INSERT INTO HelpDeskDetails (NAME, ISDEFAULT) VALUES ('IT Helpdesk', TRUE);
INSERT INTO SDOrganization (NAME) VALUES ('Base Site');
INSERT INTO SiteDefinition (SITEID, ISDEFAULTSITE) SELECT ORG_ID, TRUE FROM SDOrganization WHERE NAME = 'Base Site';

INSERT INTO AaaUser (FIRST_NAME) VALUES ('System'), ('administrator');
INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, LOWER(FIRST_NAME), '-' FROM AaaUser;
INSERT INTO AaaAccount (LOGIN_ID) SELECT LOGIN_ID FROM AaaLogin;
INSERT INTO SDUser (USERID, FIRSTNAME, SITEID) SELECT USER_ID, FIRST_NAME, (SELECT SITEID FROM SiteDefinition) FROM AaaUser;

-- Roles are the permission names the code checks.
INSERT INTO AaaRole (NAME) VALUES ('SDAdmin'), ('ViewPurchaseOrder'), ('CreatePurchaseOrder'), ('ModifyPurchaseOrder'),
  ('DeletePurchaseOrder'), ('ViewPR'), ('CreatePR'), ('ModifyPR');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r WHERE l.NAME = 'administrator';

-- Module switches, plain edition.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('Purchase', 'PurchaseRequest', 'true'),
  ('Purchase', 'PurchaseOrder', 'true');

-- Contract import from a spreadsheet
INSERT INTO AaaRole (NAME) VALUES ('CreateContract'), ('ModifyContract');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
  WHERE l.NAME = 'administrator' AND r.NAME IN ('CreateContract', 'ModifyContract');

-- Notification templates and the settings form
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('Edition', 'MSP', 'false'),
  ('Edition', 'AssetBuild', 'false'),
  ('Module', 'ServiceCatalog', 'true'),
  ('Module', 'CustomModule', 'false');
INSERT INTO NotificationContent (NOTIFICATIONTYPE, MODULE, DISPLAYNAME, SUBJECT, CONTENT)
  SELECT T, 'Purchase', 'sdp.notification.type.' || T, S, '<p>' || S || '.</p><p>' || C || '</p>' FROM (VALUES
  ('POPendingApprovalNotification', 'Purchase order $PO waits for your approval', 'Name: $POName, requested by $Requester, vendor $Vendor, total $TotalPrice.'),
  ('POApprovedNotification', 'Purchase order $PO is approved', 'Name: $POName, vendor $Vendor, total $TotalPrice.'),
  ('PORejectedNotification', 'Purchase order $PO is rejected', 'Name: $POName, vendor $Vendor, total $TotalPrice.'),
  ('POCanceledNotification', 'Purchase order $PO is canceled', 'Name: $POName, vendor $Vendor, total $TotalPrice.'),
  ('PRPendingApprovalNotification', 'Purchase request $PR waits for your approval', 'Requested by $Requester, required by $DateRequired.'),
  ('PRApprovedNotification', 'Purchase request $PR is approved', 'Status: $Status.'),
  ('PRRejectedNotification', 'Purchase request $PR is rejected', 'Status: $Status.'),
  ('PRCloseNotification', 'Purchase request $PR is closed', 'Status: $Status.'),
  ('PRCancelNotification', 'Purchase request $PR is canceled', 'Status: $Status.'),
  ('PRReceivedNotification', 'Purchase request $PR is received', 'Shipping: $ShippingDetails.'),
  ('PRPartiallyReceivedNotification', 'Purchase request $PR is partly received', 'Shipping: $ShippingDetails.'),
  ('PROverdueNotification', 'Purchase request $PR is overdue', 'It was required by $DateRequired.')
  ) AS V (T, S, C);

-- SCCM sources and the scan base-site migration task
INSERT INTO OperationSource (NAME) VALUES ('SCAN');

-- Distributed asset data: central server settings, remote push and central import
-- A server is the central one until IsRemoteServer is true; a remote server pushes its data on
-- schedule when RemoteDataSchedule is enabled. SNMP_SYNC: what the central server hands its remote
-- servers for SNMP.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('IsRemoteServer', 'IsRemoteServer', 'false'),
  ('RemoteDataSchedule', 'STATUS', 'disabled'),
  ('SNMP_SYNC', 'CENTRAL_SNMP_MODEL', '0'),
  ('SNMP_SYNC', 'CENTRAL_SNMP_FIELD', '0');

-- Asset groups and asset list views
INSERT INTO AaaRole (NAME) VALUES ('CreateInventoryWS'), ('ModifyInventoryWS');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
  WHERE l.NAME = 'administrator' AND r.NAME IN ('CreateInventoryWS', 'ModifyInventoryWS');
INSERT INTO ResourceState (DISPLAYSTATE) VALUES ('In Use'), ('In Store'), ('In Repair'), ('Expired'), ('Disposed');
INSERT INTO ComponentType (COMPONENTTYPENAME, INTERNALNAME) VALUES ('Workstation', 'Workstation'), ('Printer', 'Printer');

-- API framework and CI
INSERT INTO AaaRole (NAME) VALUES ('CreateCI'), ('ViewCI'), ('ModifyCI'), ('DeleteCI'), ('ViewAssociatedCI');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
  WHERE l.NAME = 'administrator' AND r.NAME IN ('CreateCI', 'ViewCI', 'ModifyCI', 'DeleteCI', 'ViewAssociatedCI');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('Module', 'CMDBModule', 'true');
INSERT INTO EntityCategory (NAME) VALUES ('cmdb'), ('asset'), ('general');
INSERT INTO EntityDefinition (NAME, DISPLAY_NAME, API_PLURAL_NAME, CATEGORY_ID)
  SELECT 'cmdb', 'CMDB', 'cis', CATEGORY_ID FROM EntityCategory WHERE NAME = 'cmdb';
INSERT INTO EntityDefinition (NAME, DISPLAY_NAME, API_PLURAL_NAME, CATEGORY_ID, PARENT_ENTITY_ID)
  SELECT v.NAME, v.DISPLAY_NAME, v.PLURAL, c.CATEGORY_ID, p.ENTITY_ID
  FROM (VALUES ('ci_server', 'Server', 'ci_servers'), ('ci_workstation', 'Workstation', 'ci_workstations'),
    ('ci_business_service', 'Business Service', 'ci_business_services')) v (NAME, DISPLAY_NAME, PLURAL),
    EntityCategory c, EntityDefinition p
  WHERE c.NAME = 'cmdb' AND p.NAME = 'cmdb';
INSERT INTO EntityDefinition (NAME, DISPLAY_NAME, API_PLURAL_NAME, CATEGORY_ID)
  SELECT v.NAME, v.DISPLAY_NAME, v.PLURAL, c.CATEGORY_ID
  FROM (VALUES ('user', 'User', 'users', 'general'), ('department', 'Department', 'departments', 'general'),
    ('support_group', 'Support Group', 'support_groups', 'general'), ('service_category', 'Service Category', 'service_categories', 'general'),
    ('software_installation', 'Software Installation', 'software_installations', 'general'), ('asset_asset', 'Asset', 'assets', 'asset'),
    ('product', 'Product', 'products', 'general'))
    v (NAME, DISPLAY_NAME, PLURAL, CATEGORY), EntityCategory c
  WHERE c.NAME = v.CATEGORY;
INSERT INTO EntityDefinition (NAME, DISPLAY_NAME, API_PLURAL_NAME, CATEGORY_ID, PARENT_ENTITY_ID)
  SELECT 'asset_workstation', 'Workstation', 'asset_workstations', c.CATEGORY_ID, p.ENTITY_ID FROM EntityCategory c, EntityDefinition p
  WHERE c.NAME = 'asset' AND p.NAME = 'asset_asset';
INSERT INTO CIOriginType (NAME) VALUES ('API'), ('Import');
INSERT INTO UDF_PickListValues (FIELD_ID, TABLENAME, COLUMNNAME, "VALUE") VALUES
  (2, 'CI_Fields', 'UDF_CHAR2', 'Production'), (2, 'CI_Fields', 'UDF_CHAR2', 'Staging'),
  (3, 'SDUser_Fields', 'UDF_CHAR1', 'Day'), (3, 'SDUser_Fields', 'UDF_CHAR1', 'Night');

-- Search index: LuceneIndexUtil
INSERT INTO LuceneSettings (CATEGORY, "VALUE") VALUES
  ('EnableSearch', 'true'), ('Ismigrationcompleted', 'true'), ('Resultrowsize', '50'), ('IsDescendingOrder', 'true'),
  ('AdvancedSearchOperator', 'AND'), ('GlobalSearchOperator', 'AND'), ('IsExactSearch', 'false'),
  ('DeleteQuerySize', '500'), ('IndexquerySize', '500'), ('IsConversationIndex', 'false'), ('IsArcConversationIndex', 'false'),
  ('ZSModuleStart', '1001'), ('ZSModuleEnd', '1100'), ('ZSStringFieldLimit', '100'), ('ZSLongFieldLimit', '100');
INSERT INTO AuditOperation (OPERATION, OPERATIONSTRING) VALUES (1, 'Insert'), (2, 'Update'), (3, 'Delete');
-- The CMDB module (the API's CIs) is searched by name, description, site and creator.
INSERT INTO ZiaSearchModule (ZSMODULEID, REINDEXSTATE, ZSSTRINGFIELD, ZSLONGFIELD) VALUES (1001, 'reindex_completed', 3, 3);
INSERT INTO SearchModule (NAME, BASETABLE, ZSMODULEID, ISADMIN, ISHELPDESKSPECIFIC) VALUES ('cmdb', 'CI', 1001, FALSE, TRUE);
INSERT INTO IndexTable (MODULEID, NAME, ALIAS) SELECT MODULEID, 'CI', 'CI' FROM SearchModule WHERE NAME = 'cmdb';
INSERT INTO IndexColumn (INDEXTABLEID, NAME, ZSFIELDNAME, DISPLAYNAME, REFERMODULEID)
  SELECT t.INDEXTABLEID, c.NAME, c.ZSFIELDNAME, c.DISPLAYNAME, t.MODULEID
  FROM IndexTable t, (VALUES ('CINAME', 'lucene_char_1', 'name'), ('DESCRIPTION', 'lucene_char_2', 'description'),
    ('SITEID', 'lucene_long_1', 'site')) c (NAME, ZSFIELDNAME, DISPLAYNAME)
  WHERE t.NAME = 'CI';
-- Users, an admin module: a CI's creator is found by the user's name.
INSERT INTO ZiaSearchModule (ZSMODULEID, REINDEXSTATE, ZSSTRINGFIELD, ZSLONGFIELD) VALUES (1002, 'reindex_completed', 1, 0);
INSERT INTO SearchModule (NAME, BASETABLE, ZSMODULEID, ISADMIN, ISHELPDESKSPECIFIC) VALUES ('User', 'AaaUser', 1002, TRUE, FALSE);
INSERT INTO IndexTable (MODULEID, NAME, ALIAS) SELECT MODULEID, 'AaaUser', 'AaaUser' FROM SearchModule WHERE NAME = 'User';
INSERT INTO IndexColumn (INDEXTABLEID, NAME, ZSFIELDNAME, DISPLAYNAME, REFERMODULEID)
  SELECT INDEXTABLEID, 'FIRST_NAME', 'first_name', 'name', MODULEID FROM IndexTable WHERE NAME = 'AaaUser';
INSERT INTO AdminModule (MODULEID, FIELDTYPE, FIELDNAME) SELECT MODULEID, v.FIELDTYPE, v.FIELDNAME
  FROM SearchModule, (VALUES ('id', 'user_id'), ('search', 'first_name')) v (FIELDTYPE, FIELDNAME) WHERE NAME = 'User';
INSERT INTO IndexColumn (INDEXTABLEID, NAME, ZSFIELDNAME, DISPLAYNAME, REFERMODULEID)
  SELECT t.INDEXTABLEID, 'CREATEDBY', 'lucene_long_2', 'created_by', u.MODULEID FROM IndexTable t, SearchModule u
  WHERE t.NAME = 'CI' AND u.NAME = 'User';
INSERT INTO AdminModuleMapping (ADMINMODULEID, SEARCHMODULEID) SELECT u.MODULEID, c.MODULEID
  FROM SearchModule u, SearchModule c WHERE u.NAME = 'User' AND c.NAME = 'cmdb';

-- Purchase orders: PurchaseOrderAction and PONotifyAction, with mail
-- The purchase module, the mail settings (an SMTP server on this machine), the organization.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('Module', 'Purchase', 'true'),
  ('OutgoingMail', 'SERVERNAME', 'localhost'),
  ('OutgoingMail', 'PORT', '2525'),
  ('OutgoingMail', 'SENDERNAME', 'Service Desk'),
  ('OutgoingMail', 'SENDERADDRESS', 'servicedesk@localhost');
INSERT INTO AaaRole (NAME) VALUES ('AddingNewProduct'), ('AddingNewVendorService');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
  WHERE l.NAME = 'administrator' AND r.NAME IN ('AddingNewProduct', 'AddingNewVendorService');
INSERT INTO SDOrganization (NAME) VALUES ('Organization');
INSERT INTO SDOrgDetail (ORG_ID, DISPLAYLOGOINPO) SELECT ORG_ID, FALSE FROM SDOrganization WHERE NAME = 'Organization';
INSERT INTO CurrencyDefinition (CURRENCYNAME, CURRENCYCODE, CURRENCYSYMBOL, EXCHANGERATE, ISBASECURRENCY) VALUES ('US Dollar', 'USD', '$', 1, TRUE);
INSERT INTO PurchaseOrderStatus (STATUSNAME) VALUES ('Open'), ('Pending Approval'), ('Approved'), ('Rejected'), ('Ordered'),
  ('Partially Received'), ('Items Received'), ('Invoice Received'), ('Payment Done'), ('Closed'), ('Canceled');
INSERT INTO PurchaseRequestStatus (STATUSNAME) VALUES ('Open'), ('Pending Approval'), ('Approved'), ('Rejected'), ('Closed'), ('Canceled');
INSERT INTO PurchaseConfigValue (TAXRATE, TAXSHIPPING, CUSTOMPOID) VALUES (0, FALSE, 1);
INSERT INTO POAdditionalField (COLUMNNAME, LABEL, MANDATORYATCLOSE) VALUES
  ('UDF_CHAR1', 'Delivery Note', TRUE), ('UDF_LONG1', 'Boxes Delivered', FALSE), ('UDF_DATE1', 'Delivered On', FALSE);
INSERT INTO ServiceType (NAME) VALUES ('Support'), ('Installation');
INSERT INTO SoftwareType (SOFTWARETYPE) VALUES ('Managed');

-- Monitoring integrations: device and relationship sync, sync failures and resync
INSERT INTO Services (NAME, DESCRIPTION, HANDLER) VALUES
  ('OpManager', 'Network and server monitoring', 'com.calvodex.servicedesk.integrations.OpManagerHandler'),
  ('Applications Manager', 'Application performance monitoring', 'com.calvodex.servicedesk.integrations.AppManagerHandler');
-- The origins of the CIs the monitoring services sync.
INSERT INTO CIOriginType (NAME) VALUES ('OpManager'), ('Applications Manager');
INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES
  ('Depends on', 'Used by'), ('Runs on', 'Hosts'), ('Connected to', 'Connected to'), ('Virtualizes', 'Virtualized by');
-- The sync rule a device type gets when first reported: its devices become CIs of the CI type of
-- that name, an existing CI being found by its name.
INSERT INTO IntegrationDefaultConfiguration (SERVICEID, SOURCE_DEVICE_NAME, CONFIG_JSON)
  SELECT s.SERVICEID, v.DEVICE, '{"destination_module": {"name": "' || v.CI_TYPE || '"}, "identifier_rule": [{"source_field": "name", '
    || '"destination_field": "name", "condition": "is", "logical_operator": "and"}]}'
  FROM Services s, (VALUES ('OpManager', 'Server', 'Server'), ('OpManager', 'Desktop', 'Workstation'), ('OpManager', 'Router', 'Router'),
    ('OpManager', 'Switch', 'Switch'), ('OpManager', 'Firewall', 'Firewall'), ('Applications Manager', 'Windows', 'Windows'),
    ('Applications Manager', 'Linux', 'Linux')) v (SERVICE, DEVICE, CI_TYPE)
  WHERE s.NAME = v.SERVICE;

-- User audit log: UserAuditServlet, UserAuditUtil and the monthly table task
UPDATE HelpDeskDetails SET DISPLAYNAME = NAME WHERE DISPLAYNAME IS NULL;
INSERT INTO AuditLogConfig (PARAM_NAME, PARAM_VALUE) VALUES ('max_export_rows', '2500000');
-- The administrator's mail address (the audit-log export mails its link there).
INSERT INTO AaaContactInfo (EMAILID) VALUES ('administrator@localhost');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID)
  SELECT l.USER_ID, c.CONTACTINFO_ID FROM AaaLogin l, AaaContactInfo c WHERE l.NAME = 'administrator' AND c.EMAILID = 'administrator@localhost';

-- Endpoint-management integration: UEMProductsHandler and DCCommonUtil
-- The endpoint-management and mobile-device integrations, waiting for their server's settings;
-- the menu actions the first brings, switched on once it is set up.
INSERT INTO Services (NAME, DESCRIPTION, HANDLER) VALUES
  ('UEM Products', 'Endpoint management', 'com.calvodex.sdpod.v3api.integrations.UEMProductsHandler'),
  ('Mobile Device Manager Plus', 'Mobile device management', NULL);
INSERT INTO MenuAction (SERVICEID, NAME, INTERNAL_NAME, ISENABLED)
  SELECT s.SERVICEID, v.MENU, v.INTERNAL_NAME, FALSE FROM Services s,
    (VALUES ('Remote Control', 'dc_remote_control'), ('Tools', 'dc_tools'), ('Inventory', 'dc_inventory')) v (MENU, INTERNAL_NAME)
  WHERE s.NAME = 'UEM Products';
-- The technician role sync: sync by the server's roles, notify the discrepancies, no full push;
-- this server's settings are handed to the endpoint-management server when it is set up.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('Module', 'ASSET', 'true'),
  ('DESKTOPCENTRAL', 'ONLY_SYNC_IMPLIED_ROLES', 'false'),
  ('DESKTOPCENTRAL', 'ALLOW_NOTIFY_ROLE_DISCREPANCIES_ADMIN', 'true'),
  ('DESKTOPCENTRAL', 'ALLOW_NOTIFY_ROLE_DISCREPANCIES_TECHNICIAN', 'true'),
  ('DESKTOPCENTRAL', 'IS_FULL_SYNC_ENABLED', 'false'),
  ('DCParams', 'EC_SILENT_INTEGRATION', 'true');
INSERT INTO AaaRole (NAME) VALUES ('DCAdmin'), ('AERemoteControl'), ('ViewInventoryWS');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
  WHERE l.NAME = 'administrator' AND r.NAME IN ('DCAdmin', 'AERemoteControl', 'ViewInventoryWS');

-- Asset notifications: AssetNotificationUtil
-- The assets module; the members of the default helpdesk (the administrator its technician); the
-- audit report; the compliance types.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Module', 'Assets', 'true');
INSERT INTO PortalUsers (USERID, HELPDESKID)
  SELECT l.USER_ID, h.ID FROM AaaLogin l, HelpDeskDetails h WHERE h.ISDEFAULT AND l.NAME IN ('system', 'administrator');
INSERT INTO PortalTechnicians (ID)
  SELECT p.ID FROM PortalUsers p JOIN AaaLogin l ON l.USER_ID = p.USERID WHERE l.NAME = 'administrator';
INSERT INTO CustomReport_Details (REPORT_NAME) VALUES ('sdp.folder.auditreport.byWS');
INSERT INTO SoftwareType (SOFTWARETYPE) SELECT 'Prohibited' WHERE NOT EXISTS (SELECT 1 FROM SoftwareType WHERE SOFTWARETYPE = 'Prohibited');
INSERT INTO SWComplianceType (COMPLIANCETYPE) VALUES ('Compliant'), ('Under Licensed'), ('Over Licensed');
-- The asset notifications: subject and content with their placeholders, reminder days (before
-- and after the date), the administrator as the technician they go to.
INSERT INTO NotificationContent (NOTIFICATIONTYPE, MODULE, DISPLAYNAME, SUBJECT, CONTENT, ESCALATEBEFORE, ESCALATEAFTER)
  SELECT T, M, 'sdp.notification.type.' || T, S, C, B, A FROM (VALUES
  ('Notify_Asset_Expiry', 'Asset', 'Assets about to expire', '<p>Dear Technician,</p><p>These assets expire soon:</p>$Expired Assets', 7, NULL),
  ('Notify_Asset_Warranty_Expiry', 'Asset', 'Asset warranties about to expire', '<p>Dear Technician,</p><p>The warranty of these assets expires soon:</p>$Expired Assets', 7, NULL),
  ('LoanExpiryNotification', 'Loan', 'Loan $Loan of $User is due on $To', '<p>Dear $FirstName,</p><p>Loan $Loan ($From to $To) is due. Its assets:</p>$Loan Expired Assets', 2, 7),
  ('NewLoanNotification', 'Loan', 'Assets loaned to $User (loan $Loan)', '<p>Dear $FirstName,</p><p>These assets are loaned to you from $From to $To:</p>$Loaned Assets<p>Acknowledge them at $AssetsLink</p>', NULL, NULL),
  ('ExtendLoanNotification', 'Loan', 'Loan $Loan extended to $ExtendedTime', '<p>Dear $FirstName,</p><p>Loan $Loan (from $From) is extended to $ExtendedTime:</p>$Loaned Assets', NULL, NULL),
  ('ReturnAssetNotification', 'Loan', 'Loaned assets returned (loan $Loan)', '<p>Dear $FirstName,</p><p>These assets of loan $Loan are returned:</p>$Loaned Assets', NULL, NULL),
  ('AssignOwnerNotification', 'Asset', 'Assets assigned to $User', '<p>Dear $FirstName,</p><p>These assets are assigned to you:</p>$Assigned Assets<p>Acknowledge them at $AssetsLink</p>', NULL, NULL),
  ('DeAssignOwnerNotification', 'Asset', 'Asset no longer assigned to $User', '<p>Dear $FirstName,</p><p>This asset is no longer assigned to you:</p>$Assigned Assets', NULL, NULL),
  ('AcknowledgementPendingReminder', 'Asset', 'Reminder: acknowledge your assets', '<p>Dear $FirstName,</p><p>These assets wait for your acknowledgement:</p>$Acknowledgment Assets<p>$AcknowledgmentLink</p>', NULL, 3),
  ('AcknowledgementReceivedNotification', 'Asset', '$User acknowledged assets', '<p>Dear $ToUser,</p><p>$User acknowledged these assets:</p>$Acknowledged Assets', NULL, NULL),
  ('AcknowledgementNotReceivedNotification', 'Asset', '$User has not acknowledged assets', '<p>Dear $ToUser,</p><p>$User has not acknowledged these assets:</p>$Acknowledged Assets', NULL, NULL),
  ('notifyThresholdCountCrossover', 'Asset', 'Stock below its threshold', '<p>The stock of these products fell below their threshold:</p>$ReplenishmentInfo', NULL, NULL),
  ('Notify_Audit_Changes', 'Asset', NULL, NULL, NULL, NULL),
  ('Notify_Prohibited_Software', 'Asset', NULL, NULL, NULL, NULL),
  ('Notify_SW_Under_Compliance', 'Asset', NULL, NULL, NULL, NULL),
  ('Notify_Sccm_Failure', 'Asset', NULL, NULL, NULL, NULL),
  ('Notify_Solarwinds_Failure', 'Asset', NULL, NULL, NULL, NULL)
  ) AS V (T, M, S, C, B, A);
INSERT INTO EscalateToMediator DEFAULT VALUES;
UPDATE NotificationContent SET ESCALATETOID = (SELECT MAX(ESCALATETOID) FROM EscalateToMediator) WHERE MODULE IN ('Asset', 'Loan');
INSERT INTO EscalateToN (ESCALATETOID, USERID)
  SELECT (SELECT MAX(ESCALATETOID) FROM EscalateToMediator), USER_ID FROM AaaLogin WHERE NAME = 'administrator';
-- The columns of the asset tables the notifications hold.
INSERT INTO NotificationTemplate (NOTIFICATIONCONTENTID)
  SELECT NOTIFICATIONCONTENTID FROM NotificationContent WHERE MODULE IN ('Asset', 'Loan') AND CONTENT LIKE '%Assets%';
INSERT INTO NotificationTemplateFields (TEMPLATEID, FIELDNAME, COLUMNNAME, DISPLAYNAME, TABLENAME, ORDER_BY)
  SELECT t.TEMPLATEID, v.F, v.C, 'sdp.notification.field.' || v.D, v.TB, v.O
  FROM NotificationTemplate t JOIN NotificationContent n ON n.NOTIFICATIONCONTENTID = t.NOTIFICATIONCONTENTID, (VALUES
    ('Expiry', 'name', 'RESOURCENAME', 'asset', 'Resources', 1), ('Expiry', 'product', 'COMPONENTID', 'product', 'Resources', 2),
    ('Expiry', 'userName', 'USERID', 'user', 'ResourceOwner', 3), ('Expiry', 'status', 'STATUS', 'status', 'Resources', 5),
    ('Expiry', 'contract', 'CONTRACTID', 'contracts', 'ContractDetails', 6),
    ('Loan', 'name', 'RESOURCENAME', 'asset', 'Resources', 1), ('Loan', 'product', 'COMPONENTID', 'product', 'Resources', 2),
    ('Loan', 'end_time', 'ENDTIME', 'duedate', 'LoanedAssets', 3),
    ('Owner', 'name', 'RESOURCENAME', 'asset', 'Resources', 1), ('Owner', 'product', 'COMPONENTID', 'product', 'Resources', 2),
    ('Owner', 'site', 'SITEID', 'site', 'Resources', 3),
    ('Acknowledgement', 'name', 'RESOURCENAME', 'asset', 'Resources', 1), ('Acknowledgement', 'product', 'COMPONENTID', 'product', 'Resources', 2),
    ('Acknowledgement', 'userName', 'OWNEDBY', 'user', 'AssetAcknowledgement', 3),
    ('Acknowledgement', 'acknowledgement_status', 'STATUS', 'acknowledgement', 'AssetAcknowledgement', 4)
  ) AS v (K, F, C, D, TB, O)
  WHERE v.K = CASE WHEN n.NOTIFICATIONTYPE LIKE 'Notify_Asset%' THEN 'Expiry' WHEN n.MODULE = 'Loan' THEN 'Loan'
    WHEN n.NOTIFICATIONTYPE LIKE '%Owner%' THEN 'Owner' ELSE 'Acknowledgement' END;
INSERT INTO NotificationTemplateFields (TEMPLATEID, FIELDNAME, COLUMNNAME, DISPLAYNAME, TABLENAME, ORDER_BY)
  SELECT t.TEMPLATEID, 'endTime', CASE n.NOTIFICATIONTYPE WHEN 'Notify_Asset_Expiry' THEN 'EXPIRYDATE' ELSE 'WARRANTYEXPIRY' END,
    CASE n.NOTIFICATIONTYPE WHEN 'Notify_Asset_Expiry' THEN 'sdp.notification.field.expirydate' ELSE 'sdp.notification.field.warrantyexpiry' END, 'Resources', 4
  FROM NotificationTemplate t JOIN NotificationContent n ON n.NOTIFICATIONCONTENTID = t.NOTIFICATIONCONTENTID WHERE n.NOTIFICATIONTYPE LIKE 'Notify_Asset%';
-- The site restrictions the notifications honour (given to no one at first).
INSERT INTO AaaRole (NAME) SELECT v.NAME FROM (VALUES ('Restrict site access'), ('Resources not in any site')) v (NAME)
  WHERE NOT EXISTS (SELECT 1 FROM AaaRole r WHERE r.NAME = v.NAME);

-- Mobile app security settings: pre-auth off, no OAuth credential yet.
INSERT INTO MobileAppConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'PRE_AUTH_ENABLED', 'false');
INSERT INTO MobileAppConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'PRE_AUTH_CRED_ID', NULL);

-- Purchase approvals: PurchaseApprovalAction, multi-level approvals, and PO invoices through the API
INSERT INTO ApprovalStatusDefinition (STATUSNAME) VALUES ('To Be Sent'), ('Pending Approval'), ('Approved'), ('Denied'),
  ('Pending Clarification'), ('Deleted');
-- The modules whose records have approvals (requests, changes and releases are not in this program).
INSERT INTO EntityDefinition (NAME, DISPLAY_NAME, API_PLURAL_NAME, CATEGORY_ID)
  SELECT v.NAME, v.DISPLAY_NAME, v.PLURAL, c.CATEGORY_ID
  FROM (VALUES ('purchase_order', 'Purchase Order', 'purchase_orders'), ('purchase_request', 'Purchase Request', 'purchase_requests'),
    ('request', 'Request', 'requests'), ('change', 'Change', 'changes'), ('release', 'Release', 'releases'))
    v (NAME, DISPLAY_NAME, PLURAL), EntityCategory c
  WHERE c.NAME = 'general';

-- LDAP directory: adapters, LDAP login switch and user import
-- The login modules: local passwords and remember-me in use, LDAP and AD not.
INSERT INTO AaaPamModule (NAME) VALUES ('SDRelationalLoginModule'), ('RememberMeLoginModule'), ('LDAPLoginModule'), ('ADLoginModule');
INSERT INTO SDPamConf (PAMMODULE_ID, EXECORDER) SELECT PAMMODULE_ID, CASE NAME WHEN 'RememberMeLoginModule' THEN 1 ELSE 2 END
  FROM AaaPamModule WHERE NAME IN ('SDRelationalLoginModule', 'RememberMeLoginModule');
-- The default field mapping (standard attributes of Active Directory and inetOrgPerson entries).
INSERT INTO SDLdapFieldMap (SDFIELDNAME, LDAPFIELDNAME) VALUES ('displayname', 'displayName'), ('firstName', 'givenName'),
  ('lastName', 'sn'), ('email', 'mail'), ('phone', 'telephoneNumber'), ('mobile', 'mobile'), ('jobTitle', 'title'),
  ('department', 'department'), ('office', 'physicalDeliveryOfficeName'), ('ReportingTo', 'manager');

-- Sites: add, edit and delete through the site entity (SiteUtil)
-- The default site's settings are its own; the organization and account administrators' roles.
INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL, REFER_TO_SITE_ID, HELPDESKID)
  SELECT s.SITEID, c.CONFIGID, 'custom', s.SITEID, (SELECT ID FROM HelpDeskDetails WHERE ISDEFAULT)
  FROM SiteDefinition s, (VALUES (2), (3), (4), (6), (7)) c (CONFIGID) WHERE s.ISDEFAULTSITE;
-- The portal's technicians (by user), each mapped to the default site.
UPDATE PortalTechnicians t SET USERID = (SELECT p.USERID FROM PortalUsers p WHERE p.ID = t.ID);
INSERT INTO UserSiteMapping (USERID, SITEID) SELECT t.USERID, s.SITEID FROM PortalTechnicians t, SiteDefinition s WHERE s.ISDEFAULTSITE;
INSERT INTO AaaRole (NAME) VALUES ('SDOrgAdmin'), ('SDAccountAdmin'), ('SDAccountManager');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
  WHERE l.NAME = 'administrator' AND r.NAME IN ('SDOrgAdmin', 'SDAccountAdmin', 'SDAccountManager');
