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

-- Contract import from a spreadsheet (issue 11)
INSERT INTO AaaRole (NAME) VALUES ('CreateContract'), ('ModifyContract');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
  WHERE l.NAME = 'administrator' AND r.NAME IN ('CreateContract', 'ModifyContract');

-- Notification templates and the settings form (issue 14)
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

-- SCCM sources and the scan base-site migration task (issue 12)
INSERT INTO OperationSource (NAME) VALUES ('SCAN');

-- Distributed asset data: central server settings, remote push and central import (issue 10)
-- A server is the central one until IsRemoteServer is true; a remote server pushes its data on
-- schedule when RemoteDataSchedule is enabled. SNMP_SYNC: what the central server hands its remote
-- servers for SNMP.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('IsRemoteServer', 'IsRemoteServer', 'false'),
  ('RemoteDataSchedule', 'STATUS', 'disabled'),
  ('SNMP_SYNC', 'CENTRAL_SNMP_MODEL', '0'),
  ('SNMP_SYNC', 'CENTRAL_SNMP_FIELD', '0');

-- Asset groups and asset list views (issue 9)
INSERT INTO AaaRole (NAME) VALUES ('CreateInventoryWS'), ('ModifyInventoryWS');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
  WHERE l.NAME = 'administrator' AND r.NAME IN ('CreateInventoryWS', 'ModifyInventoryWS');
INSERT INTO ResourceState (DISPLAYSTATE) VALUES ('In Use'), ('In Store'), ('In Repair'), ('Expired'), ('Disposed');
INSERT INTO ComponentType (COMPONENTTYPENAME, INTERNALNAME) VALUES ('Workstation', 'Workstation'), ('Printer', 'Printer');

-- API framework and CI (issue 3)
INSERT INTO AaaRole (NAME) VALUES ('CreateCI'), ('ViewCI'), ('ModifyCI'), ('DeleteCI'), ('ViewAssociatedCI');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID)
  SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
  WHERE l.NAME = 'administrator' AND r.NAME IN ('CreateCI', 'ViewCI', 'ModifyCI', 'DeleteCI', 'ViewAssociatedCI');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('Module', 'CMDBModule', 'true'),
  ('Currency', 'BaseCurrencySymbol', '$');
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
    ('software_installation', 'Software Installation', 'software_installations', 'general'), ('asset_asset', 'Asset', 'assets', 'asset'))
    v (NAME, DISPLAY_NAME, PLURAL, CATEGORY), EntityCategory c
  WHERE c.NAME = v.CATEGORY;
INSERT INTO EntityDefinition (NAME, DISPLAY_NAME, API_PLURAL_NAME, CATEGORY_ID, PARENT_ENTITY_ID)
  SELECT 'asset_workstation', 'Workstation', 'asset_workstations', c.CATEGORY_ID, p.ENTITY_ID FROM EntityCategory c, EntityDefinition p
  WHERE c.NAME = 'asset' AND p.NAME = 'asset_asset';
INSERT INTO CIOriginType (NAME) VALUES ('API'), ('Import');
INSERT INTO UDF_PickListValues (FIELD_ID, TABLENAME, COLUMNNAME, "VALUE") VALUES
  (2, 'CI_Fields', 'UDF_CHAR2', 'Production'), (2, 'CI_Fields', 'UDF_CHAR2', 'Staging'),
  (3, 'SDUser_Fields', 'UDF_CHAR1', 'Day'), (3, 'SDUser_Fields', 'UDF_CHAR1', 'Night');

-- Search index: LuceneIndexUtil (issue 18)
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

-- Purchase orders: PurchaseOrderAction and PONotifyAction, with mail (issue 4)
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

-- Monitoring integrations: device and relationship sync, sync failures and resync (issue 5)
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
