/*
 * One shared instance answering user and department questions: a user's department via
 * ServiceDeskUtil, a role's id by name from AaaRole, and a department's site from
 * DepartmentDefinition.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Users' departments (UserDepartment) and the departments' sites.
 */
public final class UserAPIUtil
{
	private static final UserAPIUtil INSTANCE = new UserAPIUtil();

	private UserAPIUtil()
	{
	}

	public static UserAPIUtil getInstance()
	{
		return INSTANCE;
	}

	public Long getDeptIDForUser(Long userId) throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserDeptID(userId);
	}

	/** The id of the role of that name, or null. */
	public Long getRoleId(String roleName) throws Exception
	{
		// The role name is matched as given, with no trimming or case folding here.
		return (Long) DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0)).getFirstValue("AaaRole", "ROLE_ID");
	}

	public Long getSiteIDForDepartment(Long departmentId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, 0));
		// An unknown department gives null rather than an error; otherwise SITEID is read from the
		// first matching row.
		return dobj.isEmpty() ? null : dobj.getFirstRow("DepartmentDefinition").getLong("SITEID");
	}
}
