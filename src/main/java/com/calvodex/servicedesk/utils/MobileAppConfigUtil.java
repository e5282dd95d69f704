/*
 * Turns a category's MOBILEAPPCONFIG rows into a JSON object keyed by the lower-cased PARAMETER.
 * When a pre_auth_cred_id row exists, it also merges in fields of that OAuth credential from
 * OauthUtil. validateRedirectUrl checks a redirect URL before it is saved and falls back to the
 * server's default redirect. filterJson with RESPONSE_IGNORE_FIELDS removes the credential id and
 * the secret from a response. Both lists are immutable.
 */
package com.calvodex.servicedesk.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;

/**
 * The mobile app's settings: the MOBILEAPPCONFIG rows of a category (PARAMETER, PARAMVALUE as
 * text), as JSON under the lower-cased parameter names. The pre-auth OAuth client of the security
 * settings is an OAuth credential (OauthUtil) whose id is the pre_auth_cred_id setting; its values
 * are shown under the pre_auth_ names.
 */
public final class MobileAppConfigUtil
{
	/** The settings never answered: the credential's id and the client secret. */
	public static final List<String> RESPONSE_IGNORE_FIELDS = List.of("pre_auth_cred_id", "pre_auth_client_secret");
	/** The settings that are switches, shown as enabled or disabled. */
	public static final List<String> ENABLEDISABLE_PARAMS_LIST = List.of("pre_auth_enabled");

	private MobileAppConfigUtil()
	{
	}

	public static DataObject getMobileAppConfigurationsAsDO(String category) throws Exception
	{
		// The rows come back in a DataObject that getMobileAppConfigurationsAsJson iterates.
		return DataAccessUtil.getInstance().get("MOBILEAPPCONFIG", new Criteria(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"), category, QueryConstants.EQUAL));
	}

	/**
	 * The category's settings (an unset one as ""), with the pre-auth credential's values; a stored
	 * empty redirect URL is the default one. The scope is shown only when the credential has one.
	 */
	public static JSONObject getMobileAppConfigurationsAsJson(String category) throws Exception
	{
		JSONObject json = new JSONObject();
		Iterator<?> rows = getMobileAppConfigurationsAsDO(category).getRows("MOBILEAPPCONFIG");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Object value = row.get("PARAMVALUE");
			// Locale.ROOT keeps the lower-cased names the same under any default locale, such as
			// Turkish. A null PARAMVALUE is stored as "" because a put with null would drop the
			// key. Names that differ only in case collapse into one key, and the later row wins.
			json.put(row.get("PARAMETER").toString().toLowerCase(Locale.ROOT), value == null ? "" : value);
		}
		if (json.has("pre_auth_cred_id")) {
			// optLongObject gives null for a value that is not a number, such as the "" of an
			// unset row, and then no credential is fetched.
			Long credId = json.optLongObject("pre_auth_cred_id", null);
			JSONObject cred = credId == null ? null : OauthUtil.getInstance().getOauthCredentials(credId);
			// A missing credential becomes an empty object. Every pre_auth_ field is still
			// written, as an empty string, except the redirect URL, which becomes the default one.
			cred = cred == null ? new JSONObject() : cred;
			String redirectUrl = cred.optString("redirect_url");
			json.put("pre_auth_redirect_url", redirectUrl.isEmpty() ? AuthenticationUtil.getRedirectUri().toString() : redirectUrl);
			json.put("pre_auth_client_id", cred.optString("clientid"));
			json.put("pre_auth_client_secret", cred.optString("clientsecret"));
			json.put("pre_auth_authorize_url", cred.optString("authurl"));
			json.put("pre_auth_token_url", cred.optString("tokenurl"));
			// optString gives "" for a missing scope, so the key is left out rather than written
			// empty.
			if (!cred.optString("scope").isEmpty()) {
				json.put("pre_auth_scope", cred.getString("scope"));
			}
		}
		return json;
	}

	/**
	 * The redirect URL to save: blank gives the default one. Otherwise it must be an absolute,
	 * hierarchical URI (a custom scheme of an app is allowed) with no fragment, else 4001.
	 */
	public static String validateRedirectUrl(String url) throws SDPAPIException
	{
		// trim requires a non-null string; a null url throws a NullPointerException here.
		String value = url.trim();
		if (value.isEmpty()) {
			return AuthenticationUtil.getRedirectUri().toString();
		}
		try {
			URI uri = new URI(value);
			if (uri.isAbsolute() && !uri.isOpaque() && uri.getFragment() == null) {
				return value;
			}
		} catch (URISyntaxException e) {
			// not a URI
		}
		// A syntax error and a failed check both end here, with code 4001 and the field's name.
		throw new SDPAPIException(4001, "pre_auth_redirect_url");
	}

	/** A copy of the JSON without the given keys. */
	public static JSONObject filterJson(JSONObject json, Collection<String> ignoreFields)
	{
		JSONObject filtered = new JSONObject();
		// Values are copied by reference, so nested objects are shared with the input rather than
		// cloned.
		for (String key : json.keySet()) {
			if (!ignoreFields.contains(key)) {
				filtered.put(key, json.get(key));
			}
		}
		return filtered;
	}
}
