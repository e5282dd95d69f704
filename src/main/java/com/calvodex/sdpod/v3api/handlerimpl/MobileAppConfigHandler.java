/*
 * Serves the mobile_app_config API's two security operations and hands every other operation to
 * the cached entity handler. A save first turns any pre-authentication OAuth input into a stored
 * credential. It then writes each remaining input key into its matching SECURITY_SETTINGS row,
 * re-reads the settings and records an admin audit entry for changed values. Save and get both
 * answer with the stored settings minus the response-ignored fields. The history hooks at the end
 * control how those audit entries are displayed, and deletes record no history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is to handle the operations related to mobile_app_config api
 */
public class MobileAppConfigHandler extends CachedEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(MobileAppConfigHandler.class.getName());

	public MobileAppConfigHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		LOGGER.log(Level.INFO, "Inside handleOperation for MobileAppConfigHandler");
		EntityMessages entityMessage = new EntityMessages();
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// This key is the only failure message used, and only when something inside the save's try
		// block throws.
		String errorMsgKey = "sdp.api.internalerror";
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("mobile_app_config");

		if("save_security_configuration".equalsIgnoreCase(convenienceOperationName)) {

			// The settings arrive nested under mobile_app_security_config, not at the top level of
			// the input.
			JSONObject inputJson = apiRequest.inputData.getInputJSON().optJSONObject("mobile_app_security_config");
			// This is read before any write, so it supplies the current credential id and scope
			// and also serves as the before-image for the audit diff.
			JSONObject oldJson = MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
			Long credId=oldJson.optLongObject("pre_auth_cred_id", null);
			// The scope never comes from input: the stored one is reused, or openid offline_access
			// when none is stored.
			String scope=oldJson.optString("pre_auth_scope", "openid offline_access");
			// OAuth fields are handled only when pre_auth_enabled is sent. Without it, any
			// pre_auth URL or client keys stay in the input and are matched against setting rows
			// like any other key.
			if(inputJson.has("pre_auth_enabled")){
				JSONObject oauthJson = new JSONObject();
				if(inputJson.has("pre_auth_redirect_url")) {
					String redirectUrl = MobileAppConfigUtil.validateRedirectUrl(inputJson.optString("pre_auth_redirect_url"));
					// The default redirect URI is stored as empty
					if (redirectUrl.equals(AuthenticationUtil.getRedirectUri().toString())) {
						redirectUrl = "";
					}
					oauthJson.put("redirect_url", redirectUrl);
					inputJson.remove("pre_auth_redirect_url");
				}
				// remove returns null for an absent key and org.json's put drops a null value, so
				// an omitted client id leaves no clientid entry. Removing these keys also stops
				// the loop below from writing them as plain settings.
				oauthJson.put("clientid",inputJson.remove("pre_auth_client_id"));
                // An empty or missing secret is not sent, which leaves the stored secret as it is.
                if(!(inputJson.optString("pre_auth_client_secret").isEmpty())) {
                    oauthJson.put("clientsecret",inputJson.remove("pre_auth_client_secret"));
                }
                // Clearing the client id also clears the secret; an omitted client id keeps both.
                if(oauthJson.has("clientid") && oauthJson.optString("clientid").isEmpty()){
                    oauthJson.put("clientsecret","");
                }
				oauthJson.put("authurl",inputJson.remove("pre_auth_authorize_url"));
				oauthJson.put("tokenurl",inputJson.remove("pre_auth_token_url"));
				oauthJson.put("scope",scope);
				// The stored id goes in (null when none is stored), and the returned id is put
				// into the input so the loop writes it to the PRE_AUTH_CRED_ID row. This runs
				// before the try, so a failure here propagates out of handleOperation instead of
				// becoming a FAILED message.
				credId = (Long) OauthUtil.getInstance().addOrUpdateOauthCredentials(oauthJson,credId);
				inputJson.put("pre_auth_cred_id",credId);
			}


			try {

				// Edits are made on the clone, not on the object the util returned.
				DataObject securitySettingsDO = (DataObject) MobileAppConfigUtil.getMobileAppConfigurationsAsDO("SECURITY_SETTINGS").clone();

				Iterator<String> inputKeys = inputJson.keys();

				while (inputKeys.hasNext()) {
					String field = inputKeys.next();
					// optString turns booleans and numbers into text, e.g. true becomes "true",
					// because PARAMVALUE holds strings.
					String value = inputJson.optString(field);

					// Input keys are lower case and PARAMETER values upper case, so
					// pre_auth_enabled is looked up as PRE_AUTH_ENABLED. The category match
					// ignores case.
					String parameter = field.toUpperCase();
					Criteria configCriteria = new Criteria(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"), "SECURITY_SETTINGS",
							QueryConstants.EQUAL, false);
					configCriteria = configCriteria.and(
							new Criteria(Column.getColumn("MOBILEAPPCONFIG", "PARAMETER"), parameter, QueryConstants.EQUAL));

					Row configRow = securitySettingsDO.getRow("MOBILEAPPCONFIG", configCriteria);

					// Keys with no matching row are skipped silently, so unknown input fields
					// cause no error.
					if(configRow != null) {

						configRow.set("PARAMVALUE", value);
						securitySettingsDO.updateRow(configRow);
					}

				}

				// The update is issued only when at least one row was marked changed, so an input
				// with no known keys writes nothing.
				if(!securitySettingsDO.getOperations().isEmpty()) {

					LOGGER.log(Level.FINE, "Going to update DO :: {0}", securitySettingsDO);
					ResourcesUtil.getInstance().update(securitySettingsDO);
				}
				else {
					LOGGER.log(Level.INFO,"No fields to update");
				}

				// Re-read after the write so the audit diff and the response reflect what is now
				// stored, not what was sent.
				JSONObject newJson = MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
				populateHistory(oldJson,newJson);
				JSONObject outputJson = MobileAppConfigUtil.filterJson(newJson, MobileAppConfigUtil.RESPONSE_IGNORE_FIELDS);
				response.setData(outputJson);
				response.addMessages(entityMessage);
			} catch (Exception ex) {

				// The failure becomes a message in an otherwise normal result and is not rethrown.
				entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
				ex.printStackTrace();
				response.addMessages(entityMessage);
			}
		}

		else if("get_security_configuration".equalsIgnoreCase(convenienceOperationName)) {

			JSONObject data = MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
			JSONObject outputJson = MobileAppConfigUtil.filterJson(data, MobileAppConfigUtil.RESPONSE_IGNORE_FIELDS);
			response.setData(outputJson);
			response.addMessages(entityMessage);
		}
		else {

			return super.handleOperation(apiRequest);
		}

		return new APIResult(response);
	}

	private void populateHistory(JSONObject oldJson, JSONObject newJson){
		try {
			// Only keys present in the old settings are compared, so a key that appears only after
			// the save produces no diff.
			Iterator<String> oldJsonIterator = oldJson.keys();
			Map<String, Object> paramMap = new HashMap<>();
			List<FieldDiff> fieldDiffList = new ArrayList<>();
			paramMap.put("module", "mobile_app_config");
			paramMap.put("entityId", 1L);
			paramMap.put("operation", "edit");
			paramMap.put("isCommonData", true);

			while (oldJsonIterator.hasNext()) {
				String field = oldJsonIterator.next();
				// The credential id is left out of the audit.
				if(field.equals("pre_auth_cred_id")) continue;
				String oldValue = oldJson.optString(field);
				String newValue = newJson.optString(field);
				// The comparison ignores case, so true versus TRUE is not a change.
				if (!oldValue.equalsIgnoreCase(newValue)) {
					// A changed secret is still logged as a change, but with both values blank, so
					// neither secret reaches the audit record.
					if ("pre_auth_client_secret".equals(field)) {
						oldValue = "";
						newValue = "";
					}
					FieldDiff fieldDiff = new FieldDiff(field, oldValue, newValue);
					fieldDiffList.add(fieldDiff);
				}
			}
			// Nothing is written when no field changed. Failures here are printed and swallowed,
			// so they never fail the save.
			if (!fieldDiffList.isEmpty()) {
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList,null,paramMap);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deleting this entity leaves no history entry.
	 */
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}

	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) {

		JSONObject fieldObj = new JSONObject();
		// The plain field name is replaced below by an object holding the name and, when the
		// entity defines the field, its display name.
		String fieldName = histDiff.getString("field");
		fieldObj.put("name", fieldName);
		Field field = EntityFields.getFieldByName(entity, fieldName);

		if (field != null) {
			fieldObj.put("display_name", field.getDisplayValue());

			if(FieldType.BOOLEAN == field.getFieldType() && MobileAppConfigUtil.ENABLEDISABLE_PARAMS_LIST.contains(fieldName)) {

				// Any value other than false, including an empty one, is shown as enabled. The
				// previous value is dropped so only the new state is displayed.
				histDiff.put("current_value", "false".equalsIgnoreCase(histDiff.optString("current_value")) ? SDResourceBundle.getI18nMsg("common.disabled") : SDResourceBundle.getI18nMsg("common.enabled"));
				histDiff.remove("previous_value");
			}
			else if(FieldType.PASSWORD == field.getFieldType()) {

				// Password changes show only a generic updated text, never the values.
				histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
				histDiff.remove("previous_value");
			}

		}

		histDiff.put("field", fieldObj);

		return histDiff;
	}
}
