/*
 * Builds and updates the rows behind a user. setSiteOfDepartment fills in the site first, and the
 * base handler writes SDUser. This class then adds the AaaUser row, whose USER_ID ties together
 * SDUser, its additional fields, PortalUsers and the rows that writeOtherTables creates through
 * newRow.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.HashMap;
import java.util.Map;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

/**
 * The users (entities "user" and "orguser"). A user is an AaaUser (its name) with its SDUser
 * record, which the generic handler writes with the additional fields; this one writes the rest:
 * the login (AaaLogin, in the local domain "-", with the password's hash), the contact details
 * (AaaContactInfo, linked through AaaUserContactInfo) and the department (UserDepartment). A
 * department given without a site brings its own site. A "user" added is a member of the current
 * helpdesk (PortalUsers); an "orguser" belongs to the organization, not to a helpdesk.
 */
public class UserHandler extends DefaultEntityHandler
{
	public UserHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		// Must run before the base conversion so the site filled in here is written with the other
		// fields; the same holds on edit.
		setSiteOfDepartment(bean);
		DataObject dobj = super.convertToDO(apiRequest);
		Row user = new Row("AaaUser");
		// The AaaUser name is copied from the FIRSTNAME the base has just written.
		user.set("FIRST_NAME", dobj.getFirstValue("SDUser", "FIRSTNAME"));
		dobj.addRow(user);
		// The id read from the new AaaUser row is the one every other row of the user is linked
		// with.
		Object userId = user.get("USER_ID");
		dobj.getFirstRow("SDUser").set("USERID", userId);
		if (dobj.containsTable("SDUser_Fields")) {
			dobj.getFirstRow("SDUser_Fields").set("USERID", userId);
		}
		if ("user".equals(entity.getName())) {
			Row member = new Row("PortalUsers");
			member.set("USERID", userId);
			// The helpdesk of the current thread is used, else the default helpdesk.
			member.set("HELPDESKID", MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId());
			dobj.addRow(member);
		}
		writeOtherTables(dobj, bean, userId);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		setSiteOfDepartment(bean);
		super.updateDOForEdit(apiRequest, dobj);
		// AaaUser's name is copied again only when the name is in the input.
		if (bean.isUserGivenField("name")) {
			Row user = dobj.getFirstRow("AaaUser");
			user.set("FIRST_NAME", dobj.getFirstValue("SDUser", "FIRSTNAME"));
			dobj.updateRow(user);
		}
		writeOtherTables(dobj, bean, dobj.getFirstValue("SDUser", "USERID"));
	}

	/** A department given without a site sets the site to the department's. */
	private void setSiteOfDepartment(EntityBeanObject bean) throws Exception
	{
		Object department = bean.opt("department");
		// Applies only when a department with an id is given and no site is. {department: {id: 5}}
		// sets the site to department 5's site, or leaves it unset when that department has none.
		if (bean.isUserGivenField("department") && !bean.isUserGivenField("site") && department instanceof EntityBeanObject && ((EntityBeanObject) department).getId() != null) {
			Long siteId = UserAPIUtil.getInstance().getSiteIDForDepartment(((EntityBeanObject) department).getId());
			if (siteId != null) {
				bean.put("site", EntityBeanObject.getNewBeanObject(Entity.getByName("site")).put("id", siteId));
			}
		}
	}

	/** Writes the given values of the fields kept outside SDUser and its additional fields. */
	private void writeOtherTables(DataObject dobj, EntityBeanObject bean, Object userId) throws Exception
	{
		Map<String, Row> added = new HashMap<>();
		for (Field field : EntityFields.getFields(entity)) {
			String table = field.getTableName();
			if (field.isDummyColumn() || field.isInternal() || field.isUDFFieldHolder() || table.equals(entity.getTableName()) || !bean.isUserGivenField(field.getName())) {
				continue;
			}
			// A table already in dobj and not created during this call is changed in place and
			// marked updated. Otherwise one new row per table is made once and reused, so two
			// AaaContactInfo fields on an add give one row and one link.
			boolean stored = dobj.containsTable(table) && !added.containsKey(table);
			Row row = stored ? dobj.getFirstRow(table) : added.computeIfAbsent(table, t -> newRow(dobj, t, userId));
			row.set(field.getColumnName(), columnValue(field, bean.opt(field)));
			if (stored) {
				dobj.updateRow(row);
			}
		}
	}

	/** A new row of the user's table: a login is in the local domain, contact details are linked to the user. */
	private static Row newRow(DataObject dobj, String table, Object userId)
	{
		Row row = new Row(table);
		// The domain "-" and the user id are set only on a new login row.
		if ("AaaLogin".equalsIgnoreCase(table)) {
			row.set("USER_ID", userId);
			row.set("DOMAINNAME", "-");
		}
		if ("UserDepartment".equalsIgnoreCase(table)) {
			row.set("USERID", userId);
		}
		// The contact row is added before its link row reads CONTACTINFO_ID from it.
		dobj.addRow(row);
		if ("AaaContactInfo".equalsIgnoreCase(table)) {
			Row link = new Row("AaaUserContactInfo");
			link.set("USER_ID", userId);
			link.set("CONTACTINFO_ID", row.get("CONTACTINFO_ID"));
			dobj.addRow(link);
		}
		return row;
	}
}
