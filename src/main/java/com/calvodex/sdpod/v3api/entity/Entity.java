/*
 * Loads the entity metadata resource once into a shared map of entities, keyed by name and kept in
 * file order, and answers look-ups by name or plural. Names the metadata lacks go to ModuleEntity,
 * which builds entities from module rows. Each entity reads its settings straight from its JSON
 * definition with defaults and builds its Field map lazily. It creates its handler, validator and
 * transformer by reflection from class names in the definition, keeping one of each.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.validator.DynamicEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * An API entity as the entity-metadata resource (api-entities.json) defines it: its plural (the
 * path token), its tables (the first holds the records), fields, history tables, the roles each
 * operation needs, the cache key, and its handler, validator, transformer and bean classes.
 */
public class Entity
{
	private static final String RESOURCE = "/api-entities.json";
	/**
	 * Volatile, so a thread that sees the field set also sees the fully built map assigned to it.
	 */
	private static volatile Map<String, Entity> entities;

	protected final String name;
	protected final JSONObject definition;
	private Map<String, Field> fields;
	/**
	 * One handler, validator and transformer per entity, keyed by the kind name used in the
	 * definition.
	 */
	private final Map<String, Object> instances = new ConcurrentHashMap<>();

	protected Entity(String name, JSONObject definition)
	{
		this.name = name;
		this.definition = definition;
	}

	private static Map<String, Entity> entities()
	{
		if (entities == null) {
			synchronized (Entity.class) {
				// Checked again inside the lock, so only the first thread to get there reads the
				// resource.
				if (entities == null) {
					try (InputStream in = Entity.class.getResourceAsStream(RESOURCE)) {
						JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
						Map<String, Entity> loaded = new LinkedHashMap<>();
						for (String key : all.keySet()) {
							loaded.put(key, new Entity(key, all.getJSONObject(key)));
						}
						// The map is published only after every entity is built; a failure
						// part-way leaves the field null, and the next call tries again.
						entities = loaded;
					} catch (Exception e) {
						// A missing resource (a null stream) or bad JSON both end up here as an
						// unchecked error.
						throw new IllegalStateException("Cannot read " + RESOURCE, e);
					}
				}
			}
		}
		return entities;
	}

	public static boolean isInitialized()
	{
		// entities() either returns the loaded map or throws, so this never returns false; its
		// first call is what loads the metadata.
		return entities() != null;
	}

	/** The entity of that name (or of the module of that name, see ModuleEntity), or null. */
	public static Entity getByName(String name)
	{
		// A null name gives null. A name found in the metadata wins; any other name is looked up
		// as a module by its NAME column.
		return name == null ? null : entities().containsKey(name) ? entities().get(name) : ModuleEntity.get("NAME", name);
	}

	public static java.util.Collection<Entity> getAllEntities()
	{
		return entities().values();
	}

	/** The entity whose path token (plural) this is, or null. */
	public static Entity getByPluralName(String plural)
	{
		// The metadata entities are searched in file order and the first match wins; only when
		// none matches is a module looked up by API_PLURAL_NAME.
		return entities().values().stream().filter(e -> plural.equals(e.getPluralName())).findFirst().orElseGet(() -> ModuleEntity.get("API_PLURAL_NAME", plural));
	}

	/** The metadata definition of the entity of that name (an empty one when there is none). */
	protected static JSONObject getDefinition(String name)
	{
		Entity entity = getByName(name);
		// A fresh empty object is returned on each miss, so a change to it never reaches any
		// entity.
		return entity == null ? new JSONObject() : entity.definition;
	}

	public String getName()
	{
		return name;
	}

	public String getPluralName()
	{
		// Without a plural in the definition, an s is appended to the name, so an entity named ci
		// gets the plural cis.
		return definition.optString("plural", name + "s");
	}

	public String getDisplayValue()
	{
		return definition.optString("display_name", name);
	}

	/** The API path of the entity's records ("/" and its plural). */
	public String getPath()
	{
		return "/" + getPluralName();
	}

	public String getCacheKey()
	{
		return definition.optString("cache_key", null);
	}

	public Entity getParentEntity()
	{
		// With no parent key, getByName(null) gives null, so a root entity has no parent.
		return getByName(definition.optString("parent", null));
	}

	/** Whether the entity descends (through its "parent") from the other one. */
	public boolean isDescendantOf(Entity ancestor)
	{
		// The walk starts at the parent, so an entity is never its own descendant, and entities
		// are compared by name rather than by identity.
		for (Entity parent = getParentEntity(); parent != null && ancestor != null; parent = parent.getParentEntity()) {
			if (parent.getName().equals(ancestor.getName())) {
				return true;
			}
		}
		return false;
	}

