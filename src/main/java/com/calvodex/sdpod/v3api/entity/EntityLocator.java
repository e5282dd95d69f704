/*
 * Walks the path tokens left to right, filling one URIParseResult. Each token is either an entity
 * (by plural, or by a referring field of the current entity), a record id, the operation name, or
 * the operation parameter. A later entity pushes the previous entity and id into a NavigationInfo
 * chain.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Parses an API path, /<plural>[/<id>[/<sub-plural>[/<id>]]][/_<operation>[/<param>]], with or
 * without the leading /api/v3. A token that names no entity is the convenience operation (a
 * leading underscore dropped), as in /cis/5/history or /cis/_modify_ci_type. An unknown first
 * entity gives 4007, and so does a record's id under a parent record it is not under.
 */
public final class EntityLocator
{
	private EntityLocator()
	{
	}

	public static URIParseResult getURIParseResult(String url) throws SDPAPIException
	{
		// Strips the api/v3 prefix with or without its slash, then the leading and trailing
		// slashes, so /api/v3/cis/5/ becomes cis/5.
		String path = url.replaceFirst("^/?api/v3", "").replaceAll("^/+|/+$", "");
		// An empty path gives no tokens, and the check after the loop then throws 4007.
		String[] tokens = path.isEmpty() ? new String[0] : path.split("/");
		URIParseResult result = new URIParseResult();
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			// Once an operation name has been read, no later token is looked up as an entity.
			Entity entity = result.convenienceOperationName == null ? Entity.getByPluralName(token) : null;
			Field parentField = result.convenienceOperationName != null || result.entity == null ? null : EntityFields.getFieldByName(result.entity, token);
			// A field of the current entity named by the token wins over the plural look-up when
			// it refers to an entity and the token is also a plural or the field is a collection.
			if (parentField != null && parentField.getRefEntity() != null && (entity != null || parentField.isCollection())) {
				// Under a record, the plural (or the name of a collection field) names the entity the record's field of that name refers to.
				entity = parentField.getRefEntity();
			}
			// The first token must name an entity, so a path that starts with an id or an
			// operation throws 4007; the first token and the request path are recorded only here.
			if (i == 0) {
				if (entity == null) {
					throw new SDPAPIException(4007);
				}
				result.firstTokenInPath = token;
				result.reqPath = url;
			}
			if (result.convenienceOperationName != null) {
				// Each token after the operation overwrites the parameter, so with two more tokens
				// only the last is kept.
				result.convenienceOperationParam = token;
			} else if (entity != null) {
				if (result.entity != null) {
					Field refField = EntityFields.getFieldByName(result.entity, token);
					// The previous entity and its id become a link chained to the earlier ones;
					// refField is the previous entity's field of that name, or null.
					result.navigationInfo = new NavigationInfo(result.entity, result.entityId, result.navigationInfo, refField);
				}
				result.entity = entity;
				// A newly named entity starts without an id, so the next number is taken as its
				// id.
				result.entityId = null;
			} else if (token.matches("\\d+") && result.entityId == null) {
				result.entityId = Long.valueOf(token);
				// Only a record nested under another record is checked against its parent.
				if (result.navigationInfo != null && !isUnderParent(result.entity, result.entityId, result.navigationInfo)) {
					throw new SDPAPIException(4007);
				}
			} else {
				result.convenienceOperationName = token.startsWith("_") ? token.substring(1) : token;
			}
		}
		if (result.entity == null) {
			throw new SDPAPIException(4007);
		}
		return result;
	}

	/** Whether the record is under its parent record in the path (DefaultEntityHandler.isUnderParent); a failure to read gives 4004. */
	private static boolean isUnderParent(Entity entity, Long id, NavigationInfo parent) throws SDPAPIException
	{
		try {
			return ((DefaultEntityHandler) entity.getHandlerInstance()).isUnderParent(id, parent);
		} catch (Exception e) {
			// Any failure, including a handler that is not a DefaultEntityHandler, is reported as
			// 4004.
			throw new SDPAPIException(4004);
		}
	}
}
