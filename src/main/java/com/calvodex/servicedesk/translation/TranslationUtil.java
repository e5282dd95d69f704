/*
 * Reads translation settings from the global configuration under category Translation, with keys
 * built from the entity, kind, id and attribute. Also selects which dynamic fields of a Field can
 * carry a translation. Each lookup goes to GlobalConfigUtil on every call, with nothing cached
 * here.
 */
package com.calvodex.servicedesk.translation;

import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Translations of field values: kept as settings of category "Translation", named
 * <entity>.<kind>.<id>.<attribute>; translation is on for an entity when Translation / <entity>
 * is "true".
 */
public final class TranslationUtil
{
	private static final TranslationUtil INSTANCE = new TranslationUtil();

	private TranslationUtil()
	{
	}

	public static TranslationUtil getInstance()
	{
		return INSTANCE;
	}

	/** The holder's text fields: those are the ones a translation can be given for. */
	public Map<String, Field> getTranslationFields(Field holder)
	{
		Map<String, Field> fields = new LinkedHashMap<>();
		// Only dynamic fields whose display type is exactly "Single Line" are kept, in the
		// holder's iteration order. The cast requires every dynamic field to be a DynamicField.
		holder.getDynamicFields().forEach((name, field) -> {
			if ("Single Line".equals(((DynamicField) field).getDisplayType())) {
				fields.put(name, field);
			}
		});
		return fields;
	}

	public String getTranslatedValue(String entityName, String kind, Long id, String attribute) throws Exception
	{
		// Entity req, kind field, id 5 and attribute name give the key req.field.5.name; a null id
		// becomes the text "null" in the key.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(entityName + "." + kind + "." + id + "." + attribute, "Translation");
	}

	public boolean canPerformTranslation(String featureCheckEntityName, String entityName) throws Exception
	{
		// The setting is compared without regard to case, so "TRUE" counts as on. A missing
		// setting gives false.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(featureCheckEntityName, "Translation"));
	}
}
