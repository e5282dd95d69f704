/*
 * Adjusts each entity record's JSON after the base transformer has shaped it, and the entity name
 * picks what happens. For integration records, it adds module-enabled flags to one integration's
 * configuration object. For another integration, and only on add or update requests, it adds a
 * truststore flag. For action records, it replaces an encrypted value with its decrypted form. For
 * service-action records, it drops the value of encrypted actions when the request comes from the
 * web client.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationTransformer extends EntityTransformer {
	
	private static Logger logger = java.util.logging.Logger.getLogger(IntegrationTransformer.class.getName());
	
	public IntegrationTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if("integration".equals(entity.getName())){
			if("msCalendar".equals(entityJSON.optString("name"))){
				JSONObject config = entityJSON.optJSONObject("configuration");
				// A record with no configuration object gets a new one, so both module flags are
				// always in the output; the put after the flags attaches that new object to the
				// record.
				if(config == null){
					config = new JSONObject();
				}
				ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
				config.put("isChangeModuleEnabled", sdUtil.isModuleEnabled("ChangeModule"));
				config.put("isReleaseModuleEnabled", sdUtil.isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE));
				entityJSON.put("configuration", config);
			}
			if("UEM Products".equals(entityJSON.optString("name"))){
				EntityOperation operation = APIContext.getAPIRequest().operation;
				// Only add and update requests get the truststore flag; reads and other operations
				// leave the record without it.
				if(EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation)){
					// The flag is true only when a custom truststore is configured for the named
					// channel and the DC parameter is exactly the string true; any other value,
					// null included, gives false.
					boolean isCustomTrustStoreConfigured = PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DCAPIChannel")
																&& "true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_CUSTOM_TRUSTSTORE"));
					// The boolean sits inside a nested object under its own key, not at the top
					// level of the record.
					entityJSON.put("isCustomTrustStore", new JSONObject().put("is_custom_truststore",isCustomTrustStoreConfigured));
				}
			}
		}
		else if("app_action".equals(entity.getName())){
			// getBoolean throws when is_encrypted is missing or not a boolean, so every record of
			// this entity must carry it; unencrypted values pass through unchanged.
			if(!entityJSON.getBoolean("is_encrypted")){
				return;
			}
			entityJSON.put("value", IntegrationUtil.getInstance().getDecryptedValue(entityJSON.getString("value")));
		}
		else if("app_service_action".equals(entity.getName())){
			// Records with no actions array are left as they are.
			if(!entityJSON.has("actions")){
				return;
			}
			entityJSON.getJSONArray("actions").forEach((action) -> {
				// Each array element is cast to JSONObject, so the array must hold only objects.
				JSONObject actionJSON = (JSONObject) action;
				if(!actionJSON.getBoolean("is_encrypted")){
					// This return leaves only the lambda, so the loop moves on to the next action
					// instead of ending the method.
					return;
				}
				// Encrypted values are stripped only for web-client requests; other callers get
				// the value as stored.
				if(APIContext.getAPIRequest().isFromWebClient()){
					actionJSON.remove("value");
				}
			});
		}
	}
}