	public List<String> getAllTables()
	{
		List<String> tables = new ArrayList<>();
		// A definition without tables gives an empty list, and getTableName then gives null.
		JSONArray array = definition.optJSONArray("tables", new JSONArray());
		array.forEach(t -> tables.add(t.toString()));
		return tables;
	}

	public List<String> getAllTablesForListView()
	{
		return getAllTables();
	}

	public List<String> getAllTablesForGetOperation()
	{
		return getAllTables();
	}

	/** The table holding the records: the first of the entity's tables. */
	public String getTableName()
	{
		List<String> tables = getAllTables();
		return tables.isEmpty() ? null : tables.get(0);
	}

	/** The fields by name. */
	public synchronized Map<String, Field> getFieldMap()
	{
		if (fields == null) {
			Map<String, Field> map = new LinkedHashMap<>();
			JSONObject defs = definition.optJSONObject("fields", new JSONObject());
			for (String fieldName : defs.keySet()) {
				JSONObject def = defs.getJSONObject(fieldName);
				map.put(fieldName, new Field(this, fieldName, def));
			}
			fields = map;
		}
		return fields;
	}

	public Field getIdentifierField()
	{
		// The first identifier field in metadata order is returned, or null when no field is
		// flagged.
		return getFieldMap().values().stream().filter(Field::isIdentifier).findFirst().orElse(null);
	}

	/** The roles of which the user needs one for the operation (add, get, update, delete); none means any user. */
	public JSONArray getRoles(String operation)
	{
		// A missing roles object or operation gives an empty array, which the comment above reads
		// as open to any user.
		return definition.optJSONObject("roles", new JSONObject()).optJSONArray(operation, new JSONArray());
	}

	/** The fields shown for a record referred to from another entity (default id and name). */
	public List<String> getPartialFields()
	{
		List<String> partial = new ArrayList<>();
		// With no partial list in the definition, the default is the two names id and name.
		definition.optJSONArray("partial", new JSONArray().put("id").put("name")).forEach(f -> partial.add(f.toString()));
		return partial;
	}

	public boolean isHistoryNeeded()
	{
		return definition.has("history");
	}

	public String getHistoryTable()
	{
		// getString throws when the history object has no table, so every history entry must name
		// one.
		return isHistoryNeeded() ? definition.getJSONObject("history").getString("table") : null;
	}

	public String getHistoryDiffTable()
	{
		return isHistoryNeeded() ? definition.getJSONObject("history").optString("diff_table", null) : null;
	}

	public String getHistoryFKCol()
	{
		return isHistoryNeeded() ? definition.getJSONObject("history").getString("fk") : null;
	}

	public String getBeanClassName()
	{
		return definition.optString("bean", "com.calvodex.sdpod.v3api.bean.EntityBeanObject");
	}

	/** The entity's handler (DefaultEntityHandler unless the metadata names another), one per entity. */
	public Object getHandlerInstance() throws Exception
	{
		return instance("handler", DefaultEntityHandler.class.getName());
	}

	public DynamicEntityValidator getValidatorInstance() throws Exception
	{
		return (DynamicEntityValidator) instance("validator", DynamicEntityValidator.class.getName());
	}

	public EntityTransformer getTransformerInstance() throws Exception
	{
		return (EntityTransformer) instance("transformer", EntityTransformer.class.getName());
	}

	/**
	 * The class named under the kind key (or the default) must have a public constructor taking
	 * the Entity; it is created on the first call and reused afterwards.
	 */
	private Object instance(String kind, String defaultClass) throws Exception
	{
		Object instance = instances.get(kind);
		if (instance == null) {
			instance = Class.forName(definition.optString(kind, defaultClass)).getConstructor(Entity.class).newInstance(this);
			instances.put(kind, instance);
		}
		return instance;
	}

	/** New instances of the listener classes the metadata lists under "listeners" (none when it lists none). */
	public List<com.calvodex.sdpod.v3api.listener.EntityListener> getListeners() throws Exception
	{
		List<com.calvodex.sdpod.v3api.listener.EntityListener> listeners = new ArrayList<>();
		JSONArray classes = definition.optJSONArray("listeners");
		for (int i = 0; classes != null && i < classes.length(); i++) {
			// A new listener is made on every call, through each class's no-argument constructor.
			listeners.add((com.calvodex.sdpod.v3api.listener.EntityListener) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance());
		}
		return listeners;
	}

	/** A new, empty record of the entity. */
	public com.calvodex.sdpod.v3api.bean.EntityBeanObject getNewBeanObject() throws Exception
	{
		return com.calvodex.sdpod.v3api.bean.EntityBeanObject.getNewBeanObject(this);
	}

	public Field getFieldByName(String fieldName)
	{
		// Goes through EntityFields, so the additional fields of UDF holders are found too, not
		// just the metadata fields.
		return EntityFields.getFieldByName(this, fieldName);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
