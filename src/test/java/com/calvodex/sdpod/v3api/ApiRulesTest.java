/*
 * Checks the rules the v3 API relies on. These cover how a path is parsed into entity, record id,
 * parent and operation, that a nested record is reached only through its real parent, and field
 * validation. They also cover calls made from inside the server through SDPAPIUtil, secret
 * handling, value formatting and the bean cache. Most tests call the API classes directly, while
 * the parent and field tests reuse the HTTP helpers of CIApiTest.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/** The rules the API jobs rest on: paths, internal calls, and the program's hooks. */
class ApiRulesTest extends ServerTestBase
{
	/**
	 * Resolved once per test instance; the secret and cache tests call it directly, one of them
	 * through the ApiImpl class.
	 */
	private final ApiInterface impl = ApiInterfaceUtil.getApiInterfaceImpl();

	@Test
	void pathsNameEntityRecordParentAndOperation() throws Exception
	{
		// The plural segment cis resolves to the entity ci and the number to the record id. The
		// underscore-prefixed segment becomes a named operation with its parameter, the underscore
		// dropped.
		URIParseResult uri = EntityLocator.getURIParseResult("/api/v3/cis/7/_allowed_values/user");
		assertEquals("ci", uri.entity.getName());
		assertEquals(7L, uri.entityId);
		assertEquals("allowed_values", uri.convenienceOperationName);
		assertEquals("user", uri.convenienceOperationParam);
		// Paths without a leading slash or the /api/v3 prefix parse too, and a record id before a
		// child collection becomes the parent id.
		URIParseResult nested = EntityLocator.getURIParseResult("sites/3/users");
		assertEquals("user", nested.entity.getName());
		assertEquals(3L, nested.navigationInfo.getParentId());
		assertEquals(4007, org.junit.jupiter.api.Assertions.assertThrows(SDPAPIException.class, () -> EntityLocator.getURIParseResult("/nothing")).getErrorCode());
	}

	@Test
	void aRecordIsReachedOnlyUnderItsOwnParent() throws Exception
	{
		// The level is tied only to PO-P2, so reaching it under PO-P1's path must give 404 and
		// create no approval.
		sql("INSERT INTO PurchaseOrder (PONAME, POCUSTOMID) VALUES ('One', 'PO-P1'), ('Two', 'PO-P2')");
		sql("INSERT INTO ApprovalLevel (NAME, LEVEL) VALUES ('Level of two', 1)");
		Object level = queryValue("SELECT ID FROM ApprovalLevel WHERE NAME = 'Level of two'");
		sql("INSERT INTO PurchaseOrder_ApprovalLevel (PURCHASEORDERID, LEVELID) SELECT PURCHASEORDERID, ? FROM PurchaseOrder WHERE POCUSTOMID = 'PO-P2'", level);
		String path = "/purchase_orders/" + queryValue("SELECT PURCHASEORDERID FROM PurchaseOrder WHERE POCUSTOMID = 'PO-P1'") + "/approval_levels/" + level + "/approvals";
		assertEquals(4007, CIApiTest.failure(CIApiTest.api(404, "POST", path, "{\"approval\":{\"approver\":{\"id\":" + CIApiTest.admin() + "}}}")).getInt("status_code"));
		assertEquals(0L, queryValue("SELECT COUNT(*) FROM ApprovalDetails WHERE APPROVAL_LEVEL_ID = ?", level));
	}

	@Test
	void inputFieldsAreChecked() throws Exception
	{
		String user = "/users/" + CIApiTest.admin();
		assertEquals("email_id", CIApiTest.failure(CIApiTest.api(400, "PUT", user, "{\"user\":{\"email_id\":\"not-an-address\"}}")).getString("field"));
		// An unknown field is refused with its own code, distinct from the field-level message for
		// a malformed email.
		assertEquals(4011, CIApiTest.failure(CIApiTest.api(400, "PUT", user, "{\"user\":{\"colour\":\"red\"}}")).getInt("status_code"));
	}

	@Test
	void internalCallsRunTheApiPath() throws Exception
	{
		Long system = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser();
		JSONObject ci = new JSONObject().put("name", "internal-1").put("module", new JSONObject().put("name", "ci_server"));
		HashMap<String, Object> transientValues = new HashMap<>();
		// data_from given as a transient value is what the created record reports as created_from,
		// where calls over HTTP report API.
		transientValues.put("data_from", "Import");
		APIRequest added = SDPAPIUtil.invokeAddAPI("ci", null, ci, system, false, false, false, false, transientValues, false, false);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(added));
		Long id = added.result.getResultJSON(EntityOperation.ADD).getJSONObject("ci").getLong("id");
		assertEquals("Import", SDPAPIUtil.getJSONObjectForEntity("ci", id, EntityOperation.GET, null, null, false, system).getJSONObject("created_from").getString("name"));
		// A second add with the same name and no transient values is refused with 400.
		APIRequest again = SDPAPIUtil.invokeAddAPI("ci", null, ci, system, false, false, false, false, null, false, false);
		assertEquals(400, again.result.getFinalHttpStatusCode(EntityOperation.ADD));
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeDeleteAPI("ci", id, null, system, false, false, false, null)));
	}

	@Test
	void secretsAreHashedOrEncryptedReversibly() throws Exception
	{
		// The one-argument encrypt of ApiImpl yields a bcrypt hash, checked with BCrypt.checkpw,
		// while the interface's two-argument encrypt can be reversed by decrypt.
		String hash = ((com.calvodex.servicedesk.v3api.impl.ApiImpl) impl).encrypt("s3cret");
		assertTrue(BCrypt.checkpw("s3cret", hash));
		String sealed = impl.encrypt("token", EntityFields.getFieldByName(Entity.getByName("ci"), "description"));
		assertNotEquals("token", sealed);
		assertEquals("token", impl.decrypt(sealed));
	}

	@Test
	void memoryAndCostValuesAndBeanCache() throws Exception
	{
		// 1536 bytes divided by 1024 gives the display value 1.5 KB; storing 2 KB goes the other
		// way, 2 × 1024 = 2048.
		JSONObject memory = impl.getMemoryFieldObject(1536L, null);
		assertEquals("1.5 KB", memory.getString("display_value"));
		assertEquals("$", impl.getCostFieldObject(12.5).getString("currency_symbol"));
		assertEquals(2048L, impl.getMemoryValueToStore(new JSONObject().put("value", 2).put("unit", "KB"), EntityFields.getFieldByName(Entity.getByName("ci"), "name")));

		Entity module = Entity.getByName("module");
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(module, new JSONObject().put("id", 99).put("name", "cached"));
		// An UPDATE puts the bean in the cache and a DELETE removes it. Reading back yields a
		// JSONObject with the same name but not the bean instance itself.
		impl.handleCache(module, bean, 99L, EntityOperation.UPDATE);
		Object cached = impl.getFromCache(module, 99L);
		assertEquals("cached", ((JSONObject) cached).getString("name"));
		assertNotSame(bean, cached);
		impl.handleCache(module, bean, 99L, EntityOperation.DELETE);
		assertNull(impl.getFromCache(module, 99L));
	}
}
