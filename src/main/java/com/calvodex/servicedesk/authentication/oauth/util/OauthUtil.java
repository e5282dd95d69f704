/*
 * Stores and reads OAuth client credentials in the OAuthCredentials table, mapping between
 * lower-case JSON keys and columns through COLUMNS in both directions. Only the client secret
 * passes through CryptoUtil: it is encrypted on write and decrypted on read.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * The OAuth client credentials kept for an authorization server: one OAuthCredentials row each
 * (client id and secret, authorize, token and redirect URLs, scope), the client secret encrypted.
 */
public class OauthUtil
{
	private static final OauthUtil INSTANCE = new OauthUtil();
	private static final String TABLE = "OAuthCredentials";
	/** The credential JSON's keys and their columns. */
	private static final String[][] COLUMNS = {{"clientid", "CLIENTID"}, {"clientsecret", "CLIENTSECRET"}, {"authurl", "AUTHURL"},
		{"tokenurl", "TOKENURL"}, {"redirect_url", "REDIRECTURL"}, {"scope", "SCOPE"}};

	public static OauthUtil getInstance()
	{
		return INSTANCE;
	}

	private static DataObject get(Long credId) throws Exception
	{
		return DataAccessUtil.getInstance().get(TABLE, new Criteria(Column.getColumn(TABLE, "CREDENTIALID"), credId, QueryConstants.EQUAL));
	}

	/**
	 * Updates the credential of that id, or adds one when there is none; a key the JSON leaves out
	 * keeps its stored value. Returns the credential's id.
	 */
	public Object addOrUpdateOauthCredentials(JSONObject oauthJson, Long credId) throws Exception
	{
		// A null credId starts from an empty data object, and an id with no stored row also lacks
		// the table, so both cases add a new row.
		DataObject dobj = credId == null ? DataAccessUtil.getInstance().constructDataObject() : get(credId);
		boolean exists = dobj.containsTable(TABLE);
		Row row = exists ? dobj.getFirstRow(TABLE) : new Row(TABLE);
		for (String[] column : COLUMNS) {
			if (oauthJson.has(column[0])) {
				// A JSON null is stored as an empty string and any other value as its text; e.g.
				// scope 5 becomes "5".
				String value = oauthJson.isNull(column[0]) ? "" : String.valueOf(oauthJson.get(column[0]));
				// An empty secret is kept as "" rather than encrypted, which matches the read
				// side, where only non-empty values are decrypted.
				row.set(column[1], "CLIENTSECRET".equals(column[1]) && !value.isEmpty() ? CryptoUtil.encrypt(value) : value);
			}
		}
		if (exists) {
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		} else {
			dobj.addRow(row);
			DataAccessUtil.getInstance().add(dobj);
		}
		// The same Row object was handed to the data object, so its CREDENTIALID is read after the
		// write.
		return row.get("CREDENTIALID");
	}

	/** The credential of that id under the keys it is saved with, its secret decrypted; null when there is none. */
	public JSONObject getOauthCredentials(Long credId) throws Exception
	{
		DataObject dobj = get(credId);
		if (!dobj.containsTable(TABLE)) {
			return null;
		}
		Row row = dobj.getFirstRow(TABLE);
		JSONObject json = new JSONObject();
		for (String[] column : COLUMNS) {
			Object value = row.get(column[1]);
			// A null column becomes "", so every key is present in the result; e.g. an unset scope
			// reads as "".
			json.put(column[0], value == null ? "" : "CLIENTSECRET".equals(column[1]) && !value.toString().isEmpty() ? CryptoUtil.decrypt(value.toString()) : value);
		}
		return json;
	}
}
