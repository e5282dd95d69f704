/*
 * Turns API input for a site into rows and back. convertToDO and updateDOForEdit let the base fill
 * SiteDefinition, then fillOtherTables writes the remaining tables and SiteUtil builds the
 * SiteConfigSettings rows. convertToJSON turns those rows back into a settings object.
 * handleOperation works on the base result so the new site's id is known, and handleDelete keeps
 * one parsed movement map per request in a transient value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The handler of the sites (site): a site is its SiteDefinition row with its organization row
 * (SDOrganization), contact and postal address, and its settings (SiteConfigSettings, the
 * "settings" of SiteUtil). A new site is also added to the other portals; editing a deleted site
 * brings it back, and a setting no longer custom loses the site's own configuration; a delete
 * first moves the site's records where the input says, then deletes the site for good, or marks
 * it deleted while references remain (SiteUtil).
 */
public class SiteHandler extends DefaultEntityHandler
{
	public SiteHandler(Entity entity)
	{
		super(entity);
	}

	/** {id, name} of the site, a deleted one too; null when there is none. */
	@Override
	public JSONObject getPartialData(Long id) throws Exception
	{
		return SiteUtil.getInstance().getTrimmedSiteForAPI(id, true);
	}

	/** The site with its settings: each configuration's mode, and the site it refers to. */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		JSONObject settings = new JSONObject();
		for (Iterator<Row> it = dobj.getRows("SiteConfigSettings"); it.hasNext();) {
			Row row = it.next();
			// CONFIGID is read as a Number, so either integer column type works. An id that
			// SETTINGSMAP does not know is skipped and never shows.
			String name = SiteUtil.SETTINGSMAP.get(((Number) row.get("CONFIGID")).intValue());
			if (name != null) {
				settings.putOpt(name, SiteUtil.getInstance().constructConfigurationModeJSON(row.getString("SETTINGDETAIL"), row.getLong("REFER_TO_SITE_ID")));
			}
		}
		// settings is always put, as an empty object when the site has no SiteConfigSettings rows.
		// putOpt above leaves out a configuration whose JSON comes back null.
		bean.put("settings", settings);
		return bean;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		APIResult result = super.handleOperation(apiRequest);
		// Runs after the base add so the new site's id can be read from the result bean. A
		// convenience operation adds nothing to other portals.
		if (apiRequest.operation == EntityOperation.ADD && apiRequest.convenienceOperationName == null) {
			SiteUtil.getInstance().addNewSiteToOtherPortals(((EntityBeanObject) result.er.getData()).getId());
		}
		return result;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// The site's id is that of its organization row, which the base adds with the site's name.
		DataObject dobj = super.convertToDO(apiRequest);
		// Read only after the base conversion, since the SiteDefinition row exists once the base
		// has filled it.
		Object siteId = dobj.getFirstValue("SiteDefinition", "SITEID");
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		fillOtherTables(dobj, bean, siteId);
		// Only the SiteConfigSettings rows of the DO that SiteUtil returns are copied into dobj.
		// Input without settings passes null here.
		DataObject settings = SiteUtil.getInstance().getSiteRelatedSettingsDOForAddOperation(bean.optJSONObject("settings"), siteId);
		for (Iterator<Row> rows = settings.getRows("SiteConfigSettings"); rows.hasNext();) {
			dobj.addRow(rows.next());
		}
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		super.updateDOForEdit(apiRequest, dobj);
		Long siteId = (Long) dobj.getFirstValue("SiteDefinition", "SITEID");
		SiteUtil siteUtil = SiteUtil.getInstance();
		// Runs on every edit, whichever fields were given.
		siteUtil.autoActivateSite(siteId);
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		fillOtherTables(dobj, bean, siteId);
		// Without settings in the input, contact and address are still written but no
		// SiteConfigSettings row is touched.
		if (!bean.isUserGivenField("settings")) {
			return;
		}
		JSONObject settings = bean.getJSONObject("settings");
		DataObject settingsDO = siteUtil.getSiteRelatedSettingsDOForEditOperation(settings, siteId);
		for (Iterator<Row> rows = settingsDO.getRows("SiteConfigSettings"); rows.hasNext();) {
			Row row = rows.next();
			// A setting leaves custom mode when its stored value equals the custom constant
			// exactly and its new value differs from it even ignoring case. A change in letter
			// case alone keeps the site's own data.
			if (SiteUtil.CUSTOM_STRING_CONSTANT.equals(row.getOriginalValue("SETTINGDETAIL")) && !SiteUtil.CUSTOM_STRING_CONSTANT.equalsIgnoreCase(row.getString("SETTINGDETAIL"))) {
				// Each listed configuration id drops the site's own data through the matching
				// SiteUtil call. Other ids lose nothing beyond the setting change itself.
				switch (((Number) row.get("CONFIGID")).intValue()) {
					case 2:
						siteUtil.deleteCustomSiteHolidays(siteId);
						break;
					case 3:
						siteUtil.deleteSiteDepartments(siteId);
						break;
					case 4:
						siteUtil.deleteCustomSiteSupportGroups(siteId);
						break;
					case 6:
						siteUtil.deleteSLASites(siteId, null);
						break;
					default:
				}
			}
		}
		// The settings rows are written here in their own update, after the deletes, not through
		// dobj.
		DataAccessUtil.getInstance().update(settingsDO);
	}

	/**
	 * Sets the given fields of the tables the base does not fill (contact and postal address, which
	 * the site refers to through the mapping tables) in their rows, adding the rows missing, and
	 * links new contact and postal rows to the site.
	 */
	private void fillOtherTables(DataObject dobj, EntityBeanObject bean, Object siteId) throws Exception
	{
		for (Field field : EntityFields.getFields(entity)) {
			String table = field.getTableName();
			// Skipped: fields of the site's own table, tables the site table holds a foreign key
			// to, dummy columns and fields missing from the input.
			if (table.equals(entity.getTableName()) || !MetaDataUtil.getForeignKeys(entity.getTableName(), table).isEmpty() || field.isDummyColumn()
				|| !bean.isUserGivenField(field.getName())) {
				continue;
			}
			// All given fields of one table go into that table's first row, so each table gets at
			// most one row here.
			Row row = dobj.getFirstRow(table);
			if (row == null) {
				row = new Row(table);
				dobj.addRow(row);
			}
			row.set(field.getColumnName(), columnValue(field, bean.opt(field)));
			dobj.updateRow(row);
		}
		SiteUtil.getInstance().updateDOForContactAndPostalMappingTable(dobj, siteId);
	}

	/**
	 * Moves the site's records where the input says (the input of all the sites being deleted is
	 * read once), then deletes the site (SiteUtil).
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON, EntityMessages messages) throws Exception
	{
		SiteUtil siteUtil = SiteUtil.getInstance();
		// On a bulk delete, the first record parses the movement input for every id and stores it.
		// Later records of the same request reuse it.
		HashMap<String, Object> movement = (HashMap<String, Object>) apiRequest.getTransientValue("site_movement");
		if (movement == null) {
			Long[] ids = apiRequest.inputData.getEntityIDs() != null ? apiRequest.inputData.getEntityIDs() : new Long[] {entityJSON.getId()};
			movement = siteUtil.validateAndModifyInputToEntityMovementHashMap(apiRequest.inputData.getInputJSON(), ids);
			apiRequest.setTransientValue("site_movement", movement);
		}
		// Each record's id is set before the three SiteUtil steps, which always run in this order
		// for it.
		apiRequest.inputData.setEntityId(entityJSON.getId());
		siteUtil.preprocessSiteDelete(apiRequest, movement);
		siteUtil.handleSiteDelete(apiRequest, messages);
		siteUtil.postprocessSiteDelete(apiRequest);
	}
}
