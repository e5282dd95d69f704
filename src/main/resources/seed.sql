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
