/*
 * Builds, on demand, an entity for a module row of the EntityDefinition table that the entity
 * metadata lacks, and caches it by module name. The row is found by name or API plural name. Its
 * base is the ci entity for cmdb, otherwise the entity of its parent module row. The base
 * definition is copied and renamed, so the new entity descends from the base, and records created
 * through it carry their module id.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The entity of a module (EntityDefinition row) that the metadata does not name: a CI type below
 * "cmdb" (the module of the entity "ci"), or a module below another module's entity. It has the
 * definition of its parent module's entity under its own name and API plural name, and descends
 * from that entity; its new records are of its module.
 */
final class ModuleEntity extends Entity
{
	/**
	 * Keyed by module name and shared by all threads; only entities that were built successfully
	 * are stored.
	 */
	private static final Map<String, ModuleEntity> CACHE = new ConcurrentHashMap<>();

	private final Long moduleId;

	private ModuleEntity(String name, JSONObject definition, Long moduleId)
	{
		super(name, definition);
		this.moduleId = moduleId;
	}

	/** The entity of the module whose column (NAME or API_PLURAL_NAME) has the value, or null. */
	static Entity get(String column, String value)
	{
		try {
			// The row is read on every call; the cache is consulted only after it, by the row's
			// name.
			DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", column), value, 0));
			if (dobj.isEmpty()) {
				return null;
			}
			Row module = dobj.getFirstRow("EntityDefinition");
			String name = module.getString("NAME");
			ModuleEntity cached = CACHE.get(name);
			if (cached != null) {
				return cached;
			}
			// The module named cmdb always builds on the ci entity; any other module needs a
			// parent row.
			Entity base = "cmdb".equals(name) ? getByName("ci") : null;
			if (base == null && module.get("PARENT_ENTITY_ID") != null) {
				// The parent module row is found by its ENTITY_ID, and its NAME is looked up as an
				// entity.
				Object parent = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), module.get("PARENT_ENTITY_ID"), 0))
					.getFirstValue("EntityDefinition", "NAME");
				base = parent == null ? null : getByName(parent.toString());
			}
			// With no base nothing is cached, so the same query runs again on the next call.
			if (base == null) {
				return null;
			}
			// The copy is made through text, so a change to it never reaches the base definition.
			// Its parent key makes isDescendantOf(base) true.
			JSONObject definition = new JSONObject(base.definition.toString()).put("parent", base.getName());
			// The module's own API plural name is used when the row has one; otherwise the base's
			// plural is kept.
			definition.put("plural", module.get("API_PLURAL_NAME") != null ? module.getString("API_PLURAL_NAME") : base.getPluralName());
			ModuleEntity entity = new ModuleEntity(name, definition, module.getLong("ENTITY_ID"));
			CACHE.put(name, entity);
			return entity;
		} catch (Exception e) {
			// Any failure, a database error included, gives null just like an unknown name does.
			return null;
		}
	}

	/** A new record of the module: its field referring to the module (column ENTITY_ID) holds it. */
	@Override
	public EntityBeanObject getNewBeanObject() throws Exception
	{
		EntityBeanObject bean = super.getNewBeanObject();
		for (Field field : getFieldMap().values()) {
			// Only fields that refer to the module entity through an ENTITY_ID column (matched in
			// any case) get the module.
			if ("module".equals(field.getRefEntityName()) && "ENTITY_ID".equalsIgnoreCase(field.getColumnName())) {
				// The value is a new module bean holding only the id.
				bean.put(field, EntityBeanObject.getNewBeanObject(getByName("module")).put("id", moduleId));
			}
		}
		return bean;
	}
}
