/*
 * Each HTTP call goes service, then toAPIRequest, then newRequest, then process; a parse failure
 * skips process and becomes a response on its own. process is also the entry for internal calls.
 * It pushes the request on APIContext, checks licence, portal and operation, runs the entity's
 * handler inside a transaction or savepoint, and pops the request whatever happens. Every failure
 * ends as an APIResult carrying a failure message rather than an exception, so service always
 * writes a JSON body.
 */
package com.calvodex.sdpod.v3api;

import java.io.IOException;
import java.sql.Savepoint;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.persistence.ThreadUserTransaction;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The API at /api/v3/*: parses the path and the input_data parameter (or a JSON body) into an
 * APIRequest of the signed-in user, serves it and answers its result as JSON with the HTTP status
 * that goes with it.
 */
public class APIServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Any method other than POST, PUT or DELETE is served as a read.
		EntityOperation operation = EntityOperation.forHttpMethod(request.getMethod());
		APIResult result;
		try {
			APIRequest apiRequest = toAPIRequest(request, operation);
			// These are stored only after the request parses, and they stay until process pops the
			// outermost request, which clears them.
			APIContext.getThreadLocal().put("client_ip", request.getRemoteAddr());
			APIContext.getThreadLocal().put("user_agent", request.getHeader("User-Agent"));
			result = process(apiRequest);
		} catch (SDPAPIException e) {
			// A parse failure never reaches process, so no request is pushed and no transaction is
			// begun.
			result = failure(new EntityOrRelationshipResponse("response_status"), e);
		}
		response.setStatus(result.getFinalHttpStatusCode(operation));
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(result.getResultJSON(operation).toString());
	}

	private static APIRequest toAPIRequest(HttpServletRequest request, EntityOperation operation) throws SDPAPIException, IOException
	{
		// A missing path info is parsed as the empty path.
		URIParseResult uri = EntityLocator.getURIParseResult(request.getPathInfo() == null ? "" : request.getPathInfo());
		String input = request.getParameter("input_data");
		// input_data wins over the body. The body is read only for a JSON content type; for
		// example, application/json;charset=UTF-8 passes the startsWith test.
		if (input == null && request.getContentType() != null && request.getContentType().startsWith("application/json")) {
			input = new String(request.getInputStream().readAllBytes(), "UTF-8");
		}
		JSONObject json;
		try {
			// A missing or blank input becomes an empty object, so newRequest always gets JSON.
			// Text that is not JSON becomes failure 4001 on input_data.
			json = input == null || input.isBlank() ? new JSONObject() : new JSONObject(input);
		} catch (JSONException e) {
			throw new SDPAPIException(4001, "input_data");
		}
		// The user is whoever is signed in on the thread at the time of the call, and may be null.
		APIRequest apiRequest = newRequest(uri, operation, json, request.getParameterMap(), MDHThreadLocal.getUserId());
		apiRequest.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
		return apiRequest;
	}

	/**
	 * A request for the parsed path: the input's object under the entity's name becomes the record
	 * being added or changed.
	 */
	public static APIRequest newRequest(URIParseResult uri, EntityOperation operation, JSONObject input, java.util.Map<String, String[]> params, Long userId) throws SDPAPIException
	{
		APIRequest apiRequest = new APIRequest();
		apiRequest.entity = uri.entity;
		apiRequest.entityId = uri.entityId;
		apiRequest.navigationInfo = uri.navigationInfo;
		apiRequest.convenienceOperationName = uri.convenienceOperationName;
		apiRequest.convenienceOperationParam = uri.convenienceOperationParam;
		apiRequest.firstTokenInPath = uri.firstTokenInPath;
		apiRequest.reqPath = uri.reqPath;
		apiRequest.operation = operation;
		apiRequest.userId = userId;
		apiRequest.inputData = new InputData(input, params, uri.entityId);
		// Only the object under the entity's own name is read as the record. For example, for an
		// entity named asset the input {"asset": {"name": "x"}} gives the record {"name": "x"};
		// other keys stay in inputData only.
		JSONObject record = input == null ? null : input.optJSONObject(uri.entity.getName());
		if (record != null) {
			try {
				// Any failure while turning the record into a bean, such as a bean class that
				// cannot be instantiated, becomes 4001 for the entity.
				apiRequest.inputData.setCurrentBeanObject(EntityBeanObject.getNewBeanObject(uri.entity, record, uri.navigationInfo));
			} catch (Exception e) {
				throw new SDPAPIException(4001, uri.entity.getName());
			}
		}
		return apiRequest;
	}

	/**
	 * Serves the request through its entity's handler, inside one transaction (an internal call
	 * made inside one runs from a savepoint of it). The licence (7001), the request's portal and
	 * the operation gate (4002) are checked first. A failure rolls back (to the savepoint) and
	 * becomes the response's message; the request keeps its response (er) and result either way.
	 * A thread with no signed-in user acts as the request's user for the call.
	 */
	public static APIResult process(APIRequest apiRequest)
	{
		// Only a thread without a signed-in user takes the request's user, and only then is that
		// user removed in the finally, so an outer caller's user is left in place.
		boolean setsUser = MDHThreadLocal.getUserId() == null && apiRequest.userId != null;
		if (setsUser) {
			MDHThreadLocal.setUserId(apiRequest.userId);
		}
		// Pushed before the checks, so code run from here can read this request through
		// APIContext.
		APIContext.push(apiRequest);
		UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
		boolean began = false;
		Savepoint savepoint = null;
		APIResult result;
		try {
			DefaultEntityHandler handler = (DefaultEntityHandler) apiRequest.entity.getHandlerInstance();
			// The three checks run before any transaction or savepoint exists, so a refusal leaves
			// nothing to roll back.
			if (!handler.isApiAllowedForCurrentLicense(apiRequest)) {
				throw new SDPAPIException(7001);
			}
			ApiInterface impl = ApiInterfaceUtil.getApiInterfaceImpl();
			String portal = impl.getCurrentPortalType();
			if (portal != null && !impl.getPortals().contains(portal)) {
				throw new SDPAPIException(4002);
			}
			impl.authorizeOperation(apiRequest);
			// Whether a transaction is already open decides ownership: only the call that began it
			// commits, and a nested call leaves committing to the outer one.
			if (transaction.getStatus() == Status.STATUS_NO_TRANSACTION) {
				transaction.begin();
				began = true;
			} else {
				savepoint = ThreadUserTransaction.getConnection().setSavepoint();
			}
			result = handler.handleOperation(apiRequest);
			if (began) {
				transaction.commit();
			}
			// The user audit of the served call: reads, and convenience operations.
			if (apiRequest.operation == EntityOperation.GET) {
				com.calvodex.servicedesk.v3api.utils.UserAuditUtil.getInstance().logUserAuditforGetCall(apiRequest);
			} else if (apiRequest.convenienceOperationName != null) {
				com.calvodex.servicedesk.v3api.utils.UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
			}
		} catch (Exception e) {
			rollback(transaction, began, savepoint);
			// Expected API failures are not logged. Anything else is logged with its stack and
			// reported as 4004, which APIResult maps to HTTP 500.
			if (!(e instanceof SDPAPIException)) {
				LOGGER.log(Level.SEVERE, "API call failed", e);
			}
			SDPAPIException failure = e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004);
			result = failure(new EntityOrRelationshipResponse(apiRequest.entity.getName()), failure);
		} finally {
			// Runs on failure too, so the request stack stays balanced and the outermost pop
			// clears the thread's values.
			APIContext.pop();
			if (setsUser) {
				MDHThreadLocal.removeUser();
			}
		}
		// Stored after the finally, so the caller of an internal call can read the nested response
		// from the request object as well as from the return value.
		apiRequest.result = result;
		apiRequest.er = result.er;
		return result;
	}

	private static void rollback(UserTransaction transaction, boolean began, Savepoint savepoint)
	{
		// A failing rollback is logged and swallowed, so the original failure still becomes the
		// response.
		try {
			// began and savepoint are never both set, so at most one branch runs. When both are
			// unset, the failure came before the transaction step.
			if (began) {
				transaction.rollback();
			} else if (savepoint != null) {
				ThreadUserTransaction.getConnection().rollback(savepoint);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Rollback failed", e);
		}
	}

	public static APIResult failure(EntityOrRelationshipResponse response, SDPAPIException e)
	{
		// Wraps the single failure message in its own EntityMessages and adds it to the response
		// after any messages already there.
		EntityMessages messages = new EntityMessages();
		messages.addMessage(e.toMessage());
		response.addMessages(messages);
		return new APIResult(response);
	}
}
